package net.cydedex.st;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The text a widget or the start screen shows for a cached snapshot. */
public final class SnapshotText {
    /** One "name  value" line per account of the section, at most max lines from index from. */
    public static String render(String snapshot, String section, int from, int max) {
        if (snapshot.isEmpty()) return "";
        try {
            JSONArray accounts = new JSONObject(snapshot).optJSONArray(section);
            if (accounts == null) return "";
            StringBuilder text = new StringBuilder();
            for (int i = from; i < accounts.length() && i < from + max; i++) {
                JSONObject account = accounts.getJSONObject(i);
                if (text.length() > 0) text.append('\n');
                text.append(account.optString("name")).append("  ").append(account.optString("value"));
            }
            return text.toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
