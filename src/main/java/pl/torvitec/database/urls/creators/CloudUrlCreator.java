package pl.torvitec.database.urls.creators;

import android.content.Context;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import pl.torvitec.database.config.CloudConfiguration;
import pl.torvitec.database.schema.Table;

/**
 * Default implementation of UrlCreator. This class will create proper API calls for
 * default backend.
 *
 * @see pl.torvitec.database.urls.creators.UrlCreator
 */
public class CloudUrlCreator implements UrlCreator {

    private Context context;

    private String basicUrl;
    private CloudConfiguration configuration;

    /**
     * Creates new default url creator.
     *
     * @param configuration Current CloudConfiguration used to get server url final path
     */
    public CloudUrlCreator(CloudConfiguration configuration) {
        this.configuration = configuration;
        if (!configuration.getServerUrl().toLowerCase().contains("https://")
                && !configuration.getServerUrl().toLowerCase().contains("https:\\\\")) {
            if (!configuration.getServerUrl().toLowerCase().contains("http://")
                    && !configuration.getServerUrl().toLowerCase().contains("http:\\\\")) {
                basicUrl = "https://" + configuration.getServerUrl();
            } else {
                basicUrl = configuration.getServerUrl();
            }
        } else {
            basicUrl = configuration.getServerUrl();
        }

        if (!basicUrl.endsWith("/") && !basicUrl.endsWith("\\")) {
            basicUrl += "/";
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHeartbeatPath() {
        return basicUrl + "v1/heartbeat";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLoginPath(String usernameOrEmail, String password) {
        //The password is not part of the url: the caller sends it in the request body
        return basicUrl + "v1/login/"
            //Specify client
            + "?client=" + configuration.getClientId()
            //Append device android_id to client id
            + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
            //Specify username/email
            + "&user=" + encodeParameter(usernameOrEmail);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTokenPath(String user) {
        return basicUrl + "v1/token/"
                //Specify client
                + "?client=" + configuration.getClientId()
                //Append device android_id to client id
                + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLogoutPath() {
        return basicUrl + "v1/logout/" + "?key=" + UrlCreator.SECURE_KEY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRegistrationPath(String username, String password, String email, String locale_isoCode) {
        //The password is not part of the url: the caller sends it in the request body
        return basicUrl + "v1/register/"
                //Specify client
                + "?client=" + configuration.getClientId()
                //Specify username
                + "&user=" + encodeParameter(username)
                //Specify email
                + "&email=" + encodeParameter(email)
                //Specify locale
                + "&locale=" + encodeParameter(locale_isoCode);
    }

    private static String encodeParameter(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSavePath(Table table) {
        return getPrimaryPath(table) + "/save/";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSingleSelectPath(Table table) {
        return getPrimaryPath(table) + "/get/pk/";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSelectPath(Table table) {
        return getPrimaryPath(table) + "/get/all/";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFetchPath(Table table) {
        return getPrimaryPath(table) + "/fetch/{row}/{count}/";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSearchPath(Table table) {
        return getPrimaryPath(table) + "/search/get/{query}";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSearchFetchPath(Table table) {
        return getPrimaryPath(table) + "/search/fetch/{query}/{row}/{count}/";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRemovePath(Table table) {
        return getPrimaryPath(table) + "/remove/pk/";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSyncModifiedPath(Table table) {
        return getPrimaryPath(table) + "/sync/saved/";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSyncRemovedPath(Table table) {
        return getPrimaryPath(table) + "/sync/removed/";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMediaGetPath() {
        return basicUrl + "v1/media/get/{code}";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMediaUploadPath() {
        return basicUrl + "v1/media/upload/";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMediaRemovePath() {
        return basicUrl + "v1/media/remove/{code}";
    }

    private String getPrimaryPath(Table table) {
        return basicUrl + configuration.getDatabaseName() + "/v" + configuration.getDatabaseVersion() + "/" + table.getName();
    }

    /**
     * Sets current application context.
     *
     * @param context The Context
     */
    public void setContext(Context context) {
        this.context = context;
    }
}
