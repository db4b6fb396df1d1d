/*
 * Converts a Bitmap field to and from a String, and the CLOUD_MODEL argument picks one of two
 * forms. In cloud form the string comes from the cloud media service's convertToStream and is
 * turned back into a bitmap by the cloudBitmapService instance. In the local form the bitmap is
 * saved by the media service, the string is the id it returns, and localBitmapService later loads
 * the bitmap by that id. Only the five-argument constructor exists, so getConverter in
 * AbstractModelConverter always binds it to a model, table and column.
 */
package pl.torvitec.database.converters.impl;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import pl.torvitec.database.Database;
import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.converters.AdvancedConverter;
import pl.torvitec.database.converters.ContextConverter;
import pl.torvitec.database.exceptions.ConversionException;
import pl.torvitec.database.models.Model;
import pl.torvitec.database.schema.Column;
import pl.torvitec.database.schema.Table;
import pl.torvitec.database.services.CloudMediaService;
import pl.torvitec.database.services.impl.CloudBitmapService;
import pl.torvitec.database.services.impl.DefaultMediaService;
import pl.torvitec.database.services.impl.LocalBitmapService;

public class BitmapConverter extends ContextConverter<Bitmap, String> implements AdvancedConverter<Bitmap, String> {

    public BitmapConverter(Context context, DatabaseConfiguration configuration, Model model, Table table, Column column) {
        super(context, configuration, model, table, column);
    }

    @Override
    public String convertTo(Bitmap source) throws ConversionException {
        // The plain overloads pass an empty map, so they always take the local path.
        return convertTo(null, source, Collections.<String, Object>emptyMap());
    }

    @Override
    public Bitmap convertFrom(String source) throws ConversionException {
        return convertFrom(null, source, Collections.<String, Object>emptyMap());
    }

    @Override
    public String convertTo(Class sourceClass, Bitmap source, Map<String, Object> arguments) throws ConversionException {
        // Only Boolean.TRUE counts; a null map, a missing key or any other value selects the local
        // path.
        boolean useCloud = arguments != null && Boolean.TRUE.equals(arguments.get(AbstractModelConverter.CLOUD_MODEL));
        if (source != null) {
            if (useCloud) {
                // The cast requires getCurrentService to return a CloudMediaService when useCloud
                // is true.
                CloudMediaService mediaService = (CloudMediaService) new DefaultMediaService(getColumn().getModelType(),
                        getContext(), getConfiguration(), useCloud).getCurrentService();
                return mediaService.convertToStream(source);
            } else {
                DefaultMediaService mediaService = new DefaultMediaService(getColumn().getModelType(), getContext(), getConfiguration(), false);
                Model model = getModel();
                // With no bound model the bitmap is not saved and null is returned.
                if (model != null) {
                    try {
                        // A model that has a primary key saves under an id built by getMediaId
                        // from that key, table and column; without a key the service chooses the
                        // id.
                        if (model.getPk() != null) {
                            String desiredId = DefaultMediaService.getMediaId(model.getPk(), getTable(), getColumn());
                            return mediaService.save(desiredId, source);
                        } else {
                            return mediaService.save(source);
                        }
                    } catch (IOException e) {
                        // Save failures surface as ConversionException, with the IOException kept
                        // as the cause.
                        throw new ConversionException("Can not save bitmap", e);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public Bitmap convertFrom(Class targetClass, String source, Map<String, Object> arguments) throws ConversionException {
        boolean useCloud = arguments != null && Boolean.TRUE.equals(arguments.get(AbstractModelConverter.CLOUD_MODEL));
        if (source != null) {
            if (useCloud) {
                // Here the services are looked up by name from the Database for this context and
                // configuration, rather than built as in convertTo.
                CloudBitmapService mediaService = (CloudBitmapService) Database.forContext(getContext(),
                        getConfiguration()).getInstance("cloudBitmapService");
                return mediaService.convertToObject(source);
            } else {
                LocalBitmapService mediaService = (LocalBitmapService) Database.forContext(getContext(),
                        getConfiguration()).getInstance("localBitmapService");
                // If getInstance returns no local service, null is returned and no bitmap is
                // loaded.
                if (source != null && mediaService != null) {
                    try {
                        return mediaService.get(source);
                    } catch (IOException e) {
                        // Read failures surface as ConversionException, with the IOException kept
                        // as the cause.
                        throw new ConversionException("Can not retrieve bitmap by id", e);
                    }
                }
            }
        }
        return null;
    }
}
