/*
 * Declares a cache of string values addressed by model, name and id, with removal of one entry, of
 * all entries under a name, or of a whole model.
 */
package pl.torvitec.database.services;

import java.io.IOException;

public interface CacheService {

    void add(String model, String name, String id, String object) throws IOException;

    String get(String model, String name, String id) throws IOException;

    void remove(String model, String name, String id) throws IOException;

    void removeBase(String model, String name) throws IOException;

    void invalidate(String model) throws IOException;
}
