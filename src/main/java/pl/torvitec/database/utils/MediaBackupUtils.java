/*
 * Copies the media files referenced by database rows into a backup directory, and copies backed-up
 * files into the local media directory. backup resolves the tables, walks every model class under
 * the configuration's hierarchy root and queries only its media columns. Each non-null media id is
 * then copied from the path that DefaultLocalMediaService gives it into the backup directory.
 * restore copies each entry of the backup directory by name into the default media directory. The
 * table resolver and database connection come only through setters and must be set before backup;
 * getInstance returns the object the Database registers as "mediaBackupUtils".
 */
package pl.torvitec.database.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import pl.torvitec.database.Database;
import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.misc.SQLiteConnection;
import pl.torvitec.database.models.Model;
import pl.torvitec.database.schema.Column;
import pl.torvitec.database.schema.Table;
import pl.torvitec.database.schema.TableResolver;
import pl.torvitec.database.services.LocalMediaService;
import pl.torvitec.database.services.impl.AbstractLocalMediaService;
import pl.torvitec.database.services.impl.DefaultLocalMediaService;

/**
 * Simple utility class that allows to easily backup and restore media files.
 */
public class MediaBackupUtils {
    private Context context;
    private DatabaseConfiguration configuration;
    /**
     * Must be set with setDatabaseConnection before backup is called.
     */
    private SQLiteConnection databaseConnection;
    /**
     * Must be set with setTableResolver before backup is called.
     */
    private TableResolver tableResolver;
    private String backupPath;

    /**
     * Constructs new media backup utils object
     *
     * @param context       context used to resolve storage path
     * @param configuration database configuration
     */
    @Deprecated
    public MediaBackupUtils(Context context, DatabaseConfiguration configuration) {
        this.context = context;
        this.configuration = configuration;
        // For database "shop" the path becomes the external storage path followed by "backup" and
        // "shop"; the no-argument backup and restore add "_media", giving a directory ending in
        // "shop_media".
        StringBuilder pathBuilder = Config.getExternalStoragePath(context, configuration);
        pathBuilder.append("backup");
        pathBuilder.append(File.separator);
        pathBuilder.append(configuration.getDatabaseName());
        backupPath = pathBuilder.toString();
    }

    public static MediaBackupUtils getInstance(Context context, DatabaseConfiguration configuration) {
        return (MediaBackupUtils) Database.forContext(context, configuration).getInstance("mediaBackupUtils");
    }

    /**
     * Backups media files workspace
     *
     * @return count of backed up media
     */
    public int backup() throws IOException {
        return backup(backupPath + "_media");
    }

    /**
     * An existing backup directory is deleted first, so each backup replaces the last one. The
     * count rises for every non-null media id, also when backupMedia finds no source file.
     */
    public int backup(String directoryPath) throws IOException {
        File backupDir = new File(directoryPath);
        if (backupDir.exists()) {
            AbstractLocalMediaService.deleteDirectory(backupDir);
        }
        backupDir.mkdirs();
        int count = 0;
        tableResolver.resolveTables();
        // Only model classes under the configuration's hierarchy root are backed up.
        Set<Class<? extends Model>> models = Config.getAllChildren(configuration, Config.getHierarchyRoot(configuration));
        for (Class<? extends Model> model : models) {
            Table table = tableResolver.getTable(model);
            List<Column> mediaColumns = new ArrayList<>();
            List<String> columnNames = new ArrayList<>();

            for (Column column : table.getColumns()) {
                if (column.isMedia()) {
                    mediaColumns.add(column);
                    columnNames.add(column.getName());
                }
            }

            final SQLiteDatabase database = databaseConnection.getReadableDatabase();
            final Cursor cursor;
            try {
                // The query reads only the media columns; a table that cannot be queried, for
                // example one not yet created, is skipped.
                cursor = database.query(table.getName(), columnNames.toArray(new String[0]), null, null, null, null, null);
            } catch (Exception e) {
                continue;
            }

            try {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        for (Column column : mediaColumns) {
                            int index = cursor.getColumnIndex(column.getName());

                            // A media column that the cursor does not return is skipped.
                            if (index > -1) {
                                String mediaId = cursor.getString(index);

                                if (mediaId != null) {
                                    backupMedia(column.getModelType(), mediaId, backupDir);
                                    count++;
                                }
                            }
                        }
                    }
                }
            } finally {
                // Closes the cursor even when backupMedia throws partway through a table.
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Restore specified backup files.
     *
     * @param cleanBeforeRestore clean current media directory before restoring
     */
    public int restore(boolean cleanBeforeRestore) throws IOException {
        return restore(backupPath + "_media", cleanBeforeRestore);
    }

    /**
     * With cleanBeforeRestore the media directory is emptied first; otherwise files with the same
     * name are overwritten and all other files are kept.
     */
    public int restore(String directoryPath, boolean cleanBeforeRestore) throws IOException {
        File mediaDir = new File(AbstractLocalMediaService.getDefaultDirectory(context, configuration));
        if (mediaDir.exists() && cleanBeforeRestore) {
            AbstractLocalMediaService.deleteDirectory(mediaDir);
        }
        mediaDir.mkdirs();
        File backupDir = new File(directoryPath);
        int count = 0;

        // A missing backup directory gives a count of 0, though the media directory is still
        // created.
        if (backupDir.exists() && backupDir.isDirectory()) {
            File[] backupFiles = backupDir.listFiles();
            for (File backupFile : backupFiles) {
                File mediaFile = new File(mediaDir, backupFile.getName());
                copy(backupFile, mediaFile);
                count++;
            }
        }
        return count;
    }

    /**
     * Builds a media service for the column's model type so that source and target paths follow
     * that type's layout; a missing source file is skipped without error.
     */
    protected void backupMedia(Class mediaType, String id, File backupDir) throws IOException {
        LocalMediaService mediaService = new DefaultLocalMediaService(mediaType, context, configuration);
        String sourcePath = mediaService.getPath(id);
        File sourceFile = new File(sourcePath);
        if (sourceFile.exists()) {
            String targetPath = mediaService.getPath(id, backupDir);
            File targetFile = new File(targetPath);
            // An old target is deleted and recreated empty; a new target first gets its parent
            // directories.
            if (targetFile.exists()) {
                targetFile.delete();
            } else {
                targetFile.getParentFile().mkdirs();
            }
            targetFile.createNewFile();

            copy(sourceFile, targetFile);
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 at the end of the file; try-with-resources
     * closes both streams even when a read or write throws.
     */
    private void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setTableResolver(TableResolver tableResolver) {
        this.tableResolver = tableResolver;
    }

    public void setDatabaseConnection(SQLiteConnection databaseConnection) {
        this.databaseConnection = databaseConnection;
    }
}
