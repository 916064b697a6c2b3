/*
 * Base for tablet speaker page tests. @Before launches the app on a tablet with a paired device,
 * waits for speaker profiles and opens the speaker profile page. It fills mMain and mServices,
 * which every helper reads. The user-move helpers go from that page to the SBX page, its EQ tab
 * and the preset dialogs, and drag bars with real touch sequences. The lookup helpers find shown
 * views and showing dialogs and record listener calls. checkEqPresetsBandsAndUserPresets chains
 * all of them into the EQ preset flow, which subclasses run with their own EQ tab id.
 */
package com.fennolor.central.x7.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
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

/**
 * The speaker profile, SBX and EQ pages of the tablet, reached from the main screen's left menu
 * with the device stand-in. One job a class: the app's services are singletons that outlive a
 * test, so each start of the app runs in its own test JVM (surefire reuseForks false).
 */
public abstract class SpkTabletScreen {

	protected FragmentActivity mMain;
	protected DeviceServices mServices;

	@Before
	public void openSpeakerProfiles() {
		AppLauncher.screen(AppLauncher.TABLET);
		StandInHost host = StandInHost.install();
		host.pairBluetoothDevice();
		mMain = (FragmentActivity) new AppLauncher(null).launch(null, 20000, DeviceMainActivity.class);
		mServices = AppServices.instance().deviceServices();
		// Waits until the device reports more than one speaker profile, so pickOtherProfile has
		// something to pick.
		await("speaker profiles", () -> mServices.profileSettings().getNumSpkProfiles() > 1);
		// The menu lists the feature only once the main screen's handler has filled it, and the
		// mic profile page has the same buttons, so the feature is picked until its own page shows.
		await("profile page", () -> {
			for (Fragment f : mMain.getSupportFragmentManager().getFragments()) {
				if ((f instanceof FragmentSpkProfileSelectionPage || f instanceof FragmentSpkProfileSelection2Page)
						&& f.isResumed() && f.getView() != null) {
					// Returns profile_button_1 only from a resumed speaker profile page, in either
					// of its two forms, with a view; anything else returns null, so the poll
					// retries.
					return find(f.getView(), R.id.profile_button_1);
				}
			}
			for (Fragment f : mMain.getSupportFragmentManager().getFragments()) {
				if (f instanceof FragmentLeftMenu) {
					((FragmentLeftMenu) f).selectFeature(1);
				}
			}
			return null;
		});
	}

	// ---------------------------------------------------------------- the user's moves

	/** A customizable profile that is not the current one: tapped once it loads, tapped again it opens the editor. */
	protected View pickOtherProfile() {
		// Starts at button 2, so profile 1 is never returned. It returns the first shown button
		// that is not selected, and fails when buttons 2 to 12 are all hidden or selected.
		for (int i = 2; i <= 12; i++) {
			View button = find(mMain.getWindow().getDecorView(), id("profile_button_" + i));
			if (button != null && !button.isSelected()) {
				return button;
			}
		}
		throw new AssertionError("no other profile shown");
	}

	protected void openSBXPage() {
		View picked = view(R.id.editButton);
		// A disabled Edit button means the current profile cannot be edited, so another profile is
		// loaded first and awaited as selected.
		if (!picked.isEnabled()) {
			View other = pickOtherProfile();
			other.performClick();
			await("customizable profile", other::isSelected);
		}
		view(R.id.editButton).performClick();
		// The surround bar is used as the sign that the SBX page is showing.
		await("SBX page", () -> shown(R.id.surroundLevel));
	}

	protected void savePreset(String name) {
		view(R.id.saveButton).performClick();
		DialogFragment rename = await("name dialog", () -> dialog("DialogFragmentRename"));
		((EditText) rename.getView().findViewById(R.id.renameDialogLabel)).setText(name);
		rename.getView().findViewById(R.id.okButton).performClick();
		// Only the looper is run after OK, with no wait on the outcome, so callers check what the
		// save did. A blank name, as in checkEqPresetsBandsAndUserPresets, is expected to add
		// nothing.
		AppLauncher.runLooper(300);
	}

	protected List<String> bandLabels() {
		List<String> labels = new ArrayList<String>();
		// Preamp first, then bands 1 to 10, the same order as the values compared in
		// checkEqPresetsBandsAndUserPresets, where eq_band_1_value lines up with m_band0.
		labels.add(((TextView) view(R.id.eq_band_gain_value)).getText().toString());
		for (int i = 1; i <= 10; i++) {
			labels.add(((TextView) view(id("eq_band_" + i + "_value"))).getText().toString());
		}
		return labels;
	}

