/*
 * Talks to a remote database server over HTTP for reading, searching, saving and removing models,
 * for login, logout and registration, and for an optional JSON response cache. Every request ends
 * in getResponse, which builds a new client with the configured timeout and maps the status: 200
 * or 201 return the body, 204 returns null, 401 forgets the stored key and logs out before
 * throwing, and any other status throws IORuntimeException. Login state lives in a private
 * SharedPreferences file, and getURI appends the stored key and a freshly requested token to data
 * URLs when both exist. Reads try the cache, then the network, and store fresh JSON; fetch returns
 * a CloudIterator that loads pages lazily. The collaborators are set through setters and used
 * without null checks, so they must be set before any call.
 */
package pl.torvitec.database.services.universal.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.torvitec.database.Database;
import pl.torvitec.database.config.CloudConfiguration;
import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.converters.impl.json.JsonArrayConverter;
import pl.torvitec.database.converters.impl.json.JsonObjectConverter;
import pl.torvitec.database.exceptions.ConversionException;
import pl.torvitec.database.exceptions.IORuntimeException;
import pl.torvitec.database.exceptions.InvalidConfigurationException;
import pl.torvitec.database.misc.SSLHttpClient;
import pl.torvitec.database.models.Model;
import pl.torvitec.database.schema.Table;
import pl.torvitec.database.schema.TableResolver;
import pl.torvitec.database.services.CacheService;
import pl.torvitec.database.services.universal.UniversalModelService;
import pl.torvitec.database.urls.creators.UrlCreator;
import pl.torvitec.database.utils.Config;
import pl.torvitec.database.utils.ModelUtils;

/**
 * Supports TorvitecDatabase cloud database
 * @see pl.torvitec.database.config.DatabaseConfiguration
 */
public class CloudUniversalModelService implements UniversalModelService {

    /**
     * Preference key for the value returned by a successful login; its mere presence is what
     * isLoggedIn reports.
     */
    private final static String SECURE_KEY = "secureKey";

    /**
     * Preference key for the logged-in user name, which getToken needs before it can ask for a
     * token.
     */
    private final static String USER = "user";

    /**
     * Name of the private SharedPreferences file that holds both entries above.
     */
    private final static String PREFS = "pl.torvitec.database.cloud";

    private Context context;

    private TableResolver tableResolver;

    private JsonObjectConverter jsonObjectConverter;

    private JsonArrayConverter jsonArrayConverter;

    private UrlCreator urlCreator;

    private CacheService cacheService;

    /**
     * Set only by the constructor; supplies the cache switch, the connection timeout and the
     * iterator page size.
     */
    private CloudConfiguration configuration;

    /**
     * Stores only the configuration; context, converters, URL creator, table resolver and cache
     * service still have to be injected through the setters.
     */
    @Deprecated
    public CloudUniversalModelService(CloudConfiguration databaseConfiguration) throws InvalidConfigurationException {
        this.configuration = databaseConfiguration;
    }

    public static CloudUniversalModelService getInstance(Context context, DatabaseConfiguration configuration) {
        // The service is looked up by the name "cloudUniversalModelService", and a null result
        // means the configuration has no cloud service.
        CloudUniversalModelService instance = (CloudUniversalModelService) Database.forContext(context, configuration).getInstance("cloudUniversalModelService");
        if (instance == null) {
            throw new InvalidConfigurationException("Can not use cloud database in current configuration");
        }
        return instance;
    }

    /**
     * Returns true only when the heartbeat answers 200 or 201. A 204 gives a null body and so
     * false, and every exception is swallowed into false. The heartbeat URL is used as is, without
     * getURI, so no key or token is sent.
     */
    public boolean isServerAvailable() {
        boolean available = false;
        try {
            HttpGet httpGet = new HttpGet(urlCreator.getHeartbeatPath());
            httpGet.setHeader("Accept", "text/plain");
            String response = getResponse(httpGet);
            available = (response != null);
        } catch (Exception e) { // any exception or not valid response from server means we can not use cloud
        }

        return available;
    }

