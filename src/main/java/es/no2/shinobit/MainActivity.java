/*
 * Starts the engine behind NativeLib and routes what the platform delivers into it. The renderer's
 * callbacks run on the GL thread and call NativeLib directly. Touches, keys and command results
 * arrive on the UI thread and are copied into Runnables queued through glView, so the engine gets
 * them on the GL thread in the order they came. NativeLib's static fields are the shared state:
 * app, assetManager and absoluteLayout are set in onCreate, glContext by the renderer, and
 * landscape is read back after bootstrap.
 */
package es.no2.shinobit;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import stubs.Ads;
import stubs.Analytics;

/** The program's start: creates the views, the GL surface and its renderer, and joins them to NativeLib. */
public class MainActivity extends Activity implements SensorEventListener {

    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread; it is set
     * first in onCreate, before bootstrap.
     */
    public Handler mHandler;
    private GLSurfaceView glView;
    final Ads ads = new Ads();
    final Analytics analytics = new Analytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler(Looper.getMainLooper());
        // Both are set before bootstrap, so they already hold this activity and its assets while
        // the engine starts.
        NativeLib.app = this;
        NativeLib.assetManager = getAssets();
        // the engine calls force_orientation while it starts
        NativeLib.bootstrap();
        // Must follow bootstrap, since landscape is read only here: after force_orientation(true)
        // the activity asks for landscape, otherwise portrait.
        setRequestedOrientation(NativeLib.landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Kept in NativeLib; the GL view fills it, and edit boxes are later added to the same
        // layout beside it.
        NativeLib.absoluteLayout = new RelativeLayout(this);
        glView = new GLSurfaceView(this);
        glView.setRenderer(new GLSurfaceView.Renderer() {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                // glContext is refreshed before init and again before each resize, so the engine
                // finds the GL10 of the current surface.
                NativeLib.glContext = gl;
                NativeLib.init();
            }

            public void onSurfaceChanged(GL10 gl, int width, int height) {
                NativeLib.glContext = gl;
                NativeLib.resize(width, height);
            }

            public void onDrawFrame(GL10 gl) {
                NativeLib.frame();
            }
        });
        NativeLib.absoluteLayout.addView(glView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(NativeLib.absoluteLayout);
        glView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();
                // Event time is in milliseconds and becomes seconds: 1100 ms is handed on as 1.1.
                double time = event.getEventTime() / 1000.0;
                // A second finger going down or up is folded into plain down or up, so only the
                // pointer at getActionIndex() is reported, not every finger.
                if (action == MotionEvent.ACTION_POINTER_DOWN)
                    action = MotionEvent.ACTION_DOWN;
                else if (action == MotionEvent.ACTION_POINTER_UP)
                    action = MotionEvent.ACTION_UP;
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                    int i = event.getActionIndex();
                    queueTouch(action, event.getPointerId(i), event.getX(i), event.getY(i), time);
                } else {
                    // Moves and cancels carry every pointer, so each is queued on its own with the
                    // same time.
                    for (int i = 0; i < event.getPointerCount(); i++)
                        queueTouch(action, event.getPointerId(i), event.getX(i), event.getY(i), time);
                }
                return true;
            }
        });
        postNotification(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        postNotification(intent);
    }

    /** Hands the engine a notification that started or reached the activity. */
    private void postNotification(Intent intent) {
        // Both extras are required; an intent with only a title is ignored.
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        if (title != null && body != null)
            NativeLib.notificationPost(title, body);
    }

    /** Hands the engine one pointer of a touch on the GL thread; a move or a cancel comes once a pointer. */
    private void queueTouch(final int action, final int id, final float x, final float y, final double time) {
        glView.queueEvent(new Runnable() {
            public void run() {
                // Actions other than these four match no case and are dropped.
                switch (action) {
                case MotionEvent.ACTION_DOWN: NativeLib.touchBegan(id, x, y, time); break;
                case MotionEvent.ACTION_MOVE: NativeLib.touchMoved(id, x, y, time); break;
                case MotionEvent.ACTION_UP: NativeLib.touchEnded(id, x, y, time); break;
                case MotionEvent.ACTION_CANCEL: NativeLib.touchCancelled(id, x, y, time); break;
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        queueKey(true, keyCode, event);
        // Every key is consumed, back included, so the default handling doesn't finish the
        // activity.
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        queueKey(false, keyCode, event);
        return true;
    }

    /** Back and menu reach the engine when pressed; any other key both when pressed and released. */
    private void queueKey(final boolean down, final int keyCode, KeyEvent event) {
        // Read on the UI thread into final locals, so the Runnable carries plain values; 2500 ms
        // becomes 2.5.
        final String chars = event.getCharacters();
        final int unicodeChar = event.getUnicodeChar();
        final double time = event.getEventTime() / 1000.0;
        final boolean alt = event.isAltPressed();
        glView.queueEvent(new Runnable() {
            public void run() {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (down)
                        NativeLib.sendBackKey();
                } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                    if (down)
                        NativeLib.sendMenuKey();
                } else if (down) {
                    NativeLib.sendKeyDown(keyCode, chars, unicodeChar, time, alt);
                } else {
                    NativeLib.sendKeyUp(keyCode, chars, unicodeChar, time, alt);
                }
            }
        });
    }

    /** The video that play_fullscreen_video started has ended: its command gets the result. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode isn't checked: the result goes to whatever mVideoCommand holds now, the
        // command of the latest play_fullscreen_video call.
        sendCommand(NativeLib.mVideoCommand, resultCode);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The engine hears of a pause before the GL view stops its thread, and of a resume before
        // the thread restarts.
        NativeLib.onPause();
        glView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NativeLib.onResume();
        glView.onResume();
    }

    @Override
    protected void onDestroy() {
        NativeLib.onDestroy();
        super.onDestroy();
    }

    public GLSurfaceView getGLView() {
        return glView;
    }

    /** Hands the engine a command's result on the GL thread. */
    public void sendCommand(final int command, final int result) {
        glView.queueEvent(new Runnable() {
            public void run() {
                NativeLib.sendCommand(command, result, "");
            }
        });
    }

    public void onSensorChanged(SensorEvent event) {
        // Unlike touches and keys, the x, y and z values go straight to NativeLib on the thread
        // delivering the sensor event, not through the GL queue.
        NativeLib.accelerometerEvent(event.values[0], event.values[1], event.values[2]);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void showBanner() {
        ads.showBanner();
    }

    public void hideBanner() {
        ads.hideBanner();
    }

    public void preloadFullScreen() {
        ads.preloadFullScreen();
    }

    /** The ad closes before the engine hears of it: 1 when one was shown, 0 when none was loaded. */
    public void showFullScreen(int command) {
        // The answer goes through sendCommand, so the engine gets it on the GL thread; asking
        // before preloadFullScreen yields 0.
        sendCommand(command, ads.showFullScreen() ? 1 : 0);
    }

    public void statsReportPageView(String page) {
        analytics.pageView(page);
    }

    public void statsReportLogEvent(String event) {
        analytics.logEvent(event);
    }
}
