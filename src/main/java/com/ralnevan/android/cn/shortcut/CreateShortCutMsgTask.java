/*
 * Reports a shortcut-created event to the statistics endpoint. run builds the query URL from the
 * game id, the user id and the type given at construction. sendCreateSCMessage then posts it
 * synchronously with the cookie for the configured domain and returns the response body as a
 * string.
 */
package com.ralnevan.android.cn.shortcut;

import android.webkit.CookieManager;

import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.utils.HttpConfig;
import com.ralnevan.android.utils.HttpUtils;

public class CreateShortCutMsgTask implements Runnable
{
    private String CREATE_SC_MESSAGE_PATH = GlobalVAR.API_SERVER + "/_statistic?_from=shortcut&_action=shortcut_created";
    private int type;
    
    public CreateShortCutMsgTask(int type) 
    {
        this.type = type;
    }
    public void run()
    {
        CREATE_SC_MESSAGE_PATH += "&gid=" + GlobalVAR.gameId + "&uid=" + GlobalVAR.userid ;
        this.sendCreateSCMessage(CREATE_SC_MESSAGE_PATH + "&type=" + type);
    }
    
    public String sendCreateSCMessage(final String path)
    {
        final HttpConfig httpConfig = new HttpConfig(path, HttpConfig.NetMethod.SYNC, HttpConfig.HttpMethod.POST,
                HttpConfig.ResponseMethod.RP_STRING);
        // Whatever cookie string CookieManager holds for the domain is passed on as is, including
        // null when none is stored.
        String cookie = CookieManager.getInstance().getCookie(GlobalVAR.COOKIE_DOMAIN);
        httpConfig.addCookie(HttpConfig.CookieMethod.COOKIE_STRING, null, cookie);
        final HttpUtils client = new HttpUtils();
        return client.startSyncForString(httpConfig);
    }

}
