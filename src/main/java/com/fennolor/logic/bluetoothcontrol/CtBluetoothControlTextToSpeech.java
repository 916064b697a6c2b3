package com.fennolor.logic.bluetoothcontrol;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * <h1><b><i>Text To Speech Callback: </i></b></h1><br>
 * 
 * Service started through ttsCallBack() to give a speech response for a
 * connect/disconnect or user triggered event.
 * 
 */

public class CtBluetoothControlTextToSpeech extends IntentService implements TextToSpeech.OnInitListener,
        TextToSpeech.OnUtteranceCompletedListener, AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = "CtTextToSpeech";

    public static final String ACTION_SPEECH_REQUEST = "com.fennolor.logic.bluetoothcontrol.intent.ACTION_SPEECH_REQUEST";

    /** Intent to Speak device name */
    public static final String DEVICE_NAME = "com.fennolor.logic.bluetoothcontrol.DEVICE_NAME";

    /** Intent to tell connect/ disconnect message */
    public static final String STATE = "com.fennolor.logic.bluetoothcontrol.STATE";

    /** Intent to Speak day */
    public static final String DAY = "com.fennolor.logic.bluetoothcontrol.DAY";

    /** Flag to denote Connect msg for Prepared Device */
    static final int STATE_CONNECT = 0;

    /** Flag to denote Connect msg for Preferred Device */
    static final int STATE_CONNECT_AGAIN = 1;

    /** Flag to denote Disconnect msg for Prepared Device */
    static final int STATE_DISCONNECT = 2;

    /**
     * State for a message triggered by the user.
     * */
    static final int STATE_USER_TRIGGERED = 3;

    private static final String TTS_PREF = "TTS_PREF";

    /**
     * Indexed by the STATE_* values, so each state has one slot. ttsCallBack sets a slot before
     * starting the service and speak() clears it, so a repeat of the same state is dropped while
     * one is pending.
     */
    static boolean s_pendingMsg[] = {
            /**
             * First index ( 0 ): Flag to protect same Connect msg is given
             * again
             */
            false,

            /**
             * Second index ( 1 ): Flag to protect same Connect msg is given
             * again
             */
            false,

            /**
             * Third index ( 2 ): Flag to determine if we have Disconnect
             * pending
             */
            false,

            /*
             * Fourth index ( 3 ): Reserved for user triggered msg
             */
            false };

    HashMap<String, String> ttsHash = new HashMap<String, String>();

    /**
     * Shared between the static ttsCallBack and the service instance: the intent stored last.
     * speak() is handed the intent it is to say.
     */
    static Intent m_Intent = null;

    /**
     * Static so speak() and the callbacks reach the engine created in onCreate.
     */
    private static TextToSpeech m_Tts = null;

    private static int m_mediaVolume = 0;

    private int m_musicStream = AudioManager.STREAM_MUSIC;

    /** Released by onInit once the engine has reported its status. */
    private final CountDownLatch m_ttsInitDone = new CountDownLatch(1);

    /** True when the engine is initialised and the language can be spoken. */
    private volatile boolean m_ttsReady = false;

    /**
     * Reference for CtBluetoothControlAppLogic
     */
    static private CtBluetoothControlAppLogic m_btCtrlAppLogic = null;

    public CtBluetoothControlTextToSpeech() {
        super("com.fennolor.logic.bluetoothcontrol.CtBluetoothControlTextToSpeech");

    }

    public CtBluetoothControlTextToSpeech(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        CtUtilityLogger.i(TAG, "onCreate()");

        // Create instance for CtBluetoothControlAppLogic class
        if (m_btCtrlAppLogic == null) {
            // Created once per process. Later service starts reuse the same app logic.
            m_btCtrlAppLogic = CtBluetoothControlAppLogic.instance();
            m_btCtrlAppLogic.init(getApplicationContext());
        }

        // The engine initialises asynchronously and reports through onInit. Nothing is spoken
        // until then.
        if (m_Tts != null) {
            m_Tts.shutdown();
        }
        m_Tts = new TextToSpeech(getApplicationContext(), this);
        super.onCreate();
    }// END of onCreate method

    @Override
    protected void onHandleIntent(Intent intent) {

        CtUtilityLogger.i(TAG, "onHandleIntent()");

        CtUtilityLogger.d(TAG, "intent is : " + intent);
        // Speaks this intent once the engine is ready.
        try {
            m_ttsInitDone.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        m_Intent = intent;
        if (m_ttsReady) {
            speak(intent);
        } else {
            clearPending(intent);
        }
    }

    @Override
    public void onInit(int status) {
        CtUtilityLogger.i(TAG, "onInit()");

        // Check the Language availability for TTS
        Intent checkIntent = new Intent(getApplicationContext(), CtBluetoothControlTextToSpeech.class);
        checkIntent.setAction("android.speech.tts.engine.CHECK_TTS_DATA");

        if (status == TextToSpeech.SUCCESS) {
            // Locale.US is requested first. Speech is given only if English is also reported as
            // available afterwards.
            int checkTtsLang = m_Tts.setLanguage(Locale.US);

            // Check whether the Language is available
            if ((checkTtsLang == TextToSpeech.LANG_MISSING_DATA) || (checkTtsLang == TextToSpeech.LANG_NOT_SUPPORTED)) {
                CtUtilityLogger.e(TAG, "Language is not available....");

                // The "notified" flag makes the missing-language toast appear only once per
                // install. It stays set after a commit.
                SharedPreferences prefs = getSharedPreferences(TTS_PREF, MODE_PRIVATE);
                boolean isNotified = prefs.getBoolean("notified", false);
                if (!isNotified) {
                    // Toast to tell the TTS not installed
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.no_tts_toast), Toast.LENGTH_LONG)
                            .show();

                    // Store the information that it has been notified to the
                    // user
                    SharedPreferences.Editor edit = getSharedPreferences(TTS_PREF, MODE_PRIVATE).edit();
                    edit.putBoolean("notified", true);
                    edit.commit();
                }
            } else {
                // When English is not reported as LANG_AVAILABLE, nothing is said.
                if (m_Tts
                        .isLanguageAvailable(Locale.ENGLISH) == TextToSpeech.LANG_AVAILABLE) {
                    m_ttsReady = true;
                }
            } // end of else

        } else if (status == TextToSpeech.ERROR) {
            checkIntent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
            CtUtilityLogger.e(TAG, "Language is not available");
        }

        m_ttsInitDone.countDown();
    }// END of onInit

    /**
     * Method to check if the Speech is available and inform the user about
     * Connect/Disconnect via Speech Response
     * 
     */

    private void speak(Intent intent) {
        CtUtilityLogger.i(TAG, "speak()");

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        int ringerMode = audioManager.getRingerMode();

        // if the Ringer Mode is Ring - Yes
        if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {

            // -1 when the extra is absent, which matches no case, so nothing is spoken.
            int status = intent.getIntExtra(STATE, -1);

            // Registered before speaking so that onUtteranceCompleted can abandon the audio focus.
            m_Tts.setOnUtteranceCompletedListener(this);

            switch (status) {

                case STATE_CONNECT:

                    // Request Audio Focus to speak Connect msg
                    audioManager.requestAudioFocus(this, m_musicStream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

                    // Resetting the connect flag to give TTS
                    s_pendingMsg[STATE_CONNECT] = false;

                    String connectMsg = getResources().getString(R.string.user_triggered_msg);

                    // QUEUE_FLUSH drops any speech still queued, so only the newest message is
                    // heard.
                    m_Tts.speak(connectMsg, TextToSpeech.QUEUE_FLUSH, null);
                    break;

                case STATE_CONNECT_AGAIN:

                    // Request Audio Focus to speak Connect msg
                    audioManager.requestAudioFocus(this, m_musicStream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

                    // Resetting the connect flag to give TTS
                    s_pendingMsg[STATE_CONNECT_AGAIN] = false;

                    String ConnectAgainMsg = getResources().getString(R.string.user_triggered_msg);

                    m_Tts.speak(ConnectAgainMsg, TextToSpeech.QUEUE_FLUSH, null);
                    break;

                case STATE_USER_TRIGGERED:

                    // Request Audio Focus to just say device name

                    audioManager.requestAudioFocus(this, m_musicStream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

                    // Resetting the connect flag to give TTS
                    s_pendingMsg[STATE_USER_TRIGGERED] = false;

                    String userTriggerMsg = getResources().getString(R.string.user_triggered_msg);

                    m_Tts.speak(userTriggerMsg, TextToSpeech.QUEUE_FLUSH, null);

                    break;

                case STATE_DISCONNECT:

                    // No disconnect message is spoken; the flag is reset so the next one is taken
                    s_pendingMsg[STATE_DISCONNECT] = false;
                    break;

            }// END of switch

        } else {
            clearPending(intent);
        }// END of If

    }// END of speak method

    private static void clearPending(Intent intent) {
        int state = intent.getIntExtra(STATE, -1);
        if (state >= 0 && state < s_pendingMsg.length) {
            s_pendingMsg[state] = false;
        }
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        CtUtilityLogger.i(TAG, "onUtteranceCompleted()");

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        /* Release the Audio Focus to resume the Music Player */
        audioManager.abandonAudioFocus(this);

        CtUtilityLogger.i(TAG, "mediavolume : " + m_mediaVolume);
    }// END of onUtteranceCompleted

    /**
     * The state must be 0..3, because it indexes s_pendingMsg directly. Any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void ttsCallBack(Context context, int state, String day, String deviceName) {
        CtUtilityLogger.i(TAG, "TTS Callback ");
        // A request for a state whose flag is still set is ignored entirely.
        if (!s_pendingMsg[state]) {

            // Setting true to protect same msg is given again
            s_pendingMsg[state] = true;

            m_Intent = new Intent(context, CtBluetoothControlTextToSpeech.class);
            m_Intent.putExtra(STATE, state);

            m_Intent.putExtra(DAY, day);
            m_Intent.putExtra(DEVICE_NAME, deviceName);
            context.startService(m_Intent);
        }
    }

    /**
     * Focus changes are ignored. Focus is only released when the utterance completes.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
    }
}
