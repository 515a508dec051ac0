/*
 * Plays the device and the user for the tests and the Launcher. battery and locationFix put state
 * into Robolectric's broadcast and location shadows. view and tap look for an id in the topmost
 * showing dialog first and fall back to the activity. Every action idles the main looper
 * afterwards, so work the app posted has run before the caller asserts. waitFor is the only helper
 * that also lets real time pass, for results that come from other threads.
 */
package com.lansalia.deskclock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.view.View;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.function.BooleanSupplier;

/** The device's part in the tests (battery broadcasts, a location fix) and a user's taps. */
final class Host {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Host() {
    }

    static void battery(int level, int plugged) {
        // A sticky broadcast stays stored, so an activity built later still gets this state when
        // it registers; plugged 0 means running on battery.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        // Runs the receivers that are already registered, so an open activity updates before the
        // caller checks it.
        ShadowLooper.idleMainLooper();
    }

    /** Grants coarse location and sets the last known location of every provider (null: no fix). */
    static void locationFix(Double lat, Double lon) {
        Application app = RuntimeEnvironment.getApplication();
        // Granted first so the app's location requests are permitted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // Every provider gets the same last location, so the result does not depend on which
        // provider the app asks.
        for (String provider : locationManager.getAllProviders()) {
            Location fix = null;
            // Only lat is checked, so lon must be non-null whenever lat is, or unboxing it throws;
            // both null clears the location.
            if (lat != null) {
                fix = new Location(provider);
                fix.setLatitude(lat);
                fix.setLongitude(lon);
            }
            shadowOf(locationManager).setLastKnownLocation(provider, fix);
        }
    }

    /** The view with this id in the topmost showing dialog that has one, else on the main screen. */
    @SuppressWarnings("unchecked")
    static <T extends View> T view(MainActivity activity, int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searched from the end, the most recently shown dialog first; dismissed dialogs stay in
        // the list, so isShowing filters them out.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null) {
                return (T) dialogs.get(i).findViewById(id);
            }
        }
        // Returns null when nothing holds the id, and tap on that id then throws
        // NullPointerException.
        return (T) activity.findViewById(id);
    }

    static void tap(MainActivity activity, int... ids) {
        for (int id : ids) {
            view(activity, id).performClick();
            // Idling after each click makes a dialog opened by one id show before the next id is
            // searched.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Adds an image location through the URL dialog, as typed, and returns that dialog. */
    static AlertDialog addUrl(MainActivity activity, String url) {
        tap(activity, R.id.buttonURLImage);
        // The latest alert dialog is the URL dialog just opened, and its custom view is the text
        // field.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(url);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted, such as a toast or a list update, before
        // returning.
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    static int background(MainActivity activity) {
        // Only works while the background is a plain colour; with an image it throws
        // ClassCastException.
        return ((ColorDrawable) activity.findViewById(R.id.screenLayout).getBackground()).getColor();
    }

    /** Lets the main looper run, without moving the clock, until work from other threads is done. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 s of real time; idling without a duration runs
        // only tasks already due, so the looper clock never moves.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Checked once more so that a timeout fails as an assertion instead of passing silently.
        assertTrue(done.getAsBoolean());
    }
}
