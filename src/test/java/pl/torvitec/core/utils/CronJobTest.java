/*
 * Drives CronJob services through Robolectric's service lifecycle and checks how ThreadTask hands
 * work between threads. Each job posts its work to its own handler, so a test idles that handler's
 * looper to let the runs happen. It then reads the run count, status, progress and last-run time.
 * CountJob always runs and counts its runs. DatabaseJob takes its configuration from the start
 * intent and keeps its status per configuration. Two tests count runs to show that a second start
 * drops the tick the first start left waiting. Another test checks that destroy ends the handler
 * thread.
 */
package pl.torvitec.core.utils;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.torvitec.database.config.CloudConfiguration;
import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.converters.impl.json.JsonObjectConverterTest;
import pl.torvitec.database.utils.ConfigurableCronJob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Cron jobs run as the host runs a Service, and ThreadTask's background work.
 */
@RunWith(RobolectricTestRunner.class)
public class CronJobTest {

    /**
     * Smallest possible job: it is always created and always started, and each run only raises
     * runs and reports success.
     */
    public static class CountJob extends CronJob {
        int runs;

        @Override
        protected String getCronJobName() {
            return "count";
        }

        @Override
        protected TaskRunnable getRunnable(TaskStatus status) {
            return new TaskRunnable(this, status) {
                @Override
                protected boolean task() {
                    // The pre-increment makes the result true from the first run, when runs
                    // becomes 1.
                    return ++runs > 0;
                }
            };
        }

        @Override
        protected boolean shouldCreate(boolean forceCreate) {
            return true;
        }

        @Override
        protected boolean shouldStart(TaskRunnable task, TaskStatus status, boolean forceCreate) {
            return true;
        }

        /**
         * Returns null, so no client can bind; the tests reach the job only through start commands
         * and startNow.
         */
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    /**
     * Job tied to a configuration: its task gets the configuration delivered with the start and
     * records that configuration's database name.
     */
    public static class DatabaseJob extends ConfigurableCronJob {
        String database;
        int runs;

        @Override
        protected String getCronJobName() {
            return "database";
        }

        @Override
        protected TaskRunnable getRunnable(DatabaseConfiguration configuration, TaskStatus status) {
            // The cast needs the configuration to be a CloudConfiguration; the JsonConfiguration
            // used by these tests is one.
            return new TaskRunnable(this, (CloudConfiguration) configuration, status) {
                @Override
                protected boolean task() {
                    database = this.configuration.getDatabaseName();
                    return ++runs > 0;
                }
            };
        }

        @Override
        protected boolean shouldCreate(DatabaseConfiguration configuration, boolean autoStart) {
            return true;
        }

        @Override
        protected boolean shouldStart(TaskRunnable runnable, DatabaseConfiguration configuration, TaskStatus status, boolean autoStart) {
            // Whether a run starts depends only on autoStart.
            return autoStart;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    @Test
    public void cronJobsRunWhenTheHostStartsTheService() {
        // create then startCommand calls the service as the host would; the run is only posted to
        // the job's handler, so nothing has happened until that looper is idled.
        CountJob job = Robolectric.buildService(CountJob.class).create().startCommand(0, 1).get();
        shadowOf(job.handler.getLooper()).idle();
        assertEquals(1, job.runs);
        // A plain CronJob ends DONE after its single run, while the configured job below ends
        // IDLE.
        assertEquals(CronJob.Status.DONE, job.getTaskStatus());
        assertEquals(100, job.getProgress(), 0);
        assertTrue(job.getLastRun() > 0);

        Context context = RuntimeEnvironment.getApplication();
        JsonObjectConverterTest.JsonConfiguration configuration = new JsonObjectConverterTest.JsonConfiguration(context);
        // The configuration travels as an intent extra, the same way the host passes it.
        Intent intent = new Intent(context, DatabaseJob.class).putExtra(ConfigurableCronJob.EXTRA_CONFIGURATION, configuration);
        DatabaseJob databaseJob = Robolectric.buildService(DatabaseJob.class, intent).create().startCommand(0, 1).get();
        shadowOf(databaseJob.handler.getLooper()).idle();
        // json is the database name that JsonConfiguration reports.
        assertEquals("json", databaseJob.database);
        assertEquals(CronJob.Status.IDLE, databaseJob.getTaskStatus(configuration));
        assertTrue(databaseJob.getLastRun(configuration) > 0);
        // A direct startNow with the configuration is refused here, where shouldStart answers with
        // autoStart.
        assertFalse(databaseJob.startNow(configuration));
    }

    @Test
    public void aSecondStartReplacesTheWaitingTickOfAPeriodicJob() {
        CountJob job = Robolectric.buildService(CountJob.class).create().get();
        // The 1000 is taken as the period: one run happens now and the next tick waits 1000 ms.
        job.startNow(1000);
        shadowOf(job.handler.getLooper()).idle();
        job.startNow(1000);
        shadowOf(job.handler.getLooper()).idleFor(Duration.ofMillis(1000));
        // The count is 3: one run on the first idle, one from the second start, and one tick after
        // 1000 ms. A tick left over from the first start would have made it 4.
        assertEquals(3, job.runs);
    }

    @Test
    public void aSecondStartReplacesTheWaitingTickOfADatabaseJob() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, DatabaseJob.class).putExtra(ConfigurableCronJob.EXTRA_CONFIGURATION, new JsonObjectConverterTest.JsonConfiguration(context));
        DatabaseJob job = Robolectric.buildService(DatabaseJob.class, intent).create().startCommand(0, 1).get();
        shadowOf(job.handler.getLooper()).idle();
        // A second start command for the same configuration, with a new start id.
        job.onStartCommand(intent, 0, 2);
        shadowOf(job.handler.getLooper()).idleFor(Duration.ofHours(1));
        // The expected 3 is the first run, the second command's run and a single tick; a tick left
        // waiting by the first command would add to the count.
        assertEquals(3, job.runs);
    }

    @Test
    public void destroyEndsTheHandlerThread() throws Exception {
        Thread thread = Robolectric.buildService(CountJob.class).create().destroy().get().handler.getLooper().getThread();
        // join waits at most one second for the looper thread to finish after destroy.
        thread.join(1000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void threadTaskWorksInBackgroundAndReportsOnTheMainThread() throws Exception {
        final List<String> calls = new ArrayList<>();
        new ThreadTask<Integer, Integer, String>() {
            @Override
            protected void onPreExecute() {
                calls.add("pre");
            }

            @Override
            protected String doInBackground(Integer... count) {
                for (int i = 0; i < count[0]; i++) {
                    publishProgress(i);
                }
                // Reports which thread ran it; the expected answer is background.
                return Looper.myLooper() == Looper.getMainLooper() ? "main" : "background";
            }

            @Override
            protected void onProgressUpdate(Integer progress) {
                calls.add("progress " + progress);
            }

            @Override
            protected void onPostExecute(String result) {
                calls.add(result);
            }
        }.execute(2);
        // Callbacks to the main thread need its looper idled. The loop idles and sleeps 10 ms
        // until all four calls have arrived, giving up after 500 rounds, about five seconds.
        for (int i = 0; i < 500 && calls.size() < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // pre comes first, and both progress updates come in order before the result, so
        // onPostExecute runs last.
        assertEquals(Arrays.asList("pre", "progress 0", "progress 1", "background"), calls);
    }
}
