package pl.torvitec.uorurojikku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import pl.torvitec.database.services.impl.LocalModelService;
import pl.torvitec.uorurojikku.logic.Pack;
import pl.torvitec.uorurojikku.logic.UorurojikkuConfig;

/** The launcher's first start seeds the packs and opens the tutorial once. */
public class StartTest extends PlayerSteps {

    @Test
    public void firstStartSeedsSixPacksAndOpensTheTutorialOnce() {
        ActivityController<PackagesActivity> first = startApp();

        assertEquals(TutorialActivity.class.getName(), nextStarted().getComponent().getClassName());
        LinearLayout packages = (LinearLayout) first.get().findViewById(R.id.packages);
        assertEquals(6, packages.getChildCount());
        assertEquals(6, new LocalModelService<>(Pack.class, app, new UorurojikkuConfig(app)).get(0, null).size());
        assertEquals(25, storedPack(6).getBoards().size());
        assertEquals("0/75", ((TextView) packTile(first.get(), 1).findViewById(R.id.pack_progress)).getText().toString());
        assertEquals("15 stars", ((TextView) packTile(first.get(), 2).findViewById(R.id.pack_progress)).getText().toString());
        assertEquals("Stars: 0", ((TextView) first.get().findViewById(R.id.total_points)).getText().toString());
        assertEquals("Available stars: 0", ((TextView) first.get().findViewById(R.id.available_points)).getText().toString());
        first.pause().stop().destroy();

        ActivityController<PackagesActivity> second = startApp();
        assertNull(nextStarted());
        assertEquals(6, ((LinearLayout) second.get().findViewById(R.id.packages)).getChildCount());
    }
}
