package pl.torvitec.core.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.HashMap;

/**
 * The cron job is little utility that allow to execute some background jobs
 * and non-blocking loops.
 */
public abstract class CronJob extends Service {

	public static final String LAST_RUN = "lastRun";
	public static final String DEFAULT = "cronjob";
	public static final String FREQUENCY = "frequency";
	
	protected HashMap<String, TaskStatus> syncData = new HashMap<String, TaskStatus>();
	protected HashMap<String, TaskRunnable> tasks = new HashMap<String, TaskRunnable>();
	protected Handler handler;

	/**
	 * The task status.
	 */
	public static enum Status {
		ERROR, IDLE, PREPARATION, IN_PROGRESS, FINALIZING, DONE, WAITING
	}

	/**
	 * The single task is an runnable with some additional data like task status
	 * and progress.
	 */
	public abstract class TaskRunnable implements Runnable {

		protected TaskStatus taskStatus;
		protected Context context;
		protected String taskGroupName;

		/**
		 * Creates the task in the default task group.
		 * 
		 * @param context
		 *            the application context.
		 * @param taskStatus
		 *            the task status.
		 */
		protected TaskRunnable(Context context, TaskStatus taskStatus) {
			this.context = context;
			this.taskStatus = taskStatus;
			this.taskGroupName = DEFAULT;
		}

		/**
		 * The task body. Must return true when everything went good and false
		 * when it reached some trouble.
		 * 
		 * @return true when everything went good and false when it reached some
		 *         trouble.
		 */
		protected abstract boolean task();

		@Override
		public void run() {
			// startNow reads this flag so it does not queue a second run while one is executing.
			// The finally block clears it even if task() throws.
			taskStatus.running = true;
			try {
				// A stop request is seen only here, at the start of a tick. It ends the loop
				// without posting again.
				if (!taskStatus.forceStop) {
					Log.d(getCronJobName(), "Task started");
					taskStatus.progress = 0;
					taskStatus.status = Status.PREPARATION;
					boolean result = task();
					if (result) {
						Log.d(getCronJobName(), "Task finished");
						taskStatus.progress = 100;
						// The last run is stored only on success. With the group "cronjob" this
						// file name equals the one getLastRun reads.
						SharedPreferences sp = getSharedPreferences(
								"pl.torvitec." + taskGroupName + "." + getCronJobName(),
								Context.MODE_PRIVATE);
						sp.edit().putLong(LAST_RUN, System.currentTimeMillis()).commit();
						// Frequency is read after the task ends, so updateFrequency applies from
						// the next repost. A frequency of 0 means a single run.
						if (taskStatus.frequency > 0 && !taskStatus.forceStop) {
							taskStatus.status = Status.IDLE;
							handler.postDelayed(this, taskStatus.frequency);
						} else {
							taskStatus.status = Status.DONE;
						}
					} else {
						// A failed run is not posted again, so a periodic job stops at its first
						// failure.
						Log.e(getCronJobName(), "Task failed");
						taskStatus.status = Status.ERROR;
					}
				} else {
					taskStatus.progress = 0;
					taskStatus.status = Status.IDLE;
				}
			} finally {
				taskStatus.running = false;
			}
		}

		/**
		 * The setter for frequency.
		 * 
		 * @param frequency the frequency
		 */
		public void setFrequency(long frequency) {
			this.taskStatus.frequency = frequency;
		}
	}

	/**
	 * The status of task.
	 */
	public static class TaskStatus {
		public Status status;
		public float progress;
		public boolean running;
		public boolean forceStop;
		//in milliseconds
		public long frequency;
		
		public TaskStatus() {
			status = Status.IDLE;
			progress = 0;
			running = false;
			forceStop = false;
			frequency = 0;
		}
	}

