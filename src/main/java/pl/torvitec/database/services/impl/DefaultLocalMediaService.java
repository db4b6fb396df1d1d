/*
 * Gives local storage of media files by choosing a delegate from the media type and forwarding
 * every call to it. Only Bitmap is accepted, and the delegate is the "localBitmapService" instance
 * registered in Database for the context and configuration. Any other type, or a configuration
 * without that instance, makes the constructor throw, so a built object always holds a delegate.
 * getMediaId gives a stable id for one column of one row.
 */
package pl.torvitec.database.services.impl;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

import pl.torvitec.database.Database;
import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.exceptions.InvalidConfigurationException;
import pl.torvitec.database.schema.Column;
import pl.torvitec.database.schema.Table;
import pl.torvitec.database.services.LocalMediaService;

public class DefaultLocalMediaService implements LocalMediaService {

    /**
     * Set only in the constructor; every method forwards to it.
     */
    private LocalMediaService defaultMediaService;

    public DefaultLocalMediaService(Class mediaType, Context context, DatabaseConfiguration configuration) throws IOException {
        // Compares the exact class, so a subclass passed as mediaType is rejected as unsupported.
        if (mediaType.equals(Bitmap.class)) {
            defaultMediaService = (LocalMediaService) Database.forContext(context, configuration).getInstance("localBitmapService");
            if (defaultMediaService == null) {
                throw new InvalidConfigurationException("Can not use local database in current configuration");
            }
        } else {
            throw new InvalidConfigurationException("Unsupported media class");
        }
    }

    @Override
    public String getPath(String id, File dir) {
        // The calls taking a dir use that folder; the ones without it leave the folder to the
        // delegate.
        return defaultMediaService.getPath(id, dir);
    }

    @Override
    public String save(Object data, File dir) throws IOException {
        return defaultMediaService.save(data, dir);
    }

    @Override
    public String save(Object data, String filePath) throws IOException {
        return defaultMediaService.save(data, filePath);
    }

    @Override
    public String save(String desiredId, Object data, File dir) throws IOException {
        return defaultMediaService.save(desiredId, data, dir);
    }

    @Override
    public Object get(String id, File dir) throws IOException {
        return defaultMediaService.get(id, dir);
    }

    @Override
    public Object getFromPath(String filePath) throws IOException {
        return defaultMediaService.getFromPath(filePath);
    }

    @Override
    public String getPath(String id) {
        return defaultMediaService.getPath(id);
    }

    @Override
    public String save(Object data) throws IOException {
        return defaultMediaService.save(data);
    }

    @Override
    public String save(String desiredId, Object data) throws IOException {
        return defaultMediaService.save(desiredId, data);
    }

    @Override
    public Object get(String id) throws IOException {
        return defaultMediaService.get(id);
    }

    @Override
    public void remove(String id) throws IOException {
        defaultMediaService.remove(id);
    }

    public static String getMediaId(long pk, Table table, Column column) {
        // Joins table name, column name and key with underscores, so table "users", column
        // "avatar" and pk 7 give "users_avatar_7".
        return table.getName() + "_" + column.getName() + "_" + pk;
    }
}
