/*
 * Gives media storage by choosing a delegate from the media type and forwarding each call to it.
 * Only Bitmap is accepted. The delegate is the "bitmapService" instance registered in Database, or
 * "cloudBitmapService" when forceCloud is set. getCurrentService exposes the chosen delegate, and
 * getMediaId builds the id for one column of one row.
 */
package pl.torvitec.database.services.impl;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;

import pl.torvitec.database.Database;
import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.exceptions.InvalidConfigurationException;
import pl.torvitec.database.schema.Column;
import pl.torvitec.database.schema.Table;
import pl.torvitec.database.services.MediaService;

public class DefaultMediaService implements MediaService {

    private MediaService defaultMediaService;

    public DefaultMediaService(Class mediaType, Context context, DatabaseConfiguration configuration) throws IOException {
        // Defaults forceCloud to false, so the "bitmapService" instance is used.
        this(mediaType, context, configuration, false);
    }

    public DefaultMediaService(Class mediaType, Context context, DatabaseConfiguration configuration, boolean forceCloud) {
        if (mediaType.equals(Bitmap.class)) {
            if (forceCloud) {
                defaultMediaService = (MediaService) Database.forContext(context, configuration).getInstance("cloudBitmapService");
            } else {
                defaultMediaService = (MediaService) Database.forContext(context, configuration).getInstance("bitmapService");
            }
            // Null means the configuration registers no such bitmap service.
            if (defaultMediaService == null) {
                // InvalidConfigurationException is unchecked, which is why this constructor needs
                // no throws clause.
                throw new InvalidConfigurationException("Can not use media service in current configuration");
            }
        } else {
            throw new InvalidConfigurationException("Unsupported media class");
        }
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

    public MediaService getCurrentService() {
        // Lets callers reach delegate methods that the MediaService interface does not expose.
        return defaultMediaService;
    }

    public static String getMediaId(long pk, Table table, Column column) {
        // For table "users", column "avatar" and pk 7 this gives "users_avatar_7".
        return table.getName() + "_" + column.getName() + "_" + pk;
    }
}
