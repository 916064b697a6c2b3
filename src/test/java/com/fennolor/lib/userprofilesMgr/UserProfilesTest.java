/*
 * Exercises user profiles through DeviceControl in three ways: stored and changed in the database,
 * written to and read back from an XML file, and factory profiles loaded for a device. setUp gives
 * each test a new DeviceControl. profile builds the same sample item each time, with non-default
 * XBass and EQ values, so that round trips can be checked field by field.
 */
package com.fennolor.lib.userprofilesMgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fennolor.lib.soundcoreMgr.config.DefaultConfig;
import com.fennolor.logic.device.DeviceControl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** User and factory profiles through DeviceControl: SQLite, XML files and the profile assets. */
@RunWith(RobolectricTestRunner.class)
public class UserProfilesTest {
    private static final String DEVICE = "USB_VID_0000_PID_30C6";
    private DeviceControl mControl;

    @Before
    public void setUp() {
        mControl = new DeviceControl(RuntimeEnvironment.getApplication(), DefaultConfig.instance());
    }

    /**
     * The GUID is fixed, so every profile built here shares it.
     */
    private static CtUserProfileItem profile(String name) {
        CtUserProfileItem p = new CtUserProfileItem();
        p.setGUID("3b1f6c1e-2a59-4d0c-9a43-7c2e5d8f1a20");
        p.setDeviceID(DEVICE);
        p.setProfileName(name);
        p.setAvatar("avatar_custom");
        p.setXBassEnable(true);
        p.setXBassLevel(0.25f);
        p.setXBassCrossFreq(120);
        p.setSpkEQBand9(-4);
        return p;
    }

    @Test
    public void profileIsStoredListedUpdatedAndRemoved() {
        int id = mControl.addUserProfile(profile("Evening"));
        List<CtUserProfileItem> listed = mControl.getDeviceUserProfiles(DEVICE);
        // Exactly one entry is expected, so no profile for DEVICE may be stored before this test
        // runs.
        assertEquals(1, listed.size());
        assertEquals(id, listed.get(0).getProfileID());
        assertEquals(120, listed.get(0).getXBassCrossFreq());

        // The item is taken from the list, so it already carries the stored profile id when it is
        // updated.
        CtUserProfileItem changed = listed.get(0);
        changed.setProfileName("Night");
        assertTrue(mControl.updateUserProfile(changed));
        assertEquals("Night", mControl.getDeviceUserProfiles(DEVICE).get(0).getProfileName());

        assertTrue(mControl.removeUserProfile(id));
        assertEquals(0, mControl.getDeviceUserProfiles(DEVICE).size());
    }

    @Test
    public void profileSurvivesXmlExportAndImport() throws Exception {
        // A temporary file from the JVM; the test does not delete it.
        File file = File.createTempFile("profile", ".xml");
        assertTrue(mControl.writeDeviceUserProfileToFile(profile("Travel"), file));
        CtUserProfileItem read = mControl.getDeviceUserProfileFromFile(file);
        assertEquals("Travel", read.getProfileName());
        assertEquals(DEVICE, read.getDeviceID());
        assertTrue(read.getXBassEnable());
        // 0.25 is exact in binary, so the level must come through the XML text unchanged, and it
        // is checked with zero tolerance.
        assertEquals(0.25f, read.getXBassLevel(), 0f);
        assertEquals(-4, read.getSpkEQBand9());
    }

    @Test
    public void factoryProfilesTakeTheirNamesFromTheProfileIds() {
        List<CtUserProfileItem> factory = mControl.getDeviceFactoryProfiles(DEVICE);
        // Exactly two factory profiles for this device, in this order, named Movies and then
        // Music.
        assertEquals(2, factory.size());
        assertEquals("Movies", factory.get(0).getProfileName());
        assertEquals("Music", factory.get(1).getProfileName());
    }
}
