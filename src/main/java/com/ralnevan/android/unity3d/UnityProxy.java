/*
 * Turns one-string calls from the Unity game into Ralnevan SDK requests, and turns each SDK result
 * into a string message for Unity. A typical call pulls its values out of the argument with
 * getSubString, split or fixed index offsets, builds SDK inputs such as PagingOption, field arrays
 * or billing items, and hands an anonymous callback to the SDK. That callback later serializes the
 * result, as JSON or as a hand-assembled brace string, and sends it under one of the method-name
 * constants. Calls that open views or start activities are moved to the main looper, a new
 * HandlerThread or runOnUiThread; the rest run on the caller's thread. The only static field that
 * is not a constant is locationHandler. Field selection goes through CntUserFieldNum with
 * EncUserField and CntLeaderboardFieldNum with EncLeaderboardField, and each count call must run
 * before its fill call on the same string.
 */
package com.ralnevan.android.unity3d;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.ralnevan.mobagexpromotion.ActivityStorage;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.bank.Inventory;
import com.ralnevan.android.bank.ItemData;
import com.ralnevan.android.cn.localnotification.RalnevanLocalNotification;
import com.ralnevan.android.cn.localnotification.RalnevanLocalNotificationManager;
import com.ralnevan.android.cn.widget.CNBalanceButton;
import com.ralnevan.android.notification.MenuBarController;
import com.ralnevan.android.social.Feed;
import com.ralnevan.android.social.LBSUser;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.cn.Feeds;
import com.ralnevan.android.social.cn.LBS;
import com.ralnevan.android.social.common.Appdata;
import com.ralnevan.android.social.common.Auth;
import com.ralnevan.android.social.common.Blacklist;
import com.ralnevan.android.social.common.Leaderboard;
import com.ralnevan.android.social.common.LeaderboardResponse;
import com.ralnevan.android.social.common.LeaderboardTopScore;
import com.ralnevan.android.social.common.People;
import com.ralnevan.android.social.common.Profanity;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.social.common.RemoteNotificationResponse;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static bridge between the Unity game and the Ralnevan SDK. Unity calls these static methods with
 * one string argument, and every result goes back through UnityPlayer.UnitySendMessage to the
 * GameObject named by kRALNEVAN_CALLBACK. Most inputs are ad-hoc "key::value" strings cut apart by
 * index arithmetic, not parsed as JSON, so key names, key order and separators are part of the
 * contract with the Unity side.
 */
public class UnityProxy extends Activity {

    /**
     * Every UnitySendMessage in this class targets this GameObject name, and each constant below
     * names a method on it, so renaming a constant's value or the Unity method on only one side
     * stops delivery of that callback.
     */
    private static final String kRALNEVAN_CALLBACK = "RalnevanCallback";
    private static final String kRALNEVAN_LOGIN_OK = "addLoginListenerComp";
    private static final String kRALNEVAN_LOGIN_REQ = "addLoginListenerRequied";
    private static final String kRALNEVAN_LOGIN_NG = "addLoginListenerError";
    private static final String kRALNEVAN_LOGIN_Cancel = "addLoginListenerCancel";
    /**
     * Sent by openUserProfile when its web view dialog is dismissed.
     */
    private static final String kRALNEVAN_DLGCMP = "DialogComplete";
    private static final String kRALNEVAN_DASHBOARD_CLOSE = "OnDashBoardComplete";

    // CreateTransaction  
    private static final String kRALNEVAN_TRNSDLG_OK = "TransactionWithDialogCompleteSuccess";
    /**
     * Sent by CreateTransaction and ContinueTransaction when the user cancels; the payload text
     * names which of the two was cancelled.
     */
    private static final String kRALNEVAN_TRNSDLG_DIS = "TransactionWithDialogCompleteCancel";
    private static final String kRALNEVAN_TRNSDLG_NG = "TransactionWithDialogCompleteError";

    /**
     * Shared by the cancel, get, pending, open and close transaction calls, both for real results
     * and for the serialization failure text.
     */
    private static final String kRALNEVAN_TRNS_OK = "TransactionCompleteSuccess";
    private static final String kRALNEVAN_TRNS_NG = "TransactionCompleteError";

    // getItem
    private static final String kRALNEVAN_GETITEM_OK = "GetItemCompleteSuccess";
    private static final String kRALNEVAN_GETITEM_NG = "GetItemCompleteError";

    /**
     * The picked payload lists friend ids, each followed by a comma; the dismiss and invite
     * payloads are empty strings.
     */
    private static final String kRALNEVAN_FPICK_PICK = "OnFriendPickerCompletePicked";
    private static final String kRALNEVAN_FPICK_DIS = "OnFriendPickerCompleteDismiss";
    private static final String kRALNEVAN_FPICK_INV = "OnFriendPickerCompleteInvite";
    
    private static final String kRALNEVAN_LOGOUT_OK = "LogoutComp";
    private static final String kRALNEVAN_LOGOUT_CANCEL = "LogoutCancel";
    
    /**
     * Sent synchronously by GetMarketCode, which has no error counterpart.
     */
    private static final String kRALNEVAN_GETMARKETCODE = "GetMarketCode";
    
    private static final String kRALNEVAN_GETLOCATION_OK = "OnGetLocationCompleteSuccess";
    private static final String kRALNEVAN_GETLOCATION_NG = "OnGetLocationCompleteError";
    private static final String kRALNEVAN_UPDATELOCATION_OK = "OnUpdateLBSCompleteSuccess";
    private static final String kRALNEVAN_UPDATELOCATION_NG = "OnUpdateLBSCompleteError";
    private static final String kRALNEVAN_GETNEARBYUSERS_OK = "OnGetNearbyUsersCompleteSuccess";
    private static final String kRALNEVAN_GETNEARBYUSERS_NG = "OnGetNearbyUsersCompleteError";
    private static final String kRALNEVAN_GETNEARBYFRIENDS_OK = "OnGetNearbyFriendsCompleteSuccess";
    private static final String kRALNEVAN_GETNEARBYFRIENDS_NG = "OnGetNearbyFriendsCompleteError";
    
    //Social API
    private static final String kRALNEVAN_GETUSR_OK = "OnGetUserCompleteSuccess";
    private static final String kRALNEVAN_GETUSR_NG = "OnGetUserCompleteError";
    /**
     * Also used by GetFriends and GetFriendsWithGame, so the Unity handler cannot tell from the
     * method name which of the three calls produced a user list.
     */
    private static final String kRALNEVAN_GETUSRS_OK = "OnGetUsersCompleteSuccess";
    private static final String kRALNEVAN_GETUSRS_NG = "OnGetUsersCompleteError";
    private static final String kRALNEVAN_GETENTRIES_OK = "OnGetEntriesCompleteSuccess";
    private static final String kRALNEVAN_GETENTRIES_NG = "OnGetEntriesCompleteError";
    private static final String kRALNEVAN_UPENTRIES_OK = "OnUpdateEntriesCompleteSuccess";
    private static final String kRALNEVAN_UPENTRIES_NG = "OnUpdateEntriesCompleteError";
    private static final String kRALNEVAN_DELENTRIES_OK = "OnDeleteEntriesCompleteSuccess";
    private static final String kRALNEVAN_DELENTRIES_NG = "OnDeleteEntriesCompleteError";
    
    // Authorize Token
    private static final String kRALNEVAN_AUTH_OK = "AuthorizeTokenSuccess";
    private static final String kRALNEVAN_AUTH_NG = "AuthorizeTokenError";
    
    private static final String kRALNEVAN_BLKLIST_OK = "OnCheckBlacklistCompleteSuccess";
    private static final String kRALNEVAN_BLKLIST_NG = "OnCheckBlacklistCompleteError";
    
    private static final String kRALNEVAN_PROFA_OK = "OnCheckProfanityCompleteSuccess";
    private static final String kRALNEVAN_PROFA_NG = "OnCheckProfanityCompleteError";
    
    private static final String kRALNEVAN_TEXTDATA_UPDATEENTRIES_OK = "OnTextDataUpdateEntriesCompleteSuccess";
    private static final String kRALNEVAN_TEXTDATA_UPDATEENTRIES_NG = "OnTextDataUpdateEntriesCompleteError";
    private static final String kRALNEVAN_TEXTDATA_GETENTRIES_OK = "OnTextDataGetEntriesCompleteSuccess";
    private static final String kRALNEVAN_TEXTDATA_GETENTRIES_NG = "OnTextDataGetEntriesCompleteError";
    private static final String kRALNEVAN_TEXTDATA_CREATEENTRIES_OK = "OnTextDataCreateEntriesCompleteSuccess";
    private static final String kRALNEVAN_TEXTDATA_CREATEENTRIES_NG = "OnTextDataCreateEntriesCompleteError";
    
    private static final String kRALNEVAN_BALANCE_OK = "OnGetBalanceCompleteSuccess";
    private static final String kRALNEVAN_BALANCE_NG = "OnGetBalanceCompleteError";
    /**
     * Sent by openUserProfile when its web view dialog has loaded, which is a different Unity
     * method from the DialogComplete name sent on dismissal.
     */
    private static final String kRALNEVAN_DIALOG = "OnDialogComplete";
    
    private static final String kRALNEVAN_SETMENUTOOLBARVISIBILITY_OK = "OnSetMenuToolBarVisibilityCompleteSuccess";
    private static final String kRALNEVAN_SETMENUTOOLBARVISIBILITY_NG = "OnSetMenuToolBarVisibilityCompleteError";
    
    // Leaderboard
    private static final String kRALNEVAN_GETLEADERBOARD_OK = "OnGetLeaderBoardCompleteSuccess";
    private static final String kRALNEVAN_GETLEADERBOARD_NG = "OnGetLeaderBoardCompleteError";
    private static final String kRALNEVAN_GETLEADERBOARDS_OK = "OnGetLeaderBoardsCompleteSuccess";
    private static final String kRALNEVAN_GETLEADERBOARDS_NG = "OnGetLeaderBoardsCompleteError";
    private static final String kRALNEVAN_GETALLLEADERBOARDS_OK = "OnGetAllLeaderBoardsCompleteSuccess";
    private static final String kRALNEVAN_GETALLLEADERBOARDS_NG = "OnGetAllLeaderBoardsCompleteError";
    
    private static final String kRALNEVAN_GETTOPSCORESLIST_OK = "OnGetTopScorelistCompleteSuccess";
    private static final String kRALNEVAN_GETTOPSCORESLIST_NG = "OnGetTopScorelistCompleteError";
    private static final String kRALNEVAN_GETFRIENDSSCORESLIST_OK = "OnGetFriendScorelistCompleteSuccess";
    private static final String kRALNEVAN_GETFRIENDSSCORESLIST_NG = "OnGetFriendScorelistCompleteError";
    

    private static final String kRALNEVAN_GETSCORE_OK = "OnGetScoreCompleteSuccess";
    private static final String kRALNEVAN_GETSCORE_NG = "OnGetScoreCompleteError";
    private static final String kRALNEVAN_UPDATECURRENTUSERSCORE_OK = "OnUpdateUserScoreCompleteSuccess";
    private static final String kRALNEVAN_UPDATECURRENTUSERSCORE_NG = "OnUpdateUserScoreCompleteError";
    private static final String kRALNEVAN_DELETECURRENTUSERSCORE_OK = "OnDeleteUserScoreCompleteSuccess";
    private static final String kRALNEVAN_DELETECURRENTUSERSCORE_NG = "OnDeleteUserScoreCompleteError";
    
    private static final String kRALNEVAN_SEND_OK = "OnPushSendCompleteSuccess";
    private static final String kRALNEVAN_SEND_NG = "OnPushSendCompleteError";
    
