/*
 * Holds int bit masks and ID codes for the device's features. A top-level mask selects a feature
 * group, and each group's own masks mark which subfeatures, buttons, channels or settings are
 * present. Every mask is a single bit meant to be combined with | and tested with &, while the
 * button IDs and module IDs are whole values that each name one item. Bit values restart at 0x1 in
 * every group, so a mask has meaning only next to the group it is tested against. The class holds
 * constants only and no state.
 */
package com.fennolor.lib.soundcoreMgr;

/**
 * <P>Defines a list of Soundcore features and functions that are available on the device.</P>
 *
 */

public class SoundCoreDefs {

    // Subfeatures Support Calls
    static final int SOUNDCORE_MALCOLM_FEATURE_MASK_GENERAL_SUPPORT = 0x00000001;
    /**
     * Top-level groups take one bit each: a value of 0x0000000C has HARDWARE_CONTROL (0x4) and
     * ADVANCED_CONTROL (0x8) set and the rest clear. These first three groups carry no access
     * modifier, so only code in this package can read them.
     */
    static final int SOUNDCORE_MALCOLM_FEATURE_MASK_MALCOLM_EFFECTS = 0x00000002;
    static final int SOUNDCORE_MALCOLM_FEATURE_MASK_HARDWARE_CONTROL = 0x00000004;
    static final int SOUNDCORE_MALCOLM_FEATURE_MASK_ADVANCED_CONTROL = 0x00000008;
    static final int SOUNDCORE_MALCOLM_FEATURE_MASK_FEATURE_CONTROL = 0x00000010;

    // Hardware control subfeatures
    static final int SOUNDCORE_HW_SUBFEATURE_MASK_VOLUME = 0x00000001;
    /**
     * Hardware subfeature bits reuse the top-level numbers, so 0x2 here means BUTTON while 0x2
     * above means MALCOLM_EFFECTS; test these only against a hardware-control value.
     */
    static final int SOUNDCORE_HW_SUBFEATURE_MASK_BUTTON = 0x00000002;
    static final int SOUNDCORE_HW_SUBFEATURE_MASK_BATTERY = 0x00000004;
    static final int SOUNDCORE_HW_SUBFEATURE_MASK_SPEAKERCONFIGURATION = 0x00000008;
    static final int SOUNDCORE_HW_SUBFEATURE_MASK_MIXER = 0x00000010;
    static final int SOUNDCORE_HW_SUBFEATURE_MASK_SPEAKER_MODEL_SELECTION = 0x00000020;
    static final int SOUNDCORE_HW_SUBFEATURE_MASK_SPEAKER_PRESET_SELECTION = 0x00000040;

    // Advanced control subfeatures
    static final int SOUNDCORE_ADVANCED_SUBFEATURE_MASK_BT_AUTOCONNECT = 0x00000001;
    /**
     * Advanced subfeatures use the eight bits 0x01 through 0x80, so the whole set fits in the low
     * byte and 0xFF would have all of them.
     */
    static final int SOUNDCORE_ADVANCED_SUBFEATURE_MASK_ROOM_CALIBRATION = 0x00000002;
    static final int SOUNDCORE_ADVANCED_SUBFEATURE_MASK_BT_MODULAR_SYSTEM_SETUP = 0x00000004;
    static final int SOUNDCORE_ADVANCED_SUBFEATURE_MASK_I2C_PASSTHROUGH = 0x00000008;
    static final int SOUNDCORE_ADVANCED_SUBFEATURE_MASK_LED_CONTROL = 0x00000010;
    static final int SOUNDCORE_ADVANCED_SUBFEATURE_MASK_JACK_SELECTOR_CONTROL = 0x00000020;
    static final int SOUNDCORE_ADVANCED_SUBFEATURE_MASK_RTC_CLOCK_CONTROL = 0x00000040;
    static final int SOUNDCORE_ADVANCED_SUBFEATURE_MASK_WHITE_NOISE_CONTROL = 0x00000080;

