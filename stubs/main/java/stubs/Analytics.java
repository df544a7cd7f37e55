/*
 * Stand-in for the analytics service, which can't be had here: page views and events are
 * recorded, in order, and logged; nothing is sent.
 */
package stubs;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Analytics {

    private static final String TAG = "Analytics";

    private final List<String> reports = new ArrayList<String>();

    public void pageView(String page) {
        reports.add("pageview " + page);
        Log.i(TAG, "page view: " + page);
    }

    public void logEvent(String event) {
        reports.add("event " + event);
        Log.i(TAG, "event: " + event);
    }

    public List<String> reports() {
        return reports;
    }
}
