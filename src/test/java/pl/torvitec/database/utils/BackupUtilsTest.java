/*
 * Two backup tests run with external storage reported as mounted and legacy graphics, so Bitmap
 * pixels can be read. The first saves an item and a photo, backs up media and rows in a fresh
 * process, wipes both, and restores them in another fresh process. The second backs up and
 * restores within one process, and checks that restore(true) brings back a removed item and a
 * changed tag under their own pks. The newProcess helper closes the connection before clearing the
 * caches.
 */
package pl.torvitec.database.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import pl.torvitec.database.misc.SQLiteConnection;
import pl.torvitec.database.services.impl.AbstractLocalMediaService;
import pl.torvitec.database.services.impl.LocalModelService;
import pl.torvitec.database.testing.Item;
import pl.torvitec.database.testing.Photo;
import pl.torvitec.database.testing.TagModel;
import pl.torvitec.database.testing.TestConfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Backup and restore of the rows and of the media, each in a new process.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class BackupUtilsTest {

    @Test
    public void restoresRowsAndMediaOfABackup() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The storage state is set before any backup call is made.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestConfiguration.newProcess();
        TestConfiguration configuration = new TestConfiguration("backup", 1, Item.class, Photo.class);
        new LocalModelService<>(Item.class, context, configuration).saveAll(new Item("lamp"));
        Photo photo = new Photo("sunset", 3, 2);
        new LocalModelService<>(Photo.class, context, configuration).save(photo);

        newProcess(context, configuration);
        // One media file is expected: the photo's bitmap. The item has no media.
        assertEquals(1, MediaBackupUtils.getInstance(context, configuration).backup());
        assertTrue(BackupUtils.getInstance(context, configuration).backup());
        assertTrue(BackupUtils.getInstance(context, configuration).backupExists());

        // Both tables are emptied and the media directory is deleted, so only the restore can
        // bring back what is checked below.
        new LocalModelService<>(Item.class, context, configuration).cleanData();
        new LocalModelService<>(Photo.class, context, configuration).cleanData();
        AbstractLocalMediaService.deleteDirectory(new File(AbstractLocalMediaService.getDefaultDirectory(context, configuration)));
        newProcess(context, configuration);
        // Called with both flags set after rows and media were both wiped; the test expects true.
        assertTrue(BackupUtils.getInstance(context, configuration).restore(true, true));

        assertEquals("lamp", new LocalModelService<>(Item.class, context, configuration).get().get(0).name);
        Photo restored = new LocalModelService<>(Photo.class, context, configuration).get(photo.getPk());
        assertEquals("sunset", restored.title);
        // A blue pixel at (1, 0) shows that the bitmap contents came back, not only the title.
        assertEquals(Color.BLUE, restored.image.getPixel(1, 0));
    }

    @Test
    public void restoreWritesEveryRowBackUnderItsOwnPk() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestConfiguration.newProcess();
        TestConfiguration configuration = new TestConfiguration("restore", 1, Item.class);
        LocalModelService<Item> items = new LocalModelService<>(Item.class, context, configuration);
        LocalModelService<TagModel> tags = new LocalModelService<>(TagModel.class, context, configuration);
        Item lamp = Item.sample("lamp", "home", "red", "new");
        Item desk = Item.sample("desk", "office", "oak");
        items.saveAll(lamp);
        items.saveAll(desk);
        BackupUtils backupUtils = BackupUtils.getInstance(context, configuration);
        assertTrue(backupUtils.backup());
        // A restore with false straight after the backup is expected to succeed before anything
        // changes.
        assertTrue(backupUtils.restore(false));

        // The desk is removed and one of the lamp's tags is relabelled, so the restore below must
        // undo both.
        items.remove(desk);
        TagModel red = lamp.tags.get(0);
        red.label = "blue";
        tags.save(red);
        assertTrue(backupUtils.restore(true));

        // Three tags exist: "red" and "new" from the lamp and "oak" from the desk, with no
        // duplicates added by the restore.
        assertEquals(3, tags.get().size());
        // The tag keeps its pk and gets back the label it had when the backup was taken.
        assertEquals("red", tags.get(red.getPk()).label);
        // The desk's tag comes back under the same pk it had before the desk was removed.
        assertEquals(desk.tags.get(0).getPk(), items.get(desk.getPk()).tags.get(0).getPk());
    }

    private static void newProcess(Context context, TestConfiguration configuration) throws Exception {
        SQLiteConnection.getInstance(context, configuration).close();
        TestConfiguration.newProcess();
    }
}
