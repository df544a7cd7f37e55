package es.no2.shinobit;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.FakeGl;
import stubs.ShadowEngine;

/** Starts the app for a test as Start does, and waits for what it hands on. */
class Harness {

    /** A started, resumed and visible MainActivity whose GL view has an 800x480 surface and drew a frame. */
    static ActivityController<MainActivity> start() {
        // Cleared so each test sees only the calls made since its own start.
        ShadowEngine.clear();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        FakeGl.drawSurface(controller.get().getGLView(), 800, 480, 1);
        return controller;
    }

    /** Runs what was posted to the UI thread, then waits until the GL thread has run all that was queued before. */
    static void settle(MainActivity activity) throws InterruptedException {
        ShadowLooper.idleMainLooper();
        // The GL queue runs in order, so once this latch opens, everything queued before it has
        // run. Five seconds bounds a stuck thread.
        final CountDownLatch latch = new CountDownLatch(1);
        activity.getGLView().queueEvent(new Runnable() {
            public void run() {
                latch.countDown();
            }
        });
        assertTrue("GL thread stuck", latch.await(5, TimeUnit.SECONDS));
    }
}
