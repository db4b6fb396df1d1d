/*
 * Declares saving, loading, removing and locating media of type T by name; saves with or without a
 * name return a String.
 */
package pl.torvitec.database.services;

import java.io.IOException;

public interface MediaService<T> {

    String getPath(String name);

    String save(String name, T media) throws IOException;

    T get(String name) throws IOException;

    String save(T media) throws IOException;

    void remove(String name) throws IOException;
}
