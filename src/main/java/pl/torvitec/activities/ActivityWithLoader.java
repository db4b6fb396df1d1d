/*
 * Callback contract for screens that load data of type T off the main thread.
 */
package pl.torvitec.activities;

public interface ActivityWithLoader<T> {
    void onStartLoading();

    public interface Task<T> {
        public T doTask();
    }

    void onStopLoading();

    void onDataLoaded(T result);

    void loadInBackground(Task<T> task);
}
