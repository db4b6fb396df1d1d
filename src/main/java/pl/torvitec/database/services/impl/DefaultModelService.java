/*
 * Picks a cloud or local model service from the database type in the configuration and forwards
 * calls to it. Each call except fetch first calls check, which rejects the main thread, so
 * blocking work is pushed off the UI thread. setCustomService can replace the delegate after
 * construction, and getCurrentService returns it, for instance to reach cloud-only methods. Only
 * the calls listed here are forwarded.
 */
package pl.torvitec.database.services.impl;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import pl.torvitec.database.Database;
import pl.torvitec.database.config.CloudConfiguration;
import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.exceptions.InvalidConfigurationException;
import pl.torvitec.database.models.Model;
import pl.torvitec.database.services.ModelService;

public class DefaultModelService<T extends Model> implements ModelService<T> {

    /**
     * Replaced by setCustomService, so later calls go to whichever service was set last.
     */
    private ModelService<T> defaultModelService;

    public DefaultModelService(final Class<T> mClass, final Context context, DatabaseConfiguration configuration) throws InvalidConfigurationException {
        if (context == null) {
            throw new IllegalStateException("Context argument can not be null");
        }
        Database.DatabaseType type = Database.forContext(context, configuration).getType();
        // For CLOUD the configuration is cast to CloudConfiguration, so a configuration of another
        // class throws ClassCastException here.
        if (type.equals(Database.DatabaseType.CLOUD)) {
            defaultModelService = new CloudModelService<T>(mClass, context, (CloudConfiguration) configuration);
        } else {
            // Any type other than CLOUD falls back to the local service.
            defaultModelService = new LocalModelService<T>(mClass, context, configuration);
        }
    }

    public ModelService<T> getCurrentService() {
        return defaultModelService;
    }

    public void setCustomService(ModelService<T> modelService) {
        this.defaultModelService = modelService;
    }

    protected void check() throws InvalidConfigurationException {
        // The current thread's looper equals the main looper only on the main thread; other
        // threads have a different looper or none.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new InvalidConfigurationException("Can't execute this operation inside UI thread");
        }
    }

    @Override
    public T get(long id) throws InvalidConfigurationException, IOException {
        check();
        return defaultModelService.get(id);
    }

    @Override
    public List<T> get() throws InvalidConfigurationException, IOException {
        check();
        return defaultModelService.get();
    }

    @Override
    public Iterator<T> fetch() throws InvalidConfigurationException {
        // No check runs here, so fetch can be called on the main thread.
        return defaultModelService.fetch();
    }

    @Override
    public Long save(T model) throws InvalidConfigurationException, IOException {
        check();
        return defaultModelService.save(model);
    }

    @Override
    public Long saveAll(T model) throws InvalidConfigurationException, IOException {
        check();
        return defaultModelService.saveAll(model);
    }

    @Override
    public void remove(T model) throws InvalidConfigurationException, IOException {
        check();
        defaultModelService.remove(model);
    }

    @Override
    public void remove(long id) throws InvalidConfigurationException, IOException {
        check();
        defaultModelService.remove(id);
    }

}
