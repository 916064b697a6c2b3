// Stand-in for the ACRA crash-report library (no served ACRA has triggerSendPendingReports):
// only the member the app calls. There is no report server here, so sending pending reports
// logs that nothing is sent.
package org.acra;

import android.util.Log;

public class ACRA {
    public static final String LOG_TAG = "ACRA";

    public static void triggerSendPendingReports() {
        Log.i(LOG_TAG, "no report sender configured; pending reports are not sent");
    }
}
