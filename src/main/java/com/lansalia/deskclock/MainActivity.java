/*
 * Runs a full-screen desk clock that shows battery level, a next-alarm marker, optional current
 * weather, and either a two-color scheme or a rotating background image, with settings chosen
 * through a chain of dialogs. onResume loads every saved setting from SharedPreferences, reapplies
 * it to the window and views, registers for battery broadcasts and starts a one-second Handler
 * tick; onPause records which dialogs were showing and writes everything back. The tick checks
 * alarms and rotates the weather reading every ten seconds. Every twenty minutes it advances the
 * background image, swaps the colors when inverting is on and refetches weather. Most handlers
 * change a shared field, repaint through setColor or updateWeather and persist through writePrefs,
 * so state meant to survive a restart has to be written in writePrefs and read back in loadPrefs.
 */
package com.lansalia.deskclock;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.WeatherConfig;
import com.survivingwithandroid.weather.lib.client.volley.WeatherClientDefault;
import com.survivingwithandroid.weather.lib.exception.WeatherLibException;
import com.survivingwithandroid.weather.lib.model.CurrentWeather;
import com.survivingwithandroid.weather.lib.provider.openweathermap.OpenweathermapProviderType;
import com.survivingwithandroid.weather.lib.request.WeatherRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Single screen of the app; all state lives in instance fields shared by the dialog handlers, the
 * battery receiver and the timer Runnable, and the receiver and the Handler tick are both
 * delivered on the main thread.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Built by initWeatherClient and used by getWeather; being static, one client is shared across
     * instances of this activity, and it stays null until the first successful build.
     */
    private static WeatherClient weatherclient;

    /**
     * Source handed to the image loader: a content URI string from the picker or a typed URL;
     * checkCustomImage sets it from imagelist before each load.
     */
    private String imageUrl;

    /**
     * Created along with the activity on the main thread, so the ticks it runs for
     * updateTimerThread can touch views directly.
     */
    private Handler customHandler = new Handler();

    /**
     * Cached views; most methods look them up again with findViewById before use, so these hold
     * whatever the last lookup returned.
     */
    private TextView txtTime, batteryTxt, txtTemp, txtHumidity, txtDewPoint, txtWind, txtRain, txtSnow, txtPressure, txtHumidityLabel, txtDewPointLabel, txtWindLabel, txtRainLabel, txtSnowLabel, txtPressureLabel, txtDescr, txtUnits;

    private TextClock txtClock, txtDate;

    private ArrayAdapter<String> adapter;

    private ListView lstImages;

    private ImageView imgBattery, imgAlarm, imgWeather;

    private CheckBox chkWeather, chkRotate;

    private Spinner spnWeather;

    /**
     * Buttons from the several dialog layouts; each is reassigned whenever its dialog is rebuilt,
     * so a field refers to the copy from the most recent build.
     */
    private Button btnInvertScreen, btnTextColor, colorSelectedBtn, colorCloseBtn, btnPreventSleep, btnImageClose, btnBackgroundColor, btnCustomDisplay, btnAlarm, btnOptionsClose, btnBackgroundImage, btnScreenClose, btnDefaultColor, btnLocalImage, btnURLImage, btnWeather, btnWeatherClose;

    private ImageButton btnSettings;

    /**
     * Last shown instance of each dialog; checkDialogs and the check*Showing methods test these
     * for null and isShowing, and they keep their value after dismissal.
     */
    private AlertDialog optionsDialog, screenDialog, imageDialog, textColorDialog, backgroundColorDialog, weatherDialog;

    private AlertDialog.Builder optionsAlert, screenAlert, imageAlert, colorPickAlert, weatherAlert;

    private View optionslayout, screenlayout, imagelayout, dialoglayout, weatherlayout;

    private TableLayout screenLayout;

    private Switch swtWeather;

    private Uri imageUri;

    /**
     * stayOn mirrors the keep-screen-on flags, invertingScreen the twenty-minute swap mode,
     * inverted whether colora is the background, dialogRan whether the unplugged warning has
     * already been shown, and the *Open flags which dialogs onResume should reopen.
     */
    private boolean stayOn = false, invertingScreen = false, customImage = false, isCharging = false, dialogRan = false, inverted = false, optionsOpen = false, textColorOpen = false, backgroundColorOpen = false, screenOpen = false, imageOpen = false, unpluggedOpen = false, weatherOpen = false, localImage = false, weatherEnabled = false, weatherMetric = false, rotateWeather = false, weatherError = false, tablet = false;

    /**
     * startTime is the uptime of the last resetTiming; the tick measures elapsed time from it and
     * adds timeSwapBuff to get updatedTime.
     */
    private long startTime = 0L;
    private long timeInMilliseconds = 0L;
    private long timeSwapBuff = 0L;
    private long updatedTime = 0L;

    /**
     * sleepMessage and screenMessage are both button labels and the saved record of the keep-awake
     * and invert modes, which checkMessages restores by comparing them with the string resources;
     * spinnerSelected names the weather item updateWeather shows.
     */
    private String sleepMessage, screenMessage, spinnerSelected, newImage, editImage;

    /**
     * Latest weather readings; after a fetch currentPressure already holds the raw value
     * multiplied by pressureConversion, the factor changeUnits picks for the unit system.
     */
    private float currentTemp, currentHum, currentWind, currentPressure, pressureConversion = .02953f, currentDewPoint;

    /**
     * Rain and snow are kept as time:amount text and stay null until a reading with a time and a
     * nonzero amount arrives; buildWeatherList offers them only when non-null.
     */
    private String currentRain, currentSnow, currentDescr;

    /**
     * color1 is the background and color2 the text and icon tint actually drawn; colora and colorb
     * are the user's two colors, which changeColor assigns to color1 and color2 in one order or
     * the other. imageCount indexes the next background image, weatherListItem the shown weather
     * item, and spinnerSize starts at 7, the number of items buildWeatherList can offer.
     */
    private int level, status, chargePlug, color1 = Color.BLACK, color2 = Color.LTGRAY, brightness, colora = Color.BLACK, colorb = Color.LTGRAY, imageCount = 0, weatherListItem = 0, spinnerSize = 7;

    private ColorPicker picker;

    private SVBar svBar;

    private OpacityBar opacityBar;

    /**
     * Names of the weather readings now available; the spinner adapter and the rotation in the
     * tick both read this same list.
     */
    private ArrayList<String> weatherItems = new ArrayList<String>();

    /**
     * Background image sources as strings; the image dialog's ArrayAdapter wraps this same list,
     * so a change made through either is seen by both.
     */
    private ArrayList<String> imagelist = new ArrayList<String>();

    /**
     * Suffixes appended to displayed readings; changeUnits switches them between imperial and
     * metric.
     */
    private String tempUnits = " \u2109", windUnits = " mph", precUnits = " in", pressUnits = " in";

    /**
     * lat and lon are sent with the weather request; savedLat and savedLon come from the location
     * preferences, where 0 in either means no usable saved position.
     */
    private Double lat = 0.0, lon = 0.0, savedLat = 0.0, savedLon = 0.0;

    private static final int MY_PERMISSION_ACCESS_COURSE_LOCATION = 11;

    /**
     * Request code for the image picker; onActivityResult stores the returned URI only when the
     * result is RESULT_OK and carries this code.
     */
    private static final int PICK_FROM_FILE = 2;


    /**
     * Sets the layout, loads the off-state labels, initializes the image loader and wires the
     * settings button and swipe listener; saved state is applied afterwards in onResume, which the
     * platform calls after onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // These labels are the off texts; loadPrefs in onResume replaces them with the saved ones.
        sleepMessage = getString(R.string.allowSleepMessage);
        screenMessage = getString(R.string.staticScreenMessage);

        // The image loader singleton has to be configured before setBackgroundImage calls
        // loadImage, which can already happen in the first onResume.
        initializeImageLoader();
        buttonLogic();
        checkTouch();
    }

    /**
     * Treats the device as a tablet when the smaller screen side in density-independent pixels
     * exceeds 500. Example: 1200 by 1920 pixels at density 2.0 gives 600 by 960, min 600, so
     * tablet becomes true; 1080 by 1920 at 3.0 gives 360 and changes nothing. It only ever sets
     * the flag to true, and since the flag is saved and loaded, a true value carries over to later
     * resumes.
     */
    private void screenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        float yInches = height / metrics.density;
        float xInches = width / metrics.density;
        if (Math.min(xInches, yInches) > 500) {
            tablet = true;
        }
    }


    /**
     * Shows the swipe hint, which the tick later hides, and makes the settings button open the
     * options dialog.
     */
    private void buttonLogic() {
        txtTime = (TextView) findViewById(R.id.textTime);
        txtTime.setText("Swipe Up anywhere to increase Brightness, Down to decrease");
        txtTime.setVisibility(View.VISIBLE);
        btnSettings = (ImageButton) findViewById(R.id.buttonSettings);

        //OPTIONS DIALOG

        btnSettings.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                optionsMenu();
            }
        });

    }

    /**
     * Called on every move of the swipe listener and on resume; the tick hides the hint again at
     * its ten-second marks after the first five seconds.
     */
    private void showSwipe() {
        txtTime = (TextView) findViewById(R.id.textTime);
        txtTime.setVisibility(View.VISIBLE);
    }

    private void hideSwipe() {
        txtTime = (TextView) findViewById(R.id.textTime);
        txtTime.setVisibility(View.INVISIBLE);

    }

    /**
     * Runs from the battery receiver after level, chargePlug and isCharging are set. Any plugged
     * source picks the plug icon; otherwise the level chooses, e.g. 81 gives full, exactly 80 and
     * 65 give the 60 icon, 21 the 30 icon, and 20 the empty one. level is shown directly as a
     * percentage.
     */
    private void batteryUpdate() {

        batteryTxt = (TextView) findViewById(R.id.batteryTxt);
        imgBattery = (ImageView) findViewById(R.id.imageBattery);

        if (chargePlug != 0) {
            imgBattery.setImageResource(R.drawable.ic_battery_plug);
            // Plugging in resets dialogRan so the unplugged warning can show again after the next
            // unplug.
            dialogRan = false;
        } else if (level > 80) {
            imgBattery.setImageResource(R.drawable.ic_battery_full);
        } else if (level > 50) {
            imgBattery.setImageResource(R.drawable.ic_battery_60);
        } else if (level > 20) {
            imgBattery.setImageResource(R.drawable.ic_battery_30);
        } else {
            imgBattery.setImageResource(R.drawable.ic_battery_empty);
        }

        batteryTxt.setText(String.valueOf(level) + "% ");

        // Shows the warning once per unplug while keep-awake is on; unpluggedDialog sets
        // dialogRan, which keeps later battery broadcasts from repeating it.
        if (chargePlug == 0 && stayOn && dialogRan == false) {
            unpluggedDialog();
        }

        //TURN OFF SLEEP IF POWER IS LOW
        if (level < 20 && isCharging != true) {
            // Uses isCharging rather than chargePlug, so a device that is plugged in but reports
            // not charging at, say, 15 percent also loses keep-awake.
            clearActiveFlags();
        }
    }

    /**
     * Builds a fresh options dialog from a newly inflated layout on every call, so the invert and
     * sleep labels come from the current screenMessage and sleepMessage; checkOptionsShowing
     * refreshes them by dismissing and calling this again.
     */
    private void optionsMenu() {

        // build a dialog //
        optionsAlert = new AlertDialog.Builder(this);
        optionsAlert.setTitle("Select Settings");
        optionslayout = getLayoutInflater().inflate(R.layout.options_dialog, null);
        optionsAlert.setView(optionslayout);

        //views for dialog
        btnInvertScreen = (Button) optionslayout.findViewById(R.id.buttonInvert);
        btnPreventSleep = (Button) optionslayout.findViewById(R.id.buttonSleep);
        btnCustomDisplay = (Button) optionslayout.findViewById(R.id.buttonCustomDisplay);
        btnWeather = (Button) optionslayout.findViewById(R.id.buttonWeather);
        btnAlarm = (Button) optionslayout.findViewById(R.id.buttonAlarm);
        btnOptionsClose = (Button) optionslayout.findViewById(R.id.buttonOptionsClose);

        //set text
        btnInvertScreen.setText(screenMessage);
        btnPreventSleep.setText(sleepMessage);
        optionsDialog = optionsAlert.show();

        // The width is applied after show() on a copy of the window's current attributes so the
        // other attributes stay as they were; 350 is in pixels.
        if (tablet) { //only modify if a tablet
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(optionsDialog.getWindow().getAttributes());
            lp.width = 350;
            optionsDialog.getWindow().setAttributes(lp);
        }

        btnInvertScreen.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                invertButtonLogic();
            }
        });

        btnPreventSleep.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                sleepButtonLogic();
            }
        });

        btnCustomDisplay.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                screenMenu();
                optionsDialog.dismiss();
            }
        });

        btnWeather.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                optionsDialog.dismiss();
                weatherMenu();
            }
        });

        btnAlarm.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                optionsDialog.dismiss();
                launchAlarm();
            }
        });

        btnOptionsClose.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                writePrefs();
                optionsDialog.dismiss();
            }
        });

    }

    /**
     * Toggles the twenty-minute color swap and applies the matching colors at once. invertScreen
     * leaves inverted true, so changeColor puts colorb behind; noInvertScreen leaves it false, so
     * colora returns. With the defaults, turning inverting on gives a light gray background with
     * black text. resetTiming restarts the count, so the first automatic swap comes a full period
     * later.
     */
    private void invertButtonLogic() {
        btnInvertScreen = (Button) optionslayout.findViewById(R.id.buttonInvert);

        if (invertingScreen) {
            noInvertScreen();
        } else {
            invertScreen();
        }
        btnInvertScreen.setText(screenMessage);
        resetTiming();
        changeColor();
    }

    /**
     * Toggles keep-awake. Turning it on while unplugged shows the warning but applies the flags
     * right away; the warning's NO button clears them again.
     */
    private void sleepButtonLogic() {
        dialogRan = false;
        if (stayOn) {
            clearActiveFlags();
        } else {
            if (chargePlug == 0) {
                unpluggedDialog();
            }
            setAliveFlags();

        }
        // The label is set inside clearActiveFlags or setAliveFlags, so it has to be read after
        // them.
        btnPreventSleep.setText(sleepMessage);
    }

    /**
     * Restores light gray text on black and drops every custom image; because customImage is now
     * false, setColor paints the solid background again.
     */
    private void setDefaultColors() {
        colora = Color.BLACK;
        color1 = Color.BLACK;
        colorb = Color.LTGRAY;
        color2 = Color.LTGRAY;
        clearCustomImages();
        setColor();
    }

    /**
     * The list is emptied in place, which also empties the image dialog's adapter since it wraps
     * the same list.
     */
    private void clearCustomImages() {
        customImage = false;
        imageCount = 0;
        if (imagelist.size() > 0) {
            imagelist.clear();
        }
    }

    /**
     * Rebuilds the options dialog only if it is on screen, so its labels pick up a mode changed by
     * the unplugged warning.
     */
    private void checkOptionsShowing() {
        if (optionsDialog != null && optionsDialog.isShowing()) {
            optionsDialog.dismiss();
            optionsMenu();
        }
    }

    /**
     * Opens the system alarm list; when no app handles the intent startActivity throws, and a
     * toast is shown instead.
     */
    private void launchAlarm() {
        Intent i = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
        try {
            startActivity(i);
        } catch (Exception e) {
            Toast.makeText(getBaseContext(),
                    "Cannot Launch Built in Alarm",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the alarm icon when a next alarm is known. On Lollipop and later getNextAlarmClock
     * returns null when no alarm is set, so toString throws and nextAlarm stays null, hiding the
     * icon; older versions read the formatted next-alarm setting, where null or empty also hides
     * it.
     */
    private void testAlarms() {
        String nextAlarm = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            am.getNextAlarmClock();

            try {
                nextAlarm = am.getNextAlarmClock().toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            nextAlarm = Settings.System
                    .getString(getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
        }
        if (TextUtils.isEmpty(nextAlarm)) {
            hideAlarm();
        } else {
            showAlarm();
        }
    }


    private void showAlarm() {
        imgAlarm = (ImageView) findViewById(R.id.imageAlarm);
        imgAlarm.setVisibility(View.VISIBLE);
    }

    private void hideAlarm() {
        imgAlarm = (ImageView) findViewById(R.id.imageAlarm);
        imgAlarm.setVisibility(View.INVISIBLE);
    }

    /**
     * Same build pattern as optionsMenu: a new layout on each call and a narrower window on
     * tablets. The color buttons open their pickers over this dialog, while the image button
     * dismisses it before the image dialog appears.
     */
    private void screenMenu() {
        // build a dialog //
        screenAlert = new AlertDialog.Builder(this);
        screenAlert.setTitle("Customize Display");
        screenlayout = getLayoutInflater().inflate(R.layout.screen_dialog, null);
        screenAlert.setView(screenlayout);

        //views for dialog
        btnTextColor = (Button) screenlayout.findViewById(R.id.buttonTextColor);
        btnBackgroundColor = (Button) screenlayout.findViewById(R.id.buttonBackgroundColor);
        btnScreenClose = (Button) screenlayout.findViewById(R.id.buttonScreenClose);
        btnBackgroundImage = (Button) screenlayout.findViewById(R.id.buttonBackgroundImage);
        btnDefaultColor = (Button) screenlayout.findViewById(R.id.buttonDefaultColor);
        screenDialog = screenAlert.show();

        if (tablet) { //only modify if a tablet
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(screenDialog.getWindow().getAttributes());
            lp.width = 350;
            screenDialog.getWindow().setAttributes(lp);
        }


        btnTextColor.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                textColorPick();
            }

        });


        btnBackgroundColor.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                backgroundColorPick();
            }

        });

        btnBackgroundImage.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                pickImageSource();
                screenDialog.dismiss();
            }

        });

        btnDefaultColor.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                // Colors change immediately and the screen dialog stays open.
                setDefaultColors();
            }

        });

        btnScreenClose.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                writePrefs();
                screenDialog.dismiss();
            }
        });

    }

    /**
     * Called after the unplugged warning is answered; rebuilding the open screen dialog keeps it
     * consistent with the options and image dialogs, which are rebuilt the same way.
     */
    private void checkScreenShowing() {
        if (screenDialog != null && screenDialog.isShowing()) {
            screenDialog.dismiss();
            screenMenu();
        }
    }

    /**
     * Creates but does not show the image dialog; pickImageSource shows it. A new ArrayAdapter
     * over imagelist replaces the adapter field on each call, so later notifyDataSetChanged calls
     * reach the newest list view.
     */
    private void buildImageDialog() {
        // build a dialog //
        imagelayout = getLayoutInflater().inflate(R.layout.image_dialog, null);

        //views for dialog
        btnLocalImage = (Button) imagelayout.findViewById(R.id.buttonLocalImage);
        btnURLImage = (Button) imagelayout.findViewById(R.id.buttonURLImage);
        btnImageClose = (Button) imagelayout.findViewById(R.id.buttonImageClose);
        lstImages = (ListView) imagelayout.findViewById(R.id.listViewImages);

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, imagelist);
        lstImages.setAdapter(adapter);
        imageAlert = new AlertDialog.Builder(this);
        imageAlert.setTitle("Background Images");
        imageAlert.setView(imagelayout);

        btnLocalImage.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                imageDialog.dismiss();
                pickLocalImage();
            }

        });

        btnURLImage.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                pickURLImage();
            }

        });

        btnImageClose.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                writePrefs();
                imageDialog.dismiss();
            }
        });

        // Long press deletes an entry and steps imageCount back, e.g. 3 entries with imageCount 2
        // become 2 entries with imageCount 1; checkCustomImage then shows the image at that index,
        // or the solid color if the list is now empty. Returning true consumes the press so the
        // item-click editor does not also open.
        lstImages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                imagelist.remove(pos);
                adapter.notifyDataSetChanged();
                if (imageCount > 0) {
                    imageCount = imageCount - 1;
                }
                checkCustomImage();
                return true;
            }
        });

        // The tapped position is captured so the editor's OK handler replaces the same index.
        lstImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                editImage = imagelist.get(pos);
                editImageText(pos);

            }
        });

        imageDialog = imageAlert.create();
    }

    /**
     * localImage, set by pickLocalImage, triggers the one-time rework below and is then cleared,
     * so later openings skip it. The dialog is rebuilt on every call, attaching a new adapter to
     * the list view.
     */
    private void pickImageSource() {
        if (localImage) {
            Set<String> set = new HashSet<String>();
            set.addAll(imagelist);
            try {
                // The adapter was built directly over imagelist, so clearing it empties imagelist
                // and addAll refills it from the set taken before. Images picked more than once
                // collapse to one entry, and the order follows the HashSet rather than insertion.
                adapter.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
            adapter.addAll(set);
            adapter.notifyDataSetChanged();
        }
        localImage = false;
        buildImageDialog();
        imageDialog.show();
    }

    /**
     * Lets the user retype one entry. The OK listener is attached in onShow, replacing the
     * button's default handler, so the dialog closes only through the explicit dismiss. The text
     * is stored as typed, without the URL check pickURLImage applies, and is used the next time
     * checkCustomImage reaches that index.
     */
    private void editImageText(final int position) {
        final EditText modEditText = new EditText(this);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Modify Image Location")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Ok", null)
                .setView(modEditText)
                .create();

        modEditText.setText(editImage);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        newImage = modEditText.getText().toString();
                        imagelist.set(position, newImage);
                        adapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }


    /**
     * Before KitKat the generic content chooser is used; from KitKat on, the document picker. Both
     * report back under PICK_FROM_FILE, and localImage tells pickImageSource to rework the list
     * when the dialog reopens.
     */
    private void pickLocalImage() {
        localImage = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, PICK_FROM_FILE);
        } else {
            final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, PICK_FROM_FILE);
        }

    }

    /**
     * Any result other than RESULT_OK, whatever its request code, advances the background rotation
     * and reopens the image dialog, returning the user to the list they picked from.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            checkCustomImage();
            pickImageSource();
        } else if (requestCode == PICK_FROM_FILE) {
            // The returned content URI is stored as a string and later handed to the image loader.
            // A document from ACTION_OPEN_DOCUMENT stays readable after a restart only once its
            // read permission is persisted.
            imageUri = data.getData();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getContentResolver().takePersistableUriPermission(imageUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            imageUrl = imageUri.toString();
            // The entry is appended and saved, then checkCustomImage shows the image at
            // imageCount, which need not be the one just added.
            imagelist.add(imageUrl);
            adapter.notifyDataSetChanged();
            writePrefs();
            checkCustomImage();
            pickImageSource();
        }
    }

    /**
     * Accepts a typed address only if java.net.URL parses it; on MalformedURLException a toast
     * appears, and because the OK listener replaced the default one after show, the dialog stays
     * open for correction. Parsing checks only the form and protocol and contacts nothing, so an
     * unreachable link is accepted here and fails later in the image loader.
     */
    private void pickURLImage() {
        final EditText urlEditText = new EditText(this);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Enter the image URL here")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Ok", null)
                .setView(urlEditText)
                .create();
        urlEditText.setText("http://");
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        try {
                            URL url = new URL(urlEditText.getText().toString());
                            imageUrl = url.toString();
                            imagelist.add(imageUrl);
                            adapter.notifyDataSetChanged();
                            dialog.dismiss();
                            checkCustomImage();
                        } catch (MalformedURLException e) {
                            Toast.makeText(getBaseContext(),
                                    "Invalid URL",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Advances the background rotation: shows imagelist[imageCount] and moves imageCount forward,
     * wrapping to 0 after the last entry. With three images and imageCount 2, index 2 is shown and
     * imageCount becomes 0. An empty list turns customImage off and repaints the solid color. It
     * runs on resume, after list changes and every twenty minutes, and each call moves the
     * rotation one step.
     */
    private void checkCustomImage() {
        if (imagelist.size() > 0) {
            customImage = true;
            imageUrl = imagelist.get(imageCount);
            if (imageCount < imagelist.size() - 1) {
                imageCount++;
            } else {
                imageCount = 0;
            }
            setBackgroundImage();
        } else {
            customImage = false;
            setColor();
        }
    }

    /**
     * Gives the image loader singleton a default failure image; this has to run before any
     * loadImage call.
     */
    private void initializeImageLoader() {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.storm)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).defaultDisplayImageOptions(defaultOptions).build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Loads imageUrl asynchronously. On success the bitmap becomes the layout background at alpha
     * 100 out of 255; on failure a toast appears and the fallback drawable is used at full
     * opacity. setColor leaves this background in place while customImage is true.
     */
    private void setBackgroundImage() {
        screenLayout = (TableLayout) findViewById(R.id.screenLayout);

        ImageLoader.getInstance().loadImage(imageUrl, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                Drawable alphaHolder = new BitmapDrawable(getApplicationContext().getResources(), loadedImage);
                alphaHolder.setAlpha(100);
                screenLayout.setBackground(alphaHolder);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Toast.makeText(getApplicationContext(), "Failed Loading", Toast.LENGTH_SHORT).show();
                Drawable drawable = ContextCompat.getDrawable(MainActivity.this, R.drawable.storm);
                screenLayout.setBackground(drawable);

            }
        });
    }

    /**
     * Rebuilds the image dialog through pickImageSource, which also reworks the list first if
     * localImage is still set.
     */
    private void checkImageShowing() {
        if (imageDialog != null && imageDialog.isShowing()) {
            imageDialog.dismiss();
            pickImageSource();
        }

    }

    /**
     * Turns keep-awake off: both window flags are cleared, the label switches to the allow-sleep
     * text and the state is saved. It is reached from the sleep button, the warning's NO, the
     * low-battery rule and the twenty-minute tick when the warning is left unanswered.
     */
    private void clearActiveFlags() {
        sleepMessage = getString(R.string.allowSleepMessage);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        stayOn = false;
        writePrefs();
    }

    /**
     * Keeps the screen on and dismisses the keyguard while this window is in front, then records
     * the mode in the label and preferences.
     */
    private void setAliveFlags() {
        sleepMessage = getString(R.string.preventSleepMessage);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        stayOn = true;
        writePrefs();

    }

    /**
     * Warns that keep-awake drains the battery while unplugged. unpluggedOpen stays true until a
     * button is pressed, and the twenty-minute tick treats an unanswered warning as NO. After
     * either answer the open settings dialogs are rebuilt so their labels match. The dialog is
     * kept in no field, so checkDialogs does not record it.
     */
    private void unpluggedDialog() {
        dialogRan = true;
        unpluggedOpen = true;
        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
        alertDialog.setTitle("Power Unplugged!");
        alertDialog.setMessage("Preventing sleep mode will drain your battery, are you sure you want to Prevent Sleep?");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setAliveFlags();
                unpluggedOpen = false;
                dialog.dismiss();
                checkOptionsShowing();
                checkScreenShowing();
                checkImageShowing();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                clearActiveFlags();
                unpluggedOpen = false;
                dialog.dismiss();
                checkOptionsShowing();
                checkScreenShowing();
                checkImageShowing();

            }
        });

        alertDialog.show();

    }

    /**
     * Sets inverted as well, which decides the colors the next changeColor call applies.
     */
    private void noInvertScreen() {
        screenMessage = getString(R.string.staticScreenMessage);
        invertingScreen = false;
        inverted = false;
        writePrefs();
    }

    private void invertScreen() {
        screenMessage = getString(R.string.invertingScreenMessage);
        invertingScreen = true;
        inverted = true;
        writePrefs();
    }

    /**
     * Swaps which color of the pair is the background: with inverted true, colorb goes behind and
     * colora becomes the text; otherwise the reverse. setColor then recomputes inverted from the
     * result.
     */
    private void changeColor() {
        if (inverted) {
            color1 = colorb;
            color2 = colora;
            inverted = false;
        } else {
            color1 = colora;
            color2 = colorb;
            inverted = true;
        }
        setColor();
    }

    /**
     * Paints every text and icon with color2 and the settings button's background with color1, and
     * fills the layout with color1 unless a custom image is set. It saves all preferences at the
     * end, so each picker change also writes the settings file.
     */
    private void setColor() {
        // Keeps inverted in step with the colors drawn, as changeColor leaves it: true while colora
        // fills the background. The pickers go by it.
        inverted = color1 == colora;
        screenLayout = (TableLayout) findViewById(R.id.screenLayout);
        imgBattery = (ImageView) findViewById(R.id.imageBattery);
        txtTime = (TextView) findViewById(R.id.textTime);
        batteryTxt = (TextView) findViewById(R.id.batteryTxt);
        txtDate = (TextClock) findViewById(R.id.textDate);
        txtClock = (TextClock) findViewById(R.id.textClock);
        btnSettings = (ImageButton) findViewById(R.id.buttonSettings);
        imgAlarm = (ImageView) findViewById(R.id.imageAlarm);


        imgWeather = (ImageView) findViewById(R.id.imageWeather);
        txtTemp = (TextView) findViewById(R.id.textTemp);
        txtHumidityLabel = (TextView) findViewById(R.id.textHumidityLabel);
        txtHumidity = (TextView) findViewById(R.id.textHumidity);
        txtWindLabel = (TextView) findViewById(R.id.textWindLabel);
        txtWind = (TextView) findViewById(R.id.textWind);
        txtRainLabel = (TextView) findViewById(R.id.textRainLabel);
        txtRain = (TextView) findViewById(R.id.textRain);
        txtPressureLabel = (TextView) findViewById(R.id.textPressureLabel);
        txtPressure = (TextView) findViewById(R.id.textPressure);
        txtSnowLabel = (TextView) findViewById(R.id.textSnowLabel);
        txtSnow = (TextView) findViewById(R.id.textSnow);
        txtDewPointLabel = (TextView) findViewById(R.id.textDewPointLabel);
        txtDewPoint = (TextView) findViewById(R.id.textDewPoint);
        txtDescr = (TextView) findViewById(R.id.textDescr);

        txtTemp.setTextColor(color2);
        txtHumidityLabel.setTextColor(color2);
        txtHumidity.setTextColor(color2);
        txtWindLabel.setTextColor(color2);
        txtWind.setTextColor(color2);
        txtRainLabel.setTextColor(color2);
        txtRain.setTextColor(color2);
        txtPressureLabel.setTextColor(color2);
        txtPressure.setTextColor(color2);
        txtSnowLabel.setTextColor(color2);
        txtSnow.setTextColor(color2);
        txtDewPointLabel.setTextColor(color2);
        txtDewPoint.setTextColor(color2);
        txtDescr.setTextColor(color2);
        txtTime.setTextColor(color2);
        txtDate.setTextColor(color2);
        batteryTxt.setTextColor(color2);
        txtClock.setTextColor(color2);

        imgBattery.setColorFilter(color2);
        imgWeather.setColorFilter(color2);
        btnSettings.setColorFilter(color2);
        btnSettings.setBackgroundColor(color1);
        imgAlarm.setColorFilter(color2);
        if (customImage == false) {
            screenLayout.setBackgroundColor(color1);
        }

        writePrefs();
    }

    /**
     * Removes any pending tick and queues a new one at once with a fresh startTime, so the elapsed
     * count restarts at zero. When called from inside the tick it removes the repost just queued
     * there, leaving only one chain of ticks; the onResume call likewise keeps ticks from
     * stacking.
     */
    private void resetTiming() {
        try {
            customHandler.removeCallbacks(updateTimerThread);
        } catch (Exception e) {

        }
        startTiming();
    }

    private void startTiming() {
        startTime = SystemClock.uptimeMillis();
        customHandler.postDelayed(updateTimerThread, 0);
    }


    private Runnable updateTimerThread = new Runnable() {

        // runs every second; every 10 seconds check alarms, hide the swipe hint
        // and rotate the weather item; every 20 minutes refresh display and weather
        public void run() {
            // uptimeMillis does not advance during deep sleep, so time spent with the device
            // asleep is not counted toward the twenty minutes.
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            // Example: 20,345 ms gives secs 20 and mins 0. The ten-second block runs when secs is
            // 0, 10, 20 and so on, and the hint is hidden from the 10-second mark on.
            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            customHandler.postDelayed(this, 1000);

            if (secs % 10 == 0) {
                testAlarms();
                if (secs > 5) {
                    hideSwipe();
                }
                if (weatherEnabled && rotateWeather) {
                    // Steps weatherListItem through 0..spinnerSize-1 and back to 0; with 4 items
                    // the sequence is 1, 2, 3, 0. An index past the end of weatherItems, including
                    // 0 on an empty list, makes get throw, the catch keeps the previous
                    // spinnerSelected, and updateWeather shows that reading again.
                    if (spinnerSize > 0 && weatherListItem < spinnerSize - 1) {
                        weatherListItem++;
                    } else {
                        weatherListItem = 0;
                    }
                    try {
                        spinnerSelected = weatherItems.get(weatherListItem);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    updateWeather();
                }

            }
            // After twenty minutes the count restarts, the next background image is shown, colors
            // swap in inverting mode, an unanswered unplugged warning counts as NO, and weather is
            // refetched. With weatherError set, enableWeather already fetches through
            // initWeatherClient, and the weatherEnabled check below then fetches again.
            if (mins >= 20) {
                resetTiming();
                checkCustomImage();
                if (invertingScreen) {
                    changeColor();
                }
                if (unpluggedOpen) {
                    clearActiveFlags();
                }
                if (weatherError) {
                    enableWeather();
                }
                if (weatherEnabled) {
                    getWeather();
                }
            }

        }
    };


    /**
     * Turns vertical drags anywhere on the layout into brightness steps. lastY starts at the down
     * position and then takes the newest historical sample of each move batch, so each ACTION_MOVE
     * compares with the previous point. A finger moving down (growing y) dims, one moving up
     * brightens, one step per move event. Returning true consumes the down event, which is what
     * makes the layout receive the moves that follow.
     */
    private void checkTouch() {
        screenLayout = (TableLayout) findViewById(R.id.screenLayout);
        screenLayout.setOnTouchListener(new View.OnTouchListener() {
            float lastY;
            float yPosition;

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                final int action = event.getAction();
                yPosition = event.getY();
                if (action == MotionEvent.ACTION_DOWN) {
                    lastY = yPosition;
                }
                if (action == MotionEvent.ACTION_MOVE) {
                    showSwipe();
                    int historySize = event.getHistorySize();
                    if (historySize > 0) {
                        lastY = event.getHistoricalY(historySize - 1);
                    }
                    if (yPosition > lastY) {
                        decreaseBrightness();
                    } else if (yPosition < lastY) {
                        increaseBrightness();
                    }
                }
                return true;
            }
        });
    }


    /**
     * Steps of 5: from the default 200, eleven steps up reach 255 and forty steps down reach 0,
     * where the guards stop further change.
     */
    private void increaseBrightness() {
        if (brightness < 255) {
            brightness = brightness + 5;
        }
        changeBrightness();
    }

    private void decreaseBrightness() {
        if (brightness > 0) {
            brightness = brightness - 5;
        }
        changeBrightness();
    }

    /**
     * Writes the system brightness setting, so the level stays after leaving the app; the app's
     * own copy is saved by writePrefs.
     */
    private void changeBrightness() {
        ContentResolver cResolver = getApplicationContext()
                .getContentResolver();
        // Switching to manual mode first keeps automatic brightness from overriding the value
        // written next. Without the right to write system settings the swipe changes nothing.
        try {
            Settings.System.putInt(cResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS,
                    brightness);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a color wheel with saturation/value and opacity bars for the text color. Every wheel
     * change repaints at once through setColor, and the first button saves and hands over to the
     * background picker.
     */
    private void textColorPick() {


        colorPickAlert = new AlertDialog.Builder(this);
        colorPickAlert.setTitle("Choose Text Color");
        dialoglayout = getLayoutInflater().inflate(R.layout.color_pick_dialog, null);
        colorPickAlert.setView(dialoglayout);

        picker = (ColorPicker) dialoglayout.findViewById(R.id.picker);
        svBar = (SVBar) dialoglayout.findViewById(R.id.svbar);
        opacityBar = (OpacityBar) dialoglayout.findViewById(R.id.opacitybar);
        picker.addSVBar(svBar);
        picker.addOpacityBar(opacityBar);

        textColorDialog = colorPickAlert.show();

        colorSelectedBtn = (Button) dialoglayout.findViewById(R.id.button1);
        colorCloseBtn = (Button) dialoglayout.findViewById(R.id.buttonClose);

        // Both pickers inflate the same layout, so the first button is relabeled to switch to the
        // other picker.
        colorSelectedBtn.setText("Background Selector");

        colorSelectedBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                textColorDialog.dismiss();
                writePrefs();
                backgroundColorPick();
            }
        });

        colorCloseBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                textColorDialog.dismiss();
                writePrefs();
            }
        });

        // stores the picked text color in the slot that is currently used for text
        picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {

            @Override
            public void onColorChanged(int color) {
                if (inverted) {
                    colorb = color2 = color;
                    color1 = colora;
                } else {
                    colora = color2 = color;
                    color1 = colorb;
                }
                setColor();
            }
        });
    }


    //copy of above but sets background value
    private void backgroundColorPick() {

        colorPickAlert = new AlertDialog.Builder(this);
        colorPickAlert.setTitle("Choose Background Color");
        dialoglayout = getLayoutInflater().inflate(R.layout.color_pick_dialog, null);
        colorPickAlert.setView(dialoglayout);

        picker = (ColorPicker) dialoglayout.findViewById(R.id.picker);
        svBar = (SVBar) dialoglayout.findViewById(R.id.svbar);
        opacityBar = (OpacityBar) dialoglayout.findViewById(R.id.opacitybar);
        picker.addSVBar(svBar);
        picker.addOpacityBar(opacityBar);

        backgroundColorDialog = colorPickAlert.show();

        colorSelectedBtn = (Button) dialoglayout.findViewById(R.id.button1);
        colorCloseBtn = (Button) dialoglayout.findViewById(R.id.buttonClose);

        colorSelectedBtn.setText("Text Selector");

        colorSelectedBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                backgroundColorDialog.dismiss();
                writePrefs();
                textColorPick();
            }
        });

        colorCloseBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                backgroundColorDialog.dismiss();
                writePrefs();
            }
        });

        // Writes the pick into whichever color of the pair is now behind the text. With the
        // defaults, black colora is the background, so inverted is true; picking blue sets colora
        // and color1 to blue and leaves the light gray text.
        picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {

            @Override
            public void onColorChanged(int color) {
                if (inverted) {
                    color1 = colora = color;
                    color2 = colorb;
                } else {
                    color1 = colorb = color;
                    color2 = colora;
                }
                setColor();
            }
        });
    }

    /**
     * Offers only readings that are present: zero numbers and null strings are left out, so 0 wind
     * or a 0 dew point is skipped too. Example: humidity 60, wind 0, pressure nonzero, rain and
     * snow null, dew point nonzero and a description give Humidity, Pressure, Dew Point,
     * Description, and spinnerSize 4.
     */
    private void buildWeatherList() {
        weatherItems.clear();
        if (currentHum != 0) {
            weatherItems.add("Humidity");
        }
        if (currentWind != 0) {
            weatherItems.add("Wind");
        }
        if (currentPressure != 0) {
            weatherItems.add("Pressure");
        }
        if (currentRain != null) {
            weatherItems.add("Rain");
        }
        if (currentSnow != null) {
            weatherItems.add("Snow");
        }
        if (currentDewPoint != 0) {
            weatherItems.add("Dew Point");
        }
        if (currentDescr != null) {
            weatherItems.add("Description");
        }
        spinnerSize = weatherItems.size();
    }

    /**
     * Opens the weather settings and starts a fresh fetch right away through initWeatherClient,
     * using the unit choice already stored. The spinner adapter wraps weatherItems, so it lists
     * what the last fetch produced. The checkboxes and the switch only update fields; the close
     * button applies them.
     */
    private void weatherMenu() {

        // build a dialog //
        weatherAlert = new AlertDialog.Builder(this);
        weatherAlert.setTitle("Weather Settings");
        weatherlayout = getLayoutInflater().inflate(R.layout.weather_dialog, null);
        weatherAlert.setView(weatherlayout);

        //views for dialog
        chkWeather = (CheckBox) weatherlayout.findViewById(R.id.checkWeather);
        chkRotate = (CheckBox) weatherlayout.findViewById(R.id.checkRotate);
        swtWeather = (Switch) weatherlayout.findViewById(R.id.switchUnits);
        spnWeather = (Spinner) weatherlayout.findViewById(R.id.spinner);
        btnWeatherClose = (Button) weatherlayout.findViewById(R.id.buttonWeatherClose);
        txtUnits = (TextView) weatherlayout.findViewById(R.id.textUnits);

        initWeatherClient();

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, weatherItems);
        spinnerAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnWeather.setAdapter(spinnerAdapter);
        chkWeather.setChecked(weatherEnabled);
        chkRotate.setChecked(rotateWeather);
        swtWeather.setChecked(weatherMetric);
        if (weatherMetric) {
            txtUnits.setText(" \u2103, kph, mm");
        } else {
            txtUnits.setText(" \u2109, mph, in");
        }
        weatherDialog = weatherAlert.show();

        if (tablet) { //only modify if a tablet
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(weatherDialog.getWindow().getAttributes());
            lp.width = 350;
            weatherDialog.getWindow().setAttributes(lp);
        }

        chkWeather.setOnClickListener(new CheckBox.OnClickListener() {
            public void onClick(View v) {
                // Only the field changes here; the close button decides between fetching and
                // hiding.
                weatherEnabled = ((CheckBox) v).isChecked();
            }
        });

        swtWeather.setOnClickListener(new Switch.OnClickListener() {

            public void onClick(View v) {
                if (((Switch) v).isChecked()) {
                    weatherMetric = true;
                    txtUnits.setText(" \u2103, kph, mm");
                } else {
                    weatherMetric = false;
                    txtUnits.setText(" \u2109, mph, in");
                }
            }
        });

        chkRotate.setOnClickListener(new CheckBox.OnClickListener() {
            public void onClick(View v) {
                rotateWeather = ((CheckBox) v).isChecked();
            }
        });

        spnWeather.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            // The choice shows on screen at the next updateWeather, from a fetch or a rotation
            // step, not at once.
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                weatherListItem = position;
                spinnerSelected = spnWeather.getItemAtPosition(position)
                        .toString();

            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });

        // Closing with weather on rebuilds the client so a unit change applies and a fetch starts;
        // with it off the readings are hidden. Nothing is saved here; onPause and the other
        // writePrefs calls persist these fields.
        btnWeatherClose.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                if (weatherEnabled) {
                    initWeatherClient();
                } else {
                    hideWeather();
                }
                weatherDialog.dismiss();
            }
        });

    }

    /**
     * Keeps the request unit system, the display suffixes and the pressure factor in step.
     * Example: a reported pressure of 1000 is displayed as 29.53 in imperial mode and 750.06 in
     * metric.
     */
    private void changeUnits(WeatherConfig config) {
        if (weatherMetric) {
            config.unitSystem = WeatherConfig.UNIT_SYSTEM.M;
            tempUnits = " \u2103";
            windUnits = " kph";
            precUnits = " mm";
            pressUnits = " mm";
            pressureConversion = .750062f;
        } else {
            config.unitSystem = WeatherConfig.UNIT_SYSTEM.I;
            tempUnits = " \u2109";
            windUnits = " mph";
            precUnits = " in";
            pressUnits = " in";
            pressureConversion = .02953f;
        }
    }

    /**
     * Builds a new client on each call, so the current unit choice goes into its config, and then
     * starts a fetch.
     */
    private void initWeatherClient() {
        WeatherClient.ClientBuilder builder = new WeatherClient.ClientBuilder();
        WeatherConfig config = new WeatherConfig();
        changeUnits(config);
        config.lang = "en";
        config.maxResult = 3;
        config.numDays = 3;
        config.ApiKey = "YOUR_OPENWEATHERMAP_API_KEY";
        try {
            weatherclient = builder
                    .attach(this)
                    .provider(new OpenweathermapProviderType())
                    .httpClient(WeatherClientDefault.class).config(config)
                    .build();
        } catch (Throwable e) {
            // A failed build turns weather off and sets weatherError, so the 20-minute tick
            // retries. There is no client to fetch with.
            disableWeather();
            return;
        }
        getWeather();

    }

    /**
     * Finds coordinates, saves them, then requests current conditions asynchronously. The position
     * is the last known fix of the best low-power, coarse, free provider. Permission is requested
     * only when no rationale is due, and execution goes on without waiting for the answer; without
     * the grant getLastKnownLocation throws SecurityException, and a null fix throws on
     * getLatitude, both landing in the catch below.
     */
    private void getWeather() {
        readLocation();
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setCostAllowed(false);
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        String bestProvider = locationManager.getBestProvider(criteria, false);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSION_ACCESS_COURSE_LOCATION);
            }
        }
        try {
            lat = locationManager.getLastKnownLocation(bestProvider)
                    .getLatitude();
            lon = locationManager.getLastKnownLocation(bestProvider)
                    .getLongitude();

        } catch (Exception e) {
            // The saved pair is used only when both values are nonzero; with nothing stored,
            // readLocation yields 0.0 for each, weather is switched off, and the twenty-minute
            // tick tries again.
            if (savedLat == 0 || savedLon == 0) {
                Toast.makeText(
                        this, "Can't find location, Please check Location Services",
                        Toast.LENGTH_LONG).show();
                disableWeather();
                return;
            } else {
                lat = savedLat;
                lon = savedLon;
                Toast.makeText(this,
                        "Location Error, using Saved Coordinates",
                        Toast.LENGTH_SHORT).show();
            }
        }
        // Saved even when the saved pair was used, which rewrites the same values.
        writeLocation();
        weatherclient.getCurrentCondition(new WeatherRequest(lon, lat),
                new WeatherClient.WeatherEventListener() {

                    @Override
                    public void onWeatherRetrieved(CurrentWeather currentWeather) {
                        currentTemp = currentWeather.weather.temperature.getTemp();
                        currentHum = currentWeather.weather.currentCondition
                                .getHumidity();
                        currentWind = currentWeather.weather.wind.getSpeed();
                        currentPressure = currentWeather.weather.currentCondition
                                .getPressure();
                        currentDescr = currentWeather.weather.currentCondition
                                .getDescr();
                        currentDewPoint = currentWeather.weather.currentCondition
                                .getDewPoint();

                        imgWeather = (ImageView) findViewById(R.id.imageWeather);
                        imgWeather.setVisibility(View.VISIBLE);
                        // The drawable is chosen from the condition's icon code and id by
                        // WeatherIconMapper at the end of this class.
                        imgWeather.setImageResource(WeatherIconMapper
                                .getWeatherResource(
                                        currentWeather.weather.currentCondition
                                                .getIcon(),
                                        currentWeather.weather.currentCondition
                                                .getWeatherId()));

                        // Converted once per fetch from the raw value, so currentPressure holds
                        // the value to display.
                        currentPressure = currentPressure * pressureConversion;
                        // Set only when a time and a nonzero amount are present; otherwise the
                        // field keeps its previous value, which may come from an earlier fetch.
                        if (currentWeather.weather.rain[0].getTime() != null && currentWeather.weather.rain[0].getAmmount() != 0) {
                            currentRain = currentWeather.weather.rain[0].getTime() + ":" + currentWeather.weather.rain[0].getAmmount();
                        }

                        if (currentWeather.weather.snow.getTime() != null && currentWeather.weather.snow.getAmmount() != 0) {
                            currentSnow = currentWeather.weather.snow.getTime() + ":" + currentWeather.weather.snow.getAmmount();
                        }

                        buildWeatherList();

                        if (weatherEnabled) {
                            updateWeather();
                        }
                    }

                    @Override
                    public void onWeatherError(WeatherLibException e) {
                        disableWeather();
                    }

                    @Override
                    public void onConnectionError(Throwable throwable) {
                        disableWeather();
                    }
                });
    }

    /**
     * Hides the readings and marks the failure; the tick's weatherError check is what undoes this.
     */
    private void disableWeather() {
        weatherEnabled = false;
        weatherError = true;
        hideWeather();
    }

    private void enableWeather() {
        weatherEnabled = true;
        weatherError = false;
        initWeatherClient();
    }

    /**
     * Hides everything, then shows the temperature, the icon and one extra reading whose label
     * equals spinnerSelected; the compared strings have to match the labels added in
     * buildWeatherList. When spinnerSelected is null or matches none, only temperature and icon
     * show. Temperature is rounded to whole degrees, e.g. 21.6 shows as 22 followed by the unit
     * suffix.
     */
    private void updateWeather() {
        hideWeather();

        txtTemp = (TextView) findViewById(R.id.textTemp);
        txtHumidityLabel = (TextView) findViewById(R.id.textHumidityLabel);
        txtHumidity = (TextView) findViewById(R.id.textHumidity);
        txtWindLabel = (TextView) findViewById(R.id.textWindLabel);
        txtWind = (TextView) findViewById(R.id.textWind);
        txtRainLabel = (TextView) findViewById(R.id.textRainLabel);
        txtRain = (TextView) findViewById(R.id.textRain);
        txtPressureLabel = (TextView) findViewById(R.id.textPressureLabel);
        txtPressure = (TextView) findViewById(R.id.textPressure);
        txtSnowLabel = (TextView) findViewById(R.id.textSnowLabel);
        txtSnow = (TextView) findViewById(R.id.textSnow);
        txtDewPointLabel = (TextView) findViewById(R.id.textDewPointLabel);
        txtDewPoint = (TextView) findViewById(R.id.textDewPoint);
        txtDescr = (TextView) findViewById(R.id.textDescr);

        txtTemp.setVisibility(View.VISIBLE);
        txtTemp.setText(String.format("%.0f", currentTemp) + tempUnits);

        imgWeather = (ImageView) findViewById(R.id.imageWeather);
        imgWeather.setVisibility(View.VISIBLE);

        if ("Humidity".equals(spinnerSelected)) {
            txtHumidityLabel.setVisibility(View.VISIBLE);
            txtHumidity.setVisibility(View.VISIBLE);
            txtHumidity.setText(String.format("%.0f", currentHum) + " %");
        }

        if ("Wind".equals(spinnerSelected)) {
            txtWindLabel.setVisibility(View.VISIBLE);
            txtWind.setVisibility(View.VISIBLE);
            txtWind.setText(String.format("%.0f", currentWind) + windUnits);
        }

        if ("Pressure".equals(spinnerSelected)) {
            txtPressureLabel.setVisibility(View.VISIBLE);
            txtPressure.setVisibility(View.VISIBLE);
            // Two decimals, so an imperial pressure reads like 29.53 in.
            txtPressure.setText(String.format("%.2f", currentPressure) + pressUnits);
        }

        if ("Rain".equals(spinnerSelected)) {
            txtRainLabel.setVisibility(View.VISIBLE);
            txtRain.setVisibility(View.VISIBLE);
            // Shows the time:amount text built in onWeatherRetrieved followed by the precipitation
            // suffix.
            txtRain.setText(currentRain + precUnits);
        }

        if ("Snow".equals(spinnerSelected)) {
            txtSnowLabel.setVisibility(View.VISIBLE);
            txtSnow.setVisibility(View.VISIBLE);
            txtSnow.setText(currentSnow + precUnits);
        }

        if ("Dew Point".equals(spinnerSelected)) {
            txtDewPointLabel.setVisibility(View.VISIBLE);
            txtDewPoint.setVisibility(View.VISIBLE);
            txtDewPoint.setText(String.format("%.0f", currentDewPoint) + tempUnits);
        }
        if ("Description".equals(spinnerSelected)) {
            txtDescr.setVisibility(View.VISIBLE);
            txtDescr.setText(currentDescr);
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden readings take no space in the layout.
     */
    private void hideWeather() {
        imgWeather = (ImageView) findViewById(R.id.imageWeather);
        txtTemp = (TextView) findViewById(R.id.textTemp);
        txtHumidityLabel = (TextView) findViewById(R.id.textHumidityLabel);
        txtHumidity = (TextView) findViewById(R.id.textHumidity);
        txtWindLabel = (TextView) findViewById(R.id.textWindLabel);
        txtWind = (TextView) findViewById(R.id.textWind);
        txtRainLabel = (TextView) findViewById(R.id.textRainLabel);
        txtRain = (TextView) findViewById(R.id.textRain);
        txtPressureLabel = (TextView) findViewById(R.id.textPressureLabel);
        txtPressure = (TextView) findViewById(R.id.textPressure);
        txtSnowLabel = (TextView) findViewById(R.id.textSnowLabel);
        txtSnow = (TextView) findViewById(R.id.textSnow);
        txtDewPointLabel = (TextView) findViewById(R.id.textDewPointLabel);
        txtDewPoint = (TextView) findViewById(R.id.textDewPoint);
        txtDescr = (TextView) findViewById(R.id.textDescr);

        imgWeather.setVisibility(View.GONE);
        txtTemp.setVisibility(View.GONE);
        txtHumidityLabel.setVisibility(View.GONE);
        txtHumidity.setVisibility(View.GONE);
        txtWindLabel.setVisibility(View.GONE);
        txtWind.setVisibility(View.GONE);
        txtRainLabel.setVisibility(View.GONE);
        txtRain.setVisibility(View.GONE);
        txtPressureLabel.setVisibility(View.GONE);
        txtPressure.setVisibility(View.GONE);
        txtSnowLabel.setVisibility(View.GONE);
        txtSnow.setVisibility(View.GONE);
        txtDewPointLabel.setVisibility(View.GONE);
        txtDewPoint.setVisibility(View.GONE);
        txtDescr.setVisibility(View.GONE);

    }

    /**
     * Restores the invert and keep-awake modes from the saved labels: a label equal to the
     * static-screen or allow-sleep string means off, any other value means on. Each branch saves
     * preferences, and the keep-awake branch reapplies the window flags for the restored state.
     */
    private void checkMessages() {
        if (getString(R.string.staticScreenMessage).equals(screenMessage)) {
            noInvertScreen();
        } else {
            invertScreen();
        }

        if (getString(R.string.allowSleepMessage).equals(sleepMessage)) {
            clearActiveFlags();
        } else {
            setAliveFlags();
        }
    }

    //dialog methods

    private void checkDialogs() {
        // These flags are reset first so a dialog closed since the last pause is not reopened.
        optionsOpen = false;
        backgroundColorOpen = false;
        textColorOpen = false;
        screenOpen = false;
        imageOpen = false;
        weatherOpen = false;
        // Each dialog on screen is noted and dismissed; onPause then saves the notes through
        // writePrefs so onResume opens the same dialogs again. The unplugged warning and the
        // text-entry dialogs are held in no field and are not recorded.
        if (optionsDialog != null && optionsDialog.isShowing()) {
            optionsOpen = true;
            optionsDialog.dismiss();
        }
        if (backgroundColorDialog != null && backgroundColorDialog.isShowing()) {
            backgroundColorOpen = true;
            backgroundColorDialog.dismiss();
        }
        if (textColorDialog != null && textColorDialog.isShowing()) {
            textColorOpen = true;
            textColorDialog.dismiss();
        }
        if (screenDialog != null && screenDialog.isShowing()) {
            screenOpen = true;
            screenDialog.dismiss();

        }
        if (imageDialog != null && imageDialog.isShowing()) {
            imageOpen = true;
            imageDialog.dismiss();
        }
        if (weatherDialog != null && weatherDialog.isShowing()) {
            weatherOpen = true;
            weatherDialog.dismiss();
        }

    }

    /**
     * Registered in onResume; the battery-changed broadcast is sticky, so registering delivers the
     * current state at once and the icon is right straight after resume. EXTRA_PLUGGED is 0 on
     * battery, and the -1 fallback used when the extra is absent counts as plugged in
     * batteryUpdate.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery counts as charging, so keep-awake survives the low-level rule while
            // the status is full.
            isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
            chargePlug = intent
                    .getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            batteryUpdate();
        }
    };

    /**
     * Rewrites the whole settings file: an empty state is committed first, then every field is put
     * and committed, so a key no longer written disappears. Lists are stored as string sets, which
     * drop duplicates and keep no order; after a reload imagelist and weatherItems may come back
     * in another order, and weatherListItem then indexes that new order.
     */
    private void writePrefs() {
        SharedPreferences settings = getSharedPreferences("saveSettings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();

        editor.putBoolean("isCharging", isCharging);
        editor.putBoolean("dialogRan", dialogRan);
        editor.putBoolean("optionsOpen", optionsOpen);
        editor.putBoolean("backgroundColorOpen", backgroundColorOpen);
        editor.putBoolean("textColorOpen", textColorOpen);
        editor.putBoolean("screenOpen", screenOpen);
        editor.putBoolean("imageOpen", imageOpen);
        editor.putBoolean("weatherOpen", weatherOpen);
        editor.putBoolean("customImage", customImage);
        editor.putBoolean("weatherMetric", weatherMetric);
        editor.putBoolean("weatherEnabled", weatherEnabled);
        editor.putBoolean("rotateWeather", rotateWeather);
        editor.putBoolean("tablet", tablet);
        editor.putInt("brightness", brightness);
        editor.putInt("color1", color1);
        editor.putInt("color2", color2);
        editor.putInt("colora", colora);
        editor.putInt("colorb", colorb);
        editor.putInt("weatherListItem", weatherListItem);
        editor.putString("screenMessage", screenMessage);
        editor.putString("sleepMessage", sleepMessage);

        Set<String> set = new HashSet<String>();
        set.addAll(imagelist);
        editor.putStringSet("imagelist", set);
        Set<String> spinnerSet = new HashSet<String>();
        spinnerSet.addAll(weatherItems);
        editor.putStringSet("weatherItems", spinnerSet);
        editor.commit();
    }

    /**
     * Reads back what writePrefs stored; with nothing saved the defaults are light gray on black,
     * brightness 200 and the off labels. spinnerSelected is found by the saved index, and an index
     * past the list's end throws and leaves spinnerSelected as it was.
     */
    private void loadPrefs() {
        SharedPreferences settings = getSharedPreferences("saveSettings",
                Context.MODE_PRIVATE);

        isCharging = settings.getBoolean("isCharging", false);
        dialogRan = settings.getBoolean("dialogRan", false);
        optionsOpen = settings.getBoolean("optionsOpen", false);
        backgroundColorOpen = settings.getBoolean("backgroundColorOpen", false);
        textColorOpen = settings.getBoolean("textColorOpen", false);
        screenOpen = settings.getBoolean("screenOpen", false);
        imageOpen = settings.getBoolean("imageOpen", false);
        weatherOpen = settings.getBoolean("weatherOpen", false);
        customImage = settings.getBoolean("customImage", false);
        weatherMetric = settings.getBoolean("weatherMetric", false);
        weatherEnabled = settings.getBoolean("weatherEnabled", false);
        rotateWeather = settings.getBoolean("rotateWeather", false);
        tablet = settings.getBoolean("tablet", false);
        brightness = settings.getInt("brightness", 200);
        color1 = settings.getInt("color1", Color.BLACK);
        color2 = settings.getInt("color2", Color.LTGRAY);
        colora = settings.getInt("colora", Color.BLACK);
        colorb = settings.getInt("colorb", Color.LTGRAY);
        weatherListItem = settings.getInt("weatherListItem", 0);
        screenMessage = settings.getString("screenMessage", getString(R.string.staticScreenMessage));
        sleepMessage = settings.getString("sleepMessage", getString(R.string.allowSleepMessage));

        try {
            Set<String> set = settings.getStringSet("imagelist", null);
            if (set != null) {
                imagelist.clear();
                imagelist.addAll(set);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Set<String> spinnerSet = settings.getStringSet("weatherItems", null);
            if (spinnerSet != null) {
                weatherItems.clear();
                weatherItems.addAll(spinnerSet);
            }
            spinnerSelected = weatherItems.get(weatherListItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * SharedPreferences has no double type, so each coordinate is stored as the long holding its
     * bit pattern, which keeps the exact value; readLocation reverses this, and a missing key
     * reads as 0, which converts back to 0.0.
     */
    private void writeLocation() {
        SharedPreferences location = getSharedPreferences("location", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = location.edit();
        editor.clear();
        editor.commit();
        editor.putLong("lat", Double.doubleToLongBits(lat));
        editor.putLong("lon", Double.doubleToLongBits(lon));
        editor.commit();
    }

    private void readLocation() {
        SharedPreferences location = getSharedPreferences("location",
                Context.MODE_PRIVATE);
        savedLat = Double.longBitsToDouble(location.getLong("lat", 0));
        savedLon = Double.longBitsToDouble(location.getLong("lon", 0));
    }

    //restores saved settings and reopens dialogs that were open

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mBatInfoReceiver, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
        // Order matters here: loadPrefs comes before anything that reads fields; checkMessages
        // sets the window flags and inverted before setColor recomputes inverted and paints;
        // checkCustomImage sets customImage before setColor decides whether to fill the
        // background. Each resume also advances the image rotation by one step.
        loadPrefs();
        screenSize();
        showSwipe();
        testAlarms();
        hideWeather();
        checkMessages();
        checkCustomImage();
        setColor();
        if (weatherEnabled) {
            initWeatherClient();
        }
        // Restarting the timer here begins a new twenty-minute period on every resume.
        resetTiming();

        // Reopens the dialogs that checkDialogs found on screen at the last pause; for the image
        // dialog pickImageSource rebuilds it.
        if (optionsOpen) {
            optionsMenu();
        }
        if (backgroundColorOpen) {
            backgroundColorPick();
        }
        if (textColorOpen) {
            textColorPick();
        }
        if (screenOpen) {
            screenMenu();
        }
        if (imageOpen) {
            pickImageSource();
        }
        if (weatherOpen) {
            weatherMenu();
        }
    }

    //saves current settings

    @Override
    protected void onPause() {
        // Unregistering is wrapped because it throws IllegalArgumentException when the receiver is
        // not registered. checkDialogs runs before writePrefs so the open-dialog flags it sets are
        // the ones saved.
        try {
            unregisterReceiver(mBatInfoReceiver);
        } catch (Exception e) {

        }
        checkDialogs();
        writePrefs();
        super.onPause();
    }

    //stops the update timer

    @Override
    public void onStop() {
        // Stops the tick while the activity is not visible; the next onResume restarts it through
        // resetTiming.
        super.onStop();
        try {
            customHandler.removeCallbacks(updateTimerThread);
        } catch (Exception e) {

        }
    }


    //weather icon method
    private static class WeatherIconMapper {
        /**
         * Maps a condition id and icon code to a drawable. Id 500 returns w500d directly, and ids
         * 501 and 212 map to their own drawables. Otherwise the icon code decides, with day and
         * night codes sharing a drawable except for 01d and 01n, and any unknown code falls back
         * to w01d. pIcon is dereferenced only when the id is none of those three.
         */
        public static int getWeatherResource(String pIcon, int wId) {
            int iconId = R.drawable.w500d;
            if (wId != 500) {
                if (wId == 501) {
                    iconId = R.drawable.w501d;
                } else if (wId == 212) {
                    iconId = R.drawable.w212d;
                } else if (pIcon.equals("01d")) {
                    iconId = R.drawable.w01d;
                } else if (pIcon.equals("01n")) {
                    iconId = R.drawable.w01n;
                } else if (pIcon.equals("02d") || pIcon.equals("02n")) {
                    iconId = R.drawable.w02d;
                } else if (pIcon.equals("03d") || pIcon.equals("03n")) {
                    iconId = R.drawable.w03d;
                } else if (pIcon.equals("03d") || pIcon.equals("03n")) {
                    iconId = R.drawable.w03d;
                } else if (pIcon.equals("04d") || pIcon.equals("04n")) {
                    iconId = R.drawable.w04d;
                } else if (pIcon.equals("09d") || pIcon.equals("09n")) {
                    iconId = R.drawable.w500d;
                } else if (pIcon.equals("10d") || pIcon.equals("10n")) {
                    iconId = R.drawable.w501d;
                } else if (pIcon.equals("11d") || pIcon.equals("11n")) {
                    iconId = R.drawable.w212d;
                } else if (pIcon.equals("13d") || pIcon.equals("13n")) {
                    iconId = R.drawable.w13d;
                } else if (pIcon.equals("50d") || pIcon.equals("50n")) {
                    iconId = R.drawable.w50d;
                } else {
                    iconId = R.drawable.w01d;
                }
            }
            return iconId;
        }
    }
}
