/*
 * Maps each button of the quick-control notification to the text its intent carries, and maps that
 * text back. targetName gives a button's text, and get scans every constant for an exact match.
 */
package com.fennolor.central.x7.quickcontrol;

/**
 * The buttons of the quick-control notification. The target name is the text a button's intent
 * carries as QuickControlService's Target extra.
 */
public enum QuickControlViewButton {
    BUTTON_SURROUND("Surround Button"),
    BUTTON_CRYSTALIZER("Crystalizer Button"),
    BUTTON_BASS("Bass Button"),
    BUTTON_SMART_VOL("Smart Volume Button"),
    BUTTON_DIALOG_PLUS("Dialog Plus Button"),
    BUTTON_EQUALIZER("Equalizer Button"),
    BUTTON_FX("FX Button"),
    BUTTON_REFRESH("Refresh Button");

    private final String mTargetName;

    QuickControlViewButton(String targetName) {
        mTargetName = targetName;
    }

    public String targetName() {
        return mTargetName;
    }

    /** Null when no button has that target name. */
    public static QuickControlViewButton get(String targetName) {
        for (QuickControlViewButton button : values()) {
            // The stored name's equals is called with the argument, so a null argument never
            // matches and get returns null. Matching is case-sensitive.
            if (button.mTargetName.equals(targetName)) {
                return button;
            }
        }
        return null;
    }
}
