/*
 * Stores cloud settings in a private SharedPreferences file named after the database. Each setter
 * saves a value that the matching getter returns on later calls, and the value survives app
 * restarts. Cloud is always enabled and mirror mode is always off, and neither has a setter. The
 * server URL, client id, database name and model list are left to subclasses. The SSL methods and
 * sync callbacks return fixed values or do nothing.
 */
package pl.torvitec.database.config.impl;

import android.content.Context;
import android.content.SharedPreferences;

import pl.torvitec.database.config.CloudConfiguration;
import pl.torvitec.database.models.Model;

public abstract class SimpleCloudConfiguration extends SimpleDatabaseConfiguration implements CloudConfiguration {

    /**
     * Opened once in the constructor; until a setter stores a value, each getter returns its
     * default.
     */
    protected SharedPreferences prefs;

    protected  SimpleCloudConfiguration(Context context) {
        // getDatabaseName() runs here before any subclass constructor body, so it must not read
        // subclass fields; its result names the preferences file, e.g. "pl.torvitec.notes".
        this.prefs = context.getSharedPreferences("pl.torvitec." + getDatabaseName(), Context.MODE_PRIVATE);
    }

    @Override
    public boolean enableCache() {
        return prefs.getBoolean("enableCache", false);
    }

    @Override
    public boolean enableCloud() {
        return true;
    }

    @Override
    public boolean enableMirrorMode() {
        return false;
    }

    public void setEnableCache(boolean enableCache) {
        // commit() writes synchronously, so the value is stored before this returns; the other
        // setters work the same way.
        prefs.edit().putBoolean("enableCache", enableCache).commit();
    }

    @Override
    public int getConnectionTimeout() {
        return prefs.getInt("connectionTimeout", 500);
    }

    public void setConnectionTimeout(int timeout) {
        prefs.edit().putInt("connectionTimeout", timeout).commit();
    }

    @Override
    public long getCacheValidityTime() {
        return prefs.getLong("cacheValidityTime", 4 * 60 * 60 * 1000L);
    }

    public void setCacheValidityTime(long validityTime) {
        prefs.edit().putLong("cacheValidityTime", validityTime).commit();
    }

    @Override
    public int getPageSize() {
        return prefs.getInt("pageSize", 10);
    }

    public void setPageSize(int valuePerPage) {
        prefs.edit().putInt("pageSize", valuePerPage).commit();
    }

    @Override
    public boolean useExternalStorageForMedia(Context context) {
        // Unlike SimpleDatabaseConfiguration, which returns false, this reads a flag stored by
        // setUseExternalStorageForMedia, and the context argument is not used.
        return prefs.getBoolean("externalStorageForMedia", false);
    }

    public void setUseExternalStorageForMedia(boolean externalStorage) {
        prefs.edit().putBoolean("externalStorageForMedia", externalStorage).commit();
    }

    @Override
    public long getSyncFrequency() {
        return prefs.getLong("syncFrequency", 60 * 60 * 1000L);
    }

    public void setSyncFrequency(long frequency) {
        prefs.edit().putLong("syncFrequency", frequency).commit();
    }

    @Override
    public int getSSLCertificateResourceId() {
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
