/*
 * Changes settings through the dialogs, then either cycles the ActivityController through pause
 * and resume or destroys it and builds a fresh MainActivity, and checks that the saved state
 * returns. checkRestored holds the shared expectations: the picked text colour, the inverted
 * background, the kept-on screen and both toggle labels. The other tests check that only a dialog
 * open at the pause reopens and that repeated resumes do not change the image list's size.
 */
package com.lansalia.deskclock;

import static com.lansalia.deskclock.Host.addUrl;
import static com.lansalia.deskclock.Host.background;
import static com.lansalia.deskclock.Host.battery;
import static com.lansalia.deskclock.Host.tap;
import static com.lansalia.deskclock.Host.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.os.BatteryManager;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Settings saved at close and pause come back at resume, also in a new activity. */
@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {

    /**
     * The background is expected to be LTGRAY because inversion is on; the options dialog is left
     * open, since checkRestored taps buttonSettings to read the labels.
     */
    private static void checkRestored(MainActivity activity, int text) {
        assertEquals(text, ((TextView) activity.findViewById(R.id.textClock)).getCurrentTextColor());
        assertEquals(Color.LTGRAY, background(activity));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        tap(activity, R.id.buttonSettings);
        assertEquals("Inverting Screen", ((Button) view(activity, R.id.buttonInvert)).getText().toString());
        assertEquals("Sleep Prevented", ((Button) view(activity, R.id.buttonSleep)).getText().toString());
    }

    @Test
    public void coloursAndModesComeBackAfterPauseAndInANewActivity() {
        // On AC, so turning on sleep prevention needs no answer to the unplugged warning.
        battery(80, BatteryManager.BATTERY_PLUGGED_AC);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Turns on sleep prevention and inversion, then opens the text-colour picker through
        // Customize Display.
        tap(activity, R.id.buttonSettings, R.id.buttonSleep, R.id.buttonInvert, R.id.buttonCustomDisplay, R.id.buttonTextColor);
        ColorPicker picker = view(activity, R.id.picker);
        picker.setColor(Color.RED);
        // The colour the picker reports back, which checkRestored expects later.
        int text = picker.getColor();
        // Closes the picker and then the customize dialog, the close at which settings are saved.
        tap(activity, R.id.buttonClose, R.id.buttonScreenClose);

        // The same instance goes through pause and resume, so the state it shows comes back from
        // the save.
        controller.pause().resume();
        checkRestored(activity, text);
        // Full teardown; the new activity below can only get the state that was saved.
        controller.pause().stop().destroy();
        checkRestored(Robolectric.buildActivity(MainActivity.class).setup().get(), text);
    }

    @Test
    public void theDialogOpenAtThePauseOpensAgainOnlyThen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        tap(activity, R.id.buttonSettings, R.id.buttonWeather);
        // Kept so the test can tell whether resume shows a new dialog or leaves this one up.
        Dialog weather = ShadowDialog.getLatestDialog();

        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        // A different, showing dialog proves the weather dialog was built again at resume.
        assertNotSame(weather, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Closed before the next pause, so it must not reopen then.
        tap(activity, R.id.buttonWeatherClose);

        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        // No dialog reopened: the latest one is still the closed weather dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theImageListKeepsOneEntryAnImageOverPausesAndResumes() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        tap(activity, R.id.buttonSettings, R.id.buttonCustomDisplay, R.id.buttonBackgroundImage);
        // Port 1 has no server; only the list entries matter here.
        addUrl(activity, "http://127.0.0.1:1/a.png");
        addUrl(activity, "http://127.0.0.1:1/b.png");
        tap(activity, R.id.buttonImageClose);

        // Two cycles would show extra entries if a resume appended the saved list to the one
        // already held.
        controller.pause().resume().pause().resume();
        tap(activity, R.id.buttonSettings, R.id.buttonCustomDisplay, R.id.buttonBackgroundImage);
        assertEquals(2, ((ListView) view(activity, R.id.listViewImages)).getAdapter().getCount());
    }
}
