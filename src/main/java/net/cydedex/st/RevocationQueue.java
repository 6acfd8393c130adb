/*
 * Keeps a JSON array of origin/token pairs in the SecureStore slot "revocations". remember appends
 * a binding once, and drain sends device-self-revoke for up to four entries per run, removing
 * those that succeed or get 401. Every read-modify-write of the slot holds the SecureStore class
 * lock, the same lock PhoneState and SyncService use, so concurrent adds and removals don't
 * overwrite each other.
 */
package net.cydedex.st;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/** Failed online revocations are retried by a connectivity-constrained job. */
public final class RevocationQueue {
    private static JSONArray read(Context context) throws Exception {
        String raw = SecureStore.readSlot(context, "revocations");
        // An empty slot means no queue has been written yet.
        return raw.isEmpty() ? new JSONArray() : new JSONArray(raw);
    }

    public static void remember(Context context, String binding) throws Exception {
        // An empty binding means nothing is stored, so there is nothing to revoke.
        if (binding.isEmpty()) return;
        JSONObject old = new JSONObject(binding);
        // The value returned by ApiClient.origin is what gets stored, so duplicate checks and
        // removals compare that form.
        String origin = ApiClient.origin(old.getString("origin"));
        String token = old.getString("token");
        synchronized (SecureStore.class) {
            JSONArray list = read(context);
            // A pair already queued leaves the list unwritten.
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getString("token").equals(token)
                        && list.getJSONObject(i).getString("origin").equals(origin)) return;
            }
            list.put(new JSONObject().put("origin", origin).put("token", token));
            SecureStore.saveSlot(context, "revocations", list.toString());
        }
    }

    private static void remove(Context context, String origin, String token) throws Exception {
        synchronized (SecureStore.class) {
            // Rebuilds the list, keeping every entry that differs in origin or token; removing an
            // absent pair just rewrites the same list.
            JSONArray kept = new JSONArray(); JSONArray list = read(context);
            for (int i = 0; i < list.length(); i++) {
                JSONObject revocation = list.getJSONObject(i);
                if (!revocation.getString("origin").equals(origin)
                        || !revocation.getString("token").equals(token)) kept.put(revocation);
            }
            SecureStore.saveSlot(context, "revocations", kept.toString());
        }
    }

    public static boolean drain(Context context) {
        try {
            JSONArray list;
            // Only the read holds the lock; requests run without it, so remember can append
            // meanwhile, and remove re-reads the slot.
            synchronized (SecureStore.class) { list = read(context); }
            // Four per run at most: with six queued, two stay, the final check returns true and
            // the job runs again.
            for (int i = 0; i < list.length() && i < 4; i++) {
                if (Thread.currentThread().isInterrupted()) return true;
                JSONObject revocation = list.getJSONObject(i);
                String origin = revocation.getString("origin");
                String token = revocation.getString("token");
                try {
                    ApiClient.request(origin, "device-self-revoke", new JSONObject(), null, null, token);
                    remove(context, origin, token);
                } catch (ApiClient.AuthRequired rejected) {
                    // A 401 drops the entry just like success. Any other status, or any other
                    // error, ends the run with retry and leaves the later entries for the next
                    // attempt.
                    if (rejected.status == 401) remove(context, origin, token);
                    else return true;
                } catch (Exception retryLater) { return true; }
            }
            // True while anything remains, including entries appended during this run.
            synchronized (SecureStore.class) { return read(context).length() > 0; }
        } catch (Exception unavailable) { return true; }
    }
}
