/*
 * Abstract paged tutorial screen: a subclass supplies a list of TutorialCard resource ids, a
 * ViewPager shows one fragment per card, and Back/Next buttons move between pages. The card list
 * is kept in a static field so the static PlaceholderFragment can look up its card by position
 * when the pager inflates it. Each page change reruns setupButtons, which hides Back on the first
 * page and turns Next into Finish on the last one, where pressing it calls onFinishedTutorial.
 * Colours and the card layout come from overridable hooks.
 */
package pl.torvitec.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import pl.droidsonroids.gif.GifImageView;
import pl.torvitec.R;

public abstract class TorvitecTutorialActivity extends ActionBarActivity {
    /**
     * Static so PlaceholderFragment, a static nested class, can read it; it holds the list from
     * the most recent onCreate.
     */
    private static List<TutorialCard> cards;
    private CardAdapter cardAdapter;
    private ViewPager content;
    private Button back, next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.default_torvitec_tutorial_activity_layout);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // Filled before the adapter is attached, because CardAdapter.getCount and the fragments
        // read this list.
        cards = getTutorialCards();
        cardAdapter = new CardAdapter(getSupportFragmentManager());

        content = (ViewPager) findViewById(R.id.content);
        back = (Button) findViewById(R.id.back);
        next = (Button) findViewById(R.id.next);
        content.setAdapter(cardAdapter);
        // Sets the button state for the first page; the listener below only fires on later page
        // changes.
        setupButtons();
        content.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setupButtons();
            }
        });
        findViewById(R.id.main_layout).setBackgroundColor(getBackgroundColor());
    }

    /**
     * Example with three cards: page 0 hides Back (INVISIBLE keeps its space, so Next does not
     * shift) and shows Next, while page 2 shows Back and Finish. With a single card, the first
     * page already shows Finish.
     */
    private void setupButtons() {
        back.setBackgroundColor(getButtonsColor());
        next.setBackgroundColor(getButtonsColor());
        if (getCurrent() > 0) {
            back.setVisibility(View.VISIBLE);
        } else {
            back.setVisibility(View.INVISIBLE);
        }
        if (getCurrent() == cards.size() - 1) {
            next.setText(getResources().getText(R.string.tutorial_finish));
        } else {
            next.setText(getResources().getText(R.string.tutorial_next));
        }
    }

    /**
     * The View argument is not used; this moves one page left with animation.
     */
    public void back(View view) {
        content.setCurrentItem(getCurrent() - 1, true);
    }

    public void next(View view) {
        // On the last card, Next ends the tutorial instead of paging.
        if (getCurrent() == cards.size() - 1) {
            onFinishedTutorial();
        } else {
            content.setCurrentItem(getCurrent() + 1, true);
        }
    }

    /**
     * Default colour resource; override to theme the screen. The buttons follow it unless
     * getButtonsColor is also overridden.
     */
    protected int getBackgroundColor() {
        return getResources().getColor(R.color.defualt);
    }

    protected int getButtonsColor() {
        return getBackgroundColor();
    }

    /**
     * Layout inflated for every card; an override must still contain views with ids title, picture
     * (a GifImageView) and text.
     */
    protected int getCardLayout() {
        return R.layout.default_torvitec_tutorial_fragment_layout;
    }

    /**
     * By default this ends the activity; override to react to completion.
     */
    protected void onFinishedTutorial() {
        finish();
    }

    public int getCurrent() {
        return content.getCurrentItem();
    }

    protected abstract List<TutorialCard> getTutorialCards();

    /**
     * Static, with a public no-argument constructor, so the fragment manager can recreate it; its
     * position and layout survive in the arguments bundle.
     */
    public static class PlaceholderFragment extends Fragment {

        private static final String CARD_NUMBER = "card_number";
        private static final String LAYOUT_ID = "layout_id";
        private View rootView = null;

        public PlaceholderFragment() {
        }

        public static Fragment getNewInstance(int position, int layoutId) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(CARD_NUMBER, position);
            args.putInt(LAYOUT_ID, layoutId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // The position indexes the shared static cards list.
            Integer position = getArguments().getInt(CARD_NUMBER);
            Integer layoutId = getArguments().getInt(LAYOUT_ID);
            rootView = inflater.inflate(layoutId, container, false);
            TutorialCard card = cards.get(position);
            TextView title = (TextView) rootView.findViewById(R.id.title);
            GifImageView picture = (GifImageView) rootView.findViewById(R.id.picture);
            TextView text = (TextView) rootView.findViewById(R.id.text);
            // Ids of zero or less are skipped, leaving whatever the layout sets, so a card may
            // omit any of its three parts.
            if (card.titleId > 0) {
                title.setText(getResources().getText(card.titleId));
            }
            if (card.drawableId > 0) {
                picture.setImageResource(card.drawableId);
            }
            if (card.textId > 0) {
                text.setText(getResources().getText(card.textId));
            }
            return rootView;
        }
    }

    /**
     * Inner rather than static, so cards are created through an instance of the activity, for
     * example inside getTutorialCards. Each field is a resource id, and 0 means absent.
     */
    public class TutorialCard {
        public int titleId;
        public int drawableId;
        public int textId;
    }

    public class CardAdapter extends FragmentPagerAdapter {

        public CardAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each fragment takes its layout from getCardLayout when it is created.
            return PlaceholderFragment.getNewInstance(position, getCardLayout());
        }

        @Override
        public int getCount() {
            // The page count follows the static list set in onCreate.
            return cards.size();
        }
    }
}
