/*
 * Builds and drives a settings screen that mixes app-wide options (welcome message, about box,
 * help guide reset, quick control polling) with sections that appear only when the active device
 * reports support for them. createLayout wires every view once and sets mLayoutCreated. onResume
 * then calls checkDeviceSpecificFeatures, which shows or hides each section, registers device
 * listeners and asks the device for its current values; onPause removes the auto connect, LED and
 * auto standby listeners. Device replies arrive through listener callbacks that post Messages to
 * static Handler subclasses created in createLayout, and those handlers apply the values to the
 * UI. When a device report updates a widget, the widget's change listener is detached first, so
 * showing a reported state does not send it back to the device.
 */
package com.fennolor.central.x7;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import org.jraf.android.backport.switchwidget.Switch;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolor.central.widget.MarqueeTextView;
import com.fennolor.central.widget.OnThumbSeekBarChangeListener;
import com.fennolor.central.widget.ThumbSeekBar;
import com.fennolor.central.x7.device.AutoConnect;
import com.fennolor.central.x7.device.AutoStandby;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.JackSelectorControl;
import com.fennolor.central.x7.device.JackSelectorControl.JACK_SELECTOR_CONFIGURATION;
import com.fennolor.central.x7.device.LEDControl;
import com.fennolor.central.x7.quickcontrol.QuickControl;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilitySharedPreference;
import com.fennolor.logic.bluetoothcontrol.CtBluetoothControlAppLogic;

import java.lang.ref.WeakReference;

/**
 * createLayout and redrawMainItemLayout override hooks of BaseSizeDetectionFragment. The
 * mFragmentWidth and mFragmentHeight values read in redrawMainItemLayout are inherited from that
 * base class.
 */
public class FragmentSettingsPage extends BaseSizeDetectionFragment {
    private static final String TAG = "FragmentSettingsPage";

    private View mQuickControlSection;
    private Switch mSwitchQuickControl;

    private View mLEDControlSection;
    private Switch mSwitchLEDControl;
    /**
     * Kept in a field so updateLEDControlOnOff can detach and then reattach the same instance
     * around a programmatic setChecked.
     */
    private CompoundButton.OnCheckedChangeListener mLEDControlOnCheckedChangeListener;
    /**
     * Receives the device's LED on/off state. checkDeviceSpecificFeatures registers it only when
     * LED on/off is supported, and onPause removes it.
     */
    private LEDControl.Listener mLEDControlListener;

    private View mJackSelectorControlSection;
    private RadioGroup mJackSelector_RadioGroup;
    private RadioGroup.OnCheckedChangeListener mJackSelector_OnCheckedChangeListener;
    private RadioButton mJackSelector_LineIn;
    private RadioButton mJackSelector_MicIn;
    private JackSelectorControl.Listener mJackSelectorControlListener;
    /**
     * Only jack selector 0 is read, set or shown. Reports for any other index are dropped at the
     * top of updateJackSelectorControlUI.
     */
    private static final int JACK_SELECTOR_CONTROL_INDEX = 0;

    private TextView mMicInBoostLabel;
    private TextView mMicInBoostValue;
    private ThumbSeekBar mMicInBoostLevel;
    /**
     * Boost runs from 0 to 30 in steps of 10, so the seek bar has positions 0..3 and value =
     * position * 10 + 0. For example, position 2 gives 20.
     */
    private static final int MIC_IN_BOOST_LEVEL_MIN = 0;
    private static final int MIC_IN_BOOST_LEVEL_MAX = 30;
    private static final int MIC_IN_BOOST_LEVEL_STEP = 10;

    private View mRestoreDefaultControlSection;

    private DeviceServices mServices;

    /**
     * Set as the last step of createLayout. onResume and onPause skip all device work until the
     * views and listeners exist.
     */
    private boolean mLayoutCreated = false;

    private AutoConnect.Listener mAutoConnectListener;

    private LinearLayout mViewDeviceSpecificSection;

    private View mAutoConnectSection;
    private Switch mSwitchAutoConnect;
    private CompoundButton.OnCheckedChangeListener mAutoConnectOnCheckedChangeListener;
    private TextView mTvAutoConnectDesc;
    /**
     * Every static handler is replaced on each createLayout and reaches the page only through a
     * WeakReference. If the page has been collected, a queued message is simply dropped.
     */
    private static StaticAutoConnectHandler sStaticAutoConnectHandler;

    private TextView mQuickControlPollingIntervalText;
    private Spinner mQuickControlPollingInterval;
    /**
     * Spinner choices in seconds (60, 120, 300, 600), labelled as 1, 2, 5 and 10 minutes. The
     * index in this array equals the spinner position.
     */
    private static final int POLLING_DURATIONS_SECONDS[] = { 60, 2 * 60, 5 * 60, 10 * 60 };

