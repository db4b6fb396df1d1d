/*
 * Gives typed access to one model class over a cloud backend by forwarding every call to the
 * CloudUniversalModelService obtained in the constructor. Calls that work on a model type pass
 * mClass along, so the universal service knows which class to build or address, and their results
 * are cast back to T. The login, register, logout and status calls, and the raw string calls
 * getAsString, post and remove(url), do not depend on the type and pass straight through. Any
 * session state these calls rely on lives in the universal service, not here.
 */
package pl.torvitec.database.services.impl;

import android.content.Context;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import pl.torvitec.database.config.CloudConfiguration;
import pl.torvitec.database.exceptions.InvalidConfigurationException;
import pl.torvitec.database.models.Model;
import pl.torvitec.database.services.ModelService;
import pl.torvitec.database.services.universal.impl.CloudUniversalModelService;
import pl.torvitec.database.utils.Config;

public class CloudModelService<T extends Model> implements ModelService<T> {

    /**
     * Sent with every type-aware call, so the elements the universal service builds are of this
     * class and the casts to T line up.
     */
    private final Class<T> mClass;
    private final Context context;
    private final CloudConfiguration configuration;
    private final CloudUniversalModelService universalService;

    public CloudModelService(final Class<T> mClass, final Context context, final CloudConfiguration configuration) throws InvalidConfigurationException {
        this.mClass = mClass;
        this.context = context;
        this.configuration = configuration;

        // InvalidConfigurationException from getInstance propagates out of the constructor, so no
        // instance exists without a universal service.
        universalService = CloudUniversalModelService.getInstance(context, configuration);
    }

    public boolean isServerAvailable() {
        return universalService.isServerAvailable();
    }

    public boolean isLoggedIn() {
        return universalService.isLoggedIn();
    }

    public Config.CloudResponse login(final String user, final String password) throws InvalidConfigurationException, IOException {
        return universalService.login(user, password);
    }

    public void logout() throws IOException {
        universalService.logout();
    }

    public Config.CloudResponse register(final String user, final String password, final String email, final String locale_isoCode) throws InvalidConfigurationException, IOException {
        return universalService.register(user, password, email, locale_isoCode);
    }

    public T get(long pk) throws InvalidConfigurationException, IOException {
        // The cast to the erased T checks nothing here, so a wrong element type shows up as
        // ClassCastException only where the caller uses it as its concrete class.
        return (T) universalService.get(mClass, pk);
    }

    public T get(long pk, boolean useCache) throws InvalidConfigurationException, IOException {
        // useCache is forwarded unchanged; what it changes is decided by the universal service.
        return (T) universalService.get(mClass, pk, useCache);
    }

    public List<T> get() throws InvalidConfigurationException, IOException {
        // List<Model> is cast unchecked to List<T>. No element is checked here.
        return (List<T>) universalService.get(mClass);
    }

    public Iterator<T> fetch() throws InvalidConfigurationException {
        // Like the list casts, this iterator cast is unchecked and every element is typed only
        // when the caller reads it.
        return (Iterator<T>) universalService.fetch(mClass);
    }

    public List<T> get(boolean useCache) throws InvalidConfigurationException, IOException {
        return (List<T>) universalService.get(mClass, useCache);
    }

    public Iterator<T> fetch(boolean useCache) throws InvalidConfigurationException {
        return (Iterator<T>) universalService.fetch(mClass, useCache);
    }

    public List<T> get(String url) throws InvalidConfigurationException, IOException {
        // The url selects the resource, while mClass still decides how the response is turned into
        // models.
        return (List<T>) universalService.get(mClass, url);
    }

    public Iterator<Model> fetch(String url) throws InvalidConfigurationException, IOException {
        // Unlike fetch() and fetch(boolean), this returns Iterator<Model> without a cast, so
        // callers must cast each element themselves.
        return universalService.fetch(mClass, url);
    }

    public List<T> get(String url, boolean useCache) throws InvalidConfigurationException, IOException {
        return (List<T>) universalService.get(mClass, url, useCache);
    }

    public Iterator<Model> fetch(String url, boolean useCache) throws InvalidConfigurationException {
        return universalService.fetch(mClass, url, useCache);
    }

    public String getAsString(String url, String acceptedType) throws InvalidConfigurationException, IOException {
        // Takes no mClass: the response comes back as raw text in acceptedType, not as models.
        return universalService.getAsString(url, acceptedType);
    }

    public List<T> search(String query) throws InvalidConfigurationException, IOException {
        return (List<T>) universalService.search(mClass, query);
    }

    public Iterator<T> fetchSearch(String query) throws InvalidConfigurationException {
        return (Iterator<T>) universalService.fetchSearch(mClass, query);
    }

    public Long save(final T model) throws InvalidConfigurationException, IOException {
        // The url-less save and saveAll return a Long, while their url overloads return the
        // response String instead.
        return universalService.save(model);
    }

    public Long saveAll(final T model) throws InvalidConfigurationException, IOException {
        return universalService.saveAll(model);
    }

    public String save(final T model, final String url) throws InvalidConfigurationException, IOException {
        return universalService.save(model, url);
    }

    public String saveAll(final T model, final String url) throws InvalidConfigurationException, IOException {
        return universalService.saveAll(model, url);
    }

    public String post(String data, String url, String contentType) throws InvalidConfigurationException, IOException {
        // post sends raw data with no model class, while postAndGet passes mClass to parse the
        // reply but still returns List<Model> uncast.
        return universalService.post(data, url, contentType);
    }

    public List<Model> postAndGet(String data, String url, String contentType) throws InvalidConfigurationException, IOException {
        return universalService.postAndGet(mClass, data, url, contentType);
    }

    public void remove(final T model) throws InvalidConfigurationException, IOException {
        universalService.remove(model);
    }

    public void remove(long pk) throws InvalidConfigurationException, IOException {
        // mClass is passed so the key can be resolved against this model type alone.
        universalService.remove(mClass, pk);
    }

    public String remove(String url) throws InvalidConfigurationException, IOException {
        return universalService.remove(url);
    }

    public void invalidateCache() throws InvalidConfigurationException, IOException {
        // Invalidation is scoped to mClass, so cached entries of other model types are kept.
        universalService.invalidateCache(mClass);
    }
}
