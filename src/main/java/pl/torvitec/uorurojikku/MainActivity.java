/*
 * Runs one board of a puzzle game on Android. It loads a board and its pack in the background,
 * builds a square grid of cell buttons, and lets the player pick a numbered cell and paint
 * straight runs of cells in that cell's colour. After every touch it checks whether the board is
 * solved. When it is, it saves a score, updates the best score and the pack's star total, and
 * offers the next level or a replay. Cell colour is kept on each button as well as drawn, and the
 * solve check reads only those stored colours.
 */
package pl.torvitec.uorurojikku;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.torvitec.activities.ActivityWithLoader;
import pl.torvitec.activities.TorvitecActivity;
import pl.torvitec.database.services.impl.LocalModelService;
import pl.torvitec.uorurojikku.logic.Board;
import pl.torvitec.uorurojikku.logic.Field;
import pl.torvitec.uorurojikku.logic.FieldType;
import pl.torvitec.uorurojikku.logic.Pack;
import pl.torvitec.uorurojikku.logic.Score;
import pl.torvitec.uorurojikku.logic.UorurojikkuConfig;

/**
 * Activity that shows and plays one board; its loader hands the loaded Board to onDataLoaded.
 */
public class MainActivity extends TorvitecActivity<Board> {
    /**
     * Grid of cell buttons indexed [x][y], so the first index is the column and the second is the
     * row within it.
     */
    BoardFieldButton[][] boardFields;
    /**
     * The board's numbered cells; a cell's position in this list picks its colour from colors.
     */
    List<Field> fields;
    int size;
    int screenWidth;
    int noSelectionColor;
    /**
     * Palette for numbered cells, filled by setColors; a board with more than 19 numbered cells
     * would index past the end.
     */
    int[] colors = new int[19];
    /**
     * The numbered cell the player has picked, or null when none is picked.
     */
    BoardFieldButton selectedButton = null;
    /**
     * Static move counter, reset when a board loads and by refreshBoard.
     */
    static long count = 0;
    static TextView currentMoves;
    /**
     * Static, so the touch handlers in initializeBoardFields reach this field, not the
     * onDataLoaded parameter of the same name.
     */
    static Board board;
    UorurojikkuConfig config;
    static Pack pack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for the whole game.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Tracker t = ((UorurojikkuApp) getApplication()).getTracker(
                UorurojikkuApp.TrackerName.APP_TRACKER);
        t.setScreenName("Game (Uorurojikku)");
        t.send(new HitBuilders.AppViewBuilder().build());

