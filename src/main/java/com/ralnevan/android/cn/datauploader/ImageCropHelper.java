/*
 * Obtains an image from the camera or the gallery, can crop it to a square and re-encode it as a
 * lower-quality JPEG, then hands the resulting Uri to a Handler. getImage shows the source dialog
 * and records needCrop and quality. The Activity must forward onActivityResult to
 * doActivityResult, which moves through doCrop and processImageQuality using the shared
 * mImageCaptureUri and mImageCropUri fields. Every path that finishes sends a message with what =
 * 191 and the Uri under "imageUri", and that Uri is null when decoding or saving fails. Temporary
 * files are written under basePath on external storage.
 */
package com.ralnevan.android.cn.datauploader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;

import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.utils.MLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class ImageCropHelper {
  private final String TAG = "ImageCropHelper";
  public static final int PICK_FROM_CAMERA = 91;
  public static final int CROP_BY_SYS = 92;
  public static final int PICK_FROM_FILE = 93;
  private Uri mImageCaptureUri;
  private Uri mImageCropUri;
  private Activity mActivity;
  private Handler mHandler;
  private boolean needCrop = false;
  /**
   * Shared folder for capture, crop and re-encoded files. The constructor creates it if it does
   * not exist.
   */
  String basePath = Environment.getExternalStorageDirectory()
      .getAbsolutePath()
      + File.separator
      + GlobalVAR.TOKEN_PATH
      + File.separator
      + "crop"
      + File.separator;
  /**
   * JPEG quality from 0 to 100, where 100 means processImageQuality does not re-encode.
   */
  private int quality = 100;

  /**
    * @param activity reference
    * @param handler 用于传递消息的handler
    */
  public ImageCropHelper(Activity activity, Handler handler) {
    mActivity = activity;
    mHandler = handler;
    File file = new File(basePath);
    if (!file.exists()) {
      file.mkdirs();
    }
  }

  public Uri getmImageCropUri() {
    return mImageCropUri;
  }

  /**
    * get image
    * @param needCrop need crop image or not
    * @param quality the divisor of the image quality; the quality used is 100 / quality.
      It don't handle the image quality if quality = 1.
    */
  public void getImage(boolean needCrop, int quality) {
    this.needCrop = needCrop;
    // Integer division turns the divisor into a JPEG quality: 1 gives 100 (no re-encode), 2 gives
    // 50 and 3 gives 33. A divisor of 0 throws ArithmeticException, and any divisor above 100
    // gives 0.
    this.quality = 100 / quality;
    // 获得资源操作器
    RalnevanResource R = RalnevanResource.getInstance();
    String[] items = new String[] { R.getString("mbga_ImageCropHelper_camera"),
        R.getString("mbga_ImageCropHelper_album") };
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity,
        android.R.layout.select_dialog_item, items);
    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    builder.setTitle(R.getString("mbga_ImageCropHelper_picSelect"));
    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        // Item 0 is the camera and item 1 is the album. The camera writes into a timestamped file
        // under basePath, whose Uri is kept for doActivityResult.
        if (item == 0) {
          Intent intent = new Intent(
              MediaStore.ACTION_IMAGE_CAPTURE);
          String fileName = "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
          mImageCaptureUri = Uri.fromFile(new File(basePath + fileName));
          intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
          try {
            intent.putExtra("return-data", true);
            mActivity.startActivityForResult(intent,
                PICK_FROM_CAMERA);
          } catch (ActivityNotFoundException e) {
            MLog.e(TAG, e.toString());
          }
        } else {
            // The gallery result Uri arrives in the result Intent and is stored in
            // doActivityResult.
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            mActivity.startActivityForResult(
            Intent.createChooser(intent, RalnevanResource.getInstance().getString("mbga_ImageCropHelper_picSelect")),
            PICK_FROM_FILE);
        }
      }
    });
    builder.create().show();
  }

  /**
    * 从uri获取filepath
    * @param uri
    * @return filePath
    */
  public String getFilePath(Uri uri) {
    String filePath = uri.getPath();
    // A path starting with "/external/images" is treated as a MediaStore content Uri and resolved
    // to a file path through the DATA column. Any other Uri's path is returned unchanged.
    if ((uri.getPath()).startsWith("/external/images")) {
        filePath = getRealPathFromURI(uri);
    }
    return filePath;
}

  @SuppressWarnings("deprecation")
