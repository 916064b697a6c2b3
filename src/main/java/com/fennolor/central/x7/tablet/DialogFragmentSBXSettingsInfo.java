/*
 * Shows a dialog describing the audio features the connected device supports, with up to eight
 * icon slots and one shared image-and-text panel for the chosen feature. onCreateView asks the
 * device services which features exist, fills mSettingList in a fixed order, and binds each entry
 * to the slot of the same index. Slots past the end of the list are hidden. The chosen feature is
 * kept as an integer key in mCurrentSetting, converted to and from an XfiSettings.Setting by its
 * lookupKey and lookup methods. A tap on a slot moves the selected state from the old button to
 * the new one and refreshes the panel.
 */
package com.fennolor.central.x7.tablet;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.XfiSettings;
import com.fennolor.lib.utility.CtUtilityGraphics;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.ArrayList;

public class DialogFragmentSBXSettingsInfo extends DialogFragment {
    private final static String TAG = "DialogFragmentXfiSettingsInfo";

    /**
     * Root of the inflated layout; every slot lookup goes through it, so it must be set before any
     * getSetting* helper runs.
     */
    View mView;

    private ImageView settingInfo;
    private TextView settingInfoText;
    private DeviceServices mDeviceServices;

    /**
     * Supported features in display order; position i in this list is slot i on screen, and the
     * click handler and selectSetting rely on that mapping.
     */
    private ArrayList<XfiSettings.Setting> mSettingList = new ArrayList<>();

    /**
     * Integer key of the chosen feature, in the form lookupKey produces and lookup accepts. It
     * starts from the argument and changes on each slot tap.
     */
    private int mCurrentSetting;

    /**
     * Factory that stores the starting feature key in the arguments bundle, so onCreate can read
     * it back.
     */
    public static DialogFragmentSBXSettingsInfo newInstance(int currentSetting){
        DialogFragmentSBXSettingsInfo dialogFragment = new DialogFragmentSBXSettingsInfo();

        Bundle args = new Bundle();
        args.putInt("PARAM_CURRENT_SETTING",currentSetting);
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CtUtilityLogger.d(TAG, "onCreate()");

        // Drops the dialog title bar; a theme of 0 keeps the default theme for that style.
        setStyle(DialogFragment.STYLE_NO_TITLE,0);

        // Without arguments, for example when constructed directly instead of through newInstance,
        // the starting key falls back to 0.
        Bundle arg = getArguments();
        if(null != arg){
            mCurrentSetting = arg.getInt("PARAM_CURRENT_SETTING");
        }else{
            mCurrentSetting = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.settings_info_dialog,container);

        // Must be assigned before initSettingInfo, which queries it for each feature.
        mDeviceServices = AppServices.instance().deviceServices();

        settingInfo = (ImageView) mView.findViewById(R.id.setting);
        settingInfoText = (TextView) mView.findViewById(R.id.setting_info);

        // initSettingInfo must run first because selectSetting finds the button by its index in
        // mSettingList, which is empty until then.
        initSettingInfo();

        selectSetting(mCurrentSetting,true);

        //Set to disappear when tapping on screen outside dialog
        getDialog().setCanceledOnTouchOutside(true);

        return mView;
    }

    /**
     * Setting the width and height of dialog window
     */
    @Override
    public void onResume() {
        super.onResume();
        // Sizes the window from dimension resources on every resume, after the dialog window
        // exists.
        int width = getResources().getDimensionPixelSize(R.dimen.profile_info_popup_width);
        int height = getResources().getDimensionPixelSize(R.dimen.profile_info_popup_height);
        Window window = getDialog().getWindow();
        window.setLayout(width, height);
    }


