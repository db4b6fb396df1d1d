/*
 * Shows every pack as a horizontally scrolling page. An unlocked pack shows its star progress and
 * opens its boards when tapped. A locked pack shows its cost and can be bought with spare stars.
 * Loading follows the same loader hooks as the boards screen: a splash layout while the list
 * loads, then the packages layout, which onDataLoaded fills. On first launch it also starts the
 * tutorial.
 */
package pl.torvitec.uorurojikku;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.List;

import pl.torvitec.activities.ActivityWithLoader;
import pl.torvitec.activities.TorvitecActivity;
import pl.torvitec.database.services.impl.LocalModelService;
import pl.torvitec.uorurojikku.logic.Pack;
import pl.torvitec.uorurojikku.logic.UorurojikkuConfig;

public class PackagesActivity extends TorvitecActivity<List<Pack>> {
    /**
     * Spare stars: earned stars of unlocked packs minus their costs. It is static, so the value
     * survives a new instance. Click listeners read and spend it after onDataLoaded has finished
     * its loop.
     */
    static int availablePoints = 0;
    public final static String FIRST_RUN = "firstRun";
    private LocalModelService<Pack> modelService = null;

    @Override
    public void onStartLoading() {
        super.onStartLoading();
        setContentView(R.layout.splash_layout);
    }

    @Override
    public void onStopLoading() {
        super.onStopLoading();
        setContentView(R.layout.activity_packages);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restore preferences
        SharedPreferences prefs = getSharedPreferences("pl.torvitec.uorurojikku", MODE_PRIVATE);
        // The flag is written before the tutorial starts, so the tutorial opens only on the very
        // first launch. commit writes it synchronously.
        if(prefs.getBoolean(FIRST_RUN, true)) {
            prefs.edit().putBoolean(FIRST_RUN, false).commit();
            Intent intent = new Intent(this, TutorialActivity.class);
            startActivity(intent);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Kept as a field because the load tasks and the unlock click handler share one service
        // for reading and saving packs.
        modelService = new LocalModelService<>(Pack.class, this,
                new UorurojikkuConfig(this));
        Tracker t = ((UorurojikkuApp) getApplication()).getTracker(UorurojikkuApp.TrackerName.APP_TRACKER);
        t.setScreenName("Packages (Uorurojikku)");
        t.send(new HitBuilders.AppViewBuilder().build());

        loadInBackground(new ActivityWithLoader.Task<List<Pack>>() {

            @Override
            public List<Pack> doTask() {
                return modelService.get(1, null);
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        loadInBackground(new ActivityWithLoader.Task<List<Pack>>() {

            @Override
            public List<Pack> doTask() {
                return modelService.get(1, null);
            }
        });
    }

    @Override
	protected void onStart() {
		super.onStart();

		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_packages, menu);
        return true;
    }
   
	@Override
	protected void onStop() {
		super.onStop();
		
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDataLoaded(List<Pack> packs) {
        super.onDataLoaded(packs);
        Display display = getWindowManager().getDefaultDisplay();
        final int screenWidth = display.getWidth();
        LinearLayout packages = (LinearLayout)findViewById(R.id.packages);
        packages.removeAllViews();
        final TextView totalPointsView = (TextView) findViewById(R.id.total_points);
        final TextView availablePointsView = (TextView) findViewById(R.id.available_points);
        int totalPoints = 0;
        int usedPoints = 0;
        int scrollTo = 0;
        // The 1-based loop index is used as the pack id for images and for BoardsActivity, so pack
        // ids are taken to match list order.
        for (int i = 1; i <= packs.size(); i++) {
            final Pack pack = packs.get(i-1);
            final long packageId = i;
            final RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.fragment_package, null);

            layout.setBackgroundDrawable(getResources().getDrawable(ImagesProvider.getBackgroundId(i)));
            final ImageView icon = (ImageView)layout.findViewById(R.id.icon);
            final TextView progress = (TextView)layout.findViewById(R.id.pack_progress);
            if (pack.isUnlocked()) {
                icon.setBackgroundDrawable(getResources().getDrawable(ImagesProvider.getPackIcon(packageId)));
                // 75 equals three stars on each of the 25 boards that the boards grid shows.
                progress.setText(pack.getTotalStars()+"/75");
                totalPoints+=pack.getTotalStars();
                usedPoints +=pack.getCost();
            } else {
                icon.setBackgroundDrawable(getResources().getDrawable(ImagesProvider.getPackIconLocked(i)));
                progress.setText(pack.getCost() + " " + getResources().getText(R.string.stars).toString());
            }

            // Recomputed on every pass, so the scroll check below sees the balance from unlocked
            // packs up to this one.
            availablePoints = totalPoints - usedPoints;

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pack.isUnlocked()) {
                        Intent intent = new Intent(PackagesActivity.this, BoardsActivity.class);
                        intent.putExtra("packageId", packageId);
                        startActivity(intent);
                    } else {
                        // Runs at tap time, after the loop, so it sees the final balance, lowered
                        // by any earlier unlocks. Example: 30 spare stars and a cost of 20 leave
                        // 10 and unlock the pack. A cost of 40 shows the not-enough-stars dialog
                        // instead.
                        if (availablePoints >= pack.getCost()) {
                            availablePoints -= pack.getCost();
                            Drawable[] layers = new Drawable[2];
                            layers[0] = getResources().getDrawable(ImagesProvider.getPackIconLocked(packageId));
                            layers[1] = getResources().getDrawable(ImagesProvider.getPackIcon(packageId));
                            // Cross-fades from the locked icon to the unlocked one over 1000 ms.
                            // The locked image stays set as the view's background underneath.
                            TransitionDrawable transition = new TransitionDrawable(layers);
                            icon.setImageDrawable(transition);
                            transition.startTransition(1000);
                            progress.setText("0/75");
                            availablePointsView.setText(getResources().getText(R.string.available_stars).toString() + " " + availablePoints);
                            // Once this is set, the same listener opens the pack's boards on the
                            // next tap.
                            pack.setUnlocked(true);
                            try {
                                modelService.save(pack);
                            } catch (IOException e) {
                                //Don't handle exception
                            }
                        } else {
                            new AlertDialog.Builder(PackagesActivity.this).setMessage(getResources().getText(R.string.not_enough_stars)).create().show();
                        }
                    }

                }
            });
            packages.addView(layout);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) packages.getLayoutParams();