private String getRealPathFromURI(Uri contentUri) {
    String[] proj = { MediaStore.Images.Media.DATA };
    // managedQuery ties the cursor's lifetime to the Activity. The first row's DATA column is
    // returned.
    Cursor cursor = mActivity.managedQuery(contentUri, proj, null, null, null);
    int column_index = cursor
            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    cursor.moveToFirst();
    return cursor.getString(column_index);
}
  /**
    * 处理方法
    * 在Activity的onActivityResult方法中调用此方法进行处理
    * 处理完毕后 通过handler回调 请在主线程(ui线程)中 实现handleMessage
    * @param requestCode 同onActivityResult
    * @param resultCode 同onActivityResult
    * @param intent 同onActivityResult
    */
  public void doActivityResult(int requestCode, int resultCode, Intent intent) {
    // A cancelled or failed result returns here, so no message reaches the Handler.
    if (resultCode != Activity.RESULT_OK) {
      return;
    }
    switch (requestCode) {
      case CROP_BY_SYS:
        processImageQuality(true);
        break;
      case PICK_FROM_FILE:
        // The picked Uri replaces the capture Uri and then falls through into the camera case, so
        // both sources share the crop or quality handling.
        mImageCaptureUri = intent.getData();
      case PICK_FROM_CAMERA:
        if (needCrop){
          doCrop();
        }else{
          // Without cropping, the captured or picked image itself becomes the output before the
          // quality step.
          mImageCropUri = mImageCaptureUri;
          processImageQuality(true);
        }
        break;
    }
  }

  /**
   * 处理图片质量
   *
   * @param needModifyQuality
   */
  private void processImageQuality(boolean needModifyQuality) {
    // The image is re-encoded only when the caller asks for it and quality is below 100. Otherwise
    // mImageCropUri is sent as it is.
    if (needModifyQuality && quality != 100) {
      Bitmap bmp = getBitmapFromUri(mImageCropUri);
      if (bmp != null) {
        String fileName = "tmp_crop_"
            + String.valueOf(System.currentTimeMillis()) + ".jpg";
        File file = saveBmpToSd(bmp, fileName, basePath, quality);
        if (file != null) {
          mImageCropUri = Uri.fromFile(file);
        } else {
          mImageCropUri = null;
        }
      } else {
        mImageCropUri = null;
      }
    }
    Message dmsg = new Message();
    dmsg.what = 191;
    Bundle map = new Bundle();
    map.putParcelable("imageUri", mImageCropUri);
    dmsg.setData(map);
    mHandler.sendMessage(dmsg);
  }

  private void doCrop() {
    Intent intent = new Intent("com.android.camera.action.CROP");
    intent.setType("image/*");
    List<ResolveInfo> list = mActivity.getPackageManager()
        .queryIntentActivities(intent, 0);
    // When no activity answers the crop action, the image is cropped here instead. A square image
    // is reused as is; any other shape is center-cropped and saved at the current quality.
    if (list.size() == 0) {
      // no crop apps, process bitamp to square.
      Bitmap bmp = getBitmapFromUri(mImageCaptureUri);
      if (bmp != null) {
        int height = bmp.getHeight();
        int width = bmp.getWidth();
        if (height == width) {
          mImageCropUri = mImageCaptureUri;
        } else {
          bmp = imageCrop(bmp);
          String fileName = "tmp_crop_"
              + String.valueOf(System.currentTimeMillis()) + ".jpg";
          File file = saveBmpToSd(bmp, fileName, basePath, quality);
          if (file != null) {
            mImageCropUri = Uri.fromFile(file);
          } else {
            mImageCropUri = null;
          }
        }
      } else {
        mImageCropUri = null;
      }
      // false is passed because the crop branch above has already applied the quality when it
      // saved. In the square case no re-encode happens at all.
      processImageQuality(false);
    } else {
      // The crop activity is asked for a 1:1 aspect and writes its JPEG output to mImageCropUri.
      // Its result comes back as CROP_BY_SYS, which goes straight to processImageQuality.
      intent.setData(mImageCaptureUri);
      intent.putExtra("crop", "true");
      intent.putExtra("aspectX", 1);
      intent.putExtra("aspectY", 1);
      intent.putExtra("scale", true);
      intent.putExtra("return-data", false);
      String fileName = "tmp_crop_"
          + String.valueOf(System.currentTimeMillis()) + ".jpg";
      mImageCropUri = Uri.fromFile(new File(basePath + fileName));
      intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCropUri);
      intent.putExtra("outputFormat",
          Bitmap.CompressFormat.JPEG.toString());
      Intent i = new Intent(intent);
      // The first matching activity is targeted explicitly, so no chooser is shown.
      ResolveInfo res = list.get(0);
      i.setComponent(new ComponentName(res.activityInfo.packageName,
          res.activityInfo.name));
      mActivity.startActivityForResult(i, CROP_BY_SYS);
    }
  }

  public void sendCamReq() {
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // The same camera request as in getImage, except the file goes to the root of external storage
    // instead of basePath. The result is handled by the PICK_FROM_CAMERA case.
    mImageCaptureUri = Uri.fromFile(new File(
        Environment.getExternalStorageDirectory(), "tmp_avatar_"
            + String.valueOf(System.currentTimeMillis()) + ".jpg"));
    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
    try {
      intent.putExtra("return-data", true);
      mActivity.startActivityForResult(intent, PICK_FROM_CAMERA);
    } catch (ActivityNotFoundException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns null on any decoding or resolver failure, which the callers turn into a null output
   * Uri.
   */
  private Bitmap getBitmapFromUri(Uri inUri) {
    Bitmap outBmp = null;
    try {
      outBmp = MediaStore.Images.Media.getBitmap(
          mActivity.getContentResolver(), inUri);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return outBmp;
  }

  /**
   * Width is checked first. For example, 2000x1000 with a 1000x1000 limit gives a ratio of 2 and a
   * result of 1000x500. If only the height is too large, 500x2000 becomes 250x1000. A bitmap
   * within both limits is returned unchanged.
   */
  public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int newWidth = width;
    int newHeight = height;
    if (width > maxWidth || height > maxHeight) {
      if (width > maxWidth) {
        newWidth = maxWidth;
        double ratio = width * 1.0 / maxWidth;
        newHeight = (int) Math.floor(height / ratio);
      } else {
        if (height > maxHeight) {
          newHeight = maxHeight;
          double ratio = height * 1.0 / maxHeight;
          newWidth = (int) Math.floor(width / ratio);
        }
      }
      bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
    }
    return bitmap;
  }

  /**
   * Keeps the centered square whose side is the shorter edge. For example, 800x600 gives a side of
   * 600 with offset x = (800 - 600) / 2 = 100 and y = 0. The identity scale keeps the pixel size.
   */
  public static Bitmap imageCrop(Bitmap bmp) {
    int srcWidth = bmp.getWidth();
    int srcHeight = bmp.getHeight();
    int retWidth = srcWidth > srcHeight ? srcHeight : srcWidth;
    int retHeight = retWidth;
    int retX = srcWidth > srcHeight ? (srcWidth - srcHeight) / 2 : 0;
    int retY = srcWidth > srcHeight ? 0 : (srcHeight - srcWidth) / 2;
    Matrix mMatrix = new Matrix();
    mMatrix.setScale((float) 1, (float) 1);
    return Bitmap.createBitmap(bmp, retX, retY, retWidth, retHeight, mMatrix,
        false);
  }

  /**
   * Writes the bitmap as a JPEG to basePath + fileName and returns the File, or null when the
   * bitmap is null or writing fails. If the file already exists, createNewFile leaves it and the
   * stream overwrites it.
   */
  public static File saveBmpToSd(Bitmap bm, String fileName, String basePath,
      int quality) {
    if (bm == null) {
      MLog.w("@@ImageSave", " trying to savenull bitmap");
      return null;
    }
    File file = new File(basePath + fileName);
    try {
      file.createNewFile();
      OutputStream outStream = new FileOutputStream(file);
      bm.compress(Bitmap.CompressFormat.JPEG, quality, outStream);
      outStream.flush();
      outStream.close();
      file.setLastModified(System.currentTimeMillis());
      MLog.i("@@ImageSave", "Image saved to sd");
    } catch (FileNotFoundException e) {
      file = null;
      MLog.w("@@ImageSave", "FileNotFoundException");
    } catch (IOException e) {
      file = null;
      MLog.w("@@ImageSave", "IOException");
    }
    return file;
  }

  /**
   * Same as the overload above but writes to a given File, which FileOutputStream creates if
   * needed.
   */
  public static File saveBmpToSd(Bitmap bm, File file, int quality) {
    if (bm == null) {
      MLog.w("@@ImageSave", " trying to savenull bitmap");
      return null;
    }
    try {
      OutputStream outStream = new FileOutputStream(file);
      bm.compress(Bitmap.CompressFormat.JPEG, quality, outStream);
      outStream.flush();
      outStream.close();
      file.setLastModified(System.currentTimeMillis());
      MLog.i("@@ImageSave", "Image saved to sd");
    } catch (FileNotFoundException e) {
      file = null;
      MLog.w("@@ImageSave", "FileNotFoundException");
    } catch (IOException e) {
      file = null;
      MLog.w("@@ImageSave", "IOException");
    }
    return file;
  }

}