    /**
     * Subfeature supports for Malcolm effects.
     * Each bitfield represents a feature that is supported.
     */
    public final static int SOUNDCORE_MALCOLM_SUBFEATURE_MASK_SURROUND = 0x00000001;
    /**
     * For example, (value & SOUNDCORE_MALCOLM_SUBFEATURE_MASK_XBASS) != 0 is true for value
     * 0x0000000A, which also carries CRYSTALIZER (0x2).
     */
    public final static int SOUNDCORE_MALCOLM_SUBFEATURE_MASK_CRYSTALIZER = 0x00000002;
    public final static int SOUNDCORE_MALCOLM_SUBFEATURE_MASK_SVM = 0x00000004;
    public final static int SOUNDCORE_MALCOLM_SUBFEATURE_MASK_XBASS = 0x00000008;
    public final static int SOUNDCORE_MALCOLM_SUBFEATURE_MASK_BASS_MGMT = 0x00000010;
    public final static int SOUNDCORE_MALCOLM_SUBFEATURE_MASK_DIALOG_PLUS = 0x00000020;
    public final static int SOUNDCORE_MALCOLM_SUBFEATURE_MASK_GRAPHIC_EQ = 0x00000040;
    public final static int SOUNDCORE_MALCOLM_SUBFEATURE_MASK_VOICE_FX = 0x00000080;
    public final static int SOUNDCORE_MALCOLM_SUBFEATURE_MASK_MIC_SVM = 0x00000100;
    public final static int SOUNDCORE_MALCOLM_SUBFEATURE_MASK_NOISE_CANCELLATION = 0x00000200;
    public final static int SOUNDCORE_MALCOLM_SUBFEATURE_MASK_AEC = 0x00000400;
    /**
     * PROFILES and VOICE_FOCUS are listed out of bit order (0x1000 before 0x800), as are MIC_EQ
     * and SPEAKER_CALIBRATION further down; each still has its own bit, and the listing order does
     * not change any value.
     */
    public final static int SOUNDCORE_MALCOLM_SUBFEATURE_MASK_PROFILES = 0x00001000;
    public final static int SOUNDCORE_MALCOLM_SUBFEATURE_MASK_VOICE_FOCUS = 0x00000800;
    public final static int SOUNDCORE_MALCOLM_SUBFEATURE_MASK_DD = 0x00002000;
    public final static int SOUNDCORE_MALCOLM_SUBFEATURE_MASK_DD_DRC = 0x00004000;
    public final static int SOUNDCORE_MALCOLM_SUBFEATURE_MASK_BT_FAREND_NOISE_REDUCTION = 0x00008000;
    public final static int SOUNDCORE_MALCOLM_SUBFEATURE_MASK_DUALMIC_END_FIRING = 0x00010000;
    public final static int SOUNDCORE_MALCOLM_SUBFEATURE_MASK_MIC_EQ = 0x00040000;
    public final static int SOUNDCORE_MALCOLM_SUBFEATURE_MASK_SPEAKER_CALIBRATION = 0x00020000;

    /**
     * Hardware buttons.
     */
    public final static int SOUNDCORE_HW_BUTTON_ID_XFI = 0x0001;
    /**
     * Button IDs are consecutive numbers from 1 to 0x12 that each name one button, not bits, so
     * they are not combined; each ID n pairs with the mask 1 << (n - 1) in the group below.
     */
    public final static int SOUNDCORE_HW_BUTTON_ID_SCOUT = 0x0002;
    public final static int SOUNDCORE_HW_BUTTON_ID_DIALOG_PLUS = 0x0003;
    public final static int SOUNDCORE_HW_BUTTON_ID_VOICE_FOCUS = 0x0004;
    public final static int SOUNDCORE_HW_BUTTON_ID_MIC_MUTE = 0x0005;
    public final static int SOUNDCORE_HW_BUTTON_ID_BT_CONNECT = 0x0006;
    public final static int SOUNDCORE_HW_BUTTON_ID_BT_CALL_PICKUP = 0x0007;
    public final static int SOUNDCORE_HW_BUTTON_ID_MASTER_MUTE = 0x0008;
    public final static int SOUNDCORE_HW_BUTTON_ID_NOISE_REDUCTION = 0x0009;
    public final static int SOUNDCORE_HW_BUTTON_ID_MP3_PLAY_PAUSE = 0x000A;
    public final static int SOUNDCORE_HW_BUTTON_ID_MP3_PREVIOUS_TRACK = 0x000B;
    public final static int SOUNDCORE_HW_BUTTON_ID_MP3_NEXT_TRACK = 0x000C;
    public final static int SOUNDCORE_HW_BUTTON_ID_MP3_PREVIOUS_FOLDER = 0x000D;
    public final static int SOUNDCORE_HW_BUTTON_ID_MP3_NEXT_FOLDER = 0x000E;
    public final static int SOUNDCORE_HW_BUTTON_ID_MP3_VOICE_PLAYBACK_START_STOP = 0x000F;
    public final static int SOUNDCORE_HW_BUTTON_ID_MP3_VOICE_RECORD_START_STOP = 0x0010;
    public final static int SOUNDCORE_HW_BUTTON_ID_VIP = 0x0011;
    public final static int SOUNDCORE_HW_BUTTON_ID_MEGAPHONE = 0x0012;

