package com.fennolor.central.x7.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import com.fennolor.central.x7.AppLauncher;
import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.EqPresetBands;
import com.fennolor.central.x7.device.EqPresetItem;
import com.fennolor.central.x7.device.EqSettings;
import com.fennolor.central.x7.device.XfiSettings;
import com.fennolor.standin.StandInHost;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpkProfilePickTabletTest extends SpkTabletScreen {
	@Test
	public void pickingAProfileLoadsItAndMarksItCurrent() {
		View picked = pickOtherProfile();
		int before = mServices.profileSettings().getCachedActiveSpkProfile();
		picked.performClick();
		await("device reports the new profile", () -> picked.isSelected()
				&& mServices.profileSettings().getCachedActiveSpkProfile() != before);
		assertEquals(1, countSelected());
	}
}
