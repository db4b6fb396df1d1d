/*
 * Shows the boards of one pack as a 5x5 grid of tiles with lock and star marks, and opens a board
 * when its tile is tapped. onCreate and onRestart each start a background load of the pack. The
 * loader's hooks show a loading layout and then the boards layout. onDataLoaded then fills that
 * layout, so findViewById works there only after onStopLoading has set it. The pack id comes from
 * the launching intent and is kept in a static field that the load tasks and tile listeners read.
 */
package pl.torvitec.uorurojikku;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Collections;
import java.util.Comparator;

import pl.torvitec.activities.ActivityWithLoader;
import pl.torvitec.activities.TorvitecActivity;
import pl.torvitec.database.services.impl.LocalModelService;
import pl.torvitec.uorurojikku.logic.Board;
import pl.torvitec.uorurojikku.logic.Pack;
import pl.torvitec.uorurojikku.logic.UorurojikkuConfig;

public class BoardsActivity extends TorvitecActivity<Pack> {
	
    /**
     * Grid side length. Both loops and the tile size formula use it, so the pack needs at least
     * size*size boards or get throws.
     */
    final static int size = 5;
    static long packageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Falls back to pack 1 when the intent carries no id.
        packageId = getIntent().getLongExtra("packageId", 1L);

        Tracker t = ((UorurojikkuApp) getApplication()).getTracker(UorurojikkuApp.TrackerName.APP_TRACKER);
        t.setScreenName("Boards (Uorurojikku)");
        t.send(new HitBuilders.AppViewBuilder().build());

