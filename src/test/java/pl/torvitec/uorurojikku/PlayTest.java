package pl.torvitec.uorurojikku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.torvitec.uorurojikku.logic.Board;
import pl.torvitec.uorurojikku.logic.FieldType;

/** A board played to its solution by touches, and the restart button. */
public class PlayTest extends PlayerSteps {

    private MainActivity openBoardOne() {
        PackagesActivity packs = startApp().get();
        skipStarted();
        tap(packTile(packs, 1));
        BoardsActivity boards = (BoardsActivity) follow().get();
        tap(boardTile(boards, 1));
        return (MainActivity) follow().get();
    }

    @Test
    public void solvedBoardSavesScoreAndStarsAndNextOpensTheFollowingLevel() {
        MainActivity game = openBoardOne();
        assertEquals("Level 1", text(game, R.id.level));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        play(game, SOLUTIONS.get(1L));

        assertEquals("8", text(game, R.id.current_moves));
        Board board = storedBoard(1);
        assertEquals(1, board.getScores().size());
        assertEquals(8L, (long) board.getScores().get(0).getMoves());
        assertEquals(8L, (long) board.getBestScore().getMoves());
        assertEquals(3, board.getStars());
        assertEquals(3, (int) storedPack(1).getTotalStars());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(game.getString(R.string.next), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(game.isFinishing());
        Intent next = nextStarted();
        assertEquals(2L, next.getLongExtra("level", 0));
        assertEquals(1L, next.getLongExtra("packageId", 0));
        MainActivity second = (MainActivity) start(next).get();
        assertEquals("Level 2", text(second, R.id.level));
        assertEquals("0", text(second, R.id.current_moves));
    }

    @Test
    public void restartClearsThePaintAndTheMoveCount() {
        MainActivity game = openBoardOne();
        touch(game, 0, 2);
        touch(game, 0, 0);
        touch(game, 0, 3);
        assertEquals("2", text(game, R.id.current_moves));
        int valueColor = game.boardFields[0][2].getColor();
        assertEquals(valueColor, game.boardFields[0][1].getColor());

        game.refreshBoard(null);

        assertEquals("0", text(game, R.id.current_moves));
        assertNull(game.selectedButton);
        assertEquals(valueColor, game.boardFields[0][2].getColor());
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                if (game.boardFields[x][y].getField().getType() == FieldType.EMPTY) {
                    assertEquals(game.noSelectionColor, game.boardFields[x][y].getColor());
                }
            }
        }
        touch(game, 0, 0);
        assertEquals("0", text(game, R.id.current_moves));
    }

    static String text(MainActivity game, int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }
}
