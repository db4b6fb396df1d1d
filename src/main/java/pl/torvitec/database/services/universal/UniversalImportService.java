/*
 * Declares CSV import of rows from an input stream into a model's table, either inserting them or
 * updating existing rows, with each call returning an int count.
 */
package pl.torvitec.database.services.universal;

import java.io.InputStream;

import pl.torvitec.database.exceptions.ImportException;
import pl.torvitec.database.exceptions.InvalidConfigurationException;
import pl.torvitec.database.models.Model;

/**
 * CSV import interface
 *
 */
public interface UniversalImportService {
    int insert(InputStream csv, Class<? extends Model> model) throws ImportException, InvalidConfigurationException;
    /**
     * In the implementation shown, a true cleanBeforeImport deletes all rows of the table before
     * the rows are read.
     */
    int insert(InputStream csv, Class<? extends Model> model, boolean cleanBeforeImport) throws ImportException, InvalidConfigurationException;
    int update(InputStream csv, Class<? extends Model> model) throws ImportException, InvalidConfigurationException;
}
