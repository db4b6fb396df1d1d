/*
 * Binds one model class to the shared CSV import service, so callers can import CSV data for a
 * single type through the ImportService interface. Each method passes the stream and the stored
 * class on to CSVUniversalImportService, returns its result and lets its ImportException or
 * InvalidConfigurationException propagate.
 */
package pl.torvitec.database.services.impl;

import android.content.Context;

import java.io.InputStream;

import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.exceptions.ImportException;
import pl.torvitec.database.exceptions.InvalidConfigurationException;
import pl.torvitec.database.models.Model;
import pl.torvitec.database.services.ImportService;
import pl.torvitec.database.services.universal.impl.CSVUniversalImportService;

public class CSVImportService<T extends Model> implements ImportService<T> {

    /**
     * The model class that every import made through this instance targets.
     */
    private final Class<T> mClass;

    private CSVUniversalImportService universalImportService;

    /**
     * Constructor
     *
     * @param clazz                generic class (models type)
     * @param context              current context
     * @param databaseConfiguration database configuration
     */
    public CSVImportService(Class<T> clazz, Context context, DatabaseConfiguration databaseConfiguration) {
        mClass = clazz;
        // Obtained from the shared factory for this context and configuration, not built anew.
        this.universalImportService = CSVUniversalImportService.getInstance(context, databaseConfiguration);
    }

    @Override
    public int insert(InputStream source) throws ImportException, InvalidConfigurationException {
        return universalImportService.insert(source, mClass);
    }

    @Override
    public int insert(InputStream source, boolean cleanBeforeImport) throws ImportException, InvalidConfigurationException {
        // The cleanBeforeImport flag is handed on unchanged, so its meaning is whatever the
        // universal service gives it.
        return universalImportService.insert(source, mClass, cleanBeforeImport);
    }

    @Override
    public int update(InputStream source) throws ImportException, InvalidConfigurationException {
        return universalImportService.update(source, mClass);
    }
}
