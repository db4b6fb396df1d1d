/*
 * Loads image files from disk as Android bitmaps, shrinks or grows them to cover a target size,
 * and crops them to exactly that size. getAndCrop calls the sized getFromPath. That method first
 * decodes only the bounds, then picks a power-of-two sample size with calculateInSampleSize, then
 * decodes the pixels through the plain getFromPath and scales the result. A null path or a missing
 * file gives null at every level, not an exception.
 */
package pl.torvitec.media.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

public class BitmapUtils {

    /**
     * Chooses which part of the scaled image getAndCrop keeps: the middle, the top-left corner or
     * the bottom-right corner.
     */
    public enum CropType {
        CENTER,
        START,
        END
    }

    /**
     * Returns null when path is null, when the file does not exist, or when BitmapFactory cannot
     * decode it. Null options means a plain default decode.
     */
    public static Bitmap getFromPath(String path, BitmapFactory.Options options) throws IOException {
        Bitmap bitmap = null;
        if (path != null) {
            File image = new File(path);
            if (image.exists()) {
                if (options != null) {
                    bitmap = BitmapFactory.decodeFile(image.getAbsolutePath(), options);
                } else {
                    bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
                }
            }
        }
        return bitmap;
    }

    /**
     * The same Options object is reused for both decodes, so outWidth and outHeight read after the
     * second decode hold the sampled size, not the file's size.
     */
    public static Bitmap getFromPath(String path, int height, int width) throws IOException {
        // First get the dimensions of the image
        BitmapFactory.Options options= new BitmapFactory.Options();
        options.inJustDecodeBounds=true;
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight. A missing file
        // leaves both at 0, which gives a sample size of 1.
        getFromPath(path, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false; // Return real image instead of sizing
        Bitmap myBitmap = getFromPath(path, options);
        float bitmapHeight=options.outHeight;
        float bitmapWidth=options.outWidth;
        // It can be smaller than target
        // If it's bigger image scale it to target
        if (myBitmap != null && (bitmapHeight < height || bitmapWidth < width || (bitmapHeight > height && bitmapWidth > width))) {
            float scale;
            // Calculate scale factor
            if (bitmapHeight / height < bitmapWidth / width) {
                scale = height / bitmapHeight;
            } else {
                scale = width / bitmapWidth;
            }
            // Calculate target width and height
            int h = (int) Math.ceil(bitmapHeight * scale);
            int w = (int) Math.ceil(bitmapWidth * scale);
            myBitmap = Bitmap.createScaledBitmap(myBitmap, w, h, false);
        }
        return myBitmap;
    }

    /**
     * Relies on getFromPath leaving the image at least width by height. END offsets by the whole
     * surplus and CENTER by half of it: 200x150 cropped to 200x100 starts at y 25 for CENTER and
     * at y 50 for END.
     */
    public static Bitmap getAndCrop(String path, int height, int width, CropType cropType) throws IOException {
        Bitmap myBitmap = null;
        Bitmap target = BitmapUtils.getFromPath(path, height, width);
        if (target != null) {
            switch (cropType) {
                case CENTER:
                    int x = (target.getWidth() - width) / 2;
                    int y = (target.getHeight() - height) / 2;
                    myBitmap = Bitmap.createBitmap(target, x, y, width, height);
                    break;
                case START:
                    myBitmap = Bitmap.createBitmap(target, 0, 0, width, height);
                    break;
                case END:
                    int startX = target.getWidth() - width;
                    int startY = target.getHeight() - height;
                    myBitmap = Bitmap.createBitmap(target, startX, startY, width, height);
                    break;
            }
        }
        return myBitmap;
    }

    /**
     * Doubles the sample size while halving the image still leaves both sides above the request.
     * Example: 2000x1500 with a request of 200x100 goes 1, 2, 4, 8 and stops at 8, because 750/8 =
     * 93 is not above 100.
     */
    protected static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

}
