/*
 * Stores Bitmap fields and standalone bitmaps as files, and tests the scaling and cropping in
 * BitmapUtils. Each test uses a new "media" database for Photo. The first test checks that saving
 * a Photo writes exactly one file to the default media directory and that removing the Photo
 * deletes it. The media-service test saves through the local service, reads and removes through
 * the default one, and then checks that the bitmap service no longer finds the id. The BitmapUtils
 * tests read PNG files that pngFile writes.
 */
package pl.torvitec.database.services.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import pl.torvitec.database.testing.Photo;
import pl.torvitec.database.testing.TestConfiguration;
import pl.torvitec.media.utils.BitmapUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Bitmap fields stored through BitmapConverter and LocalBitmapService, the media facades and
 * BitmapUtils. Legacy graphics: the native BitmapFactory.decodeFile needs java.io opened to the
 * unnamed module on Java 17.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class LocalBitmapServiceTest {

    private Context context;
    private TestConfiguration configuration;

    @Before
    public void setUp() throws Exception {
        TestConfiguration.newProcess();
        context = RuntimeEnvironment.getApplication();
        configuration = new TestConfiguration("media", 1, Photo.class);
    }

    @Test
    public void bitmapFieldIsStoredAsAFileAndReadBack() throws Exception {
        LocalModelService<Photo> photos = new LocalModelService<>(Photo.class, context, configuration);
        Photo photo = new Photo("sunset", 4, 3);
        // Saving the model writes its image field to a file in the media directory.
        photos.save(photo);

        Bitmap read = photos.get(photo.getPk()).image;
        assertEquals(4, read.getWidth());
        assertEquals(3, read.getHeight());
        // The pixel at (1, 0) reads back as blue after the round trip through the file.
        assertEquals(Color.BLUE, read.getPixel(1, 0));
        File dir = new File(AbstractLocalMediaService.getDefaultDirectory(context, configuration));
        // One saved Photo with one Bitmap field leaves exactly one file.
        assertEquals(1, dir.list().length);

        photos.remove(photo);
        // Removing the model also deletes its image file.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void mediaServicesSaveGetAndRemoveBitmaps() throws Exception {
        Bitmap bitmap = new Photo("logo", 2, 2).image;
        DefaultLocalMediaService local = new DefaultLocalMediaService(Bitmap.class, context, configuration);
        // The name passed in is returned as the id and is used to build the file path.
        String id = local.save("logo", bitmap);
        assertEquals("logo", id);
        assertTrue(new File(local.getPath(id)).exists());

        DefaultMediaService media = new DefaultMediaService(Bitmap.class, context, configuration);
        // DefaultMediaService reads the same file that DefaultLocalMediaService wrote.
        assertEquals(Color.BLUE, ((Bitmap) media.get(id)).getPixel(1, 0));
        media.remove(id);
        assertFalse(new File(local.getPath(id)).exists());
        // After removal the bitmap service returns null for the id and throws nothing.
        assertNull(LocalBitmapService.getInstance(context, configuration).get(id));
    }

    @Test
    public void getFromPathSamplesByWidthAndHeight() throws Exception {
        // An 800 by 100 image asked for at 40 by 10 comes back as 320 by 40: the 8 to 1 ratio is
        // kept, not cut down to 40 by 10.
        Bitmap scaled = BitmapUtils.getFromPath(pngFile("wide.png", 800, 100), 40, 10);
        assertEquals(320, scaled.getWidth());
        assertEquals(40, scaled.getHeight());
    }

    @Test
    public void getAndCropCutsAWideTargetFromALandscapeImage() throws Exception {
        // A 400 by 300 image comes back as a centred 300 by 100 cut, three times as wide as it is
        // high.
        Bitmap cropped = BitmapUtils.getAndCrop(pngFile("landscape.png", 400, 300), 100, 300, BitmapUtils.CropType.CENTER);
        assertEquals(300, cropped.getWidth());
        assertEquals(100, cropped.getHeight());
    }

    private String pngFile(String name, int width, int height) throws Exception {
        // Writes a blank ARGB PNG of the given size to the app's files directory and returns its
        // path.
        File file = new File(context.getFilesDir(), name);
        FileOutputStream output = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, output);
        output.close();
        return file.getPath();
    }
}
