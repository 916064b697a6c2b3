package com.fennolor.central.x7.device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fennolor.central.x7.device.ProfileSettings.ProfileResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device's speaker profiles as the profile screens show and choose them. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {
    @Test
    public void deviceProfilesHaveTheirTextsAndPicturesAndOneChosenIsActive() {
        ProfileSettings profiles = Session.start().profileSettings();
        Calls calls = new Calls();
        profiles.addSpkListener(calls.listener(ProfileSettings.SpkListener.class));
        profiles.init();
        // This call serves as a wait: readiness arrives as the spkProfileReady callback, and the
        // profile count is read only after it.
        calls.last("spkProfileReady");

        Context context = RuntimeEnvironment.getApplication();
        // A count above 1 means id 1, which is loaded below, is inside the range.
        assertTrue(profiles.getNumSpkProfiles() > 1);
        for (int id = 0; id < profiles.getNumSpkProfiles(); id++) {
            // Ids the model marks invalid are skipped, so only valid ids need resources.
            if (profiles.isValidSpkProfile(id)) {
                // getSpkProfileResource gives a resource id; getString and getDrawable throw
                // Resources.NotFoundException if the id names no resource.
                assertFalse(context.getString(profiles.getSpkProfileResource(id, ProfileResource.NAME)).isEmpty());
                assertFalse(context.getString(profiles.getSpkProfileResource(id, ProfileResource.DESCRIPTION)).isEmpty());
                assertNotNull(context.getDrawable(profiles.getSpkProfileResource(id, ProfileResource.ICON_TABLET)));
                assertNotNull(context.getDrawable(profiles.getSpkProfileResource(id, ProfileResource.ICON_MOBILE)));
            }
        }

        profiles.loadSpkProfile(1);
        calls.await("updateSpkProfile[1]");
    }
}
