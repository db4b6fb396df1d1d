package pl.torvitec.uorurojikku;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import pl.torvitec.database.Database;
import pl.torvitec.database.services.impl.LocalModelService;
import pl.torvitec.database.utils.Config;
import pl.torvitec.database.utils.ProjectProperties;
import pl.torvitec.uorurojikku.logic.Board;
import pl.torvitec.uorurojikku.logic.Pack;
import pl.torvitec.uorurojikku.logic.UorurojikkuConfig;

/**
 * What a player does: start the launcher, follow the screens it opens, tap and touch. The
 * framework's and the game's static state outlives a Robolectric test, so it is reset here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerSteps {

    /** Intended solutions of the boards the tests play, by board pk: "x,y:ex,ey ex,ey;..." */
    static final Map<Long, String> SOLUTIONS = new HashMap<>();
    static {
        SOLUTIONS.put(1L, "3,0:1,0;1,1:2,1;0,2:0,0 0,3;3,2:3,1 3,3 1,2;1,3:2,3");
        SOLUTIONS.put(25L, "3,0:3,2 0,0 4,0;2,1:2,2 0,1;0,2:0,3 1,2;2,3:2,4 1,3 3,3;0,4:1,4;4,4:4,1 3,4");
    }

    Application app;
    PausedExecutorService background;

    @Before
    public void resetStatics() throws Exception {
        app = RuntimeEnvironment.getApplication();
        forgetDatabases();
        PackagesActivity.availablePoints = 0;
        MainActivity.count = 0;
        MainActivity.board = null;
        MainActivity.pack = null;
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Drops the framework's per-name databases and caches, as a new process would. */
    static void forgetDatabases() throws Exception {
        clearStatic(Database.class, "instances");
        clearStatic(Config.class, "tableCache");
        clearStatic(Config.class, "createQueryCache");
        clearStatic(Config.class, "hierarchyRoot");
        clearStatic(Config.class, "dependencies");
        Field properties = ProjectProperties.class.getDeclaredField("instance");
        properties.setAccessible(true);
        properties.set(null, null);
    }

    @After
    public void stopBackground() {
        background.shutdown();
    }

    private static void clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        ((Map<?, ?>) field.get(null)).clear();
    }

    /** Runs background loads and the main looper until both are quiet. */
    void settle() {
        do {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.hasQueuedTasks());
    }

    /** The launcher's intent, resolved from the manifest through the package manager. */
    Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no launcher activity", info);
        return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    ActivityController<PackagesActivity> startApp() {
        return (ActivityController<PackagesActivity>) (ActivityController) start(launcherIntent());
    }

    /** Starts the activity an intent names, as the system would, and lets its load finish. */
    @SuppressWarnings("unchecked")
    ActivityController<? extends Activity> start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            settle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The next activity the app asked to start; null when there is none. */
    Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Follows the next started activity. */
    ActivityController<? extends Activity> follow() {
        Intent intent = nextStarted();
        assertNotNull("nothing was started", intent);
        return start(intent);
    }

    /** Drops what the first start queued (the tutorial). */
    void skipStarted() {
        while (nextStarted() != null) { }
    }

    void tap(View view) {
        view.performClick();
        settle();
    }

    View packTile(PackagesActivity activity, int pack) {
        return ((ViewGroup) activity.findViewById(R.id.packages)).getChildAt(pack - 1);
    }

    /** Tile of the board at sequence position seq (1..25); the grid is filled column by column. */
    View boardTile(BoardsActivity activity, int seq) {
        TableLayout boards = (TableLayout) activity.findViewById(R.id.boards);
        return ((TableRow) boards.getChildAt((seq - 1) % 5)).getChildAt((seq - 1) / 5);
    }

    void touch(MainActivity game, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        game.boardFields[x][y].dispatchTouchEvent(down);
        down.recycle();
        settle();
    }

    /** Touches a board to a solution: each value cell (a selection), then each of its arm ends. */
    void play(MainActivity game, String solution) {
        for (String valueCell : solution.split(";")) {
            String[] parts = valueCell.split(":");
            touchCell(game, parts[0]);
            for (String end : parts[1].split(" ")) {
                touchCell(game, end);
            }
        }
    }

    private void touchCell(MainActivity game, String cell) {
        String[] xy = cell.split(",");
        touch(game, Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
    }

    Pack storedPack(long pk) {
        return new LocalModelService<>(Pack.class, app, new UorurojikkuConfig(app)).get(pk, 1);
    }

    Board storedBoard(long pk) {
        return new LocalModelService<>(Board.class, app, new UorurojikkuConfig(app)).get(pk, 1);
    }
}
