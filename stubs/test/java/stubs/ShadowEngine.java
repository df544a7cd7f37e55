/*
 * Stand-in for the native engine (libnativesrc): a Robolectric shadow of NativeLib that answers
 * each of its native methods by recording the call and its arguments, in order, and does nothing
 * else. The rest of NativeLib runs as written.
 */
package stubs;

import es.no2.shinobit.NativeLib;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeLib.class)
public class ShadowEngine {

    /** Each call as its name followed by its arguments, separated by spaces. */
    private static final List<String> calls = new ArrayList<String>();

    private static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name);
        for (Object arg : args)
            call.append(' ').append(arg);
        synchronized (calls) {
            calls.add(call.toString());
        }
    }

    public static List<String> calls() {
        synchronized (calls) {
            return new ArrayList<String>(calls);
        }
    }

    public static void clear() {
        synchronized (calls) {
            calls.clear();
        }
    }

    @Implementation protected static void touchBegan(int id, float x, float y, double time) { record("touchBegan", id, x, y, time); }
    @Implementation protected static void touchMoved(int id, float x, float y, double time) { record("touchMoved", id, x, y, time); }
    @Implementation protected static void touchEnded(int id, float x, float y, double time) { record("touchEnded", id, x, y, time); }
    @Implementation protected static void touchCancelled(int id, float x, float y, double time) { record("touchCancelled", id, x, y, time); }
    @Implementation protected static void init() { record("init"); }
    @Implementation protected static void frame() { record("frame"); }
    @Implementation protected static void pause() { record("pause"); }
    @Implementation protected static void resume() { record("resume"); }
    @Implementation protected static void resize(int width, int height) { record("resize", width, height); }
    @Implementation protected static void destroy() { record("destroy"); }
    @Implementation protected static void bootstrap() { record("bootstrap"); }
    @Implementation protected static void returnTextField(boolean backFromButton) { record("returnTextField", backFromButton); }
    @Implementation protected static void syncTextFieldText(String text) { record("syncTextFieldText", text); }
    @Implementation protected static void sendKeyDown(int keyCode, String keyChars, int unicodeChar, double time, boolean alt) { record("sendKeyDown", keyCode, keyChars, unicodeChar, time, alt); }
    @Implementation protected static void sendKeyUp(int keyCode, String keyChars, int unicodeChar, double time, boolean alt) { record("sendKeyUp", keyCode, keyChars, unicodeChar, time, alt); }
    @Implementation protected static void sendCommand(int command, int result, String text) { record("sendCommand", command, result, text); }
    @Implementation protected static void accelerometerEvent(float x, float y, float z) { record("accelerometerEvent", x, y, z); }
    @Implementation protected static void sendBackKey() { record("sendBackKey"); }
    @Implementation protected static void updateLocation(double lat, double lon) { record("updateLocation", lat, lon); }
    @Implementation protected static void locationError(int code, String error) { record("locationError", code, error); }
    @Implementation protected static void notificationPost(String title, String body) { record("notificationPost", title, body); }
    @Implementation protected static void sendMenuKey() { record("sendMenuKey"); }
}
