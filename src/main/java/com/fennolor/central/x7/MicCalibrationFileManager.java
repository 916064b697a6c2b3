/*
 * Supplies the microphone frequency-response calibration data as a decoded character buffer. One
 * shared instance keeps the context it was first created with. getMicCalFRDCharBuf tries the fixed
 * file under external storage only when useExtMicCalFile(true) was set. If that is off, or the
 * file cannot be opened, it falls back to the asset named from the build's manufacturer and device
 * values. The whole stream is read into memory, decoded with the platform default charset and
 * closed before the buffer is returned.
 */
package com.fennolor.central.x7;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class MicCalibrationFileManager
{

    /**
     * Created lazily by instance() and never reset, so the context passed on the first call is the
     * one used for every asset lookup.
     */
    private static MicCalibrationFileManager theInstance = null;
    private static Context m_Context = null;

    /* microphone calibration file is
     *
     * <assets>/mic_cal/microphone_{manufacturer}_{device}.frd
     *
     *        example:
     *
     *        mic_cal/microphone_Google_shamu.frd
     *
     *        where {manufacturer} is Build.MANUFACTURER, eg. Google
     *          and {device} is Build.DEVICE, eg. shamu
     */

    private static final String MIC_CAL_FILE_FORMAT = "mic_cal/microphone_{manufacturer}_{device}.frd";

    /* using locally on external storage
     * <external storage>/RoomCalibration/mic_cal/microphone.frd
     */
    private static final String MIC_CAL_SDCARD_FILE = "RoomCalibration/mic_cal/microphone.frd";

    /**
     * Starts false, so by default only the bundled asset is consulted; changed only through
     * useExtMicCalFile.
     */
    private boolean mUseExtMicCalFile = false;


    /**
     * private constructor
     *
     * @param context
     */
    private MicCalibrationFileManager(Context context)
    {
        super();

        m_Context = context;
    }

    /**
     * Synchronized so concurrent first calls build a single instance; on every later call the
     * context argument is ignored.
     */
    public static synchronized MicCalibrationFileManager instance(Context context)
    {
        if (theInstance == null) {
            theInstance = new MicCalibrationFileManager(context);
        }

        return theInstance;
    }

    /**
     * inputStream from /RoomCalibration/mic_cal/microphone.frd
     *
     * if found only.
     *
     * @return inputStream of /RoomCalibration/mic_cal/microphone.frd
     *              it may return null if it cannot be found
     */
    private InputStream inputStreamFromSdCard()
    {
        InputStream is = null;

        try {
            CtUtilityLogger.v(getClass().getSimpleName(),
                    "inputStreamFromSdCard() - micCalFile:" + MIC_CAL_SDCARD_FILE);

            is = new FileInputStream( Environment.getExternalStorageDirectory().getAbsolutePath()
                                        + "/" + MIC_CAL_SDCARD_FILE);

        } catch (FileNotFoundException ex) {
            CtUtilityLogger.v(getClass().getSimpleName(),
                    "inputStreamFromSdCard() - No external mic calibration file found.");
        }

        // Null means the file could not be opened, and getMicCalFRDCharBuf takes that as the cue
        // to fall back to the assets.
        return is;
    }

    /**
     * inputStream from mic_cal/microphone_{manufacturer}_{device}.frd
     *
     * here use builtin asset files.
     *
     * @return inputStream of the asset, or null if it cannot be opened
     */
    private InputStream inputStreamFromAssets() {
        InputStream is = null;

        try {
            // Each placeholder is filled from its build constant, so a manufacturer X and device y
            // give mic_cal/microphone_X_y.frd.
            String micCalFile = MIC_CAL_FILE_FORMAT.replace("{device}", Build.DEVICE);
            micCalFile = micCalFile.replace("{manufacturer}", Build.MANUFACTURER);

            CtUtilityLogger.v(getClass().getSimpleName(),
                    "inputStreamFromAssets() - micCalFile:" + micCalFile);

            is = m_Context.getAssets().open(micCalFile);
        } catch (IOException e) {
            // Any open failure, including a missing asset, is only logged and leaves null, which
            // makes getMicCalFRDCharBuf return null.
            CtUtilityLogger.e(getClass().getSimpleName(),
                    "inputStreamFromAssets() - error: Exception when accessing asset");
        }

        return is;
    }

    public CharBuffer getMicCalFRDCharBuf() {
        CharBuffer charBuf = null;

        InputStream is = null;

        if (mUseExtMicCalFile)
            is = inputStreamFromSdCard();

        // Reached both when the external file is disabled and when it was enabled but could not be
        // opened.
        if (null == is)
            is= inputStreamFromAssets();

        try {
            if (is != null) {
                ByteBuffer micCalBuf;
                // The buffer is sized from available(); a reported count of zero gives an empty
                // buffer and so an empty decoded result.
                int len = is.available();
                micCalBuf   = ByteBuffer.allocate(len);

                // Loops because one read may return fewer bytes than asked; offset advances by
                // each count until len bytes are in or the stream reports its end.
                for(int offset = 0; offset < len ; ) {
                    int n = is.read(micCalBuf.array(), offset, len - offset);
                    if ( n == -1)
                        break;
                    offset += n;
                }

                // decode consumes the buffer from position 0 to its limit, all len bytes, and
                // returns a buffer positioned at its start; mark records that start so callers can
                // reset() to it.
                charBuf = Charset.defaultCharset().newDecoder().decode(micCalBuf);
                ((Buffer) charBuf).mark();
            }
        } catch (IOException e) {
            // A read or decode failure is only printed, and charBuf stays null because it is
            // assigned only after a successful decode.
            e.printStackTrace();
        } finally {
            // Closed in finally so the stream is released whether reading succeeded or failed.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        return charBuf;
    }

    public boolean isUsingExtMicCalFile() { return mUseExtMicCalFile; }

    public void useExtMicCalFile(boolean bUse) {
        this.mUseExtMicCalFile = bUse;
    }

}
