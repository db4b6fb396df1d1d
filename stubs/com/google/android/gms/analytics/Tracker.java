package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for the analytics tracker: play-services-analytics is not served here, so hits are
 * sent nowhere.
 */
public class Tracker {

    Tracker() {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
