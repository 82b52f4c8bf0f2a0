/*
 * Robolectric tests that drive MainActivity through its recording cycle on the paused main
 * looper's virtual clock. Each test clicks the record button and then advances time, either by
 * fixed steps or with idleUntil, which returns the virtual milliseconds that passed. alerting()
 * reads the alert state from the instruction text, and shownImage() reads which drawable the
 * button shows. A completion listener on the activity's MediaPlayer counts tones, so audio alerts
 * are observed without real playback. Expected times follow the chosen interval: 4 minutes and 15
 * seconds gives 255000 ms, compared within 1000 ms.
 */
package com.rentetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ImageButton button;
    private TextView instructions;
    private int tonesPlayed;

    @Before
    public void setUp() {
        // Registers a 500 ms clip for the alert tone's resource URI so the shadow player can
        // prepare and play it to completion, which fires the tone counter below.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://com.rentetix.android/" + R.raw.alert_tone),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        // setup() runs the activity through create, start and resume, so the views can be found at
        // once.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        button = activity.findViewById(R.id.activity_main_record_button);
        instructions = activity.findViewById(R.id.activity_main_instructions_textview);
        // Reads the activity's private player by field name; setOnCompletionListener replaces any
        // listener already set on it with this counter, which is reset for each test because JUnit
        // builds a new test instance.
        MediaPlayer player = ReflectionHelpers.getField(activity, "mPlayer");
        player.setOnCompletionListener(mp -> tonesPlayed++);
    }

    /** Runs the main looper in 100 ms steps until the condition holds; returns the ms that took. */
    private long idleUntil(BooleanSupplier condition) {
        long start = SystemClock.uptimeMillis();
        while (!condition.getAsBoolean()) {
            // Each step moves the virtual clock forward, so results have about 100 ms granularity;
            // a condition that never becomes true loops forever.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return SystemClock.uptimeMillis() - start;
    }

    private boolean alerting() {
        return instructions.getText().toString().equals("RECORD THAT!");
    }

    private int shownImage() {
        // Returns the resource id the button's current drawable was inflated from, which tells the
        // inactive, active and flashing images apart.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private void assertAround(long expected, long actual) {
        // The tolerance is 1000 ms either way: expecting 255000 accepts anything from 254000 to
        // 256000.
        assertTrue("expected about " + expected + " ms, was " + actual, Math.abs(actual - expected) <= 1000);
    }

    @Test
    public void launchShowsReminderChoicesAndInitialInstructions() {
        Spinner spinner = activity.findViewById(R.id.activity_main_reminder_spinner);
        assertEquals(3, spinner.getCount());
        assertEquals("4 minutes", spinner.getItemAtPosition(0));
        assertEquals("4 minutes and 30 seconds", spinner.getItemAtPosition(2));
        // The default selection is the middle entry, index 1.
        assertEquals("4 minutes and 15 seconds", spinner.getSelectedItem());
        assertEquals(activity.getString(R.string.record_instructions_initial), instructions.getText().toString());
        assertEquals(R.drawable.record_button_inactive, shownImage());
        assertTrue(activity.findViewById(R.id.adView) instanceof com.google.android.gms.ads.AdView);
    }

    @Test
    public void startRecordingNamesReminderHidesChooserAndCountsTime() {
        button.performClick();
        assertEquals(activity.getString(R.string.reminder_notification_toast) + " 4 minutes and 15 seconds",
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.activity_main_reminder_layout).getVisibility());
        assertEquals(R.drawable.record_button_active, shownImage());
        assertEquals(activity.getString(R.string.instructions_active), instructions.getText().toString());

        long start = SystemClock.uptimeMillis();
        // Waits 600 ms beyond 65 s so the display has reached 65 seconds, which shows as minutes
        // and seconds, 1:05.
        idleUntil(() -> SystemClock.uptimeMillis() - start >= 65600);
        TextView timer = activity.findViewById(R.id.activity_main_timer_textview);
        assertEquals("1:05", timer.getText().toString());
    }

    @Test
    public void alertShowsPlaysToneThreeTimesAndFlashes() {
        button.performClick();
        // 255000 ms is the default 4 minutes and 15 seconds after starting.
        assertAround(255000, idleUntil(this::alerting));
        int image = shownImage();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertNotEquals(image, shownImage());

        // Three 500 ms tones take about 20.5 s from the alert; idling 20 s more shows that no
        // fourth tone follows and that the alert stays on screen.
        assertAround(20500, idleUntil(() -> tonesPlayed == 3));
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals(3, tonesPlayed);
        assertTrue(alerting());
    }

    @Test
    public void leavingScreenWhileRecordingSoundsNoMoreAlerts() {
        button.performClick();
        controller.pause().stop().destroy();
        // 300 s is well past the 255 s alert time, so any surviving timer would have fired.
        ShadowLooper.idleMainLooper(300, TimeUnit.SECONDS);
        assertFalse(alerting());
        assertEquals(0, tonesPlayed);
    }

    @Test
    public void dismissStopsFlashingAndNextAlertComesOneIntervalLater() {
        button.performClick();
        idleUntil(this::alerting);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        button.performClick();
        assertEquals(activity.getString(R.string.reminder_notification_toast) + " 4 minutes and 15 seconds",
                ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.instructions_active), instructions.getText().toString());
        // This idled second counts toward the next interval: 255000 − 1000 gives the 254000
        // expected below.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(R.drawable.record_button_active, shownImage());
        assertEquals(View.VISIBLE, instructions.getVisibility());

        assertAround(254000, idleUntil(this::alerting));
    }

    @Test
    public void unansweredAlertEndsAtFiveMinutesAndNextIsScheduledFromThen() {
        button.performClick();
        long first = idleUntil(this::alerting);
        long end = first + idleUntil(() -> !alerting());
        // The unanswered alert ends 300000 ms after starting: 255 s until the alert plus 45 s
        // while it shows.
        assertAround(300000, end);
        assertEquals(activity.getString(R.string.instructions_active), instructions.getText().toString());
        assertAround(255000, idleUntil(this::alerting));
    }

    @Test
    public void stopWithoutAlertResetsScreenAndRestartDoesNotAlertAtOnce() {
        button.performClick();
        // Stops at 250 s, five seconds before the alert is due.
        ShadowLooper.idleMainLooper(250, TimeUnit.SECONDS);
        button.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_main_reminder_layout).getVisibility());
        assertEquals(R.drawable.record_button_inactive, shownImage());
        assertEquals(activity.getString(R.string.record_instructions_initial), instructions.getText().toString());

        ((Spinner) activity.findViewById(R.id.activity_main_reminder_spinner)).setSelection(0);
        button.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(alerting());
        // Index 0 is 4 minutes, so 240000 ms; the 1000 ms added back is the second idled above.
        assertAround(240000, 1000 + idleUntil(this::alerting));
    }

    @Test
    public void longInstructionsTextOpensInstructionsScreen() {
        activity.findViewById(R.id.activity_main_long_instructions_textview).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InstructionsActivity.class.getName(), started.getComponent().getClassName());

        InstructionsActivity screen = Robolectric.buildActivity(InstructionsActivity.class, started).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        // Relies on the layout's root being a ViewGroup whose first child is the long instructions
        // TextView.
        TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(screen.getString(R.string.long_instructions), text.getText().toString());
    }
}
