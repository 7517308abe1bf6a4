package com.dl.kycfdc_android.url;

/**
 * Walk time and distance as shown in the map's info panels.
 */
public class AMapUtil {

    // Minutes are rounded up, so a walk under a minute still shows "1分钟".
    public static String getFriendlyTime(int seconds) {
        int minutes = (seconds + 59) / 60;
        if (minutes < 60) {
            return minutes + "分钟";
        }
        return minutes / 60 + "小时" + minutes % 60 + "分钟";
    }

    // Under 1000 m whole metres, otherwise kilometres to one decimal (1250 -> "1.3公里").
    public static String getFriendlyLength(int metres) {
        if (metres < 1000) {
            return metres + "米";
        }
        int tenths = (metres + 50) / 100;
        return tenths / 10 + "." + tenths % 10 + "公里";
    }
}
