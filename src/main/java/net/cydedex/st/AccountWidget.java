/*
 * Rebuilds every placed instance of four widget kinds from one cached snapshot string, showing
 * rendered text that opens the main activity when tapped. A system update for any kind refreshes
 * all four kinds, and the static update can also be called directly.
 */
package net.cydedex.st;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

public class AccountWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // Passes no ids, so every kind is refreshed, not just the ids given here.
        update(ctx);
    }
    public static void update(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        Class[] kinds = new Class[] {
            AccountWidget.class,
            AccountWidgetWide.class,
            AccountWidgetTall.class,
            AccountWidgetSquare.class
        };
        for (Class target : kinds) {
            int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, target));
            RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget);
            SharedPreferences prefs = ctx.getSharedPreferences
                                       ("st_cache", Context.MODE_PRIVATE);
            // A missing snapshot becomes an empty string, which is still rendered.
            String snapshot = prefs.getString("snapshot", "");
            // Only the tall kind reads its own section; the other three share one.
            String section = target == AccountWidgetTall.class ? "accounts_tall" : "accounts";
            views.setTextViewText(R.id.values, SnapshotText.render(snapshot, section, 0, 20));
            views.setOnClickPendingIntent
                (R.id.values,
                 PendingIntent.getActivity
                     (ctx, 0, new Intent(ctx, MainActivity.class),
                      PendingIntent.FLAG_UPDATE_CURRENT
                      | PendingIntent.FLAG_IMMUTABLE));
            mgr.updateAppWidget(ids, views);
        }
    }
}