    /**
     * Checks local preferences only; the server is not asked whether the key is still accepted.
     */
    public boolean isLoggedIn() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains(SECURE_KEY);
    }

    /**
     * Null arguments are rejected up front. The password goes both to the URL creator and into a
     * UTF-8 form body. A non-null body is stored as the secure key together with the user; a 204
     * is reported as USER_OR_PASSWORD_INCORRECT, and other status codes escape as
     * IORuntimeException from getResponse.
     */
    public Config.CloudResponse login(String user, String password) throws pl.torvitec.database.exceptions.InvalidConfigurationException, IOException {
        if (user == null) {
            throw new InvalidConfigurationException("User name can not be empty");
        }
        if (password == null) {
            throw new InvalidConfigurationException("User password can not be empty");
        }

        Config.CloudResponse response;
        String secureKey;
        try {
            HttpPost httpPost = new HttpPost(urlCreator.getLoginPath(user, password));
            httpPost.setHeader("Accept", "text/plain");
            httpPost.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("password", password)), "UTF-8"));
            secureKey = getResponse(httpPost);
            if (secureKey != null) {
                response = Config.CloudResponse.SUCCESS;
                SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(SECURE_KEY, secureKey);
                editor.putString(USER, user);
                // commit writes synchronously, so the next request already sees the key when
                // getURI reads it.
                editor.commit();
            } else {
                response = Config.CloudResponse.USER_OR_PASSWORD_INCORRECT;
            }
        } catch (InvalidConfigurationException e) {
            response = Config.CloudResponse.UNKNOWN_ERROR;
        }

        return response;
    }

    public void logout() throws IOException {
        // The server is told only when a key is stored. If that request throws, the local entries
        // below are not removed.
        String secureKey = getSecureKey();
        if (secureKey != null) {
            // The logout path carries a {secure_key} placeholder that is filled with the stored
            // key.
            HttpPost httpPost = new HttpPost(urlCreator.getLogoutPath().replace("{secure_key}", secureKey));
            getResponse(httpPost);
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(SECURE_KEY);
        editor.remove(USER);
        editor.commit();
    }

    /**
     * Any null argument is rejected. The reply text is matched exactly: "success", "user_exists",
     * "email_exists" and "pwd_not_secure" map to their responses, and any other text maps to
     * UNKNOWN_ERROR.
     */
    public Config.CloudResponse register(String user, String password, String email, String locale_isoCode) throws InvalidConfigurationException, IOException {
        if ((user == null) || (password == null) || (email == null) || (locale_isoCode == null)) {
            throw new InvalidConfigurationException("Arguments can not be null");
        }

        HttpPost httpPost = new HttpPost(urlCreator.getRegistrationPath(user, password, email, locale_isoCode));
        httpPost.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("password", password)), "UTF-8"));
        String response = getResponse(httpPost);

        return (response.equals("success") ? Config.CloudResponse.SUCCESS :
                (response.equals("user_exists") ? Config.CloudResponse.USER_ALREADY_EXISTS :
                        (response.equals("email_exists") ? Config.CloudResponse.EMAIL_ALREADY_EXISTS :
                                (response.equals("pwd_not_secure") ? Config.CloudResponse.PASSWORD_NOT_SECURE : Config.CloudResponse.UNKNOWN_ERROR))));
    }

    /**
     * The overloads without a useCache flag take it from configuration.enableCache().
     */
    public Model get(Class<? extends Model> mClass, long pk) throws InvalidConfigurationException, IOException {
        return get(mClass, pk, configuration.enableCache());
    }

    public Model get(Class<? extends Model> mClass, long pk, boolean useCache) throws InvalidConfigurationException, IOException {
        // The single-select path is expected to end in "/pk/", which is replaced by the key; for
        // example "/users/pk/" with pk 42 becomes "/users/42/". A path with another ending is used
        // unchanged.
        String url = urlCreator.getSingleSelectPath(tableResolver.getTable(mClass)).replaceFirst("/pk/$", "/" + pk + "/");
        List<Model> models = get(mClass, url, useCache);
        // The first converted model is returned, or null when nothing came back.
        return models != null && models.size() > 0 ? models.get(0) : null;
    }

    public List<Model> get(Class<? extends Model> mClass) throws InvalidConfigurationException, IOException {
        return get(mClass, configuration.enableCache());
    }

    public Iterator<Model> fetch(Class<? extends Model> mClass) throws pl.torvitec.database.exceptions.InvalidConfigurationException {
        return fetch(mClass, configuration.enableCache());
    }

    public List<Model> get(Class<? extends Model> mClass, boolean useCache) throws InvalidConfigurationException, IOException {
        String url = urlCreator.getSelectPath(tableResolver.getTable(mClass));
        return get(mClass, url, useCache);
    }

    public Iterator<Model> fetch(Class<? extends Model> mClass, boolean useCache) throws pl.torvitec.database.exceptions.InvalidConfigurationException {
        String url = urlCreator.getFetchPath(tableResolver.getTable(mClass));
        return fetch(mClass, url, useCache);
    }

    public List<Model> get(Class<? extends Model> mClass, String url) throws pl.torvitec.database.exceptions.InvalidConfigurationException, IOException {
        return get(mClass, url, configuration.enableCache());
    }

    public Iterator<Model> fetch(Class<? extends Model> mClass, String url) throws pl.torvitec.database.exceptions.InvalidConfigurationException {
        return fetch(mClass, url, configuration.enableCache());
    }

    /**
     * The cache is read only when caching is enabled, the table is cacheable and useCache is set.
     * Fresh JSON is stored whenever caching is enabled and the table is cacheable, even with
     * useCache false. Entries are keyed by table name and full URL, with a null base.
     */
    public List<Model> get(Class<? extends Model> mClass, String url, boolean useCache) throws InvalidConfigurationException, IOException {
        Table table = tableResolver.getTable(mClass);
        boolean fromCache = false;
        String json = null;
        if ((configuration.enableCache()) && (table.isCacheable()) && useCache) {
            json = cacheService.get(table.getName(), null, url);
            if (json != null) {
                fromCache = true;
            }
        }
        if (!fromCache) {
            json = getAsString(url, "application/json");
        }
        List<Model> list;
        if (json == null) {
            // A null body, for example from a 204, yields the shared immutable empty list.
            list = Collections.EMPTY_LIST;
        } else {
            if (configuration.enableCache() && table.isCacheable() && !fromCache) {
                cacheService.add(table.getName(), null, url, json);
            }
            list = convertJson(mClass, json, fromCache);
        }
        return list;
    }

    public Iterator<Model> fetch(Class<? extends Model> mClass, String url, boolean useCache) throws pl.torvitec.database.exceptions.InvalidConfigurationException {
        // No request is made here; the iterator loads its first page on the first hasNext.
        return new CloudIterator(tableResolver.getTable(mClass), url, useCache);
    }

    public String getAsString(String url, String acceptedType) throws InvalidConfigurationException, IOException {
        // getURI adds the key and token when the user is logged in.
        HttpGet httpGet = new HttpGet(getURI(url));
        httpGet.setHeader("Accept", acceptedType);
        return getResponse(httpGet);
    }

    public List<Model> search(Class<? extends Model> mClass, String query) throws pl.torvitec.database.exceptions.InvalidConfigurationException, IOException {
        Table table = tableResolver.getTable(mClass);
        // Uri.encode percent-encodes the query before it replaces the {query} placeholder.
        return get(mClass, urlCreator.getSearchPath(table).replace("{query}", Uri.encode(query)), configuration.enableCache());
    }

    public Iterator<Model> fetchSearch(Class<? extends Model> mClass, String query) throws pl.torvitec.database.exceptions.InvalidConfigurationException {
        Table table = tableResolver.getTable(mClass);
        return new CloudIterator(table, urlCreator.getSearchFetchPath(table).replace("{query}", Uri.encode(query)), configuration.enableCache());
    }

    /**
     * The server reply must be the new primary key as decimal text, otherwise Long.parseLong
     * throws NumberFormatException. A null reply becomes an IOException. If the key cannot be
     * written into the model, this is only logged and the key is still returned.
     */
    public Long save(Model model) throws pl.torvitec.database.exceptions.InvalidConfigurationException, IOException {
        Table table = tableResolver.getTable(model);
        String response = save(model, urlCreator.getSavePath(table), false);
        if (response == null) {
            throw new IOException("Can not save model, unknown error");
        }

        Long pk = Long.parseLong(response);
        try {
            ModelUtils.setPk(model, pk);
        } catch (IllegalAccessException e) {
            Log.d("CloudService", "Can not set pk");
        }
        return pk;
    }

    /**
     * Same flow as save(Model), but with saveReferences true, so the converter is not told to
     * populate only primary keys.
     */
    public Long saveAll(Model model) throws pl.torvitec.database.exceptions.InvalidConfigurationException, IOException {
        Table table = tableResolver.getTable(model);
        String response = save(model, urlCreator.getSavePath(table), true);
        if (response == null) {
            throw new IOException("Can not save model, unknown error");
        }

        Long pk = Long.parseLong(response);
        try {
            ModelUtils.setPk(model, pk);
        } catch (IllegalAccessException e) {
            Log.d("CloudService", "Can not set pk");
        }
        return pk;
    }

    public String save(Model model, String url) throws pl.torvitec.database.exceptions.InvalidConfigurationException, IOException {
        return save(model, url, false);
    }

    public String saveAll(Model model, String url) throws pl.torvitec.database.exceptions.InvalidConfigurationException, IOException {
        return save(model, url, true);
    }

    /**
     * The converter receives the model class, populateOnlyPk as the negation of saveReferences,
     * and the cloud flag. The JSON is sent with PUT as UTF-8 application/json.
     */
    protected String save(Model model, String url, boolean saveReferences) throws IOException {

        Map<String, Object> arguments = new HashMap<String, Object>();
        arguments.put("classToBeSaved", model.getClass());
        arguments.put("populateOnlyPk", new Boolean(!saveReferences));
        arguments.put("cloudModel", Boolean.TRUE);
        StringEntity content = new StringEntity(jsonObjectConverter.convertTo(model.getClass(), model, arguments).toString(), "UTF-8");
        content.setContentType("application/json");

        HttpPut httpPut = new HttpPut(getURI(url));
        httpPut.setEntity(content);

        return getResponse(httpPut);
    }

    public String post(String data, String url, String contentType) throws pl.torvitec.database.exceptions.InvalidConfigurationException, IOException {
        HttpPost httpPost = new HttpPost(getURI(url));
        // A null data argument sends the request without a body.
        if (data != null) {
            StringEntity content = new StringEntity(data, "UTF-8");
            content.setContentType(contentType);
            httpPost.setEntity(content);
        }

        return getResponse(httpPost);
    }

    public String put(String data, String url, String contentType) throws pl.torvitec.database.exceptions.InvalidConfigurationException, IOException {
        HttpPut httpPut = new HttpPut(getURI(url));
        if (data != null) {
            StringEntity content = new StringEntity(data, "UTF-8");
            content.setContentType(contentType);
            httpPut.setEntity(content);
        }

        return getResponse(httpPut);
    }

    /**
     * The reply is converted like a read result, marked SYNCED and never cached.
     */
    public List<Model> postAndGet(Class<? extends Model> mClass, String data, String url, String contentType) throws pl.torvitec.database.exceptions.InvalidConfigurationException, IOException {
        HttpPost httpPost = new HttpPost(getURI(url));
        if (data != null) {
            StringEntity content = new StringEntity(data, "UTF-8");
            content.setContentType(contentType);
            httpPost.setEntity(content);
        }
        return convertJson(mClass, getResponse(httpPost), false);
    }

    public void remove(Model model) throws InvalidConfigurationException, IOException {
        // Delegates with the model's own primary key.
        remove(model.getClass(), model.getPk());
    }

    public void remove(Class<? extends Model> mClass, long pk) throws InvalidConfigurationException, IOException {
        Table table = tableResolver.getTable(mClass);
        // Uses the same trailing "/pk/" substitution as the single get.
        remove(urlCreator.getRemovePath(table).replaceFirst("/pk/$", "/" + pk + "/"));
    }

    /**
     * Returns the reply body, or null for a 204.
     */
    public String remove(String url) throws InvalidConfigurationException, IOException {
        HttpDelete httpDelete = new HttpDelete(getURI(url));
        return getResponse(httpDelete);
    }

    public void invalidateCache(Class<? extends Model> mClass) throws pl.torvitec.database.exceptions.InvalidConfigurationException, IOException {
        Table table = tableResolver.getTable(mClass);
        // Does nothing unless caching is enabled and the table is cacheable.
        if (configuration.enableCache() && table.isCacheable()) {
            cacheService.invalidate(table.getName());
        }
    }

    /**
     * Each converted model is tagged as a cloud model and given status CACHED or SYNCED according
     * to fromCache. Text that starts with "[" and ends with "]" is parsed as an array; anything
     * else is parsed as one object and wrapped in a singleton list. JSON and conversion errors are
     * rethrown as InvalidConfigurationException.
     */
    protected List<Model> convertJson(Class<? extends Model> mClass, String json, boolean fromCache) throws InvalidConfigurationException {
        Map<String, Object> arguments = new HashMap<String, Object>();
        arguments.put("cloudModel", Boolean.TRUE);
        arguments.put("cached", fromCache ? Model.ModelStatus.CACHED : Model.ModelStatus.SYNCED);

        try {
            List<Model> list;
            if ((json.startsWith("[")) && (json.endsWith("]"))) {
                list = jsonArrayConverter.convertFrom(mClass, new JSONArray(json), arguments);
            } else {
                Model model = jsonObjectConverter.convertFrom(mClass, new JSONObject(json), arguments);
                list = Collections.singletonList(model);
            }
            return list;

        } catch (JSONException | ConversionException e) {
            throw new InvalidConfigurationException("Can't convert json steam to model, details: " + e.getMessage());
        }
    }

    protected String getURI(String url) throws InvalidConfigurationException, IOException {
        String secureKey = getSecureKey();
        String token = getToken();

        // For example, "/items" becomes "/items?key=K&token=T" and "/items?x=1" becomes
        // "/items?x=1&key=K&token=T". The values are appended without encoding, and without both
        // values the URL is returned unchanged.
        return ((secureKey == null) || (token == null)) ? url : url + (url.contains("?") ? "&" : "?") + "key=" + secureKey + "&token=" + token;
    }

    protected String getSecureKey() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(SECURE_KEY, null);
    }

    /**
     * Each call with a stored user makes its own POST for the token. The result is null when no
     * user is stored or the server answers 204.
     */
    protected String getToken() throws InvalidConfigurationException, IOException {
        String token = null;
        String user = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(USER, null);
        if (user != null) {
            HttpPost httpPost = new HttpPost(urlCreator.getTokenPath(user));
            token = getResponse(httpPost);
        }

        return token;
    }

    /**
     * A new SSLHttpClient is built for every request. The connection timeout value is used for
     * both the connect and the socket timeouts.
     */
    protected String getResponse(HttpUriRequest request) throws InvalidConfigurationException, IOException {
        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = configuration.getConnectionTimeout();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = configuration.getConnectionTimeout();
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        HttpClient httpClient = new SSLHttpClient(context, configuration, httpParameters);

        HttpResponse httpResponse = httpClient.execute(request);
        StatusLine statusLine = httpResponse.getStatusLine();

        String result = null;
        switch (statusLine.getStatusCode()) {
            case HttpStatus.SC_OK:
            case HttpStatus.SC_CREATED: {
                // The whole body is read into memory as a string.
                result = convertStreamToString(httpResponse.getEntity().getContent());
                break;
            }
            case HttpStatus.SC_NO_CONTENT: {
                break;
            }
            case HttpStatus.SC_UNAUTHORIZED: {
                // The key was refused: forget it first, so that logout does not send it again
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(SECURE_KEY).commit();
                logout();
            }
            default: {
                // A 401 falls through to here after logout, so callers still get the status code
                // inside the exception.
                throw new IORuntimeException("Server sent respond with " + statusLine.getStatusCode() + " status code", statusLine.getStatusCode());
            }

        }

        return result;
    }

    /**
     * Lines are joined without their terminators, so a body of "a\nb" returns "ab". Bytes are
     * decoded with the platform default charset, and the stream is closed even when reading fails.
     */
    public static String convertStreamToString(final InputStream inputStream) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        final StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            inputStream.close();
        }
        return sb.toString();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setJsonObjectConverter(JsonObjectConverter jsonObjectConverter) {
        this.jsonObjectConverter = jsonObjectConverter;
    }

    public void setJsonArrayConverter(JsonArrayConverter jsonArrayConverter) {
        this.jsonArrayConverter = jsonArrayConverter;
    }

    public void setUrlCreator(UrlCreator urlCreator) {
        this.urlCreator = urlCreator;
    }

    public void setTableResolver(TableResolver tableResolver) {
        this.tableResolver = tableResolver;
    }

    public void setCacheService(CacheService cacheService) {
        this.cacheService = cacheService;
    }

    /**
     * Walks a paged URL in which {row} is the 1-based first row and {count} is the page size. A
     * new page is loaded only when the current one is used up, and the page list and index are
     * shared by hasNext and next.
     */
    private class CloudIterator<T extends Model> implements Iterator<T> {

        private Table table;

        private String url;

        private boolean useCache;

        private boolean fromCache;

        private List<T> cache;

        private int index;

        /**
         * Taken from the configuration and required to be positive, or the constructor throws.
         */
        private Integer pageSize;

        /**
         * Starts at 1 and is advanced by pageSize after each full page.
         */
        private long firstRow;

        /**
         * Set once a page is missing or shorter than pageSize; after that, hasNext returns false
         * without a request.
         */
        private boolean end;

        public CloudIterator(Table table, String url, boolean useCache) {
            this.table = table;
            this.url = url;
            this.useCache = useCache;
            this.index = 0;
            this.firstRow = 1;
            this.end = false;

            if (configuration.getPageSize() <= 0) {
                throw new InvalidConfigurationException("Configured page size is too small");
            }

            this.pageSize = configuration.getPageSize();
        }

        @Override
        public boolean hasNext() {
            boolean hasNext = true;

            if ((cache == null) || (cache.size() <= index)) {
                // current page exhausted, load the next one
                if (!end) {

                    // For example, with pageSize 10, a page of 10 items moves firstRow to 11 and
                    // the next URL asks for rows from 11; a later page of 4 items sets end.
                    String resolvedUrl = url.replace("{row}", Long.valueOf(firstRow).toString()).replace("{count}", pageSize.toString());

                    String json = null;
                    fromCache = false;
                    if ((configuration.enableCache()) && (table.isCacheable())) {
                        if (useCache) {
                            try {
                                // Cached pages are keyed by table name, the unresolved URL as
                                // base, and the resolved URL. A miss on the first page asks the
                                // cache service to remove that base.
                                String cachedResponse = cacheService.get(table.getName(), url, resolvedUrl);
                                if (cachedResponse != null) {
                                    fromCache = true;
                                    json = cachedResponse;
                                } else if (firstRow == 1) {
                                    cacheService.removeBase(table.getName(), url);
                                }
                            } catch (IOException e) {
                                // Iterator methods cannot throw checked exceptions, so a cache
                                // IOException is rethrown as a runtime exception.
                                throw new InvalidConfigurationException("Cache issue");
                            }
                        }
                    }

                    if (!fromCache) {
                        try {
                            json = getAsString(resolvedUrl, "application/json");

                            if ((configuration.enableCache()) && (table.isCacheable())) {

                                if (firstRow == 1) {
                                    // first fetch, we should clean here conditional list
                                    cacheService.removeBase(table.getName(), url);
                                }
                                if (json != null) {
                                    cacheService.add(table.getName(), url, resolvedUrl, json);
                                }
                            }
                        } catch (IOException e) {
                            // Network IOExceptions are wrapped with status 408 for the same
                            // reason.
                            throw new IORuntimeException(e, HttpStatus.SC_REQUEST_TIMEOUT);
                        }
                    }

                    if (json == null) {
                        // EOF
                        end = true;
                        hasNext = false;
                    } else {
                        // The unchecked cast relies on the table's model class matching T.
                        cache = (List<T>) convertJson(table.getModel(), json, fromCache);
                        index = 0;

                        // A short page means the server has no more rows, so no further request is
                        // made.
                        if (cache.size() < pageSize) {
                            end = true;
                        } else {
                            firstRow += pageSize;
                        }
                    }
                } else {
                    hasNext = false;
                }
            }

            return hasNext;
        }

        @Override
        public T next() {
            // hasNext may load the next page before the element is taken. When nothing is left, an
            // IndexOutOfBoundsException is thrown.
            if (hasNext()) {
                return cache.get(index++);
            } else {
                throw new IndexOutOfBoundsException();
            }
        }

        @Override
        public void remove() {
            if (!fromCache) {
                firstRow--;
            }
        }
    }

}
