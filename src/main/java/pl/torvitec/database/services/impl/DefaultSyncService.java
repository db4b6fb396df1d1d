/*
 * Reaches BackgroundSyncService through a bound connection and forwards sync control calls to it
 * with the stored configuration. The expected order is getInstance, setConfiguration, then
 * onCreate or onCreateToSync to bind, and onDestroy to unbind. mBound and backgroundSyncService
 * are set by the connection callbacks, so calls made before the connection is up fall back to
 * default results. onCreateToSync also starts the service with the configuration as an extra.
 */
package pl.torvitec.database.services.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import pl.torvitec.core.utils.CronJob;
import pl.torvitec.database.Database;
import pl.torvitec.database.config.CloudConfiguration;
import pl.torvitec.database.exceptions.InvalidConfigurationException;
import pl.torvitec.database.services.SyncService;

public class DefaultSyncService implements SyncService {

    /**
     * Set by onServiceConnected and kept after a disconnect; every method reads it only while
     * mBound is true.
     */
    private BackgroundSyncService backgroundSyncService;
    private CloudConfiguration configuration;

    private boolean mBound = false;
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Works only for a binder from the same process, since the service object is taken
            // straight from LocalBinder.
            BackgroundSyncService.LocalBinder binder = (BackgroundSyncService.LocalBinder) service;
            backgroundSyncService = binder.getService();
            // Set only after backgroundSyncService is assigned, so a true mBound always comes with
            // a service reference.
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears mBound without nulling the reference; the guards depend on mBound alone.
            mBound = false;
        }
    };

    @Deprecated
    public DefaultSyncService() {
    }

    public static DefaultSyncService getInstance(Context context, CloudConfiguration configuration) {
        // Returns the "syncService" instance registered in Database; this class is not meant to be
        // built directly.
        DefaultSyncService instance = (DefaultSyncService) Database.forContext(context, configuration).getInstance("syncService");
        if (instance == null) {
            throw new InvalidConfigurationException("Can not use sync service in current configuration");
        }
        return instance;
    }

    public void onCreate(Context context) {
        Intent intent = new Intent(context, BackgroundSyncService.class);
        // BIND_AUTO_CREATE creates the service if needed, and it lives only as long as it stays
        // bound.
        context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public void onCreateToSync(Context context, CloudConfiguration configuration) {
        Intent intent = new Intent(context, BackgroundSyncService.class);
        // The configuration goes with the start intent, so it must be Serializable or Parcelable
        // for putExtra to accept it.
        intent.putExtra("configuration", configuration);
        // A service started this way keeps running after onDestroy unbinds, until it is stopped.
        context.startService(intent);

        Intent bindIntent = new Intent(context, BackgroundSyncService.class);
        context.bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public void onDestroy(Context context) {
        // Must pair with an earlier bind on the same context, or unbindService throws
        // IllegalArgumentException.
        context.unbindService(mConnection);
    }

    @Override
    public boolean syncNow() {
        // Until binding completes, this returns false, getProgress and getLastSync return -1,
        // getStatus returns ERROR, and forceStop and updateSyncFrequency do nothing.
        return mBound ? backgroundSyncService.startNow(configuration) : false;
    }

    @Override
    public float getProgress() {
        return mBound ? backgroundSyncService.getProgress(configuration) : -1;
    }

    @Override
    public CronJob.Status getStatus() {
        return mBound ? backgroundSyncService.getTaskStatus(configuration) : CronJob.Status.ERROR;
    }

    @Override
    public void forceStop() {
        if (mBound) {
            backgroundSyncService.forceStop(configuration);
        }
    }

    @Override
    public long getLastSync() {
        return mBound ? backgroundSyncService.getLastRun(configuration) : -1;
    }

    @Override
    public void updateSyncFrequency() {
        if (mBound) {
            // Reads configuration here, so setConfiguration must have been called before this is
            // used.
            backgroundSyncService.updateFrequency(configuration, configuration.getSyncFrequency());
        }
    }

    public void setConfiguration(CloudConfiguration configuration) {
        this.configuration = configuration;
    }
}
