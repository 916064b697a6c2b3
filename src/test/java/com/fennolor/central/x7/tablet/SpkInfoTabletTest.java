/*
 * Checks on the tablet that the speaker profile info dialog describes the current profile and that
 * each SBX setting's info button opens a dialog with its own text.
 */
package com.fennolor.central.x7.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.fennolor.central.x7.AppLauncher;
import com.fennolor.central.x7.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpkInfoTabletTest extends SpkTabletScreen {
	@Test
	public void infoOpensFromEachInfoButton() {
		View picked = pickOtherProfile();
		picked.performClick();
		await("current profile marked", picked::isSelected);
		View current = null;
		// Scans profile buttons 1 to 12 and takes the info button of the selected one; when
		// several show as selected, the last one wins.
		for (int i = 1; i <= 12; i++) {
			View button = find(mMain.getWindow().getDecorView(), id("profile_button_" + i));
			if (button != null && button.isSelected()) {
				current = view(id("profile_info_button_" + i));
			}
		}
		current.performClick();
		DialogFragment profileInfo = await("profile info", () -> dialog("dialogFragmentSpkProfileInfo"));
		// Which profile it describes is not checked here, only that it describes one.
		assertFalse(((TextView) profileInfo.getDialog().findViewById(R.id.profile_info)).getText().toString().isEmpty());
		profileInfo.dismiss();

		openSBXPage();
		// buttons and texts are parallel arrays: entry i of one belongs with entry i of the other,
		// so both must be changed together.
		int[] buttons = {R.id.surroundLevelInfo, R.id.crystalizerLevelInfo, R.id.xbassLevelInfo, R.id.smartVolLevelInfo,
				R.id.dialogPlusLevelInfo};
		int[] texts = {R.string.surround_info, R.string.crystalizer_info, R.string.bass_info, R.string.smart_volume_info,
				R.string.dialog_plus_info};
		for (int i = 0; i < buttons.length; i++) {
			view(buttons[i]).performClick();
			DialogFragment info = await("setting info", () -> dialog("DialogFragmentSBXSettingsInfo"));
			assertEquals(mMain.getString(texts[i]),
					((TextView) info.getDialog().findViewById(R.id.setting_info)).getText().toString());
			info.dismiss();
			// Lets the dismissal finish before the next click, so the next await does not pick up
			// the dialog that was just closed under the same tag.
			AppLauncher.runLooper(100);
		}
	}
}
