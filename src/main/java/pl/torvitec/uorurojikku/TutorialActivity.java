/*
 * Supplies the cards and background color that the inherited tutorial screen shows.
 */
package pl.torvitec.uorurojikku;

import java.util.LinkedList;
import java.util.List;

import pl.torvitec.activities.TorvitecTutorialActivity;

public class TutorialActivity extends TorvitecTutorialActivity {
    @Override
    protected List<TutorialCard> getTutorialCards() {
        // Six cards in display order: welcome, directions, selecting, unselecting, quantity and
        // fill. Each pairs an illustration drawable with its caption string, and a fresh card
        // object is created for each one before it is added.
        List<TutorialCard> cardList = new LinkedList<>();
        TutorialCard card = new TutorialCard();
        card.drawableId = R.drawable.tutorial_welcome;
        card.textId = R.string.tutorial_welcome;
        cardList.add(card);
        card = new TutorialCard();
        card.drawableId = R.drawable.tutorial_directions;
        card.textId = R.string.tutorial_directions;
        cardList.add(card);
        card = new TutorialCard();
        card.drawableId = R.drawable.tutorial_selecting;
        card.textId = R.string.tutorial_selecting;
        cardList.add(card);
        card = new TutorialCard();
        card.drawableId = R.drawable.tutorial_unselecting;
        card.textId = R.string.tutorial_unselecting;
        cardList.add(card);
        card = new TutorialCard();
        card.drawableId = R.drawable.tutorial_quantity;
        card.textId = R.string.tutorial_quantity;
        cardList.add(card);
        card = new TutorialCard();
        card.drawableId = R.drawable.tutorial_fill;
        card.textId = R.string.tutorial_fill;
        cardList.add(card);

        return cardList;
    }

    @Override
    protected int getBackgroundColor() {
        // Reads the color from the app's resources, so the tutorial uses the same background color
        // the rest of the app defines.
        return getResources().getColor(R.color.background);
    }
}
