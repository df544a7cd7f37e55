package es.no2.shinobit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.FakeGl;
import stubs.ShadowEngine;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startBootsTheEngineAndDrivesTheRenderer() {
        ShadowEngine.clear();
        NativeLib.force_orientation(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GL10 gl = FakeGl.drawSurface(activity.getGLView(), 800, 480, 2);

        assertEquals(Arrays.asList("bootstrap", "resume", "init", "resize 800 480", "frame", "frame"), ShadowEngine.calls());
        assertSame(gl, NativeLib.glContext);
        assertSame(activity, NativeLib.app);
        assertSame(NativeLib.absoluteLayout, activity.getGLView().getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        NativeLib.force_orientation(false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void lifecycleReachesTheEngine() {
        ActivityController<MainActivity> controller = Harness.start();
        ShadowEngine.clear();
        controller.pause();
        controller.resume();
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("pause", "resume", "pause", "destroy"), ShadowEngine.calls());
    }

    @Test
    public void adsShowTheBannerAndHandTheFullScreenCommandBack() throws Exception {
        MainActivity activity = Harness.start().get();
        NativeLib.show_banner();
        Harness.settle(activity);
        assertTrue(activity.ads.isBannerShown());
        NativeLib.hide_banner();
        Harness.settle(activity);
        assertFalse(activity.ads.isBannerShown());

        NativeLib.showFullScreen(7);
        NativeLib.preloadFullScreen();
        NativeLib.showFullScreen(8);
        Harness.settle(activity);
        assertTrue(ShadowEngine.calls().contains("sendCommand 7 0 "));
        assertTrue(ShadowEngine.calls().contains("sendCommand 8 1 "));
    }

    @Test
    public void statsReachTheAnalytics() throws Exception {
        MainActivity activity = Harness.start().get();
        NativeLib.stats_pageview("menu");
        NativeLib.stats_log_event("level won");
        Harness.settle(activity);
        assertEquals(Arrays.asList("pageview menu", "event level won"), activity.analytics.reports());
    }
}
