/*
 * Checks on the tablet SBX page that dragging the surround level moves the bar, updates its
 * percent label and is stored by the device.
 */
package com.fennolor.central.x7.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.XfiSettings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SBXSurroundTabletTest extends SpkTabletScreen {
	@Test
	public void surroundLevelReachesTheDeviceAndItsLabelShowsPercent() {
		openSBXPage();
		CheckBox enable = (CheckBox) view(R.id.surroundEnable);
		if (!enable.isChecked()) {
			enable.performClick();
		}
		SeekBar level = (SeekBar) view(R.id.surroundLevel);
		await("surround on", level::isEnabled);
		// Drags toward the far side of the bar: below 50 goes to 80, otherwise to 20, so the level
		// always changes a lot.
		int target = level.getProgress() < 50 ? 80 : 20;
		drag(level, target);
		int moved = level.getProgress();
		// The drag may land a few steps away from the target; up to 5 either side is accepted.
		assertTrue("moved to " + moved, Math.abs(moved - target) <= 5);
		// The label must show the bar's actual progress followed by a percent sign, for example
		// "80%".
		assertEquals(moved + "%", ((TextView) view(R.id.surroundLevelValue)).getText().toString());

		List<Object> fromDevice = listen(XfiSettings.Listener.class, "updateSurroundLevel");
		mServices.xfiSettings().getXfiSettings();
		// The device holds a fraction that the app reads back truncated to a whole percent.
		await("device level", () -> fromDevice.contains(moved) || fromDevice.contains(moved - 1));
	}
}
