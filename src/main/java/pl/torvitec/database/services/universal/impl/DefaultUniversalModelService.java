/*
 * Wraps a UniversalModelService, by default the model service the database provides for the given
 * context and configuration, and forwards each call to it. Before forwarding, every method runs
 * check(), which refuses to work on the main thread. setCustomService can replace the delegate at
 * any time.
 */
package pl.torvitec.database.services.universal.impl;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import pl.torvitec.database.Database;
import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.exceptions.InvalidConfigurationException;
import pl.torvitec.database.models.Model;
import pl.torvitec.database.services.universal.UniversalModelService;

/**
 * Default implementation of {@link pl.torvitec.database.services.universal.UniversalModelService} interface. This service
 * delegates to the model service provided by the database for the current configuration. Operations can not be
 * executed inside the UI thread.
 *
 * @see pl.torvitec.database.config.DatabaseConfiguration
 */
public class DefaultUniversalModelService implements UniversalModelService {

    /**
     * Calls go to whatever service is set at the moment of the call; setCustomService does no null
     * check.
     */
    private UniversalModelService defaultService;

    /**
     * Default constructor.
     *
     * @param context       android context
     * @param configuration database configuration
     *
     * @throws pl.torvitec.database.exceptions.InvalidConfigurationException
     */
    public DefaultUniversalModelService(Context context, DatabaseConfiguration configuration) throws pl.torvitec.database.exceptions.InvalidConfigurationException {

        // A null context is rejected before the database lookup.
        if (context == null) {
            throw new IllegalStateException("Context argument can not be null");
        }

        defaultService = Database.forContext(context, configuration).getModelService();
    }

    /**
     * Return current service.
     *
     * @return UniversalModelService
     */
    public UniversalModelService getCurrentService() {
        return defaultService;
    }

    /**
     * Set custom service.
     *
     * @param service service to delegate to
     */
    public void setCustomService(UniversalModelService service) {
        defaultService = service;
    }

    protected void check() throws pl.torvitec.database.exceptions.InvalidConfigurationException {
        // A thread without a looper has a null myLooper, so it passes this check.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new pl.torvitec.database.exceptions.InvalidConfigurationException("Can't execute this operation inside UI thread");
        }
    }

    @Override
    public Model get(Class<? extends Model> mClass, long id) throws pl.torvitec.database.exceptions.InvalidConfigurationException, IOException {
        check();
        return defaultService.get(mClass, id);
    }

    @Override
    public List<Model> get(Class<? extends Model> mClass) throws pl.torvitec.database.exceptions.InvalidConfigurationException, IOException {
        check();
        return defaultService.get(mClass);
    }

    @Override
    public Iterator<Model> fetch(Class<? extends Model> mClass) throws pl.torvitec.database.exceptions.InvalidConfigurationException {
        // The check applies only when the iterator is created; its later hasNext and next calls
        // are not checked and may run on any thread.
        check();
        return defaultService.fetch(mClass);
    }

    @Override
    public Long save(Model model) throws pl.torvitec.database.exceptions.InvalidConfigurationException, IOException {
        check();
        return defaultService.save(model);
    }

    @Override
    public Long saveAll(Model model) throws pl.torvitec.database.exceptions.InvalidConfigurationException, IOException {
        check();
        return defaultService.saveAll(model);
    }


    @Override
    public void remove(Model model) throws pl.torvitec.database.exceptions.InvalidConfigurationException, IOException {
        // Like every forwarding method here, this one checks first, so a call from the main thread
        // reaches the delegate for none of these operations.
        check();
        defaultService.remove(model);
    }

    @Override
    public void remove(Class<? extends Model> mClass, long id) throws pl.torvitec.database.exceptions.InvalidConfigurationException, IOException {
        check();
        defaultService.remove(mClass, id);
    }
}