            ViewGroup.MarginLayoutParams layoutImageParams = (ViewGroup.MarginLayoutParams)layout.getLayoutParams();
            layoutImageParams.height = layoutParams.height;
            // Each page is the screen width minus 20 pixels, which the scroll offset below also
            // assumes.
            layoutImageParams.width = screenWidth - 20;
            layout.setLayoutParams(layoutImageParams);

            // Remembers the last pack that is unlocked, or that could be bought right now because
            // the pack before it is unlocked. Example: with pack 1 unlocked and 30 spare stars, a
            // locked pack 2 costing 20 sets scrollTo to one page width.
            if (pack.isUnlocked() || (i > 1 && packs.get(i - 2).isUnlocked() &&
                    availablePoints >= packs.get(i - 1).getCost())) {
                scrollTo = ((i - 1)*(screenWidth - 20));
            }
        }
        totalPointsView.setText(getResources().getText(R.string.total_stars).toString() + " " + totalPoints);
        availablePointsView.setText(getResources().getText(R.string.available_stars).toString() + " " + availablePoints);
        final int scrollX = scrollTo;
        final HorizontalScrollView scrollView = (HorizontalScrollView) PackagesActivity.this.findViewById(R.id.packages_scroll);
        // Posting defers the scroll until after the new pages are laid out; before that, the
        // scroll view has no width to scroll into.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(scrollX, 0);
            }
        });
    }
}
