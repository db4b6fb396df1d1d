/*
 * Round trip of a 3 by 2 ARGB bitmap through CloudBitmapService on the test server. save returns a
 * code, get with that code rebuilds the bitmap, and after remove the same get answers null. Native
 * graphics mode is needed for setPixel and getPixel to keep real colors.
 */
package pl.torvitec.database.cloud;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import pl.torvitec.database.services.impl.CloudBitmapService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * A bitmap through CloudBitmapService on the stand-in (real pixels: native graphics).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudBitmapServiceTest extends CloudTestSupport {

    @Test
    public void uploadsReadsBackAndRemovesABitmap() throws Exception {
        CloudBitmapService media = CloudBitmapService.getInstance(app, new TestCloudConfiguration(app, server.getPort()));
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.RED);
        // Two opposite corners get distinct colors, so a swapped width and height or flipped rows
        // would change what reads back.
        bitmap.setPixel(2, 1, Color.BLUE);

        String code = media.save(bitmap);
        Bitmap back = media.get(code);

        assertEquals(3, back.getWidth());
        assertEquals(2, back.getHeight());
        assertEquals(Color.RED, back.getPixel(0, 0));
        assertEquals(Color.BLUE, back.getPixel(2, 1));

        media.remove(code);
        assertNull(media.get(code));
    }
}
