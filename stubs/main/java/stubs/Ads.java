/*
 * Stand-in for the ad service, which can't be had here: a banner that is shown or hidden, and a
 * full-screen ad that is preloaded, then shown and closed at once. It shows nothing and fetches
 * nothing.
 */
package stubs;

import android.util.Log;

public class Ads {

    private static final String TAG = "Ads";

    private boolean bannerShown;
    private boolean fullScreenLoaded;

    public void showBanner() {
        bannerShown = true;
        Log.i(TAG, "banner shown");
    }

    public void hideBanner() {
        bannerShown = false;
        Log.i(TAG, "banner hidden");
    }

    public boolean isBannerShown() {
        return bannerShown;
    }

    public void preloadFullScreen() {
        fullScreenLoaded = true;
        Log.i(TAG, "full-screen ad preloaded");
    }

    /** Shows the preloaded full-screen ad, which closes at once; false when none was preloaded. */
    public boolean showFullScreen() {
        if (!fullScreenLoaded)
            return false;
        fullScreenLoaded = false;
        Log.i(TAG, "full-screen ad shown and closed");
        return true;
    }
}