        // Both ids default to 1 when the starting intent lacks them.
        final long level = getIntent().getLongExtra("level", 1);
        final long packageId = getIntent().getLongExtra("packageId", 1);
        // Static fields outlive the activity, so they are cleared before loading; onDataLoaded
        // then finishes the activity if either load fails.
        board = null;
        pack = null;
        config = new UorurojikkuConfig(this);
        loadInBackground(new ActivityWithLoader.Task<Board>() {
            @Override
            public Board doTask() {
                LocalModelService<Board> boardLocalModelService = new LocalModelService<Board>(Board.class, getApplicationContext(), config);
                LocalModelService<Pack> packLocalModelService = new LocalModelService<Pack>(Pack.class, getApplicationContext(), config);
                // Runs off the UI thread; pack and board are written to the static fields and the
                // board is also returned to onDataLoaded.
                pack = packLocalModelService.get(packageId, 0);
                board = boardLocalModelService.get(level, 1);
                return board;
            }
        });
    }

    @Override
    public void onDataLoaded(final Board board) {
        super.onDataLoaded(board);
        // A fresh board starts at zero moves and shows that count.
        count = 0;
        currentMoves = (TextView) findViewById(R.id.current_moves);
        currentMoves.setText(count + "");
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        ImageView packHeader = (ImageView) findViewById(R.id.pack_header);
        TextView levelTextView = (TextView) findViewById(R.id.level);
        // The palette must be filled and noSelectionColor set before initializeBoardFields, which
        // copies both into the buttons.
        setColors();
        // Transparent marks an uncoloured cell; palette colours are parsed from #RRGGBB and are
        // therefore opaque, so they never equal it.
        noSelectionColor = getResources().getColor(android.R.color.transparent);

        // Without both the board and its pack nothing can be drawn, so the activity closes.
        if (board != null && pack != null) {
            mainLayout.setBackgroundColor(Color.parseColor(pack.getBackgroundColor()));
            packHeader.setImageDrawable(getResources().getDrawable(ImagesProvider.getPackHeaderId(pack.getPk())));
            levelTextView.setText(getString(R.string.level) + " " + board.getSequenceId());
            if (board.isDone()) {
                TextView bestMoves = (TextView) findViewById(R.id.best_moves);
                // The best-moves line is filled only for boards marked done; otherwise it keeps
                // its layout text.
                bestMoves.setText(getString(R.string.best_moves) + " " + board.getBestScore().getMoves());
            }
            fields = board.getFields();
            size = board.getWidth();

            // Needs fields and size set just above.
            initializeBoardFields(fields, size);
            RelativeLayout firstHeader = (RelativeLayout) findViewById(R.id.first_header);
            TableLayout secondHeader = (TableLayout) findViewById(R.id.second_header);
            RelativeLayout firstColumn = (RelativeLayout) findViewById(R.id.column_table);
            AdView adView = (AdView) findViewById(R.id.ad);
            // measure(0, 0) uses an unspecified spec, so each view reports its natural size before
            // layout has run.
            firstHeader.measure(0, 0);
            secondHeader.measure(0, 0);
            firstColumn.measure(0, 0);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.measure(0, 0);
            Display display = getWindowManager().getDefaultDisplay();
            // Height left for the grid after removing the first header, the column view and the ad
            // from the display height.
            int height = display.getHeight() - firstHeader.getMeasuredHeight() - firstColumn.getMeasuredHeight() - adView.getMeasuredHeight();
            // The grid side is the smaller of width minus both horizontal margins and the free
            // height, so the square board fits both ways.
            screenWidth = (int) Math.min(display.getWidth() - getResources().getDimension(R.dimen.activity_horizontal_margin) * 2, height);
            Drawable fieldBackground = getResources().getDrawable(R.drawable.no_selection);
            Drawable valueBackground = getResources().getDrawable(R.drawable.selected_value);
            final TableLayout gamePanel = (TableLayout) findViewById(R.id.game_panel);
            for (int i = 0; i < size; i++) {
                final TableRow tableRow = new TableRow(this);
                tableRow.setGravity(Gravity.CENTER);
                gamePanel.addView(tableRow);

                for (int j = 0; j < size; j++) {
                    // Rows come from the outer loop i and columns from j, so row i holds cells
                    // boardFields[0..size-1][i].
                    BoardFieldButton button = boardFields[j][i];
                    final RelativeLayout relativeLayout = new RelativeLayout(this);
                    // Numbered cells sit on the selected_value drawable and all others on
                    // no_selection; the drawable shows around the button's margin.
                    if (button.getField().getType().equals(FieldType.VALUE)) {
                        relativeLayout.setBackgroundDrawable(valueBackground);
                    } else {
                        relativeLayout.setBackgroundDrawable(fieldBackground);
                    }
                    relativeLayout.addView(button);
                    tableRow.addView(relativeLayout);
                    // Params are read after addView, so they are the ones the parent
                    // RelativeLayout gave the button.
                    ViewGroup.MarginLayoutParams layoutParamsButton = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
                    // Each button gets an equal share of the side less 4 px. For a side of 600 and
                    // size 6 that is 96 px.
                    layoutParamsButton.height = screenWidth / size - 4;
                    layoutParamsButton.width = screenWidth / size - 4;
                    // The 1 px margins plus a 96 px button make a 98 px footprint; selection in
                    // the touch handler keeps that total.
                    layoutParamsButton.setMargins(1, 1, 1, 1);
                    button.setLayoutParams(layoutParamsButton);
                    ViewGroup.MarginLayoutParams relativeLayoutParams = (ViewGroup.MarginLayoutParams) relativeLayout.getLayoutParams();
                    relativeLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    relativeLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    relativeLayoutParams.setMargins(1, 1, 1, 1);
                    relativeLayout.setLayoutParams(relativeLayoutParams);
                }
            }
        } else {
            // Missing board or pack ends the activity, returning to the previous screen.
            finish();
        }
    }

    @Override
    public void onStartLoading() {
        super.onStartLoading();
        // The loading layout is shown while the background task runs; onStopLoading swaps in the
        // game layout that onDataLoaded looks up.
        setContentView(R.layout.loading_layout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStopLoading() {
        super.onStopLoading();
        // Must happen before onDataLoaded's findViewById calls, which expect views from
        // activity_main.
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a size x size grid of uncoloured placeholder cells, attaches the shared touch logic
     * to each, and then overlays the numbered cells from fields with their value, colour and
     * Field.
     */
    private void initializeBoardFields(final List<Field> fields, final int size) {
        boardFields = new BoardFieldButton[size][size];
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                boardFields[i][j] = new BoardFieldButton(this);
                boardFields[i][j].setColor(noSelectionColor);
                // Every cell first gets its own EMPTY Field with its coordinates; the later loop
                // replaces the Field of numbered cells.
                Field field = new Field();
                field.setX(i);
                field.setY(j);
                field.setType(FieldType.EMPTY);
                boardFields[i][j].setField(field);
                boardFields[i][j].setBackgroundColor(noSelectionColor);
                // Text shrinks with grid size by integer division: size 5 gives 32, size 6 gives
                // 26.
                boardFields[i][j].setTextSize(160 / size);
                boardFields[i][j].setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
                boardFields[i][j].setTextColor(getResources().getColor(android.R.color.white));
                // One handler per cell, sharing selectedButton, boardFields and count. A numbered
                // cell toggles selection; any other cell is painted, erased or left alone
                // depending on the selection; the solve check then runs.
                boardFields[i][j].setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean handled = false;
                        final BoardFieldButton button = (BoardFieldButton) v;

                        // Only the initial press acts, so a drag or release does not repeat a
                        // move.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (button.getField() != null && button.getField().getType().equals(FieldType.VALUE)) {
                                // Picking a different numbered cell moves the selection; picking
                                // the selected cell again clears it.
                                if (selectedButton != button) {
                                    if (selectedButton != null) {
                                        ViewGroup.MarginLayoutParams layoutParamsSelectedButton = (ViewGroup.MarginLayoutParams) selectedButton.getLayoutParams();
                                        // The old selection grows back by 6 px and regains 1 px
                                        // margins.
                                        layoutParamsSelectedButton.height += 6;
                                        layoutParamsSelectedButton.width += 6;
                                        layoutParamsSelectedButton.setMargins(1, 1, 1, 1);
                                        selectedButton.setLayoutParams(layoutParamsSelectedButton);
                                    }
                                    ViewGroup.MarginLayoutParams layoutParamsButton = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
                                    layoutParamsButton.height -= 6;
                                    layoutParamsButton.width -= 6;
                                    // The selected button shrinks by 6 px but gains 3 px of margin
                                    // per side, so its footprint stays equal: 90 + 8 equals 96 +
                                    // 2, letting the background drawable show as a frame.
                                    layoutParamsButton.setMargins(4, 4, 4, 4);
                                    button.setLayoutParams(layoutParamsButton);
                                    selectedButton = button;
                                } else {
                                    // Undoes the shrink from selection in the same way as above.
                                    ViewGroup.MarginLayoutParams layoutParamsButton = (ViewGroup.MarginLayoutParams) selectedButton.getLayoutParams();
                                    layoutParamsButton.height += 6;
                                    layoutParamsButton.width += 6;
                                    layoutParamsButton.setMargins(1, 1, 1, 1);
                                    selectedButton.setLayoutParams(layoutParamsButton);
                                    selectedButton = null;
                                }
                            } else {
                                // animation doubles as the flag for a real move: only then do
                                // cells change and the counter rise.
                                boolean animation = false;
                                final int color;

                                // A move is allowed when a numbered cell is picked and this cell
                                // lies in its row or column with no numbered cell between them.
                                if (checkIfAbleToColor(button)) {
                                    // Tapping a cell already in the picked colour erases it;
                                    // otherwise the run is painted in that colour.
                                    if (button.getColor() == selectedButton.getColor()) {
                                        color = noSelectionColor;
                                    } else {
                                        color = selectedButton.getColor();
                                    }
                                    animation = true;
                                } else {
                                    // With nothing picked, tapping a coloured cell erases just
                                    // that cell and counts as a move; tapping an empty cell does
                                    // nothing.
                                    if (selectedButton == null) {
                                        if (button.getColor() != noSelectionColor) {
                                            animation = true;
                                        }
                                        color = noSelectionColor;
                                    } else {
                                        // A picked cell that is out of line or blocked leaves the
                                        // tapped cell's colour as it is and counts no move.
                                        color = button.getColor();
                                    }
                                }
                                if (animation) {
                                    // Painting mode when the target colour is real, erase mode
                                    // when it is transparent; with no selection the list holds
                                    // only the tapped cell.
                                    List<BoardFieldButton> buttonsToColor = getFieldsToColor(button, selectedButton, color != noSelectionColor);

                                    final boolean showAnimation;
                                    final int currentapiVersion = Build.VERSION.SDK_INT;
                                    // ValueAnimator and ArgbEvaluator are used only on API level
                                    // 11 and up; older devices get the colour at once.
                                    if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB) {
                                        showAnimation = true;
                                    } else {
                                        showAnimation = false;
                                    }
                                    for (final BoardFieldButton boardFieldButton : buttonsToColor) {
                                        if (showAnimation) {
                                            // Fades the drawn colour from the cell's stored colour
                                            // to the target colour.
                                            final ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(),
                                                    boardFieldButton.getColor(), color);
                                            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                                                @Override
                                                public void onAnimationUpdate(ValueAnimator animator) {
                                                    boardFieldButton.setBackgroundColor((Integer) animator.getAnimatedValue());
                                                }
                                            });
                                            colorAnimation.start();
                                        } else {
                                            boardFieldButton.setBackgroundColor(color);
                                        }
                                        // The stored colour is set at once, before any fade ends,
                                        // so the solve check below sees the new state.
                                        boardFieldButton.setColor(color);
                                    }
                                    // One move per touch, however many cells change; painting
                                    // three cells in one tap adds 1.
                                    currentMoves.setText((++count) + "");
                                }
                                button.setColor(color);
                            }

                            // Runs after every press, including selection taps and taps that
                            // changed nothing.
                            if (checkIfBoardIsCompleted()) {
                                LocalModelService<Score> scoreLocalModelService = new LocalModelService<Score>(Score.class, getBaseContext(), config);
                                LocalModelService<Board> boardLocalModelService = new LocalModelService<Board>(Board.class, getBaseContext(), config);
                                // Best score and star count are read before this result is added,
                                // for comparison afterwards.
                                Score currentBest = board.getBestScore();
                                int currentStars = board.getStars();
                                Score score = new Score();
                                score.setTimestamp(new Date());
                                score.setMoves(count);
                                board.getScores().add(score);
                                // A new best is stored on the first finish or when fewer moves
                                // were used; a tie keeps the older score.
                                if (currentBest == null || count < currentBest.getMoves()) {
                                    board.setBestScore(score);
                                }
                                // The score is saved before the board that now lists it; an
                                // IOException is printed and play goes on.
                                try {
                                    scoreLocalModelService.save(score);
                                    boardLocalModelService.save(board);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // Only stars gained beyond the earlier result go to the pack.
                                // Having 1 star before and 2 now adds 1; a lower result adds
                                // nothing.
                                int moreStars = 0;
                                // Is it the first score? Then more stars are equal to stars.
                                if (currentBest != null) {
                                    if (currentStars < board.getStars()) {
                                        moreStars = board.getStars() - currentStars;
                                    }
                                } else {
                                    moreStars = board.getStars();
                                }
                                if (moreStars > 0) {
                                    pack.setTotalStars(pack.getTotalStars() + moreStars);
                                    LocalModelService<Pack> packLocalModelService = new LocalModelService<Pack>(Pack.class, getApplicationContext(), config);
                                    try {
                                        packLocalModelService.save(pack);
                                    } catch (IOException e) {
                                    }
                                }
                                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                LayoutInflater inflater = getLayoutInflater();
                                View alertLayout = inflater.inflate(R.layout.alert_after_game, null);
                                final TextView result = (TextView) alertLayout.findViewById(R.id.result);
                                result.setText(getString(R.string.result) + ' ' + count);
                                // The third star is shown only together with the second.
                                if (board.isSecondStar()) {
                                    ImageView secondStar = (ImageView) alertLayout.findViewById(R.id.second_star);
                                    secondStar.setImageResource(R.drawable.ic_star_active);
                                    if (board.isThirdStar()) {
                                        ((ImageView) alertLayout.findViewById(R.id.third_star)).setImageResource(R.drawable.ic_star_active);
                                    }
                                }
                                builder.setView(alertLayout);

                                // Uses the level id from the intent. Levels 24 and 26 offer the
                                // next level, while levels 25 and 50 offer only the way back to
                                // level selection.
                                if (getIntent().getLongExtra("level", 1) % 25 != 0) {
                                    builder.setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(getBaseContext(), MainActivity.class);
                                            // The next level is the current id plus 1, in the pack
                                            // that was loaded.
                                            intent.putExtra("level", getIntent().getLongExtra("level", 1) + 1);
                                            intent.putExtra("packageId", pack.getPk());
                                            // finish runs before the new activity starts, so the
                                            // finished board is not left on the back stack.
                                            finish();
                                            startActivity(intent);
                                        }
                                    });
                                } else {
                                    builder.setPositiveButton(R.string.go_levels, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                                }

                                // Replay opens a new activity for the same ids, so the board and
                                // pack are loaded again from storage.
                                builder.setNegativeButton(R.string.repeat, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(getBaseContext(), MainActivity.class);
                                        intent.putExtra("level", getIntent().getLongExtra("level", 1));
                                        intent.putExtra("packageId", getIntent().getLongExtra("packageId", 1));
                                        finish();
                                        startActivity(intent);
                                    }
                                });
                                builder.show();
                            }
                            // A press is consumed on every cell; other actions return false.
                            handled = true;
                        }
                        return handled;
                    }
                });
            }
        }

        // Numbered cell i gets colors[i] as both stored and drawn colour, and shows its value as
        // text.
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);

            int x = field.getX();
            int y = field.getY();

            boardFields[x][y].setColor(colors[i]);
            boardFields[x][y].setField(field);
            boardFields[x][y].setText("" + field.getValue());
            boardFields[x][y].setBackgroundColor(colors[i]);
            boardFields[x][y].setPadding(0, 0, 0, 0);
        }
    }

    /**
     * True only when a cell is picked, the button shares its column or row, and no numbered cell
     * lies strictly between them. Coloured empty cells do not block.
     */
    private boolean checkIfAbleToColor(BoardFieldButton button) {
        boolean able = false;
        if (selectedButton != null) {
            // Same column. For a pick at (2,1) and a tap at (2,4), cells (2,2) and (2,3) are
            // checked.
            if (selectedButton.getField().getX() == button.getField().getX()) {
                int x = selectedButton.getField().getX();
                int start = Math.min(selectedButton.getField().getY(), button.getField().getY());
                int end = Math.max(selectedButton.getField().getY(), button.getField().getY());

                // The range excludes both ends, so adjacent cells always pass.
                for (int i = start + 1; i < end; i++) {
                    if (boardFields[x][i].getField().getType().equals(FieldType.VALUE)) {
                        return able;
                    }
                }
                able = true;
            } else if (selectedButton.getField().getY() == button.getField().getY()) {
                int y = selectedButton.getField().getY();
                int start = Math.min(selectedButton.getField().getX(), button.getField().getX());
                int end = Math.max(selectedButton.getField().getX(), button.getField().getX());
                for (int i = start + 1; i < end; i++) {
                    if (boardFields[i][y].getField().getType().equals(FieldType.VALUE)) {
                        return able;
                    }
                }
                able = true;
            }
        }
        return able;
    }

    /**
     * Solved means no cell is still transparent and each numbered cell sees exactly its value in
     * cells of its own colour. Those cells are counted as unbroken runs in the four directions
     * from the numbered cell.
     */
    private boolean checkIfBoardIsCompleted() {
        boolean completed = false;
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                // Any uncoloured cell ends the check at once.
                if (boardFields[i][j].getColor() == noSelectionColor) {
                    return completed;
                }
            }
        }

        // Relies on fields[i] having colors[i], as set in initializeBoardFields and refreshBoard.
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            int counter = 0;

            int x = field.getX();
            int y = field.getY();

            // Each run stops at the first cell of another colour. A value 3 at (2,2) with its
            // colour at (3,2), (4,2) and (2,1) counts 2 + 1 = 3 and passes.
            for (int j = x + 1; j < size; j++) {
                if (boardFields[j][y].getColor() == colors[i]) {
                    counter++;
                } else {
                    break;
                }
            }
            for (int j = x - 1; j >= 0; j--) {
                if (boardFields[j][y].getColor() == colors[i]) {
                    counter++;
                } else {
                    break;
                }
            }
            for (int j = y + 1; j < size; j++) {
                if (boardFields[x][j].getColor() == colors[i]) {
                    counter++;
                } else {
                    break;
                }
            }
            for (int j = y - 1; j >= 0; j--) {
                if (boardFields[x][j].getColor() == colors[i]) {
                    counter++;
                } else {
                    break;
                }
            }

            // A count above or below the value means not solved.
            if (field.getValue() != counter) {
                return completed;
            }
        }

        completed = true;
        return completed;
    }

    /**
     * Lists the cells a move changes. In painting mode it returns cells from next to the numbered
     * cell up to and including the target. In erase mode it returns cells of the numbered cell's
     * colour from the target to the far edge, on the side away from the numbered cell. With no
     * numbered cell it returns just the target.
     */
    private List<BoardFieldButton> getFieldsToColor(BoardFieldButton buttonToColor, BoardFieldButton valueButton, boolean color) {
        List<BoardFieldButton> buttonsToColor = new ArrayList<BoardFieldButton>();

        if (valueButton != null) {
            int valueButtonX = valueButton.getField().getX();
            int valueButtonY = valueButton.getField().getY();
            int buttonToColorX = buttonToColor.getField().getX();
            int buttonToColorY = buttonToColor.getField().getY();

            // Painting overwrites every cell in the span, even cells holding another colour.
            if (color) {
                if (buttonToColorX == valueButtonX) {
                    if (buttonToColorY > valueButtonY) {
                        for (int i = valueButtonY + 1; i <= buttonToColorY; i++) {
                            buttonsToColor.add(boardFields[buttonToColorX][i]);
                        }
                    } else if (buttonToColorY < valueButtonY) {
                        // Target before the numbered cell: from the target up to, but not
                        // including, the numbered cell.
                        for (int i = buttonToColorY; i < valueButtonY; i++) {
                            buttonsToColor.add(boardFields[buttonToColorX][i]);
                        }
                    }
                } else if (buttonToColorY == valueButtonY) {
                    if (buttonToColorX > valueButtonX) {
                        for (int i = valueButtonX + 1; i <= buttonToColorX; i++) {
                            buttonsToColor.add(boardFields[i][buttonToColorY]);
                        }
                    } else if (buttonToColorX < valueButtonX) {
                        for (int i = buttonToColorX; i < valueButtonX; i++) {
                            buttonsToColor.add(boardFields[i][buttonToColorY]);
                        }
                    }
                }
            } else {
                // Erase mode. For a numbered cell at (0,1), a target at (0,3) and size 5, cells
                // (0,4) and (0,3) are checked, and each one in the numbered cell's colour is
                // listed.
                if (buttonToColorX == valueButtonX) {
                    if (buttonToColorY > valueButtonY) {
                        // The scan ignores gaps, so matching cells beyond a differently coloured
                        // one are erased too.
                        for (int i = size - 1; i >= buttonToColorY; i--) {
                            if (boardFields[buttonToColorX][i].getColor() == valueButton.getColor()) {
                                buttonsToColor.add(boardFields[buttonToColorX][i]);
                            }
                        }
                    } else if (buttonToColorY < valueButtonY) {
                        // Target before the numbered cell: from the board edge at 0 up to the
                        // target.
                        for (int i = 0; i <= buttonToColorY; i++) {
                            if (boardFields[buttonToColorX][i].getColor() == valueButton.getColor()) {
                                buttonsToColor.add(boardFields[buttonToColorX][i]);
                            }
                        }
                    }
                } else if (buttonToColorY == valueButtonY) {
                    if (buttonToColorX > valueButtonX) {
                        for (int i = size - 1; i >= buttonToColorX; i--) {
                            if (boardFields[i][buttonToColorY].getColor() == valueButton.getColor()) {
                                buttonsToColor.add(boardFields[i][buttonToColorY]);
                            }
                        }
                    } else if (buttonToColorX < valueButtonX) {
                        for (int i = 0; i <= buttonToColorX; i++) {
                            if (boardFields[i][buttonToColorY].getColor() == valueButton.getColor()) {
                                buttonsToColor.add(boardFields[i][buttonToColorY]);
                            }
                        }
                    }
                }
            }
        } else {
            // A null valueButton happens only when no cell is picked, the erase-one-cell case.
            buttonsToColor.add(buttonToColor);
        }
        return buttonsToColor;
    }

    /**
     * Resets the board to its start: all cells transparent, numbered cells back to their colours,
     * selection cleared and moves zeroed. The View parameter is unused; the signature fits a
     * layout onClick handler.
     */
    public void refreshBoard(View view) {
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                boardFields[i][j].setColor(noSelectionColor);
                boardFields[i][j].setBackgroundColor(noSelectionColor);
            }
        }
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);

            int x = field.getX();
            int y = field.getY();

            boardFields[x][y].setColor(colors[i]);
            boardFields[x][y].setBackgroundColor(colors[i]);
        }
        // Undoes the selection shrink so the cell footprint matches the others again.
        if (selectedButton != null) {
            ViewGroup.MarginLayoutParams layoutParamsSelectedButton = (ViewGroup.MarginLayoutParams) selectedButton.getLayoutParams();
            layoutParamsSelectedButton.height += 6;
            layoutParamsSelectedButton.width += 6;
            layoutParamsSelectedButton.setMargins(1, 1, 1, 1);
            selectedButton.setLayoutParams(layoutParamsSelectedButton);
            selectedButton = null;
        }
        count = 0;
        currentMoves.setText("" + count);
    }

    /**
     * Closes the game, returning to whatever screen started it.
     */
    public void levelSelection(View view) {
        finish();
    }

    /**
     * Fills all 19 palette slots. The indices are set out of order, so neighbouring indices get
     * hues from different parts of the list, for example index 0 red and index 1 lime.
     */
    private void setColors() {
        colors[0] = Color.parseColor("#EF5350");
        colors[11] = Color.parseColor("#EC407A");
        colors[9] = Color.parseColor("#AB47BC");
        colors[8] = Color.parseColor("#7E57C2");
        colors[15] = Color.parseColor("#5C6BC0");
        colors[5] = Color.parseColor("#42A5F5");
        colors[13] = Color.parseColor("#29B6F6");
        colors[7] = Color.parseColor("#26C6DA");
        colors[17] = Color.parseColor("#26A69A");
        colors[6] = Color.parseColor("#66BB6A");
        colors[10] = Color.parseColor("#9CCC65");
        colors[1] = Color.parseColor("#D4E157");
        colors[12] = Color.parseColor("#FFEE58");
        colors[2] = Color.parseColor("#FFCA28");
        colors[18] = Color.parseColor("#FFA726");
        colors[4] = Color.parseColor("#FF7043");
        colors[16] = Color.parseColor("#8D6E63");
        colors[3] = Color.parseColor("#BDBDBD");
        colors[14] = Color.parseColor("#78909C");
    }
}
