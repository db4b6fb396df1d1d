/*
 * Declares persistence operations for models, keyed by model class and a long primary key: fetch
 * returns an Iterator while get returns a whole List or one model, remove works by key or by
 * instance, and save and saveAll return a Long.
 */
package pl.torvitec.database.services.universal;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import pl.torvitec.database.exceptions.InvalidConfigurationException;
import pl.torvitec.database.models.Model;

public interface UniversalModelService {

    Iterator<Model> fetch(Class<? extends Model> model) throws InvalidConfigurationException;
    List<Model> get(Class<? extends Model> model) throws InvalidConfigurationException, IOException;
    Model get(Class<? extends Model> model, long pk) throws InvalidConfigurationException, IOException;
    void remove(Class<? extends Model> model, long pk) throws InvalidConfigurationException, IOException;
    void remove(Model model) throws InvalidConfigurationException, IOException;
    Long save(Model model) throws InvalidConfigurationException, IOException;
    Long saveAll(Model model) throws InvalidConfigurationException, IOException;
}
