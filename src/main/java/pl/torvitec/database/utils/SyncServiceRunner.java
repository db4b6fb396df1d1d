package pl.torvitec.database.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import pl.torvitec.database.config.CloudConfiguration;
import pl.torvitec.database.services.impl.BackgroundSyncService;

/**
 * Broadcast receiver that is responsible for running background sync service.
 */
public abstract class SyncServiceRunner extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent syncService = new Intent(context, BackgroundSyncService.class);
        syncService.putExtra(ConfigurableCronJob.EXTRA_CONFIGURATION, getConfiguration(context));
        context.startService(syncService);
    }

    /**
     * This method should return {@link pl.torvitec.database.config.DatabaseConfiguration} to configure service.
     * If subclass returns null configuration then service is started without configuration.
     *
     * @param context context used to start service from
     * @return configuration to be used by service
     */
    protected abstract CloudConfiguration getConfiguration(Context context);
}
