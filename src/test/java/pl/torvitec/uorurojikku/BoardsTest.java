/*
 * Walks a player through pack 1. The packs screen opens the board grid, board 1 is played with its
 * stored solution, and then the grid and the packs screen are resumed to show the new stars.
 * Before follow picks up the started intent, the screen being left is paused and stopped. Each
 * screen that is returned to is restarted and resumed before settle, as switching between screens
 * would do.
 */
package pl.torvitec.uorurojikku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** A pack's 25 boards open one after another and show their stars; the packs screen takes in the new stars. */
public class BoardsTest extends PlayerSteps {

    @Test
    public void boardsOpenBoardByBoardAndShowStars() {
        ActivityController<PackagesActivity> launcher = startApp();
        PackagesActivity packs = launcher.get();
        skipStarted();
        tap(packTile(packs, 1));
        launcher.pause().stop();
        ActivityController<BoardsActivity> boards = (ActivityController<BoardsActivity>) follow();
        BoardsActivity grid = boards.get();
        // Five table rows hold the 25 boards.
        assertEquals(5, ((TableLayout) grid.findViewById(R.id.boards)).getChildCount());
        assertEquals("11", ((TextView) boardTile(grid, 11).findViewById(R.id.number)).getText().toString());
        // At first only board 1 is open: it has a click listener, while board 2 has none and shows
        // its lock.
        assertTrue(boardTile(grid, 1).hasOnClickListeners());
        assertFalse(boardTile(grid, 2).hasOnClickListeners());
        assertEquals(View.VISIBLE, boardTile(grid, 2).findViewById(R.id.lock).getVisibility());

        tap(boardTile(grid, 1));
        boards.pause().stop();
        MainActivity game = (MainActivity) follow().get();
        play(game, SOLUTIONS.get(1L));
        // Called as a click handler without a view. Finishing the game returns to the grid.
        game.levelSelection(null);
        assertTrue(game.isFinishing());
        boards.restart().resume();
        settle();

        // Solving board 1 with its solution gave 3 stars. That unlocks board 2, with no stars yet,
        // but leaves board 3 locked.
        assertEquals("Stars: 3", ((TextView) grid.findViewById(R.id.total_points)).getText().toString());
        assertEquals(R.drawable.ic_small_star_active, starOf(grid, 1, R.id.third_star));
        assertTrue(boardTile(grid, 2).hasOnClickListeners());
        assertEquals(View.GONE, boardTile(grid, 2).findViewById(R.id.lock).getVisibility());
        assertEquals(R.drawable.ic_small_star_inactive, starOf(grid, 2, R.id.first_star));
        assertFalse(boardTile(grid, 3).hasOnClickListeners());

        tap(boardTile(grid, 2));
        // Tapping board 2 starts the game with the level extra 2.
        assertEquals(2L, nextStarted().getLongExtra("level", 0));
        grid.goHome(null);
        assertTrue(grid.isFinishing());
        launcher.restart().resume();
        settle();
        // "3/75" is 3 stars out of 25 boards times 3 stars each.
        assertEquals("3/75", ((TextView) packTile(packs, 1).findViewById(R.id.pack_progress)).getText().toString());
        assertEquals("Available stars: 3", ((TextView) packs.findViewById(R.id.available_points)).getText().toString());
    }

    /**
     * Returns the resource id the star's drawable was created from, read through the Robolectric
     * shadow, so active and inactive stars can be told apart.
     */
    private int starOf(BoardsActivity grid, int seq, int star) {
        ImageView view = (ImageView) boardTile(grid, seq).findViewById(star);
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