    private AutoStandby.Listener mAutoStandbyListener = null;
    private View mAutoStandbySection;
    private Switch mSwitchAutoStandby;
    private CompoundButton.OnCheckedChangeListener mAutoStandbyOnCheckedChangeListener;
    private static StaticAutoStandbyControlHandler sStaticAutoStandbyControlHandler;
    /**
     * Message.what codes for StaticAutoStandbyControlHandler. In both cases arg1 carries the
     * boolean as 1 or 0.
     */
    private static final int AUTO_STANDBY_ENABLE_STATE = 1;
    private static final int AUTO_STANDBY_IS_AVAIL_STATE = 2;

    /**
     * Last mic-in boost known to the page. -1 means no value has been received yet, which makes a
     * user switch to mic-in ask the device for its configuration.
     */
    private int mCurrentMicInBoost = -1;

    private static StaticLEDControlHandler sStaticLEDControlHandler;
    private static StaticJackSelectorControlHandler sStaticJackSelectorControlHandler;

    public static FragmentSettingsPage newInstance(int bitmapId) {
        FragmentSettingsPage fragment = new FragmentSettingsPage();
        initNewInstance(fragment, bitmapId, R.layout.fragment_settings);
        return fragment;
    }

    /**
     * Builds the handlers first, because the device listeners created below post to those static
     * fields. Every device-specific section starts hidden, except auto standby, until
     * checkDeviceSpecificFeatures decides.
     */
    @Override
    protected void createLayout(View view) {
        CtUtilityLogger.v(TAG, "createLayout()");

        sStaticAutoConnectHandler = new StaticAutoConnectHandler(this);
        sStaticLEDControlHandler = new StaticLEDControlHandler(this);
        sStaticJackSelectorControlHandler = new StaticJackSelectorControlHandler(this);
        sStaticAutoStandbyControlHandler = new StaticAutoStandbyControlHandler(this);

        Switch swWelcomeMsg = (Switch) view.findViewById(R.id.switch_welcome_message);
        // The initial state is read from the app logic before the listener is attached, so this
        // setChecked does not write the value back.
        swWelcomeMsg.setChecked(CtBluetoothControlAppLogic.instance().getWelcomeMessageState());
        swWelcomeMsg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean enable) {
                CtBluetoothControlAppLogic.instance().setWelcomeMessageState(enable);
            }
        });
        ((MarqueeTextView) view.findViewById(R.id.label_welcome_message)).setEnabled(true);

        MarqueeTextView aboutItem = (MarqueeTextView) view.findViewById(R.id.item_about);
        aboutItem.setText(String.format(getResources().getString(R.string.format_about),
                getResources().getString(R.string.app_name)));
        aboutItem.setSelected(true);
        aboutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AboutBox.showAboutBox(view.getContext());
            }
        });

        Button btn = (Button) view.findViewById(R.id.btn_reset_help_guide);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores false under KEY_HIDE_APP_GUIDE_RESET in the shared preference file.
                // Nothing on this page reads that key back.
                CtUtilitySharedPreference
                        .setPreference(getActivity().getApplicationContext(),
                                SharedPreferenceConstants.SHARED_PREF_FILE,
                                SharedPreferenceConstants.KEY_HIDE_APP_GUIDE_RESET, false);
            }
        });

        // AppServices is initialised with the application context before deviceServices() is read.
        // mServices then serves every device call below, plus onResume and onPause.
        AppServices.instance().init(getActivity().getApplicationContext());
        mServices = AppServices.instance().deviceServices();

        mViewDeviceSpecificSection = (LinearLayout) view
                .findViewById(R.id.settings_device_specific_section);
        // Stays hidden until checkDeviceSpecificFeatures finds at least one supported feature.
        mViewDeviceSpecificSection.setVisibility(View.GONE);

        mAutoConnectSection = view.findViewById(R.id.section_auto_connect);
        mAutoConnectSection.setVisibility(View.GONE);
        mSwitchAutoConnect = (Switch) view.findViewById(R.id.switch_auto_connect);
        mAutoConnectOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean enabled) {
                setAutoConnect(enabled);
            }
        };
        mSwitchAutoConnect.setOnCheckedChangeListener(mAutoConnectOnCheckedChangeListener);

        mAutoConnectListener = new AutoConnect.Listener() {
            @Override
            public void updateAutoConnect(boolean bEnable) {
                // The boolean travels as Message.what (1 or 0). StaticAutoConnectHandler treats
                // any non-zero value as true.
                int what = bEnable ? 1 : 0;
                sStaticAutoConnectHandler.sendEmptyMessage(what);
            }
        };
        mTvAutoConnectDesc = (TextView) view.findViewById(R.id.desc_auto_connect);

        // AUTO STANDBY
        mAutoStandbySection = view.findViewById(R.id.section_auto_standby);
        // Unlike the other sections, this one starts visible. checkDeviceSpecificFeatures and the
        // availability messages later override it.
        mAutoStandbySection.setVisibility(View.VISIBLE);
        mServices.getFeatureControlSettings();
        mSwitchAutoStandby = (Switch) view.findViewById(R.id.switch_auto_standby);
        mAutoStandbyOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean enabled) {
                mServices.autoStandby().setAutoStandby(enabled);
            }
        };
        mSwitchAutoStandby.setOnCheckedChangeListener(mAutoStandbyOnCheckedChangeListener);
        mAutoStandbyListener = new AutoStandby.Listener() {

            @Override
            public void updateAutoStandbyEnable(boolean enabled) {
                CtUtilityLogger.d(TAG, "updateAutoStandbyEnable " + enabled);
                // obtainMessage returns a Message already targeted at this handler. what selects
                // the enable branch in StaticAutoStandbyControlHandler.
                Message msg = sStaticAutoStandbyControlHandler.obtainMessage();
                msg.what = AUTO_STANDBY_ENABLE_STATE;
                msg.arg1 = enabled ? 1 : 0;
                sStaticAutoStandbyControlHandler.sendMessage(msg);
            }

            @Override
            public void updateAutoStandbyAvailable(boolean available) {
                CtUtilityLogger.d(TAG, "updateAutoStandbyAvailable" + available);
                // Same path as the enable callback, but the AUTO_STANDBY_IS_AVAIL_STATE code makes
                // the handler change the section's visibility instead of the switch.
                Message msg = sStaticAutoStandbyControlHandler.obtainMessage();
                msg.what = AUTO_STANDBY_IS_AVAIL_STATE;
                msg.arg1 = available ? 1 : 0;
                sStaticAutoStandbyControlHandler.sendMessage(msg);
            }
        };

        mQuickControlSection = view.findViewById(R.id.section_quick_control);
        mQuickControlSection.setVisibility(View.GONE);
        mSwitchQuickControl = (Switch) view.findViewById(R.id.switch_quick_control);
        mQuickControlPollingInterval = (Spinner) view.findViewById(R.id.quickControlInterval);
        mQuickControlPollingIntervalText = (TextView) view.findViewById(R.id.quickControlIntervalText);
        // Kept disabled until initPollingIntervals has filled the spinner and chosen a selection.
        mQuickControlPollingIntervalText.setEnabled(false);
        mQuickControlPollingIntervalText.setOnClickListener(new View.OnClickListener() {
            //allow any where of the text being clicked,spinner view will receive
            //its clicked event, then show dropdown list.
            @Override
            public void onClick(View view) {
                mQuickControlPollingInterval.performClick();
            }
        });
        mSwitchQuickControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean enable) {
                // Goes to the app-level quick control service, not to the device services.
                AppServices.instance().quickControl().setEnable(enable);
            }
        });
        // Relies on the spinner and its text view found just above.
        initPollingIntervals(view.getContext());

        mLEDControlSection = view.findViewById(R.id.section_led_control);
        mLEDControlSection.setVisibility(View.GONE);
        mSwitchLEDControl = (Switch) view.findViewById(R.id.switch_led_control);
        mLEDControlOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean enabled) {
                setLEDControlOnOff(enabled);
            }
        };
        mSwitchLEDControl.setOnCheckedChangeListener(mLEDControlOnCheckedChangeListener);
        mLEDControlListener = new LEDControl.Listener() {
            @Override
            public void updateLEDControlOnOff(boolean enabled) {
                int what = enabled ? 1 : 0;
                sStaticLEDControlHandler.sendEmptyMessage(what);
            }
        };

        mJackSelectorControlSection = view.findViewById(R.id.section_jack_selector_control);
        mJackSelector_RadioGroup = (RadioGroup) view.findViewById(R.id.radioGroup_jack_selector);
        mJackSelector_LineIn = (RadioButton) view.findViewById(R.id.radio_jack_selector_line_in);
        mJackSelector_MicIn = (RadioButton) view.findViewById(R.id.radio_jack_selector_mic_in);
        mMicInBoostLabel = (TextView) view.findViewById(R.id.micInBoostLabel);
        mMicInBoostValue = (TextView) view.findViewById(R.id.micInBoostValue);
        mMicInBoostLevel = (ThumbSeekBar) view.findViewById(R.id.micInBoostLevel);
        // Max = (30 - 0) / 10 = 3, so progress runs from 0 to 3.
        mMicInBoostLevel.setMax((MIC_IN_BOOST_LEVEL_MAX - MIC_IN_BOOST_LEVEL_MIN) / MIC_IN_BOOST_LEVEL_STEP);
        // mSeekbarListener is a field initializer, so it already exists when createLayout runs.
        mMicInBoostLevel.setOnSeekBarChangeListener(mSeekbarListener);
        // Starts at the minimum: progress 0 and the value text formatted with 0.
        updateMicInBoostUI(MIC_IN_BOOST_LEVEL_MIN);
        mJackSelector_OnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                JACK_SELECTOR_CONFIGURATION conf;
                switch (checkedId) {
                    case R.id.radio_jack_selector_line_in:
                        conf = JackSelectorControl.JACK_SELECTOR_CONFIGURATION.LINE_IN;
                        //sync mic in boost ui
                        mMicInBoostLabel.setEnabled(false);
                        mMicInBoostValue.setEnabled(false);
                        mMicInBoostLevel.setEnabled(false);
                        break;
                    case R.id.radio_jack_selector_mic_in:
                        conf = JackSelectorControl.JACK_SELECTOR_CONFIGURATION.MIC_IN;
                        //sync mic in boost ui
                        mMicInBoostLabel.setEnabled(true);
                        mMicInBoostValue.setEnabled(true);
                        mMicInBoostLevel.setEnabled(true);
                        break;
                    default:
                        // Any other id, such as -1 after the group is cleared, leaves the device
                        // untouched.
                        return;
                }
                // Sends only the configuration. The seek bar uses the overload that also carries
                // the boost.
                setJackSelectorConfiguration(conf);
                //fetch the mic in boost value if it is not known yet
                if (conf.equals(JackSelectorControl.JACK_SELECTOR_CONFIGURATION.MIC_IN) && mCurrentMicInBoost < 0)
                    getJackSelectorConfiguration();
            }
        };
        mJackSelectorControlListener = new JackSelectorControl.Listener() {
            @Override
            public void updateJackSelectorConfiguration(int jackSelectorIndex,
                                                        JACK_SELECTOR_CONFIGURATION conf, int micInBoost) {
                // Wraps the three reported values in a JackSelectorInfo. The handler ignores any
                // message whose obj is something else.
                Message msg = sStaticJackSelectorControlHandler.obtainMessage();
                msg.obj = new JackSelectorInfo(jackSelectorIndex, conf, micInBoost);
                sStaticJackSelectorControlHandler.sendMessage(msg);
            }
        };
        mJackSelector_LineIn.setEnabled(true);
        mJackSelector_MicIn.setEnabled(true);
        mJackSelector_RadioGroup.setOnCheckedChangeListener(mJackSelector_OnCheckedChangeListener);
        // Stays hidden until checkDeviceSpecificFeatures confirms that index 0 supports both
        // line-in and mic-in.
        mJackSelectorControlSection.setVisibility(View.GONE);

        mRestoreDefaultControlSection = view.findViewById(R.id.section_restore_default);
        Button restore_default_button = (Button) view.findViewById(R.id.btn_restore_default);
        restore_default_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The device is restored only after the user confirms in the dialog.
                showRestoreDefaultConfirmationDialog();
            }
        });

        mRestoreDefaultControlSection.setVisibility(View.GONE);

        mLayoutCreated = true;
    }

    /**
     * Turns Message.what back into a boolean: 0 is off, any other value is on.
     */
    static class StaticAutoConnectHandler extends Handler {
        private WeakReference<FragmentSettingsPage> mTarget = null;
        StaticAutoConnectHandler(FragmentSettingsPage page) {
            mTarget = new WeakReference<FragmentSettingsPage>(page);
        }
        @Override
        public void handleMessage(Message msg) {
            FragmentSettingsPage page = mTarget.get();
            if(page != null) {
                boolean autoconnect = (msg.what != 0) ? true : false;
                page.updateAutoConnect(autoconnect);
            }
        }
    }
    /**
     * Dispatches on Message.what. The enable code updates the switch, the availability code shows
     * or hides the section, and any other code is logged.
     */
    static class StaticAutoStandbyControlHandler extends Handler {
        private WeakReference<FragmentSettingsPage> mTarget = null;

        StaticAutoStandbyControlHandler(FragmentSettingsPage page) {
            mTarget = new WeakReference<FragmentSettingsPage>(page);
        }

        @Override
        public void handleMessage(Message msg) {
            FragmentSettingsPage page = mTarget.get();
            if (page != null) {
                if (msg.what == AUTO_STANDBY_ENABLE_STATE) {
                    boolean isEnable = (msg.arg1 != 0) ? true : false;
                    page.updateAutoStandby(isEnable);
                } else if (msg.what == AUTO_STANDBY_IS_AVAIL_STATE) {
                    boolean showAutoStandby = (msg.arg1 != 0) ? true : false;
                    CtUtilityLogger.d(TAG, "Feature is available " + showAutoStandby);
                    // Availability reported by the device overrides the visibility set in
                    // createLayout or checkDeviceSpecificFeatures.
                    page.mAutoStandbySection.setVisibility(showAutoStandby ? View.VISIBLE : View.GONE);
                } else {
                    CtUtilityLogger.w(TAG, "WARNING! Message not handled! " + msg);
                }
            }
        }
    }

    /**
     * Same decoding as StaticAutoConnectHandler, applied to the LED switch.
     */
    static class StaticLEDControlHandler extends Handler {
        private WeakReference<FragmentSettingsPage> mTarget = null;
        StaticLEDControlHandler(FragmentSettingsPage page) {
            mTarget = new WeakReference<FragmentSettingsPage>(page);
        }
        @Override
        public void handleMessage(Message msg) {
            FragmentSettingsPage page = mTarget.get();
            if (page != null) {
                final boolean enabled = (msg.what != 0) ? true : false;
                page.updateLEDControlOnOff(enabled);
            }
        }
    }

    /**
     * Unpacks a JackSelectorInfo from Message.obj and hands its three values to
     * updateJackSelectorControlUI.
     */
    static class StaticJackSelectorControlHandler extends Handler {
        private WeakReference<FragmentSettingsPage> mTarget = null;
        StaticJackSelectorControlHandler(FragmentSettingsPage page) {
            mTarget = new WeakReference<FragmentSettingsPage>(page);
        }
        @Override
        public void handleMessage(Message msg) {
            FragmentSettingsPage page = mTarget.get();
            if (page != null && msg.obj instanceof JackSelectorInfo) {
                JackSelectorInfo jsi = (JackSelectorInfo) msg.obj;
                page.updateJackSelectorControlUI(jsi.getJackSelectorIndex(),
                                            jsi.getJackSelectorConfiguration(),
                                            jsi.getMicInBoost());
            }
        }
    }

    /**
     * Shows a device-reported state. The listener is removed during setChecked so the change is
     * not sent back through setAutoConnect, and then the same instance is restored.
     */
    public void updateAutoConnect(boolean bEnable) {
        mSwitchAutoConnect.setOnCheckedChangeListener(null);
        mSwitchAutoConnect.setChecked(bEnable);
        mSwitchAutoConnect.setOnCheckedChangeListener(mAutoConnectOnCheckedChangeListener);
    }

    /**
     * Same detach-and-restore pattern, so that showing the reported standby state does not call
     * setAutoStandby.
     */
    public void updateAutoStandby(boolean bEnable) {
        mSwitchAutoStandby.setOnCheckedChangeListener(null);
        mSwitchAutoStandby.setChecked(bEnable);
        mSwitchAutoStandby.setOnCheckedChangeListener(mAutoStandbyOnCheckedChangeListener);
    }

    public void updateLEDControlOnOff(boolean enabled) {
        mSwitchLEDControl.setOnCheckedChangeListener(null);
        mSwitchLEDControl.setChecked(enabled);
        mSwitchLEDControl.setOnCheckedChangeListener(mLEDControlOnCheckedChangeListener);
    }

    /**
     * The group listener is removed first, so checking a radio button here does not call
     * setJackSelectorConfiguration. Only MIC_IN stores and shows the boost; LINE_IN leaves
     * mCurrentMicInBoost unchanged and disables the boost controls.
     */
    public void updateJackSelectorControlUI(int jackSelectorIndex, JACK_SELECTOR_CONFIGURATION conf, int micInBoost) {
        if (jackSelectorIndex != JACK_SELECTOR_CONTROL_INDEX)
            return;
        mJackSelector_RadioGroup.setOnCheckedChangeListener(null);
        switch (conf) {
            case LINE_IN:
                mJackSelector_LineIn.setChecked(true);
                //sync mic in boost ui
                mMicInBoostLabel.setEnabled(false);
                mMicInBoostValue.setEnabled(false);
                mMicInBoostLevel.setEnabled(false);
                break;
            case MIC_IN:
                mJackSelector_MicIn.setChecked(true);
                //sync mic in boost ui
                mMicInBoostLabel.setEnabled(true);
                mMicInBoostValue.setEnabled(true);
                mMicInBoostLevel.setEnabled(true);
                mCurrentMicInBoost = micInBoost;
                // For example, a boost of 20 gives progress (20 - 0) / 10 = 2. If this changes the
                // bar, mSeekbarListener receives it with fromUser false, so it only records and
                // displays the value.
                updateMicInBoostUI(mCurrentMicInBoost);
                break;
            default:
                break;
        }
        mJackSelector_RadioGroup.setOnCheckedChangeListener(mJackSelector_OnCheckedChangeListener);
    }

    /**
     * Fills the spinner with one plural label per duration, then selects the interval currently
     * stored by quick control.
     */
    private void initPollingIntervals(Context context) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
        for (int dur_s : POLLING_DURATIONS_SECONDS) {
            // For example, 300 s becomes 5, which is passed both as the plural quantity and as the
            // format argument.
            int dur_min = dur_s / 60;
            adapter.add(context.getResources().getQuantityString(
                    R.plurals.quick_control_polling_rates, dur_min, dur_min));
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mQuickControlPollingInterval.setAdapter(adapter);

        // The stored interval is in milliseconds. For example, 120000 / 1000 = 120 matches index
        // 1, while 90000 gives 90, which matches nothing.
        int polling_interval = AppServices.instance().quickControl().getPollingInterval() / 1000;
        int index = 0;
        for (index = 0; index < POLLING_DURATIONS_SECONDS.length; ++index)
        {
            if (polling_interval == POLLING_DURATIONS_SECONDS[index])
                break;
        }
        // unknown interval falls back to the first entry
        if (index >= POLLING_DURATIONS_SECONDS.length)
            index = 0;
        // The text view is enabled only once the spinner has entries and a selection.
        mQuickControlPollingIntervalText.setEnabled(true);
        mQuickControlPollingInterval.setSelection(index);
        mQuickControlPollingInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,
                    long id) {

                CtUtilityLogger.v(TAG, "(onItemSelectedListener).onItemSelected() - pos: " + pos);

                // For example, position 3 gives 600 * 1000 = 600000 ms. A position past the end of
                // the array would send 0.
                int interval_ms = 0;
                if (pos < POLLING_DURATIONS_SECONDS.length)
                    interval_ms = POLLING_DURATIONS_SECONDS[pos] * 1000;

                AppServices.instance().quickControl().setPollingInterval(interval_ms);
                // The text view mirrors the label of the chosen entry.
                mQuickControlPollingIntervalText.setText((String) (parent.getAdapter().getItem(pos)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.v(TAG, "onNothingSelected()");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        CtUtilityLogger.v(TAG, "onResume(): mServices.isControlRevoked()" +
                mServices.isControlRevoked() + " mServices.hasRfcommFailed()" +
                mServices.hasRfcommFailed());
        // Features are rechecked on every resume, so visibility and listeners follow whichever
        // device is active at that moment.
        if (mLayoutCreated) {
            CtUtilityLogger.v(TAG, "onResume(A)");
            checkDeviceSpecificFeatures();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        CtUtilityLogger.v(TAG, "onPause()");

        // Detaches the three listeners here. checkDeviceSpecificFeatures registers them again on
        // the next resume.
        if (mLayoutCreated) {
            mServices.autoConnect().removeListener(mAutoConnectListener);
            mServices.ledControl().removeListener(mLEDControlListener);
            mServices.autoStandby().removeListener(mAutoStandbyListener);
        }
    }

    @Override
    protected void redrawMainItemLayout() {
        CtUtilityLogger.v(TAG, "redrawMainItemLayout()");

        // The smaller of the fragment's width and height; it is only logged.
        final int shorterSizeLen = (mFragmentWidth > mFragmentHeight) ?
                mFragmentHeight : mFragmentWidth;
        CtUtilityLogger.i(TAG, "shorterSizeLen:" + shorterSizeLen);
        // This is where the whole page view is made visible.
        getView().setVisibility(View.VISIBLE);
    }

    /**
     * The dialog currently shown. The dismiss callback clears it, so a later dismissal never
     * touches an old dialog.
     */
    private DialogFragmentConfirmation mDialogConfirmation = null;

    private DialogFragmentConfirmation.Listener mDialogConfirmationListener = null;


    public void showRestoreDefaultConfirmationDialog() {
        // The listener is built once and reused for every new confirmation dialog.
        if (mDialogConfirmationListener == null) {
            mDialogConfirmationListener = new DialogFragmentConfirmation.Listener() {
                @Override
                public void onDialogDismissed() {
                    // Detaches the listener from the dismissed dialog and forgets the dialog.
                    if (mDialogConfirmation != null)
                        mDialogConfirmation.setListener(null);

                    mDialogConfirmation = null;
                }

                @Override
                public void onConfirmed() {
                    mServices.restoreDefault();
                }
            };
        }
        mDialogConfirmation = DialogFragmentConfirmation
                .newInstance(R.string.restore_default, R.string.restore_default_confirmation);
        mDialogConfirmation.setListener(mDialogConfirmationListener);
        mDialogConfirmation.show(getActivity().getSupportFragmentManager(),
                "DialogFragmentConfirmation");
    }

    /**
     * With no active device, every flag stays false, so all sections are hidden and the device
     * listeners are removed. For each supported feature, the listener is added before the current
     * value is requested, so the reply reaches the page; for each unsupported feature, its
     * listener is removed.
     */
    public void checkDeviceSpecificFeatures() {
        SCDevice device = null;
        boolean autoconnect = false;
        boolean quickcontrol = false;
        boolean jackselector = false;
        boolean autostandby = false;
        boolean ledcontrol = false;
        boolean restoredefault = false;
        // mServices is null until createLayout has run.
        if (mServices == null)
            return;
        device = mServices.getActiveDevice();
        if (device != null) {
            autoconnect = mServices.autoConnect().isSupported();
            // Quick control support is checked through the static QuickControl method, not through
            // the device services.
            quickcontrol = QuickControl.isSupported();
            // The LED section needs both general support and on/off support, since it offers only
            // a switch.
            ledcontrol = mServices.ledControl().isSupported()
                    && mServices.ledControl().supportOnOff();
            // Index 0 must support both line-in and mic-in, matching the two radio buttons.
            jackselector = mServices.jackSelectorControl().isSupported()
                    && mServices.jackSelectorControl().supportLineIn(JACK_SELECTOR_CONTROL_INDEX)
                    && mServices.jackSelectorControl().supportMicIn(JACK_SELECTOR_CONTROL_INDEX);
            autostandby = mServices.autoStandby().isSupported();
            restoredefault = mServices.supportRestoreDefault();
        }
        if (autoconnect
                || quickcontrol
                || ledcontrol
                || jackselector
                || autostandby
                || restoredefault) {
            CtUtilityLogger.d(TAG,
                    "checkDeviceSpecificFeatures() - at least 1 device specific feature");
            mViewDeviceSpecificSection.setVisibility(View.VISIBLE);
        } else {
            CtUtilityLogger.d(TAG, "checkDeviceSpecificFeatures() - no device specific feature");
            mViewDeviceSpecificSection.setVisibility(View.GONE);
        }

        if (autoconnect) {
            CtUtilityLogger.d(TAG, "checkDeviceSpecificFeatures() - show auto connect");
            mAutoConnectSection.setVisibility(View.VISIBLE);
            String desc = mTvAutoConnectDesc.getContext().getString(R.string.auto_connect_description);
            // Replaces the {NAME} placeholder with the device's display name. device is non-null
            // here, because autoconnect can only be true when a device was found.
            mTvAutoConnectDesc.setText(desc.replace("{NAME}", device.displayName()));
            mServices.autoConnect().addListener(mAutoConnectListener);
            getAutoConnect();
        } else {
            mServices.autoConnect().removeListener(mAutoConnectListener);
            mAutoConnectSection.setVisibility(View.GONE);
        }

        if (autostandby) {
            CtUtilityLogger.d(TAG, "checkDeviceSpecificFeatures() - show auto standby");
            mAutoStandbySection.setVisibility(View.VISIBLE);
            mServices.autoStandby().addListener(mAutoStandbyListener);
            getAutoStandby();
        } else {
            mServices.autoStandby().removeListener(mAutoStandbyListener);
            mAutoStandbySection.setVisibility(View.GONE);
        }

        if (quickcontrol) {
            CtUtilityLogger.d(TAG, "checkDeviceSpecificFeatures() - show quick control");
            mQuickControlSection.setVisibility(View.VISIBLE);
            // The switch listener stays attached here, so if the checked state changes it also
            // calls quickControl().setEnable with the same value.
            mSwitchQuickControl.setChecked(AppServices.instance().quickControl().isEnabled());
        } else {
            mQuickControlSection.setVisibility(View.GONE);
        }

        if (ledcontrol) {
            CtUtilityLogger.d(TAG, "checkDeviceSpecificFeatures() - show led control");
            mLEDControlSection.setVisibility(View.VISIBLE);
            mServices.ledControl().addListener(mLEDControlListener);
            getLEDControlOnOff();
        } else {
            mServices.ledControl().removeListener(mLEDControlListener);
            mLEDControlSection.setVisibility(View.GONE);
        }

        if (jackselector) {
            CtUtilityLogger.d(TAG, "checkDeviceSpecificFeatures() - show jack selector control");
            mJackSelectorControlSection.setVisibility(View.VISIBLE);
            mServices.jackSelectorControl().addListener(mJackSelectorControlListener);
            // The reply comes back through updateJackSelectorConfiguration and, via the handler,
            // reaches updateJackSelectorControlUI.
            getJackSelectorConfiguration();
        } else {
            mServices.jackSelectorControl().removeListener(mJackSelectorControlListener);
            mJackSelectorControlSection.setVisibility(View.GONE);
        }

        if (restoredefault) {
            CtUtilityLogger.d(TAG, "checkDeviceSpecificFeatures() - show restore default");
            mRestoreDefaultControlSection.setVisibility(View.VISIBLE);
        } else {
            mRestoreDefaultControlSection.setVisibility(View.GONE);
        }
    }

    /**
     * The get methods only send a request; results come back through the registered listeners and
     * handlers.
     */
    private void getAutoConnect() {
        mServices.autoConnect().getAutoConnect();
    }

    private void setAutoConnect(boolean on) {
        mServices.autoConnect().setAutoConnect(on);
    }

    private void getAutoStandby() {
        mServices.autoStandby().getAutoStandby();
    }


    private void getLEDControlOnOff() {
        mServices.ledControl().getLEDControlOnOff();
    }

    private void setLEDControlOnOff(boolean on) {
        mServices.ledControl().setLEDControlOnOff(on);
    }

    private void getJackSelectorConfiguration() {
        mServices.jackSelectorControl().getJackSelectorConfiguration(JACK_SELECTOR_CONTROL_INDEX);
    }

    private void setJackSelectorConfiguration(JACK_SELECTOR_CONFIGURATION conf) {
        mServices.jackSelectorControl().setJackSelectorConfiguration(
                JACK_SELECTOR_CONTROL_INDEX, conf);
    }

    /**
     * Used by the seek bar to send mic-in together with a new boost value.
     */
    private void setJackSelectorConfiguration(JACK_SELECTOR_CONFIGURATION conf, int micInBoost) {
        mServices.jackSelectorControl().setJackSelectorConfiguration(
                JACK_SELECTOR_CONTROL_INDEX, conf, micInBoost);
    }

    /**
     * Maps a boost to a bar position, for example 30 gives (30 - 0) / 10 = 3, and shows the value
     * through the db_mask format string.
     */
    private void updateMicInBoostUI(int micInBoost) {
        mMicInBoostLevel.setProgress((micInBoost-MIC_IN_BOOST_LEVEL_MIN)/MIC_IN_BOOST_LEVEL_STEP);
        mMicInBoostValue.setText(String.format(mMicInBoostValue.getResources()
                .getString(R.string.db_mask), micInBoost));
    }

    /**
     * A user drag sends a new boost only when it differs from mCurrentMicInBoost and the inherited
     * process flag is set. When that flag is clear, the bar returns to the position last stored in
     * the ThumbSeekBar. Every accepted change, from the user or from code, stores the position in
     * currentProgress and updates the text.
     */
    private OnThumbSeekBarChangeListener mSeekbarListener = new OnThumbSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            // Converts a position into a boost value, for example progress 1 gives 1 * 10 + 0 =
            // 10.
            int currentProgress = progress * MIC_IN_BOOST_LEVEL_STEP + MIC_IN_BOOST_LEVEL_MIN;
            if (fromUser) {
                ThumbSeekBar tmp = (ThumbSeekBar) seekBar;
                if (currentProgress != mCurrentMicInBoost && super.process) {
                    mCurrentMicInBoost = currentProgress;
                    setJackSelectorConfiguration(
							JACK_SELECTOR_CONFIGURATION.MIC_IN, mCurrentMicInBoost);
					tmp.currentProgress = seekBar.getProgress();
                    updateTextOnChange(currentProgress);
				} else if (!super.process) {
                    // Restores the last accepted position. That setProgress comes back into this
                    // method with fromUser false.
                    seekBar.setProgress(tmp.currentProgress);
                } else {
					tmp.currentProgress = seekBar.getProgress();
                    updateTextOnChange(currentProgress);
                }
            } else {
                // Changes made by code, such as through updateMicInBoostUI, only record and
                // display the value and never send it to the device.
                ThumbSeekBar tmp = (ThumbSeekBar) seekBar;
				tmp.currentProgress = seekBar.getProgress();
                updateTextOnChange(currentProgress);
            }
        }

        private void updateTextOnChange(int value) {
            mMicInBoostValue.setText(String.format(mMicInBoostValue.getResources()
                    .getString(R.string.db_mask), value));
        }

        @Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			super.onStartTrackingTouch(seekBar);
		}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Only refreshes the drawable state; any new value was already sent during
            // onProgressChanged.
            seekBar.refreshDrawableState();
        }
    };

    /**
     * Carries one jack selector report from the listener callback to
     * StaticJackSelectorControlHandler in Message.obj.
     */
    public class JackSelectorInfo {
        int mJackSelectorIndex;
        JACK_SELECTOR_CONFIGURATION mJackSelectorConfiguration;
        int mMicInBoost;

        public int getJackSelectorIndex() {
            return mJackSelectorIndex;
        }

        public JACK_SELECTOR_CONFIGURATION getJackSelectorConfiguration() {
            return mJackSelectorConfiguration;
        }

        public int getMicInBoost() {
            return mMicInBoost;
        }

        public JackSelectorInfo(int jackSelectorIndex, JACK_SELECTOR_CONFIGURATION conf, int micInBoost) {
            mJackSelectorIndex = jackSelectorIndex;
            mJackSelectorConfiguration = conf;
            mMicInBoost = micInBoost;
        }
    }
}
