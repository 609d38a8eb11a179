package com.ralnevan.android.cn;

/**
 * Command URLs that the SDK's web pages send to the web-view clients. A command is the URL up to
 * its query or fragment, e.g. "ngcore:///out?url=..." is the command NGCOMMAND_OUT.
 * CNCommunityWebViewClient tests them with startsWith in a fixed order, so no command is a prefix
 * of one that is tested after it.
 */
public class NgCommands {
    public static String NGCOMMAND_SCHEME = "ngcore";

    public static String NGCOMMAND_PREFIX = NGCOMMAND_SCHEME + ":///";

    // Commands that CNWebViewClient routes to its handle...Response hooks.
    public static String NGCOMMAND_SESSION = NGCOMMAND_PREFIX + "session";

    public static String NGCOMMAND_OAUTH_CALLBACK = NGCOMMAND_PREFIX + "oauth_callback";

    public static String NGCOMMAND_SSO_LOGIN = NGCOMMAND_PREFIX + "sso_login";

    public static String NGCOMMAND_LOGIN_CANCEL = NGCOMMAND_PREFIX + "login_cancel";

    public static String NGCOMMAND_OUT = NGCOMMAND_PREFIX + "out";

    public static String NGCOMMAND_CAN_LAUNCH = NGCOMMAND_PREFIX + "can_launch";

    public static String NGCOMMAND_IAB_PURCHASE = NGCOMMAND_PREFIX + "iab_purchase";

    public static String NGCOMMAND_USERS_PICKED = NGCOMMAND_PREFIX + "users_picked";

    // Commands of the community portal (CNCommunityWebViewClient).
    public static String NGCOMMAND_OUT_BROWSER = NGCOMMAND_PREFIX + "out_browser";

    public static String NGCOMMAND_ALLIANCEPAY = NGCOMMAND_PREFIX + "alliance_pay";

    public static String NGCOMMAND_MOBAGEPAY = NGCOMMAND_PREFIX + "platform_pay";

    public static String NGCOMMAND_GAME_LAUNCH = NGCOMMAND_PREFIX + "game_launch";

    public static String NGCOMMAND_OPEN_WITH_NEW_VIEW = NGCOMMAND_PREFIX + "open_with_new_view";

    public static String NGCOMMAND_SWITCHACCOUT = NGCOMMAND_PREFIX + "switch_account";

    public static String NGCOMMAND_LOGOUT = NGCOMMAND_PREFIX + "logout";

    public static String NGCOMMAND_LAUNCH_ALIYUNPAY = NGCOMMAND_PREFIX + "launch_aliyunpay";

    public static String NGCOMMAND_DATA_UPLOADER = NGCOMMAND_PREFIX + "data_uploader";

    public static String NGCOMMAND_DOWNLOAD_MANAGER = NGCOMMAND_PREFIX + "download_manager";

    public static String NGCOMMAND_PUSH_TOAST = NGCOMMAND_PREFIX + "push_toast";

    public static String NGCOMMAND_INVITE_CHANNEL = NGCOMMAND_PREFIX + "invite_channel";

    public static String NGCOMMAND_CALL_KEYBOARD = NGCOMMAND_PREFIX + "call_keyboard";
}
