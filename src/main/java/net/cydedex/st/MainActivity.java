/*
 * Sets up the start screen. link registers the device on a single background thread, stores the
 * reply with its normalised origin in SecureStore's "binding" slot, and then starts SyncService.
 * The start and stop buttons control that service directly. Results come back as toasts posted to
 * the UI thread, and the account list is redrawn from the cached "st_cache" snapshot on every
 * resume.
 */
package net.cydedex.st;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Start screen: links this phone to an account, shows the cached accounts, starts and stops sync. */
public final class MainActivity extends Activity {
    /**
     * One thread, so link attempts run one after another and off the main thread.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.main);
        findViewById(R.id.link).setOnClickListener(v -> link());
        findViewById(R.id.start).setOnClickListener(v -> startForegroundService(new Intent(this, SyncService.class)));
        findViewById(R.id.stop).setOnClickListener(v -> stopService(new Intent(this, SyncService.class)));
        findViewById(R.id.unlink).setOnClickListener(v -> { PhoneState.clear(this); showAccounts(); });
        // Only on a fresh start, so a recreated screen does not ask again.
        if (state == null && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        showAccounts();
    }

    /**
     * Shows the first 100 accounts of the "accounts" section; an absent snapshot renders as "".
     */
    private void showAccounts() {
        ((TextView) findViewById(R.id.accounts)).setText(SnapshotText.render(getSharedPreferences(
                "st_cache", MODE_PRIVATE).getString("snapshot", ""), "accounts", 0, 100));
    }

    @Override protected void onDestroy() {
        io.shutdownNow();
        super.onDestroy();
    }

    private String field(int id) { return ((TextView) findViewById(id)).getText().toString(); }

    private void toast(String text) {
        // link calls this from the io thread, so the Toast is made on the UI thread instead.
        runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_SHORT).show());
    }

    private void link() {
        String address = field(R.id.address), user = field(R.id.user), password = field(R.id.password);
        if (address.isEmpty() || user.isEmpty() || password.isEmpty()) {
            toast("서버 주소, 아이디, 비밀번호를 모두 입력하세요.");
            return;
        }
        io.execute(() -> {
            try {
                // A malformed address throws here and ends in the generic catch with the
                // connection message.
                String origin = ApiClient.origin(address);
                // The answer carries token, id, user_id and generation; SyncService checks them.
                JSONObject binding = ApiClient.request(origin, "device-register", new JSONObject(),
                        user, password, null).put("origin", origin);
                // Saved before the service starts, so the service finds the binding when it runs.
                SecureStore.saveSlot(this, "binding", binding.toString());
                startForegroundService(new Intent(this, SyncService.class));
                toast("연결되었습니다.");
            } catch (ApiClient.AuthRequired refused) {
                // AuthRequired is caught ahead of the general Exception because it is itself an
                // IOException.
                toast("아이디 또는 비밀번호가 맞지 않습니다.");
            } catch (Exception failed) {
                toast("서버에 연결하지 못했습니다.");
            }
        });
    }
}
