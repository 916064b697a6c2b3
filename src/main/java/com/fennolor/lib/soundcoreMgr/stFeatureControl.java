/*
 * Records, for each Feature, the permission the device grants and whether a change needs a reset.
 * Both are kept in arrays indexed by ordinal. addFeatureSupport merges each reported entry into
 * them, and the getters read them back, with UNDEFINED meaning unsupported.
 */
package com.fennolor.lib.soundcoreMgr;

/**
 * Product features the device lets the app switch, each with its access permission and whether
 * changing it needs a device reset. A Feature's ordinal is its bit index in the feature masks and
 * its id on the wire.
 */
public class stFeatureControl {
    public enum Feature {
        AAC_CODEC,
        WIDE_BAND_BLUETOOTH_STREAMING,
        ANC,
        RESTORE_DEFAULT,
        SIREN,
        DIRECT_MODE,
        HEADPHONE_HIGH_GAIN,
        SPDIF_IN_DIRECT,
        POWER_ADAPTER_HIGH_WATTAGE,
        HIGH_RESOLUTION_AUDIO_PLAYBACK,
        HRTF_OVER_SPEAKER,
        AUTO_SLEEP
    }

    public enum Permission {
        UNDEFINED,
        READ_WRITE,
        READ_ONLY,
        WRITE_ONLY
    }

    private final Permission[] mPermission = new Permission[Feature.values().length];
    private final boolean[] mRequireReset = new boolean[Feature.values().length];

    stFeatureControl() {
        // Every slot starts as UNDEFINED so that a feature never reported counts as unsupported.
        // mRequireReset starts all false by Java array defaults.
        for (int i = 0; i < mPermission.length; i++) {
            mPermission[i] = Permission.UNDEFINED;
        }
    }

    void addFeatureSupport(Feature feature, Permission permission) {
        addFeatureSupport(feature, permission, false);
    }

    /**
     * A feature listed under two different permissions (read-only and write-only) is readable
     * and writable.
     */
    void addFeatureSupport(Feature feature, Permission permission, boolean requireReset) {
        int i = feature.ordinal();
        // A first report, or a repeat of the same permission, is stored as is. Any other mix goes
        // to the else branch. For example, READ_WRITE followed by READ_ONLY also stays READ_WRITE.
        if (mPermission[i] == Permission.UNDEFINED || mPermission[i] == permission) {
            mPermission[i] = permission;
        } else {
            mPermission[i] = Permission.READ_WRITE;
        }
        // The reset flag only ever turns on: once any report asks for a reset, later reports
        // without it leave it true.
        mRequireReset[i] = mRequireReset[i] || requireReset;
    }

    public boolean isFeatureSupported(Feature feature) {
        return mPermission[feature.ordinal()] != Permission.UNDEFINED;
    }

    public Permission getFeaturePermision(Feature feature) {
        return mPermission[feature.ordinal()];
    }

    public boolean getFeatureRequireReset(Feature feature) {
        return mRequireReset[feature.ordinal()];
    }
}
