/*
 * Drives MainActivity through Host's tap, view and addUrl helpers. It checks that the text and
 * background colour pickers recolour the clock and that Default Colors brings back light grey on
 * black and empties the image list. It also checks that image locations, typed as URLs or picked
 * as documents, become the screen background, and that the list entries can be edited and removed.
 * One test serves a generated PNG from a loopback HttpServer kept in a field, so the @After method
 * stops it even when an assertion fails. Image loading finishes on other threads, so those checks
 * poll with Host.waitFor instead of idling the looper once.
 */
package com.lansalia.deskclock;

import static com.lansalia.deskclock.Host.addUrl;
import static com.lansalia.deskclock.Host.background;
import static com.lansalia.deskclock.Host.tap;
import static com.lansalia.deskclock.Host.view;
import static com.lansalia.deskclock.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

/** Customize Display: the colour pickers, Default Colors and the background images. */
@RunWith(RobolectricTestRunner.class)
public class DisplayTest {

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 closes the listener at once without waiting for open exchanges, freeing
            // the port for later tests.
            server.stop(0);
        }
    }

    /**
     * The colour the text picker should change: textClock's current text colour.
     */
    private static int textColor(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.textClock)).getCurrentTextColor();
    }

    @Test
    public void pickersRecolourTextAndBackgroundAndDefaultColorsRestoresThem() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each id is clicked in the topmost showing dialog that holds it, so this walks from the
        // options dialog through Customize Display to the text-colour picker.
        tap(activity, R.id.buttonSettings, R.id.buttonCustomDisplay, R.id.buttonTextColor);
        ColorPicker text = view(activity, R.id.picker);
        text.setColor(Color.RED);
        // Compares with the colour the picker reports after setColor, not with the constant passed
        // in, so the check holds whatever value the picker settles on.
        assertEquals(text.getColor(), textColor(activity));
        // The background is still black, the starting colour, so the text picker touched only the
        // text.
        assertEquals(Color.BLACK, background(activity));

        // After button1, the picker found in the topmost dialog drives the background instead of
        // the text.
        tap(activity, R.id.button1);
        ColorPicker back = view(activity, R.id.picker);
        back.setColor(Color.BLUE);
        assertEquals(back.getColor(), background(activity));
        // The text colour picked earlier has to survive the background change.
        assertEquals(text.getColor(), textColor(activity));

        // buttonClose leaves the picker so that buttonDefaultColor can be found in the dialog
        // underneath.
        tap(activity, R.id.buttonClose, R.id.buttonDefaultColor);
        assertEquals(Color.BLACK, background(activity));
        assertEquals(Color.LTGRAY, textColor(activity));
    }

    /**
     * A new TYPE_INT_RGB image starts with every pixel black, so this gives a small valid PNG that
     * both the server and the content resolver hand out.
     */
    private static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void aServedImageBecomesTheBackgroundAtAlpha100AndABadOneIsRefusedOrFails() throws Exception {
        byte[] image = png();
        // Port 0 lets the system choose a free port, read back later with getAddress().getPort();
        // a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/clock.png", exchange -> {
            // The length header is the exact byte count, so the client reads a fixed-length body
            // and the exchange can close straight after.
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, R.id.buttonSettings, R.id.buttonCustomDisplay, R.id.buttonBackgroundImage);

        // addUrl returns its dialog, so isShowing tells whether the typed text was refused; a
        // refused entry leaves it open.
        assertTrue(addUrl(activity, "not a url").isShowing());
        assertEquals("Invalid URL", ShadowToast.getTextOfLatestToast());

        addUrl(activity, "http://127.0.0.1:" + server.getAddress().getPort() + "/clock.png");
        // The download runs off the main thread, so the background is polled until it turns from a
        // colour into a BitmapDrawable.
        waitFor(() -> activity.findViewById(R.id.screenLayout).getBackground() instanceof BitmapDrawable);
        // Alpha 100 of 255 is roughly 39 % opacity, so the image shows faintly behind the clock.
        assertEquals(100, activity.findViewById(R.id.screenLayout).getBackground().getAlpha());

        // Kept so the next wait can tell when the background has been replaced by another load.
        Drawable served = activity.findViewById(R.id.screenLayout).getBackground();
        addUrl(activity, "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.png");
        // Adding shows the next image in turn (the served one again, waited for so that it can't
        // land last); the 20-minute rotation reaches the missing one.
        waitFor(() -> activity.findViewById(R.id.screenLayout).getBackground() != served);
        // Moves the looper clock 20 minutes so the rotation reaches the second entry; the server
        // has no context for that path and answers 404.
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MINUTES);
        waitFor(() -> "Failed Loading".equals(ShadowToast.getTextOfLatestToast()));
        // After a failed load the storm drawable is the background; Robolectric records the
        // resource it was created from.
        Drawable storm = activity.findViewById(R.id.screenLayout).getBackground();
        assertEquals(R.drawable.storm, shadowOf(storm).getCreatedFromResId());
    }

    @Test
    public void aLocalImageFromTheDocumentPickerIsListedShownAndKeptReadable() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // buttonLocalImage starts an activity for a result, and Robolectric records that intent
        // instead of launching a picker.
        tap(activity, R.id.buttonSettings, R.id.buttonCustomDisplay, R.id.buttonBackgroundImage, R.id.buttonLocalImage);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());

        Uri uri = Uri.parse("content://com.example.documents/document/clock.png");
        // Registers the PNG bytes under the URI, so opening it through the activity's resolver
        // reads them.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png()));
        // The result carries both grant flags, as a picker's answer does; Android persists a grant
        // only when the returned intent has the persistable flag.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        // Lets the result handling posted to the main looper run before the checks.
        ShadowLooper.idleMainLooper();
        // Kept for the next start, when the stored address is loaded again.
        assertEquals(uri, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        ListView list = view(activity, R.id.listViewImages);
        assertEquals(1, list.getAdapter().getCount());
        // The list holds the URI as its string form, not as a Uri.
        assertEquals(uri.toString(), list.getAdapter().getItem(0));
        waitFor(() -> activity.findViewById(R.id.screenLayout).getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void defaultColorsDropsTheImagesAndALaterOneShowsAgain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, R.id.buttonSettings, R.id.buttonCustomDisplay, R.id.buttonBackgroundImage);
        // Port 1 has no server here; this test only needs list entries, not loaded images.
        addUrl(activity, "http://127.0.0.1:1/a.png");
        addUrl(activity, "http://127.0.0.1:1/b.png");
        // Closes the image dialog, reopens the options and Customize Display, then presses Default
        // Colors.
        tap(activity, R.id.buttonImageClose, R.id.buttonSettings, R.id.buttonCustomDisplay, R.id.buttonDefaultColor);
        assertEquals(Color.BLACK, background(activity));

        // The customize dialog is still showing, so its image button can be found again.
        tap(activity, R.id.buttonBackgroundImage);
        addUrl(activity, "http://127.0.0.1:1/c.png");
        ListView list = view(activity, R.id.listViewImages);
        // One entry, c.png, means Default Colors emptied the list; otherwise a, b and c would be
        // listed.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void tappingAnEntryEditsItAndALongPressRemovesIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, R.id.buttonSettings, R.id.buttonCustomDisplay, R.id.buttonBackgroundImage);
        addUrl(activity, "http://127.0.0.1:1/a.png");
        addUrl(activity, "http://127.0.0.1:1/b.png");
        ListView list = view(activity, R.id.listViewImages);

        // A click with a null view at position 0 opens the edit dialog for the first entry.
        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        // The edit field opens filled with the entry's current text.
        assertEquals("http://127.0.0.1:1/a.png", ((EditText) shadowOf(edit).getView()).getText().toString());
        ((EditText) shadowOf(edit).getView()).setText("http://127.0.0.1:1/c.png");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button replaces the entry in place, at position 0.
        assertEquals("http://127.0.0.1:1/c.png", list.getAdapter().getItem(0));

        // The long-click listener is called directly for position 0 and must report the event as
        // handled.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
        assertEquals(1, list.getAdapter().getCount());
        // Removing the first entry moves b.png up to position 0.
        assertEquals("http://127.0.0.1:1/b.png", list.getAdapter().getItem(0));
    }
}
