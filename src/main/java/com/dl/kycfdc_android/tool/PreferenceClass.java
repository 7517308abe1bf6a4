/*
 * Reads and writes string user settings in one preferences file, either through a lazily created
 * shared instance or through a directly constructed object. Each setter opens an editor, puts one
 * key and commits before returning. The getters read the same keys and hand back the caller's
 * default when a key is absent.
 */
package com.dl.kycfdc_android.tool;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps one private SharedPreferences file named after the package plus "_preferences". This is
 * the same name the default preferences file uses. Every getter returns its argument when nothing
 * is stored.
 */
public class PreferenceClass {

    public static final String TOKEN = "token";
    public static final String USER_PN = "userpn";
    public static final String NICK_NAME = "nick_name";
    /**
     * The stored key strings are spelled "frist". Changing them would orphan values already saved
     * on devices.
     */
    public static final String FRIST = "frist";
    public static final String FRIST2 = "frist2";
    public static final String AUTH_STATUS = "auth_status";
    public static final String PIC_URL = "pic_url";
    public static final String SERVICE_NUM = "service_num";
    public static final String ORDER_ID = "order_id";

    /**
     * The shared instance keeps the Context given on the first getInstance call, and later calls
     * ignore their argument.
     */
    private static PreferenceClass preference = null;
    private SharedPreferences sharedPreference;
    private String fileName = "";

    /**
     * The constructor is public, so instances made with new bypass the shared one while still
     * using the same file name.
     */
    public PreferenceClass(Context context) {
        fileName = context.getPackageName() + "_preferences";
        sharedPreference = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
    }

    /**
     * The method is synchronized so that two threads racing on the first call cannot both create
     * an instance.
     */
    public static synchronized PreferenceClass getInstance(Context context) {

        if (null == preference) {
            preference = new PreferenceClass(context);
        }
        return preference;
    }

    public String getUserPn(String defValue) {
        // getString throws ClassCastException if this key was ever stored with a non-string type.
        return sharedPreference.getString(USER_PN, defValue);
    }

    /**
     * Per SharedPreferences.Editor, passing null removes the key, so later getters return their
     * default.
     */
    public void setUserPn(String value) {
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putString(USER_PN, value);
        // commit() writes synchronously on the calling thread and returns a success flag, which is
        // dropped here; every setter in this class follows the same pattern.
        editor.commit();
    }
    public String getToken(String defValue) {
        return sharedPreference.getString(TOKEN, defValue);
    }

    public void setToken(String value) {
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putString(TOKEN, value);
        editor.commit();
    }
    public String getNickName(String defValue) {
        return sharedPreference.getString(NICK_NAME, defValue);
    }

    public void setNickName(String value) {
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putString(NICK_NAME, value);
        editor.commit();
    }
    public String getFrist(String defValue) {
        return sharedPreference.getString(FRIST, defValue);
    }

    public void setFrist(String value) {
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putString(FRIST, value);
        editor.commit();
    }
    public String getFrist2(String defValue) {
        return sharedPreference.getString(FRIST2, defValue);
    }

    public void setFrist2(String value) {
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putString(FRIST2, value);
        editor.commit();
    }
    public String getAuthStatus(String defValue) {
        return sharedPreference.getString(AUTH_STATUS, defValue);
    }

    public void setAuthStatus(String value) {
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putString(AUTH_STATUS, value);
        editor.commit();
    }

    public String getPicUrl(String defValue) {
        return sharedPreference.getString(PIC_URL, defValue);
    }

    public void setPicUrl(String value) {
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putString(PIC_URL, value);
        editor.commit();
    }

    public String getServiceNum(String defValue) {
        return sharedPreference.getString(SERVICE_NUM, defValue);
    }

    public void setServiceNum(String value) {
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putString(SERVICE_NUM, value);
        editor.commit();
    }
    public String getOrderId(String defValue) {
        return sharedPreference.getString(ORDER_ID, defValue);
    }

    public void setOrderId(String value) {
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putString(ORDER_ID, value);
        editor.commit();
    }
}
