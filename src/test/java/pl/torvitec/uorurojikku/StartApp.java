package pl.torvitec.uorurojikku;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as its launcher would: the application, then the manifest's launcher activity,
 * lets its load finish and saves the window as build-dir/screenshots/packages.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends PlayerSteps {

    @Test
    public void start() throws Exception {
        Activity launcher = start(launcherIntent()).get();
        File shot = screenshot(launcher, "packages.png");
        System.out.println("Started " + launcher.getClass().getName() + ", screenshot: " + shot);
    }

    /** Draws the activity's window into a PNG in the build directory's screenshots folder. */
    static File screenshot(Activity activity, String name) throws Exception {
        File dir = new File(StartApp.class.getResource("StartApp.class").toURI());
        for (String ignored : StartApp.class.getName().split("\\.")) {
            dir = dir.getParentFile();
        }
        File shot = new File(dir.getParentFile(), "screenshots/" + name);
        assertTrue(shot.getParentFile().isDirectory() || shot.getParentFile().mkdirs());
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return shot;
    }
}
