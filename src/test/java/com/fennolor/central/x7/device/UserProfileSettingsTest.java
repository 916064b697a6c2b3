package com.fennolor.central.x7.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/** The user profile page: save the device's settings, match them, export, delete, import. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileSettingsTest {
    @Test
    public void savedProfileIsMatchedExportedDeletedAndImported() {
        DeviceServices ds = Session.start();
        UserProfileSettings profiles = ds.userProfileSettings();
        Calls calls = new Calls();
        profiles.addListener(calls.listener(UserProfileSettings.Listener.class));
        profiles.initUserProfileSettings();
        // a device's voice FX settings are always one of its presets (the stand-in starts off them);
        // the CrystalVoice screen lists them, then one is chosen
        ds.crystalVoice().getFactoryPresetsList();
        // Choosing a preset puts the voice settings on one of the presets before any profile is
        // saved.
        ds.crystalVoice().setFxPreset(0);
        readDevice(profiles, calls);

        // save: the device's current settings become a user profile, selected
        ds.xfiSettings().setSurroundLevel(37);
        readDevice(profiles, calls);
        profiles.addCurrentProfile("Evening");
        // A name that is not held gives -1, as the check after the removal shows; a saved profile
        // gives an index of 0 or more.
        int evening = profiles.getUserProfileIndex("Evening");
        assertTrue(evening >= 0);
        assertEquals(evening, profiles.getCurrentProfileIndex());

        // match: other settings match nothing; the profile set again is matched again
        ds.xfiSettings().setSurroundLevel(80);
        readDevice(profiles, calls);
        // When no saved profile matches, the current index points at the entry whose type is
        // CUSTOM.
        assertEquals(UserProfileSettings.ProfileType.CUSTOM,
                profiles.getUserProfileItemList().get(profiles.getCurrentProfileIndex()).mType);
        // Setting the profile sends its settings back to the device. The read that follows then
        // matches the profile again by comparison, not by remembering the choice.
        profiles.setUserProfile(evening);
        readDevice(profiles, calls);
        assertEquals(evening, profiles.getCurrentProfileIndex());

        // export, delete, import
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "export/evening.xml");
        // The exported copy is named Imported. After Evening is removed, the import can then be
        // found by that name without clashing.
        profiles.exportCurrentProfile("Imported", file);
        // The export result arrives as the first argument of the listener callback, not as a
        // return value.
        UserProfileSettings.ExportResult exported = (UserProfileSettings.ExportResult) calls.last("updateUserProfileExportResult")[0];
        assertEquals(UserProfileSettings.ExportResult.Result.SUCCESS, exported.mResult);
        profiles.removeProfile(evening);
        assertEquals(-1, profiles.getUserProfileIndex("Evening"));
        // The file is validated before it is imported, as the page does.
        assertEquals(UserProfileSettings.ImportResult.Result.IMPORT_FILE_OK, profiles.validateImportFile(file).mResult);
        profiles.importNewProfile(file);
        assertTrue(profiles.getUserProfileIndex("Imported") >= 0);
    }

    @Test
    @Config(instrumentedPackages = "com.fennolor.central.x7.sandbox.userprofiles.overwrite")
    public void overwrittenProfileKeepsItsNameAndDeletingKeepsTheCustomEntry() {
        DeviceServices ds = Session.start();
        UserProfileSettings profiles = ds.userProfileSettings();
        Calls calls = new Calls();
        profiles.addListener(calls.listener(UserProfileSettings.Listener.class));
        profiles.initUserProfileSettings();
        ds.xfiSettings().setSurroundLevel(37);
        readDevice(profiles, calls);
        profiles.addCurrentProfile("Evening");
        int evening = profiles.getUserProfileIndex("Evening");
        ds.xfiSettings().setSurroundLevel(50);
        readDevice(profiles, calls);
        profiles.addCurrentProfile("Night");

        // Evening is overwritten with the device's settings, under its own name
        ds.xfiSettings().setSurroundLevel(60);
        readDevice(profiles, calls);
        // The overwrite keeps the profile at its index, and it becomes the current profile because
        // it now matches the device.
        profiles.updateProfile(evening);
        assertEquals(evening, profiles.getUserProfileIndex("Evening"));
        assertEquals(evening, profiles.getCurrentProfileIndex());

        // other settings make the custom entry current; deleting Night leaves it current
        ds.xfiSettings().setSurroundLevel(80);
        readDevice(profiles, calls);
        // Night is not current when it is deleted, so the CUSTOM entry must stay the current one.
        profiles.removeProfile(profiles.getUserProfileIndex("Night"));
        assertEquals(UserProfileSettings.ProfileType.CUSTOM,
                profiles.getUserProfileItemList().get(profiles.getCurrentProfileIndex()).mType);
    }

    /** Reads the device's settings into the current profile, as the page does when it opens. */
    private static void readDevice(UserProfileSettings profiles, Calls calls) {
        // Earlier calls are forgotten before the read, so the completion found below belongs to
        // this read.
        calls.forget();
        profiles.initCurrentProfile();
        calls.last("updateUserProfileInitComplete");
    }
}
