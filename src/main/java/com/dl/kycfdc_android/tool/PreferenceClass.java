package com.dl.kycfdc_android.tool;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps one private SharedPreferences file named after the package plus "_preferences". This is
 * the same name the default preferences file uses. Every getter's argument is the value returned
 * when nothing is stored, not a lookup key.
 */
public class PreferenceClass {

    public static final String TOKEN = "token";
    public static final String USER_PN = "userpn";
    public static final String NICK_NAME = "nick_name";
    /**
     * The stored key strings are spelled "frist". Renaming these constants would orphan values
     * already saved on devices.
     */
    public static final String FRIST = "frist";
    public static final String FRIST2 = "frist2";
    public static final String AUTH_STATUS = "auth_status";
    public static final String PIC_URL = "pic_url";
    public static final String SERVICE_NUM = "service_num";
    public static final String ORDER_ID = "order_id";

    private static PreferenceClass preference = null;
    private SharedPreferences sharedPreference;
    private String packageName = "";

    public PreferenceClass(Context context) {
        // For example, package "a.b" gives the file "a.b_preferences".
        packageName = context.getPackageName() + "_preferences";
        sharedPreference = context.getSharedPreferences(packageName,
                Context.MODE_PRIVATE);
    }

    /**
     * Built on the first call only. Later calls ignore their context argument and return that
     * first instance.
     */
    public static synchronized PreferenceClass getInstance(Context context) {

        if (null == preference) {
            preference = new PreferenceClass(context);
        }
        return preference;
    }

    public String getUserPn(String key) {
        // Returns the argument when no phone number has been saved yet.
        String usernameString = sharedPreference.getString(USER_PN, key);
        return usernameString;
    }

    public void setUserPn(String username) {
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putString(USER_PN, username);
        // commit writes synchronously and blocks the calling thread until the disk write finishes.
        editor.commit();
    }
    public String getToken(String key) {
        String usernameString = sharedPreference.getString(TOKEN, key);
        return usernameString;
    }

    public void setToken(String username) {
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putString(TOKEN, username);
        editor.commit();
    }
    public String getNickName(String key) {
        String usernameString = sharedPreference.getString(NICK_NAME, key);
        return usernameString;
    }

    public void setNickName(String username) {
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putString(NICK_NAME, username);
        editor.commit();
    }
    public String getFrist(String key) {
        String usernameString = sharedPreference.getString(FRIST, key);
        return usernameString;
    }

    public void setFrist(String username) {
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putString(FRIST, username);
        editor.commit();
    }
    public String getFrist2(String key) {
        String usernameString = sharedPreference.getString(FRIST2, key);
        return usernameString;
    }

    public void setFrist2(String username) {
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putString(FRIST2, username);
        editor.commit();
    }
    public String getAuthStatus(String key) {
        String usernameString = sharedPreference.getString(AUTH_STATUS, key);
        return usernameString;
    }

    public void setAuthStatus(String username) {
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putString(AUTH_STATUS, username);
        editor.commit();
    }

    public String getPicUrl(String key) {
        String usernameString = sharedPreference.getString(PIC_URL, key);
        return usernameString;
    }

    public void setPicUrl(String username) {
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putString(PIC_URL, username);
        editor.commit();
    }

    public String getServiceNum(String key) {
        String usernameString = sharedPreference.getString(SERVICE_NUM, key);
        return usernameString;
    }

    public void setServiceNum(String username) {
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putString(SERVICE_NUM, username);
        editor.commit();
    }
    public String getOrderId(String key) {
        String usernameString = sharedPreference.getString(ORDER_ID, key);
        return usernameString;
    }

    public void setOrderId(String username) {
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putString(ORDER_ID, username);
        editor.commit();
    }
}
