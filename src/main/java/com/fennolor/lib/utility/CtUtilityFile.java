/*
 * Copies an asset, a file or a content URI into a destination file, all through writeToFile.
 * writeToFile replaces any existing file and creates missing parent folders. An IOException is
 * logged and rethrown to the caller.
 */
package com.fennolor.lib.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CtUtilityFile {

    private static final String TAG = "CtUtilityFile";

    //Check if filepath exists in filesystem and is accessible by the app
    public static boolean fileExist(final String filepath)
    {
        // A null path makes the File constructor throw NullPointerException, which is turned into
        // false.
        boolean status = false;
        try {
            File file = new File(filepath);
            status = file.exists();
        } catch (NullPointerException nptex) {
            status = false;
        }
        return status;
    }

    public static void copyFileFromAssets(final Context context, final String assetFileNamePath, final File destFile) throws Exception
    {
        final AssetManager am = context.getAssets();

        try {
            // The path is relative to the app's assets root.
            InputStream is = am.open(assetFileNamePath);
            writeToFile(is, destFile);
            is.close();
        } catch (final IOException e) {
            CtUtilityLogger.e(TAG, "Failed to copy file from assets: " + e.getMessage());
            throw e;
        }
    }

    public static void copyFileFromFile(final File srcFile, final File destFile) throws Exception
    {
        try {
            InputStream is = new FileInputStream(srcFile);
            writeToFile(is, destFile);
            is.close();
        } catch (final IOException e) {
            CtUtilityLogger.e(TAG, "Failed to copy file from file: " + e.getMessage());
            throw e;
        }
    }

    public static void copyFileFromUri(final Context context, final Uri srcUri, final File destFile) throws Exception
    {
        try {
            final ContentResolver resolver = context.getContentResolver();
            InputStream is = resolver.openInputStream(srcUri);
            writeToFile(is, destFile);
            is.close();
        } catch (final IOException e) {
            CtUtilityLogger.e(TAG, "Failed to copy file from uri: " + e.getMessage());
            throw e;
        }
    }

    private static void writeToFile(final InputStream is, final File destFile) throws IOException
    {
        // An existing file is deleted before writing. Otherwise the parent folders are created, so
        // a new destFile needs a parent path, or new File(null) throws NullPointerException.
        if (destFile.exists())
        {
            destFile.delete();
        }
        else
        {
            new File(destFile.getParent()).mkdirs();
        }

        final OutputStream os = new FileOutputStream(destFile);

        // Copies in 1024-byte chunks until read returns -1; a 2500-byte input is written as 1024,
        // 1024 and 452 bytes.
        byte[] buf = new byte[1024];
        int read = 0;
        while ((read = is.read(buf)) != -1) {
            os.write(buf, 0, read);
        }
        os.flush();
        os.close();
    }
}