    /**
     * Rebuilds the slot list from the device's support flags, then styles each visible slot with
     * its icon and name and hooks up the shared click listener.
     */
    private void initSettingInfo(){
        if(null != mSettingList)
            mSettingList.clear();

        // Order of these checks fixes slot order: with crystalizer unsupported, for example, the
        // list is SURROUND, XBASS, SVM, in slots 0, 1 and 2.
        if(mDeviceServices.xfiSettings().supportSurround())
            mSettingList.add(XfiSettings.Setting.MALCOLM_SUBFEATURE_SURROUND);
        if(mDeviceServices.xfiSettings().supportCrystalizer())
            mSettingList.add(XfiSettings.Setting.MALCOLM_SUBFEATURE_CRYSTALIZER);
        if(mDeviceServices.xfiSettings().supportXBass())
            mSettingList.add(XfiSettings.Setting.MALCOLM_SUBFEATURE_XBASS);
        if(mDeviceServices.xfiSettings().supportSmartVolume())
            mSettingList.add(XfiSettings.Setting.MALCOLM_SUBFEATURE_SVM);
        if(mDeviceServices.xfiSettings().supportDialogPlus())
            mSettingList.add(XfiSettings.Setting.MALCOLM_SUBFEATURE_DIALOG_PLUS);

        for(int i = 0; i < mSettingList.size(); i++){
            XfiSettings.Setting setting = mSettingList.get(i);

            switch (setting){
                case MALCOLM_SUBFEATURE_SURROUND:
                    getSettingIconButton(i).setBackgroundResource(R.drawable.selector_xfi_setting_surround_info);
                    getSettingNameText(i).setText(R.string.surround);
                    break;
                case MALCOLM_SUBFEATURE_CRYSTALIZER:
                    getSettingIconButton(i).setBackgroundResource(R.drawable.selector_xfi_setting_crystalizer_info);
                    getSettingNameText(i).setText(R.string.crystalizer);
                    break;
                case MALCOLM_SUBFEATURE_XBASS:
                    getSettingIconButton(i).setBackgroundResource(R.drawable.selector_xfi_setting_bass_info);
                    getSettingNameText(i).setText(R.string.bass);
                    break;
                case MALCOLM_SUBFEATURE_SVM:
                    getSettingIconButton(i).setBackgroundResource(R.drawable.selector_xfi_setting_smartvolume_info);
                    getSettingNameText(i).setText(R.string.smart_volume);
                    break;
                case MALCOLM_SUBFEATURE_DIALOG_PLUS:
                    getSettingIconButton(i).setBackgroundResource(R.drawable.selector_xfi_setting_dialogplus_info);
                    getSettingNameText(i).setText(R.string.dialog_plus);
                    break;
                // The list only ever holds the five cases above, so this branch is not reached by
                // entries added here.
                default:
                    getSettingIconButton(i).setVisibility(View.GONE);
                    getSettingNameText(i).setVisibility(View.GONE);
                    break;
            }

            // mOnClickListener is a field initializer, so it already exists when this runs from
            // onCreateView.
            getSettingIconButton(i).setOnClickListener(mOnClickListener);
        }

        // Hides only the slots left over after the loop; the filled slots stay visible.
        hideLayout();
    }

    /**
     * Maps the tapped button id back to a list position, then to the feature's integer key; button
     * N reads entry N minus 1.
     */
    private View.OnClickListener mOnClickListener =new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An id not in the switch leaves the key at 0, which then becomes the current setting.
            int setting = 0;

            switch (v.getId()){
                case R.id.setting_button_1:
                    CtUtilityLogger.d(TAG, "Button 1 selected!");
                    setting = XfiSettings.Setting.lookupKey(mSettingList.get(0));
                    break;
                case R.id.setting_button_2:
                    CtUtilityLogger.d(TAG, "Button 2 selected!");
                    setting = XfiSettings.Setting.lookupKey(mSettingList.get(1));
                    break;
                case R.id.setting_button_3:
                    CtUtilityLogger.d(TAG, "Button 3 selected!");
                    setting = XfiSettings.Setting.lookupKey(mSettingList.get(2));
                    break;
                case R.id.setting_button_4:
                    CtUtilityLogger.d(TAG, "Button 4 selected!");
                    setting = XfiSettings.Setting.lookupKey(mSettingList.get(3));
                    break;
                case R.id.setting_button_5:
                    CtUtilityLogger.d(TAG, "Button 5 selected!");
                    setting = XfiSettings.Setting.lookupKey(mSettingList.get(4));
                    break;
                case R.id.setting_button_6:
                    CtUtilityLogger.d(TAG, "Button 6 selected!");
                    setting = XfiSettings.Setting.lookupKey(mSettingList.get(5));
                    break;
                case R.id.setting_button_7:
                    CtUtilityLogger.d(TAG, "Button 7 selected!");
                    setting = XfiSettings.Setting.lookupKey(mSettingList.get(6));
                    break;
                case R.id.setting_button_8:
                    CtUtilityLogger.d(TAG, "Button 8 selected!");
                    setting = XfiSettings.Setting.lookupKey(mSettingList.get(7));
                    break;
            }

            // Deselects the old button before the key is replaced; this call also refreshes the
            // panel, still for the old setting.
            selectSetting(mCurrentSetting, false);

            // The field must change before the next call, since updateSettingInfo reads
            // mCurrentSetting rather than its argument.
            mCurrentSetting = setting;

