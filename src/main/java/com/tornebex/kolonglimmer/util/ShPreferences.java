/*
 * Stores settings in one private SharedPreferences file named "SettingsPreferences", reached
 * through a lazily created singleton. Every read and write looks the file up again through the
 * static mContext, so setContext must be called first or each method fails with a
 * NullPointerException. Writes use commit, which saves synchronously. Reads return the caller's
 * default when the key is missing or the value cannot be read.
 */
package com.tornebex.kolonglimmer.util;

import android.content.Context;
import android.content.SharedPreferences;

public class ShPreferences {
    private final String PREF_NAME = "SettingsPreferences";
    private static ShPreferences Instance;

    public static ShPreferences getInstance() {
        if (Instance == null) {
            Instance = new ShPreferences();
        }
        return Instance;
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        // commit blocks until the value is written, and its success flag is discarded.
        editor.commit();
    }

    public boolean getBoolean(String key, boolean defVal) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean value;
        try {
            // A value stored under key with another type makes getBoolean throw
            // ClassCastException, which is caught here so that defVal is returned.
            value = pref.getBoolean(key, defVal);
        } catch (Exception e) {
            value = defVal;
        }
        return value;
    }

    public void putInt(String key, int value) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public int getInt(String key, int defVal) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int value;
        try {
            value = pref.getInt(key, defVal);
        } catch (Exception e) {
            value = defVal;
        }
        return value;
    }

    public void setLEDeviceAddress(String address) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("DeviceAddress", address);
        edit.commit();
    }

    public String getLEDeviceAddress() {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Returns null until setLEDeviceAddress has saved an address.
        return pref.getString("DeviceAddress", null);
    }

    public void setContext(Context context) {
        mContext = context;
    }

    static Context mContext;
}
