/*
 * Caches GoogleAnalytics trackers for the whole application: getTracker makes the tracker for a
 * TrackerName on the first request and returns that same instance on every later one.
 */
package pl.torvitec.uorurojikku;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Hands out one analytics tracker per tracker name.
 */
public class UorurojikkuApp extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> trackers = new HashMap<>();

    /**
     * Synchronized, so two threads asking at once cannot create two trackers for one name.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!trackers.containsKey(trackerId)) {
            trackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(trackerId.name()));
        }
        return trackers.get(trackerId);
    }
}
