/*
 * Adds file-system variants to MediaService that take an explicit directory or file path for
 * saving, loading and locating media; each save returns a String.
 */
package pl.torvitec.database.services;

import java.io.File;
import java.io.IOException;

public interface LocalMediaService<T> extends MediaService<T> {

    String save(String name, T media, File path) throws IOException;

    T get(String name, File path) throws IOException;

    String save(T media, String filePath) throws IOException;

    T getFromPath(String filePath) throws IOException;

    String save(T media, File path) throws IOException;

    String getPath(String name, File path);

}