        loadInBackground(new ActivityWithLoader.Task<Pack>() {

            @Override
            public Pack doTask() {
                LocalModelService<Pack> packModelService = new LocalModelService<>(Pack.class, BoardsActivity.this
                        .getApplicationContext(), new UorurojikkuConfig(BoardsActivity.this.getApplicationContext()));

                return packModelService.get(packageId, 2);
            }
        });
    }
    
    @Override
	protected void onStart() {
		super.onStart();

		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
    
    /**
     * Reloads the pack whenever the activity returns from being stopped, so the grid rebuilds from
     * whatever was saved while another screen was on top.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        loadInBackground(new ActivityWithLoader.Task<Pack>() {

            @Override
            public Pack doTask() {
                LocalModelService<Pack> packModelService = new LocalModelService<>(Pack.class, BoardsActivity.this
                        .getApplicationContext(), new UorurojikkuConfig(BoardsActivity.this.getApplicationContext()));

                return packModelService.get(packageId, 2);
            }
        });
    }

    @Override
    public void onStartLoading() {
        super.onStartLoading();
        this.setContentView(R.layout.loading_layout);
    }

    @Override
    public void onStopLoading() {
        super.onStopLoading();
        this.setContentView(R.layout.activity_boards);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_boards, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    
    public void goHome(View view) {
    	
    	// Closes this screen and returns to whatever activity started it.
    	finish();
    }

    @Override
    public void onDataLoaded(final Pack pack) {
        super.onDataLoaded(pack);
        Display display = getWindowManager().getDefaultDisplay();
        final int screenWidth = display.getWidth();


        ImageView background = (ImageView)findViewById(R.id.background);
        // Color.parseColor throws IllegalArgumentException if the pack's color string is not a
        // valid color.
        background.setBackgroundColor(Color.parseColor(pack.getBackgroundColor()));

        ImageView headerPack = (ImageView) findViewById(R.id.header_pack);
        headerPack.setImageDrawable(getResources().getDrawable(ImagesProvider.getPackHeaderId(packageId)));

        TextView totalStars = (TextView)findViewById(R.id.total_points);
        LayoutInflater inflater = getLayoutInflater();
        TableLayout boards = (TableLayout)findViewById(R.id.boards);
        // Clears tiles from an earlier load, since onDataLoaded runs again after every reload.
        boards.removeAllViews();
        Comparator<Board> bySequenceId = new Comparator<Board>() {

            @Override
            public int compare(Board lhs, Board rhs) {
                return lhs.getSequenceId() < rhs.getSequenceId() ? -1 : 1;
            }
        };
        // Sorts the list returned by getBoards in place, so the index lookups below, including the
        // previous-board check, follow sequence order.
        Collections.sort(pack.getBoards(), bySequenceId);
        for (int i = 0; i < size; i+=1) {
            TableRow tableRow = new TableRow(this);
            for (int j = 0; j < size; j+=1) {
                // Fills the grid column by column: row i, column j takes board j*5+i. So the first
                // row shows positions 0, 5, 10, 15 and 20, and row 1, column 2 shows position 11.
                final int listPosition = (j * size) + i;
                final Board board = pack.getBoards().get(listPosition);
                final RelativeLayout boardTile = (RelativeLayout) inflater.inflate(R.layout.button_board_selection, null);
                boardTile.setBackgroundColor(Color.parseColor(pack.getMainColor()));
                ((TextView)boardTile.findViewById(R.id.number)).setText(board.getSequenceId().toString());
                // A board is playable if it is the first one or the one before it in sequence is
                // done. Any other tile keeps the lock and star visibility set by the inflated
                // layout and gets no click listener.
                if (listPosition == 0 || pack.getBoards().get(listPosition - 1).isDone()) {
                    boardTile.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(BoardsActivity.this, MainActivity.class);
                            // MainActivity receives the board's pk as "level" together with the
                            // pack id.
                            intent.putExtra("level", board.getPk());
                            intent.putExtra("packageId", packageId);
                            startActivity(intent);
                        }
                    });

                    ImageView lock = (ImageView) boardTile.findViewById(R.id.lock);
                    lock.setVisibility(View.GONE);

                    LinearLayout stars = (LinearLayout) boardTile.findViewById(R.id.stars);
                    stars.setVisibility(View.VISIBLE);
                    // Only earned stars are swapped to the active drawable; the others keep the
                    // layout's default image.
                    if (board.isDone()) {

                        ImageView firstStar = (ImageView) stars.findViewById(R.id.first_star);
                        ImageView secondStar = (ImageView) stars.findViewById(R.id.second_star);
                        ImageView thirdStar = (ImageView) stars.findViewById(R.id.third_star);
                        if (board.isFirstStar()) {
                            firstStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_small_star_active));
                        }
                        if (board.isSecondStar()) {
                            secondStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_small_star_active));
                        }
                        if (board.isThirdStar()) {
                            thirdStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_small_star_active));
                        }
                    }
                }

                tableRow.addView(boardTile);

                LinearLayout starsLayout = new LinearLayout(this);
                starsLayout.setOrientation(LinearLayout.HORIZONTAL);
                starsLayout.setGravity(Gravity.CENTER_HORIZONTAL);

                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) boards.getLayoutParams();

                // The tile was inflated without a parent, so it only gets layout params once
                // tableRow.addView generates them. That is why this read comes after addView.
                ViewGroup.MarginLayoutParams layoutParamsButtonLayout = (ViewGroup.MarginLayoutParams)boardTile.getLayoutParams();
                // Each tile takes a fifth of the screen width minus 14, which the 7-pixel margins
                // on both sides add back. With a 1080-pixel screen and zero margins, that gives
                // 202 + 14 = 216 per tile, and 5 x 216 = 1080. Height uses the same screen width,
                // so tiles come out nearly square.
                layoutParamsButtonLayout.height = (screenWidth - layoutParams.bottomMargin - layoutParams.topMargin)/size - 14;
                layoutParamsButtonLayout.width = (screenWidth - layoutParams.leftMargin - layoutParams.rightMargin)/size - 14;
                layoutParamsButtonLayout.setMargins(7,7,7,7);
                ViewGroup.MarginLayoutParams layoutParamsButton = (ViewGroup.MarginLayoutParams) boardTile.getLayoutParams();
                layoutParamsButton.width = (screenWidth - layoutParams.leftMargin - layoutParams.rightMargin)/size - 14;
                boardTile.setLayoutParams(layoutParamsButtonLayout);
            }

            boards.addView(tableRow);
        }
        // Prefixes the pack's star total with the localized label.
        totalStars.setText(getResources().getText(R.string.total_stars).toString() + " " + pack.getTotalStars());
    }
}
