/*
 * Hosts the community portal web view and the native helpers its pages call into. onCreate
 * registers the activity with the SDK's activity stacks, wires the layout, the download-start
 * receiver and the image and upload helpers, then loads the requested page or
 * GlobalVAR.API_SERVER_PATH through CNCommunityWebViewClient. onDestroy undoes these steps and,
 * when the activity is finishing, tells the platform and the web dialog controller. Picture
 * uploads pass through one main-thread handler: the static selectPic reaches the running instance,
 * the crop helper reports the picked picture, the upload helper reports start, success or error,
 * and the result goes back to the page as a JavaScript call. Text input works the same way through
 * showInputDialog and finishInput.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnevan.android.cn.CNCommunityWebViewClient;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.datauploader.DataUploadHelper;
import com.ralnevan.android.cn.datauploader.ImageCropHelper;
import com.ralnevan.android.cn.downloadmanager.DmActivity;
import com.ralnevan.android.cn.nativelogin.activity.ActivityWarehouse;
import com.ralnevan.android.iab.v3.IABV3Helper;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

import org.json.JSONObject;

/**
 * The community portal: a full-screen web view whose pages talk to the SDK through
 * CNCommunityWebViewClient. It opens the page given in the extra EXTRA_URL, gives the pages a
 * native text input and the picture upload, and shows the download manager entry once a page
 * starts a download.
 */
public class RalnevanActivity extends Activity {
    private static final String TAG = "RalnevanActivity";

    /** The page to open. */
    public static final String EXTRA_URL = "url";

    /** Sent by CNCommunityWebViewClient when a page starts a download. */
    public static final String ACTION_DOWNLOAD_SIGN = "com.ralnevan.android.RalnevanActivity_download_sign";

    /** ImageCropHelper's message with the picked picture. */
    private static final int MSG_IMAGE_PICKED = 191;

    /** The running portal, for the static selectPic. */
    private static RalnevanActivity sInstance = null;

    private WebView mWebView;
    private CNCommunityWebViewClient mWebViewClient;
    private View mInputLayout;
    private EditText mInputEdit;
    private View mDownloadButton;
    /**
     * Page function name and tag from the last showInputDialog, used when the input is confirmed.
     */
    private String mInputCallback;
    private String mInputFrom;

    private ImageCropHelper mImageCropHelper;
    private DataUploadHelper mDataUploadHelper;
    /**
     * Parameters of the current upload, kept from pickImage until the next pick and read again by
     * onUploaded for the page callback.
     */
    private Bundle mUploadParams;
    private ProgressDialog mUploadDialog;

    /**
     * Main-looper handler shared by both helpers, so their messages are handled on the UI thread
     * wherever they are posted from.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_IMAGE_PICKED:
                // The crop helper's result starts the upload; a null Uri is dropped in
                // uploadImage.
                uploadImage((Uri) msg.getData().getParcelable("imageUri"));
                break;
            case DataUploadHelper.UPLOAD_START:
                // Indeterminate and not cancelable, so only the success or error message closes
                // it.
                mUploadDialog = ProgressDialog.show(RalnevanActivity.this, null,
                        RalnevanResource.getInstance().getString("mbga_RalnevanActivity_uploading"), true, false);
                break;
            case DataUploadHelper.UPLOAD_SUCCESS:
                dismissUploadDialog();
                // The upload helper's integer "msg" is the id handed to the page.
                onUploaded(msg.getData().getInt("msg"));
                break;
            case DataUploadHelper.UPLOAD_ERROR:
                dismissUploadDialog();
                String text = msg.getData().getString("msg");
                // An error without text falls back to the generic web client error string.
                if (text == null) {
                    text = RalnevanResource.getInstance().getString("mbga_CNWebViewClient_error");
                }
                Toast.makeText(RalnevanActivity.this, text, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }
        }
    };

    private final BroadcastReceiver mDownloadSignReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MLog.d(TAG, "download started:" + intent.getStringExtra("url"));
            // The button is only ever shown here and stays visible for the rest of the activity's
            // life.
            mDownloadButton.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so selectPic can reach this portal while it exists.
        sInstance = this;
        Ralnevan.pushActivity(this);
        ActivityWarehouse.addActivity(this);

        RalnevanResource R = RalnevanResource.getInstance();
        setContentView(R.getLayoutForId("ralnevan"));
        mWebView = (WebView) findViewById(R.getId("web_view"));
        mInputLayout = findViewById(R.getId("ralnevan_input_layout"));
        mInputEdit = (EditText) findViewById(R.getId("ralnevan_input_edit"));
        mDownloadButton = findViewById(R.getId("download_button"));

        mInputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both the IME Done action and a hardware Enter key confirm the input; returning
                // true marks the action as handled.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    finishInput();
                    return true;
                }
                return false;
            }
        });
        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RalnevanActivity.this, DmActivity.class));
            }
        });

        IntentFilter filter = new IntentFilter(ACTION_DOWNLOAD_SIGN);
        // From Android 13 a receiver registered at run time must state whether other apps may send
        // to it; this one takes only broadcasts from inside the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mDownloadSignReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mDownloadSignReceiver, filter);
        }

        mImageCropHelper = new ImageCropHelper(this, mHandler);
        mDataUploadHelper = new DataUploadHelper(mHandler);

        // If the client cannot be created the activity finishes at once with the receiver already
        // registered, which is why onPause and onDestroy check mWebViewClient for null.
        try {
            mWebViewClient = new CNCommunityWebViewClient(mWebView, this);
        } catch (SDKException e) {
            MLog.e(TAG, "cannot open the portal:", e);
            finish();
            return;
        }
        mWebView.setWebViewClient(mWebViewClient);

        String url = getIntent().getStringExtra(EXTRA_URL);
        if (url == null) {
            url = GlobalVAR.API_SERVER_PATH;
        }
        mWebViewClient.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mWebViewClient != null) {
            mWebViewClient.onPause();
        }
        mWebView.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregistered unconditionally, matching the registration onCreate makes before anything
        // there can fail.
        unregisterReceiver(mDownloadSignReceiver);
        // Closes a running upload dialog so it does not outlive the window.
        dismissUploadDialog();
        if (mWebViewClient != null) {
            mWebViewClient.onDestroy();
        }
        mWebView.destroy();
        Ralnevan.popActivity(this);
        ActivityWarehouse.removeActivity(this);
        // Cleared only if it still points here, so a portal created later keeps its reference.
        if (sInstance == this) {
            sInstance = null;
        }
        // isFinishing separates a real close from a destroy for a configuration change, so the
        // listeners hear nothing when the activity is only recreated.
        if (isFinishing()) {
            // The portal was closed: the game and the web dialog listeners (the bank UI waits for
            // this) are told.
            Platform.getInstance().onDashboardClose();
            try {
                WebDialogController.getInstance().handleOnDismiss();
            } catch (SDKException e) {
                MLog.e(TAG, e.toString());
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to both helpers; none is filtered here by request code.
        mImageCropHelper.doActivityResult(requestCode, resultCode, data);
        IABV3Helper.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // With the text input open, Back only closes it and stays on the page.
        if (mInputLayout.getVisibility() == View.VISIBLE) {
            hideInput();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Picks a picture and uploads it with the command's parameters (upload_url and the fields
     * to send). Called for the data-uploader command.
     */
    public static void selectPic(Bundle urlBundle) {
        if (sInstance == null) {
            MLog.w(TAG, "selectPic: the portal is not running");
            return;
        }
        sInstance.pickImage(urlBundle);
    }

