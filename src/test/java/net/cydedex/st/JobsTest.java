/*
 * Runs the app's classes under Robolectric against an AccountServer that serves a per-test
 * temporary copy of stubs/accounts.json, so a test can rewrite the data mid-run. Background work
 * is awaited by polling while idling the main looper. SyncService ticks are driven by advancing
 * the looper's clock and then draining the service's private io executor through reflection.
 */
package net.cydedex.st;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.cydedex.st.stub.AccountServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** Each job of the app, its classes started as Android starts them, against the account server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private Path data;
    private AccountServer server;

    @Before public void startServer() throws Exception {
        // A fresh copy per test, so edit() never touches the shared file and each test starts from
        // its contents.
        data = Files.write(Files.createTempFile("accounts", ".json"), Files.readAllBytes(Path.of("stubs/accounts.json")));
        server = new AccountServer(0, data);
    }

    @After public void stopServer() throws Exception {
        server.stop();
        Files.delete(data);
    }

    /**
     * Polls up to 1000 times, 10 ms apart (about 10 s), idling the main looper each time so posted
     * callbacks run, then fails if the condition is still false.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Fills MainActivity's form, presses link and waits for its message. */
    private static void link(MainActivity screen, String address, String user, String password) throws Exception {
        // Without the reset, an earlier toast would end the wait at once.
        ShadowToast.reset();
        ((TextView) screen.findViewById(R.id.address)).setText(address);
        ((TextView) screen.findViewById(R.id.user)).setText(user);
        ((TextView) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.link).performClick();
        // Any toast ends the wait, a failure message as much as the success one.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    private JSONObject linked() throws Exception {
        // The test relies on these credentials being accepted; the binding is read back from
        // SecureStore.
        link(Robolectric.buildActivity(MainActivity.class).setup().get(), server.origin(), "minji", "sesame");
        return new JSONObject(SecureStore.read(app));
    }

    /** Runs the ticks due within the seconds given and waits for the sync they started. */
    private static void tick(ServiceController<SyncService> sync, int seconds) throws Exception {
        // Advances the simulated clock, running every main-thread callback due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // An empty task submitted to the service's io executor and awaited returns only after the
        // work queued before it, as long as that executor runs one task at a time.
        Field io = SyncService.class.getDeclaredField("io");
        io.setAccessible(true);
        ((ExecutorService) io.get(sync.get())).submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ServiceController<SyncService> sync() throws Exception {
        // Started the way Android starts it (flags 0, start id 1); tick 0 then waits for the first
        // sync.
        ServiceController<SyncService> sync = Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        tick(sync, 0);
        return sync;
    }

    private String cache() {
        return app.getSharedPreferences("st_cache", Context.MODE_PRIVATE).getString("snapshot", "");
    }

    /** Changes the stand-in's data file while it runs. */
    private void edit(String from, String to) throws Exception {
        // The server reads the file on each request, so the change shows on the next sync.
        Files.writeString(data, Files.readString(data).replace(from, to));
    }

    private List<String> alerts() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> "st-alerts".equals(n.getChannelId()))
                .map(n -> n.extras.getString("android.text")).collect(Collectors.toList());
    }

    private int[] widgets() {
        return new int[] {widgets.createWidget(AccountWidget.class, R.layout.widget),
                widgets.createWidget(AccountWidgetWide.class, R.layout.widget),
                widgets.createWidget(AccountWidgetTall.class, R.layout.widget),
                widgets.createWidget(AccountWidgetSquare.class, R.layout.widget)};
    }

    private String shown(int widget) { return ((TextView) widgets.getViewFor(widget)).getText().toString(); }

    @Test public void linkSavesTheBindingAndStartsSync() throws Exception {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An empty user stops before any request is made; the wrong password then draws a 401.
        link(screen, server.origin(), "", "sesame");
        link(screen, server.origin(), "minji", "wrong");
        assertEquals("", SecureStore.read(app));
        assertNull(shadowOf(app).getNextStartedService());

        // Upper case and a trailing slash must normalise to the exact origin the server reports.
        link(screen, server.origin().toUpperCase() + "/", "minji", "sesame");
        JSONObject binding = new JSONObject(SecureStore.read(app));
        assertEquals(server.origin(), binding.getString("origin"));
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test public void syncCachesOnlyItsOwnNewestSnapshotBacksOffAndWipesOn401() throws Exception {
        JSONObject binding = linked();
        int closed;
        // A port that was free and is closed again, so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) { closed = socket.getLocalPort(); }
        // A copy with generation 7, unlike the 1 the fresh server issued, so the snapshot the
        // first sync gets is not its own.
        SecureStore.saveSlot(app, "binding", new JSONObject(binding.toString()).put("generation", 7).toString());
        ServiceController<SyncService> sync = sync();
        // Back to the issued generation but pointed at the closed port, so the next tick fails.
        SecureStore.saveSlot(app, "binding", binding.put("origin", "http://127.0.0.1:" + closed).toString());
        tick(sync, 30);
        SecureStore.saveSlot(app, "binding", binding.put("origin", server.origin()).toString());
        tick(sync, 30);
        // The server is reachable again, yet this tick still caches nothing; this is the back-off
        // the test name refers to.
        assertEquals("", cache());
        tick(sync, 30);
        // The following tick caches revision 3, and the start screen lists its first account.
        assertEquals(3, new JSONObject(cache()).getLong("revision"));
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.accounts)).getText().toString().startsWith("생활비 통장"));

        // An older revision from the server must not replace the cached newer one.
        edit("\"revision\": 3", "\"revision\": 2");
        tick(sync, 30);
        assertEquals(3, new JSONObject(cache()).getLong("revision"));
        // Revoking the token directly makes the next sync meet a 401, which must wipe both binding
        // and cache.
        ApiClient.request(server.origin(), "device-self-revoke", new JSONObject(), null, null, binding.getString("token"));
        tick(sync, 30);
        assertEquals("", SecureStore.read(app));
        assertEquals("", cache());
    }

    /** The first sync posts no alert; an entry added to the data file's list then posts just its own. */
    private void assertOnlyNewAlertPosted(String list, String entry, String text) throws Exception {
        linked();
        ServiceController<SyncService> sync = sync();
        assertEquals(List.of(), alerts());
        edit(list, list + entry + ",");
        tick(sync, 30);
        assertEquals(List.of(text), alerts());
    }

    @Test public void accountAlertsPostOnlyEventsNewAfterTheFirstSync() throws Exception {
        assertOnlyNewAlertPosted("\"notifications\": [", "{\"id\": \"n2\", \"payload\": {\"message\": \"결제\"}}", "결제");
    }

    @Test public void communityAlertsPostOnlyAlertsAfterTheCursor() throws Exception {
        // Id 2 must be above the cursor the first sync stored, since the server returns only ids
        // past community_after.
        assertOnlyNewAlertPosted("\"community\": [", "{\"id\": 2, \"message\": \"목표가\"}", "목표가");
    }

    @Test public void widgetsOfAllFourKindsShowTheSnapshotUntilSyncStops() throws Exception {
        int[] ids = widgets();
        linked();
        ServiceController<SyncService> sync = sync();
        for (int id : ids) assertTrue(shown(id).startsWith("생활비 통장  1,250,000원\n적금"));
        // The tall widget, ids[2], shows an account that the basic one, ids[0], leaves out.
        assertTrue(shown(ids[2]).contains("증권 계좌"));
        assertFalse(shown(ids[0]).contains("증권 계좌"));

        // Stopping sync must empty the cache and every widget.
        sync.destroy();
        assertEquals("", cache());
        for (int id : ids) assertEquals("", shown(id));
    }

    @Test public void unlinkQueuesTheBindingOnceAndWipesThePhone() throws Exception {
        JSONObject binding = linked();
        sync();
        // A watch binding planted to check that unlink removes it too.
        app.getSharedPreferences("st_watch_bindings", Context.MODE_PRIVATE).edit().putString("b", "node-1").commit();
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen.findViewById(R.id.unlink).performClick();
        // Remembering the same binding again after unlink must not add a second entry.
        RevocationQueue.remember(app, binding.toString());

        JSONArray queued = new JSONArray(SecureStore.readSlot(app, "revocations"));
        assertEquals(1, queued.length());
        assertEquals(binding.getString("token"), queued.getJSONObject(0).getString("token"));
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(7021));
        // Concatenated so that one assert checks both binding and cache are empty.
        assertEquals("", SecureStore.read(app) + cache());
        assertTrue(app.getSharedPreferences("st_watch_bindings", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test public void revocationJobRevokesQueuedTokensFourARun() throws Exception {
        List<String> tokens = new ArrayList<>();
        // Five registered devices give six queue entries, because the first is queued a second
        // time with the token "unknown", which the server refuses.
        for (int i = 0; i < 5; i++) {
            JSONObject device = ApiClient.request(server.origin(), "device-register", new JSONObject(),
                    "minji", "sesame", null).put("origin", server.origin());
            tokens.add(device.getString("token"));
            RevocationQueue.remember(app, device.toString());
            if (i == 0) RevocationQueue.remember(app, device.put("token", "unknown").toString());
        }
        RevocationJob job = Robolectric.buildService(RevocationJob.class).create().get();
        job.onStartJob(null);
        await(() -> shadowOf(job).getIsJobFinished());
        // One run handles four entries: t0, unknown, t1 and t2 go, t3 and t4 remain, so the job
        // asks to be rescheduled.
        assertTrue(shadowOf(job).getIsRescheduleNeeded());
        JSONArray left = new JSONArray(SecureStore.readSlot(app, "revocations"));
        assertEquals(2, left.length());
        assertEquals(tokens.get(3), left.getJSONObject(0).getString("token"));
        assertThrows(ApiClient.AuthRequired.class, () ->
                ApiClient.request(server.origin(), "device-snapshot", null, null, null, tokens.get(0)));

        // With the server gone, drain returns true and keeps both entries, so failed revocations
        // stay queued.
        server.stop();
        assertTrue(RevocationQueue.drain(app));
        assertEquals(2, new JSONArray(SecureStore.readSlot(app, "revocations")).length());
    }
}
