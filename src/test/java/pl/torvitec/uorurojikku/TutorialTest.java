package pl.torvitec.uorurojikku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import org.junit.Test;

/** The tutorial the first start opens pages through its six cards and finishes. */
public class TutorialTest extends PlayerSteps {

    @Test
    public void tutorialPagesToItsLastCardAndFinishes() {
        startApp();
        TutorialActivity tutorial = (TutorialActivity) follow().get();
        Button back = (Button) tutorial.findViewById(R.id.back);
        Button next = (Button) tutorial.findViewById(R.id.next);
        assertEquals(View.INVISIBLE, back.getVisibility());

        for (int card = 1; card < 6; card++) {
            tap(next);
            assertEquals(card, tutorial.getCurrent());
        }
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals("Finish", next.getText().toString());
        tap(back);
        assertEquals(4, tutorial.getCurrent());
        assertEquals("Next", next.getText().toString());
        tap(next);
        assertFalse(tutorial.isFinishing());

        tap(next);
        assertTrue(tutorial.isFinishing());
    }
}
