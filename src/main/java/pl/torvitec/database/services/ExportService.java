/*
 * Declares an export, typed by a Model subtype S, that writes to an output stream and may fail
 * with ExportException or InvalidConfigurationException.
 */
package pl.torvitec.database.services;

import java.io.OutputStream;

import pl.torvitec.database.exceptions.ExportException;
import pl.torvitec.database.exceptions.InvalidConfigurationException;
import pl.torvitec.database.models.Model;

public interface ExportService<S extends Model> {

	public void export(final OutputStream output) throws ExportException, InvalidConfigurationException;
}