    private static final String kRALNEVAN_SETREMOTENOTIFICATIONSENABLED_OK = "OnPushSetEnableCompleteSuccess";
    private static final String kRALNEVAN_SETREMOTENOTIFICATIONSENABLED_NG = "OnPushSetEnableCompleteError";
    private static final String kRALNEVAN_GETREMOTENOTIFICATIONSENABLED_OK = "OnPushGetEnableCompleteSuccess";
    private static final String kRALNEVAN_GETREMOTENOTIFICATIONSENABLED_NG = "OnPushGetEnableCompleteError";
    
    /**
     * Sent from the push listener that Initialization installs, carrying the received payload as a
     * JSON object string.
     */
    private static final String kRALNEVAN_REMOTENOTIFICATIONLISTENER = "OnPushHandleReceivedComplete";
    
    private static final String kRALNEVAN_OPENACTIVITYFEEDSWITHOUTUI_OK = "OnOpenActivityFeedsCompleteSuccess";
    private static final String kRALNEVAN_OPENACTIVITYFEEDSWITHOUTUI_NG = "OnOpenActivityFeedsCompleteError";
    
    private static final String kRALNEVAN_GETMOBAGEVENDORID_OK = "OnGetRalnevanVendorIdComplete";
    
    /**
     * Log tag for the error logging in this class; the local notification methods log under their
     * own method names instead.
     */
    private static final String TAG = "RalnevanUnitySocialMethod";
    
    /**
     * Namespace value written into the JSON request that getBalanceDispatch hands to the native
     * layer.
     */
    private static final String CLASENAMESPACE = "Bank.Cn.Balance";
    
