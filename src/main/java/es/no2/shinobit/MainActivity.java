package es.no2.shinobit;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import stubs.Ads;
import stubs.Analytics;

/** The program's start: creates the views, the GL surface and its renderer, and joins them to NativeLib. */
public class MainActivity extends Activity implements SensorEventListener {

    public Handler mHandler;
    private GLSurfaceView glView;
    final Ads ads = new Ads();
    final Analytics analytics = new Analytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler(Looper.getMainLooper());
        NativeLib.app = this;
        NativeLib.assetManager = getAssets();
        // the engine calls force_orientation while it starts
        NativeLib.bootstrap();
        setRequestedOrientation(NativeLib.landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        NativeLib.absoluteLayout = new RelativeLayout(this);
        glView = new GLSurfaceView(this);
        glView.setRenderer(new GLSurfaceView.Renderer() {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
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
    }

    @Override
    protected void onPause() {
        super.onPause();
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
        sendCommand(command, ads.showFullScreen() ? 1 : 0);
    }

    public void statsReportPageView(String page) {
        analytics.pageView(page);
    }

    public void statsReportLogEvent(String event) {
        analytics.logEvent(event);
    }
}
