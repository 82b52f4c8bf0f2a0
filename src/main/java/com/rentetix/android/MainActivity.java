/*
 * Runs a recording timer screen: a button starts a clock, and after a chosen reminder delay the
 * button flashes and a tone plays until the user taps it or the alert window ends. Three Runnables
 * share one Handler and the activity's fields. timerRunnable derives mRunningTime from startTime
 * every 500 ms. alertTimeDetectorRunnable polls that value every 10 ms to start or end the alert,
 * and recordAlertRunnable plays tones and flashes every 200 ms while the alert is on. stopAlert
 * arms the next alert window, and stopping recording removes all three callbacks.
 */
package com.rentetix.android;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends Activity {

    private ImageButton mRecordButton;
    private TextView mTimerTextView;
    /**
     * Delay between flash frames in ms; each run swaps the image once, so one full on/off cycle
     * takes 400 ms.
     */
    private final int FLASHING_ALERT_INTERVAL = 200;

    private boolean mIsRecording = false;
    private boolean mRecordAlertActive = false;
    private long startTime = 0;

    private LinearLayout mReminderLayout;
    private Map<String, Long> mReminderMap;

    /**
     * Alert window bounds in ms of running time; mSelectedReminder is the delay taken from
     * mReminderMap.
     */
    private long mAlertStartTime, mAlertEndTime, mSelectedReminder;
    private boolean mPlayAlertSound = false;
    /**
     * The counter caps tones at three per alert; mAlertSoundTimer holds the running time at which
     * the next tone may play.
     */
    private int mAlertSoundCounter = 0, mAlertSoundTimer = 0;
    /**
     * Written only by timerRunnable and read by the other runnables, so it can lag real time by up
     * to 500 ms.
     */
    private long mRunningTime;

    private TextView mInstructionsTextView;

    private MediaPlayer mPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Created once here and released in onDestroy; each tone restarts the same player.
        mPlayer = MediaPlayer.create(this, R.raw.alert_tone);

        mReminderLayout = findViewById(R.id.activity_main_reminder_layout);

        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // LinkedHashMap keeps insertion order, so spinner positions follow the order of the put
        // calls and position 1 is the middle entry.
        mReminderMap = new LinkedHashMap<String, Long>();
        mReminderMap.put("4 minutes", 240000L);
        mReminderMap.put("4 minutes and 15 seconds", 255000L);
        mReminderMap.put("4 minutes and 30 seconds", 270000L);


        // The keys serve both as spinner labels and as lookup keys when recording starts, so a
        // label must match its key exactly.
        List<String> reminderStringList = new ArrayList<String>();
        for (String key : mReminderMap.keySet()) {
            reminderStringList.add(key);
        }

        final Spinner spinner = findViewById(R.id.activity_main_reminder_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, reminderStringList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(1); //select the 4:15 option by default

        mTimerTextView = findViewById(R.id.activity_main_timer_textview);

        mInstructionsTextView = findViewById(R.id.activity_main_instructions_textview);
        TextView longInstructionsTextView = findViewById(R.id.activity_main_long_instructions_textview);

        longInstructionsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, InstructionsActivity.class);
                startActivity(intent);
            }
        });

        mRecordButton = findViewById(R.id.activity_main_record_button);
        mRecordButton.setTag(Boolean.valueOf(true)); //flash state: next flash shows the inactive image

        mRecordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mIsRecording) { //recording so button acts as save / alert dismiss button
                    if (mRecordAlertActive) {
                        stopAlert();
                        Toast.makeText(MainActivity.this, getString(R.string.reminder_notification_toast) + " " + spinner.getSelectedItem(), Toast.LENGTH_LONG).show();
                    } else { //no alert active, so stop recording
                        // Shows the picker again so another delay can be chosen before the next
                        // recording.
                        mReminderLayout.setVisibility(View.VISIBLE);
                        mIsRecording = false;
                        mRecordAlertActive = false;
                        mAlertSoundCounter = 0;
                        mPlayAlertSound = false;
                        mRunningTime = 0;
                        mRecordButton.setImageResource(R.drawable.record_button_inactive);
                        // Each runnable reposts itself, so all three must be removed or they keep
                        // running.
                        timerHandler.removeCallbacks(timerRunnable);
                        timerHandler.removeCallbacks(recordAlertRunnable);
                        timerHandler.removeCallbacks(alertTimeDetectorRunnable);

                        mInstructionsTextView.setText(getResources().getString(R.string.record_instructions_initial));
                    }

                }
                else { //not recording
                    String selectedReminderString = spinner.getSelectedItem().toString();
                    mSelectedReminder = mReminderMap.get(selectedReminderString);

                    mReminderLayout.setVisibility(View.GONE);
                    Toast.makeText(MainActivity.this, getString(R.string.reminder_notification_toast) + " " + spinner.getSelectedItem(), Toast.LENGTH_LONG).show();
                    mAlertStartTime = mSelectedReminder;
                    // Five minutes is 300000 ms; with the 4:15 option the first alert window runs
                    // from 255000 to 300000 ms.
                    mAlertEndTime = 5 * 60000;

                    mIsRecording = true;
                    mRecordButton.setImageResource(R.drawable.record_button_active);
                    startTime = System.currentTimeMillis();

                    mInstructionsTextView.setText(getString(R.string.instructions_active));

                    // The timer is queued with no delay, while the detector runs inline at once
                    // and then reposts itself.
                    timerHandler.postDelayed(timerRunnable, 0);
                    alertTimeDetectorRunnable.run();
                }
            }
        });
    }

    Handler timerHandler = new Handler();
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            // For example, 125400 ms gives 125 s, shown as 2:05.
            mRunningTime = (System.currentTimeMillis() - startTime);
            int secondsPassed = (int) (mRunningTime / 1000);
            int minutesPassed = secondsPassed / 60;
            secondsPassed = secondsPassed % 60;

            mTimerTextView.setText(String.format("%d:%02d", minutesPassed, secondsPassed));
            timerHandler.postDelayed(this, 500);
        }
    };

    Runnable alertTimeDetectorRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mRecordAlertActive) { //check whether reminder time has elapsed
                // The comparison is strict, so the alert starts on the first poll after the
                // reminder time has passed.
                if (mRunningTime > mAlertStartTime) {
                    mInstructionsTextView.setText("RECORD THAT!");
                    mPlayAlertSound = true;
                    mRecordAlertActive = true;
                    // Called directly for the first flash and tone; afterwards it reposts itself
                    // every FLASHING_ALERT_INTERVAL.
                    recordAlertRunnable.run();
                }
            }
            else { //reminder has sounded at least once
                // An unanswered alert ends here through the same stopAlert a tap uses, but without
                // the toast.
                if (mRunningTime > mAlertEndTime) {
                    stopAlert();
                }
            }

            // Reposts unconditionally; only removeCallbacks ends this loop.
            timerHandler.postDelayed(this, 10);
        }
    };

    Runnable recordAlertRunnable = new Runnable() {
        @Override
        public void run() {

            if (mRunningTime >= mAlertSoundTimer) { //ready to play alert sound again
                mPlayAlertSound = true;
                mAlertSoundTimer = 0; //Reset timer and wait for next sound time
            }

            if (mPlayAlertSound) {
                // After the third tone the button keeps flashing silently until the alert ends.
                if (mAlertSoundCounter < 3) {
                    mPlayer.start();
                    mPlayAlertSound = false;
                    mAlertSoundCounter++;
                    mAlertSoundTimer = (int) mRunningTime + 10 * 1000; //set timer to play next sound 10 seconds after this sound has been played
                }
            }

            // Boolean.valueOf returns shared instances, so this identity check matches the tags
            // set here; a tag of true takes the else branch, showing the active image and hiding
            // the instructions.
            if (mRecordButton.getTag() == Boolean.valueOf(false)) {
                mRecordButton.setImageResource(R.drawable.record_button_inactive);
                mInstructionsTextView.setVisibility(View.VISIBLE);
                mRecordButton.setTag(Boolean.valueOf(true));
            }
            else {
                mRecordButton.setImageResource(R.drawable.record_button_active);
                mInstructionsTextView.setVisibility(View.INVISIBLE);
                mRecordButton.setTag(Boolean.valueOf(false));
            }
            timerHandler.postDelayed(this, FLASHING_ALERT_INTERVAL);
        }
    };

    /**
     * Ends the current alert and arms the next one relative to now: with the 4:15 option dismissed
     * at 260000 ms, the next start is 515000 and the end is 515000 + 45000 = 560000. Each window
     * therefore lasts five minutes minus the reminder.
     */
    private void stopAlert() {
        timerHandler.removeCallbacks(recordAlertRunnable);
        mRecordAlertActive = false;
        mAlertSoundCounter = 0;
        mAlertSoundTimer = 0;
        mPlayAlertSound = false;

        // Flashing may have left the inactive image showing, so the active one is restored.
        mRecordButton.setImageResource(R.drawable.record_button_active);
        mAlertStartTime = mRunningTime + mSelectedReminder;
        mAlertEndTime = mAlertStartTime + (5 * 60000 - mSelectedReminder);
        mInstructionsTextView.setText(getString(R.string.instructions_active));
        // The flash may have hidden the instructions, so they are made visible again.
        mInstructionsTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        // Nothing is removed here, so posted runnables keep running while the screen is paused.
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The runnables repost themselves and the player holds a native one, so both end with the screen.
        timerHandler.removeCallbacksAndMessages(null);
        // Released after the callbacks are cleared so no pending alert run starts a released
        // player.
        mPlayer.release();
        super.onDestroy();
    }
}
