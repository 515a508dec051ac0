package com.lansalia.deskclock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainScreenShowsBatteryAndHidesTheHintAtTheTenSecondTick() {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 55).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("55% ", ((TextView) activity.findViewById(R.id.batteryTxt)).getText().toString());
        ImageView battery = activity.findViewById(R.id.imageBattery);
        assertEquals(R.drawable.ic_battery_60, shadowOf(battery.getDrawable()).getCreatedFromResId());
        TextView hint = activity.findViewById(R.id.textTime);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textClock).getVisibility());

        ShadowLooper.idleMainLooper(9, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, hint.getVisibility());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, hint.getVisibility());
    }
}
