/*
 * Builds the directory path that offline map packages are downloaded to. It returns
 * "amapsdk/offlineMap/" under external storage, with a trailing slash, or an empty string when
 * storage is not mounted.
 */
package com.dl.kycfdc_android.url;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Utils
 */
public class OffLineMapUtils {

    /**
     * 获取离线包下载的根路径 【给开发者】
     */
    public static String getSdCacheDir(Context context) {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            String path = sdcardDir.getPath() + "/amapsdk";
            File file = new File(path);
            if (!file.exists()) {
                // mkdir creates only one level, so the parent must exist before the child is
                // created. Its failure result is ignored, so the returned path may not exist.
                file.mkdir();
            }
            path = path + "/offlineMap";
            file = new File(path);
            if (!file.exists()) {
                file.mkdir();
            }
            return path + "/";
        } else {
            return "";
        }
    }

}
