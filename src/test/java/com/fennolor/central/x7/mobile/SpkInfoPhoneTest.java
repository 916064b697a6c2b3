/*
 * Checks the speaker info screens on the phone. It selects another speaker profile, opens the info
 * button of the selected profile and expects non-empty info text. It then builds the SBX settings
 * page directly and, for each of five level info buttons, checks that the started intent targets
 * the XfiSettings info activity with the matching setting key, builds that activity from the
 * intent and compares its text with the setting's info string.
 */
package com.fennolor.central.x7.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fennolor.central.x7.AppLauncher;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.XfiSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpkInfoPhoneTest extends SpkPhoneScreen {
	@Test
	public void infoOpensFromEachInfoButton() {
		View picked = pickOtherProfile();
		picked.performClick();
		await("current profile marked", picked::isSelected);
		View info = null;
		// Buttons 1 to 12 are scanned; the info button shares the number of the selected profile
		// button, e.g. a selected profile_button_4 gives profile_info_button_4.
		for (int i = 1; i <= 12; i++) {
			View button = find(mMain.getWindow().getDecorView(), id("profile_button_" + i));
			if (button != null && button.isSelected()) {
				info = view(id("profile_info_button_" + i));
			}
		}
		info.performClick();
		next(SpeakerProfileInfoActivity.class);
		TextView text = (TextView) await("profile info page", () -> find(mMain.getWindow().getDecorView(), R.id.profile_info_text));
		assertFalse(text.getText().toString().isEmpty());

		// The SBX page's info buttons each open the info screen at their setting
		mMain.finish();
		AppLauncher.runLooper(200);
		Intent edit = new Intent(mMain, SpkSettingsPageActivity.class);
		mMain = (android.support.v4.app.FragmentActivity) org.robolectric.Robolectric.buildActivity(SpkSettingsPageActivity.class, edit).setup().get();
		await("SBX page", () -> shown(R.id.surroundLevel));
		// The three arrays are parallel: entry i of buttons, settings and texts belongs to one SBX
		// setting.
		int[] buttons = {R.id.surroundLevelInfo, R.id.crystalizerLevelInfo, R.id.xbassLevelInfo, R.id.smartVolLevelInfo,
				R.id.dialogPlusLevelInfo};
		XfiSettings.Setting[] settings = {XfiSettings.Setting.MALCOLM_SUBFEATURE_SURROUND,
				XfiSettings.Setting.MALCOLM_SUBFEATURE_CRYSTALIZER, XfiSettings.Setting.MALCOLM_SUBFEATURE_XBASS,
				XfiSettings.Setting.MALCOLM_SUBFEATURE_SVM, XfiSettings.Setting.MALCOLM_SUBFEATURE_DIALOG_PLUS};
		int[] texts = {R.string.surround_info, R.string.crystalizer_info, R.string.bass_info, R.string.smart_volume_info,
				R.string.dialog_plus_info};
		for (int i = 0; i < buttons.length; i++) {
			view(buttons[i]).performClick();
			// The click only records a started intent; the info activity is built from it by hand
			// a few lines below.
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(XfiSettingsInfoActivity.class.getName(), started.getComponent().getClassName());
			// -1 is the default when the extra is missing, which fails the comparison with the
			// expected key.
			int setting = started.getIntExtra("SETTINGNAME", -1);
			assertEquals(XfiSettings.Setting.lookupKey(settings[i]), setting);
			XfiSettingsInfoActivity screen = org.robolectric.Robolectric.buildActivity(XfiSettingsInfoActivity.class, started).setup().get();
			AppLauncher.runLooper(300);
			TextView page = (TextView) find(screen.getWindow().getDecorView(), R.id.profile_info_text);
			assertEquals(screen.getString(texts[i]), page.getText().toString());
		}
	}
}
