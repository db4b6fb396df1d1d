/*
 * Caches string responses as files under the app cache folder in a "database" subfolder, laid out
 * as model, then an optional Base64 folder for baseRequest, then Base64(request) plus ".json". get
 * returns the stored text while it is still fresh and deletes it once it is stale; add writes or
 * overwrites an entry. remove drops one entry, removeBase every entry under one base, and
 * invalidate every entry of a model. getInstance returns the "cacheService" registered in Database
 * for the context and configuration.
 */
package pl.torvitec.database.services.impl;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import pl.torvitec.database.Database;
import pl.torvitec.database.config.CloudConfiguration;
import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.exceptions.InvalidConfigurationException;
import pl.torvitec.database.services.CacheService;
import pl.torvitec.database.services.universal.impl.CloudUniversalModelService;

public class DefaultCacheService implements CacheService {

    private CloudConfiguration configuration;

    /**
     * Root of every cache path; getFile, removeBase and invalidate all build their paths from it,
     * so they must agree on the layout.
     */
    private File cacheFolder;

    @Deprecated
    public DefaultCacheService(Context context, CloudConfiguration configuration) throws InvalidConfigurationException {
        this.configuration = configuration;

        cacheFolder = context.getCacheDir();
        cacheFolder = new File(cacheFolder, "database");
    }

    public static DefaultCacheService getInstance(Context context, DatabaseConfiguration configuration) {
        // InvalidConfigurationException is thrown without a throws clause, so it is unchecked and
        // callers are not forced to handle it.
        DefaultCacheService instance = (DefaultCacheService) Database.forContext(context, configuration).getInstance("cacheService");
        if (instance == null) {
            throw new InvalidConfigurationException("Can not use cloud database in current configuration");
        }
        return instance;
    }

    public String get(String model, String baseRequest, String request) throws IOException {
        String content = null;
        if (model != null && request != null) {
            File jsonFile = getFile(model, baseRequest, request);
            if (jsonFile.exists()) {
                // A validity time of 0 means entries never expire. With 60000 ms, a file written
                // 30 s ago passes and is read, while one written 90 s ago fails, is deleted, and
                // get returns null.
                if (configuration.getCacheValidityTime() == 0 || jsonFile.lastModified() > System.currentTimeMillis() - configuration.getCacheValidityTime()) {
                    FileInputStream inputStream = new FileInputStream(jsonFile);
                    content = CloudUniversalModelService.convertStreamToString(inputStream);
                } else {
                    jsonFile.delete();
                }
            }
        } else {
            throw new IllegalArgumentException("Arguments can not be null");
        }
        return content;
    }

    public void add(String model, String baseRequest, String request, String response) throws IOException {
        if (model != null && request != null && response != null) {
            // getFile also creates the folders, so a missing model or base folder is never a
            // failure here.
            File jsonFile = getFile(model, baseRequest, request);
            if (!jsonFile.exists()) {
                jsonFile.createNewFile();
            }
            // append is false, so an existing entry is truncated and fully replaced by response.
            FileOutputStream outputStream = new FileOutputStream(jsonFile, false);
            outputStream.write(response.getBytes());
            outputStream.close();
        } else {
            throw new IllegalArgumentException("Arguments can not be null");
        }
    }

    public void remove(String model, String baseRequest, String request) throws IOException {
        if (model != null && request != null) {
            File jsonFile = getFile(model, baseRequest, request);
            if (jsonFile.exists()) {
                jsonFile.delete();
            }
        } else {
            throw new IllegalArgumentException("Arguments can not be null");
        }
    }

    public void removeBase(String model, String baseRequest) throws IOException {
        if (model != null && baseRequest != null) {
            File destinationFolder = new File(cacheFolder, model);
            // Must encode exactly as getFile does, or the folder found here would differ from the
            // one entries were written to; entries stored with a null baseRequest sit directly in
            // the model folder and are not reached by this.
            String encodedBase = Base64.encodeToString(baseRequest.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
            File baseFolder = new File(destinationFolder, encodedBase);
            if (baseFolder.exists()) {
                deleteDirectory(baseFolder);
            }
        } else {
            throw new IllegalArgumentException("Arguments can not be null");
        }
    }

    @Override
    public void invalidate(String model) throws IOException {
        if (model != null) {
            File destinationFolder = new File(cacheFolder, model);
            if (destinationFolder.exists()) {
                deleteDirectory(destinationFolder);
            }
        } else {
            throw new IllegalArgumentException("Arguments can not be null");
        }
    }

    /**
     * URL_SAFE Base64 avoids '/' and '+', so request text of any form becomes a single file or
     * folder name, and NO_WRAP keeps newlines out of it. A null baseRequest is allowed, but
     * request must not be null.
     */
    protected File getFile(String model, String baseRequest, String request) {
        File destinationFolder = new File(cacheFolder, model);

        if (baseRequest != null) {
            String encodedBase = Base64.encodeToString(baseRequest.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
            destinationFolder = new File(destinationFolder, encodedBase);
        }

        if (!destinationFolder.exists()) {
            // mkdirs runs even on get and remove, so looking up an entry leaves empty folders
            // behind.
            destinationFolder.mkdirs();
        }

        String encodedRequest = Base64.encodeToString(request.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        return new File(destinationFolder, encodedRequest + ".json");
    }

    protected void deleteDirectory(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            // Children are deleted first because File.delete fails on a directory that is not
            // empty.
            for (File child : fileOrDirectory.listFiles())
                deleteDirectory(child);
        }

        fileOrDirectory.delete();
    }
}
