package net.cydedex.st;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The community part of the snapshot: its cursor, its alerts on st-alerts, and when it came. */
public final class CommunityAlerts {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("st_community", Context.MODE_PRIVATE);
    }

    /** The last community cursor, 0 when none; sent as community_after. */
    public static long cursor(Context context) { return prefs(context).getLong("cursor", 0L); }

    public static void receive(Context context, JSONObject community, boolean notify) throws JSONException {
        if (community == null) return;
        SharedPreferences prefs = prefs(context);
        // As in notifyEvents, the first receive after a wipe only records the cursor.
        boolean initialized = prefs.contains("cursor");
        prefs.edit().putLong("cursor", community.getLong("cursor"))
                .putLong("received", SystemClock.elapsedRealtime()).commit();
        JSONArray alerts = community.optJSONArray("alerts");
        if (!notify || !initialized || alerts == null) return;
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject alert = alerts.getJSONObject(i);
            Notification.Builder builder = new Notification.Builder(context, "st-alerts")
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(alert.optString("name", "회원별 가격 알림"))
                    .setContentText(alert.optString("message"))
                    .setAutoCancel(true);
            // Id 1001 is the sync notification's.
            int notificationId = ("community:" + alert.getString("id")).hashCode() & 0x7fff_ffff;
            if (notificationId == 1001) notificationId = 1002;
            try {
                context.getSystemService(NotificationManager.class).notify(notificationId, builder.build());
            } catch (SecurityException ignored) {}
        }
    }

    /** True while the cached snapshot is there and was received less than 10 s ago. */
    public static boolean recentSnapshot(Context context) {
        if (!context.getSharedPreferences("st_cache", Context.MODE_PRIVATE).contains("snapshot")) return false;
        long age = SystemClock.elapsedRealtime() - prefs(context).getLong("received", Long.MIN_VALUE / 2);
        return age >= 0 && age < 10_000L;
    }

    public static void clear(Context context) {
        prefs(context).edit().clear().commit();
    }
}
