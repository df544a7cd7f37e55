/*
 * Drives MainActivity through Robolectric's activity controller and checks the exact engine calls
 * its callbacks cause, as the strings ShadowEngine.calls() returns. Each test clears those calls
 * before the part it checks, so setup calls don't count. Work that MainActivity queues to the GL
 * thread is awaited through Harness.settle before asserting, while sensor events, which go to
 * NativeLib directly, are checked right away. A helper builds multi-pointer MotionEvents with ids
 * from 0.
 */
package es.no2.shinobit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.stream.Collectors;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import stubs.FakeGl;
import stubs.ShadowEngine;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startBootsTheEngineAndDrivesTheRenderer() {
        // Cleared before the activity is built, since setup itself runs bootstrap and resume.
        ShadowEngine.clear();
        // Set before the build so onCreate reads landscape after bootstrap and asks for landscape.
        NativeLib.force_orientation(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GL10 gl = FakeGl.drawSurface(activity.getGLView(), 800, 480, 2);

        // setup() resumes the activity before drawSurface creates the surface, so resume precedes
        // init; two frames were drawn.
        assertEquals(Arrays.asList("bootstrap", "resume", "init", "resize 800 480", "frame", "frame"), ShadowEngine.calls());
        assertSame(gl, NativeLib.glContext);
        assertSame(activity, NativeLib.app);
        assertSame(NativeLib.absoluteLayout, activity.getGLView().getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        NativeLib.force_orientation(false);
        // After force_orientation(false) a new activity asks for portrait.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void lifecycleReachesTheEngine() {
        ActivityController<MainActivity> controller = Harness.start();
        // Cleared after start so only the lifecycle calls remain.
        ShadowEngine.clear();
        controller.pause();
        controller.resume();
        controller.pause().stop().destroy();
        // Stopping makes no engine call: pause, resume, pause and destroy are all the engine sees.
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

        // Before preloadFullScreen the ad can't show, so command 7 gets 0; after it, command 8
        // gets 1.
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
        // Reports keep the order the engine asked for them.
        assertEquals(Arrays.asList("pageview menu", "event level won"), activity.analytics.reports());
    }

    /** A touch at time ms whose pointers, with ids from 0, stand at the given x, y pairs. */
    private static void touch(MainActivity activity, int action, long time, float... xy) {
        // Pointers are the x, y pairs in order; an odd last value is dropped by the integer
        // division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The event goes to the GL view's dispatch, reaching the touch listener MainActivity set
        // in onCreate.
        activity.getGLView().dispatchTouchEvent(MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void touchesReachTheEngineOncePerPointer() throws Exception {
        MainActivity activity = Harness.start().get();
        ShadowEngine.clear();
        // Pointer index 1 shifted into the action bits, so POINTER_DOWN or POINTER_UP refers to
        // the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(activity, MotionEvent.ACTION_DOWN, 1000, 10, 20);
        touch(activity, MotionEvent.ACTION_POINTER_DOWN | second, 1100, 10, 20, 30, 40);
        touch(activity, MotionEvent.ACTION_MOVE, 1200, 11, 21, 31, 41);
        touch(activity, MotionEvent.ACTION_POINTER_UP | second, 1300, 11, 21, 31, 41);
        touch(activity, MotionEvent.ACTION_UP, 1400, 11, 21);
        touch(activity, MotionEvent.ACTION_CANCEL, 1500, 1, 2, 3, 4);
        Harness.settle(activity);
        // Pointer down and up report only the finger at the action index, while move and cancel
        // report each pointer; 1100 ms becomes 1.1.
        assertEquals(Arrays.asList("touchBegan 0 10.0 20.0 1.0", "touchBegan 1 30.0 40.0 1.1",
                "touchMoved 0 11.0 21.0 1.2", "touchMoved 1 31.0 41.0 1.2", "touchEnded 1 31.0 41.0 1.3",
                "touchEnded 0 11.0 21.0 1.4", "touchCancelled 0 1.0 2.0 1.5", "touchCancelled 1 3.0 4.0 1.5"),
                ShadowEngine.calls());
    }

    @Test
    public void keysReachTheEngine() throws Exception {
        MainActivity activity = Harness.start().get();
        ShadowEngine.clear();
        // KEYCODE_A goes down with alt held and up without it; back and menu are pressed and
        // released the same way.
        for (int code : new int[] { KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU }) {
            activity.dispatchKeyEvent(new KeyEvent(0, 2000, KeyEvent.ACTION_DOWN, code, 0, KeyEvent.META_ALT_ON));
            activity.dispatchKeyEvent(new KeyEvent(0, 2500, KeyEvent.ACTION_UP, code, 0));
        }
        Harness.settle(activity);
        // Key code 29 with unicode 97; no characters, so null; back and menu report only their
        // press.
        assertEquals(Arrays.asList("sendKeyDown 29 null 97 2.0 true", "sendKeyUp 29 null 97 2.5 false", "sendBackKey", "sendMenuKey"),
                ShadowEngine.calls());
        // Consuming back kept the activity running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void accelerometerReachesTheEngineWhileStarted() throws Exception {
        MainActivity activity = Harness.start().get();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, new float[] { 1, 2, 9.8f }).build();
        ShadowEngine.clear();
        // Listening starts here; the event after stop_accelerometer never reaches the engine, so
        // one call is recorded.
        NativeLib.start_accelerometer();
        shadowOf(sensors).sendSensorEventToListeners(event);
        NativeLib.stop_accelerometer();
        shadowOf(sensors).sendSensorEventToListeners(event);
        // No settle is needed: sensor values reach NativeLib without the GL queue.
        assertEquals(Arrays.asList("accelerometerEvent 1.0 2.0 9.8"), ShadowEngine.calls());
    }

    @Test
    public void videoResultReachesTheEngineAsItsCommand() throws Exception {
        MainActivity activity = Harness.start().get();
        NativeLib.play_fullscreen_video("intro.mp4", 5);
        Harness.settle(activity);
        Intent video = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The result comes back through onActivityResult, which hands it on as command 5 via the
        // GL queue.
        shadowOf(activity).receiveResult(video, Activity.RESULT_OK, null);
        Harness.settle(activity);
        assertTrue(ShadowEngine.calls().contains("sendCommand 5 " + Activity.RESULT_OK + " "));
    }

    @Test
    public void notificationIntentsReachTheEngine() {
        ShadowEngine.clear();
        Intent intent = new Intent().putExtra("title", "Gift").putExtra("body", "Come back");
        // The launching intent's notification reaches the engine during setup.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        controller.newIntent(new Intent().putExtra("title", "Again").putExtra("body", "Still here"));
        // An intent with only a title is ignored, so two notifications are posted.
        controller.newIntent(new Intent().putExtra("title", "No body"));
        assertEquals(Arrays.asList("notificationPost Gift Come back", "notificationPost Again Still here"),
                ShadowEngine.calls().stream().filter(c -> c.startsWith("notificationPost")).collect(Collectors.toList()));
    }
}
