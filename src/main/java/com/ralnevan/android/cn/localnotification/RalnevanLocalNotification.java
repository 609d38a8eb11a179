package com.ralnevan.android.cn.localnotification;

/**
 * One local notification: its title and text, the time of day it fires and, once handed to
 * RalnevanLocalNotificationManager, its request code and repeat rule. Stored as it is through
 * localnotification.db.DBHelper, so it holds plain values only.
 */
public class RalnevanLocalNotification {

	public static final int REPEAT_NONE = 1;

	public static final int REPEAT_DAY_OF_WEEK = 2;

	public static final int REPEAT_EVERY_DAY = 3;

	private int requestCode;

	private String title;

	private String text;

	/** The drawable shown as the notification's icon; 0 means the app's icon. */
	private int iconResourceId;

	private int hour;

	private int minute;

	private int repeat;

	/** java.util.Calendar day of week (1 = Sunday to 7 = Saturday), for REPEAT_DAY_OF_WEEK. */
	private int dayOfWeek;

	/** Days from today before the first notification, for REPEAT_EVERY_DAY. */
	private int dayDelay;

	public void setStartTime(int hour, int minute) {
		this.hour = hour;
		this.minute = minute;
	}

	public void setNotification(String title, String text) {
		this.title = title;
		this.text = text;
	}

	public void setNotification(String title, String text, int iconResourceId) {
		setNotification(title, text);
		this.iconResourceId = iconResourceId;
	}

	public int getIconResourceId() {
		return iconResourceId;
	}

	public int getRequestCode() {
		return requestCode;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public int getRepeat() {
		return repeat;
	}

	public int getDayOfWeek() {
		return dayOfWeek;
	}

	public int getDayDelay() {
		return dayDelay;
	}

	void setSchedule(int requestCode, int repeat, int dayOfWeek, int dayDelay) {
		this.requestCode = requestCode;
		this.repeat = repeat;
		this.dayOfWeek = dayOfWeek;
		this.dayDelay = dayDelay;
	}
}