	/** A finger put on the bar's thumb and moved to the given progress (vertical bars: 0 at the bottom). */
	protected static void drag(ProgressBar bar, int progress) {
		float fromX, fromY, toX, toY;
		if (bar instanceof SeekBar) {
			int left = bar.getPaddingLeft();
			int width = bar.getWidth() - left - bar.getPaddingRight();
			// For a SeekBar, the start is the thumb's centre in view coordinates and the end is
			// the target's share of the padded width. With left padding 10, width 200 and max 100,
			// progress 80 gives toX = 10 + 200 * 80 / 100 = 170.
			fromX = left + ((SeekBar) bar).getThumb().getBounds().centerX() - ((SeekBar) bar).getThumbOffset();
			fromY = toY = bar.getHeight() / 2f;
			toX = left + width * progress / (float) bar.getMax();
		} else {
			int top = bar.getPaddingTop();
			int height = bar.getHeight() - top - bar.getPaddingBottom();
			fromX = toX = bar.getWidth() / 2f;
			// Other bars are treated as vertical with 0 at the bottom. With top padding 5, height
			// 100 and max 20, progress 2 gives toY = 5 + 100 * (1 - 2 / 20) = 95.
			fromY = top + height * (1 - bar.getProgress() / (float) bar.getMax());
			toY = top + height * (1 - progress / (float) bar.getMax());
		}
		touch(bar, MotionEvent.ACTION_DOWN, fromX, fromY);
		// Ten equal moves from start to end, then UP at the target; the looper then runs so the
		// bar's listeners react.
		for (int i = 1; i <= 10; i++) {
			touch(bar, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10);
		}
		touch(bar, MotionEvent.ACTION_UP, toX, toY);
		AppLauncher.runLooper(200);
	}

	protected static void touch(View view, int action, float x, float y) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		long now = SystemClock.uptimeMillis();
		// Built at the screen point and offset back by the view's screen location, so x and y
		// reach the view in its own coordinates. The recycled event must not be used after
		// recycle.
		MotionEvent event = MotionEvent.obtain(now, now, action, location[0] + x, location[1] + y, 0);
		event.offsetLocation(-location[0], -location[1]);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	// ---------------------------------------------------------------- looking

