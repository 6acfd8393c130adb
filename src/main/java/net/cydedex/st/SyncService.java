/*
 * Runs as a foreground service. A main-thread tick refreshes the widget and calls sync every 30 s.
 * sync runs at most one request at a time on a single I/O thread: it fetches a snapshot for the
 * stored binding and caches it only if the binding, identity and generation still match and the
 * revision does not go backwards. New account events become system notifications, and community
 * data goes to CommunityAlerts. Auth failures wipe the phone through PhoneState.clear, other
 * failures back off, and onDestroy empties the cache.
 */
package net.cydedex.st;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Foreground service refreshing the account snapshot every 30 seconds and posting alerts. */
public final class SyncService extends Service {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Set by the first start and cleared in onDestroy; volatile because the I/O thread checks it.
     */
    private volatile boolean active;
    /**
     * elapsedRealtime deadline before which sync does nothing; 0 means no backoff.
     */
    private volatile long retryAfter;
    /**
     * Consecutive failures, capped at 4; only the I/O thread touches it.
     */
    private int failures;
    /**
     * Read and written only on the main thread; finally clears it by posting to the handler.
     */
    private boolean busy;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!active) return;
            AccountWidget.update(SyncService.this);
            sync();
            // Reposts itself, and stops once active is false or onDestroy removes the callbacks.
            handler.postDelayed(this, 30000L);
        }
    };

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("st-sync",
                "계좌 동기화", NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel("st-alerts",
                "회원별 가격 알림", NotificationManager.IMPORTANCE_DEFAULT));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, "st-sync")
                .setSmallIcon(android.R.drawable.ic_popup_sync)
                .setContentTitle("j2box 계좌 동기화")
                .setContentText("30초 간격 · 앱에서 중지할 수 있습니다.")
                .setContentIntent(open).setOngoing(true);
        startForeground(1001, builder.build());
        // The guard keeps repeated start commands from starting a second tick chain.
        if (!active) { active = true; handler.post(tick); }
        return START_NOT_STICKY;
    }

    /**
     * Stopping leads to onDestroy, which does the cleanup.
     */
    @Override public void onTimeout(int startId, int fgsType) { stopSelf(); }

    private void sync() {
        // Skips while a request is in flight, during backoff, or when
        // CommunityAlerts.recentSnapshot returns true.
        if (busy || SystemClock.elapsedRealtime() < retryAfter
                || CommunityAlerts.recentSnapshot(this)) return;
        busy = true;
        io.execute(() -> {
            String binding = "";
            try {
                binding = SecureStore.read(this);
                // No stored binding means there is no account to sync, so the service stops.
                if (binding.isEmpty()) { stopSelf(); return; }
                JSONObject stored = new JSONObject(binding);
                JSONObject snapshot = ApiClient.request(stored.getString("origin"),
                        "device-snapshot&community_after=" + CommunityAlerts.cursor(this),
                        null, null, null, stored.getString("token"));
                synchronized (SecureStore.class) {
                    // Rechecked under the lock: if the service stopped or the binding changed
                    // during the request, the result is dropped, so a wiped account isn't cached
                    // again.
                    if (!active || !binding.equals(SecureStore.read(this))) return;
                    // Rejects a snapshot for another user, device or generation.
                    if (!stored.getString("user_id").equals(snapshot.getString("user_id"))
                            || !stored.getString("id").equals(snapshot.getString("device_id"))
                            || stored.getLong("generation") != snapshot.getLong("generation")) return;
                    String previous = getSharedPreferences("st_cache", MODE_PRIVATE)
                            .getString("snapshot", "");
                    // A missing cached revision reads as 0. With 12 cached, an incoming 11 is
                    // discarded and another 12 is accepted.
                    if (!previous.isEmpty() && new JSONObject(previous).optLong("revision")
                            > snapshot.getLong("revision")) return;
                    getSharedPreferences("st_cache", MODE_PRIVATE).edit()
                            .putString("snapshot", snapshot.toString()).commit();
                    notifyEvents(snapshot.optJSONArray("notifications"));
                    CommunityAlerts.receive(this, snapshot.optJSONObject("community"), true);
                }
                failures = 0;
                retryAfter = 0L;
                handler.post(() -> AccountWidget.update(this));
            } catch (ApiClient.AuthRequired auth) {
                synchronized (SecureStore.class) {
                    try {
                        // Wipes only if the binding is unchanged, so a binding stored during the
                        // request survives; a failed read just stops the service.
                        if (binding.equals(SecureStore.read(this))) PhoneState.clear(this);
                    } catch (Exception ignored) { stopSelf(); }
                }
            } catch (Exception unavailable) {
                failures = Math.min(failures + 1, 4);
                // Delay is 60 s, 120 s, 240 s, then 300 s, because failure 4 gives 480 s and the
                // cap lowers it.
                retryAfter = SystemClock.elapsedRealtime() + Math.min(300_000L, (1L << failures) * 30_000L);
            } finally { handler.post(() -> busy = false); }
        });
    }

    private void notifyEvents(JSONArray events) throws JSONException {
        if (events == null) return;
        SharedPreferences seen = getSharedPreferences("st_seen_alerts", MODE_PRIVATE);
        boolean initialized = seen.getBoolean("initialized", false);
        SharedPreferences.Editor edit = seen.edit();
        // Runs last to first and skips IDs already seen. While "initialized" is false, every ID is
        // recorded without posting, so events present at the first sync after a wipe are not
        // shown.
        for (int i = events.length() - 1; i >= 0; i--) {
            JSONObject event = events.getJSONObject(i);
            String id = event.getString("id");
            if (seen.contains(id)) continue;
            edit.putBoolean(id, true);
            if (!initialized) continue;
            JSONObject payload = event.getJSONObject("payload");
            Notification.Builder builder = new Notification.Builder(this, "st-alerts")
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(payload.optString("name", "j2box 알림"))
                    .setContentText(payload.optString("message", "새 계좌 알림"))
                    .setAutoCancel(true);
            try {
                int notificationId = id.hashCode() & 0x7fff_ffff;
                // The hash is masked to non-negative, and 1001 is moved so an alert can't replace
                // the foreground notification.
                if (notificationId == 1001) notificationId = 1002;
                getSystemService(NotificationManager.class).notify(notificationId, builder.build());
            } catch (SecurityException ignored) {}
        }
        // IDs and the flag are committed together only after the loop, so a JSON error part-way
        // through records nothing.
        edit.putBoolean("initialized", true).commit();
    }

    @Override public void onDestroy() {
        active = false;
        handler.removeCallbacksAndMessages(null);
        io.shutdownNow();
        // The cached snapshot does not outlive the sync service.
        synchronized (SecureStore.class) {
            // Taking the lock after active is cleared means a running sync has either finished its
            // write, which is cleared here, or sees !active and drops its result.
            getSharedPreferences("st_cache", MODE_PRIVATE).edit().clear().commit();
        }
        AccountWidget.update(this);
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
