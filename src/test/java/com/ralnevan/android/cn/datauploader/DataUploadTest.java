/*
 * Tests the picture and data upload helpers against the local server, doing the phone's part
 * itself. galleryPicture writes a real JPEG under external storage and tells the shadow bitmap
 * decoder its size, and pickFromAlbum answers the helper's choice dialog and the gallery activity
 * with that file. One test drives a community page from pick to multipart post; the others call
 * ImageCropHelper and DataUploadHelper directly and collect what they post to a main-looper
 * handler. Results reach the helper through doActivityResult with the request code of the activity
 * it started, the way a host hands its activity results on.
 */
package com.ralnevan.android.cn.datauploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.webkit.WebView;

import cn.ralnevan.g12000126.uc.R;

import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.android.cn.LaunchDashBoardItem;

import example.GameActivity;
import example.Host;
import localserver.AppFiles;

/** The picture upload of a community page: pick, crop, multipart post and the server's answer. */
@RunWith(RobolectricTestRunner.class)
public class DataUploadTest {

	@Test
	public void pagePictureIsPickedCroppedAndPostedWithItsFields() throws Exception {
		GameActivity game = Host.loggedIn("1001").get();
		// 300x200 is not square; the upload below is expected to be 200x200, a square cut from it.
		File picked = galleryPicture("pick.jpg", 300, 200);
		// AppFiles.uploads is shared across tests; the size taken here is the index of this test's
		// upload.
		int before = AppFiles.uploads.size();
		// The title is URL-encoded in the query and expected back decoded in the posted title
		// field.
		LaunchDashBoardItem.launchDashboardURL("http://localhost:8888/_upload_pic?topic_id=88&title="
				+ URLEncoder.encode("我的截图", "UTF-8"), false);
		RalnevanActivity portal = Robolectric.buildActivity(RalnevanActivity.class,
				shadowOf(game).getNextStartedActivity()).setup().get();
		pickFromAlbum(portal, picked);
		// The server's answer reaches the page as a javascript: URL loaded into the portal's web
		// view; the wait ends at the first such URL.
		Host.idleUntil("the upload's answer", () -> String.valueOf(shadowOf((WebView) portal.findViewById(R.id.web_view))
				.getLastLoadedUrl()).startsWith("javascript:"), 20000);

		AppFiles.Upload upload = AppFiles.uploads.get(before);
		// The page's callback gets the uniqueId that the server gave this upload.
		assertEquals("javascript:onPicUploaded(" + upload.uniqueId + ");",
				shadowOf((WebView) portal.findViewById(R.id.web_view)).getLastLoadedUrl());
		assertEquals("我的截图", upload.fields.get("title"));
		assertEquals("88", upload.fields.get("topic_id"));
		// The query gave only topic_id and title; type and user_id are expected in the post as
		// well, user_id being the logged-in 1001.
		assertEquals("1", upload.fields.get("type"));
		assertEquals("1001", upload.fields.get("user_id"));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(upload.file));
		assertEquals(200, image.getWidth());
		assertEquals(200, image.getHeight());
		// The posted file is the crop's temporary file, named with the tmp_crop_ prefix, not
		// pick.jpg.
		assertTrue(upload.fileName.startsWith("tmp_crop_"));
	}

	@Test
	public void withoutCropThePickedPictureComesBackAndADivisorRecompressesIt() throws Exception {
		// Started without a login; these helpers need only an activity.
		Activity host = Host.startGame("CN", null).get();
		File picked = galleryPicture("plain.jpg", 120, 80);
		List<Uri> answers = new CopyOnWriteArrayList<Uri>();
		ImageCropHelper helper = cropHelper(host, answers);
		// No crop and a divisor of 1: the picked file's URI is expected back unchanged.
		helper.getImage(false, 1);
		// The host hands its activity results on to the helper.
		ShadowActivity.IntentForResult pick = pickFromAlbum(host, picked);
		// Hands the gallery's answer to the helper with the request code of its pick, carrying the
		// picture's file URI.
		helper.doActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Host.idleUntil("the picture", () -> answers.size() == 1, 10000);
		assertEquals(Uri.fromFile(picked), answers.get(0));

		// With a divisor of 4 the answer is a different file, which still reads as 120x80 pixels.
		helper.getImage(false, 4);
		pick = pickFromAlbum(host, picked);
		helper.doActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Host.idleUntil("the recompressed picture", () -> answers.size() == 2, 10000);
		File recompressed = new File(answers.get(1).getPath());
		assertNotEquals(picked, recompressed);
		assertEquals(120, ImageIO.read(recompressed).getWidth());
		assertEquals(80, ImageIO.read(recompressed).getHeight());
	}

	@Test
	public void aDivisorRecompressesTheSystemCropNotThePickedPicture() throws Exception {
		Activity host = Host.startGame("CN", null).get();
		File picked = galleryPicture("wide.jpg", 120, 80);
		ResolveInfo gallery = new ResolveInfo();
		gallery.activityInfo = new ActivityInfo();
		gallery.activityInfo.packageName = "com.android.gallery3d";
		// A gallery crop activity resolves for the crop intent with an image type, so the helper
		// can start a system crop.
		gallery.activityInfo.name = "com.android.gallery3d.filtershow.crop.CropActivity";
		shadowOf(host.getPackageManager()).addResolveInfoForIntent(
				new Intent("com.android.camera.action.CROP").setType("image/*"), gallery);
		List<Uri> answers = new CopyOnWriteArrayList<Uri>();
		ImageCropHelper helper = cropHelper(host, answers);
		// Crop on, divisor 2.
		helper.getImage(true, 2);
		ShadowActivity.IntentForResult pick = pickFromAlbum(host, picked);
		helper.doActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The gallery crops the picture into the file that the helper names.
		ShadowActivity.IntentForResult crop = shadowOf(host).getNextStartedActivityForResult();
		// The crop is started for result with CROP_BY_SYS, and its EXTRA_OUTPUT names the file the
		// cropped picture must go to.
		assertEquals(ImageCropHelper.CROP_BY_SYS, crop.requestCode);
		Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test does the gallery's work: it writes an 80x80 JPEG to that output and gives the
		// decoder its size.
		ImageIO.write(new BufferedImage(80, 80, BufferedImage.TYPE_INT_RGB), "jpg", new File(cropped.getPath()));
		ShadowBitmapFactory.provideWidthAndHeightHints(cropped, 80, 80);
		// The crop's result intent carries no data; the helper has to go by the output file it
		// named.
		helper.doActivityResult(crop.requestCode, Activity.RESULT_OK, new Intent());
		Host.idleUntil("the recompressed crop", () -> answers.size() == 1, 10000);
		File recompressed = new File(answers.get(0).getPath());
		// The answer is a third file, neither the picked nor the cropped one, with the crop's
		// 80x80 size.
		assertNotEquals(new File(cropped.getPath()), recompressed);
		assertEquals(80, ImageIO.read(recompressed).getWidth());
		assertEquals(80, ImageIO.read(recompressed).getHeight());
	}

	/** A crop helper for the host whose handler keeps each image uri it is given. */
	static ImageCropHelper cropHelper(Activity host, List<Uri> answers) {
		// The handler runs on the main looper, so answers grow only while that looper is idled.
		return new ImageCropHelper(host, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Each message holds its image under imageUri in its data bundle.
				answers.add((Uri) msg.getData().getParcelable("imageUri"));
			}
		});
	}

	@Test
	public void refusedUploadReachesTheCallerAsErrorWithTheServersText() throws Exception {
		Host.loggedIn("1001");
		List<Message> answers = new CopyOnWriteArrayList<Message>();
		// Message.obtain(msg) copies the message, since the looper recycles the original once
		// handleMessage returns.
		DataUploadHelper helper = new DataUploadHelper(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answers.add(Message.obtain(msg));
			}
		});
		// Only the upload URL and a title are set; no picture is added, and the server is expected
		// to refuse the post.
		helper.getDataBundle().putString("upload_url", "http://localhost:8888/_data_upload");
		helper.getDataBundle().putString("title", "没有图片的帖子");
		helper.doDataUpload();
		// Exactly two messages are expected: UPLOAD_START, then UPLOAD_ERROR with the server's
		// text under msg.
		Host.idleUntil("the answer", () -> answers.size() == 2, 20000);
		assertEquals(DataUploadHelper.UPLOAD_START, answers.get(0).what);
		assertEquals(DataUploadHelper.UPLOAD_ERROR, answers.get(1).what);
		assertEquals("没有图片", answers.get(1).getData().getString("msg"));
	}

	/** A picture in the phone's gallery, and its size for the phone's image decoding. */
	static File galleryPicture(String name, int width, int height) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
		// mkdirs returning false because DCIM already exists is harmless here.
		dir.mkdirs();
		File file = new File(dir, name);
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
		// The shadow decoder reads no pixels, so this hint gives decoding the file's real size.
		ShadowBitmapFactory.provideWidthAndHeightHints(Uri.fromFile(file), width, height);
		return file;
	}

	/** Chooses the album in the helper's dialog, and the gallery answers the activity with the picture. */
	static ShadowActivity.IntentForResult pickFromAlbum(Activity activity, File picture) {
		Host.idleUntil("the picture choice", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the choice dialog is the album.
		shadowOf(choice).clickOnItem(1);
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ImageCropHelper.PICK_FROM_FILE, pick.requestCode);
		// The started intent wraps an ACTION_GET_CONTENT intent under EXTRA_INTENT; the check
		// reads the wrapped one.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// Hands the result to the activity; tests that drive the helper directly also pass it on
		// with doActivityResult.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		return pick;
	}
}