	/** Records the arguments of one listener method, as the models call it. */
	protected <T> List<Object> listen(Class<T> type, String method) {
		// A plain list that the handler appends to; only the first argument of each call to the
		// named method is kept.
		List<Object> calls = new ArrayList<Object>();
		Object listener = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
			// Object methods are answered on the proxy itself: equals by identity, hashCode by
			// identity hash, anything else with the text "listener".
			if (m.getDeclaringClass() == Object.class) {
				return m.getName().equals("equals") ? proxy == args[0]
						: m.getName().equals("hashCode") ? System.identityHashCode(proxy) : "listener";
			}
			if (m.getName().equals(method)) {
				calls.add(args[0]);
			}
			return null;
		});
		// Any type other than XfiSettings.Listener is cast to EqSettings.Listener and registered
		// with the EQ model.
		if (type == XfiSettings.Listener.class) {
			mServices.xfiSettings().addListener((XfiSettings.Listener) listener);
		} else {
			mServices.eqSettings().addListener((EqSettings.Listener) listener);
		}
		return calls;
	}

	protected DialogFragment dialog(String tag) {
		Fragment f = mMain.getSupportFragmentManager().findFragmentByTag(tag);
		// When the activity's manager has no fragment with the tag, the manager of each added page
		// is searched, keeping the first match.
		if (f == null) {
			for (Fragment page : mMain.getSupportFragmentManager().getFragments()) {
				if (page != null && page.isAdded() && page.getChildFragmentManager() != null && f == null) {
					f = page.getFragmentManager().findFragmentByTag(tag);
				}
			}
		}
		// Returns the fragment only while its dialog exists and shows, so await keeps polling
		// until it is on screen.
		return f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
				&& ((DialogFragment) f).getDialog().isShowing() ? (DialogFragment) f : null;
	}

	protected int id(String name) {
		// Resolves generated id names such as profile_button_3 at run time; Android returns 0 for
		// a name with no resource.
		return mMain.getResources().getIdentifier(name, "id", mMain.getPackageName());
	}

	/** The shown view with that id, searched over the main screen and its pages. */
	protected View view(int id) {
		View found = find(mMain.getWindow().getDecorView(), id);
		if (found == null) {
			throw new AssertionError("no view " + mMain.getResources().getResourceEntryName(id));
		}
		return found;
	}

	protected static View find(View root, int id) {
		return AppLauncher.findShown(root, id);
	}

	protected boolean shown(int id) {
		return find(mMain.getWindow().getDecorView(), id) != null;
	}

	protected int countSelected() {
		int n = 0;
		for (int i = 1; i <= 12; i++) {
			View b = find(mMain.getWindow().getDecorView(), id("profile_button_" + i));
			// Counts the selected buttons among profiles 1 to 12, skipping any not shown.
			n += (b != null && b.isSelected()) ? 1 : 0;
		}
		return n;
	}

	protected static <T> T await(String what, Callable<T> condition) {
		return AppLauncher.await(what, 20000, condition);
	}

	/** Picks a factory EQ preset, moves a band to custom and saves it as a user preset, after
	 *  opening the EQ tab (phone and tablet differ only in that tab). */
	protected void checkEqPresetsBandsAndUserPresets(int eqTab) {
		openSBXPage();
		view(eqTab).performClick();
		await("EQ page", () -> shown(R.id.presetSpinner));
		EqSettings eq = mServices.eqSettings();
		// A current index of 0 or more means the page has received the EQ state from the device.
		await("EQ state from the device", () -> eq.getEqPresetIndex() >= 0);
		CheckBox enable = (CheckBox) view(R.id.EqCheckbox);
		if (!enable.isChecked()) {
			enable.performClick();
		}
		Spinner presets = (Spinner) view(R.id.presetSpinner);
		// A factory preset other than the current one: 2 when 1 is current, 1 otherwise.
		int preset = eq.getEqPresetIndex() == 1 ? 2 : 1;
		assertEquals(EqSettings.PresetType.FACTORY, eq.getEqPresetItem(preset).m_type);
		presets.setSelection(preset);
		List<String> flat = bandLabels();
		// Waits for both the device index and the shown labels to change; the looper then runs a
		// little longer before the labels are captured.
		await("preset chosen", () -> eq.getEqPresetIndex() == preset && !bandLabels().equals(flat));
		AppLauncher.runLooper(300);
		List<String> shownBands = bandLabels();

		// The ten bands and the preamp as the device now holds them
		List<Object> fromDevice = listen(EqSettings.Listener.class, "updateEqBands");
		eq.getCurrentEqBands();
		await("device bands", () -> !fromDevice.isEmpty());
		EqPresetBands bands = (EqPresetBands) fromDevice.get(0);
		int[] values = {bands.m_preamp, bands.m_band0, bands.m_band1, bands.m_band2, bands.m_band3, bands.m_band4,
				bands.m_band5, bands.m_band6, bands.m_band7, bands.m_band8, bands.m_band9};
		for (int i = 0; i < values.length; i++) {
			// Each shown label must be the device value with "dB" appended, for example -3 shows
			// as "-3dB".
			assertEquals(shownBands.get(i), values[i] + "dB");
		}

		// A band moved by hand makes the preset custom, which can be saved
		ProgressBar band = (ProgressBar) view(R.id.eq_band_3);
		// Band 3 moves to the end opposite its current side, so the preset always leaves its
		// factory values and turns custom.
		drag(band, band.getProgress() > band.getMax() / 2 ? 2 : band.getMax() - 2);
		await("custom preset", () -> eq.getEqPresetItem(eq.getEqPresetIndex()).m_type == EqSettings.PresetType.CUSTOM);
		assertTrue(view(R.id.saveButton).isEnabled());

		int count = eq.getEqPresetCount();
		savePreset("   ");
		// A blank name must not add a preset, and the current preset must stay custom.
		assertEquals(count, eq.getEqPresetCount());
		assertEquals(EqSettings.PresetType.CUSTOM, eq.getEqPresetItem(eq.getEqPresetIndex()).m_type);

		savePreset("Evening");
		EqPresetItem saved = eq.getEqPresetItem(eq.getEqPresetIndex());
		assertEquals("Evening", saved.m_name);
		assertEquals(EqSettings.PresetType.USER, saved.m_type);
		boolean listed = false;
		for (int i = 0; i < presets.getCount(); i++) {
			EqPresetItem item = (EqPresetItem) presets.getItemAtPosition(i);
			// The saved preset must also be in the spinner's items as a USER entry named Evening.
			listed |= item.m_name.equals("Evening") && item.m_type == EqSettings.PresetType.USER;
		}
		assertTrue(listed);
	}
}
