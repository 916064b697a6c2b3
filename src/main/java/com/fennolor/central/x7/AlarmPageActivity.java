package com.fennolor.central.x7;

import android.content.Intent;
import android.os.Bundle;

/**
 * To launch the Alarm activity according to whether a tablet layout should be used.
 */
public class AlarmPageActivity extends RedirectorActivity {

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Entry point that only forwards to the tablet or mobile alarm page, picked by
        // useTabletLayout(). The phone page serves tablets too.
        super.onCreate(savedInstanceState);

        if (useTabletLayout()) {
            Intent intent = new Intent(AlarmPageActivity.this, com.fennolor.central.x7.mobile.AlarmPageActivity.class);
            // Only the tablet path suppresses the transition animation; REORDER_TO_FRONT reuses an
            // open page instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else {
            Intent intent = new Intent(AlarmPageActivity.this, com.fennolor.central.x7.mobile.AlarmPageActivity.class);
            // setFlags replaces any flags already on the intent, where the tablet path adds to
            // them.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
        finish();
    }

}
