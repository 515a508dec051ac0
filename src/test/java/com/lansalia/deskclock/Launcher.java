/*
 * main runs the single run() test through JUnitCore, which gives it Robolectric's Android
 * environment, prints any failure traces and exits with a status. run() sets the host state
 * through Host, sets the clock to the real time, makes the window visible, taps the named ids,
 * then steps the looper one second per round before printing each indicator through text().
 */
package com.lansalia.deskclock;

import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewRootImpl;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.util.concurrent.TimeUnit;

/**
 * The start: runs the app in its host, Robolectric, which stands in for the device. It does the
 * host's part and no more: the time of day, a battery state (a sticky ACTION_BATTERY_CHANGED, 80 % on
 * AC), the coarse-location permission and a last known location fix, as a device would give them,
 * and it shows the window. It then
 * taps the views named in -Dtaps (in the dialog on top, else on the main screen), lets the clock
 * tick for -Dseconds and prints what the screen shows. It is not a test and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        // Running the class through JUnitCore applies its @RunWith runner, which is what builds
        // the Android environment.
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status 0 only when the test passed, 1 otherwise, for scripts that call this.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        Host.battery(80, BatteryManager.BATTERY_PLUGGED_AC);
        // Defaults to 51.5 and -0.12 when the properties are not set; a value that is not a number
        // throws NumberFormatException.
        Host.locationFix(Double.valueOf(System.getProperty("lat", "51.5")),
                Double.valueOf(System.getProperty("lon", "-0.12")));
        // Sets the device clock to the host's current time, so the clock shows the real time.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A device shows the window once the activity is visible; the TextClocks tick from then on.
        ((ViewRootImpl) activity.getWindow().getDecorView().getParent()).dispatchAppVisibility(true);
        ShadowLooper.idleMainLooper();
        // An unset property splits into one empty string, which the isEmpty check skips; names are
        // resource entry names such as buttonSettings.
        for (String name : System.getProperty("taps", "").split(",")) {
            if (!name.isEmpty()) {
                // getIdentifier gives 0 for a name it does not know.
                Host.tap(activity, activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
            }
        }
        // The weather answer comes on another thread and is posted to the main looper, so real
        // time passes too.
        for (int second = 0; second < Integer.getInteger("seconds", 12); second++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }

        System.out.println("clock:   " + text(activity, R.id.textClock) + "  " + text(activity, R.id.textDate));
        System.out.println("battery: " + text(activity, R.id.batteryTxt));
        System.out.println("hint:    " + text(activity, R.id.textTime));
        System.out.println("alarm:   " + text(activity, R.id.imageAlarm));
        // The weather icon is reported only as shown or hidden; each visible weather text is then
        // appended in a fixed order.
        StringBuilder weather = new StringBuilder(text(activity, R.id.imageWeather).equals("(hidden)") ? "(hidden)" : "icon");
        for (int id : new int[]{R.id.textTemp, R.id.textHumidityLabel, R.id.textHumidity, R.id.textWindLabel,
                R.id.textWind, R.id.textRainLabel, R.id.textRain, R.id.textPressureLabel, R.id.textPressure,
                R.id.textSnowLabel, R.id.textSnow, R.id.textDescr}) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                weather.append("  ").append(text(activity, id));
            }
        }
        System.out.println("weather: " + weather);
        // The latest toast from the whole run, if any was shown.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast:   " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Gives "(hidden)" for invisible or gone views, the text of a TextView, and "shown" for other
     * views such as the icons.
     */
    private static String text(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        if (view.getVisibility() != View.VISIBLE) {
            return "(hidden)";
        }
        return view instanceof TextView ? ((TextView) view).getText().toString() : "shown";
    }
}
