package com.fennolor.central.x7;

import android.content.Intent;
import android.os.Bundle;

/**
 * To launch the AlarmTriggered activity according to whether a tablet layout should be used.
 */
public class AlarmTriggeredActivity extends RedirectorActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Forwards the received intent, extras included, to the layout-specific activity; setFlags
        // replaces its existing flags. The phone screen serves tablets too.
        if (useTabletLayout()) {
            Intent intent = getIntent();
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.setClass(AlarmTriggeredActivity.this, com.fennolor.central.x7.mobile.AlarmTriggeredActivity.class);
            startActivity(intent);
        } else {
            Intent intent = getIntent();
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.setClass(AlarmTriggeredActivity.this, com.fennolor.central.x7.mobile.AlarmTriggeredActivity.class);
            startActivity(intent);
        }
        finish();
    }

}
