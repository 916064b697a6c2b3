/*
 * Creates the speech service under Robolectric and calls its init callback with success. It then
 * sends a disconnect through the static ttsCallBack and handles the resulting intent by hand. A
 * second identical disconnect must start the service again, showing the first one no longer blocks
 * it.
 */
package com.fennolor.logic.bluetoothcontrol;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The speech service: each connection state it is asked to tell is taken again once told. */
@RunWith(RobolectricTestRunner.class)
public class CtBluetoothControlTextToSpeechTest {

    @Test
    public void aSecondDisconnectIsTakenOnceTheFirstIsHandled() {
        Application app = RuntimeEnvironment.getApplication();
        // Registered before the service is created and initialised, so any language check made
        // then finds US available.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        CtBluetoothControlTextToSpeech service = Robolectric.buildService(CtBluetoothControlTextToSpeech.class).create().get();
        // The engine's init callback is called by hand with SUCCESS.
        service.onInit(TextToSpeech.SUCCESS);

        CtBluetoothControlTextToSpeech.ttsCallBack(app, CtBluetoothControlTextToSpeech.STATE_DISCONNECT, null, "X7");
        // getNextStartedService removes the intent it returns, so this one can't be counted again
        // below.
        Intent first = shadowOf(app).getNextStartedService();
        assertNotNull(first);
        // The first intent must be handled before the second callback, since that is the order
        // this test checks.
        service.onHandleIntent(first);

        CtBluetoothControlTextToSpeech.ttsCallBack(app, CtBluetoothControlTextToSpeech.STATE_DISCONNECT, null, "X7");
        // The first intent is already taken, so a non-null result means the second callback
        // started the service again.
        assertNotNull(shadowOf(app).getNextStartedService());
    }
}
