/*
 * Checks NativeLib's device-facing services through a MainActivity started by Harness, with
 * Robolectric shadows standing for the player, sound pool, dialogs, sensors, location and started
 * activities. NativeLib calls that post work to the UI thread only show after the test idles the
 * main looper; where the answer then goes on to the engine through the GL queue, Harness.settle
 * waits for both. Engine calls are checked as the strings ShadowEngine.calls() returns, in the
 * order they happened. Some tests reset NativeLib's static state at their end, as it outlives each
 * test.
 */
package es.no2.shinobit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import stubs.ShadowEngine;

/** Music, sounds, alerts, the edit box, battery, location, the device, URLs and videos. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Test
    public void musicPlaysLoopsAndFollowsTheActivity() {
        // the device's decoder: every source is a second long and ready at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<MainActivity> controller = Harness.start();
        NativeLib.play_music("click.wav", true);
        ShadowMediaPlayer player = shadowOf(NativeLib.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(NativeLib.mediaPlayer.isLooping());
        // The volume is applied to the playing player at once and kept, as getMusicVolume returns
        // it.
        NativeLib.setMusicVolume(0.3f);
        assertEquals(0.3f, player.getLeftVolume(), 0f);
        assertEquals(0.3f, NativeLib.getMusicVolume(), 0f);
        // Pausing and resuming the activity pauses and restarts the music with it.
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        controller.resume();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // stop_music releases the player, which then stands in END.
        NativeLib.stop_music();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());

        // A new player is created, yet the 0.3 volume set earlier carries over to it.
        NativeLib.play_music("click.wav", false);
        assertFalse(NativeLib.mediaPlayer.isLooping());
        assertEquals(0.3f, shadowOf(NativeLib.mediaPlayer).getLeftVolume(), 0f);
        controller.pause().stop().destroy();
    }

    @Test
    public void soundsLoadOnFirstPlayAndUnload() {
        Harness.start();
        // Sound volume times play volume: 0.8 x 0.5 = 0.4 in the recorded playback.
        NativeLib.setSoundVolume(0.8f);
        NativeLib.play_sound("click.wav", 0.5f);
        // The shadow's private list of playbacks is read by reflection; it keeps growing as sounds
        // are played.
        List<ShadowSoundPool.Playback> played = ReflectionHelpers.getField(shadowOf(NativeLib.mSoundPool), "playedSounds");
        assertEquals(1, played.size());
        assertEquals(0.4f, played.get(0).leftVolume, 1e-6f);
        // The first play loads the sound and keys it by file name; unload_sound removes the key.
        assertTrue(NativeLib.mSoundPoolMap.containsKey("click.wav"));
        NativeLib.unload_sound("click.wav");
        assertFalse(NativeLib.mSoundPoolMap.containsKey("click.wav"));
        // A missing file plays nothing: the list still holds one playback.
        NativeLib.play_sound("missing.wav", 1);
        assertEquals(1, played.size());
        // Volume put back to 1 so later tests don't start at 0.8.
        NativeLib.setSoundVolume(1);
    }

    @Test
    public void alertButtonsHandTheEngineTheirAnswer() throws Exception {
        MainActivity activity = Harness.start().get();
        // Negative answers 0, positive 1 and neutral 2, all under command 9.
        int[] buttons = { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL };
        for (int button : buttons) {
            NativeLib.show_alert("Quit?", "Progress is saved", 9, "Cancel", "OK", "Other");
            // show_alert posts to the UI thread, so the dialog exists only after the looper runs.
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Quit?", shadowOf(dialog).getTitle().toString());
            assertEquals("Progress is saved", shadowOf(dialog).getMessage().toString());
            dialog.getButton(button).performClick();
            // The click's answer travels to the engine through the GL queue, so both threads must
            // settle before the next round.
            Harness.settle(activity);
        }
        // The trailing space is the empty text argument after each result.
        assertEquals(Arrays.asList("sendCommand 9 0 ", "sendCommand 9 1 ", "sendCommand 9 2 "),
                ShadowEngine.calls().subList(ShadowEngine.calls().size() - 3, ShadowEngine.calls().size()));

        // A null label hides its button; only the cancel label gives a visible button.
        NativeLib.show_alert("Note", "Only cancel", 4, "Close", null, null);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
    }

    /**
     * Edit boxes are EditText children of the same layout that holds the GL view.
     */
    private static List<EditText> editBoxes() {
        List<EditText> boxes = new ArrayList<EditText>();
        for (int i = 0; i < NativeLib.absoluteLayout.getChildCount(); i++)
            if (NativeLib.absoluteLayout.getChildAt(i) instanceof EditText)
                boxes.add((EditText) NativeLib.absoluteLayout.getChildAt(i));
        return boxes;
    }

    @Test
    public void editBoxTypesIntoTheEngine() throws Exception {
        MainActivity activity = Harness.start().get();
        // The second create replaces the first rather than adding to it, so one box remains with
        // the second call's frame, text and red colour.
        NativeLib.create_editbox(5, 6, 100, 30, 16, 0, 0, 0, 1, "old", 1, 1, false);
        NativeLib.create_editbox(10, 20, 200, 40, 16, 1, 0, 0, 1, "abc", 1, 1, false);
        ShadowLooper.idleMainLooper();
        assertEquals(1, editBoxes().size());
        EditText box = editBoxes().get(0);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) box.getLayoutParams();
        assertEquals(Arrays.asList(10, 20, 200, 40), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
        assertEquals("abc", box.getText().toString());
        assertEquals(0xFFFF0000, box.getCurrentTextColor());

        // A change of text and the done action reach the engine as syncTextFieldText with the full
        // text and returnTextField true.
        box.append("d");
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Harness.settle(activity);
        assertTrue(ShadowEngine.calls().containsAll(Arrays.asList("syncTextFieldText abcd", "returnTextField true")));

        // sync_editbox moves and resizes the existing box without making a new one.
        NativeLib.sync_editbox(30, 40, 50, 60, 1);
        ShadowLooper.idleMainLooper();
        params = (RelativeLayout.LayoutParams) box.getLayoutParams();
        assertEquals(Arrays.asList(30, 40, 50, 60), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
        // hide_editbox removes the box from the layout.
        NativeLib.hide_editbox();
        ShadowLooper.idleMainLooper();
        assertTrue(editBoxes().isEmpty());
    }

    private static Intent battery(int level) {
        // Level 45 on a scale of 100 is reported as 0.45.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 310).putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD);
    }

    @Test
    public void batteryIsMonitoredUntilStopped() {
        MainActivity activity = Harness.start().get();
        NativeLib.start_battery_monitoring();
        activity.sendBroadcast(battery(45));
        ShadowLooper.idleMainLooper();
        assertEquals(0.45f, NativeLib.get_battery_level(), 1e-6f);
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, NativeLib.get_battery_status());
        assertEquals(310, NativeLib.get_battery_temperature());
        assertEquals(4100, NativeLib.get_battery_voltage());
        assertEquals(BatteryManager.BATTERY_HEALTH_GOOD, NativeLib.get_battery_health());
        // After stopping, a broadcast at 90 changes nothing: the level stays at 0.45.
        NativeLib.stop_battery_monitoring();
        activity.sendBroadcast(battery(90));
        ShadowLooper.idleMainLooper();
        assertEquals(0.45f, NativeLib.get_battery_level(), 1e-6f);
    }

    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Each fix is stamped with the current time.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static List<String> locationCalls() {
        List<String> calls = new ArrayList<String>();
        for (String call : ShadowEngine.calls())
            if (call.startsWith("updateLocation") || call.startsWith("locationError"))
                calls.add(call.replaceAll("(locationError 1).*", "$1"));
        return calls;
    }

    @Test
    public void locationUpdatesReachTheEngineWhileStarted() {
        ActivityController<MainActivity> controller = Harness.start();
        MainActivity activity = controller.get();
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // a device without a location service can't start
        ShadowContextImpl context = Shadow.extract(activity.getBaseContext());
        // With no location service, starting fails at once with locationError 1.
        context.setSystemService(Context.LOCATION_SERVICE, null);
        NativeLib.start_location_update(0);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("locationError 1"), locationCalls());

        context.setSystemService(Context.LOCATION_SERVICE, manager);
        // A last known fix is reported as soon as updates start, before any new one.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(1, 2));
        ShadowEngine.clear();
        NativeLib.start_location_update(0);
        ShadowLooper.idleMainLooper();
        shadowOf(manager).simulateLocation(fix(3, 4));
        ShadowLooper.idleMainLooper();
        // While paused, the fix at 5, 6 doesn't reach the engine; after resuming, 7, 8 does, and
        // after cancelling, 9, 10 doesn't.
        controller.pause();
        shadowOf(manager).simulateLocation(fix(5, 6));
        controller.resume();
        shadowOf(manager).simulateLocation(fix(7, 8));
        ShadowLooper.idleMainLooper();
        NativeLib.cancel_location_update();
        shadowOf(manager).simulateLocation(fix(9, 10));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("updateLocation 1.0 2.0", "updateLocation 3.0 4.0", "updateLocation 7.0 8.0"), locationCalls());
    }

    @Test
    public void deviceValuesComeFromTheDevice() {
        MainActivity activity = Harness.start().get();
        assertEquals(Locale.getDefault().getLanguage(), NativeLib.get_current_language());
        assertEquals(Build.MODEL, NativeLib.get_device_model());
        // Touch slop and fling velocity are scaled for this activity's display.
        assertEquals(ViewConfiguration.get(activity).getScaledTouchSlop(), NativeLib.get_touch_slop(), 0f);
        assertEquals(ViewConfiguration.get(activity).getScaledMaximumFlingVelocity(), NativeLib.get_max_scroll_velocity(), 0f);
        assertFalse(NativeLib.is_tablet_device());
        // The default qualifiers are not a tablet; a new activity started under a 1280x800 dp
        // screen reports one.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp");
        Harness.start();
        assertTrue(NativeLib.is_tablet_device());
    }

    @Test
    public void urlsAndVideosOpenAsViews() {
        MainActivity activity = Harness.start().get();
        // open_url starts an ACTION_VIEW activity at once, without waiting for the looper.
        NativeLib.open_url("http://example.com/help");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://example.com/help"), view.getData());

        NativeLib.play_fullscreen_video("intro.mp4", 1);
        NativeLib.play_fullscreen_video("http://example.com/intro.mp4", 2);
        NativeLib.play_fullscreen_video("https://example.com/intro.mp4", 3);
        // The three video intents come back newest first: the https one, then http, then the
        // asset.
        ShadowLooper.idleMainLooper();
        assertEquals(Uri.parse("https://example.com/intro.mp4"), shadowOf(activity).getNextStartedActivityForResult().intent.getData());
        Intent online = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent asset = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("video/*", online.getType());
        assertEquals(Uri.parse("http://example.com/intro.mp4"), online.getData());
        assertEquals(Uri.parse("file:///android_asset/intro.mp4"), asset.getData());
        // Only the latest command is kept, so a result would answer command 3.
        assertEquals(3, NativeLib.mVideoCommand);
    }
}
