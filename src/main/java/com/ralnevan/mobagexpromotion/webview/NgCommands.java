/*
 * URL prefix constants: three command URLs extend one shared prefix, and the last is plain HTTP.
 */
package com.ralnevan.mobagexpromotion.webview;

public class NgCommands {
    /**
     * Joined into the others once at class load, so reassigning it later leaves them unchanged.
     */
    public static String NGCOMMAND_PREFIX = "ngcommand:///";

    public static String NGCOMMAND_OUT_OPEN = NGCOMMAND_PREFIX + "open";

    public static String NGCOMMAND_CLOSE_ADS = NGCOMMAND_PREFIX + "closeAds";

    public static String NGCOMMAND_EXT = NGCOMMAND_PREFIX + "ext";

    public static String NGCOMMAND_NORMAL_PAGE = "http://";    
}
