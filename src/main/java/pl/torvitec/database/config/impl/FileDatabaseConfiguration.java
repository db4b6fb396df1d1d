/*
 * Takes the database name, version and media storage settings from a properties file in the app
 * resources, which the constructor wraps in a ResourceProperties. The structure decisions and
 * lifecycle hooks are inherited from SimpleDatabaseConfiguration.
 */
package pl.torvitec.database.config.impl;

import android.content.Context;

import pl.torvitec.core.utils.ResourceProperties;
import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.models.Model;

public abstract class FileDatabaseConfiguration extends SimpleDatabaseConfiguration implements DatabaseConfiguration {

    /**
     * Set once in the constructor and read by every getter here and in FileCloudConfiguration, so
     * no getter may run before that constructor has finished.
     */
    protected ResourceProperties properties;

    @Override
    public boolean needRecreateStructure(Context context, Class<? extends Model> mClass, int modelVersion) {
        return super.needRecreateStructure(context, mClass, modelVersion);
    }

    protected FileDatabaseConfiguration(Context context, int propertiesFileId) {
        this.properties = new ResourceProperties(context, propertiesFileId);
    }

    @Override
    public String getDatabaseName() {
        // Unlike the other keys, the name has no fallback, and the default external storage path
        // is built from it.
        return properties.getString("database.name");
    }

    @Override
    public int getDatabaseVersion() {
        // Falls back to 1, the same version SimpleDatabaseConfiguration returns.
        return properties.getInt("database.version", 1);
    }

    @Override
    public boolean useExternalStorageForMedia(Context context) {
        return properties.getBoolean("storage.external.media", false);
    }

    @Override
    public String getExternalStorageDir(Context context) {
        // Without a configured path, a database named "notes" yields "/torvitec/data/notes" with no
        // trailing separator.
        return properties.getString("storage.external.path", "/torvitec/data/" + getDatabaseName());
    }
}
