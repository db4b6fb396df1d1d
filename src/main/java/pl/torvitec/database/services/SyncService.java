/*
 * Declares an Android sync service: creation with or without a CloudConfiguration, destruction,
 * immediate runs, forced stops, frequency updates, and queries for the last sync time, progress
 * and CronJob status.
 */
package pl.torvitec.database.services;

import android.content.Context;

import pl.torvitec.core.utils.CronJob;
import pl.torvitec.database.config.CloudConfiguration;

public interface SyncService {

    public void onCreate(final Context context);

    public void onCreateToSync(final Context context,
                               final CloudConfiguration configuration);

    public void onDestroy(final Context context);

    public long getLastSync();

    public float getProgress();

    public CronJob.Status getStatus();

    public void forceStop();

    public boolean syncNow();

    public void updateSyncFrequency();
}