            selectSetting(mCurrentSetting,true);
        }
    };

    /**
     * Sets the selected state of the button showing the given key, then redraws the panel for
     * mCurrentSetting, which may differ from the key passed in.
     */
    private void selectSetting(int setting, boolean state){

        CtUtilityLogger.d(TAG, "Setting " + setting + " is selected!");

        XfiSettings.Setting currentSetting = XfiSettings.Setting.lookup(setting);

        // indexOf turns the feature into its slot. A feature missing from the list gives -1, for
        // which getSettingIconButton returns null.
        getSettingIconButton(mSettingList.indexOf(currentSetting)).setSelected(state);

        updateSettingInfo();
    }

    /**
     * Update the setting description that corresponded to current setting
     */
    private void updateSettingInfo(){
        CtUtilityLogger.d(TAG, "updateSettingInfo() ");

        // Reads the field, not a parameter, so callers must update mCurrentSetting first to show
        // the new feature.
        XfiSettings.Setting setting = XfiSettings.Setting.lookup(mCurrentSetting);

        // With no default branch, a setting outside these five leaves the image and text
        // unchanged.
        switch (setting){
            case MALCOLM_SUBFEATURE_SURROUND:
                CtUtilityGraphics.setImageViewImage("info_spk_setting_surround", settingInfo.getContext(), settingInfo, null);
                settingInfoText.setText(R.string.surround_info);
                break;
            case MALCOLM_SUBFEATURE_CRYSTALIZER:
                CtUtilityGraphics.setImageViewImage("info_spk_setting_crystalizer", settingInfo.getContext(), settingInfo, null);
                settingInfoText.setText(R.string.crystalizer_info);
                break;
            case MALCOLM_SUBFEATURE_XBASS:
                CtUtilityGraphics.setImageViewImage("info_spk_setting_bass", settingInfo.getContext(), settingInfo, null);
                settingInfoText.setText(R.string.bass_info);
                break;
            case MALCOLM_SUBFEATURE_SVM:
                CtUtilityGraphics.setImageViewImage("info_spk_setting_smartvolume", settingInfo.getContext(), settingInfo, null);
                settingInfoText.setText(R.string.smart_volume_info);
                break;
            case MALCOLM_SUBFEATURE_DIALOG_PLUS:
                CtUtilityGraphics.setImageViewImage("info_spk_setting_dialogplus", settingInfo.getContext(), settingInfo, null);
                settingInfoText.setText(R.string.dialog_plus_info);
                break;
        }
    }

    /**
     * Maps a slot index 0 to 7 to its icon button in mView; any other index returns null.
     */
    private ImageButton getSettingIconButton(int nSetting){
        CtUtilityLogger.d(TAG, "getSettingIconButton() : index " + nSetting);
        switch (nSetting){
            case 0:
                return (ImageButton)mView.findViewById(R.id.setting_button_1);
            case 1:
                return (ImageButton)mView.findViewById(R.id.setting_button_2);
            case 2:
                return (ImageButton)mView.findViewById(R.id.setting_button_3);
            case 3:
                return (ImageButton)mView.findViewById(R.id.setting_button_4);
            case 4:
                return (ImageButton)mView.findViewById(R.id.setting_button_5);
            case 5:
                return (ImageButton)mView.findViewById(R.id.setting_button_6);
            case 6:
                return (ImageButton)mView.findViewById(R.id.setting_button_7);
            case 7:
                return (ImageButton)mView.findViewById(R.id.setting_button_8);
            default:
                return null;
        }
    }

    /**
     * Same slot mapping for the name label under each icon; indexes outside 0 to 7 return null.
     */
    private TextView getSettingNameText(int nSetting){
        CtUtilityLogger.d(TAG, "getSettingNameText() : index " + nSetting);

        switch (nSetting) {
            case 0:
                return (TextView) mView.findViewById(R.id.setting_name_1);
            case 1:
                return (TextView) mView.findViewById(R.id.setting_name_2);
            case 2:
                return (TextView) mView.findViewById(R.id.setting_name_3);
            case 3:
                return (TextView) mView.findViewById(R.id.setting_name_4);
            case 4:
                return (TextView) mView.findViewById(R.id.setting_name_5);
            case 5:
                return (TextView) mView.findViewById(R.id.setting_name_6);
            case 6:
                return (TextView) mView.findViewById(R.id.setting_name_7);
            case 7:
                return (TextView) mView.findViewById(R.id.setting_name_8);
            default:
                return null;
        }
    }

    /**
     * Same slot mapping for the container holding a slot's icon and name, so hiding it removes the
     * whole slot.
     */
    private RelativeLayout getSettingLayout(int nSetting){
        CtUtilityLogger.d(TAG, "getSettingNameText() : index " + nSetting);

        switch (nSetting) {
            case 0:
                return (RelativeLayout)mView.findViewById(R.id.setting_1);
            case 1:
                return (RelativeLayout)mView.findViewById(R.id.setting_2);
            case 2:
                return (RelativeLayout)mView.findViewById(R.id.setting_3);
            case 3:
                return (RelativeLayout)mView.findViewById(R.id.setting_4);
            case 4:
                return (RelativeLayout)mView.findViewById(R.id.setting_5);
            case 5:
                return (RelativeLayout)mView.findViewById(R.id.setting_6);
            case 6:
                return (RelativeLayout)mView.findViewById(R.id.setting_7);
            case 7:
                return (RelativeLayout)mView.findViewById(R.id.setting_8);
            default:
                return null;
        }
    }

    /**
     * With 3 supported features the size is 3, so slots 3 through 7 are set to GONE; with 8
     * nothing is hidden.
     */
    private void hideLayout(){
        if(mSettingList.size() < 8)
            for(int i  = mSettingList.size(); i < 8; i++)
                getSettingLayout(i).setVisibility(View.GONE);
    }
}
