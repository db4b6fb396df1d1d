/*
 * Runs one cron job per database inside a single service, keyed by the database name of each
 * DatabaseConfiguration. For each name it keeps one status entry in syncData and one runnable in
 * tasks, so several databases can run side by side. onStartCommand reads a configuration from the
 * intent extra and starts it with autoStart true, while the public startNow starts it with
 * autoStart false. Subclasses supply the runnable through getRunnable and decide whether to go
 * ahead through shouldCreate and shouldStart. The inherited methods that take no configuration are
 * overridden: the three hooks return null or false, and the rest pass straight to CronJob.
 */
package pl.torvitec.database.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import pl.torvitec.core.utils.CronJob;
import pl.torvitec.database.config.CloudConfiguration;
import pl.torvitec.database.config.DatabaseConfiguration;

/**
 * Extended {@link CronJob} service that supports configuration via extra
 */
public abstract class ConfigurableCronJob extends CronJob {
    /**
     * Intent extra key that carries a serialized DatabaseConfiguration; SyncServiceRunner fills it
     * when it starts the sync service.
     */
    public static final String EXTRA_CONFIGURATION = "configuration";

    //region public
    protected abstract TaskRunnable getRunnable(DatabaseConfiguration configuration, TaskStatus status);

    /**
     * autoStart is true when the call comes from onStartCommand and false when it comes from the
     * public startNow; returning false leaves syncData and tasks untouched.
     */
    protected abstract boolean shouldCreate(DatabaseConfiguration configuration, boolean autoStart);

    /**
     * Returning false leaves the status set to ERROR and posts nothing, so startNow returns false.
     */
    protected abstract boolean shouldStart(TaskRunnable runnable, DatabaseConfiguration configuration, TaskStatus status, boolean autoStart);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent, a missing extra and a null configuration all log the same message and
        // start nothing.
        if (intent != null && intent.hasExtra(EXTRA_CONFIGURATION)) {
            DatabaseConfiguration configuration = (DatabaseConfiguration) intent.getSerializableExtra(EXTRA_CONFIGURATION);
            if (configuration != null) {
                Log.d(getCronJobName(), "Service started with configuration");
                startNow(configuration, true);
            } else {
                Log.d(getCronJobName(), "Service started without configuration");
            }
        } else {
            Log.d(getCronJobName(), "Service started without configuration");
        }

