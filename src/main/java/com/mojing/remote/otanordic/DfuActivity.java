package com.mojing.remote.otanordic;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cyveto.mj.sdk.controller.utils.ControllerUtils;
import com.mojing.remote.R;
import com.mojing.remote.utils.PreferencesUtils;

/**
 * The upgrade screen OTAManager opens once a firmware file is downloaded and checked: it shows
 * the target version. Cancel holds the prompt back until tomorrow.
 */
public class DfuActivity extends Activity {

    private static final String TAG = "DfuActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("GvrController", TAG + " onCreate");
        setContentView(R.layout.activity_dfu);

        TextView targetVersion = (TextView) findViewById(R.id.dfu_target_version);
        // Empty until a check has stored target_version, because TextView shows nothing for null
        // text.
        targetVersion.setText(PreferencesUtils.getString(this, "target_version"));

        findViewById(R.id.dfu_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("GvrController", TAG + " cancel");
                // Saved before finish so the hold-back applies as soon as the screen closes.
                // Leaving with Back does not save it.
                ControllerUtils.savaOtaCancelTimestamp(DfuActivity.this);
                finish();
            }
        });
    }
}
