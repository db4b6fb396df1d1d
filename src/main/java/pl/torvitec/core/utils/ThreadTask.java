package pl.torvitec.core.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Semaphore;

/**
 * This class is a light version of Android AsyncTask. The work runs in its own
 * thread while the callbacks are posted to the main thread.
 */
public abstract class ThreadTask <Param, Progress, Result> {
	
	/**
	 * Bound to the main looper, so the task can be created on any thread.
	 */
	protected Handler uiThread = new Handler(Looper.getMainLooper());
	protected Thread workerThread;
	private volatile boolean cancelled = false;

	protected ThreadTask() {
	}
	
	/**
	 * @return the cancelled variable.
	 */
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Cancels the this task.
	 */
	public void cancel() {
		cancelled = true;
	}

	/**
	 * Executes the task.
	 * @param param the parameters.
	 */
	public void execute(final Param ...param) {
		// Each call starts a new thread and replaces workerThread.
		workerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// waits until onPreExecute has finished on the UI thread
				final Semaphore s = new Semaphore(0);
				uiThread.post(new Runnable() {
					@Override
					public void run() {
						onPreExecute();
						s.release();
					}
				});
				try {
					// doInBackground starts only after onPreExecute has returned. If interrupted
					// while waiting, the task ends with no further callbacks.
					s.acquire();
				} catch (InterruptedException e) {
					return;
				}
				// cancel() does not interrupt doInBackground. The flag is checked before it and
				// again after, where it suppresses onPostExecute.
				if (!isCancelled()) {
					final Result result = doInBackground(param);
					if (!isCancelled()) {
						uiThread.post(new Runnable() {
							@Override
							public void run() {
								onPostExecute(result);
							}
						});
					}
				}
			}
		});
		workerThread.start();
	}

	/**
	 * The main task.
	 * @param param the params.
	 * @return the result.
	 */
	protected abstract Result doInBackground(Param ...param);
	
	/**
	 * The method called before doInBackground but in the UI thread.
	 */
	protected void onPreExecute() {
		
	}
	
	/**
	 * The method called after doInBackground but in the UI thread.
	 * @param result the object with result.
	 */
	protected void onPostExecute(Result result) {
		
	}
	
	/**
	 * The method called from publishProgress but in the UI Thread.
	 * @param progress object with progress.
	 */
	protected void onProgressUpdate(Progress progress) {
		
	}
	
	/**
	 * Publishes the progress.
	 * @param progress the object with progress.
	 */
	protected void publishProgress(final Progress progress) {
		// Posts run in call order on the main thread, so updates published from doInBackground
		// arrive before onPostExecute.
		uiThread.post(new Runnable() {
			@Override
			public void run() {
				onProgressUpdate(progress);
			}
		});
	}
}