    private void pickImage(Bundle urlBundle) {
        // Only the image-only type is handled; any other type is logged and ignored, leaving
        // earlier parameters in place.
        if (!DataUploadHelper.IMAGE_ONLY_TYPE.equals(urlBundle.getString("type"))) {
            MLog.w(TAG, "unsupported upload type:" + urlBundle.getString("type"));
            return;
        }
        mUploadParams = urlBundle;
        mImageCropHelper.getImage(true, 1);
    }

    private void uploadImage(Uri imageUri) {
        if (imageUri == null || mUploadParams == null) {
            MLog.w(TAG, "no picture to upload");
            return;
        }
        Bundle data = mDataUploadHelper.getDataBundle();
        // The helper's bundle is reused between uploads, so it is cleared to keep fields from an
        // earlier upload out of this one.
        data.clear();
        data.putAll(mUploadParams);
        // The picked picture goes as a file path under "image_file", next to the command's own
        // fields.
        data.putString("image_file", mImageCropHelper.getFilePath(imageUri));
        mDataUploadHelper.doDataUpload();
    }

    /**
     * Hands the id of the uploaded picture to the page's callback "cb", or reloads the page when
     * the command named none.
     */
    private void onUploaded(int uniqueId) {
        String callback = mUploadParams != null ? mUploadParams.getString("cb") : null;
        if (callback != null && callback.length() > 0) {
            // For example, cb "onPic" and id 42 load "javascript:onPic(42);".
            mWebView.loadUrl("javascript:" + callback + "(" + uniqueId + ");");
        } else {
            mWebView.reload();
        }
    }

    private void dismissUploadDialog() {
        if (mUploadDialog != null && mUploadDialog.isShowing()) {
            mUploadDialog.dismiss();
        }
        mUploadDialog = null;
    }

    /**
     * Shows the native text input for a page field; the text goes back to the page as
     * callbackFunction(text, from).
     */
    public void showInputDialog(String callbackFunction, String defaultValue, String from) {
        mInputCallback = callbackFunction;
        mInputFrom = from;
        mInputEdit.setText(defaultValue);
        // Moves the cursor to the end of the default text so typing appends to it.
        mInputEdit.setSelection(mInputEdit.getText().length());
        mInputLayout.setVisibility(View.VISIBLE);
        mInputEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mInputEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    private void finishInput() {
        String text = mInputEdit.getText().toString();
        hideInput();
        // JSONObject.quote turns both values into escaped string literals, so text such as He said
        // "hi" reaches the page as "He said \"hi\"" instead of breaking the call.
        mWebView.loadUrl("javascript:" + mInputCallback + "(" + JSONObject.quote(text) + ","
                + JSONObject.quote(mInputFrom) + ");");
    }

    private void hideInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the edit field's window token before the layout is
        // removed.
        imm.hideSoftInputFromWindow(mInputEdit.getWindowToken(), 0);
        mInputLayout.setVisibility(View.GONE);
    }
}
