/*
 * Builds a fresh MainActivity after setting the host state and checks the main screen's indicators
 * and the options dialog's buttons. Battery text and icon follow sticky broadcasts, the alarm icon
 * follows a periodic check, vertical swipes write brightness into Settings.System, and the invert
 * and sleep toggles run on 20-minute timers. Timers are driven by moving the main looper's clock,
 * so no real waiting is needed. icon reads which drawable resource an ImageView shows, and keptOn
 * reads the keep-screen-on window flag.
 */
package com.lansalia.deskclock;

import static com.lansalia.deskclock.Host.background;
import static com.lansalia.deskclock.Host.battery;
import static com.lansalia.deskclock.Host.tap;
import static com.lansalia.deskclock.Host.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The main screen's indicators, the brightness swipe and the options dialog's buttons. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Robolectric records the resource id a drawable was created from, which tells which battery
     * icon is showing.
     */
    private static int icon(MainActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * True while the window carries FLAG_KEEP_SCREEN_ON.
     */
    private static boolean keptOn(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void batteryTextAndIconFollowLevelAndPlug() {
        // Sent before the activity exists; being sticky, the 90 % state still reaches it at
        // registration.
        battery(90, 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The text ends with a space after the percent sign.
        assertEquals("90% ", ((TextView) activity.findViewById(R.id.batteryTxt)).getText().toString());
        assertEquals(R.drawable.ic_battery_full, icon(activity, R.id.imageBattery));
        // 90 shows full, 30 shows ic_battery_30 and 20 shows empty; other levels are not pinned
        // here.
        battery(30, 0);
        assertEquals(R.drawable.ic_battery_30, icon(activity, R.id.imageBattery));
        battery(20, 0);
        assertEquals(R.drawable.ic_battery_empty, icon(activity, R.id.imageBattery));
        // USB power shows the plug icon in place of a level icon, while the text still gives the
        // level.
        battery(20, BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals(R.drawable.ic_battery_plug, icon(activity, R.id.imageBattery));
        assertEquals("20% ", ((TextView) activity.findViewById(R.id.batteryTxt)).getText().toString());
    }

    @Test
    public void alarmIconShowsAtTheNextCheckOnceAnAlarmClockIsSet() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View alarm = activity.findViewById(R.id.imageAlarm);
        assertEquals(View.INVISIBLE, alarm.getVisibility());

        // An alarm one hour (3,600,000 ms) ahead, set through the AlarmManager.
        activity.getSystemService(AlarmManager.class).setAlarmClock(
                new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + 3600000, null),
                PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        // Not shown at once: the app checks for a next alarm periodically.
        assertEquals(View.INVISIBLE, alarm.getVisibility());
        // Ten seconds of looper time reach the next check.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, alarm.getVisibility());
    }

    @Test
    public void swipingUpRaisesAndDownLowersTheBrightnessInManualMode() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.findViewById(R.id.screenLayout);
        // Brightness is read back from the system settings the app writes.
        ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();

        // A 100-pixel swipe up, from y 500 to y 400.
        swipe(screen, 500, 400);
        assertEquals(205, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE));
        // Two swipes down together take the level from 205 to 195.
        swipe(screen, 400, 500);
        swipe(screen, 400, 500);
        assertEquals(195, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS));
    }

    /**
     * Down, move and up at x 100 within 60 ms; only the y values change, and they set the
     * direction.
     */
    private static void swipe(View view, float fromY, float toY) {
        long now = SystemClock.uptimeMillis();
        // Arguments are down time, event time, action, x, y and meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void invertButtonSwapsTheColoursNowAndEveryTwentyMinutesUntilTurnedOff() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, R.id.buttonSettings);
        Button invert = view(activity, R.id.buttonInvert);
        // The starting label, with inversion off.
        assertEquals("Static Screen", invert.getText().toString());

        tap(activity, R.id.buttonInvert);
        assertEquals("Inverting Screen", invert.getText().toString());
        // Turning inversion on swaps at once to a light grey background and black text.
        assertEquals(Color.LTGRAY, background(activity));
        assertEquals(Color.BLACK, ((TextView) activity.findViewById(R.id.textClock)).getCurrentTextColor());
        // After 20 minutes the colours swap back.
        ShadowLooper.idleMainLooper(20, TimeUnit.MINUTES);
        assertEquals(Color.BLACK, background(activity));
        assertEquals(Color.LTGRAY, ((TextView) activity.findViewById(R.id.textClock)).getCurrentTextColor());

        tap(activity, R.id.buttonInvert);
        assertEquals("Static Screen", invert.getText().toString());
        assertEquals(Color.BLACK, background(activity));
        ShadowLooper.idleMainLooper(20, TimeUnit.MINUTES);
        // Once inversion is off, 20 more minutes bring no swap.
        assertEquals(Color.BLACK, background(activity));
    }

    @Test
    public void preventSleepKeepsTheScreenOnWhilePluggedAndTheButtonTurnsItOff() {
        // On AC, so sleep prevention turns on without a warning.
        battery(80, BatteryManager.BATTERY_PLUGGED_AC);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, R.id.buttonSettings, R.id.buttonSleep);
        assertTrue(keptOn(activity));
        assertEquals("Sleep Prevented", ((Button) view(activity, R.id.buttonSleep)).getText().toString());
        tap(activity, R.id.buttonSleep);
        assertFalse(keptOn(activity));
        assertEquals("Sleep Allowed", ((Button) view(activity, R.id.buttonSleep)).getText().toString());
    }

    @Test
    public void onBatteryTheUnpluggedWarningAsksAndNoOrTwentyMinutesUnansweredLetTheScreenSleep() {
        // Plugged 0 means running on battery, which brings the warning dialog.
        battery(80, 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, R.id.buttonSettings, R.id.buttonSleep);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Power Unplugged!", shadowOf(warning).getTitle().toString());
        // Answering yes keeps the screen on despite running on battery.
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(keptOn(activity));

        // The first tap turns prevention off and the second turns it on again, which asks again.
        tap(activity, R.id.buttonSleep, R.id.buttonSleep);
        // Answering no leaves sleep allowed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(keptOn(activity));
        assertEquals("Sleep Allowed", ((Button) view(activity, R.id.buttonSleep)).getText().toString());

        // This time the warning stays unanswered while the screen is kept on.
        tap(activity, R.id.buttonSleep);
        assertTrue(keptOn(activity));
        // Twenty unanswered minutes allow sleep again.
        ShadowLooper.idleMainLooper(20, TimeUnit.MINUTES);
        assertFalse(keptOn(activity));
    }

    @Test
    public void belowTwentyPercentOnBatterySleepIsAllowedAgain() {
        battery(80, BatteryManager.BATTERY_PLUGGED_AC);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, R.id.buttonSettings, R.id.buttonSleep);
        assertTrue(keptOn(activity));
        // 19 % while unplugged, below twenty percent.
        battery(19, 0);
        assertFalse(keptOn(activity));
    }

    @Test
    public void alarmButtonOpensTheAlarmListOrSaysItCannot() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, R.id.buttonSettings, R.id.buttonAlarm);
        // Robolectric records the started intent instead of launching it.
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(activity).getNextStartedActivity().getAction());

        // Makes Robolectric's startActivity throw ActivityNotFoundException when no registered
        // activity matches the intent, so the app's error toast shows.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(activity, R.id.buttonSettings, R.id.buttonAlarm);
        assertEquals("Cannot Launch Built in Alarm", ShadowToast.getTextOfLatestToast());
    }
}
