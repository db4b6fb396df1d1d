/*
 * Exercises two-way sync between the local note table and the test HTTP server through
 * BackgroundSyncService. Notes are saved locally through DefaultModelService. A run is then
 * started either as the host does it (receiver, then the started intent) or directly with
 * startNow. awaitEnd polls the status of that configuration until the run leaves its active
 * states. Results are checked on the server with serverTitles and locally with the model service
 * or countRows. Further tests cover a second configuration object, a row removed before its first
 * sync, a 401 during a run, and a DefaultSyncService that was never bound.
 */
package pl.torvitec.database.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import pl.torvitec.core.utils.CronJob;
import pl.torvitec.database.config.CloudConfiguration;
import pl.torvitec.database.misc.SQLiteConnection;
import pl.torvitec.database.models.Model;
import pl.torvitec.database.services.impl.BackgroundSyncService;
import pl.torvitec.database.services.impl.DefaultModelService;
import pl.torvitec.database.services.impl.DefaultSyncService;
import pl.torvitec.database.services.universal.impl.CloudUniversalModelService;
import pl.torvitec.database.utils.SyncServiceRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A mirror database kept in step with the stand-in by BackgroundSyncService.
 */
public class BackgroundSyncServiceTest extends CloudTestSupport {

    /**
     * Receiver whose configuration is the static field the test sets just before calling
     * onReceive; the field stays set for later tests in the same JVM.
     */
    public static class Runner extends SyncServiceRunner {
        static CloudConfiguration configuration;

        @Override
        protected CloudConfiguration getConfiguration(Context context) {
            return configuration;
        }
    }

    /**
     * Keeps the items the sync reports through the configuration's callbacks.
     */
    public static class RecordingConfiguration extends TestMirrorConfiguration {
        /**
         * Items the sync reports, in order, each written as new or modified followed by the note's
         * title.
         */
        final List<String> synced = new ArrayList<>();

        public RecordingConfiguration(Context context, int port) {
            super(context, port);
        }

        @Override
        public void onNewItemSynced(Context context, Model newItem) {
            // The cast assumes that only Note rows are synced with this configuration.
            synced.add("new " + ((Note) newItem).title);
        }

        @Override
        public void onModifiedItemSynced(Context context, Model modifiedItem) {
            synced.add("modified " + ((Note) modifiedItem).title);
        }
    }

    @Test
    public void localChangesReachTheServerAndServerChangesComeBack() throws Exception {
        TestMirrorConfiguration configuration = new TestMirrorConfiguration(app, server.getPort());
        DefaultModelService<Note> notes = new DefaultModelService<>(Note.class, app, configuration);
        Note apple = new Note("apple");
        offMain(() -> {
            notes.save(apple);
            notes.save(new Note("banana"));
            return notes.save(new Note("cherry"));
        });

        // As the host does it: the app's receiver starts the service with the configuration.
        Runner.configuration = configuration;
        new Runner().onReceive(app, new Intent());
        // onReceive only queues a start intent; the shadow hands it over, so the service is built
        // from the very intent the receiver made.
        Intent started = shadowOf(app).getNextStartedService();
        BackgroundSyncService service = Robolectric.buildService(BackgroundSyncService.class, started)
                .create().startCommand(0, 1).get();
        assertEquals(CronJob.Status.IDLE, awaitEnd(() -> service.getTaskStatus(configuration)));
        // All three local notes reached the server, in the order they were saved.
        assertEquals("[apple, banana, cherry]", serverTitles());

        offMain(() -> {
            notes.remove(apple);
            return null;
        });
        // After apple's removal, the first two local notes are taken as banana and cherry. Banana
        // is renamed on the server and cherry is removed there, each one addressed by its cloud
        // pk.
        List<Note> local = offMain(notes::get);
        http("PUT", "/mirrornotes/v1/note/save/", "{\"pk\":" + local.get(0).getCloudPk() + ",\"title\":\"banana split\"}");
        http("DELETE", "/mirrornotes/v1/note/remove/" + local.get(1).getCloudPk() + "/", null);

        // Binding is routed to this running service's binder, so DefaultSyncService talks to the
        // same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundSyncService.class), service.onBind(started));
        DefaultSyncService sync = DefaultSyncService.getInstance(app, configuration);
        sync.onCreate(app);
        // Idling the main looper delivers the bind started in onCreate before syncNow is tried.
        shadowOf(Looper.getMainLooper()).idle();
        // syncNow can be refused while the run before it is finishing, so it is retried.
        assertTrue(awaitTrue(sync::syncNow));
        assertEquals(CronJob.Status.IDLE, awaitEnd(sync::getStatus));

        // One run merged both sides: apple's local removal reached the server, and the server's
        // rename and removal came back. That leaves one synced local row.
        assertEquals("[banana split]", serverTitles());
        local = offMain(notes::get);
        assertEquals(1, local.size());
        assertEquals("banana split", local.get(0).title);
        assertTrue(local.get(0).isSynced());
        sync.onDestroy(app);
    }

