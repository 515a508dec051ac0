/*
 * Starts OpenWeatherMapServer on a free port once for the class and sets it as the JVM's HTTP
 * proxy, so the app's plain HTTP weather requests reach it. Each test sets the last known location
 * through Host, turns weather on through the weather dialog and polls with waitFor, since the
 * answer comes from another thread. The tests cover the unit switch, the chosen item and its
 * rotation, and what happens with no location or only a saved one.
 */
package com.lansalia.deskclock;

import static com.lansalia.deskclock.Host.locationFix;
import static com.lansalia.deskclock.Host.tap;
import static com.lansalia.deskclock.Host.view;
import static com.lansalia.deskclock.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import openweathermap.OpenWeatherMapServer;

/** Weather through weatherlib, with the OpenWeatherMap stand-in as the app's HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    /**
     * Static because every test shares it: started before the first test and stopped after the
     * last.
     */
    private static HttpServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Port 0 lets the server take a free port, read back below.
        server = OpenWeatherMapServer.start(0);
        // The standard JVM proxy properties apply to http URLs only, not to https.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop(0);
        // Cleared so test classes that run later in the same JVM connect directly.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Null when the view is not VISIBLE, so one call checks both visibility and text.
     */
    private static String shown(MainActivity activity, int id) {
        TextView view = activity.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void enablingWeatherShowsTheNearestPlaceInImperialThenMetricUnits() throws Exception {
        locationFix(51.4, -0.3);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, R.id.buttonSettings, R.id.buttonWeather, R.id.checkWeather, R.id.buttonWeatherClose);
        // U+2109 is the degree Fahrenheit sign and U+2103 the degree Celsius sign; 53 °F is about
        // 11.7 °C, shown after the switch as 12.
        waitFor(() -> "53 \u2109".equals(shown(activity, R.id.textTemp)));
        ImageView icon = activity.findViewById(R.id.imageWeather);
        // The weather icon drawable is checked by the resource it was created from.
        assertEquals(R.drawable.w500d, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // switchUnits changes to metric; closing the dialog brings a new answer.
        tap(activity, R.id.buttonSettings, R.id.buttonWeather, R.id.switchUnits, R.id.buttonWeatherClose);
        waitFor(() -> "12 \u2103".equals(shown(activity, R.id.textTemp)));
    }

    @Test
    public void theChosenItemShowsAndRotationMovesOnAtTheTenSecondTick() throws Exception {
        locationFix(51.4, -0.3);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, R.id.buttonSettings, R.id.buttonWeather, R.id.checkWeather, R.id.buttonWeatherClose);
        // Any temperature will do; this waits only for the first answer.
        waitFor(() -> shown(activity, R.id.textTemp) != null);

        tap(activity, R.id.buttonSettings, R.id.buttonWeather);
        Spinner items = view(activity, R.id.spinner);
        // Index 2 of the item spinner is Pressure, as the next assertion confirms.
        items.setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals("Pressure", items.getSelectedItem());
        // checkRotate turns rotation on, starting from the chosen item.
        tap(activity, R.id.checkRotate, R.id.buttonWeatherClose);
        // Pressure is given in inches in the starting imperial units.
        waitFor(() -> "29.88 in".equals(shown(activity, R.id.textPressure)));
        // While pressure shows, the other items such as rain stay hidden.
        assertEquals(null, shown(activity, R.id.textRain));

        // At the ten-second tick rotation moves on from pressure to rain.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(null, shown(activity, R.id.textPressure));
        assertEquals("1h:0.6 in", shown(activity, R.id.textRain));
    }

    @Test
    public void withoutAFixItUsesSavedCoordinatesOrSaysSoAndTurnsWeatherOff() throws Exception {
        // Null for every provider, so no last location is known.
        locationFix(null, null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, R.id.buttonSettings, R.id.buttonWeather, R.id.checkWeather, R.id.buttonWeatherClose);
        assertEquals("Can't find location, Please check Location Services", ShadowToast.getTextOfLatestToast());
        // GONE, not just invisible, because weather was turned off.
        assertEquals(View.GONE, activity.findViewById(R.id.textTemp).getVisibility());

        locationFix(-33.9, 151.0);
        // Weather has to be turned on again, since the failure turned it off.
        tap(activity, R.id.buttonSettings, R.id.buttonWeather, R.id.checkWeather, R.id.buttonWeatherClose);
        waitFor(() -> "67 \u2109".equals(shown(activity, R.id.textTemp)));

        // No location again; the app falls back to the coordinates saved from the previous answer.
        locationFix(null, null);
        tap(activity, R.id.buttonSettings, R.id.buttonWeather, R.id.switchUnits, R.id.buttonWeatherClose);
        assertEquals("Location Error, using Saved Coordinates", ShadowToast.getTextOfLatestToast());
        // The same place as the 67 °F answer: 67 °F is about 19.4 °C, shown as 19.
        waitFor(() -> "19 \u2103".equals(shown(activity, R.id.textTemp)));
    }
}
