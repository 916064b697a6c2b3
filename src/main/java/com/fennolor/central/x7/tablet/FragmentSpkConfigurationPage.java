/*
 * Hosts a pager of up to two speaker sub-pages, settings and polarity, chosen by what the device
 * supports, with text buttons that jump between them. It also has a blocking overlay holding a
 * speakers/headphones switch, shown when speaker configuration can't be changed from here.
 * createLayout builds the views and the page list, onStart applies the saved page, and
 * onResume/onPause add and remove this fragment as a SpkConfigurationSettings listener.
 * Configuration callbacks go through a static Handler, so the overlay is refreshed in
 * handleMessage on that handler's looper. The page index is saved in the instance bundle and read
 * back in onViewStateRestored, before onStart applies it.
 */
package com.fennolor.central.x7.tablet;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import org.jraf.android.backport.switchwidget.Switch;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.BaseSizeDetectionFragment;
import com.fennolor.central.x7.FragmentSpkPolarityPage;
import com.fennolor.central.x7.FragmentSpkSettingsPage;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.SpkConfigurationSettings;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FragmentSpkConfigurationPage extends BaseSizeDetectionFragment implements ViewPager.OnPageChangeListener,  SpkConfigurationSettings.Listener {

    private static final String TAG = "FragmentSpkConfigurationPage";
    /**
     * Bundle key under which mPageSelection is saved and restored.
     */
    private static final String BUNDLE_SELECTION = "bundleSelection";

    //UI
    private static StaticCallbackHandler        sStaticCallbackHandler     = null;
    /**
     * Message what-code that handleMessage maps to updateSpeakerConfigurationUI.
     */
    private static final int                    SPEAKER_CONFIGURATION_CALLBACK     = 1;

    private DeviceServices                      mDeviceServices             = null;
    private LinearLayout                        mSpeakersButtonLayout       = null;
    private ViewPager                           mPager                      = null;
    private CirclePageIndicator                 mIndicator                  = null;
    private TextView                            mSpkSettings                = null;
    private TextView                            mSpkPolarity                = null;
    private FragmentStatePagerAdapter           mAdapter                    = null;
    /**
     * Set only at the end of createLayout; the lifecycle methods check it so they never touch
     * views or services that were not set up.
     */
    private boolean                             mLayoutCreated              = false;
    /**
     * Current pager position. The switch statements treat 0 as settings and 1 as polarity, which
     * matches the page order only when both pages were added.
     */
    private int                                 mPageSelection              = 0;
    private Switch                              mSpkHpSwitch                = null;
    private ImageView                           mSpkHpSwitchSpk             = null;
    private ImageView                           mSpkHpSwitchHp              = null;
    private RelativeLayout                      mBlockScreenLayout          = null;
    /**
     * Pages in the order createLayout adds them; MyAdapter reads this list directly, so the page
     * count and positions follow it.
     */
    private ArrayList<BaseSizeDetectionFragment>       mPageFragments              = new ArrayList<BaseSizeDetectionFragment>();

    /**
     * Factory that passes the index and the tablet layout to the base class's initNewInstance.
     */
    public static FragmentSpkConfigurationPage newInstance(int index) {
        FragmentSpkConfigurationPage fragment = new FragmentSpkConfigurationPage();
        initNewInstance(fragment, index, R.layout.fragment_spk_configuration_tablet);
        return fragment;
    }

    /**
     * Checked means headphones mode and unchecked means speakers mode.
     * updateSpeakerConfigurationUI detaches this listener while it sets the switch from device
     * state.
     */
    private CompoundButton.OnCheckedChangeListener   mSpkHpSwitchOnCheckChangedListener = new CompoundButton.OnCheckedChangeListener(){
        public void onCheckedChanged(CompoundButton buttonView, boolean isHeadphotsChecked) {
            if(isHeadphotsChecked) {
                mDeviceServices.spkConfigurationSettings().setHeadphonesMode();
            }else{
                mDeviceServices.spkConfigurationSettings().setSpeakersMode();
            }
        }
    };

    /**
     * Attached only to the buttons of supported pages. It jumps without animation and refreshes
     * the adapter; the pager's page-change callback then updates the button highlight.
     */
    private View.OnClickListener     mOnClickListener    = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.speakersPolarity:
                    mPager.setCurrentItem(1, false);
                    mAdapter.notifyDataSetChanged();
                    break;

                case R.id.speakersSettings:
                    mPager.setCurrentItem(0, false);
                    mAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    protected void createLayout(android.view.View view) {
        CtUtilityLogger.i(TAG, "createLayout()");

        // The handler is static and is rebuilt on each createLayout, so configuration callbacks
        // reach the most recently created instance.
        sStaticCallbackHandler = new StaticCallbackHandler(this);
        // App services are initialised with the application context before deviceServices() is
        // read from them.
        AppServices.instance().init(getActivity().getApplicationContext());
        mDeviceServices = AppServices.instance().deviceServices();

        // Get and initial the speaker setting layout
        mBlockScreenLayout = (RelativeLayout) view.findViewById(R.id.layout_BlockScreen);
        // Being clickable, the overlay consumes touches meant for views beneath it while visible.
        // It starts hidden until updateSpeakerConfigurationUI decides otherwise.
        mBlockScreenLayout.setClickable(true);
        mBlockScreenLayout.setVisibility(View.GONE);
        mSpeakersButtonLayout = (LinearLayout) view.findViewById(R.id.speakersButtons);
        mSpkSettings = (TextView) view.findViewById(R.id.speakersSettings);
        mSpkPolarity = (TextView) view.findViewById(R.id.speakersPolarity);
        mSpkHpSwitch = (Switch) view.findViewById(R.id.spk_hp_switch);
        mSpkHpSwitchSpk = (ImageView) view.findViewById(R.id.spk_hp_switch_spk);
        mSpkHpSwitchHp = (ImageView) view.findViewById(R.id.spk_hp_switch_hp);
        mSpkHpSwitch.setOnCheckedChangeListener(mSpkHpSwitchOnCheckChangedListener);
        mPager = (ViewPager) view.findViewById(R.id.pager);
        mIndicator = (CirclePageIndicator)view.findViewById(R.id.indicator);
        // The adapter uses the activity's fragment manager rather than a child manager, so
        // onDestroyView removes these pages itself.
        mAdapter = new MyAdapter(getActivity().getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        // Both the pager and the indicator report page changes to this fragment.
        mPager.setOnPageChangeListener(this);
        mIndicator.setViewPager(mPager);
        mIndicator.setOnPageChangeListener(this);

        // Initial each setting page
        if(mDeviceServices.spkConfigurationSettings().supportSpeakerConfiguration()) {
            mPageFragments.add(FragmentSpkSettingsPage.newInstance(0));
            mSpkSettings.setOnClickListener(mOnClickListener);
        }

        if( mDeviceServices.spkSetupSettings().supportSpeakerSetup()) {
            mPageFragments.add(FragmentSpkPolarityPage.newInstance(0));
            mSpkPolarity.setOnClickListener(mOnClickListener);
        }

        // The switch buttons appear only when both pages exist; with one page or none there is
        // nothing to switch between.
        if (mPageFragments.size() > 1) {
            mSpeakersButtonLayout.setVisibility(View.VISIBLE);
            mIndicator.setVisibility(View.VISIBLE);
        }else{
            mSpeakersButtonLayout.setVisibility(View.GONE);
            mIndicator.setVisibility(View.GONE);
        }
        // The page indicator is always hidden
        mIndicator.setVisibility(View.GONE);

        // Set last so the lifecycle hooks act only once every view and listener above exists.
        mLayoutCreated = true;
    }

    /**
     * Serves the fragments pre-built in mPageFragments instead of creating new ones in getItem.
     */
    class MyAdapter extends FragmentStatePagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mPageFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            CtUtilityLogger.i(TAG, "Fragment getItem:"+position);
            return mPageFragments.get(position);
        }
    }

    public void onStart() {
        super.onStart();
        CtUtilityLogger.v(TAG, "onStart() - mPageSelection: " +
                        mPageSelection);
        if(mLayoutCreated) {
            // Highlights the button for the restored page; any other value leaves both buttons
            // unchanged.
            switch (mPageSelection) {

                case 0 :
                    mSpkSettings.setSelected(true);
                    mSpkPolarity.setSelected(false);
                    break;
                case 1:
                    mSpkSettings.setSelected(false);
                    mSpkPolarity.setSelected(true);
                    break;
            }
            // Enter with the saved page selection
            mPager.setCurrentItem(mPageSelection, false);
            // Refreshes the adapter after the jump, as the click handler does.
            mAdapter.notifyDataSetChanged();
        }
    }

    public void onResume() {
        super.onResume();

        CtUtilityLogger.i(TAG, "onResume()");
        if (mLayoutCreated) {
            CtUtilityLogger.i(TAG, "onResume() - addListener");
            // Registered only while resumed and paired with removeListener in onPause, so
            // configuration callbacks stop while the page is not in front.
            mDeviceServices.spkConfigurationSettings().addListener(this);
        }
    }

    public void onPause() {
        super.onPause();

        CtUtilityLogger.i(TAG, "onPause()");
        if (mLayoutCreated) {
            CtUtilityLogger.i(TAG, "onResume() - removeListener");
            mDeviceServices.spkConfigurationSettings().removeListener(this);
         }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        CtUtilityLogger.i(TAG, "onDestroyView()");
        if(mLayoutCreated) {
            // Skipped when the activity is finishing, since its fragment manager goes with it.
            if (!getActivity().isFinishing()) {
                // Remove all the fragments which created by createLayout
                if(!mPageFragments.isEmpty()) {
                    try{
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        for(BaseSizeDetectionFragment fragment : mPageFragments) {
                            // Only pages the activity's manager still finds by their id are
                            // removed. The list is cleared after the commit, so the next
                            // createLayout builds fresh pages. If an exception is thrown, it is
                            // logged and the list is kept.
                            if(fragmentManager.findFragmentById(fragment.getId()) != null) {
                                transaction.remove(fragment);
                            }
                        }
                        // Allows state loss because the view can be torn down after the activity
                        // has saved its state.
                        transaction.commitAllowingStateLoss();
                        mPageFragments.clear();
                    }catch(Exception e){
                        CtUtilityLogger.e(TAG,e.getMessage());
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CtUtilityLogger.i(TAG, "onDestroy()");
    }

    /**
     * Scroll progress is not used; only onPageSelected matters here.
     */
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    /**
     * Records the page so it can be saved and restored. Moving to page 0 cancels any running
     * polarity calibration; moving to page 1 only changes the highlight.
     */
    @Override
    public void onPageSelected(int arg0) {
        CtUtilityLogger.i(TAG, "onPageSelected" + arg0);
        mPageSelection = arg0;
        switch (arg0) {

           case 0 :
                mSpkSettings.setSelected(true);
                mSpkPolarity.setSelected(false);
               mDeviceServices.spkSetupSettings().cancelSpeakerPolarityCalibration();
               break;
           case 1:
                mSpkSettings.setSelected(false);
                mSpkPolarity.setSelected(true);
               break;
        }
    }

    /**
     * The saved index is read back in onViewStateRestored, which runs before onStart, so onStart
     * reopens the same page.
     */
    public void onSaveInstanceState(Bundle outState) {
        CtUtilityLogger.v(TAG, "onSaveInstanceState()");
        // Add data to bundle
        outState.putInt(BUNDLE_SELECTION, mPageSelection);
        super.onSaveInstanceState(outState);
    }

    public void onViewStateRestored (Bundle savedInstanceState) {
        CtUtilityLogger.v(TAG, "onViewStateRestored()");
        if ( savedInstanceState != null) {
            // Restore data
            savedInstanceState.setClassLoader(getClass().getClassLoader());
            // getInt returns 0 when the key is absent, which opens the first page.
            mPageSelection = savedInstanceState.getInt(BUNDLE_SELECTION);
        }
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    protected void redrawMainItemLayout() {
        CtUtilityLogger.i(TAG, "redrawMainItemLayout()");
        // Makes the root view visible when the base class asks for a redraw.
        View viewGroup = getView();
        viewGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Holds the fragment through a WeakReference so queued messages do not keep a destroyed
     * fragment alive; messages that arrive after it has been collected are dropped.
     */
    static class StaticCallbackHandler extends Handler {

        private WeakReference<FragmentSpkConfigurationPage> mTarget = null;

        StaticCallbackHandler(FragmentSpkConfigurationPage frag) {
            mTarget = new WeakReference<>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            FragmentSpkConfigurationPage frag = mTarget.get();
            if (null == frag) {
                return;
            }
            switch (msg.what) {
                case SPEAKER_CONFIGURATION_CALLBACK:
                    CtUtilityLogger.i(TAG, "handleMessage, SPEAKER_CONFIGURATION_CALLBACK");
                    frag.updateSpeakerConfigurationUI();
                    break;

                default:
                    break;

            }
        }
    }

    /**
     * The overlay is hidden when speaker model selection is supported or the device is already in
     * speakers mode. Otherwise the switch is refreshed and the overlay shown. Example: no model
     * selection, headphones mode, switching enabled gives a checked, enabled switch with the
     * headphones icon selected and the speakers icon not selected.
     */
    private void updateSpeakerConfigurationUI() {
        if(mDeviceServices.spkConfigurationSettings().supportSpeakerModelSelectionControl() ||
            mDeviceServices.spkConfigurationSettings().isSpeakersMode()) {
            mBlockScreenLayout.setVisibility(View.GONE);
        } else {
            boolean newChecked      = mDeviceServices.spkConfigurationSettings().isHeadphonesMode();
            boolean newSwitchState  = mDeviceServices.spkConfigurationSettings().isSpeakersHeadphoneModeEnabled();

            CtUtilityLogger.d(TAG, "spkHpSwitchUpdate() - checked: " + newChecked + ", enabled: " + newSwitchState);

            // Detached so that setting the switch from device state does not send
            // setHeadphonesMode or setSpeakersMode back to the device.
            mSpkHpSwitch.setOnCheckedChangeListener(null);
            mSpkHpSwitch.setChecked(newChecked);
            mSpkHpSwitch.setEnabled(newSwitchState);
            mSpkHpSwitch.setOnCheckedChangeListener(mSpkHpSwitchOnCheckChangedListener);

            mSpkHpSwitchSpk.setEnabled(newSwitchState);
            mSpkHpSwitchHp.setEnabled(newSwitchState);

            // When switching is disabled, the icons are only disabled and keep their previous
            // selection.
            if (newSwitchState) {
                mSpkHpSwitchSpk.setSelected(!newChecked);
                mSpkHpSwitchHp.setSelected(newChecked);
            }

            mBlockScreenLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The other listener callbacks are empty; only updateSpeakerConfiguration changes this page.
     */
    @Override
    public void updateSpeakerConfigurationChanged() {
    }

    @Override
    public void updateHeadphoneHighGainEnable(boolean newHeadphoneHighGainEnable) {
    }

    @Override
    public void updatePowerAdapterHighWattageAvailable(boolean newPowerAdapterHighWattageAvailable) {
    }

    @Override
    public void updatePowerAdapterHighWattageEnable(boolean newPowerAdapterHighWattageEnable) {
    }

    @Override
    public void updateDirectModeEnable(boolean newDirectModeEnable) {
    }

    @Override
    public void updateFullRangeFrontLeftRightEnable(boolean newfrontLeftRightEnable) {
    }

    @Override
    public void updateFullRangeRearLeftRightEnable(boolean newRearLeftRightEnable) {
    }

    @Override
    public void updateBassManagementEnable(boolean newBassManagementEnable) {
    }

    @Override
    public void updateBassManagementSubwooferBoostEnable(boolean newSubwooferBoostEnable) {
    }

    @Override
    public void updateBassManagementCrossoverFreq(int newSubWooferCrossOverFreq) {
    }

    @Override
    public void updateSpeakerPreset(short newSpkPresetId) {
    }

    @Override
    public void updateSpeakerPresetSupportChanged() {
    }

    @Override
    public void updateSPDIFInDirectEnable(boolean newSPDIFInDirectEnable) {
    }

    @Override
    public void updateSpeakerModel(short newSpkModelId) {
    }

    @Override
    public void updateSpeakerConfiguration(SpkConfigurationSettings.SPEAKER_CONFIGURATION newSpkConfig) {
        // The new configuration rides along as msg.obj, but handleMessage ignores it and re-reads
        // the state from the settings service when it redraws.
        Message msg = Message.obtain(sStaticCallbackHandler, SPEAKER_CONFIGURATION_CALLBACK, newSpkConfig);
        sStaticCallbackHandler.sendMessage(msg);
    }
}
