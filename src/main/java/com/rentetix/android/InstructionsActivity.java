/*
 * Shows the static instructions screen: it only inflates the instructions layout and has no state
 * or input handling.
 */
package com.rentetix.android;

import android.app.Activity;
import android.os.Bundle;

public class InstructionsActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instructions);
    }
}
