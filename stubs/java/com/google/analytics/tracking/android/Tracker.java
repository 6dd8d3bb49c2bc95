/* Stand-in for the Google Analytics v3 SDK: keeps and logs hits; sends nothing. */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final String TAG = "GoogleAnalytics";

    private final String trackingId;
    private final Map<String, String> fields = new HashMap<String, String>();
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public synchronized void set(String key, String value) {
        fields.put(key, value);
    }

    /** Merges the tracker's fields with the hit (the hit's values win), keeps and logs the result. */
    public synchronized void send(Map<String, String> hit) {
        Map<String, String> merged = new HashMap<String, String>(fields);
        if (hit != null) {
            merged.putAll(hit);
        }
        hits.add(Collections.unmodifiableMap(merged));
        Log.i(TAG, "hit for " + trackingId + ": " + merged);
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return Collections.unmodifiableList(new ArrayList<Map<String, String>>(hits));
    }
}
