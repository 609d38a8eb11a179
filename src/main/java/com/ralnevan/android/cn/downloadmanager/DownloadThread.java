/*
 * Downloads one app package over HTTP into a ".tmp" file, resuming from the bytes already on disk,
 * and saves progress to AppDatabaseManager as it goes. When the download completes it renames the
 * file and reads the package info. The owner calls setAppInfoBean before start, and run works only
 * on the copied fields, writing results back through the bean's setters and database updates.
 * Other threads stop or redirect a download through updateStatus, which changes the volatile
 * status that the read loop checks on every pass. When a task ends, run takes the next DOWNLOADING
 * or WAITING record from the database and calls itself on the same thread, so one thread works
 * through the queue.
 */
package com.ralnevan.android.cn.downloadmanager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.dynamicmenubar.DynamicMenuBarController;
import com.ralnevan.android.cn.widget.CNSlideDialog;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;
import com.ralnevan.android.utils.UrlUtils;
import com.ralnevan.android.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DownloadThread extends Thread {
	private final String TAG = "DownloadThread";

	/**
	 * Progress callback, invoked from the downloading thread with the record id, name,
	 * whole-number percentage, status, expected length and app id.
	 */
	interface OnUpdateProgressListener {
		public void onUpdateProgress(int id, String appName, int percentage, int status, long length,long AppId);
	}

	public static final String AFFCODE = "affcode";
	public static final String TMP_SUFFIX = ".tmp";
	public static final String APK_SUFFIX = ".apk";
	public static final String PERCENTAGE_SIGN = "%";
	public static final String STATISTICS_FINISHED = "/_downloadmanager_finished?";

	private Context mContext;

	private String mUserAgentString;

	private int percentage; // 百分比
	private long length; // 文件长度
	private long completeSize; // 已经下载文件中的大小
	/**
	 * Volatile because updateStatus writes it from other threads while run's read loop polls it;
	 * any value other than DOWNLOADING ends the loop after the current read.
	 */
	private volatile int status;// 下载状态
	private String url = ""; // 下载地址
	/**
	 * The URL the connection actually ended at; checkLocation compares it with the new one to
	 * detect that a different file is now being served.
	 */
	private String location = ""; // 跳转后的下载地址
	private String filePath = ""; // 完整的文件名路径
	private String description = "";
	private String fileName = ""; // 文件名
	private String packageName = "";
	private String versionName = "";
	private int versionCode;
	private AppInfoBean ab;

	private OnUpdateProgressListener oupl;

	private String affcode;

	/**
	 * A temporary WebView is created only to borrow the device's default user agent for requests,
	 * and is destroyed right away.
	 */
	public DownloadThread(Context context) {
		mContext = context;
		WebView webView = new WebView(context);
		mUserAgentString = webView.getSettings().getUserAgentString();
		webView.destroy();
	}

	/**
	 * Copies the per-task state out of the bean; run reads these fields rather than the bean, so
	 * this must be called before start and before each chained run.
	 */
	public void setAppInfoBean(AppInfoBean ab) {
		this.ab = ab;
		this.filePath = ab.getFilePath();
		this.completeSize = ab.getCompleteSize();
		this.url = ab.getUrl();
		this.length = ab.getLength();
		this.status = ab.getStatus();
		this.description = ab.getDescription();
		this.fileName = ab.getFileName();
		this.location = ab.getLocation();
		this.percentage = ab.getPercentage();
		this.packageName = ab.getPackageName();
		this.versionCode = ab.getVersionCode();
		this.versionName = ab.getVersionName();
	}

	@Override
	public void run() {
		 MLog.i(TAG, "DownloadThread url: " + url + ", appName: " + ab.getAppName() + ", filepath = " + filePath
		 + ", length: " + length);

		// 已经下完的过滤
		if (ab.getPercentage() == 100) {
			return;
		}

		// 判断网络
		if (!DmService.isNetworkConnected(mContext)) {
			MLog.d(TAG, "DmService.isNetworkConnected = false");
			return;
		}

		MLog.i(TAG, " ------ completeSize: " + completeSize);
		// 下载前先检测一下文件长度，第一次下载时生成文件
		if (filePath != null && !filePath.equals("")) {
			File tmpFile = new File(filePath);
			if (tmpFile.exists()) {// 存在时，从已下载的位置继续
				completeSize = (int) tmpFile.length();
				MLog.i(TAG, " ------ completeSize: " + completeSize + " ,  tmp file: " + tmpFile.length());
			}
		}
		HttpURLConnection conn = null;
		InputStream is = null;
		RandomAccessFile file = null;
		// 正常结束、连接失败或出现异常时，结束后继续下一个等待任务
		boolean startNextTask = false;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept",
					"image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
			conn.setRequestProperty("Accept-Language", "zh-CN");

			if (!mUserAgentString.equals("")) {
				MLog.i(TAG, "user agent: " + mUserAgentString);
				conn.setRequestProperty("User-Agent", mUserAgentString);
			}
			conn.setRequestProperty("Connection", "Keep-Alive");
			// With completeSize 0 this is "bytes=0-", which asks for the whole file.
			String range = "bytes=" + this.completeSize + "-";
			MLog.d(TAG, "range=" + range);
			conn.setRequestProperty("RANGE", range); // 设置connection的range头域达到断点续传效果
			conn.connect();

			int responseCode = conn.getResponseCode();
			// Only codes 200 to 399 continue; anything else is saved as paused.
			if (HttpURLConnection.HTTP_OK > responseCode || responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
				MLog.i(TAG, "Connect failed! response code " + responseCode);
				status = DmService.PAUSE; // 连接失败，存为暂停，由用户重新开始，不自动重试
				startNextTask = true;
				return;
			}

			// On false, status is INIT_FAILED, which the finally block does not match, so the
			// record is saved as WAITING.
			if (!checkLength(conn)) {
				return;
			}

			// getURL gives the address after any redirects the connection followed.
			checkLocation(conn.getURL().toString());
			// Length is 0 here only when checkLocation reset it because the file name changed
			// while partial data existed.
			if (0 == length) { // 地址已换成另一个文件，本次按旧位置续传的内容不可用，存为等待后从头重新请求
				status = DmService.WAITING;
				startNextTask = true;
				return;
			}
			// A 200 rather than 206 means the server ignored the range and is sending the file
			// from its first byte.
			if (HttpURLConnection.HTTP_OK == responseCode) {
				completeSize = 0; // 服务器未按range续传而返回整个文件，从头写入
			}
			// 首次下载时应生成utl对应的tmp file
			initFile(location);
			// With an empty name this is the region directory alone, or "" when the region is
			// neither CN nor TW.
			File dirPath = new File(getFilePathFromName(""));
			if (!dirPath.exists()) {
				dirPath.mkdirs();
			}
			// "rwd" makes each write reach storage synchronously.
			file = new RandomAccessFile(filePath, "rwd");
			if (0 < completeSize) {
				file.seek(completeSize);
				// 这里再次检测，以防止没有获取到服务器真是长度的异常情况。
				percentage = calculatePercentage();
				if (percentage >= 100) {
					MLog.e(TAG, "=====is already 100");
					return;
				}
			}
			is = conn.getInputStream();
			// 256 KB per read.
			byte[] fileBuffer = new byte[256 * 1024];
			status = DmService.DOWNLOADING; // 下载中
			ab.setStatus(status);
			int tmpPercentage = 0;

			// Ends on an external status change, network loss, end of stream, or reaching 100%.
			while ((DmService.DOWNLOADING == status) && DmService.isNetworkConnected(mContext)) {
				int size = is.read(fileBuffer, 0, fileBuffer.length);
				if (size < 0) {
					percentage = calculatePercentage(); // 已经到文件流尾端
					break;
				}

				file.write(fileBuffer, 0, size);
				completeSize += size;
				ab.setCompleteSize(completeSize);
				// More bytes than expected: progress is reported as 0 and run returns; the finally
				// block saves it as WAITING, and the next run measures the tmp file again.
				if (completeSize > this.length) {
					MLog.e(TAG, "completeSize > length return, completeSize: " + completeSize + "   length: "
							+ this.length);
					completeSize = 0L;
					percentage = calculatePercentage();
					return;
				}
				percentage = calculatePercentage();

				ab.setPercentage(percentage);
				// The callback and database write happen only when the whole-number percentage
				// changes, e.g. from 41 to 42, not on every buffer.
				if (100 == percentage) {
					break;
				} else if (percentage != tmpPercentage) {
					updateProgress(ab.getId(), ab.getAppName(), percentage, status, length, ab.getAppId());
					// 更新数据库
					AppDatabaseManager.getInstance(mContext).update(ab);
				}

				tmpPercentage = percentage;
			}
			MLog.i(TAG, "jump out while percentage: " + percentage);
			// If the status is still DOWNLOADING, the stream ended early or the network dropped,
			// and the bAutoDownloadUnderWifi flag picks WAITING or PAUSE; a status set from
			// outside is kept.
			if (DmService.DELETED != status) {
				if (percentage < 100) {
					if (DmService.DOWNLOADING == status) { // 状态未被外部更改时转入等待
						if (DmService.bAutoDownloadUnderWifi) {
							status = DmService.WAITING;
						} else {
							status = DmService.PAUSE;
						}
					}
				} else {
					status = DmService.FINISH;
				}
			}
			MLog.d(TAG, "status: " + status);
			startNextTask = true;
		} catch (Exception e) {
			MLog.e(TAG, e.toString());
			// A null stream means the failure came before any body was read, so the task is paused
			// rather than retried.
			if (is == null && status != DmService.DELETED) {
				status = DmService.PAUSE; // 未开始接收数据即失败（连接失败等），存为暂停，不自动重试
			} else if (percentage < 100) {
				if (DmService.DOWNLOADING == status) {
					if (DmService.bAutoDownloadUnderWifi) {
						status = DmService.WAITING;
					} else {
						status = DmService.PAUSE;
					}
				}
			}
			startNextTask = true;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e1) {
					MLog.e(TAG, e1.toString());
				}
			}
			if (file != null) {
				try {
					file.close();
				} catch (IOException e1) {
					MLog.e(TAG, e1.toString());
				}
			}

			// The persisted outcome is chosen by priority: 100% renames and inspects the file
			// (which may set FAILED), DELETED removes the row and the file, PAUSE keeps its state,
			// and every other status is stored as WAITING.
			if (100 == percentage) {
				ab.setStatus(DmService.FINISH);
				ab.setPercentage(100);
				praseDownloadedFile();
				AppDatabaseManager.getInstance(mContext).update(ab);
			} else if (status == DmService.DELETED) {
				AppDatabaseManager.getInstance(mContext).deleteById(ab.getId());
				deleteFile(filePath);
			} else if (status == DmService.PAUSE) {
				ab.setPercentage(percentage);
				ab.setStatus(status);
				AppDatabaseManager.getInstance(mContext).update(ab);
			} else {
				status = DmService.WAITING;
				ab.setPercentage(percentage);
				ab.setStatus(status);
				AppDatabaseManager.getInstance(mContext).update(ab);
			}
			updateProgress(ab.getId(), ab.getAppName(), percentage, status, length, ab.getAppId());
			// Chaining happens after the database is updated, so this record is no longer found as
			// DOWNLOADING.
			if (startNextTask) {
				startAnotherWaitingTask();
			}
		}
	}

	/**
	 * 删掉文件
	 * 
	 * @param filePath
	 *            文件名（包含路径信息）
	 * @return true：删除成功；false：没有文件被删除
	 */
	public static boolean deleteFile(String filePath) {
		// Returns false for a null path, a missing file, or a delete that fails.
		boolean ret = false;
		if (filePath != null) {
			File f = new File(filePath);
			if (f.exists()) {
				ret = f.delete();
			}
		}
		return ret;
	}

	// 当前任务结束后，由下载线程发起启动新任务
	private void startAnotherWaitingTask() {
		// 已选择下载，优先下载已选择未下载的任务
		List<AppInfoBean> dl = AppDatabaseManager.getInstance(mContext).selectByStatus(DmService.DOWNLOADING);
		// Records already marked DOWNLOADING take priority over WAITING ones, and the first of
		// each list is used; run is re-entered on this same thread.
		if (dl != null && dl.size() > 0) {
			setAppInfoBean(dl.get(0));
			run();// 自我递归调用，不用创建新线程
		} else {
			// 没有已选择下载任务，就下载等待状态的任务
			List<AppInfoBean> wl = AppDatabaseManager.getInstance(mContext).selectByStatus(DmService.WAITING);
			if (wl != null && wl.size() > 0) {
				setAppInfoBean(wl.get(0));
				run();// 自我递归调用，不用创建新线程
			}
		}

	}

	/**
	 * Null header keys are logged as empty strings.
	 */
	public void printResponseHeader(HttpURLConnection http) {
		Map<String, String> header = getHttpResponseHeader(http);

		for (Map.Entry<String, String> entry : header.entrySet()) {
			String key = entry.getKey() != null ? entry.getKey() : "";
			MLog.d(TAG, key + " : " + entry.getValue());
		}
	}

	/**
	 * Reads headers by index until getHeaderField returns null; the LinkedHashMap keeps the
	 * server's order and accepts a null key.
	 */
	public Map<String, String> getHttpResponseHeader(HttpURLConnection http) {
		Map<String, String> header = new LinkedHashMap<String, String>();

		for (int i = 0;; i++) {
			String value = http.getHeaderField(i);
			if (value == null)
				break;
			header.put(http.getHeaderFieldKey(i), value);
		}
		return header;
	}

	/**
	 * 获取文件头总长度
	 * 
	 * @param conn
	 */
	private boolean checkLength(HttpURLConnection conn) {
		// Asks the server only when no length is stored yet; getContentLength returns -1 when the
		// header is missing, which counts as failure.
		boolean ret = true;
		if (length <= 0) {
			// 获取返回文件的长度
			length = conn.getContentLength();
			MLog.i(TAG, "get length: " + length);
			if (length <= 0) {
				MLog.e(TAG, "get connection length failed!");
				status = DmService.INIT_FAILED;
				description = RalnevanResource.getInstance().getString("mbga_DownloadInfo_connect_failed");
				ab.setStatus(status);
				ab.setDescription(description);

				ret = false;
			}
			ab.setLength(this.length);
			AppDatabaseManager.getInstance(mContext).update(ab);
		}
		return ret;
	}

	private String getFileNameFromLocation(String location) {
		String fileName = "";
		if (location != null && location.contains(APK_SUFFIX)) {
			int end = location.lastIndexOf(APK_SUFFIX) + APK_SUFFIX.length();
			fileName = location.substring(location.lastIndexOf("/") + 1, end);
		} else {
			fileName = UUID.randomUUID().toString();
		}
		return fileName;
	}

	private String getFilePathFromName(String fileName) {
		// Downloads go to a region-specific hidden directory, and an unknown region gives "".
		Ralnevan.Region region = new PreferencesUtils(mContext).getRegion(mContext);
		if (region == Ralnevan.Region.CN) {
			return FileUtils.getInstance(mContext).getPath(".ralnevan_app_cn/") + fileName;
		} else if (region == Ralnevan.Region.TW) {
			return FileUtils.getInstance(mContext).getPath(".ralnevan_app_tw/") + fileName;
		}
		return "";
	}

	private void initFile(String location) {
		// 文件名应根据一定规则生成
		boolean needNewTmpFile = false;
		// Name and path are rebuilt whenever nothing has been downloaded yet, so a fresh download
		// is always named from the current location.
		if (this.fileName.equals("") || 0 == completeSize) {
			fileName = getFileNameFromLocation(location);
		}
		if (filePath.equals("") || 0 == completeSize) {
			filePath = getFilePathFromName(fileName + TMP_SUFFIX);
			needNewTmpFile = true;
		}

		if (needNewTmpFile) {
			ab.setFileName(fileName);
			ab.setFilePath(filePath);
			// 更新数据库
			AppDatabaseManager.getInstance(mContext).update(ab);
		}

	}

	/**
	 * 判断location是否变化，如果变化则删除原先的文件重新下载
	 * 
	 * @param location
	 */
	private void checkLocation(String location) {
		// When the final URL differs and yields a different name, the old tmp file is deleted and
		// progress is cleared; e.g. ".../v1.apk" becoming ".../v2.apk" with 500 bytes done resets
		// completeSize and length to 0, which run turns into WAITING.
		if (this.location == null || !this.location.equals(location)) {
			this.location = location;
			this.ab.setLocation(location);
			String newFileName = getFileNameFromLocation(location);
			if (!"".equals(newFileName) && !newFileName.equals(fileName)) {
				// 删除原先文件
				if (filePath != null) {
					File oldFile = new File(filePath);
					if (oldFile.exists()) {
						oldFile.delete();
					}
				}

				// 生成新文件
				fileName = newFileName;
				filePath = getFilePathFromName(newFileName + TMP_SUFFIX);
				ab.setFileName(fileName);
				ab.setFilePath(filePath);
				// 已下载的部分属于原先文件，长度也需重新获取
				if (0 < completeSize) {
					completeSize = 0;
					length = 0;
					percentage = 0;
					ab.setCompleteSize(completeSize);
					ab.setLength(length);
				}
			}
			// 更新数据库
			AppDatabaseManager.getInstance(mContext).update(ab);

		}
	}

	/**
	 * 计算当前下载进度
	 * 
	 * @return 下载百分比
	 */
	private int calculatePercentage() {
		int percentage = 0;

		// Only an exact match gives 100; otherwise the value is truncated, so 999 of 1000 bytes
		// gives 99.
		if (0 == length || completeSize != length) {
			percentage = (int) (((float) completeSize * 100) / (float) length);
		} else {
			percentage = 100;
		}
		return percentage;
	}

	private void praseDownloadedFile() {
		// Strips from the last ".tmp": "/d/game.apk.tmp" becomes "/d/game.apk", deleting any
		// existing file of that name first.
		if (filePath.contains(TMP_SUFFIX)) {
			// 下载完成后重命名该文件
			String newPathName = filePath.substring(0, filePath.lastIndexOf(TMP_SUFFIX));
			MLog.i(TAG, "new filename is " + newPathName);
			File file = new File(newPathName);
			if (file.exists()) {
				file.delete();
				MLog.d(TAG, file.getName() + " already exist,deleted.");
			}

			File tmpFile = new File(filePath);
			if (tmpFile.exists()) {
				tmpFile.renameTo(new File(newPathName));
				MLog.d(TAG, "Rename " + filePath + " to " + newPathName);
			}
			filePath = newPathName;
			ab.setFilePath(filePath);
		}

		description = RalnevanResource.getInstance().getString("mbga_DownloadInfo_complete");
		// The package is inspected only when no package name is known yet; unreadable package info
		// marks the download FAILED, and the finish statistic is sent only on success.
		if ((packageName == null) || packageName.equals("")) {
			PackageInfo pi = AppManager.getInstance(mContext).getApkPackageInfo(filePath);
			if (pi != null) {
				packageName = pi.packageName;
				versionCode = pi.versionCode;
				versionName = pi.versionName;
				ab.setPackageName(packageName);
				ab.setVersionCode(versionCode);
				ab.setVersionName(versionName);
				sendStatisticsInfo(STATISTICS_FINISHED);
			} else {
				status = DmService.FAILED;
				description = RalnevanResource.getInstance().getString("mbga_DownloadInfo_failed");
				ab.setStatus(status);
				ab.setDescription(description);
			}
		}

		MLog.i(TAG, "download " + ab.getAppName() + " finished!");
	}

	private void sendStatisticsInfo(final String statisticsName) {
		// Runs on a shared pool so the network call does not hold up the download thread.
		DynamicMenuBarController.getThreadPoolInstance().execute(new Runnable() {
			@Override
			public void run() {
				String path = statisticsName + "app_id=" + ab.getAppId() + "&" + "affcode=" + getAffcode() + "&"
						+ "version_code=" + ab.getVersionCode() + "&" + "device_type=" + Utils.getDeviceModel() + "&"
						+ "network_type=" + Utils.getNetworkState(mContext);

				String to = GlobalVAR.API_SERVER + path;
				// Server mode RESERVED0 sends the statistic to a region-specific host instead of
				// GlobalVAR.API_SERVER.
				if (CNSlideDialog.serverMode != null && CNSlideDialog.serverMode.equals(Ralnevan.ServerMode.RESERVED0)) {
					Ralnevan.Region region = new PreferencesUtils(mContext).getRegion(mContext);
					if (region == Ralnevan.Region.CN) {
						to = "http://staging-cn.example" + path;
					} else if (region == Ralnevan.Region.TW) {
						to = "http://staging-tw.example" + path;
					}
				}
				MLog.i(TAG, "analytic url: " + to);
				CNSlideDialog.sendAnalyticsRequest(to);
			}
		});
	}

	private String getAffcode() {
		// Parsed once from the download URL and cached; returns null when the URL has no affcode.
		if ((affcode == null || affcode.equals("")) && url != null && url.contains(AFFCODE)) {
			affcode = UrlUtils.parseUrl(url).getString(AFFCODE);
			MLog.d(TAG, "get affcode: " + affcode);
		}

		return affcode;
	}

	/**
	 * 从非current thread更改下载线程的状态 注意：此函数可能会从其他线程中调用，所以不要更新UI。 做UI更新的只能是当前的run函数thread
	 * 
	 * @return 是否更改成功
	 */
	public boolean updateStatus(int statusto) {
		// The status field is written even without a bean; false only means no bean was there to
		// update.
		boolean ret = false;
		status = statusto;
		if (ab != null) {
			ab.setStatus(statusto);
			ret = true;
		}
		return ret;
	}

	private void updateProgress(int id, String appName, int percentage, int status, long length,long appId) {
		if (null != oupl) {
			oupl.onUpdateProgress(id, appName, percentage, status, length, appId);
		}
	}

	public void setOnUpdateProgressListener(OnUpdateProgressListener oupl) {
		this.oupl = oupl;
	}

	
	/**
	 * Returns -1 once the thread has finished.
	 */
	public int getDownloadingId(){
		if(this.isAlive()){
			return ab.getId();
		}
		return -1;
	}
	
}
