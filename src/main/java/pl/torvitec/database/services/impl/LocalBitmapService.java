/*
 * Stores and loads Bitmaps as PNG files named by id plus ".png", either in a given folder or in
 * defaultDir from AbstractLocalMediaService. Most save overloads end in save(Bitmap, String),
 * which writes the file and returns the file name without its extension, i.e. the id. Saving with
 * a desired id replaces any existing file, while saving without one picks a random UUID-based id.
 * Reading goes through BitmapUtils.getFromPath.
 */
package pl.torvitec.database.services.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import pl.torvitec.database.Database;
import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.services.LocalMediaService;
import pl.torvitec.media.utils.BitmapUtils;

public class LocalBitmapService extends AbstractLocalMediaService<Bitmap> implements LocalMediaService<Bitmap> {

    @Deprecated
    public LocalBitmapService(Context context, DatabaseConfiguration configuration) throws IOException {
        super(context, configuration);
    }

    public static LocalBitmapService getInstance(Context context, DatabaseConfiguration configuration) {
        // Unlike the other lookups, this returns null when "localBitmapService" is not registered
        // instead of throwing.
        return (LocalBitmapService) Database.forContext(context, configuration).getInstance("localBitmapService");
    }

    @Override
    public String getPath(String id) {
        return getPath(id, defaultDir);
    }

    @Override
    public String getPath(String id, File dir) {
        // The id is used as the file name, so an id must not contain path separators to stay
        // inside dir.
        return new File(dir, id + ".png").getAbsolutePath();
    }

    @Override
    public String save(Bitmap image) throws IOException {
        return save(image, defaultDir);
    }

    @Override
    public String save(String desiredId, Bitmap image) throws IOException {
        return save(desiredId, image, defaultDir);
    }

    @Override
    public String save(Bitmap bitmap, File dir) throws IOException {
        // Dashes become underscores, so ids look like the ones getMediaId builds and hold no
        // characters other than hex digits and underscores.
        String uid = UUID.randomUUID().toString().replace("-", "_");
        File file = new File(getPath(uid, dir));
        if (!file.exists()) {
            return save(uid, bitmap, dir);
        } else {
            throw new IOException("File already exists");
        }
    }

    @Override
    public String save(String desiredId, Bitmap bitmap, File dir) throws IOException {
        String path = getPath(desiredId, dir);
        File file = new File(path);
        // An existing file for the id is deleted first, so saving with an id overwrites instead of
        // failing.
        if (file.exists()) {
            file.delete();
        }
        return save(bitmap, path);
    }

    @Override
    public String save(Bitmap data, String filePath) throws IOException {
        String name = null;
        if (filePath != null) {
            File image = new File(filePath);
            // An existing file is deleted; otherwise missing parent folders are created first so
            // the FileOutputStream can open the path.
            if (image.exists()) {
                image.delete();
            } else {
                image.getParentFile().mkdirs();
                image.createNewFile();
            }
            FileOutputStream fileOutputStream = new FileOutputStream(image);
            BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
            try {
                // PNG is lossless, so the quality value 100 has no effect on the output.
                data.compress(Bitmap.CompressFormat.PNG, 100, bos);
                bos.flush();
            } finally {
                // Closing in finally releases the file even when compress or flush throws.
                bos.close();
            }
            name = image.getName();
            // Strips the last extension, so ".../abc_1.png" gives "abc_1"; a file name without a
            // dot makes substring throw.
            name = name.substring(0, name.lastIndexOf('.'));
        }
        return name;
    }

    public Bitmap get(String id) throws IOException {
        return get(id, defaultDir);
    }

    public Bitmap get(String id, BitmapFactory.Options options) throws IOException {
        return get(id, defaultDir, options);
    }

    public Bitmap get(String id, File dir) throws IOException {
        return get(id, dir, null);
    }

    public Bitmap get(String id, File dir, BitmapFactory.Options options) throws IOException {
        // A null options value is passed through to BitmapUtils for the plain get calls.
        return BitmapUtils.getFromPath(getPath(id, dir), options);
    }

    public Bitmap getFromPath(String filePath) throws IOException {
        return BitmapUtils.getFromPath(filePath, null);
    }
}
