/*
 * Routes URLs loaded by a community WebView: file: URLs are kept from loading, and ngcore command
 * URLs are dispatched by prefix in handleNgcoreCommand to actions such as opening other apps or
 * the browser, probing whether apps can launch, account switch and logout dialogs, download
 * queueing, push toasts, sharing, keyboard input and in-app purchases. Most commands parse their
 * parameters into a Bundle with UrlUtils, then act through the hosting Activity in mActivity or
 * the game Activity in GlobalVAR. Some results go back to the page as javascript: calls, and
 * purchase callbacks reuse loadUrl, which sets SDK cookies before each load. Download requests
 * pass from the command through an AppDatabaseManager insert, an optional mobile-network
 * confirmation dialog and webStartDmService, which starts DmService and broadcasts the URL.
 * onDestroy drops the Activity reference, and only the users-picked and LBS handlers check it for
 * null.
 */
package com.ralnevan.android.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import com.sydelix.alliance.RalnevanAlliance;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.sydelix.androidpn.client.NotifacationQueue;
import com.ralnevan.android.cn.downloadmanager.AppDatabaseManager;
import com.ralnevan.android.cn.downloadmanager.AppInfoBean;
import com.ralnevan.android.cn.downloadmanager.DmService;
import com.ralnevan.android.cn.nativelogin.activity.ActivityWarehouse;
import com.ralnevan.android.cn.nativelogin.model.Sso;
import com.ralnevan.android.cn.utils.Utility;
import com.ralnevan.android.cn.widget.CNWebViewClient;
import com.ralnevan.android.cn.widget.SharedUtil;
import com.ralnevan.android.iab.Billing;
import com.ralnevan.android.iab.v3.IABV3Helper;
import com.ralnevan.android.iab.v3.IabException;
import com.ralnevan.android.jp.JPWebDialogController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.UrlUtils;
import com.ralnevan.android.utils.Utils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * WebView client for the community portal; it extends CNWebViewClient's command handling and
 * leaves the session, login and launching hooks empty.
 */
public class CNCommunityWebViewClient extends CNWebViewClient {
    
    /**
     * Log tag for every MLog call that passes TAG; several calls pass a literal class-name string
     * instead.
     */
    private static final String TAG = "CNPortalWebViewClient";

    /**
     * Hosting Activity: starts activities and services, owns the dialogs, supplies the package
     * name and package queries, and is finished on game start, account switch, logout and
     * picked-users responses; onDestroy sets it to null.
     */
    private Activity mActivity;
    
     
    /**
     * Keeps the Activity apart from the WebView handed to CNWebViewClient; any SDKException comes
     * from the superclass constructor, since this body throws nothing.
     */
    public CNCommunityWebViewClient(WebView webview, Activity activity) throws SDKException {
        super(webview);
        
        mActivity = activity;
    }
    
    /**
     * Returns true for URLs that begin with file:, so the WebView does not load them itself; every
     * other URL gets the superclass decision.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean bOveride = false;
        // Only a URL starting with file: matches; one that merely contains file: further on goes
        // to the superclass.
        if (url.contains("file:") && url.indexOf("file:") == 0) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            String filePath = "file://";

            String url_download = url.substring(url.indexOf(filePath) + filePath.length());

            MLog.d(TAG, "Download URL ==> " + url);
            Uri content_uri_browsers = Uri.parse(url_download);

            intent.setData(content_uri_browsers);
            bOveride = true;
        } else {
            bOveride = super.shouldOverrideUrlLoading(view, url);
        }
        return bOveride;
    }
    
    /**
     * Finishes the portal Activity first, then starts GlobalVAR.gameActivityClass only when the
     * platform has a non-empty user id; with no user the portal is still closed and nothing else
     * starts.
     */
    public void startGameInPortal() {
        MLog.d(TAG, "startGame() start");
        
        mActivity.finish();
        
        String user_id = Platform.getInstance().getUserId();
        if (user_id == null || user_id.length() == 0) {
            MLog.w(TAG, "startGame() invalid user_id");
            return;
        }
        
        // The game Activity, not the finished portal, both builds and starts the intent.
        Intent intent = new Intent(GlobalVAR.gameActivity, GlobalVAR.gameActivityClass);
        GlobalVAR.gameActivity.startActivity(intent);
        
        MLog.d(TAG, "startGame() done");
    }
    