    /**
     * This Handler is bound to the Looper of the thread that first initializes the class, and
     * Android requires that thread to have one. Each message installs the LBS listener and asks
     * for the location, which reaches Unity through UnityProxyLocationListener. A dismiss result
     * of 0 of the location setting screen is reported as a location error.
     */
    private static Handler locationHandler = new Handler() {
        // The message content is never read; getLocation sends an empty Message only to move this
        // work onto the handler's own thread, away from the caller.
        public void handleMessage(Message msg) {
            // A new dismiss listener is installed on each message, before the location request is
            // started below.
            CNSetViewActivity.setLbsListener(new CNSetViewActivity.CNSetViewActivityListener() {
                public void onDismiss(int result) {
                    // A nonzero dismiss result sends nothing from here; whatever location outcome
                    // follows is reported by UnityProxyLocationListener.
                    if(0 == result) {
                        UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETLOCATION_NG, new com.ralnevan.android.Error(com.ralnevan.android.Error.UNKNOWN_ERROR, "Get location failed!").toJson().toString());
                    }
                }
            });
            LBS.getLocation(new UnityProxyLocationListener());
        }
    };
    
    /**
     * The argument is ignored. This registers the SDK tick and installs the push listener that
     * hands each received push to Unity.
     */
    public static void Initialization(String aString){
        Ralnevan.registerTick();
        // A received push reaches Unity with its payload, and shows in the status bar as well.
        RemoteNotification.setListener(new RemoteNotification.RemoteNotificationListener() {
            public void handleReceive(Context context, Intent intent) {
                // The payload goes to Unity before the status bar notification is shown, so Unity
                // has already received it even if displaying the notification throws.
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_REMOTENOTIFICATIONLISTENER, RemoteNotification.extractPayloadFromIntent(intent).toJsonObject().toString());
                RemoteNotification.displayStatusBarNotification(context, intent);
            }
        });
    }
    
    public static void tick(){
        
    }
    
    // Login callbacks
    public static void LoginProxyLoginComplete(String aString){
        // The string is forwarded exactly as received; UnitySDKListener supplies it from the event
        // object's toString.
        UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_LOGIN_OK, aString);
    }

    public static void LoginProxyLoginRequired(){
        // Carries no data, so the Unity handler receives an empty string.
        UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_LOGIN_REQ, "");
    }
    
    public static void LoginProxyLoginError(com.ralnevan.android.Error aErr){
        // Uses the error's toString, whereas most SDK error callbacks in this class send toJson,
        // so the Unity login error handler receives a different text form from the other error
        // handlers.
        UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_LOGIN_NG, aErr.toString());
    }
    
    public static void LoginProxyLoginCancel(){
        // Like the login-required callback, this sends an empty payload.
        UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_LOGIN_Cancel, "");
    }
    
    public static void onDashboardClose(){
        UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_DASHBOARD_CLOSE, "");
    }
    
    public static void LoginListener()
    {
        // Registration is posted to the main looper, so it happens after this method returns and
        // on the UI thread; each call posts one more registration with a new UnitySDKListener.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Ralnevan.addListener(new UnityProxy.UnitySDKListener());
            }
        });
    }
    
    public static void LoginStatus(){
        // No callback is passed and nothing is sent to Unity from this method itself.
        Ralnevan.checkLoginStatus();
    }
    
    public static void GetCurrentUser(String jsonStr){  
        // Stays null when the argument names no known user field, and null is then what
        // People.getCurrentUser receives.
        User.Field[] reqFields = null;
        // Counting first sizes the array that EncUserField fills; both scan the whole argument for
        // the same twelve names.
        int fieldNum = CntUserFieldNum( jsonStr );
        
        if( fieldNum > 0 ) {
            reqFields = EncUserField( jsonStr, fieldNum );
        }
        
        People.getCurrentUser(reqFields, new People.OnGetUserComplete() {
            
            @Override
            public void onSuccess(User user) {
                // One user is sent as its JSON text, under the single-user method names that
                // GetUser also uses.
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETUSR_OK, user.toJson().toString() );
            }
            
            @Override
            public void onError(com.ralnevan.android.Error error) {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETUSR_NG, error.toJson().toString());
            }
        });
    }
    
    public static void GetUser(String jsonStr){
        // The id runs from just after userId:: to the next comma or closing brace: {userId::42}
        // gives 42, and an absent key gives an empty id that is still passed to the SDK.
        String userId = getSubString( jsonStr, "userId::" );
        User.Field[] reqFields = null;
        int fieldNum = CntUserFieldNum( jsonStr );
        
        if( fieldNum > 0 ) {
            reqFields = EncUserField( jsonStr, fieldNum );
        }
        
        People.getUser(userId, reqFields, new People.OnGetUserComplete() {
            
            @Override
            public void onSuccess(User user) {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETUSR_OK, user.toJson().toString() );
            }
            
            @Override
            public void onError(com.ralnevan.android.Error error) {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETUSR_NG, error.toJson().toString());
            }
        });
    }
    
    public static void GetUsers(String jsonStr){
        ArrayList<String> user = new ArrayList<String>();

        // The ids are read as a braced list after the key: for {userId::{a,b},...} start becomes
        // 9, which points at the inner opening brace, end is the closing brace at 13, and
        // substring(10, 13) gives a,b, split into a and b.
        int start = jsonStr.indexOf("userId::");
        int end = -1;
        if( -1 != start ) {
            // 8 is the length of userId::.
            start += 8;
            end = jsonStr.indexOf('}', start);
            if( -1 != end ) {
                // start+1 skips the list's opening brace; without the key or a closing brace after
                // it, the list stays empty and is passed empty.
                String[] strAry = jsonStr.substring(start+1, end).split(",");
                for( int i = 0; i < strAry.length ; i++ ) {
                    user.add(strAry[i]);
                }
            }
        }
        User.Field[] reqFields = null;
        int fieldNum = CntUserFieldNum( jsonStr );
        
        if( fieldNum > 0 ) {
            reqFields = EncUserField( jsonStr, fieldNum );
        }
        
       People.getUsers(user, reqFields, new People.OnGetUsersComplete() {
           
           @Override
           public void onSuccess(ArrayList<User> responses, PagingResult pagingResult) {
               // The result is hand-built, not JSON:
               // {{Users::u1,u2},{start::S}{count::C}{total::T}} with each user as its JSON text.
               // Two users at start 0, count 2, total 5 end in {start::0}{count::2}{total::5}},
               // and an empty list gives {{Users::},{start::... with no user text.
               String val = new String("{");
               val += "{Users::";
               for( int i = 0; i < responses.size(); i++ ) {
                   val += responses.get( i ).toJson().toString();
                   // Breaking on the last element keeps a trailing comma off the user list.
                   if( i + 1 == responses.size() ) {
                       break;
                   }
                   val += ",";
               }
               val += "}";
               val += ",";
               val += "{start::";
               val += pagingResult.start;
               val += "}";
               val += "{count::";
               val += pagingResult.count;
               val += "}";
               val += "{total::";
               val += pagingResult.total;
               val += "}";
               val += "}";
               UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETUSRS_OK, val );
           }
           
           @Override
           public void onError(com.ralnevan.android.Error error) {
               UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETUSRS_NG, error.toJson().toString());
           }
       });
    }
    
    public static void GetFriends(String jsonStr){
        PagingOption pagingOption = new PagingOption();
        String userId = getSubString( jsonStr, "userId::" );
        // The paging values are read like userId, each up to the next comma or closing brace.
        String OpStart = getSubString( jsonStr, "OptStart::" );
        String OpCount = getSubString( jsonStr, "OptCount::" );
        
        // start is parsed before count, so a bad or missing OptStart leaves both at PagingOption's
        // defaults, while a bad OptCount keeps the start already parsed. A missing key yields an
        // empty string, which parseInt rejects; the failure is logged and the request still goes
        // out.
        try {
            pagingOption.start =Integer.parseInt(OpStart);
            pagingOption.count = Integer.parseInt(OpCount);
        } catch (NumberFormatException e) {
            MLog.e(TAG, e.toString());
        }
        
        User.Field[] reqFields = null;
        int fieldNum = CntUserFieldNum( jsonStr );
        
        if( fieldNum > 0 ) {
            reqFields = EncUserField( jsonStr, fieldNum );
        }
        
        // Results come back in the same brace format as GetUsers and under the same method names.
        People.getFriends(userId, reqFields, pagingOption, new People.OnGetUsersComplete() {
            
            @Override
            public void onSuccess(ArrayList<User> responses, PagingResult pagingResult) {
                String val = new String("{");
                val += "{Users::";
                for( int i = 0; i < responses.size(); i++ ) {
                    val += responses.get( i ).toJson().toString();
                    if( i + 1 == responses.size() ) {
                        break;
                    }
                    val += ",";
                }
                val += "}";
                val += ",";
                val += "{start::";
                val += pagingResult.start;
                val += "}";
                val += "{count::";
                val += pagingResult.count;
                val += "}";
                val += "{total::";
                val += pagingResult.total;
                val += "}";
                val += "}";
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETUSRS_OK, val );
            }
            
            @Override
            public void onError(com.ralnevan.android.Error error) {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETUSRS_NG, error.toJson().toString());
            }
        });
    }
    
    public static void GetFriendsWithGame(String jsonStr){
        PagingOption pagingOption = new PagingOption();
        String userId = getSubString( jsonStr, "userId::" );
        String OpStart = getSubString( jsonStr, "OptStart::" );
        String OpCount = getSubString( jsonStr, "OptCount::" );
        
        try {
            // Same paging parse as GetFriends: the first failing number ends the assignments, and
            // the exception is logged, not rethrown.
            pagingOption.start =Integer.parseInt(OpStart);
            pagingOption.count = Integer.parseInt(OpCount);
        } catch (NumberFormatException e) {
            MLog.e(TAG, e.toString());
        }
        
        User.Field[] reqFields = null;
        int fieldNum = CntUserFieldNum( jsonStr );
        
        if( fieldNum > 0 ) {
            reqFields = EncUserField( jsonStr, fieldNum );
        }
        
        // Result handling is identical to GetFriends; only the SDK call differs.
        People.getFriendsWithGame(userId, reqFields, pagingOption, new People.OnGetUsersComplete() {
            
            @Override
            public void onSuccess(ArrayList<User> responses, PagingResult pagingResult) {
                String val = new String("{");
                val += "{Users::";
                for( int i = 0; i < responses.size(); i++ ) {
                    val += responses.get( i ).toJson().toString();
                    if( i + 1 == responses.size() ) {
                        break;
                    }
                    val += ",";
                }
                val += "}";
                val += ",";
                val += "{start::";
                val += pagingResult.start;
                val += "}";
                val += "{count::";
                val += pagingResult.count;
                val += "}";
                val += "{total::";
                val += pagingResult.total;
                val += "}";
                val += "}";
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETUSRS_OK, val );
            }
            
            @Override
            public void onError(com.ralnevan.android.Error error) {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETUSRS_NG, error.toJson().toString());
            }
        });
    }
    
    public static void GetEntries(String jsonStr){
        ArrayList<String> keys = new ArrayList<String>();
        // Expects a braced, comma-separated key list with no quotes: {a,b,c} splits into {a, b and
        // c}, then the first piece loses its leading brace and the last its trailing one.
        String[] strAry = jsonStr.split(",");
        for( int i = 0;i< strAry.length;i++) {
        	if(i == 0){
        		// A single key must lose both braces from its one piece: {a} has length 3, so
        		// substring(1, 2) gives a.
        		keys.add(strAry[i].substring(1, strAry.length == 1 ? strAry[i].length() - 1 : strAry[i].length()));
        	}else if(i+1 == strAry.length){
        		keys.add(strAry[i].substring(0, strAry[i].length()-1));
        	}else {
        		// Middle pieces are kept as they are, so a space after a comma stays part of the
        		// key.
        		keys.add(strAry[i]);
        	}
        }
        
        Appdata.getEntries(keys, new Appdata.OnGetEntriesComplete() {
            
            @Override
            public void onSuccess(java.util.HashMap<String, String> response) {
               Log.e(TAG, "response size:" + response.size());
               // The SDK map is copied key by key into a JSON object, so Unity receives
               // {key:value,...} as JSON text.
               JSONObject json = new JSONObject();
               try{
                   Iterator<String> ite = response.keySet().iterator();
                   while(ite.hasNext()){
                       Object key = ite.next();
                       json.put(key.toString(), response.get(key));
                   }

               } catch(Exception e) {
                   // A failed put is only logged; the keys copied before it are still sent under
                   // the success name.
                   Log.e(TAG, "json serialize error:", e);
               }
               UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETENTRIES_OK, json.toString());
            }
            
            @Override
            public void onError(com.ralnevan.android.Error error) {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETENTRIES_NG, error.toJson().toString());
            }
        });
    }
    
    public static void UpdateEntries(String jsonStr){
        HashMap<String, String> entries = new HashMap<String, String>();
        // This call uses a different format from the others: one braced list of key:value pairs
        // with single colons. {hp:10,mp:3} becomes hp=10 and mp=3, and a repeated key overwrites
        // the earlier value in the map.
        String[] strAry = jsonStr.substring(1, jsonStr.length()-1).split(",");
        for( int i = 0; i< strAry.length;i++) {
            // Only the text before the first colon and the text between the first and second
            // colons are kept, so a:b:c stores b under a; a pair with no colon makes tmp[1] throw
            // ArrayIndexOutOfBoundsException before any request is made.
            String[] tmp = strAry[i].split(":");
            entries.put(tmp[0], tmp[1]);
            Log.e(TAG, "updated entry key: " + tmp[0] + "and value: " + tmp[1]);
        }
        
        Appdata.updateEntries(entries, new Appdata.OnUpdateEntriesComplete() {
            
            @Override
            public void onSuccess(ArrayList<String> response) {
                // Returned keys are joined with commas; a null list still sends an empty string
                // under the success name.
                String returnStr = "";
                if (response != null){
                    for( int i = 0;i< response.size();i++) {
                        returnStr += response.get(i);
                        if( i + 1 == response.size() ) {
                            break;
                        } else {
                            returnStr += ",";
                        }
                    }
                }
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_UPENTRIES_OK, returnStr);
            }
            
            @Override
            public void onError(com.ralnevan.android.Error error) {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_UPENTRIES_NG, error.toJson().toString());
            }
        });
    }
    
    public static void DeleteEntries(String jsonStr){
        ArrayList<String> keys = new ArrayList<String>();
        // The key list is parsed exactly as in GetEntries.
        String[] strAry = jsonStr.split(",");
        for( int i = 0;i< strAry.length;i++) {
        	if(i == 0){
        		keys.add(strAry[i].substring(1, strAry.length == 1 ? strAry[i].length() - 1 : strAry[i].length()));
        	}else if(i+1 == strAry.length){
        		keys.add(strAry[i].substring(0, strAry[i].length()-1));
        	}else {
        		keys.add(strAry[i]);
        	}
        }
        
        Appdata.deleteEntries(keys, new Appdata.OnDeleteEntriesComplete() {

            @Override
            public void onSuccess(ArrayList<String> response) {
            	// Unlike UpdateEntries, a null response sends nothing, so Unity gets no delete
            	// callback in that case.
            	if(response != null){
            		String returnStr = "";
	                for( int i = 0;i< response.size();i++) {
	                    returnStr += response.get(i);
	                    if( i + 1 == response.size() ) {
	                        break;
	                    } else {
	                        returnStr += ",";
	                    }
	                }
	                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_DELENTRIES_OK, returnStr);
            	}
            }

            @Override
            public void onError(com.ralnevan.android.Error error) {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_DELENTRIES_NG, error.toJson().toString());
            }
        });
    }
    
    public static void AuthorizeToken(String appId) {
    	// The argument is used whole as the id, and the success string is forwarded to Unity
    	// unchanged.
    	Auth.authorizeToken(appId, new Auth.OnAuthorizeTokenComplete() {

            @Override
            public void onSuccess(String response) {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_AUTH_OK, response);
            }

            @Override
            public void onError(com.ralnevan.android.Error error) {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_AUTH_NG, error.toJson().toString());
            }
        });
    }
    
    public static void CheckBlacklist(String jsonStr){
        PagingOption pagingOption = new PagingOption();
        String userId = getSubString( jsonStr, "userId::" );
        // Both ids are read with getSubString, so a missing key gives an empty id rather than an
        // error.
        String targetUserId = getSubString( jsonStr, "targetUserId::" );
        String OpStart = getSubString( jsonStr, "OptStart::" );
        String OpCount = getSubString( jsonStr, "OptCount::" );
        
        try {
            // Paging is parsed with the same partial-assignment behavior as GetFriends.
            pagingOption.start =Integer.parseInt(OpStart);
            pagingOption.count = Integer.parseInt(OpCount);
        } catch (NumberFormatException e) {
            MLog.e(TAG, e.toString());
        }
        
        Blacklist.checkBlacklist(userId, targetUserId, pagingOption,new Blacklist.OnCheckBlacklistComplete() {

            @Override
            public void onSuccess(ArrayList<String> response, PagingResult pagingResult) {
                // The id list gets its own braces only when it is non-empty. ["a","b"] gives
                // "{{a,b},{start::…}{count::…}{total::…}}", while an empty list gives
                // "{,{start::…".
                String val = new String("{");
                for( int i = 0; i < response.size(); i++ ) {
                    if( 0 == i ) {
                        val += "{";
                    }
                    val += response.get( i );
                    if( i + 1 == response.size() ) {
                        val += "}";
                        break;
                    }
                    val += ",";
                }
                val += ",";
                val += "{start::";
                val += pagingResult.start;
                val += "}";
                val += "{count::";
                val += pagingResult.count;
                val += "}";
                val += "{total::";
                val += pagingResult.total;
                val += "}";
                val += "}";
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_BLKLIST_OK, val );
            }

            @Override
            public void onError(com.ralnevan.android.Error error) {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_BLKLIST_NG, error.toJson().toString());
            }
        });
    }
    
    public static void CheckProfanity(String text){
        Profanity.checkProfanity(text, new Profanity.OnCheckProfanityComplete() {
            
            @Override
            public void onSuccess(boolean response) {
                // Booleans go out as upper-case TRUE or FALSE here, whereas
                // getRemoteNotificationsEnabled sends lower-case true or false.
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_PROFA_OK, response?"TRUE":"FALSE");
            }
            
            @Override
            public void onError(com.ralnevan.android.Error error) {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_PROFA_NG, error.toJson().toString());
            }
        });
    }
    
    public static void CreateTransaction(String jsonStr){
        // One billing item is built from the argument. Values are cut by position, so the keys
        // must appear in the order id, name, price, description, imageUrl, quantity, Comment, each
        // value ending one separator character before the next key.
        ArrayList<Debit.BillingItem> billingItems = new ArrayList<Debit.BillingItem>();
        Debit.BillingItem billingItem = new Debit.BillingItem();
        ItemData item = new ItemData();
        String strVal = "no comment";
        
        // Worked input:
        // {id::sku1,name::Gem,price::100,description::Pack,imageUrl::u,quantity::2},{Comment::hi}.
        // Here idx is 1 and nameIdx is 10.
        int idx = jsonStr.indexOf("id::");
        int nameIdx = jsonStr.indexOf("name::");
        int priceIdx = jsonStr.indexOf("price::");
        int descIdx = jsonStr.indexOf("description::");
        int urlIdx = jsonStr.indexOf("imageUrl::");
        int qaIdx = jsonStr.indexOf("quantity::");
        int comIdx = jsonStr.indexOf("Comment::");
        
        if( -1 != idx ) {
            // 4 is the length of id::, and nameIdx - 1 drops the comma before name::, so the
            // worked input gives substring(5, 9), which is sku1.
            strVal = jsonStr.substring(idx+4, nameIdx - 1);
            item.setId(strVal);
        }
        
        if( -1 != nameIdx ) {
            // The offsets 6, 7, 13 and 10 below are the lengths of name::, price::, description::,
            // and imageUrl:: or quantity::.
            strVal = jsonStr.substring(nameIdx + 6, priceIdx - 1);
            item.setName(strVal);
        }
        
        if( -1 != priceIdx ) {
            strVal = jsonStr.substring(priceIdx + 7, descIdx - 1);
            // A non-numeric price throws NumberFormatException to the caller before the SDK is
            // reached; quantity is parsed the same way.
            item.setPrice(Integer.parseInt(strVal));
        }
        
        if( -1 != descIdx ) {
            strVal = jsonStr.substring(descIdx + 13, urlIdx - 1);
            item.setDescription(strVal);
        }
        
        if( -1 != urlIdx ) {
            strVal = jsonStr.substring(urlIdx + 10, qaIdx - 1);
            item.setImageUrl(strVal);
        }
        
        if( -1 != qaIdx ) {
            // comIdx - 3 drops the three characters between the quantity value and Comment::,
            // which are },{ in the worked input, leaving 2.
            strVal = jsonStr.substring(qaIdx + 10, comIdx - 3);
            billingItem.setQuantity(Integer.parseInt(strVal));
        }
        
        billingItem.setItem(item);
        billingItems.add(billingItem);
        
        if( -1 != comIdx ) {
            // The final character, the closing brace, is dropped, giving hi for the worked input.
            strVal = jsonStr.substring(comIdx + 9, jsonStr.length()-1);
        }
        
        // strVal is passed as the transaction comment; success, error and cancel each go to their
        // own dialog method name.
        Debit.createTransaction(billingItems, strVal, new Debit.OnProcessTransactionWithDialogComplete () {
            
            @Override
            public void onSuccess(Debit.Transaction response) {
                // The transaction is serialized as {id, items:[{quantity, item:{id, name, price,
                // description, imageUrl}}], comment, state, published, updated}; the other
                // transaction calls below build the same shape.
                try{
                    JSONObject jItem = new JSONObject();
                    JSONObject jBillingItem = new JSONObject();
                    JSONArray jItems = new JSONArray();
                    JSONObject json = new JSONObject();
                    Iterator<Debit.BillingItem> ite = response.getItems().iterator();
                    while (ite.hasNext()) {
                        Debit.BillingItem BillItem = ite.next();
                        jItem = new JSONObject();
                        jBillingItem = new JSONObject();
                        jItem.put("id", BillItem.getItem().getId());
                        jItem.put("name", BillItem.getItem().getName());
                        jItem.put("price", BillItem.getItem().getPrice());
                        jItem.put("description", BillItem.getItem().getDescription());
                        jItem.put("imageUrl", BillItem.getItem().getImageUrl());
                        jBillingItem.put("quantity", BillItem.getQuantity());
                        jBillingItem.put("item", jItem);
                        jBillingItem.put("item", jItem);
                        jItems.put(jBillingItem);
                    }
                    json.put("id", response.getId());
                    json.put("items", jItems);
                    json.put("comment", response.getComment());
                    json.put("state", response.getState());
                    json.put("published", response.getPublished());
                    json.put("updated", response.getUpdated());

                    UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_TRNSDLG_OK, json.toString());
                } catch(Exception e) {
                    Log.e(TAG, "json serialize error:", e);
                    UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_TRNSDLG_OK,"json serialize error:");
                }
            }
            
            @Override
            public void onError(com.ralnevan.android.Error error) {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_TRNSDLG_NG, error.toJson().toString());
                
            }
            
            @Override
            public void onCancel() {
                // The cancel payload is a fixed text naming CreateTransaction.
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_TRNSDLG_DIS, "CreateTransaction cancel");
                
            }
        });
    }
    
    public static void ContinueTransaction(String aString){
        // The argument goes to the SDK unchanged; results use the same dialog method names and
        // JSON shape as CreateTransaction, and only the cancel text differs.
        Debit.continueTransaction(aString, new Debit.OnProcessTransactionWithDialogComplete () {
            
            @Override
            public void onSuccess(Debit.Transaction response) {
                try{
                    JSONObject jItem = new JSONObject();
                    JSONObject jBillingItem = new JSONObject();
                    JSONArray jItems = new JSONArray();
                    JSONObject json = new JSONObject();
                    Iterator<Debit.BillingItem> ite = response.getItems().iterator();
                    while (ite.hasNext()) {
                        Debit.BillingItem BillItem = ite.next();
                        jItem = new JSONObject();
                        jBillingItem = new JSONObject();
                        jItem.put("id", BillItem.getItem().getId());
                        jItem.put("name", BillItem.getItem().getName());
                        jItem.put("price", BillItem.getItem().getPrice());
                        jItem.put("description", BillItem.getItem().getDescription());
                        jItem.put("imageUrl", BillItem.getItem().getImageUrl());
                        jBillingItem.put("quantity", BillItem.getQuantity());
                        jBillingItem.put("item", jItem);
                        jBillingItem.put("item", jItem);
                        jItems.put(jBillingItem);
                    }
                    json.put("id", response.getId());
                    json.put("items", jItems);
                    json.put("comment", response.getComment());
                    json.put("state", response.getState());
                    json.put("published", response.getPublished());
                    json.put("updated", response.getUpdated());

                    UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_TRNSDLG_OK, json.toString());
                } catch(Exception e) {
                    Log.e(TAG, "json serialize error:", e);
                    UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_TRNSDLG_OK,"json serialize error:");
                }
            }
            
            @Override
            public void onError(com.ralnevan.android.Error error) {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_TRNSDLG_NG, error.toJson().toString());
                
            }
            
            @Override
            public void onCancel() {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_TRNSDLG_DIS, "ContinueTransaction cancel");
                
            }
        });

    }
    
    public static void CancelTransaction(String aString){
        // This listener has just success and error, reported under the plain transaction names
        // rather than the dialog ones; the argument is passed unchanged.
        Debit.cancelTransaction(aString, new Debit.OnProcessTransactionComplete () {
            
            @Override
            public void onSuccess(Debit.Transaction response) {
                try{
                    JSONObject jItem = new JSONObject();
                    JSONObject jBillingItem = new JSONObject();
                    JSONArray jItems = new JSONArray();
                    JSONObject json = new JSONObject();
                    Iterator<Debit.BillingItem> ite = response.getItems().iterator();
                    while (ite.hasNext()) {
                        Debit.BillingItem BillItem = ite.next();
                        jItem = new JSONObject();
                        jBillingItem = new JSONObject();
                        jItem.put("id", BillItem.getItem().getId());
                        jItem.put("name", BillItem.getItem().getName());
                        jItem.put("price", BillItem.getItem().getPrice());
                        jItem.put("description", BillItem.getItem().getDescription());
                        jItem.put("imageUrl", BillItem.getItem().getImageUrl());
                        jBillingItem.put("quantity", BillItem.getQuantity());
                        jBillingItem.put("item", jItem);
                        jBillingItem.put("item", jItem);
                        jItems.put(jBillingItem);
                    }
                    json.put("id", response.getId());
                    json.put("items", jItems);
                    json.put("comment", response.getComment());
                    json.put("state", response.getState());
                    json.put("published", response.getPublished());
                    json.put("updated", response.getUpdated());

                    UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_TRNS_OK, json.toString());
                } catch(Exception e) {
                    Log.e(TAG, "json serialize error:", e);
                    UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_TRNS_OK,"json serialize error:");
                }
            }
            
            @Override
            public void onError(com.ralnevan.android.Error error) {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_TRNS_NG, error.toJson().toString());
                
            }
        });

    }
    
    public static void GetTransaction(String aString){
        // Same serialization and method names as CancelTransaction; the argument goes to
        // Debit.getTransaction unchanged.
        Debit.getTransaction(aString, new Debit.OnProcessTransactionComplete () {
            
            @Override
            public void onSuccess(Debit.Transaction response) {
                try{
                    JSONObject jItem = new JSONObject();
                    JSONObject jBillingItem = new JSONObject();
                    JSONArray jItems = new JSONArray();
                    JSONObject json = new JSONObject();
                    Iterator<Debit.BillingItem> ite = response.getItems().iterator();
                    while (ite.hasNext()) {
                        Debit.BillingItem BillItem = ite.next();
                        jItem = new JSONObject();
                        jBillingItem = new JSONObject();
                        jItem.put("id", BillItem.getItem().getId());
                        jItem.put("name", BillItem.getItem().getName());
                        jItem.put("price", BillItem.getItem().getPrice());
                        jItem.put("description", BillItem.getItem().getDescription());
                        jItem.put("imageUrl", BillItem.getItem().getImageUrl());
                        jBillingItem.put("quantity", BillItem.getQuantity());
                        jBillingItem.put("item", jItem);
                        jBillingItem.put("item", jItem);
                        jItems.put(jBillingItem);
                    }
                    json.put("id", response.getId());
                    json.put("items", jItems);
                    json.put("comment", response.getComment());
                    json.put("state", response.getState());
                    json.put("published", response.getPublished());
                    json.put("updated", response.getUpdated());

                    UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_TRNS_OK, json.toString());
                } catch(Exception e) {
                    Log.e(TAG, "json serialize error:", e);
                    UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_TRNS_OK,"json serialize error:");
                }
            }
            
            @Override
            public void onError(com.ralnevan.android.Error error) {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_TRNS_NG, error.toJson().toString());
                
            }
        });

    }
    
    public static void GetPendingTransaction(){
        // Takes no argument; each onSuccess call serializes one Transaction in the standard shape
        // and sends it under the plain transaction name.
        Debit.getPendingTransactions(new Debit.OnProcessTransactionComplete () {
            
            @Override
            public void onSuccess(Debit.Transaction response) {
                try{
                    JSONObject jItem = new JSONObject();
                    JSONObject jBillingItem = new JSONObject();
                    JSONArray jItems = new JSONArray();
                    JSONObject json = new JSONObject();
                    Iterator<Debit.BillingItem> ite = response.getItems().iterator();
                    while (ite.hasNext()) {
                        Debit.BillingItem BillItem = ite.next();
                        jItem = new JSONObject();
                        jBillingItem = new JSONObject();
                        jItem.put("id", BillItem.getItem().getId());
                        jItem.put("name", BillItem.getItem().getName());
                        jItem.put("price", BillItem.getItem().getPrice());
                        jItem.put("description", BillItem.getItem().getDescription());
                        jItem.put("imageUrl", BillItem.getItem().getImageUrl());
                        jBillingItem.put("quantity", BillItem.getQuantity());
                        jBillingItem.put("item", jItem);
                        jBillingItem.put("item", jItem);
                        jItems.put(jBillingItem);
                    }
                    json.put("id", response.getId());
                    json.put("items", jItems);
                    json.put("comment", response.getComment());
                    json.put("state", response.getState());
                    json.put("published", response.getPublished());
                    json.put("updated", response.getUpdated());

                    UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_TRNS_OK, json.toString());
                } catch(Exception e) {
                    Log.e(TAG, "json serialize error:", e);
                    UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_TRNS_OK,"json serialize error:");
                }
            }
            
            @Override
            public void onError(com.ralnevan.android.Error error) {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_TRNS_NG, error.toJson().toString());
                
            }
        });
    }
    
    public static void OpenTransaction(String aString){
        // Same serialization and method names as CancelTransaction, with the argument passed to
        // Debit.openTransaction unchanged.
        Debit.openTransaction(aString, new Debit.OnProcessTransactionComplete () {
            
            @Override
            public void onSuccess(Debit.Transaction response) {
                try{
                    JSONObject jItem = new JSONObject();
                    JSONObject jBillingItem = new JSONObject();
                    JSONArray jItems = new JSONArray();
                    JSONObject json = new JSONObject();
                    Iterator<Debit.BillingItem> ite = response.getItems().iterator();
                    while (ite.hasNext()) {
                        Debit.BillingItem BillItem = ite.next();
                        jItem = new JSONObject();
                        jBillingItem = new JSONObject();
                        jItem.put("id", BillItem.getItem().getId());
                        jItem.put("name", BillItem.getItem().getName());
                        jItem.put("price", BillItem.getItem().getPrice());
                        jItem.put("description", BillItem.getItem().getDescription());
                        jItem.put("imageUrl", BillItem.getItem().getImageUrl());
                        jBillingItem.put("quantity", BillItem.getQuantity());
                        jBillingItem.put("item", jItem);
                        jBillingItem.put("item", jItem);
                        jItems.put(jBillingItem);
                    }
                    json.put("id", response.getId());
                    json.put("items", jItems);
                    json.put("comment", response.getComment());
                    json.put("state", response.getState());
                    json.put("published", response.getPublished());
                    json.put("updated", response.getUpdated());

                    UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_TRNS_OK, json.toString());
                } catch(Exception e) {
                    Log.e(TAG, "json serialize error:", e);
                    UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_TRNS_OK,"json serialize error:");
                }
            }
            
            @Override
            public void onError(com.ralnevan.android.Error error) {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_TRNS_NG, error.toJson().toString());
                
            }
        });
    }
    
    public static void CloseTransaction(String aString){
        // Same serialization and method names as CancelTransaction, with the argument passed to
        // Debit.closeTransaction unchanged.
        Debit.closeTransaction(aString, new Debit.OnProcessTransactionComplete () {
            
            @Override
            public void onSuccess(Debit.Transaction response) {
                try{
                    JSONObject jItem = new JSONObject();
                    JSONObject jBillingItem = new JSONObject();
                    JSONArray jItems = new JSONArray();
                    JSONObject json = new JSONObject();
                    Iterator<Debit.BillingItem> ite = response.getItems().iterator();
                    while (ite.hasNext()) {
                        Debit.BillingItem BillItem = ite.next();
                        jItem = new JSONObject();
                        jBillingItem = new JSONObject();
                        jItem.put("id", BillItem.getItem().getId());
                        jItem.put("name", BillItem.getItem().getName());
                        jItem.put("price", BillItem.getItem().getPrice());
                        jItem.put("description", BillItem.getItem().getDescription());
                        jItem.put("imageUrl", BillItem.getItem().getImageUrl());
                        jBillingItem.put("quantity", BillItem.getQuantity());
                        jBillingItem.put("item", jItem);
                        jBillingItem.put("item", jItem);
                        jItems.put(jBillingItem);
                    }
                    json.put("id", response.getId());
                    json.put("items", jItems);
                    json.put("comment", response.getComment());
                    json.put("state", response.getState());
                    json.put("published", response.getPublished());
                    json.put("updated", response.getUpdated());

                    UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_TRNS_OK, json.toString());
                } catch(Exception e) {
                    Log.e(TAG, "json serialize error:", e);
                    UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_TRNS_OK,"json serialize error:");
                }
            }
            
            @Override
            public void onError(com.ralnevan.android.Error error) {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_TRNS_NG, error.toJson().toString());
                
            }
        });
    }
    
    public static void GetItem(String aString){
        // The success payload is the item alone as {id, name, price, description, imageUrl}; a
        // serialization failure is reported under the success name with a fixed text, as in the
        // transaction calls.
        Inventory.getItem(aString, new Inventory.OnGetItemComplete () {
            
            @Override
            public void onSuccess(ItemData response) {
                try{
                    JSONObject json = new JSONObject();
                    json.put("id", response.getId());
                    json.put("name", response.getName());
                    json.put("price", response.getPrice());
                    json.put("description", response.getDescription());
                    json.put("imageUrl", response.getImageUrl());

                    UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETITEM_OK, json.toString());
                } catch(Exception e) {
                    Log.e(TAG, "json serialize error:", e);
                    UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETITEM_OK,"json serialize error:");
                }
            }
            
            @Override
            public void onError(com.ralnevan.android.Error error) {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETITEM_NG, error.toJson().toString());
                
            }
        });
    }
    
    public static void LaunchPortalApp(){
        // launch the portal app via Intent on a worker thread
        HandlerThread LaunchPortalAppThreadHandler = new HandlerThread("LaunchPortalAppThread");
        // start has to come first: HandlerThread.getLooper returns null for a thread that is not
        // alive, and for a started thread it blocks until the looper is prepared.
        LaunchPortalAppThreadHandler.start();
        new Handler(LaunchPortalAppThreadHandler.getLooper()).post(new Runnable() {

            @Override
            public void run() {
                // The current activity serves as the context and must be available when the
                // runnable runs on the worker thread.
                Context context = Ralnevan.getCurrentActivity();
                PackageManager packageManager = context.getPackageManager();
                Intent intent = new Intent("com.ralnevan.action.PORTAL");
                // The portal action is resolved first because startActivity with an intent that no
                // activity handles throws ActivityNotFoundException; when nothing resolves, the
                // method does nothing and Unity is not told.
                List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                boolean isPortalActive = list.size() > 0;
                if (isPortalActive) {
                    context.startActivity(intent);
                }
            }
            
        });
    }
    
    public static void showBankUi() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                // When the Debit instance is null the posted runnable does nothing, and Unity
                // receives no message either way.
                if(null != Debit.getInstance()){
                    Debit.getInstance().showUI(Ralnevan.getCurrentActivity());
                }
            }
            
        });
    }
    
    public static void openFriendPicker(final String aStr){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FriendPicker.getInstance().show(Ralnevan.getCurrentActivity(), aStr, new FriendPicker.OnFriendPickerListener() {
                    
                    @Override
                    public void onPicked(String[] friends) {
                        // Every id gets a trailing comma, including the last: a and b give a,b,
                        // and an empty pick gives an empty string.
                        String strTmp="";
                        
                        for (String temp : friends) {
                            strTmp = strTmp + temp + ",";
                        }
                        UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_FPICK_PICK, strTmp);
                        
                    }
                    
                    @Override
                    public void onInvite() {
                        UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_FPICK_INV, "");
                        
                    }
                    
                    @Override
                    public void onDismiss() {
                        UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_FPICK_DIS, "");
                        
                    }
                });
            }
        });
    }
    
    public static void openDocument(String Id) {
        // Id is parsed on the calling thread, so a non-numeric value throws there and nothing is
        // posted. 1 opens the agreement, 2 the contact page, and any other number, such as 0 or 3,
        // the legal document.
        switch(Integer.parseInt(Id)) {
        case 1:
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    RalnevanView.getInstance().openDocument(Ralnevan.getCurrentActivity(), RalnevanView.RalnevanDocumentType.AGREEMENT);
                }
            });
            break;
        case 2:
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    RalnevanView.getInstance().openDocument(Ralnevan.getCurrentActivity(), RalnevanView.RalnevanDocumentType.CONTACT);
                }
            });
            break;
        default:
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    RalnevanView.getInstance().openDocument(Ralnevan.getCurrentActivity(), RalnevanView.RalnevanDocumentType.LEGAL);
                }
            });
            break;
        }
        
    }
    
    public static void getBalance() {
        getBalanceDispatch(new CNBalanceButton.OnGetBalanceComplete() {
            
            @Override
            public void onSuccess(CNBalanceButton.Balance balance) {
                // The payload is balance,limitation,state: a balance of 120 with a limitation of
                // 500 gives 120,500 followed by a comma and the state text.
                String msgStr = "";
                msgStr += Integer.toString(balance.balance);
                msgStr += ",";
                msgStr += Integer.toString(balance.limitation);
                msgStr += ",";
                msgStr += balance.state;
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_BALANCE_OK, msgStr);
            }
            
            @Override
            public void onError(com.ralnevan.android.Error error) {
                // The error is sent through toString rather than toJson.
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_BALANCE_NG, error.toString());
            }
        });
    }
    
    private static void getBalanceDispatch(CNBalanceButton.OnGetBalanceComplete onComplete) {
        // Store callback to callback registry
        int requestId = CallbackRegistry.getInstance().push(onComplete);
        
        try{
            // Create JSON object
            JSONObject json = new JSONObject();
            // request_id carries, as a string, the integer the registry returned for the callback
            // stored above.
            json.put("request_id", Integer.toString(requestId));
            json.put("namespace", CLASENAMESPACE);
            // method is the enum constant's ordinal, so reordering JNIProxy.SocialAPIs changes the
            // number the native side receives.
            json.put("method", JNIProxy.SocialAPIs.BANK_CN_BALANCE_GET_BALANCE.ordinal());
            
            // Pass JSONString to Native layer to be handled.
            JNIProxy.sendSocialAPIRequest(json.toString());
        } catch (Exception e) {
            // On failure the error is only logged and Unity receives no balance message.
            Log.e(TAG, "json serialize error:", e);
        }
    }
    
    /**
     * userId is final so the posted runnable can capture it, and it reaches the profile view
     * unchanged.
     */
    public static void openUserProfile(final String userId) {
        // Dispatch on a dedicated worker thread with its own looper.
        HandlerThread openUserProfileThreadHandler = new HandlerThread("openUserProfileThreadHandler");
        // Started before getLooper for the reason given in LaunchPortalApp.
        openUserProfileThreadHandler.start();
        
        new Handler(openUserProfileThreadHandler.getLooper()).post(new Runnable() {
            
            @Override
            public void run() {
                RalnevanView.getInstance().openUserProfile(Ralnevan.getCurrentActivity(), userId, new OnDialogWebViewListener() {

                    @Override
                    public void onDismiss() {
                        // Dismissal is reported under DialogComplete and loading under
                        // OnDialogComplete, two different Unity methods.
                        UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_DLGCMP, "WebView dialog dismissed");
                    }

                    @Override
                    public void onLoaded() {
                        UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_DIALOG, "WebView dialog loaded");
                    }
                    
                });
                
            }
        });
    }
    
    public static void Logout(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
             @Override
              public void run() {
                 // Runs on the main looper; the two outcomes send the fixed payloads LogoutSuccess
                 // and LogoutCancel.
                 Ralnevan.logout(new OnLogoutListener() {
                     public void onLogoutComplete() {
                         UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_LOGOUT_OK, "LogoutSuccess");
                     }
                     public void onLogoutCancel() {
                         UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_LOGOUT_CANCEL, "LogoutCancel");
                     }
                });
             }
        });
    }
    
    public static void GetMarketCode(){
        // Answered synchronously on the caller's thread with the SDK value's toString.
        UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETMARKETCODE, Ralnevan.getMarketCode().toString());
    }
    
    public static void setRalnevanToolBarVisibility(String aStr) {
        // The current activity is cast to MenuBarController, so an activity that does not
        // implement it throws ClassCastException here.
        MenuBarController controller=(MenuBarController)ActivityStorage.getInstance().getCurrent();

        // Boolean.parseBoolean accepts true in any letter case, and every other value, null
        // included, hides the toolbar; INVISIBLE keeps the toolbar's layout space, unlike GONE.
        boolean visibility=Boolean.parseBoolean(aStr);
        if(visibility){
            controller.setRalnevanToolbarVisibility(View.VISIBLE);
        }else{
            controller.setRalnevanToolbarVisibility(View.INVISIBLE);
        }
    }
    
    public static void setRalnevanToolBarLocation(String aStr) {
        MenuBarController controller = (MenuBarController)ActivityStorage.getInstance().getCurrent();
        // The location is a number parsed from the whole argument; a non-numeric value throws
        // NumberFormatException to the caller.
        controller.setRalnevanToolbarLocation(Integer.parseInt(aStr));
    }
    
    public static void getLocation() {
        // This only queues work for locationHandler; the location request starts when that
        // handler's looper processes the message.
        locationHandler.sendMessage(new Message());
    }
    
    public static void updateLocation() {
        LBS.updateLocation(new LBS.OnUpdateLocationComplete() {
            public void onError(com.ralnevan.android.Error error) {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_UPDATELOCATION_NG, error.toJson().toString());
            }
            public void onSuccess(ArrayList<String> response) {
                // Ids are joined by commas inside one pair of braces: a and b give {a,b}, and an
                // empty list gives {}.
                String val = "{";
                for(int i = 0; i < response.size(); i++) {
                    val += (i == 0 ? "" : ",") + response.get(i);
                }
                val += "}";
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_UPDATELOCATION_OK, val);
            }
        });
    }
    
    public static void getNearbyUsers(String jsonStr) {
        // Fixed terminators: distance and OptStart each end at the next comma, OptCount at the
        // next closing brace. {distance::1.5,OptStart::0,OptCount::20} gives distance 1.5 from
        // substring(11, 14), start 0 from substring(25, 26) and count 20 from substring(37, 39).
        int startSet = jsonStr.indexOf("distance::");
        int endSet = -1;
        // A missing distance key leaves 0 and missing paging keys leave PagingOption's defaults; a
        // present value that is not a number, or has no terminator after it, throws, as there is
        // no catch here.
        double distance = 0;
        if( -1 != startSet ) {
            // 10 is the length of distance::, and also of OptStart:: and OptCount::.
            startSet += 10;
            endSet = jsonStr.indexOf(',', startSet);
            distance = Double.parseDouble(jsonStr.substring(startSet, endSet));
        }
        PagingOption pagingOption = new PagingOption();
        startSet = jsonStr.indexOf("OptStart::");
        endSet = -1;
        if (-1 != startSet) {
            startSet += 10;
            endSet = jsonStr.indexOf(',', startSet);
            pagingOption.start = Integer.parseInt(jsonStr.substring(startSet, endSet));
        }
        
        startSet = jsonStr.indexOf("OptCount::");
        endSet = -1;
        if (-1 != startSet) {
            startSet += 10;
            endSet = jsonStr.indexOf('}', startSet);
            pagingOption.count = Integer.parseInt(jsonStr.substring(startSet, endSet));
        }
        
        LBS.getNearbyUsers(distance, pagingOption, new LBS.OnGetNearbyUsersComplete() {
            
            public void onSuccess(ArrayList<LBSUser> responses, PagingResult pagingResult) {
                String val = new String("{");
                val += "{Users::";
                for( int i = 0; i < responses.size(); i++ ) {
                    // Users are serialized with toJsonForUnity, inside the same brace format that
                    // GetUsers uses.
                    val += responses.get( i ).toJsonForUnity().toString();
                    if( i + 1 == responses.size() ) {
                        break;
                    }
                    val += ",";
                }
                val += "}";
                val += ",";
                val += "{start::";
                val += pagingResult.start;
                val += "}";
                val += "{count::";
                val += pagingResult.count;
                val += "}";
                val += "{total::";
                val += pagingResult.total;
                val += "}";
                val += "}";
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETNEARBYUSERS_OK, val );
            }
            
            public void onError(com.ralnevan.android.Error error) {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETNEARBYUSERS_NG, error.toJson().toString());
            }
        });
    }
    
    public static void getNearbyFriends(String jsonStr) {
        // Argument format and parsing match getNearbyUsers.
        int startSet = jsonStr.indexOf("distance::");
        int endSet = -1;
        double distance = 0;
        if( -1 != startSet ) {
            startSet += 10;
            endSet = jsonStr.indexOf(',', startSet);
            distance = Double.parseDouble(jsonStr.substring(startSet, endSet));
        }
        PagingOption pagingOption = new PagingOption();
        startSet = jsonStr.indexOf("OptStart::");
        endSet = -1;
        if (-1 != startSet) {
            startSet += 10;
            endSet = jsonStr.indexOf(',', startSet);
            pagingOption.start = Integer.parseInt(jsonStr.substring(startSet, endSet));
        }
        
        startSet = jsonStr.indexOf("OptCount::");
        endSet = -1;
        if (-1 != startSet) {
            startSet += 10;
            endSet = jsonStr.indexOf('}', startSet);
            pagingOption.count = Integer.parseInt(jsonStr.substring(startSet, endSet));
        }
        
        // Same result format as getNearbyUsers, under the nearby-friends method names.
        LBS.getNearbyFriends(distance, pagingOption, new LBS.OnGetNearbyUsersComplete() {
            public void onSuccess(ArrayList<LBSUser> responses, PagingResult pagingResult) {
                String val = new String("{");
                val += "{Users::";
                for( int i = 0; i < responses.size(); i++ ) {
                    val += responses.get( i ).toJsonForUnity().toString();
                    if( i + 1 == responses.size() ) {
                        break;
                    }
                    val += ",";
                }
                val += "}";
                val += ",";
                val += "{start::";
                val += pagingResult.start;
                val += "}";
                val += "{count::";
                val += pagingResult.count;
                val += "}";
                val += "{total::";
                val += pagingResult.total;
                val += "}";
                val += "}";
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETNEARBYFRIENDS_OK, val );
            }
            
            public void onError(com.ralnevan.android.Error error) {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETNEARBYFRIENDS_NG, error.toJson().toString());
            }
        });
    }
    
    public static void setMenubarVisibility(String jsonStr) {
        // Same argument rules as setRalnevanToolBarVisibility, and likewise no result is sent.
        setRalnevanToolBarVisibility(jsonStr);
    }
    
    public static void GetLeaderBoard(String jsonStr) {
        // The id ends at the next comma or brace; the requested fields come from
        // CntLeaderboardFieldNum and EncLeaderboardField, which scan the whole argument, this key
        // and its value included.
        String leaderboardId = getSubString( jsonStr, "leaderboardId::" );
        Leaderboard.Field[] reqFields = null;
        int fieldNum = CntLeaderboardFieldNum( jsonStr );
        
        if( fieldNum > 0 ) {
            reqFields = EncLeaderboardField( jsonStr, fieldNum );
        }
        
        Leaderboard.getLeaderboard(leaderboardId, reqFields, new Leaderboard.OnGetLeaderboardComplete() {
            
            public void onSuccess(com.ralnevan.android.social.common.LeaderboardResponse response) {
                // One leaderboard is sent as a single JSON object built by
                // leaderboardResponsetoJson.
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETLEADERBOARD_OK, leaderboardResponsetoJson(response).toString());
            }
            
            public void onError(com.ralnevan.android.Error error) {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETLEADERBOARD_NG, error.toJson().toString());
            }
        });
    }
    
    public static void GetLeaderBoards(String jsonStr) {
        ArrayList<String> leaderboardIdList = new ArrayList<String>();

        // Same braced-list extraction as GetUsers: 15 is the length of leaderboardId::, and
        // start+1 skips the list's opening brace, so {leaderboardId::{x,y}} gives substring(17,
        // 20), split into x and y.
        int start = jsonStr.indexOf("leaderboardId::");
        int end = -1;
        if( -1 != start ) {
            start += 15;
            end = jsonStr.indexOf('}', start);
            if( -1 != end ) {
                String[] strAry = jsonStr.substring(start+1, end).split(",");
                for( int i = 0; i < strAry.length ; i++ ) {
                    leaderboardIdList.add(strAry[i]);
                }
            }
        }
        
        Leaderboard.Field[] reqFields = null;
        int fieldNum = CntLeaderboardFieldNum( jsonStr );
        
        if( fieldNum > 0 ) {
            reqFields = EncLeaderboardField( jsonStr, fieldNum );
        }
        Leaderboard.getLeaderboards(leaderboardIdList, reqFields, new Leaderboard.OnGetLeaderboardsComplete() {
            
            @Override
            public void onSuccess(ArrayList<LeaderboardResponse> responses) {
                // Leaderboards are joined with commas but not wrapped in a JSON array: two give
                // {...},{...}, and none gives an empty string.
                String val = "";
                for( int i = 0; i < responses.size(); i++ ) {
                    val += leaderboardResponsetoJson(responses.get( i )).toString();
                    if( i + 1 == responses.size() ) {
                        break;
                    }
                    val += ",";
                }
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETLEADERBOARDS_OK, val );
            }
            
            @Override
            public void onError(com.ralnevan.android.Error error) {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETLEADERBOARDS_NG, error.toJson().toString());
            }
        });
    }
    
    public static void GetAllLeaderBoards(String jsonStr) {
        // No id is read; the argument only selects which fields are requested.
        Leaderboard.Field[] reqFields = null;
        int fieldNum = CntLeaderboardFieldNum( jsonStr );
        
        if( fieldNum > 0 ) {
            reqFields = EncLeaderboardField( jsonStr, fieldNum );
        }
        Leaderboard.getAllLeaderboards( reqFields , new Leaderboard.OnGetAllLeaderboardsComplete() {
            
            @Override
            public void onSuccess(ArrayList<LeaderboardResponse> responses) {
                String val = "";
                for( int i = 0; i < responses.size(); i++ ) {
                    val += leaderboardResponsetoJson(responses.get( i )).toString();
                    if( i + 1 == responses.size() ) {
                        break;
                    }
                    val += ",";
                }
                // The joined payload is also written to the log at error level before it is sent.
                Log.e(TAG, val);
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETALLLEADERBOARDS_OK, val );
            }
            
            @Override
            public void onError(com.ralnevan.android.Error error) {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETALLLEADERBOARDS_NG, error.toJson().toString());
            }
        });
    }
    
    public static void GetTopScoresList(String jsonStr) {
        PagingOption pagingOption = new PagingOption();
        String LeaderboardId = getSubString( jsonStr, "leaderboardId::" );
        // Here the paging numbers are parsed with no catch, so a missing OptStart hands parseInt
        // an empty string and the NumberFormatException reaches the caller before any request.
        pagingOption.start = Integer.parseInt(getSubString( jsonStr, "OptStart::" ));
        pagingOption.count = Integer.parseInt(getSubString( jsonStr, "OptCount::" ));
        
        Leaderboard.Field[] reqFields = null;
        int fieldNum = CntLeaderboardFieldNum( jsonStr );
        
        if( fieldNum > 0 ) {
            reqFields = EncLeaderboardField( jsonStr, fieldNum );
        }
        
        Leaderboard.getTopScoresList( LeaderboardId, reqFields, pagingOption, new Leaderboard.OnGetTopScoresListComplete(){

            @Override
            public void onSuccess(ArrayList<LeaderboardTopScore> responses) {
                String val = "";
                for( int i = 0; i < responses.size(); i++ ) {
                    // Each score is {displayValue, userId, rank, value}, joined with commas and
                    // not enclosed in an array.
                    val += leaderboardTopScoretoJson(responses.get( i )).toString();
                    if( i + 1 == responses.size() ) {
                        break;
                    }
                    val += ",";
                }
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETTOPSCORESLIST_OK, val );
            }

            @Override
            public void onError(com.ralnevan.android.Error error) {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETTOPSCORESLIST_NG, error.toJson().toString());
            }
        });
    }
    
    public static void GetFriendsScoresList(String jsonStr) {
        PagingOption pagingOption = new PagingOption();
        String LeaderboardId = getSubString( jsonStr, "leaderboardId::" );
        // Same parsing and failure behavior as GetTopScoresList.
        pagingOption.start = Integer.parseInt(getSubString( jsonStr, "OptStart::" ));
        pagingOption.count = Integer.parseInt(getSubString( jsonStr, "OptCount::" ));
        
        Leaderboard.Field[] reqFields = null;
        int fieldNum = CntLeaderboardFieldNum( jsonStr );
        
        if( fieldNum > 0 ) {
            reqFields = EncLeaderboardField( jsonStr, fieldNum );
        }
        
        Leaderboard.getFriendsScoresList( LeaderboardId, reqFields, pagingOption, new Leaderboard.OnGetFriendsScoresListComplete(){

            @Override
            public void onSuccess(ArrayList<LeaderboardTopScore> responses) {
                String val = "";
                for( int i = 0; i < responses.size(); i++ ) {
                    val += leaderboardTopScoretoJson(responses.get( i )).toString();
                    if( i + 1 == responses.size() ) {
                        break;
                    }
                    val += ",";
                }
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETFRIENDSSCORESLIST_OK, val );
            }

            @Override
            public void onError(com.ralnevan.android.Error error) {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETFRIENDSSCORESLIST_NG, error.toJson().toString());
            }
        });
    }

    public static void SetStartTime(String jsonStr) {
        
        // hour and minute must both be present and numeric, or parseInt throws
        // NumberFormatException to the caller.
        String Strhour = getSubString( jsonStr, "hour::" );
        String Strminute = getSubString( jsonStr, "minute::" );
        int hour = Integer.parseInt(Strhour);
        int minute = Integer.parseInt(Strminute);
        
    }
    
    public static void SetNotification(String jsonStr) {
        
    }
    
    public static void GetScore(String jsonStr) {
        String LeaderboardId = getSubString( jsonStr, "leaderboardId::" );
        String UserId = getSubString( jsonStr, "userId::" );
        
        Leaderboard.Field[] reqFields = null;
        int fieldNum = CntLeaderboardFieldNum( jsonStr );
        
        if( fieldNum > 0 ) {
            reqFields = EncLeaderboardField( jsonStr, fieldNum );
        }
        
        // Success sends one score object built by leaderboardTopScoretoJson.
        Leaderboard.getScore(LeaderboardId, UserId, reqFields, new Leaderboard.OnGetScoreComplete() {
            
            @Override
            public void onSuccess(LeaderboardTopScore response) {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETSCORE_OK, leaderboardTopScoretoJson(response).toString() );
            }
            
            @Override
            public void onError(com.ralnevan.android.Error error) {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETSCORE_NG, error.toJson().toString());
            }
        });
    }
    
    public static void UpdateCurrentUserScore(String jsonStr) {
        String LeaderboardId = getSubString( jsonStr, "leaderboardId::" );
        String value = getSubString( jsonStr, "value::" );
        // The score is parsed as a double: value::12.5 gives 12.5, while a missing key gives an
        // empty string, which makes parseDouble throw before the request.
        double doubleValue = Double.parseDouble(value);
        Leaderboard.updateCurrentUserScore(LeaderboardId, doubleValue, new Leaderboard.OnUpdateCurrentUserScoreComplete() {
            
            @Override
            public void onSuccess(LeaderboardTopScore response) {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_UPDATECURRENTUSERSCORE_OK, leaderboardTopScoretoJson(response).toString() );
            }
            
            @Override
            public void onError(com.ralnevan.android.Error error) {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_UPDATECURRENTUSERSCORE_NG, error.toJson().toString());
            }
        });
    }
    
    public static void DeleteCurrentUserScore(String jsonStr) {
        // The whole argument is the leaderboard id, with no key parsing; success carries an empty
        // payload.
        Leaderboard.deleteCurrentUserScore(jsonStr, new Leaderboard.OnDeleteCurrentUserScoreComplete() {
            
            @Override
            public void onSuccess() {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_DELETECURRENTUSERSCORE_OK, "" );
            }
            
            @Override
            public void onError(com.ralnevan.android.Error error) {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_DELETECURRENTUSERSCORE_NG, error.toJson().toString());
            }
        });
    }
    
    public static void send(String jsonStr) {
        RemoteNotificationPayload remoteNotificationPayload = new RemoteNotificationPayload();
        
        // Every field here except message ends at the next comma or closing brace, so those values
        // cannot contain commas.
        String recipientId = getSubString(jsonStr, "recipientId::");
        String badge = getSubString(jsonStr, "badge::");
        // message is cut with the three-argument getSubString and ends at ,sound::, so it may
        // contain commas but must be followed directly by the sound key.
        String message = getSubString(jsonStr, "message::", ",sound::");
        String sound = getSubString(jsonStr, "sound::");
        String collapseKey = getSubString(jsonStr, "collapseKey::");
        String style = getSubString(jsonStr, "style::");
        String iconUrl = getSubString(jsonStr, "iconUrl::");
        remoteNotificationPayload.setCollapseKey(collapseKey);
        remoteNotificationPayload.setIconUrl(iconUrl);
        remoteNotificationPayload.setMessage(message);
        remoteNotificationPayload.setSound(sound);
        remoteNotificationPayload.setStyle(style);
        remoteNotificationPayload.setBadge(badge);
        
        Map<String, String> dicExtras = new HashMap<String, String>();
        // extras runs from just after extras:: to the next closing brace and holds comma-separated
        // name:value pairs, so extras::lvl:3,mode:pvp} gives lvl=3 and mode=pvp.
        String extrasStr = getSubString(jsonStr, "extras::", "}");
        String[] items = extrasStr.split(",");
        String[] temps;
        for (String item : items) {
            temps = item.split(":");
            // Pairs without a colon are dropped and text after a second colon is lost; with no
            // extras key the string is empty, splits into one empty item, and the map stays empty.
            if (temps.length > 1) {
                dicExtras.put(temps[0], temps[1]);
            }
         }
        remoteNotificationPayload.setExtras(dicExtras);
        
        RemoteNotification.send(recipientId,
                remoteNotificationPayload,
                new RemoteNotification.OnSendComplete() {

                    @Override
                    public void onError(com.ralnevan.android.Error error) {
                        
                        UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_SEND_NG, error.toJson().toString());
                    }

                    @Override
                    public void onSuccess(RemoteNotificationResponse remoteNotificationResponse) {
                        UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_SEND_OK, remoteNotificationResponse.toJsonObject().toString() );
                    }
                });
    }
    
    public static void setRemoteNotificationsEnabled(String jsonStr) {
        // Only the exact lower-case text true enables; True, TRUE or anything else disables.
        boolean isEnabled = (jsonStr.equals("true"))?true:false;
        
        RemoteNotification.setRemoteNotificationsEnabled(
                isEnabled, new RemoteNotification.OnSetRemoteNotificationsEnabledComplete() {

                    @Override
                    public void onError(com.ralnevan.android.Error error) {
                        UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_SETREMOTENOTIFICATIONSENABLED_NG, error.toJson().toString());
                    }

                    @Override
                    public void onSuccess() {
                        UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_SETREMOTENOTIFICATIONSENABLED_OK, "");
                    }
                });
    }
    
    public static void getRemoteNotificationsEnabled() {
        
        RemoteNotification.getRemoteNotificationsEnabled(
                new RemoteNotification.OnGetRemoteNotificationsEnabledComplete() {

                    @Override
                    public void onError(com.ralnevan.android.Error error) {
                        UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETREMOTENOTIFICATIONSENABLED_NG, error.toJson().toString());
                    }

                    @Override
                    public void onSuccess(boolean isEnabled) {
                        // Answers in lower case, unlike the TRUE or FALSE of CheckProfanity.
                        UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETREMOTENOTIFICATIONSENABLED_OK, isEnabled?"true":"false");
                    }
                });
    }
    
    public static void openActivityFeeds(String jsonStr) {
        // Each field here ends at the next comma or closing brace, so a comma inside title or
        // content cuts it short; no result is sent to Unity.
        String title = getSubString(jsonStr, "title::");
        String content = getSubString(jsonStr, "content::");
        String imageUrl = getSubString(jsonStr, "imageUrl::");
        String linkText = getSubString(jsonStr, "linkText::");
        
        Feed feed = new Feed(title, content, imageUrl, linkText);
        Feeds.openActivityFeeds(feed);
    }
    
    public static void openActivityFeedsWithoutUi(String jsonStr) {
        // title and content end at the next key instead, so they may contain commas, but the keys
        // must come in the order title, content, imageUrl.
        String title = getSubString(jsonStr, "title::", ",content::");
        String content = getSubString(jsonStr, "content::", ",imageUrl::");
        String imageUrl = getSubString(jsonStr, "imageUrl::");
        String linkText = getSubString(jsonStr, "linkText::");
        
        final Feed feed = new Feed(title, content, imageUrl, linkText);
        
        Feeds.openActivityFeedsWithoutUi(feed, new Feeds.OnActivityFeedsComplete() {
            
            public void onSuccess() {
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_OPENACTIVITYFEEDSWITHOUTUI_OK, "");
            }
            
            public void onError(com.ralnevan.android.Error error) {
                // The error is sent through toString rather than toJson.
                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_OPENACTIVITYFEEDSWITHOUTUI_NG, error.toString());
            }
        });
    }
    
    public static void getRalnevanVendorId() {
        // This Ralnevan is a different class from the imported com.ralnevan.android.Ralnevan, hence the
        // fully qualified name.
        UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETMOBAGEVENDORID_OK, com.ralnevan.global.android.Ralnevan.getRalnevanVendorId());
    }
    
    public static void setLocalNotificationOnce(String jsonStr) {
        // The strings are read on the calling thread but parsed as numbers inside the UI-thread
        // runnable, so a missing or non-numeric value throws on the UI thread after this method
        // has returned.
        final String requestCode = getSubString( jsonStr, "requestCode::" );
        final String title = getSubString( jsonStr, "title::" );
        final String text = getSubString( jsonStr, "text::" );
        final String hour = getSubString( jsonStr, "hour::" );
        final String minute = getSubString( jsonStr, "minute::" );
        final String IconResourceId = getSubString( jsonStr, "IconResourceId::" );
        // The raw values are logged before anything is scheduled, which shows what was extracted
        // even when parsing later fails.
        Log.e( "setLocalNotificationOnce", new StringBuilder().append(requestCode).append(",{").append(title).append("},{").append(text).append("},{").append(hour).append("},{").append(minute).append("}.").toString());
        
        Ralnevan.getCurrentActivity().runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                RalnevanLocalNotification localNotification = new RalnevanLocalNotification();
                localNotification.setStartTime(Integer.parseInt(hour), Integer.parseInt(minute));
                localNotification.setNotification(title, text);
                // IconResourceId must be numeric; a positive one is the notification's icon.
                if( Integer.parseInt(IconResourceId) <= 0) {
                    localNotification.setNotification(title, text);
                } else {
                    localNotification.setNotification(title, text, Integer.parseInt(IconResourceId));
                }
                // requestCode is the same kind of number that removeLocalNotification takes, so
                // the caller keeps it to remove this notification.
                RalnevanLocalNotificationManager.setOnce(Ralnevan.getCurrentActivity(), Integer.parseInt(requestCode), localNotification);
            }
        });
        
    }
    
    public static void setLocalNotificationRepeatingDayofWeek(String jsonStr) {
        final String requestCode = getSubString( jsonStr, "requestCode::" );
        final String title = getSubString( jsonStr, "title::" );
        final String text = getSubString( jsonStr, "text::" );
        final String hour = getSubString( jsonStr, "hour::" );
        final String minute = getSubString( jsonStr, "minute::" );
        // dayNum is parsed on the UI thread like the other numbers and passed on without a range
        // check here.
        final String dayNum = getSubString( jsonStr, "dayNum::" );
        final String IconResourceId = getSubString( jsonStr, "IconResourceId::" );
        Log.e( "setLocalNotificationOnce", new StringBuilder().append(requestCode).append(",{").append(title).append("},{").append(text).append("},{").append(hour).append("},{").append(minute).append("},{").append(dayNum).append("}.").toString());
        
        Ralnevan.getCurrentActivity().runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                RalnevanLocalNotification localNotification = new RalnevanLocalNotification();
                localNotification.setStartTime(Integer.parseInt(hour), Integer.parseInt(minute));
                localNotification.setNotification(title, text);
                if( Integer.parseInt(IconResourceId) <= 0) {
                    localNotification.setNotification(title, text);
                } else {
                    localNotification.setNotification(title, text, Integer.parseInt(IconResourceId));
                }
                RalnevanLocalNotificationManager.setRepeatingDayOfWeek(Ralnevan.getCurrentActivity(), Integer.parseInt(requestCode), Integer.parseInt(dayNum), localNotification);
            }
        });
    }
    
    public static void setLocalNotificationRepeatingEveryDay(String jsonStr) {
        final String requestCode = getSubString( jsonStr, "requestCode::" );
        final String title = getSubString( jsonStr, "title::" );
        final String text = getSubString( jsonStr, "text::" );
        final String hour = getSubString( jsonStr, "hour::" );
        final String minute = getSubString( jsonStr, "minute::" );
        // dayDelay is parsed on the UI thread and passed as the last argument of
        // setRepeatingEveryDay.
        final String dayDelay = getSubString( jsonStr, "dayDelay::" );
        final String IconResourceId = getSubString( jsonStr, "IconResourceId::" );
        Log.e( "setLocalNotificationOnce", new StringBuilder().append(requestCode).append(",{").append(title).append("},{").append(text).append("},{").append(hour).append("},{").append(minute).append("},{").append(dayDelay).append("}.").toString());
        
        Ralnevan.getCurrentActivity().runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                RalnevanLocalNotification localNotification = new RalnevanLocalNotification();
                localNotification.setStartTime(Integer.parseInt(hour), Integer.parseInt(minute));
                localNotification.setNotification(title, text);
                if( Integer.parseInt(IconResourceId) <= 0) {
                    localNotification.setNotification(title, text);
                } else {
                    localNotification.setNotification(title, text, Integer.parseInt(IconResourceId));
                }
                RalnevanLocalNotificationManager.setRepeatingEveryDay(Ralnevan.getCurrentActivity(), Integer.parseInt(requestCode), localNotification, Integer.parseInt(dayDelay));
            }
        });
    }
    
    public static void removeLocalNotification(String jsonStr) {
        final String requestCode = getSubString( jsonStr, "requestCode::");
        Log.e("removeOneLocalNotification", "requestCode:" + requestCode);

        // Parsing happens inside the runnable, so a non-numeric requestCode throws on the UI
        // thread.
        Ralnevan.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RalnevanLocalNotificationManager.removeLocalNotification(Ralnevan.getCurrentActivity(), Integer.parseInt(requestCode));
            }
        });
    }
    
    public static void removeAllLocalNotification() {
        Ralnevan.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the current activity as context; no result is sent to Unity.
                RalnevanLocalNotificationManager.removeAllNotification(Ralnevan.getCurrentActivity());
            }
        });
    }
    
    /**
     * Returns the text after the first occurrence of subStr up to whichever of the next comma or
     * closing brace comes first. For {hour::9,minute::30}, hour:: gives 9, ending at the comma,
     * and minute:: gives 30, ending at the brace. A missing key, or a key with neither a comma nor
     * a brace after it, gives an empty string.
     */
    private static String getSubString(String mainStr, String subStr) {
        String retStr = "";
        int mStart = mainStr.indexOf(subStr);
        int mEnd = -1;
        if (-1 != mStart) {
            mStart += subStr.length();
            mEnd = mainStr.indexOf(',', mStart);
            if (-1 == mEnd) {
                mEnd = mainStr.indexOf('}', mStart);
                if (-1 != mEnd) {
                    retStr = mainStr.substring(mStart, mEnd);
                }else{
                    retStr = "";
                }
            }
            else{
                // When a closing brace comes before the comma, the brace ends the value, so
                // {a::1},b gives 1.
                if(mEnd > mainStr.indexOf('}', mStart)){
                    mEnd = mainStr.indexOf('}', mStart);
                }
                retStr = mainStr.substring(mStart, mEnd);
            }
        }
        return retStr;
    }
    /**
     * Like the two-argument form, but the value ends at the first occurrence of esubStr after the
     * key, which lets values hold commas and braces; a missing key or end marker gives an empty
     * string.
     */
    private static String getSubString(String mainStr, String mSubstr, String esubStr) {
        String retStr = "";
        int mStart = mainStr.indexOf(mSubstr);
        int mEnd = -1;
        if (-1 != mStart) {
            mStart += mSubstr.length();
            mEnd = mainStr.indexOf(esubStr, mStart);
            if (-1 != mEnd) {
                retStr = mainStr.substring(mStart, mEnd);
            }
        }
        return retStr;
    }
    
    /**
     * A JSONException is only printed, and the object is returned with whatever fields were put
     * before it.
     */
    private static JSONObject leaderboardTopScoretoJson(LeaderboardTopScore score) {
        JSONObject json = new JSONObject();
        try {
            json.put("displayValue", score.getDisplayValue());
            json.put("userId", score.getUserId());
            json.put("rank", score.getRank());
            json.put("value", score.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
    
    /**
     * Copies twelve leaderboard fields, with the same failure handling as
     * leaderboardTopScoretoJson.
     */
    private static JSONObject leaderboardResponsetoJson(LeaderboardResponse leaderboard) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", leaderboard.getId());
            json.put("appId", leaderboard.getAppId());
            json.put("title", leaderboard.getTitle());
            json.put("scoreFormat", leaderboard.getScoreFormat());
            json.put("scorePrecision", leaderboard.getScorePrecision());
            json.put("iconUrl", leaderboard.getIconUrl());
            json.put("allowLowerScore", leaderboard.getAllowLowerScore());
            json.put("reverse", leaderboard.getReverse());
            json.put("archived", leaderboard.getArchived());
            json.put("defaultScore", leaderboard.getDefaultScore());
            json.put("published", leaderboard.getPublished());
            json.put("updated", leaderboard.getUpdated());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
    
    /**
     * Counts how many of sixteen leaderboard field names occur anywhere in the argument, keys and
     * values alike. The count sizes the array EncLeaderboardField fills, so both methods must test
     * the same names; if one changes without the other, the array ends with null slots or
     * overflows.
     */
    public static int CntLeaderboardFieldNum( String jsonStr ) {
        int num = 0;
        
        if( -1 != jsonStr.indexOf("id") ) {
            num++;
        }
        if( -1 != jsonStr.indexOf("appId") ) {
            num++;
        }
        if( -1 != jsonStr.indexOf("title") ) {
            num++;
        }
        if( -1 != jsonStr.indexOf("scoreFormat") ) {
            num++;
        }
        if( -1 != jsonStr.indexOf("scorePrecision") ) {
            num++;
        }
        if( -1 != jsonStr.indexOf("iconUrl") ) {
            num++;
        }
        if( -1 != jsonStr.indexOf("allowLowerScore") ) {
            num++;
        }
        if( -1 != jsonStr.indexOf("reverse") ) {
            num++;
        }
        if( -1 != jsonStr.indexOf("defaultScore") ) {
            num++;
        }
        if( -1 != jsonStr.indexOf("archived") ) {
            num++;
        }
        if( -1 != jsonStr.indexOf("published") ) {
            num++;
        }
        if( -1 != jsonStr.indexOf("updated") ) {
            num++;
        }
        
        if( -1 != jsonStr.indexOf("userId") ) {
            num++;
        }
        if( -1 != jsonStr.indexOf("value") ) {
            num++;
        }
        if( -1 != jsonStr.indexOf("displayValue") ) {
            num++;
        }
        if( -1 != jsonStr.indexOf("rank") ) {
            num++;
        }
        
        return num;
    }
    
    /**
     * Fills the array in this method's test order, not the argument's order: text containing rank
     * and title, with num 2, gives TITLE then RANK.
     */
    public static Leaderboard.Field[] EncLeaderboardField( String jsonStr, int num ) {
        Leaderboard.Field[] temp = new Leaderboard.Field[num];
        int i = 0;

        if( -1 != jsonStr.indexOf("id") ) {
            temp[i] = Leaderboard.Field.ID;
            i++;
        }
        if( -1 != jsonStr.indexOf("appId") ) {
            temp[i] = Leaderboard.Field.APP_ID;
            i++;
        }
        if( -1 != jsonStr.indexOf("title") ) {
            temp[i] = Leaderboard.Field.TITLE;
            i++;
        }
        if( -1 != jsonStr.indexOf("scoreFormat") ) {
            temp[i] = Leaderboard.Field.FORMAT;
            i++;
        }
        if( -1 != jsonStr.indexOf("scorePrecision") ) {
            temp[i] = Leaderboard.Field.PRECISION;
            i++;
        }
        if( -1 != jsonStr.indexOf("iconUrl") ) {
            temp[i] = Leaderboard.Field.ICON_URL;
            i++;
        }
        if( -1 != jsonStr.indexOf("allowLowerScore") ) {
            temp[i] = Leaderboard.Field.ALLOW_LOWER_SCORE;
            i++;
        }
        if( -1 != jsonStr.indexOf("reverse") ) {
            temp[i] = Leaderboard.Field.REVERSE;
            i++;
        }
        if( -1 != jsonStr.indexOf("defaultScore") ) {
            temp[i] = Leaderboard.Field.DEFAULT_SCORE;
            i++;
        }
        if( -1 != jsonStr.indexOf("archived") ) {
            temp[i] = Leaderboard.Field.ARCHIVED;
            i++;
        }
        if( -1 != jsonStr.indexOf("published") ) {
            temp[i] = Leaderboard.Field.PUBLISHED;
            i++;
        }
        if( -1 != jsonStr.indexOf("updated") ) {
            temp[i] = Leaderboard.Field.UPDATED;
            i++;
        }

        if( -1 != jsonStr.indexOf("userId") ) {
            temp[i] = Leaderboard.Field.USER_ID;
            i++;
        }
        if( -1 != jsonStr.indexOf("value") ) {
            temp[i] = Leaderboard.Field.VALUE;
            i++;
        }
        if( -1 != jsonStr.indexOf("displayValue") ) {
            temp[i] = Leaderboard.Field.DISPLAY_VALUE;
            i++;
        }
        if( -1 != jsonStr.indexOf("rank") ) {
            temp[i] = Leaderboard.Field.RANK;
            i++;
        }
        
        return temp;
    }
    
    /**
     * Counts twelve user field names by the same substring test, for EncUserField to fill; the two
     * must keep the same list of names.
     */
    public static int CntUserFieldNum( String jsonStr ) {
        int num = 0;
        
        if( -1 != jsonStr.indexOf("id") ) {
            num++;
        }
        if( -1 != jsonStr.indexOf("displayName") ) {
            num++;
        }
        if( -1 != jsonStr.indexOf("nickname") ) {
            num++;
        }
        if( -1 != jsonStr.indexOf("aboutMe") ) {
            num++;
        }
        if( -1 != jsonStr.indexOf("age") ) {
            num++;
        }
        if( -1 != jsonStr.indexOf("birthday") ) {
            num++;
        }
        if( -1 != jsonStr.indexOf("gender") ) {
            num++;
        }
        if( -1 != jsonStr.indexOf("hasApp") ) {
            num++;
        }
        if( -1 != jsonStr.indexOf("thumbnailUrl") ) {
            num++;
        }
        if( -1 != jsonStr.indexOf("jobType") ) {
            num++;
        }
        if( -1 != jsonStr.indexOf("bloodType") ) {
            num++;
        }
        if( -1 != jsonStr.indexOf("ageRestricted") ) {
            num++;
        }
        
        return num;
    }
    
    /**
     * Fills in test order: text naming displayName and gender, with num 2, gives DISPLAY_NAME then
     * GENDER; num must come from CntUserFieldNum on the same string.
     */
    public static User.Field[] EncUserField( String jsonStr, int num ) {
        User.Field[] temp = new User.Field[num];
        int i = 0;

        if( -1 != jsonStr.indexOf("id") ) {
            temp[i] = User.Field.ID;
            i++;
        }
        if( -1 != jsonStr.indexOf("displayName") ) {
            temp[i] = User.Field.DISPLAY_NAME;
            i++;
        }
        if( -1 != jsonStr.indexOf("nickname") ) {
            temp[i] = User.Field.NICKNAME;
            i++;
        }
        if( -1 != jsonStr.indexOf("aboutMe") ) {
            temp[i] = User.Field.ABOUT_ME;
            i++;
        }
        if( -1 != jsonStr.indexOf("age") ) {
            temp[i] = User.Field.AGE;
            i++;
        }
        if( -1 != jsonStr.indexOf("birthday") ) {
            temp[i] = User.Field.BIRTHDAY;
            i++;
        }
        if( -1 != jsonStr.indexOf("gender") ) {
            temp[i] = User.Field.GENDER;
            i++;
        }
        if( -1 != jsonStr.indexOf("hasApp") ) {
            temp[i] = User.Field.HAS_APP;
            i++;
        }
        if( -1 != jsonStr.indexOf("thumbnailUrl") ) {
            temp[i] = User.Field.THUMBNAIL_URL;
            i++;
        }
        if( -1 != jsonStr.indexOf("jobType") ) {
            temp[i] = User.Field.JOB_TYPE;
            i++;
        }
        if( -1 != jsonStr.indexOf("bloodType") ) {
            temp[i] = User.Field.BLOOD_TYPE;
            i++;
        }
        if( -1 != jsonStr.indexOf("ageRestricted") ) {
            temp[i] = User.Field.AGE_RESTRICTED;
            i++;
        }
        
        return temp;
    }
    
    // Forwards SDK login and dashboard events to the Unity callbacks
    public static class UnitySDKListener implements RalnevanEventListener 
    {
        /**
         * Only these five event codes are forwarded, and any other code is ignored. LOGIN_ERROR
         * events must carry a com.ralnevan.android.Error, or the cast throws.
         */
        public void onEvent(RalnevanEvent aEve){
            if(aEve.getCode() == RalnevanEvent.LOGIN_COMPLETE){
                // The event object must be non-null here, since its toString is what Unity
                // receives.
                LoginProxyLoginComplete(aEve.getObject().toString());
                
            }else if(aEve.getCode() == RalnevanEvent.LOGIN_REQUIRED){
                LoginProxyLoginRequired();
                
            }else if(aEve.getCode() == RalnevanEvent.LOGIN_ERROR){
                LoginProxyLoginError((com.ralnevan.android.Error)(aEve.getObject()));
                
            }else if(aEve.getCode() == RalnevanEvent.LOGIN_CANCEL){
                LoginProxyLoginCancel();
                
            }else if(aEve.getCode() == RalnevanEvent.DASHBOARD_WILL_CLOSE){
                // The dashboard close reaches Unity with an empty payload.
                onDashboardClose();
                
            }
        }
    }
}
