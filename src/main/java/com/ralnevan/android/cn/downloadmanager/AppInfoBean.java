/*
 * Plain data holder for one download record. The empty constructor makes a new record that callers
 * fill through setters. The full constructor takes every stored column at once, including the row
 * id, which has no setter. No method checks or derives one field from another; each value is kept
 * exactly as given.
 */
package com.ralnevan.android.cn.downloadmanager;

/**
 * One download record, a row of AppDatabaseManager's table. Text fields start as "", since
 * DownloadThread compares them with "" and a bean made with the empty constructor is stored as it
 * is. openTrash only tells DmActivity whether the row shows its trash button; it is not stored.
 */
public class AppInfoBean {
	/**
	 * Set only through the full constructor, since there is no setter; a bean made with the empty
	 * constructor keeps id 0.
	 */
	private int id;
	private long appId;
	private String appName = "";
	private String iconUrl = "";
	private String url = "";
	private String location = "";
	private String fileName = "";
	private String filePath = "";
	/**
	 * Kept as given; nothing here keeps it in step with completeSize and length.
	 */
	private int percentage;
	private long completeSize;
	private long length;
	private String description = "";
	/**
	 * A plain int that this class neither checks nor interprets.
	 */
	private int status;
	private String packageName = "";
	private int versionCode;
	private String versionName = "";
	/**
	 * Not in the full constructor, so a bean built from stored values starts with false until
	 * setOpenTrash is called.
	 */
	private boolean openTrash;

	public AppInfoBean() {
	}

	/**
	 * Strings are stored as passed, so a null argument leaves a null field in place of the ""
	 * default of the empty constructor.
	 */
	public AppInfoBean(int id, long appId, String appName, String iconUrl, String url, String location,
			String fileName, String filePath, int percentage, long completeSize, long length, String description,
			int status, String packageName, int versionCode, String versionName) {
		this.id = id;
		this.appId = appId;
		this.appName = appName;
		this.iconUrl = iconUrl;
		this.url = url;
		this.location = location;
		this.fileName = fileName;
		this.filePath = filePath;
		this.percentage = percentage;
		this.completeSize = completeSize;
		this.length = length;
		this.description = description;
		this.status = status;
		this.packageName = packageName;
		this.versionCode = versionCode;
		this.versionName = versionName;
	}

	public int getId() {
		return id;
	}

	public long getAppId() {
		return appId;
	}

	public void setAppId(long appId) {
		this.appId = appId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getPercentage() {
		return percentage;
	}

	public void setPercentage(int percentage) {
		this.percentage = percentage;
	}

	public long getCompleteSize() {
		return completeSize;
	}

	public void setCompleteSize(long completeSize) {
		this.completeSize = completeSize;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public boolean isOpenTrash() {
		return openTrash;
	}

	/**
	 * Only changes how the row is shown; it does not affect the stored record.
	 */
	public void setOpenTrash(boolean openTrash) {
		this.openTrash = openTrash;
	}
}
