/*
 * Wipes the phone's account state in a fixed order. It stops the sync service, then holds the
 * SecureStore class lock while it queues the current binding for revocation, clears secure storage
 * and empties the snapshot cache. After that it schedules the revocation job, sends a revoke
 * message to each bound watch, clears the watch bindings, seen-alert markers and community alerts,
 * refreshes the widget and cancels all notifications.
 */
package net.cydedex.st;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.wearable.Wearable;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Clears the phone's stored credentials and cached state and relays the removal
 * to paired watches. The current binding is queued for online revocation first.
 */
public final class PhoneState {
    public static void clear(Context context) {
        context.stopService(new Intent(context, SyncService.class));
        synchronized (SecureStore.class) {
            try {
                // Queueing has to come before SecureStore.clear, because the token can't be read
                // afterwards. If the read or the queueing throws, a failure flag is recorded and
                // the wipe still goes on.
                RevocationQueue.remember(context, SecureStore.read(context));
            } catch (Exception e) {
                context.getSharedPreferences("st_local_status", Context.MODE_PRIVATE)
                        .edit().putBoolean("revocation_storage_failed", true).commit();
            }
            SecureStore.clear(context);
            context.getSharedPreferences("st_cache", Context.MODE_PRIVATE).edit().clear().commit();
        }
        // Scheduled whether or not queueing succeeded; a duplicate pending job is skipped by
        // schedule itself.
        RevocationJob.schedule(context);
        for (Map.Entry<String, ?> entry : context.getSharedPreferences("st_watch_bindings", Context.MODE_PRIVATE).getAll().entrySet()) {
            // Each key is sent as the UTF-8 payload to the node ID held in its value; entries
            // whose value is not a String are skipped.
            if (entry.getValue() instanceof String) Wearable.getMessageClient(context).sendMessage((String) entry.getValue(), "/st/revoke", entry.getKey().getBytes(StandardCharsets.UTF_8));
        }
        context.getSharedPreferences("st_watch_bindings", Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences("st_seen_alerts", Context.MODE_PRIVATE).edit().clear().commit();
        CommunityAlerts.clear(context);
        AccountWidget.update(context);
        context.getSystemService(NotificationManager.class).cancelAll();
    }
}
