/*
 * Declares three ways to read models of type T from an input stream: insert, insert with an add
 * flag, and update. Each one returns an int and may throw ImportException or
 * InvalidConfigurationException.
 */
package pl.torvitec.database.services;

import java.io.InputStream;

import pl.torvitec.database.exceptions.ImportException;
import pl.torvitec.database.exceptions.InvalidConfigurationException;
import pl.torvitec.database.models.Model;

public interface ImportService<T extends Model> {

	public int insert(final InputStream input, final boolean add) throws ImportException, InvalidConfigurationException;

	public int insert(final InputStream input) throws ImportException, InvalidConfigurationException;

	public int update(final InputStream input) throws ImportException, InvalidConfigurationException;
}