    @Test
    public void aRestartedSyncWorksWithTheConfigurationItIsGivenAndSendsNothingUnchangedBack() throws Exception {
        TestMirrorConfiguration first = new TestMirrorConfiguration(app, server.getPort());
        offMain(() -> new DefaultModelService<>(Note.class, app, first).save(new Note("apple")));
        // Built without a start command; every run below is started directly with startNow for one
        // configuration.
        BackgroundSyncService service = Robolectric.buildService(BackgroundSyncService.class).create().get();
        assertTrue(service.startNow(first));
        assertEquals(CronJob.Status.IDLE, awaitEnd(() -> service.getTaskStatus(first)));

        RecordingConfiguration second = new RecordingConfiguration(app, server.getPort());
        http("PUT", "/mirrornotes/v1/note/save/", "{\"title\":\"banana\"}");
        // A second configuration object for the same server; its run brings in banana, which
        // exists only on the server, and reports it through the new-item callback.
        assertTrue(awaitTrue(() -> service.startNow(second)));
        assertEquals(CronJob.Status.IDLE, awaitEnd(() -> service.getTaskStatus(second)));
        assertEquals("[new banana]", second.synced.toString());

        // Rows in step with the server (same version and modification time) are not sent again.
        assertTrue(awaitTrue(() -> service.startNow(second)));
        assertEquals(CronJob.Status.IDLE, awaitEnd(() -> service.getTaskStatus(second)));
        // No callback fired on the third run either, so the record still holds one entry.
        assertEquals("[new banana]", second.synced.toString());
    }

    @Test
    public void aRowRemovedBeforeItsFirstSyncIsOnlyDeletedLocally() throws Exception {
        TestMirrorConfiguration configuration = new TestMirrorConfiguration(app, server.getPort());
        DefaultModelService<Note> notes = new DefaultModelService<>(Note.class, app, configuration);
        offMain(() -> {
            Note note = new Note("apple");
            notes.save(note);
            // Saved and removed before any run, so the server never held this note.
            notes.remove(note);
            return null;
        });
        BackgroundSyncService service = Robolectric.buildService(BackgroundSyncService.class).create().get();

        assertTrue(service.startNow(configuration));
        assertEquals(CronJob.Status.IDLE, awaitEnd(() -> service.getTaskStatus(configuration)));

        // The run deleted the local row outright and sent nothing, so both the table and the
        // server are empty.
        assertEquals(0, countRows(configuration));
        assertEquals("[]", serverTitles());
    }

    @Test
    public void aSyncRefusedWith401LogsOutAndCompletesOnItsRetry() throws Exception {
        TestMirrorConfiguration configuration = new TestMirrorConfiguration(app, server.getPort());
        CloudUniversalModelService cloud = CloudUniversalModelService.getInstance(app, configuration);
        cloud.register("anna", "secret1", "anna@example.org", "pl");
        cloud.login("anna", "secret1");
        // After a real login, the stored key is overwritten with one the server never issued, so
        // the run's requests are refused with 401.
        app.getSharedPreferences("pl.torvitec.database.cloud", Context.MODE_PRIVATE).edit()
                .putString("secureKey", "stale").commit();
        offMain(() -> new DefaultModelService<>(Note.class, app, configuration).save(new Note("apple")));
        BackgroundSyncService service = Robolectric.buildService(BackgroundSyncService.class).create().get();

        assertTrue(service.startNow(configuration));
        assertEquals(CronJob.Status.IDLE, awaitEnd(() -> service.getTaskStatus(configuration)));

        // The refusal logged the client out, yet apple still reached the server, so the run
        // completed despite the 401.
        assertFalse(cloud.isLoggedIn());
        assertEquals("[apple]", serverTitles());
    }

    @Test
    public void aSyncServiceNotYetBoundAnswersWithItsDefaults() {
        DefaultSyncService sync = DefaultSyncService.getInstance(app, new TestMirrorConfiguration(app, server.getPort()));
        sync.onCreate(app);

        // The service was never bound; these calls complete without error, and getLastSync answers
        // with its default of -1.
        sync.forceStop();
        sync.updateSyncFrequency();
        assertEquals(-1, sync.getLastSync());
        sync.onDestroy(app);
    }

    /**
     * Reads every note on the server and returns the titles as a list string such as [apple,
     * banana], so that one string comparison checks both content and order.
     */
    private String serverTitles() throws Exception {
        JSONArray rows = new JSONArray(http("GET", "/mirrornotes/v1/note/get/all/", null));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            titles.add(rows.getJSONObject(i).getString("title"));
        }
        return titles.toString();
    }

    /**
     * Counts the rows of the local note table directly with SQL, whatever their status, and
     * bypasses the model service.
     */
    private int countRows(TestMirrorConfiguration configuration) {
        try (Cursor cursor = SQLiteConnection.getInstance(app, configuration).getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM note", null)) {
            // COUNT(*) always yields exactly one row, so the result of moveToFirst is not checked.
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /**
     * The sync runs on the service's own thread: waits for the run to end (or fail).
     */
    private static CronJob.Status awaitEnd(Callable<CronJob.Status> status) throws Exception {
        // The wait is capped at 30 s, after which the last status is returned as it is, so a stuck
        // run fails its assertion instead of hanging the test.
        long end = System.currentTimeMillis() + 30000;
        CronJob.Status current = status.call();
        // These four statuses mean the run is still active; any other one, such as IDLE or DONE,
        // ends the wait.
        while ((current == CronJob.Status.PREPARATION || current == CronJob.Status.IN_PROGRESS
                || current == CronJob.Status.FINALIZING || current == CronJob.Status.WAITING)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            current = status.call();
        }
        return current;
    }

    /**
     * A start is refused while the run before is still finishing.
     */
    private static boolean awaitTrue(Callable<Boolean> start) throws Exception {
        // Retries every 20 ms for up to 5 s and returns the last answer.
        long end = System.currentTimeMillis() + 5000;
        boolean started = start.call();
        while (!started && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            started = start.call();
        }
        return started;
    }
}
