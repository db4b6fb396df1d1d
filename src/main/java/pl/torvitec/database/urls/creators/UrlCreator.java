package pl.torvitec.database.urls.creators;

import pl.torvitec.database.schema.Table;

/**
 * Interface used to create Url paths and switch between different server
 * implementations.
 */
public interface UrlCreator {

    /**
     * Returns path to heartbeat webservice.
     * @return Url String
     */
    String getHeartbeatPath();

    /**
     * Returns path to login webservice.
     *
     * @param usernameOrEmail User login or email
     * @param password User password
     * @return Url String
     */
    String getLoginPath(String usernameOrEmail, String password);

    /**
     * Returns path to token authentication webservice.
     *
     * @param user User name
     * @return Url String
     */
    String getTokenPath(String user);

    /**
     * Returns path to logout webservice.
     *
     * @return Url String
     */
    String getLogoutPath();

    /**
     * Returns path to registration webservice.
     *
     * @param username User username
     * @param password User password
     * @param email User email
     * @param locale_isoCode User locale
     * @return Url String
     */
    String getRegistrationPath(String username, String password, String email, String locale_isoCode);

    /**
     * Returns path used to save and insert object data.
     *
     * @param table Current Table
     * @return Url String
     */
    String getSavePath(Table table);

    /**
     * Returns path used to get single object.
     *
     * @param table Current Table
     * @return Url String
     */
    String getSingleSelectPath(Table table);

    /**
     * Returns path used to select all objects.
     *
     * @param table Current Table
     * @return Url String
     */
    String getSelectPath(Table table);

    /**
     * Returns path used to fetch limited amount of objects.
     *
     * @param table Current Table
     * @return Url String
     */
    String getFetchPath(Table table);

    /**
     * Returns path used to search for objects.
     *
     * @param table Current Table
     * @return Url String
     */
    String getSearchPath(Table table);

    /**
     * Returns path used to fetch limited amount of objects matching query.
     *
     * @param table Current Table
     * @return Url String
     */
    String getSearchFetchPath(Table table);

    /**
     * Returns path used to remove objects.
     *
     * @param table Current Table
     * @return Url String
     */
    String getRemovePath(Table table);

    /**
     * Returns path used to get all modified ids.
     *
     * @param table Current Table
     * @return Url String
     */
    String getSyncModifiedPath(Table table);

    /**
     * Returns path used to get all removed ids.
     *
     * @param table Current Table
     * @return Url String
     */
    String getSyncRemovedPath(Table table);

    /**
     * Returns path used to get media from server.
     *
     * @return Url String
     */
    String getMediaGetPath();

    /**
     * Returns path used to upload media.
     *
     * @return Url String
     */
    String getMediaUploadPath();

    /**
     * Returns path used to remove media from server.
     *
     * @return Url String
     */
    String getMediaRemovePath();

    /**
     * Searched string inside path to current request id.
     */
    static String MEDIA_ID = "{code}";

    /**
     * Searched string inside path to current row number.
     */
    static String ROW_NUMBER = "{row}";

    /**
     * Searched string inside path to requested row count.
     */
    static String ROW_COUNT = "{count}";

    /**
     * Searched string inside path to search query.
     */
    static String SEARCH_QUERY = "{query}";

    /**
     * Searched string inside path to secure token key.
     */
    static String SECURE_KEY = "{secure_key}";
}
