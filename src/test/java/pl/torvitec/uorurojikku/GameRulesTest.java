/*
 * Tests the game rules on pack 1 through the PlayerSteps helpers. It covers painting runs between
 * cells, scores and stars that change only on improvement, the dialog after the last level, and
 * spending the star balance on pack unlocks. openLevel starts MainActivity directly with the level
 * and package extras. repeat presses the result dialog's negative button, which finishes the game
 * and starts it again, and returns the new activity.
 */
package pl.torvitec.uorurojikku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.torvitec.database.services.impl.LocalModelService;
import pl.torvitec.uorurojikku.logic.Board;
import pl.torvitec.uorurojikku.logic.Pack;
import pl.torvitec.uorurojikku.logic.UorurojikkuConfig;

/** The rules the game rests on: painting and clearing, best scores and stars, the last level, the star balance. */
public class GameRulesTest extends PlayerSteps {

    /** Board 1 solved in 10 moves: a run painted and taken back first. */
    private static final String TEN_MOVES = "0,2:0,0 0,1;" + SOLUTIONS.get(1L);

    private MainActivity openLevel(long level) {
        return (MainActivity) start(new Intent(app, MainActivity.class)
                .putExtra("level", level).putExtra("packageId", 1L)).get();
    }

    /**
     * Asserts that the old activity is finishing before it follows the newly started one.
     */
    private MainActivity repeat(MainActivity game) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(game.isFinishing());
        return (MainActivity) follow().get();
    }

    @Test
    public void paintsAndClearsOnlyStraightUnblockedRuns() {
        MainActivity game = openLevel(1);
        int width = game.boardFields[0][0].getLayoutParams().width;
        int none = game.noSelectionColor;
        // With 0,2 selected, touching 0,0 paints the row run including 0,1, and touching 2,2
        // paints the column run. 3,3 lies on neither line, so it stays unpainted and only two
        // moves are counted.
        touch(game, 0, 2);
        int color = game.boardFields[0][2].getColor();
        touch(game, 0, 0);
        touch(game, 2, 2);
        assertEquals(color, game.boardFields[0][1].getColor());
        assertEquals(color, game.boardFields[2][2].getColor());
        touch(game, 3, 3);
        assertEquals(none, game.boardFields[3][3].getColor());
        assertEquals("2", PlayTest.text(game, R.id.current_moves));

        // Touching painted cell 0,1 clears 0,0 and 0,1. Touching 1,2 clears the column run down to
        // 2,2, which brings the moves to 4.
        touch(game, 0, 1);
        assertEquals(none, game.boardFields[0][0].getColor());
        assertEquals(none, game.boardFields[0][1].getColor());
        touch(game, 1, 2);
        assertEquals(none, game.boardFields[2][2].getColor());
        assertEquals("4", PlayTest.text(game, R.id.current_moves));

        // The test expects the run from 3,0 to 3,3 to be refused, leaving 3,1 unpainted.
        touch(game, 3, 0);
        touch(game, 3, 3);
        assertEquals(none, game.boardFields[3][1].getColor());
        touch(game, 0, 0);
        int second = game.boardFields[3][0].getColor();
        // Touching the selected start cell again drops the selection.
        touch(game, 3, 0);
        assertNull(game.selectedButton);
        // With nothing selected, touching 1,0 inside the painted column clears only that cell. 0,0
        // and 2,0 keep the second color.
        touch(game, 1, 0);
        assertEquals(none, game.boardFields[1][0].getColor());
        assertEquals(second, game.boardFields[0][0].getColor());
        assertEquals(second, game.boardFields[2][0].getColor());
        touch(game, 1, 0);
        assertEquals("6", PlayTest.text(game, R.id.current_moves));
        // Painting and clearing leave the cells' layout widths unchanged.
        assertEquals(width, game.boardFields[0][2].getLayoutParams().width);
        assertEquals(width, game.boardFields[3][0].getLayoutParams().width);
    }

    /**
     * TEN_MOVES earns 2 stars and the 8-move solution earns 3. A later 10-move play is stored as a
     * third score, but the best stays at 8 and the pack total stays at 3. The result dialog still
     * shows the latest 10 moves.
     */
    @Test
    public void bestScoreAndPackStarsFollowOnlyImprovements() {
        MainActivity game = openLevel(1);
        play(game, TEN_MOVES);
        assertEquals(2, storedBoard(1).getStars());
        assertEquals(2, (int) storedPack(1).getTotalStars());

        game = repeat(game);
        assertEquals("Best: 10", PlayTest.text(game, R.id.best_moves));
        play(game, SOLUTIONS.get(1L));
        assertEquals(8L, (long) storedBoard(1).getBestScore().getMoves());
        assertEquals(3, (int) storedPack(1).getTotalStars());

        game = repeat(game);
        play(game, TEN_MOVES);
        Board board = storedBoard(1);
        assertEquals(3, board.getScores().size());
        assertEquals(8L, (long) board.getBestScore().getMoves());
        assertEquals(3, board.getStars());
        assertEquals(3, (int) storedPack(1).getTotalStars());
        assertEquals("Moves: 10", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.result)).getText().toString());
    }

    @Test
    public void lastLevelOfAPackGoesBackToTheLevels() {
        MainActivity game = openLevel(25);
        play(game, SOLUTIONS.get(25L));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // On level 25 the positive button reads go_levels. Pressing it finishes the game without
        // starting another activity, and the pack total is 3.
        assertEquals(game.getString(R.string.go_levels), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(game.isFinishing());
        assertNull(nextStarted());
        assertEquals(3, (int) storedPack(1).getTotalStars());
    }

    @Test
    public void unlocksSpendTheBalanceUntilItRunsOut() throws Exception {
        // Gives pack 1 a total of 45 stars to spend before the packs screen opens.
        Pack first = new LocalModelService<>(Pack.class, app, new UorurojikkuConfig(app)).get(1, 1);
        first.setTotalStars(45);
        new LocalModelService<>(Pack.class, app, new UorurojikkuConfig(app)).save(first);
        PackagesActivity packs = startApp().get();
        // Packs 2 and 3 unlock without any dialog. The tap on pack 4 shows a refusal dialog and
        // leaves pack 4 locked.
        tap(packTile(packs, 2));
        tap(packTile(packs, 3));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        tap(packTile(packs, 4));
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(refused.isShowing());
        assertTrue(storedPack(3).isUnlocked());
        assertFalse(storedPack(4).isUnlocked());

        packs = startApp().get();
        // After the two unlocks, the relaunched screen shows no stars left.
        assertEquals("Available stars: 0", ((TextView) packs.findViewById(R.id.available_points)).getText().toString());
        tap(packTile(packs, 4));
        assertFalse(storedPack(4).isUnlocked());
        // The new screen shows a fresh refusal dialog rather than the earlier one.
        assertNotSame(refused, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
