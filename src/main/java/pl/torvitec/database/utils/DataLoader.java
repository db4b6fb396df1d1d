package pl.torvitec.database.utils;

import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.Iterator;

import pl.torvitec.core.utils.ThreadTask;
import pl.torvitec.database.config.CloudConfiguration;
import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.exceptions.IORuntimeException;

/**
 * Utility class to load models in background into an {@link ArrayAdapter}.
 * Data will be loaded in background task by {@link DataLoader#getData(Object[])}.
 * You must provide implementation of this method. Return iterator that iterates over models that
 * will be added to the adapter. Returning null stops loading; in this case
 * {@link DataLoader#onError(int)} will be called with error -1.
 * An {@link IORuntimeException} with an error code thrown while iterating also stops loading and
 * passes that code to {@link DataLoader#onError(int)}.
 */
public abstract class DataLoader<Param, Model> extends ThreadTask<Param, Model, Integer> {

    /**
     * Returned when getData yields no iterator.
     */
    private static final int UNKNOWN_ERROR_CODE = -1;

    private ArrayAdapter<Model> adapter;
    private LoaderStatus status;
    private int count = 0;
    private boolean loading = false;


    public DataLoader(ArrayAdapter<Model> adapter) {
        this.adapter = adapter;
    }

    protected void setAdapter(ArrayAdapter<Model> adapter) {
        this.adapter = adapter;
    }

    /**
     * Returns iterator that will be used to enqueue models into {@link DataLoader#adapter}
     *
     * @param params parameters that was passed to
     *               {@link DataLoader#doInBackground(Object[])} method
     * @return iterator for model objects to enqueue into {@link DataLoader#adapter}
     */
    @SuppressWarnings("SameParameterValue")
    protected abstract Iterator<Model> getData(Param... params);

    protected void onStartLoading() {

    }

    protected void onStopLoading() {

    }

    protected void onEmpty() {

    }

    protected void onError(int error) {

    }

    /**
     * Polled on every loop pass. False pauses loading: an idle signal is published and the loop
     * sleeps about 5 ms before checking again.
     */
    protected abstract boolean shouldLoadMore();

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        onStartLoading();
        loading = true;
    }

    @Override
    protected void onPostExecute(Integer error) {
        super.onPostExecute(error);
        onStopLoading();
        loading = false;

        // An error code takes priority, so onEmpty runs only when loading ended without error and
        // no model was published.
        if (error != null) {
            onError(error);
        } else if (count == 0) {
            onEmpty();
        }
    }

    @Override
    protected void onProgressUpdate(Model model) {
        super.onProgressUpdate(model);
        if (model != null) {
            if (!loading) {
                onStartLoading();
                loading = true;
            }
            adapter.add(model);
        } else if (loading) {
            onStopLoading();
            loading = false;
        }
    }

    @Override
    protected Integer doInBackground(Param... params) {
        if (adapter == null) {
            throw new IllegalStateException("Adapter not set");
        }

        Iterator<Model> data = getData(params);
        // A null iterator is not reported when the task is already cancelled. The loop below then
        // exits at once and returns null.
        if (data == null && !isCancelled()) {
            status = LoaderStatus.ERROR;
            return UNKNOWN_ERROR_CODE;
        }
        try {
            while (!isCancelled()) {
                if (shouldLoadMore()) {
                    if (data.hasNext()) {
                        status = LoaderStatus.LOADING;
                        publishProgress(data.next());
                        // Counts models handed to publishProgress, not models already added to the
                        // adapter.
                        count++;
                    } else {
                        status = LoaderStatus.FINISHED;
                        return null;
                    }
                } else {
                    status = LoaderStatus.IDLE;
                    publishProgress(null);
                    try {
                        Thread.sleep(5L);
                    } catch (InterruptedException ex) {
                        // ignore
                    }
                }
            }
        } catch (IORuntimeException e) {
            status = LoaderStatus.ERROR;
            // An IORuntimeException without an error code is rethrown instead of being turned into
            // a result.
            if (e.getError() != null) {
                return e.getError();
            } else {
                throw e;
            }
        }
        return null;
    }

    protected int getCount() {
        return count;
    }

    protected boolean loadLazy(AdapterView view, DatabaseConfiguration configuration) {
        int pageSize;
        // The cloud page size applies only with cloud enabled and mirror mode off; otherwise pages
        // are 50.
        if (configuration instanceof CloudConfiguration && ((CloudConfiguration) configuration).enableCloud() && !((CloudConfiguration) configuration).enableMirrorMode()) {
            pageSize = ((CloudConfiguration) configuration).getPageSize();
        } else {
            pageSize = 50;
        }

        // Example: page 50, 120 items in adapter and loaded: 2 full pages plus 1 partial gives
        // 150. Returns true once position 99 is visible.
        long cachedItems = ((adapter.getCount() / pageSize) + ((getCount() % pageSize) > 0 ? 1 : 0)) * pageSize;
        return view != null && view.getLastVisiblePosition() >= (cachedItems - pageSize - 1L);
    }

    public LoaderStatus getStatus() {
        return status;
    }

    public enum LoaderStatus {
        LOADING, IDLE, ERROR, FINISHED
    }
}
