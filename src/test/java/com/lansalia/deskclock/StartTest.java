/*
 * Checks the first seconds of the main screen: battery text and icon from a sticky broadcast sent
 * before the activity is built, the clock and date filled in once the window is visible, and the
 * hint hidden at the 10-second tick.
 */
package com.lansalia.deskclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewRootImpl;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainScreenShowsBatteryAndHidesTheHintAtTheTenSecondTick() {
        // 55 % on battery, sent before the build so the sticky state is there at registration.
        Host.battery(55, 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("55% ", ((TextView) activity.findViewById(R.id.batteryTxt)).getText().toString());
        ImageView battery = activity.findViewById(R.id.imageBattery);
        // 55 % shows ic_battery_60.
        assertEquals(R.drawable.ic_battery_60, shadowOf(battery.getDrawable()).getCreatedFromResId());
        TextView hint = activity.findViewById(R.id.textTime);
        assertEquals(View.VISIBLE, hint.getVisibility());
        // The host shows the window, as a device does once the activity is visible.
        ((ViewRootImpl) activity.getWindow().getDecorView().getParent()).dispatchAppVisibility(true);
        ShadowLooper.idleMainLooper();
        // One or two digits, a colon and two digits, then any non-digits, such as an AM/PM marker.
        assertTrue(((TextView) activity.findViewById(R.id.textClock)).getText().toString().matches("\\d{1,2}:\\d\\d\\D*"));
        assertFalse(((TextView) activity.findViewById(R.id.textDate)).getText().toString().isEmpty());

        // Nine seconds leave the hint visible, and one more hides it, so it goes at exactly ten.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, hint.getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, hint.getVisibility());
    }
}