    /**
     * Masks of hardware buttons.
     */
    public final static int SOUNDCORE_HW_BUTTON_MASK_XFI = 0x0001;
    /**
     * A set of buttons is an OR of these bits: XFI plus MIC_MUTE is 0x0001 | 0x0010 = 0x0011, the
     * same number as the VIP button ID, so an ID and a mask value must not be mixed.
     */
    public final static int SOUNDCORE_HW_BUTTON_MASK_SCOUT = 0x0002;
    public final static int SOUNDCORE_HW_BUTTON_MASK_DIALOG_PLUS = 0x0004;
    public final static int SOUNDCORE_HW_BUTTON_MASK_VOICE_FOCUS = 0x0008;
    public final static int SOUNDCORE_HW_BUTTON_MASK_MIC_MUTE = 0x0010;
    public final static int SOUNDCORE_HW_BUTTON_MASK_BT_CONNECT = 0x0020;
    public final static int SOUNDCORE_HW_BUTTON_MASK_BT_CALL_PICKUP = 0x0040;
    public final static int SOUNDCORE_HW_BUTTON_MASK_MASTER_MUTE = 0x0080;
    public final static int SOUNDCORE_HW_BUTTON_MASK_NOISE_REDUCTION = 0x0100;
    public final static int SOUNDCORE_HW_BUTTON_MASK_MP3_PLAY_PAUSE = 0x0200;
    public final static int SOUNDCORE_HW_BUTTON_MASK_MP3_PREVIOUS_TRACK = 0x0400;
    public final static int SOUNDCORE_HW_BUTTON_MASK_MP3_NEXT_TRACK = 0x0800;
    public final static int SOUNDCORE_HW_BUTTON_MASK_MP3_PREVIOUS_FOLDER = 0x1000;
    public final static int SOUNDCORE_HW_BUTTON_MASK_MP3_NEXT_FOLDER = 0x2000;
    public final static int SOUNDCORE_HW_BUTTON_MASK_MP3_VOICE_PLAYBACK_START_STOP = 0x4000;
    public final static int SOUNDCORE_HW_BUTTON_MASK_MP3_VOICE_RECORD_START_STOP = 0x8000;
    /**
     * VIP, ID 0x11 (17), maps to 1 << 16 = 0x10000, and MEGAPHONE, ID 0x12, maps to 1 << 17 =
     * 0x20000, past the 16 bits the earlier button masks use.
     */
    public final static int SOUNDCORE_HW_BUTTON_MASK_VIP = 0x10000;
    public final static int SOUNDCORE_HW_BUTTON_MASK_MEGAPHONE = 0x20000;

    /**
     * Module IDs of the BT modular system.
     */
    public final static int MALCOLM_MODULE_ID_MASTER_CONTROL_MGR = 0x80;
    /**
     * Module IDs are byte-sized codes, not bits: 0x8F and 0x97 share many bits with the other IDs,
     * so a module can only be matched by equality, never tested with &.
     */
    public final static int MALCOLM_MODULE_ID_SWEEPTONE_MGR = 0x49;
    public final static int MALCOLM_MODULE_ID_ROOMCALIBRATION_MGR = 0x8F;
    public final static int MALCOLM_MODULE_ID_VOICEINPUT_MGR = 0x95;
    public final static int MALCOLM_MODULE_ID_PLAYBACK_MGR = 0x96;
    public final static int MALCOLM_MODULE_ID_DOLBYDIGITALDECODER_MGR = 0x97;

