package pl.torvitec.database.services;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import pl.torvitec.database.exceptions.InvalidConfigurationException;
import pl.torvitec.database.models.Model;

/**
 * Persistence operations for one model type T. get() builds the full list and may throw
 * IOException, while fetch() returns an iterator and declares only InvalidConfigurationException.
 * Ids are passed in as primitive long but returned from save and saveAll as boxed Long.
 */
public interface ModelService<T extends Model> {

    /**
     * Query for all
     *
     * @return object to be iterated thru
     * @throws InvalidConfigurationException
     */
    List<T> get() throws InvalidConfigurationException, IOException;

    /**
     * Query for all, return iterator
     *
     * @return object to be iterated thru
     * @throws InvalidConfigurationException
     */
    Iterator<T> fetch() throws InvalidConfigurationException;

    /**
     * Query for T.id=id
     *
     * @param id requested id
     * @return Object of T class
     * @throws InvalidConfigurationException
     */
    T get(final long id) throws InvalidConfigurationException, IOException;

    /**
     * Save this instance
     *
     * @param model object of T class to be saved in DB
     * @return id of element
     * @throws InvalidConfigurationException
     */
    Long save(final T model) throws InvalidConfigurationException, IOException;

    /**
     * Save this instance
     *
     * @param model object of T class to be saved in DB
     * @return id of element
     * @throws InvalidConfigurationException
     */
    Long saveAll(final T model) throws InvalidConfigurationException, IOException;

    /**
     * @param id object's id
     * @throws InvalidConfigurationException
     */
    void remove(final long id) throws InvalidConfigurationException, IOException;

    /**
     * @param object object to remove
     * @throws InvalidConfigurationException
     */
    void remove(final T object) throws InvalidConfigurationException, IOException;
}
