/*
 * Activity base that runs a Task on an AsyncTask worker thread and reports around it through empty
 * hooks that subclasses override. onStartLoading runs before the work, then onStopLoading and
 * onDataLoaded receive the result, all on the main thread.
 */
package pl.torvitec.activities;

import android.app.Activity;
import android.os.AsyncTask;

public class TorvitecActivity<T> extends Activity implements ActivityWithLoader<T> {

    @Override
    public void onStartLoading() {
    }

    @Override
    public void onStopLoading() {
    }

    @Override
    public void onDataLoaded(T result) {
    }

    @Override
    public void loadInBackground(final Task<T> task) {
        AsyncTask<Void, Void, T> loadTask = new AsyncTask<Void, Void, T>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                onStartLoading();
            }

            @Override
            protected T doInBackground(Void... params) {
                return task.doTask();
            }

            @Override
            protected void onPostExecute(T result) {
                super.onPostExecute(result);
                // Loading is marked stopped before the result is handed over, so onDataLoaded sees
                // the finished state.
                onStopLoading();
                onDataLoaded(result);
            }
        };
        loadTask.execute();
    }
}
