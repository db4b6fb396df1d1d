package pl.torvitec.uorurojikku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.torvitec.database.services.impl.LocalModelService;
import pl.torvitec.uorurojikku.logic.Pack;
import pl.torvitec.uorurojikku.logic.UorurojikkuConfig;

/** Locked packs cost stars; open packs open their boards. */
public class PacksTest extends PlayerSteps {

    @Test
    public void lockedPackIsRefusedWithoutStarsAndUnlocksWithThem() throws Exception {
        PackagesActivity packs = startApp().get();
        skipStarted();
        tap(packTile(packs, 2));
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(refused.isShowing());
        assertEquals(app.getString(R.string.not_enough_stars), messageOf(refused));
        assertFalse(storedPack(2).isUnlocked());
        assertNull(nextStarted());

        Pack first = storedPack(1);
        first.setTotalStars(20);
        new LocalModelService<>(Pack.class, app, new UorurojikkuConfig(app)).save(first);
        packs = startApp().get();
        assertEquals("Available stars: 20", text(packs, R.id.available_points));
        tap(packTile(packs, 2));
        assertSame(refused, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(storedPack(2).isUnlocked());
        assertEquals("0/75", ((TextView) packTile(packs, 2).findViewById(R.id.pack_progress)).getText().toString());
        assertEquals("Available stars: 5", text(packs, R.id.available_points));

        tap(packTile(packs, 2));
        assertEquals(2L, nextStarted().getLongExtra("packageId", 0));
    }

    private static String messageOf(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
    }

    private static String text(PackagesActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
