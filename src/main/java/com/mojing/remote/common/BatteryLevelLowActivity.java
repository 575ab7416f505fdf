/*
 * Shows one of two fixed messages, chosen by an intent flag, with a single OK button that closes
 * the screen; it keeps no state of its own and returns no result to the caller.
 */
package com.mojing.remote.common;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.mojing.remote.R;

/**
 * Tells the user that the phone (extra "isPhoneBatteryLow" true) or the controller battery is
 * too low to upgrade.
 */
public class BatteryLevelLowActivity extends Activity {

    private static final String TAG = "BatteryLevelLowActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_level_low);

        // An intent without this extra reads as false, so the controller message is the one shown
        // by default.
        boolean isPhoneBatteryLow = getIntent().getBooleanExtra("isPhoneBatteryLow", false);
        Log.i("GvrController", TAG + " onCreate isPhoneBatteryLow=" + isPhoneBatteryLow);
        TextView message = (TextView) findViewById(R.id.battery_low_message);
        message.setText(isPhoneBatteryLow ? R.string.battery_low_phone : R.string.battery_low_controller);

        findViewById(R.id.battery_low_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
