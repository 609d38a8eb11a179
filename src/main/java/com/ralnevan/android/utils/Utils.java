package com.ralnevan.android.utils;

import android.content.Context;

import com.ralnevan.android.cn.utils.Utility;

public class Utils {

    /**
     * Compares two dotted version strings part by part as numbers (leading digits of each part;
     * a missing or non-numeric part counts as 0). For example "3.9.2" is lower than "3.9.16".
     *
     * @return 1 if verA is lower, 0 if equal, -1 if higher
     */
    public static int compareKey(String verA, String verB) {
        String[] partsA = verA.split("\\.");
        String[] partsB = verB.split("\\.");
        int length = Math.max(partsA.length, partsB.length);
        for (int i = 0; i < length; i++) {
            long a = i < partsA.length ? leadingNumber(partsA[i]) : 0;
            long b = i < partsB.length ? leadingNumber(partsB[i]) : 0;
            if (a != b) {
                return a < b ? 1 : -1;
            }
        }
        return 0;
    }

    private static long leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }

    public static String getDeviceModel() {
        return Utility.getDeviceName();
    }

    public static String getNetworkState(Context context) {
        return Utility.getNetworkState(context);
    }
}