	/**
	 * Creates the cron job with its own handler thread.
	 */
	public CronJob() {
		// getCronJobName() runs here, before subclass fields are set, so it must not depend on
		// them. Every run of this job executes serially on this one thread.
		HandlerThread thread = new HandlerThread(getCronJobName());
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	@Override
	public void onDestroy() {
		// Ends the thread made in the constructor; a new service instance makes its own.
		handler.getLooper().quit();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(getCronJobName(), "Starting service...");
		// START_STICKY lets the system restart the service with a null intent. That case and a
		// missing extra both mean a single run.
		if (intent != null && intent.hasExtra(FREQUENCY)) {
			startNow(intent.getLongExtra(FREQUENCY, 0), true);
		} else {
			startNow(0, true);
		}
		return START_STICKY;
	}
	
	/**
	 * Starts the cron job task.
	 * 
	 * @param frequency
	 *            the frequency of the cronjob in milliseconds.
	 * @return true when the job has started and false when not.
	 */
	public boolean startNow(long frequency) {
		return startNow(frequency, false);
	}

	/**
	 * Starts the cron job task.
	 * 
	 * @param frequency
	 *            the frequency of the cronjob in milliseconds.
	 * @param forceCreate
	 *            passed to the create and start conditions.
	 * @return true when the job has started and false when not.
	 */
	protected boolean startNow(long frequency, boolean forceCreate) {
		boolean result = false;
		if (shouldCreate(forceCreate)) {
			TaskStatus status;
			// Only one task exists, under DEFAULT. Its status and runnable are created once and
			// reused, so getRunnable is called only on the first start.
			if (syncData.containsKey(DEFAULT)) {
				status = syncData.get(DEFAULT);
			} else {
				status = new TaskStatus();
				syncData.put(DEFAULT, status);
			}
			// Returns false while a run is executing.
			if (!status.running) {
				status.progress = 0;
				status.status = Status.PREPARATION;
				TaskRunnable runnable;
				if (tasks.containsKey(DEFAULT)) {
					runnable = tasks.get(DEFAULT);
				} else {
					runnable = getRunnable(status);
					tasks.put(DEFAULT, runnable);
				}
				if (shouldStart(runnable, status, forceCreate)) {
					status.forceStop = false;
					status.frequency = frequency;
					// Drops a repost still waiting from the last run, so only one chain runs.
					handler.removeCallbacks(runnable);
					handler.post(runnable);
					result = true;
				} else {
					// A refused start leaves the status at ERROR, and nothing is posted.
					status.status = Status.ERROR;
				}
			}
		}
		return result;
	}

	/**
	 * Gives the current progress of given cron job task.
	 * 
	 * @return the current progress.
	 */
	public float getProgress() {
		// Before the first start no status exists, so this gives 0 and getTaskStatus gives IDLE.
		return syncData.containsKey(DEFAULT) ? syncData.get(CronJob.DEFAULT).progress : 0;
	}

	/**
	 * Gives the current status of given cron job task.
	 * 
	 * @return the current status.
	 */
	public Status getTaskStatus() {
		return syncData.containsKey(DEFAULT) ? syncData.get(CronJob.DEFAULT).status : Status.IDLE;
	}

	/**
	 * Forces to stop the task at the next tick. If current tick is at the end,
	 * then nothing is happen.
	 */
	public void forceStop() {
		// Has no effect before the first start, since no status exists yet.
		if (syncData.containsKey(DEFAULT)) {
			syncData.get(DEFAULT).forceStop = true;
		}
	}
	
	/**
	 * Returns last run time.
	 * 
	 * @return last run time in milliseconds.
	 */
	public long getLastRun() {
		// Must match the name built in run: "pl.torvitec." + DEFAULT + "." + name.
		SharedPreferences sp = getSharedPreferences(
				"pl.torvitec.cronjob." + getCronJobName(), Context.MODE_PRIVATE);
		return sp.getLong(LAST_RUN, -1);
	}

	/**
	 * Updates the frequency of the current running cron job. The change will take affect on next sync.
	 * @param frequency the frequency of the cron job.
	 */
	public void updateFrequency(long frequency) {
		if (tasks.containsKey(DEFAULT)) {
			tasks.get(DEFAULT).setFrequency(frequency);
		}
	}
	
	/**
	 * Gives the cron job name used to save the sync data in shared preferences.
	 * 
	 * @return the name as string.
	 */
	protected abstract String getCronJobName();

	/**
	 * Gives runnable to execute task.
	 * 
	 * @param status
	 *            to control the progress of task.
	 * @return task runnable.
	 */
	protected abstract TaskRunnable getRunnable(TaskStatus status);

	/**
	 * Controls the creation of task.
	 * 
	 * @param forceCreate
	 *            the forceCreate parameter.
	 * @return true when we should create task or false when we should not
	 *         create.
	 */
	protected abstract boolean shouldCreate(boolean forceCreate);

	/**
	 * Controls the start of task.
	 * 
	 * @param task
	 *            the task runnable to execute.
	 * @param status
	 *            the task status.
	 * @param forceCreate
	 *            the forceCreate parameter.
	 * @return true when we should start task or false when we should not start.
	 */
	protected abstract boolean shouldStart(TaskRunnable task,
			TaskStatus status, boolean forceCreate);

}
