package pl.torvitec.uorurojikku;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.LinearLayout;

import org.junit.Test;

import pl.torvitec.database.exceptions.ImportException;
import pl.torvitec.database.misc.SQLiteConnection;
import pl.torvitec.database.services.impl.LocalModelService;
import pl.torvitec.database.services.impl.XMLImportService;
import pl.torvitec.uorurojikku.logic.Pack;
import pl.torvitec.uorurojikku.logic.UorurojikkuConfig;

/** A database of version 1 (five packs) gets package6 when the app opens it at version 2. */
public class UpgradeTest extends PlayerSteps {

    @Test
    public void versionOneDatabaseGetsPackageSixAtVersionTwo() throws Exception {
        UorurojikkuConfig versionOne = new UorurojikkuConfig(app) {
            @Override
            public int getDatabaseVersion() {
                return 1;
            }

            @Override
            public void onFirstRun(Context context) {
                XMLImportService xmlImportService = XMLImportService.getInstance(context, this);
                int[] packages = {R.raw.package1, R.raw.package2, R.raw.package3, R.raw.package4, R.raw.package5};
                try {
                    for (int rawId : packages) {
                        xmlImportService.insert(context.getResources().openRawResource(rawId));
                    }
                } catch (ImportException e) {
                    throw new AssertionError(e);
                }
            }
        };
        assertEquals(5, new LocalModelService<>(Pack.class, app, versionOne).get(0, null).size());
        SQLiteConnection.getInstance(app, versionOne).close();
        forgetDatabases();

        PackagesActivity packs = startApp().get();
        assertEquals(6, ((LinearLayout) packs.findViewById(R.id.packages)).getChildCount());
        assertEquals(25, storedPack(6).getBoards().size());
        assertEquals(6, new LocalModelService<>(Pack.class, app, new UorurojikkuConfig(app)).get(0, null).size());
    }
}