        // With START_STICKY the system may restart the service with a null intent, which the null
        // check above turns into a plain log line.
        return START_STICKY;
    }

    public boolean startNow(DatabaseConfiguration configuration) {
        return startNow(configuration, false);
    }

    protected boolean startNow(DatabaseConfiguration configuration, boolean autoStart) {
        if (shouldCreate(configuration, autoStart)) {
            TaskStatus status;
            if (syncData.containsKey(configuration.getDatabaseName())) {
                status = syncData.get(configuration.getDatabaseName());
            } else {
                status = new TaskStatus();
                syncData.put(configuration.getDatabaseName(), status);
            }

            // A status whose running flag is set is left as it is and false is returned, so a
            // second start for the same database name during a run changes nothing.
            if (!status.running) {
                status.progress = 0;
                status.status = Status.PREPARATION;

                TaskRunnable task;
                // A reused runnable only gets the new configuration; its frequency and group name
                // keep the values its constructor took from the first configuration.
                if (tasks.containsKey(configuration.getDatabaseName())) {
                    task = (TaskRunnable) tasks.get(configuration.getDatabaseName());
                    task.setConfiguration(configuration);
                } else {
                    task = getRunnable(configuration, status);
                    tasks.put(configuration.getDatabaseName(), task);
                }

                if (shouldStart(task, configuration, status, autoStart)) {
                    // Clears a stop request left by forceStop so that it does not apply to this
                    // new run.
                    status.forceStop = false;
                    // Drops a repost still waiting from the last run, so only one chain runs.
                    handler.removeCallbacks(task);
                    handler.post(task);
                    return true;
                } else {
                    status.status = Status.ERROR;
                }
            }
        }
        return false;
    }

    /**
     * A database that has never been started reports progress 0 and, in getTaskStatus, IDLE.
     */
    public float getProgress(DatabaseConfiguration configuration) {
        return syncData.containsKey(configuration.getDatabaseName()) ? syncData.get(configuration.getDatabaseName()).progress : 0F;
    }

    public Status getTaskStatus(DatabaseConfiguration configuration) {
        return syncData.containsKey(configuration.getDatabaseName()) ? syncData.get(configuration.getDatabaseName()).status : Status.IDLE;
    }

    /**
     * Only sets the flag on an existing status; for a database with no status entry yet this does
     * nothing.
     */
    public void forceStop(DatabaseConfiguration configuration) {
        if (syncData.containsKey(configuration.getDatabaseName())) {
            syncData.get(configuration.getDatabaseName()).forceStop = true;
        }
    }

    /**
     * Each database and job name pair has its own preferences file, for example
     * "pl.torvitec.shop." followed by the job name; -1 means no value is stored.
     */
    public long getLastRun(DatabaseConfiguration configuration) {
        return getSharedPreferences("pl.torvitec." + configuration.getDatabaseName() + "." + getCronJobName(), MODE_PRIVATE).getLong("lastRun", -1L);
    }

    /**
     * Before the first startNow for this database there is no runnable, so the call does nothing
     * and the runnable later takes its frequency from the configuration.
     */
    public void updateFrequency(DatabaseConfiguration configuration, long value) {
        if (tasks.containsKey(configuration.getDatabaseName())) {
            CronJob.TaskRunnable syncTask = tasks.get(configuration.getDatabaseName());
            syncTask.setFrequency(value);
        }
    }
    //endregion

    //region excluded
    @Override
    @Deprecated
    protected CronJob.TaskRunnable getRunnable(CronJob.TaskStatus status) {
        return null;
    }

    @Override
    @Deprecated
    protected boolean shouldCreate(boolean autoStart) {
        return false;
    }

    @Override
    @Deprecated
    protected boolean shouldStart(CronJob.TaskRunnable runnable, CronJob.TaskStatus status, boolean autoStart) {
        return false;
    }

    @Override
    @Deprecated
    public boolean startNow(long frequency) {
        // Plain delegation to CronJob; none of the per-configuration methods above call these
        // overloads.
        return super.startNow(frequency);
    }

    @Override
    @Deprecated
    protected boolean startNow(long frequency, boolean autoStart) {
        return super.startNow(frequency, autoStart);
    }

    @Override
    @Deprecated
    public float getProgress() {
        return super.getProgress();
    }

    @Override
    @Deprecated
    public Status getTaskStatus() {
        return super.getTaskStatus();
    }

    @Override
    @Deprecated
    public void forceStop() {
        super.forceStop();
    }

    @Override
    @Deprecated
    public long getLastRun() {
        return super.getLastRun();
    }

    @Override
    @Deprecated
    public void updateFrequency(long value) {
        super.updateFrequency(value);
    }
    //endregion

    //region TaskRunnable
    public abstract class TaskRunnable extends CronJob.TaskRunnable {
        protected DatabaseConfiguration configuration;

        /**
         * Takes a CloudConfiguration because it reads the sync frequency, which it writes into the
         * shared status together with the database name as group name, both only here.
         */
        protected TaskRunnable(Context context, CloudConfiguration configuration, TaskStatus taskStatus) {
            super(context, taskStatus);
            this.configuration = configuration;
            this.taskStatus.frequency = configuration.getSyncFrequency();
            this.taskGroupName = configuration.getDatabaseName();
        }

        /**
         * Replaces only the configuration; the frequency and group name set in the constructor
         * stay as they are.
         */
        public void setConfiguration(DatabaseConfiguration configuration) {
            this.configuration = configuration;
        }
    }
    //endregion
}
