/*
 * Sends the key-value pairs in a Bundle to a server as a multipart POST on a pooled thread and
 * reports the outcome to a Handler. The caller fills the Bundle from getDataBundle() and then
 * calls doDataUpload(), which posts UPLOAD_START before the request runs. The key "upload_url" is
 * the target address, "image_file" is a path sent as a file part, and every other key is sent as a
 * text field. The server must echo back the random req_id the helper sends, and a nonzero result
 * code is reported as UPLOAD_ERROR.
 */
package com.ralnevan.android.cn.datauploader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;

import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.dynamicmenubar.DynamicMenuBarController;
import com.ralnevan.android.utils.MLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * 数据上传接口，采用multipart方式提交数据
 *
 */
public class DataUploadHelper {

  private final String TAG = "DataUploadHelper";
  public final static int SO_TIMEOUT = 30 * 1000;
  public final static int REQUEST_TIMEOUT = 30 * 1000;
  /**
   * 存储上传的参数（key-value）
   */
  private Bundle dataBundle;
  /**
   * 主线程
   */
  private Handler mHandler;
  /**
   * 图片上传，文件大小限制
   */
  private int maxFileSize = MB * 10;
  /**
   * Size unit for maxFileSize, whose default is 10 * 1,048,576 = 10,485,760 bytes.
   */
  public static final int MB = 1024 * 1024;

  public static final int UPLOAD_START = 1201;
  public static final int UPLOADING = 1202;
  public static final int UPLOAD_SUCCESS = 1203;
  public static final int UPLOAD_ERROR = 1204;
  public static final int UPLOAD_SUCCESS_RESULT_CODE = 0;
  public static final String IMAGE_ONLY_TYPE = "1";
  private String reqId;

  HttpClient client;

  public DataUploadHelper(Handler handler) {
    mHandler = handler;
    dataBundle = new Bundle();
  }

  public Bundle getDataBundle() {
    return dataBundle;
  }

  public int getMaxFileSize() {
    return maxFileSize;
  }

  public void setMaxFileSize(int maxFileSize) {
    this.maxFileSize = maxFileSize;
  }

  /**
   * UPLOAD_START is sent on the caller's thread before the task is queued. The task reads the
   * shared dataBundle field only when it runs, so changes made after this call can still reach the
   * request.
   */
  public void doDataUpload() {
    Message msg = new Message();
    msg.what = UPLOAD_START;
    mHandler.sendMessage(msg);
    DynamicMenuBarController.getThreadPoolInstance().submit(new DataUploadTask());
  }

  private class DataUploadTask implements Runnable {
    @Override
    public void run() {
      executeBundlePost(dataBundle, mHandler);
    }
  }


  /**
   * 采用multipart entry提交数据。进行图片上传。
   * 结果通过handler回调。
   *
   * @param bundleParams
   * @param handler
   */
  public void executeBundlePost(Bundle bundleParams, Handler handler) {
    try {
      CookieManager cookieManager = CookieManager.getInstance();
      HttpParams params = new BasicHttpParams();
      // A redirect response is not followed, so its body is read and parsed like any other
      // response.
      params.setBooleanParameter(
          ClientPNames.HANDLE_REDIRECTS, false);
      // set the timeout in milliseconds until a connection is established
      HttpConnectionParams.setConnectionTimeout(params, REQUEST_TIMEOUT);
      // set the default socket timeout (SO_TIMEOUT)
      // in milliseconds which is the timeout for waiting for data.
      HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
      client = new DefaultHttpClient(params);
      // the url for uploading.
      String url = null;
      // 将数据构造成multipart entity
      MultipartEntity reqEntity = new MultipartEntity(
          HttpMultipartMode.BROWSER_COMPATIBLE);
      // The loop turns the special keys into the URL and the "pic_file" part. Every remaining
      // value is read with getString and encoded as UTF-8 text.
      for (String key : bundleParams.keySet()) {
        // url是上传用的，放过。
        if ("upload_url".equals(key)) {
          url = bundleParams.getString(key);
          continue;
        }
        if ("image_file".equals(key)) {
          reqEntity.addPart("pic_file", new FileBody(new File(bundleParams.getString(key))));
          continue;
        }
        reqEntity.addPart(key, new StringBody(bundleParams.getString(key), Charset.forName("UTF-8")));
      }
      // 生成req_id，校验response。
      reqId = UUID.randomUUID().toString();
      reqEntity.addPart("req_id", new StringBody(reqId));
      reqEntity.addPart("user_id", new StringBody(GlobalVAR.userid, Charset.forName("UTF-8")));
      HttpPost postRequest = new HttpPost(url);
      postRequest.setHeader("User-Agent", GlobalVAR.userAgent);
      // data增加header
      postRequest.setHeader("Cookie", cookieManager.getCookie(GlobalVAR.COOKIE_DOMAIN));
      postRequest.setEntity(reqEntity);
      HttpResponse response = client.execute(postRequest);
      // 取得返回内容
      BufferedReader reader = new BufferedReader(new InputStreamReader(
          response.getEntity().getContent(), "UTF-8"));
      StringBuilder s = new StringBuilder();
      String sResponse;
      // Lines are joined without separators, which is enough for parsing a single JSON object.
      while ((sResponse = reader.readLine()) != null) {
        s = s.append(sResponse);
      }
      // 关闭连接
      client.getConnectionManager().shutdown();
      DataUploadResponse dataUploadResponse = new DataUploadResponse();
      MLog.d(TAG, "dataUploadResponse: " + s.toString());
      JSONObject json = new JSONObject(s.toString());
      dataUploadResponse.parser(json);
      // An id mismatch is reported as UPLOAD_ERROR with no data Bundle, unlike the result-code
      // failure below.
      if (!reqId.equals(dataUploadResponse.getRequestID())) {
        Message msg = new Message();
        msg.what = UPLOAD_ERROR;
        handler.sendMessage(msg);
        return;
      }
      // Under the same "msg" key, a failure carries the server's text as a String and a success
      // carries the unique ID as an int.
      if (dataUploadResponse.getResultCode() != UPLOAD_SUCCESS_RESULT_CODE) {
        Message msg = new Message();
        msg.what = UPLOAD_ERROR;
        Bundle map = new Bundle();
        map.putString("msg", dataUploadResponse.getResultText());
        msg.setData(map);
        handler.sendMessage(msg);
        return;
      }
      Message msg = new Message();
      msg.what = UPLOAD_SUCCESS;
      Bundle map = new Bundle();
      map.putInt("msg", dataUploadResponse.getUniqueID());
      msg.setData(map);
      handler.sendMessage(msg);
      return;
    } catch (Exception e) {
      // Network, stream and JSON exceptions all end here and produce UPLOAD_ERROR with no data
      // Bundle.
      if (client != null) {
        client.getConnectionManager().shutdown();
      }
      Message msg = new Message();
      msg.what = UPLOAD_ERROR;
      handler.sendMessage(msg);
      e.printStackTrace();
    }
  }
}
