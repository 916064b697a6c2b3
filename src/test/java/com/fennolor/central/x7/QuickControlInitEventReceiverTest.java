/*
 * Delivers a boot-completed broadcast straight to QuickControlInitEventReceiver and checks that
 * AppServices has counted exactly one more init by the time onReceive returns, with no wait in
 * between. Comparing against the count read first keeps the check right whatever inits happened
 * earlier in the process.
 */
package com.fennolor.central.x7;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuickControlInitEventReceiverTest {
    @Test
    public void bootStartsQuickControlAtOnceWhenOnlyThisAppRuns() {
        int inits = AppServices.instance().getInitCount();
        new QuickControlInitEventReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Not put off by a minute: the app's own process is not another app of the maker.
        assertEquals(inits + 1, AppServices.instance().getInitCount());
    }
}