    /**
     * Feature control flags.
     */
    public final static int SOUNDCORE_FEATURE_CONTROL_MASK_AAC_CODEC = 0x0001;
    /**
     * Feature control flags use the twelve bits 0x0001 to 0x0800, so a value with every flag set
     * is 0x0FFF.
     */
    public final static int SOUNDCORE_FEATURE_CONTROL_MASK_WIDE_BAND_BLUETOOTH_STREAMING = 0x0002;
    public final static int SOUNDCORE_FEATURE_CONTROL_MASK_ANC = 0x0004;
    public final static int SOUNDCORE_FEATURE_CONTROL_MASK_RESTORE_DEFAULT = 0x0008;
    public final static int SOUNDCORE_FEATURE_CONTROL_MASK_SIREN = 0x0010;
    public final static int SOUNDCORE_FEATURE_CONTROL_MASK_DIRECT_MODE = 0x0020;
    public final static int SOUNDCORE_FEATURE_CONTROL_MASK_HP_HIGH_GAIN = 0x0040;
    public final static int SOUNDCORE_FEATURE_CONTROL_MASK_SPDIF_IN_DIRECT = 0x0080;
    public final static int SOUNDCORE_FEATURE_CONTROL_MASK_POWER_ADAPTER_HIGH_WATTAGE = 0x0100;
    public final static int SOUNDCORE_FEATURE_CONTROL_MASK_HIGH_RESOLUTION_AUDIO_PLAYBACK = 0x0200;
    public final static int SOUNDCORE_FEATURE_CONTROL_MASK_HRTF_OVER_SPEAKER = 0x0400;
    public final static int SOUNDCORE_FEATURE_CONTROL_MASK_AUTO_SLEEP_CONTROL = 0x0800;

    /**
     * LED control masks.
     */
    public final static int SOUNDCORE_LED_CONTROL_MASK_ONOFF = 0x0001;
    /**
     * Each of the six LED bits, 0x01 to 0x20, flags one LED property, and a full set is 0x3F.
     */
    public final static int SOUNDCORE_LED_CONTROL_MASK_PULSATION = 0x0002;
    public final static int SOUNDCORE_LED_CONTROL_MASK_INTENSITY = 0x0004;
    public final static int SOUNDCORE_LED_CONTROL_MASK_COLOUR = 0x0008;
    public final static int SOUNDCORE_LED_CONTROL_MASK_DURATION = 0x0010;
    public final static int SOUNDCORE_LED_CONTROL_MASK_COLOUR_CYCLE_MODE = 0x0020;

    /**
     * Jack selector control masks.
     */
    public final static int SOUNDCORE_JACK_SELECTOR_CONTROL_MASK_LINE_IN = 0x0001;
    /**
     * Three inputs with one bit each, so 0x3 means line in and mic in together.
     */
    public final static int SOUNDCORE_JACK_SELECTOR_CONTROL_MASK_MIC_IN = 0x0002;
    public final static int SOUNDCORE_JACK_SELECTOR_CONTROL_MASK_OPTICAL_IN = 0x0004;

    /**
     * White noise control channel masks.
     */
    public final static int SOUNDCORE_WHITE_NOISE_CONTROL_CHANNEL_MASK_FRONT_LEFT = 0x0001;
    /**
     * Six channel bits, so all channels set is 0x3F and a front pair alone is FRONT_LEFT |
     * FRONT_RIGHT = 0x03.
     */
    public final static int SOUNDCORE_WHITE_NOISE_CONTROL_CHANNEL_MASK_FRONT_RIGHT = 0x0002;
    public final static int SOUNDCORE_WHITE_NOISE_CONTROL_CHANNEL_MASK_FRONT_CENTER = 0x0004;
    public final static int SOUNDCORE_WHITE_NOISE_CONTROL_CHANNEL_MASK_SUBWOOFER = 0x0008;
    public final static int SOUNDCORE_WHITE_NOISE_CONTROL_CHANNEL_MASK_REAR_LEFT = 0x0010;
    public final static int SOUNDCORE_WHITE_NOISE_CONTROL_CHANNEL_MASK_REAR_RIGHT = 0x0020;

    /**
     * Speaker configuration masks.
     */
    public final static int SOUNDCORE_SPEAKER_CONFIGURATION_MASK_HEADPHONES = 0x0001;
    /**
     * Speaker layouts occupy the three low bits, one bit per layout.
     */
    public final static int SOUNDCORE_SPEAKER_CONFIGURATION_MASK_STEREO_2_0 = 0x0002;
    public final static int SOUNDCORE_SPEAKER_CONFIGURATION_MASK_MULTI_CHANNEL_5_1 = 0x0004;
    /**
     * 0x80000000 is the sign bit of a Java int, so this constant is negative (Integer.MIN_VALUE);
     * test it with (value & mask) != 0 rather than a greater-than-zero check, and shift with >>>
     * to avoid sign extension.
     */
    public static final int SOUNDCORE_SPEAKER_CONFIGURATION_MASK_LAST_NON_HP_CONFIG = 0x80000000;
}
