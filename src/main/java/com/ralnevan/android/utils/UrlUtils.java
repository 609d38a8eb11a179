package com.ralnevan.android.utils;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class UrlUtils {
    private static final String TAG = "UrlUtils";

    /**
     * The parameters of a URL, those of the query (between '?' and '#') and those of the fragment
     * (after '#'), decoded, as String entries; the query's win over the fragment's of the same
     * name. A parameter without '=' is kept with the value "".
     */
    public static Bundle parseUrl(String url) {
        Bundle bundle = parseFragment(url);
        int start = url.indexOf('?');
        int end = url.indexOf('#');
        if (start >= 0 && (end < 0 || start < end)) {
            bundle.putAll(decodeParameters(url.substring(start + 1, end < 0 ? url.length() : end)));
        }
        return bundle;
    }

    /**
     * The parameters in the fragment of a URL (after '#'), decoded, as String entries.
     */
    public static Bundle parseFragment(String url) {
        int start = url.indexOf('#');
        if (start < 0) {
            return new Bundle();
        }
        return decodeParameters(url.substring(start + 1));
    }

    private static Bundle decodeParameters(String parameters) {
        Bundle bundle = new Bundle();
        for (String pair : parameters.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int equals = pair.indexOf('=');
            try {
                if (equals < 0) {
                    bundle.putString(URLDecoder.decode(pair, "UTF-8"), "");
                } else {
                    bundle.putString(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                MLog.e(TAG, e.toString());
            }
        }
        return bundle;
    }
}
