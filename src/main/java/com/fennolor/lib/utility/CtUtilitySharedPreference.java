/*
 * Reads and writes single boolean, int, float and String values, and removes keys, in the private
 * preferences file named by package_name. Each call opens that file through the application
 * context. Java picks the overload from the type of the default or the value passed.
 */
package com.fennolor.lib.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class CtUtilitySharedPreference {

    public static boolean getPreference(Context context, String package_name, String preference_name, boolean defaultValue) {
        // Reading a key stored as a different type throws ClassCastException, so each key must
        // always be used with one type.
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(package_name, Context.MODE_PRIVATE);
        // A missing key returns defaultValue.
        return preferences.getBoolean(preference_name, defaultValue);
    }

    public static void setPreference(Context context, String package_name, String preference_name, boolean value) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(package_name, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(preference_name, value);
        // commit writes to storage before returning. Its boolean success result is not checked
        // here.
        editor.commit();
    }

    public static int getPreference(Context context, String package_name, String preference_name, int defaultValue) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(package_name, Context.MODE_PRIVATE);
        return preferences.getInt(preference_name, defaultValue);
    }

    public static void setPreference(Context context, String package_name, String preference_name, int value) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(package_name, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putInt(preference_name, value);
        editor.commit();
    }

    public static float getPreference(Context context, String package_name, String preference_name, float defaultValue) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(package_name, Context.MODE_PRIVATE);
        return preferences.getFloat(preference_name, defaultValue);
    }

    public static void setPreference(Context context, String package_name, String preference_name, float value) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(package_name, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putFloat(preference_name, value);
        editor.commit();
    }

    /**
     * The String default may be null, in which case a missing key returns null.
     */
    public static String getPreference(Context context, String package_name, String preference_name, String defaultValue) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(package_name, Context.MODE_PRIVATE);
        return preferences.getString(preference_name, defaultValue);
    }

    public static void setPreference(Context context, String package_name, String preference_name, String value) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(package_name, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(preference_name, value);
        editor.commit();
    }
    
    /**
     * Removing a key that is not present still commits and leaves the stored values unchanged.
     */
    public static void removePreference(Context context, String package_name, String preference_name) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(package_name, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.remove(preference_name);
        editor.commit();
    }

}
