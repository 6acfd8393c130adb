package net.cydedex.st;

import android.content.Context;
import android.content.SharedPreferences;

/** The device binding and other named string slots, kept in the app's private preferences. */
public final class SecureStore {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("st_secure", Context.MODE_PRIVATE);
    }

    /** The stored binding JSON, "" when there is none. */
    public static String read(Context context) { return readSlot(context, "binding"); }

    public static String readSlot(Context context, String name) {
        return prefs(context).getString(name, "");
    }

    public static void saveSlot(Context context, String name, String value) {
        prefs(context).edit().putString(name, value).commit();
    }

    /** Removes the binding only: the revocations slot outlives it. */
    public static void clear(Context context) {
        prefs(context).edit().remove("binding").commit();
    }
}