    /**
     * True only for a non-null string that is neither empty nor the literal text "null"; it
     * decides whether a switched-account token gets stored.
     */
    public static boolean checkStr(String str) {
        return str != null && !str.equals("") && !str.equals("null");
    }
    
    /**
     * Dispatches on the URL prefix in a fixed if/else chain, so only the first matching NgCommands
     * prefix runs; if one constant is a prefix of another, the longer one must be tested first to
     * be reached.
     */
    @Override
    protected void handleNgcoreCommand(String url, Bundle bundleForwardToRalnevan) throws SDKException {
        MLog.d(TAG, "url=" + url);
        
        // Out-browser opens the decoded url parameter with ACTION_VIEW from the portal Activity,
        // with none of the scheme or package checks done for the plain out command; an empty url
        // does nothing.
        if (url.startsWith(NgCommands.NGCOMMAND_OUT_BROWSER)) {
             Bundle urlBundle = UrlUtils.parseUrl(url);
             MLog.d(TAG, "urlBundle=" + urlBundle);
             if (urlBundle.containsKey("url")) {
                 String outUrl = urlBundle.getString("url");
                 if(outUrl == null || outUrl.equals("")){
                     return;
                 }
                 Uri uri = Uri.parse(URLDecoder.decode(outUrl));
                 Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                 mActivity.startActivity(intent);
            }
        } else 
        if (url.startsWith(NgCommands.NGCOMMAND_ALLIANCEPAY)) {
            Bundle urlBundle = UrlUtils.parseUrl(url);
            MLog.d(TAG, "urlBundle=" + urlBundle);
            if (urlBundle.containsKey("url")) {
                String outUrl = urlBundle.getString("url");
                if(outUrl == null || outUrl.equals("")){
                    return;
                }
                outUrl = URLDecoder.decode(outUrl);
                if(!outUrl.contains("#Intent")){
                    return;
                }

                outUrl = outUrl.replace("<packageName>", mActivity.getPackageName());
                MLog.d(TAG, "NGCOMMAND_ALLIANCEPAY outUrl=" + outUrl);

                RalnevanAlliance.getInstance().execute(mActivity, outUrl, GlobalVAR.userAgent, GlobalVAR.COOKIE_DOMAIN);
            }
        } else 
        if (url.startsWith(NgCommands.NGCOMMAND_MOBAGEPAY)) {
            Bundle urlBundle = UrlUtils.parseUrl(url);
            MLog.d(TAG, "urlBundle=" + urlBundle);
            if (urlBundle.containsKey("url")) {
                String outUrl = urlBundle.getString("url");
                if(outUrl == null || outUrl.equals("")){
                    return;
                }
                outUrl = URLDecoder.decode(outUrl);
                if(!outUrl.contains("#Intent")){
                    return;
                }

                outUrl = outUrl.replace("<packageName>", mActivity.getPackageName());
                MLog.d(TAG, "NGCOMMAND_MOBAGEPAY outUrl=" + outUrl);

                RalnevanAlliance.getInstance().execute(mActivity, outUrl, GlobalVAR.userAgent, GlobalVAR.COOKIE_DOMAIN);
            }
        } else         
        if (url.startsWith(NgCommands.NGCOMMAND_OUT)) {
            Bundle urlBundle = UrlUtils.parseUrl(url);
            MLog.d(TAG, "urlBundle=" + urlBundle);
            if (urlBundle.containsKey("url")) {
                String outUrl = urlBundle.getString("url");
                if(outUrl == null || outUrl.equals("")){
                    return;
                }
                outUrl = URLDecoder.decode(outUrl);
                if(outUrl.contains("#Intent")){
                    // Unlike the pay commands, this path does no "<packageName>" substitution.
                    RalnevanAlliance.getInstance().execute(mActivity, outUrl, GlobalVAR.userAgent, GlobalVAR.COOKIE_DOMAIN);
                    return;
                }

                Uri uri = Uri.parse(outUrl);
                MLog.d(TAG, "uri=" + uri);
               
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                
                if (GlobalVAR.REGION == Ralnevan.Region.CN) {
                    if (intent.getScheme().equals("ralnevan-cn-" + GlobalVAR.gameId)) {
                        startGameInPortal();
                        return;
                    }
                    if (intent.getScheme().equals("ralnevan-cn")) {
                        uri = Uri.parse(outUrl + "&packageName=" + GlobalVAR.gameActivity.getComponentName().getPackageName());
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                    }
                    
                } else {
                    if (intent.getScheme().equals("ralnevan-tw-" + GlobalVAR.gameId)) {
                        startGameInPortal();
                        return;
                    }
                    if (intent.getScheme().equals("ralnevan-tw")) {
                        uri = Uri.parse(outUrl + "&packageName=" + GlobalVAR.gameActivity.getComponentName().getPackageName());
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                    }
                }
                
                MLog.d(TAG, "handleNgcoreCommand out uri=" + uri);
                MLog.d(TAG, "handleNgcoreCommand out intent=" + intent);
                
                // Collects the package of each activity that can handle the intent; this list
                // gates every start below.
                List<ResolveInfo> installAppList = GlobalVAR.gameActivity.getPackageManager().queryIntentActivities(intent, 0);
                MLog.d(TAG, "installAppList" + installAppList);
                List<String> packageNameList = new ArrayList<String>();
                for (ResolveInfo resolveInfo : installAppList) {
                    packageNameList.add(resolveInfo.activityInfo.packageName);
                    MLog.d(TAG, " packageNameList.add(" + resolveInfo.activityInfo.packageName);
                }
                // The optional packages parameter is a colon-separated preference list, e.g.
                // "a.b:c.d" gives ["a.b", "c.d"]; an empty value counts as no list.
                String[] packages = null;
                if (urlBundle.containsKey("packages")) {
                    String pakagesString = urlBundle.getString("packages");
                    if (pakagesString != null && pakagesString.length() > 0) { 
                        packages = pakagesString.split(":");
                    }
                }
                // Without a list, the portal Activity starts the intent and the system chooses
                // among handlers, but only when at least one handler exists.
                if (packages == null) {
                    if (packageNameList.size() > 0) {
                        mActivity.startActivity(intent);                        
                    }
                    return;
                }
                // With a list, the first listed package found among the handlers is pinned with
                // setPackage and started from the game Activity; if none match, nothing starts and
                // the page gets no signal.
                for (int i  = 0; i < packages.length; i ++) {
                    MLog.d(TAG, "startActivity packageName=" + packages[i]);
                    if(packageNameList.contains(packages[i])) {
                        MLog.d(TAG, "startActivity packageName found");
                        intent.setPackage(packages[i]);
                        GlobalVAR.gameActivity.startActivity(intent);
                        return;
                    }
                }
            }
        } else
        if (url.startsWith(NgCommands.NGCOMMAND_CAN_LAUNCH)) {
            Bundle urlBundle = UrlUtils.parseUrl(url);
            MLog.d(TAG, "urlBundle=" + urlBundle);
            if (urlBundle.containsKey("url")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlBundle.getString("url")));
                List<ResolveInfo> installAppList = GlobalVAR.gameActivity.getPackageManager().queryIntentActivities(intent, 0);
                MLog.d(TAG, "installAppList" + installAppList);
                List<String> packageNameList = new ArrayList<String>();
                for (ResolveInfo resolveInfo : installAppList) {
                    packageNameList.add(resolveInfo.activityInfo.packageName);
                }
                String[] packages = null;
                if (urlBundle.containsKey("packages")) {
                    String pakagesString = urlBundle.getString("packages");
                    if (pakagesString != null && pakagesString.length() > 0) { 
                        packages = pakagesString.split(":");
                    }
                }

                int canlaunch = 0;
                if (packages != null) {
                    for (int i  = 0; i < packages.length; i ++) {
                        MLog.d(TAG, "packageName=" + packages[i]);
                        if(packageNameList.contains(packages[i])) {
                            canlaunch = i + 1;
                            break;
                        }
                    }
                } else {
                    if (packageNameList.size() > 0) {
                       canlaunch = 1; 
                    }
                }
                // Calls the superclass loadUrl directly, so this class's cookie setup is not run
                // for the javascript: callback.
                super.loadUrl("javascript:can_launch(" + canlaunch + ");");
                return;
            } 
            // With only an action parameter the answer is 1 if any activity resolves that action
            // in the default category, else 0; a URL with neither parameter gets no callback.
            if (urlBundle.containsKey("action")) {
                String action = urlBundle.getString("action");
                Intent intent = new Intent(action);

                intent.addCategory(Intent.CATEGORY_DEFAULT);

                int canlaunch;
                if (GlobalVAR.gameActivity.getPackageManager().resolveActivity(intent, 0) != null) {
                    canlaunch = 1;
                } else {
                    canlaunch = 0;                    
                }

                super.loadUrl("javascript:can_launch(" + canlaunch + ");");
                return; 
            }
        } else 
        if (url.startsWith(NgCommands.NGCOMMAND_GAME_LAUNCH)) {
            Bundle urlBundle = UrlUtils.parseUrl(url);
            if (urlBundle.containsKey("action")) {
                String action = urlBundle.getString("action");
                Intent intent = new Intent(action);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    GlobalVAR.gameActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
                return; 
            }
        } else         
        if (url.startsWith(NgCommands.NGCOMMAND_USERS_PICKED)) {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            if(path.indexOf("/") == 0){
                path = path.substring(1, path.length());
            }
            
            HashMap<String, String> paramsMap = parseFragment(uri.getEncodedFragment());
            handleOnNgCommand(path, paramsMap);

            handleUsersPickedResponse(url);

        }
        //网页加载一个新的URL
        else if (url.startsWith(NgCommands.NGCOMMAND_OPEN_WITH_NEW_VIEW)) {
            Uri uri = Uri.parse(url);

            HashMap<String,String> hashmap = parseFragment(uri.getEncodedFragment());
            String urlParam = hashmap.get("url");

            if(urlParam != null){
                loadUrl(urlParam);
            }
        }else if(url.startsWith(NgCommands.NGCOMMAND_SWITCHACCOUT)) {
            Bundle urlBundle = UrlUtils.parseUrl(url);
            String token ="";
            String username ="";
            String user_id = "";
            if(urlBundle.containsKey("switch_complete")){
                user_id = urlBundle.getString("user_id");
                token =urlBundle.getString("token");
                username =urlBundle.getString("nickname");
                if(checkStr(token)){
                    Utility.writeToken(new Sso(token,user_id,username));

                }
                CNLoginController.eraseSdkCookie();
                // The dialog is built on Ralnevan.getCurrentActivity(), while its OK button
                // finishes mActivity and then reports the switch to the platform.
                AlertDialog dialog = new AlertDialog.Builder(Ralnevan.getCurrentActivity())
                        .setTitle(RalnevanResource.getInstance().getString("mbga_CNPortalWebViewClient_switchAccount_Dialogtitle"))
                        .setMessage(RalnevanResource.getInstance().getString("mbga_CNPortalWebViewClient_switchAccount"))
                        .setPositiveButton(RalnevanResource.getInstance().getString("mbga_CNPortalWebViewClient_switchAccount_OK"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mActivity.finish();
                                Platform.getInstance().onSwitchAccount();
                            }
                        }).show();
                // Setting this after show() still applies to the shown dialog, so the back key
                // cannot dismiss it without OK.
                dialog.setCancelable(false);

            }

        }else if(url.startsWith(NgCommands.NGCOMMAND_LOGOUT)){
            // Logout asks first; only OK removes the stored token, clears cookies, finishes the
            // portal and all tracked activities, then asks the platform for a new login, while
            // cancel leaves everything as is.
            MLog.d(TAG, "call logout");

            DialogInterface.OnClickListener positiveButtonOnClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MLog.v("CNPortalWebViewClient", "Gobby- logout");

                    Utility.removeToken();
                    CNLoginController.clearCookie();
                    mActivity.finish();
                    ActivityWarehouse.closeAllActivities();
                    Platform.getInstance().onLoginRequired();
                }
            };

            DialogInterface.OnClickListener negativeButtonOnClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            };

            // Texts are looked up by RalnevanResource key in showConfirmDialog's order: title,
            // message, then the OK and cancel labels.
            RalnevanResource R = RalnevanResource.getInstance();
            showConfirmDialog(
                    mActivity,
                    R.getString("mbga_note"),
                    R.getString("mbga_exit"),
                    R.getString("mbga_ok"),
                    positiveButtonOnClickListener,
                    R.getString("mbga_cancel"),
                    negativeButtonOnClickListener);

        }else if (url.startsWith(NgCommands.NGCOMMAND_LAUNCH_ALIYUNPAY)) { 
           //提供aliyunpay入口
           Bundle urlBundle = UrlUtils.parseUrl(url);
           // Starts an intent for the given action, adding the url parameter as an extra only when
           // non-empty; a missing handler is only printed, and without an action parameter nothing
           // happens.
           if (urlBundle.containsKey("action")) {
               String action = urlBundle.getString("action");
               MLog.i("Tag", "@!action:com.aliyun.intent.CLOUDAPP_LAUNCH");
               MLog.i("Tag", "@!action:"+action);

               Intent intent = new Intent(action);

               String yunUrl = urlBundle.getString("url");
               if (yunUrl != null && !yunUrl.equals("")) {
                   MLog.i("Tag", "@!url:10.249.195.165/queqiao/manifest/id/60558");
                   MLog.i("Tag", "@!url:" + yunUrl);
                   intent.putExtra("url", yunUrl);
               }
               try {
                   mActivity.startActivity(intent);
               } catch (ActivityNotFoundException e) {
                   e.printStackTrace();
               }
               return; 
           }
        }else if (url.startsWith(NgCommands.NGCOMMAND_IAB_PURCHASE)) {   
            // The purchase handler reads its parameters from the URL fragment rather than the
            // query.
            handleInAppBillingResponse(url);
        }else if (url.startsWith(NgCommands.NGCOMMAND_DATA_UPLOADER)) {
            Bundle urlBundle = UrlUtils.parseUrl(url);
            // Picture upload runs only with a type parameter and a RalnevanActivity host; the
            // static selectPic gets the whole parameter bundle.
            if(urlBundle.containsKey("type") && mActivity instanceof RalnevanActivity) {
                RalnevanActivity.selectPic(urlBundle);
            }
        } else if(url.startsWith(NgCommands.NGCOMMAND_DOWNLOAD_MANAGER)){
        	Bundle urlBundle = UrlUtils.parseUrl(url);
        	MLog.i(TAG, "Download Manager  bundle: " + urlBundle);
        	// Needs url and an appId parameter that parses as an int; the new row is stored as
        	// WAITING, then mobile data triggers the confirmation path while other connections
        	// start the service at once with status 0.
        	if (urlBundle.containsKey("url")) {
        		int appId = Integer.parseInt(urlBundle.getString("appId"));
        		String appName = urlBundle.getString("appName");
        		String iconUrl = urlBundle.getString("iconUrl");
        		String downloadUrl = urlBundle.getString("url");
    			
        		AppInfoBean ab = new AppInfoBean();
        		ab.setAppId(appId);
        		ab.setAppName(appName);
        		ab.setIconUrl(iconUrl);
        		ab.setUrl(downloadUrl);
        		ab.setStatus(DmService.WAITING);
        		
        		try {
        			AppDatabaseManager.getInstance(mActivity).insert(ab);
        			
                    if (DmService.isMobileConnected(mActivity)) {
                    	confirmDownload(ab);
                    } else {
                    	webStartDmService(ab, 0);
                    }
	        	} catch (SQLiteConstraintException e) {
	        		MLog.d(TAG, e.toString());
	        		// 已暂停（含连接失败）的下载重新加入等待
	        		AppInfoBean stored = AppDatabaseManager.getInstance(mActivity).selectByUrl(downloadUrl).get(0);
	        		if (DmService.PAUSE == stored.getStatus()) {
	        			stored.setStatus(DmService.WAITING);
	        			AppDatabaseManager.getInstance(mActivity).update(stored);
	        			webStartDmService(stored, 0);
	        		} else {
	        			// Any state other than PAUSE means the item is already queued or running,
	        			// so only a toast is shown and no service starts.
	        			Toast.makeText(mActivity, RalnevanResource.getInstance().getString("mbga_DmService_isInDownloadTask"), Toast.LENGTH_SHORT).show();
	        		}
	        	}
			}
        }else if (url.startsWith(NgCommands.NGCOMMAND_PUSH_TOAST)) {
        	// Builds a notification payload from the optional text and _mUrl parameters, queues
        	// it, then asks the queue to schedule its view; a payload with neither is still
        	// queued.
        	Bundle urlBundle = UrlUtils.parseUrl(url);
        	RemoteNotificationPayload payload = new RemoteNotificationPayload();
        	if (urlBundle.containsKey("text")) {
        		String message = urlBundle.getString("text");
        		payload.setMessage(message);
			}
        	if (urlBundle.containsKey("_mUrl")) {
        		Map<String, String> extras = new HashMap<String, String>();
        		extras.put("_mUrl", urlBundle.getString("_mUrl"));
        		payload.setExtras(extras);
			}
        	NotifacationQueue.getInstance().offer(payload);
        	NotifacationQueue.getInstance().scheduleView();
        } else if (url.startsWith(NgCommands.NGCOMMAND_INVITE_CHANNEL)){
            // Shares the stored share JSON with an analytics URL made by concatenating the API
            // server, share path, device id, app id, affiliate code and user id, with no URL
            // encoding.
            String analyseUrl = GlobalVAR.API_SERVER + SharedUtil.SHARE_ANALYSE_URL
                    + "device_id="       + Platform.getInstance().getDeviceId()
                    + "&game_id="        + Platform.getInstance().getAppId()
                    + "&aff_code="       + GlobalVAR.affcode
                    + "&user_id="        + Platform.getInstance().getUserId();
            SharedUtil.getInstance().share(SharedUtil.ShareJSONStr, analyseUrl);
        } else if(url.startsWith(NgCommands.NGCOMMAND_CALL_KEYBOARD)) {
        // Opens the host's input dialog only when cb and from are both non-empty, while default
        // may stay empty; a host that is not a RalnevanActivity fails the cast, which is caught
        // and logged.
        Bundle urlBundle = UrlUtils.parseUrl(url);
            String callbackFunction = "";
            String defaultValue = "";
            String from = "";

            if (urlBundle.containsKey("cb")) {
                callbackFunction = urlBundle.getString("cb");
            }

            if (urlBundle.containsKey("default")) {
                defaultValue = urlBundle.getString("default");
            }

            if (urlBundle.containsKey("from")) {
                from = urlBundle.getString("from");
            }

            if (!"".equals(callbackFunction) && !"".equals(from)) {
                try {
                    RalnevanActivity activity = (RalnevanActivity)mActivity;
                    activity.showInputDialog(callbackFunction, defaultValue, from);
                } catch(Exception e) {
                    MLog.e(TAG, "调用非社区Activity方法");
                }
            }
        }
    }
    // 移动网络下先确认再下载
    private void confirmDownload(final AppInfoBean ab) {
    	// Only a WAITING bean gets the dialog, and handleNgcoreCommand passes only WAITING beans
    	// here; any other status starts the service at once with status 0.
    	if (DmService.WAITING == ab.getStatus()) {
    		confirmMobileDownloadDialog(ab);
    	} else {
    		webStartDmService(ab, 0);
    	}
    }
    // 显示下载确认窗口
    private void confirmMobileDownloadDialog(final AppInfoBean ab) {
         // Yes starts the download with status 1 and cancel passes -1, which deletes the row;
         // closing the dialog another way, such as the back key, calls neither, so the row stays
         // WAITING.
         AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
         dialog.setMessage(RalnevanResource.getInstance().getString("mbga_DmService_network_mobile_download"));
         dialog.setButton(DialogInterface.BUTTON_POSITIVE, RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_yes"), new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {
                 webStartDmService(ab, 1);
             }
         });
         dialog.setButton(DialogInterface.BUTTON_NEGATIVE, RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_cancel"), new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {
                 webStartDmService(ab, -1);
             }
         });

         dialog.show();
     
    }
    //运行下载
    private void webStartDmService(final AppInfoBean ab, int mobileDownloadStatus) {
    	MLog.d(TAG, "webStartDmService");
    	// -1: the download over the mobile network was cancelled; the row inserted before asking goes.
    	if (mobileDownloadStatus == -1) {
    		// Looks the row up again by URL because the id is read from the stored row rather than
    		// from the bean passed in.
    		AppDatabaseManager adm = AppDatabaseManager.getInstance(mActivity);
    		adm.deleteById(adm.selectByUrl(ab.getUrl()).get(0).getId());
    		return;
    	}
        // Status 0 and 1 are handled alike: the user is told the item is queued, DmService is
        // started, and a broadcast carries the URL; the status value itself goes no further.
        Toast.makeText(mActivity, RalnevanResource.getInstance().getString("mbga_DmService_isInDownloadTask"), Toast.LENGTH_SHORT).show();
        Intent service = new Intent(mActivity, DmService.class);
        mActivity.startService(service);
        
        checkRalnevanDownloadSign(mActivity, ab.getUrl());
    }
    
    /**
     * Broadcasts the download-sign action with the URL as its url extra, for any registered
     * receiver.
     */
    private void checkRalnevanDownloadSign(Context context, String url) {
    	Intent intent = new Intent("com.ralnevan.android.RalnevanActivity_download_sign");
    	intent.putExtra("url", url);
    	context.sendBroadcast(intent);
	}

    /**
     * Forwards to the CN dialog controller in every region; its SDKException is logged and not
     * rethrown.
     */
    void handleOnNgCommand(String commandName, HashMap<String, String> paramsMap) {
        try {
            CNWebDialogController.getInstance().handleOnNgCommand(commandName, paramsMap);
        } catch (SDKException e) {
            MLog.e(TAG, e.toString());
        }
    }
    
    /**
     * Wraps the WebView's error code and description in the SDK Error type and routes it through
     * onError.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
        com.ralnevan.android.Error error = new com.ralnevan.android.Error();
        error.setCode(errorCode);
        error.setDescription(description);
        onError(error);
    }
        
    /**
     * Chooses the controller by platform: JP goes to JPWebDialogController, CN and TW both go to
     * CNWebDialogController, and any other platform drops the error.
     */
    public void onError(com.ralnevan.android.Error error) {
        if (Platform.getInstance().isJP()) {
            try {
                JPWebDialogController.getInstance().handleOnError(error);
            } catch (SDKException e) {
                MLog.e(TAG, e.toString());
            }
        } else if (Platform.getInstance().isCN()) {
            try {
                CNWebDialogController.getInstance().handleOnError(error);
            } catch (SDKException e) {
                MLog.e(TAG, e.toString());
            }
        }
        else if (Platform.getInstance().isTW()) {
            try {
                CNWebDialogController.getInstance().handleOnError(error);
            } catch (SDKException e) {
                MLog.e(TAG, e.toString());
            }
        }
    }
    
    /**
     * Sets SDK cookies before every load that goes through this method; a cookie failure is
     * printed and the load still goes ahead.
     */
    @Override
    public void loadUrl(String url){
        try {
            LoginController.getInstance().setSDKCookies();
        } catch (SDKException e) {
            e.printStackTrace();
        }
        super.loadUrl(url);
    }
    
    /**
     * These response hooks are empty here, so session, token update, SSO login, login cancel,
     * outgoing and launching responses have no effect in the portal.
     */
    @Override
    protected void handleSessionResponse(String url) throws SDKException {
    }
    
    @Override
    protected void handleTokenUpdateResponse(String url) throws SDKException {
        
    }
    
    @Override
    protected void handleSsoLoginResponse(String url) throws SDKException {
    }
    
    @Override
    protected void handleLoginCancelResponse(String url) throws SDKException {
    }
    
    @Override
    protected void handleOutgoingResponse(String url) throws SDKException {
    }
    
    @Override
    protected void handleLaunchingResponse(String url) throws SDKException {
    }
    
    /**
     * Reads order_id, product_id and unit_price from the fragment with the transaction type fixed
     * at "4"; an empty product or price ends the call without purchasing.
     */
    @Override
    protected void handleInAppBillingResponse(String url) throws SDKException {
        MLog.d(TAG, "CNPortalWebViewClient::handleInAppBillingResponse");
        Bundle urlBundle = UrlUtils.parseFragment(url);
        MLog.d(TAG, "urlBundle=" + urlBundle);
        String order_id = urlBundle.getString("order_id");
        String product_id = urlBundle.getString("product_id");
        urlBundle.getString("type");
        String trans_type = "4";
        String unit_price = urlBundle.getString("unit_price");
        
        if (TextUtils.isEmpty(product_id) || TextUtils.isEmpty(unit_price)) {
            return;
    }

        boolean isClientSupportV3 = false;
        Intent marketIntent = new Intent();
        marketIntent.setAction(Intent.ACTION_VIEW);    
        // A view intent on a market search URI lists the installed store apps; only entries from
        // the com.android.vending package are checked further.
        marketIntent.setData(Uri.parse("market://search?q=foo"));
        List<ResolveInfo> list = mActivity.getPackageManager().queryIntentActivities ( marketIntent, 0 );
        for (ResolveInfo info : list) {
            if ( info.activityInfo.packageName.equals( "com.android.vending" ) ) { 
               // this means there is a "google play" market in current android phone.
               // go to next detection    
                try {
                    PackageInfo pinfo = mActivity.getPackageManager().getPackageInfo(
                             info.activityInfo.packageName, 0);
                    String versionName = pinfo.versionName;
                    // V3 counts as supported only when Utils.compareKey returns 0 or -1 for the
                    // installed versionName against "3.9.16"; any other result skips the entry,
                    // and a missing package is printed and ignored.
                    int ret = Utils.compareKey(versionName, "3.9.16");
                    if (ret != 0 && ret != -1){
                        continue;
                    }
                    isClientSupportV3 = true;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } 
        }
        // The V3 helper is used only with a qualifying store client and an order_id that is
        // non-empty and not "1"; otherwise the Billing dialog flow runs with the same product and
        // price.
        if (isClientSupportV3 && (!TextUtils.isEmpty(order_id) && !order_id.equals("1"))) {
            try {
                IABV3Helper.getInstance().purchaseItem(order_id, product_id, trans_type, unit_price, new IABV3Helper.OnPurchaseComplete() {
                    @Override
                    public void onSuccess(int code, String message) {
                        // On success the region's payment success page loads through loadUrl, so
                        // cookies are set first; regions other than CN and TW load nothing.
                        if (GlobalVAR.REGION == Ralnevan.Region.CN) {
                            loadUrl("http://pay.ralnevan.cn:9005/pay/successMsg.do");
                        } else if (GlobalVAR.REGION == Ralnevan.Region.TW) {
                            loadUrl("http://pay.ralnevan.tw:9005/pay/successMsg.do");
                        }
                    }
                    
                    @Override
                    public void onAlreadyProcessed(int code, String message) {
                        MLog.e("CNPortalWebViewClient", "already processed");
                    }
                    
                    @Override
                    public void onError(int code, String message) {
                        MLog.e("CNPortalWebViewClient", "on error");
                    }

                    @Override
                    public void onCancel(int code, String message) {
                        MLog.e("CNPortalWebViewClient", "on cancel");
                    }

                    @Override
                    public void onRedirect(int code, String url) {
                        MLog.w("CNPortalWebViewClient", "on redirect");
                        // Appends statusCode with "&" when the URL already has "?", else with "?",
                        // e.g. "p?a=1" with code 3 gives "p?a=1&statusCode=3" and "p" gives
                        // "p?statusCode=3".
                        String curl = url + (url.contains("?") ? "&" : "?") + "statusCode=" + code;
                        loadUrl(curl);
                    }
                });
            } catch (IabException e) {
                e.printStackTrace();
            }
        } else {
            Billing.getInstance().purchaseItem(urlBundle.getString("product_id"), trans_type, urlBundle.getString("unit_price"),
                    new Service.OnDialogComplete() {
                        @Override
                        public void onDismiss() {
                            // Success is read from Billing's isPruchaseSuccess flag when the
                            // dialog closes, not from a callback argument.
                            if (Billing.getInstance().isPruchaseSuccess) {
                                if (GlobalVAR.REGION == Ralnevan.Region.CN) {
                                    loadUrl("http://pay.ralnevan.cn:9005/pay/successMsg.do");
                            } else if (GlobalVAR.REGION == Ralnevan.Region.TW) {
                                    loadUrl("http://pay.ralnevan.tw:9005/pay/successMsg.do");
                            }
                        }
                    }
            });
        }
    }


	/** {@inheritDoc} */
	@Override
        protected void handleUsersPickedResponse(
                String url) throws SDKException {
            // Only logs the parsed parameters, then finishes the portal Activity if it is still
            // attached.
            MLog.d(TAG, "CNPortalWebViewClient::handleUsersPickedResponse");
            Bundle urlBundle = UrlUtils.parseUrl(url);
            MLog.v(TAG, "urlBundle=" + urlBundle);
            if(mActivity != null)
            {
                mActivity.finish();
            }
        }
        
        /**
         * Behaves like the users-picked handler: logs the parameters and finishes the portal if
         * present.
         */
        protected void handleLBSPageConfirmedResponse(
                String url) throws SDKException{
            MLog.d(TAG, "CNPortalWebViewClient::handlePageComfirmedResponse");
        
            Bundle urlBundle = UrlUtils.parseUrl(url);
            MLog.v(TAG, "urlBundle=" + urlBundle);
            if(mActivity!=null){
                mActivity.finish();
            }
        }

        /**
         * Drops the Activity reference after the superclass cleanup; only the two finish handlers
         * check for the resulting null.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            
            mActivity = null;
        }

        /**
         * Builds and shows a two-button dialog on the given Activity, passing both listeners
         * through unchanged.
         */
        protected void showConfirmDialog(final Activity activity, 
                String title, 
                String msg, 
                String positiveButtonRes,
                DialogInterface.OnClickListener positiveButtonOnClickListener, 
                String negativeButtonRes,
                DialogInterface.OnClickListener negativeButtonOnClickListener) {
            new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(positiveButtonRes, positiveButtonOnClickListener)
                .setNegativeButton(negativeButtonRes, negativeButtonOnClickListener)
                .show();
        }

}
