package pl.torvitec.database.config;

import android.content.Context;

import pl.torvitec.database.models.Model;

public interface CloudConfiguration extends DatabaseConfiguration {

    public String getServerUrl();

    public String getClientId();

    public boolean enableCache();

    public boolean enableCloud();

    public boolean enableMirrorMode();

    public int getConnectionTimeout();

    /**
     * The bundled implementations default this to 4 * 60 * 60 * 1000L = 14,400,000, which is four
     * hours in milliseconds.
     */
    public long getCacheValidityTime();

    public int getPageSize();

    /**
     * The bundled implementations default this to 60 * 60 * 1000L = 3,600,000, which is one hour in
     * milliseconds.
     */
    public long getSyncFrequency();

    public int getSSLCertificateResourceId();

    public String getSSLKeystorePassword();

    public void onNewItemSynced(Context context, Model newItem);

    public void onModifiedItemSynced(Context context, Model modifiedItem);

    public void onRemovedItemSynced(Context context, long pk);
}
