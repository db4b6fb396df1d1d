/*
 * Reads cloud, cache and media storage settings from the resource properties file that the parent
 * class loads, and falls back to fixed defaults when a key is missing. The server URL and client
 * id have no fallback and come back null. Cloud is on unless the file turns it off, while cache
 * and mirror mode are off unless turned on. The SSL methods and the three sync callbacks return
 * fixed values or do nothing, so a subclass overrides them to supply a certificate or to react to
 * synced items.
 */
package pl.torvitec.database.config.impl;

import android.content.Context;

import pl.torvitec.database.config.CloudConfiguration;
import pl.torvitec.database.models.Model;

public abstract class FileCloudConfiguration extends FileDatabaseConfiguration implements CloudConfiguration {

    protected FileCloudConfiguration(Context context, int propertiesFileId) {
        super(context, propertiesFileId);
    }

    @Override
    public boolean useExternalStorageForMedia(Context context) {
        // Uses the same key and default as FileDatabaseConfiguration, so both classes read one
        // shared setting from the file.
        return properties.getBoolean("storage.external.media", false);
    }

    @Override
    public String getExternalStorageDir(Context context) {
        return properties.getString("storage.external.path", "/torvitec/data/" + getDatabaseName());
    }

    @Override
    public String getServerUrl() {
        // No fallback URL exists, so without a database.url key this returns null.
        return properties.getString("database.url", null);
    }

    @Override
    public String getClientId() {
        return properties.getString("database.client.id", null);
    }

    @Override
    public boolean enableCache() {
        return properties.getBoolean("database.cache.enable", false);
    }

    @Override
    public boolean enableCloud() {
        return properties.getBoolean("database.cloud.enable", true);
    }

    @Override
    public boolean enableMirrorMode() {
        return properties.getBoolean("database.mirror.enable", false);
    }

    @Override
    public int getConnectionTimeout() {
        return properties.getInt("database.connection.timeout", 500);
    }

    @Override
    public long getCacheValidityTime() {
        return properties.getLong("database.cache.validity.time", 4 * 60 * 60 * 1000L);
    }

    @Override
    public int getPageSize() {
        return properties.getInt("database.page.size", 10);
    }

    @Override
    public long getSyncFrequency() {
        return properties.getLong("database.mirror.sync.frequency", 60 * 60 * 1000L);
    }

    @Override
    public int getSSLCertificateResourceId() {
        // Zero is never a valid Android resource id, so by default no certificate resource is
        // named, and the keystore password below is null.
        return 0;
    }

    @Override
    public String getSSLKeystorePassword() {
        return null;
    }

    @Override
    public void onNewItemSynced(Context context, Model newItem) {

    }

    @Override
    public void onModifiedItemSynced(Context context, Model modifiedItem) {

    }

    @Override
    public void onRemovedItemSynced(Context context, long pk) {

    }
}
