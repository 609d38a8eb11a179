/*
 * Looks up the host app's resources by name and reads market settings from the "ralnevan_market"
 * XML resource. Callers use the process-wide instance from getInstance and must initialize it with
 * one of the two initialize overloads first. Both overloads store a Resources and a LayoutInflater
 * and parse the market XML; the attributes of its market tag become the getter values that
 * GlobalVAR.init copies. The name lookups resolve identifiers through Resources.getIdentifier in
 * the context's package. They return 0 or null when the name is unknown or Resources was never
 * set.
 */
package com.ralnevan.android.cn;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.ralnevan.android.utils.MLog;

import java.io.IOException;
import java.lang.reflect.Field;

import org.acra.ACRA;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RalnevanResource {
	
	private static final String AFFCODE = "affcode";
	private static final String VERSION = "version";
	private static final String CHANNELID = "channelid";
	private static final String SMARTMAD_ID = "smartMadTrackingCode";
	
	private Activity mActivity = null;

	private LayoutInflater mInflater = null;
	private Resources mResources = null;
	private Context mContext = null;
	
	private String mAffcode = null;
	private String mVersion = null;
	private String mChannelId = null;
	private String mSdkVersion = null;
	private String mHideSplash = null;
	private String mNativePay = null;
	
	/**
	 * Created on the first getInstance call and returned unchanged on every later call.
	 */
	private static RalnevanResource mInstance = null;
	private ResourceClass anim;
	private ResourceClass color;
	private ResourceClass drawable;
	private ResourceClass id;
	private ResourceClass layout;
	private ResourceClass xml;
	private ResourceClass string;
	private ResourceClass style;
	
	public static final String MARKET_XML = "ralnevan_market";
	public static final String MARKET_TAG = "market";
	public static final String ALLIANCE_XML = "ralnevan_alliance";
	public static final String INIT_XML = "ralnevan_init";
	public static final String HIDE_SPLASH = "hide_splash";
	public static final String NATIVE_PAY = "native_pay";
	public static final String SDK_VERSION="sdk_version";
	
	/**
	 * Only the Context overload of initialize checks or sets this flag; the Activity overload
	 * reparses the XML on every call.
	 */
	private boolean bInit = false;
	private static final String XML_CLASS_NAME = "xml";
	private static final String DRAWABLE_CLASS_NAME = "drawable";
	private static final String STRING_CLASS_NAME = "string";
	private static final String STYLE_CLASS_NAME = "style";
	private static final String LAYOUT_CLASS_NAME = "layout";
	private static final String ID_CLASS_NAME = "id";
	private static final String ANIM_CLASS_NAME = "anim";
	private static final String COLOR_CLASS_NAME = "color";
	/**
	 * Stays 0, the same value getIdentifier returns for an unknown name, so a caller checks one
	 * value whether the name or the Resources was missing.
	 */
	private int ErrorCode = 0;
	
	private Class mRClass = null;
	/** 日志输出标识 */
	private static final String TAG = "GetActivityResource";

	/**
	 * Only the first call takes effect. A parse failure is printed and bInit is still set, so the
	 * parse is not retried and the market getters stay null.
	 */
	public void initialize(Context context) {
		if (!bInit) {
			mContext = context;
			mResources = mContext.getResources();
			mInflater = LayoutInflater.from(mContext);
			try {
				parseMarketXml();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			bInit = true;
		} else {
			MLog.i(TAG, "init resource again");
		}
	}

	/**
	 * Loads the class named appResClassName and matches its nested classes by simple name. The
	 * market XML is parsed as soon as the nested "xml" class is met, partway through the loop.
	 */
	public void initialize(Activity activity, String appResClassName)
			throws PackageManager.NameNotFoundException, ClassNotFoundException,
			XmlPullParserException, IOException {
		mActivity = activity;
		mContext = activity;
		mResources = mActivity.getResources();
		mInflater = mActivity.getLayoutInflater();
		boolean bdrawable = false, bisInitial = false, bxmlInital = false, banimInitial = false, blayoutInitial = false, bstyleInitial = false, bstringInitial = false, bcolorInitial = false;
		mRClass = Class.forName(appResClassName);
		Class[] classes = mRClass.getClasses();
		for (int res_index = 0; res_index < classes.length; res_index++) {
			String className = classes[res_index].getSimpleName();
			MLog.d(TAG, "----------Class Name:" + className);
			if (DRAWABLE_CLASS_NAME.equals(className)) {
				drawable = new ResourceClass();
				drawable.setClass(classes[res_index]);
				bdrawable = true;
			} else if (ID_CLASS_NAME.equals(className)) {
				id = new ResourceClass();
				id.setClass(classes[res_index]);
				bisInitial = true;
			} else if (LAYOUT_CLASS_NAME.equals(className)) {
				layout = new ResourceClass();
				layout.setClass(classes[res_index]);
				blayoutInitial = true;
			} else if (XML_CLASS_NAME.equals(className)) {
				xml = new ResourceClass();
				xml.setClass(classes[res_index]);
				parseMarketXml();
				bxmlInital = true;
			} else if (ANIM_CLASS_NAME.equals(className)) {
				anim = new ResourceClass();
				anim.setClass(classes[res_index]);
				banimInitial = true;
			} else if (STYLE_CLASS_NAME.equals(className)) {
				style = new ResourceClass();
				style.setClass(classes[res_index]);
				bstyleInitial = true;
			} else if (STRING_CLASS_NAME.equals(className)) {
				string = new ResourceClass();
				string.setClass(classes[res_index]);
				bstringInitial = true;
			} else if (COLOR_CLASS_NAME.equals(className)) {
				color = new ResourceClass();
				color.setClass(classes[res_index]);
				bcolorInitial = true;
			}
		}
		// For example, if the resource class has no nested "anim" class, banimInitial stays false
		// and this throws. The XML has already been parsed by then, and every ResourceClass field
		// set earlier keeps its value.
		if (!bdrawable||!bisInitial||!blayoutInitial||!bxmlInital||!banimInitial||!bstyleInitial||!bcolorInitial||!bstringInitial) {
			MLog.d(TAG, "res initial fail");
			throw new ClassNotFoundException("Reqired Class not specified");
		}else{
			MLog.d(TAG, "every res initial success");
		}
	}

	public static RalnevanResource getInstance() {
		RalnevanResource instance = null;
		if (mInstance == null){
			mInstance = new RalnevanResource();
			instance = mInstance;
		}else{
			instance = mInstance;
		}
		return instance;
	}
	
	public String getAffcode(){
		return mAffcode;
	}
	
	public String getVersion(){
		return mVersion;
	}
	
	public String getChannelId(){
		return mChannelId;
	}
	
	public String getSdkVersion(){
		return mSdkVersion;
	}
	
	public String getHideSplash(){
		return mHideSplash;
	}
	
	public String getNativePay() {
		return mNativePay;
	}
	
	/**
	 * Steps through parser events until the first start tag named "market". It reads six
	 * attributes there; getAttributeValue gives null for any absent one. Later market tags are
	 * ignored, and if none exists the fields keep their previous values.
	 */
	private void parseMarketXml() throws XmlPullParserException, IOException {
		XmlResourceParser xrp = getXmlForParser(MARKET_XML);
		// next() is called only while the current event is not the market tag; break leaves the
		// loop right after reading, so close runs next.
		while (xrp.getEventType() != XmlPullParser.END_DOCUMENT) {
			if (xrp.getEventType() == XmlPullParser.START_TAG
					&& xrp.getName().equals(MARKET_TAG)) {
				mAffcode = xrp.getAttributeValue(null, AFFCODE);
				mVersion = xrp.getAttributeValue(null, VERSION);
				mChannelId = xrp.getAttributeValue(null, CHANNELID);
				mSdkVersion = xrp.getAttributeValue(null, SDK_VERSION);
				mHideSplash = xrp.getAttributeValue(null, HIDE_SPLASH);
				mNativePay = xrp.getAttributeValue(null, NATIVE_PAY);
				break;
			} else {
				xrp.next();
			}
		}
		xrp.close();

		Log.d(TAG, "mAffcode is " + mAffcode);
		Log.d(TAG, "mVersion is " + mVersion);
		Log.d(TAG, "mChannelId is " + mChannelId);
		Log.d(TAG, "mSdkVersion is " + mSdkVersion);
		Log.d(TAG, "mHideSplash is " + mHideSplash);
		Log.d(TAG, "mNativePay is " + mNativePay);
		// Attaches the parsed values to ACRA error reports, keyed by the same attribute names.
		ACRA.getErrorReporter().putCustomData(AFFCODE, mAffcode);
		ACRA.getErrorReporter().putCustomData(VERSION, mVersion);
		ACRA.getErrorReporter().putCustomData(CHANNELID, mChannelId);
		ACRA.getErrorReporter().putCustomData(SDK_VERSION, mSdkVersion);
		ACRA.getErrorReporter().putCustomData(HIDE_SPLASH, mHideSplash);
		ACRA.getErrorReporter().putCustomData("native_pay", mNativePay);
	}
	
	/**
	 * Returns the resource identifier, not a color value.
	 */
	public int getColor(String name) {
		int id = ErrorCode;
		if (mResources != null) {
			id = mResources.getIdentifier(name, COLOR_CLASS_NAME, mContext.getPackageName());
		}else{
			MLog.e(TAG, "this " + name + "not found ");
		}
		
		return id;
	}
	
	/**
	 * Returns null, not an empty string, when the name is unknown.
	 */
	public String getString(String name) {
		String strResult = null;
		if (mResources != null) {
			int id = mResources.getIdentifier(name, STRING_CLASS_NAME, mContext.getPackageName());
			if(id == 0){
				MLog.e(TAG, "this " + name + "not found");
			}else{
				strResult = mResources.getString(id);
			}
		}else{
			MLog.e(TAG, "this " + name + "not found");
		}
		return strResult;
	}
	
	public Drawable getDrawable(String name){
		Drawable drawableResult = null;
		if (mResources != null) {
			int id = mResources.getIdentifier(name, DRAWABLE_CLASS_NAME, mContext.getPackageName());
			if(id == 0){
				MLog.e(TAG, "this " + name + "not found");
			}else{
				drawableResult = mResources.getDrawable(id);
			}
		}else{
			MLog.e(TAG, "this " + name + "not found");
		}
		return drawableResult;
	}
	
	public int getDrawableForId(String name) {
		int id = ErrorCode;
		if (mResources != null) {
			id = mResources.getIdentifier(name, DRAWABLE_CLASS_NAME, mContext.getPackageName());
		}else{
			MLog.e(TAG, "this " + name + "not found");
		}
		
		return id;
	}
	
	public int getLayoutForId(String layout) {
		int id = ErrorCode;
		if (mResources != null) {
			id = mResources.getIdentifier(layout, LAYOUT_CLASS_NAME, mContext.getPackageName());
		}else{
			MLog.e(TAG, "LayoutInflater does not init");
		}
		
		return id;
	}
	
	/**
	 * Inflates with a null root, so layout parameters declared on the layout's root element are
	 * not applied.
	 */
	public View getLayoutForView(String layout){
		View view = null;
		if (mResources != null) {
			int id = mResources.getIdentifier(layout, LAYOUT_CLASS_NAME, mContext.getPackageName());
			if(mInflater == null || id == 0){
				MLog.e(TAG, "this" + layout + "does not init");
			}else{
				view = mInflater.inflate(id, null);
			}
		}else{
			MLog.e(TAG, "this " + layout + " not found");
		}
		return view;
	}

	public int getId(String name) {
		int id = ErrorCode;
		if (mResources != null) {
			id = mResources.getIdentifier(name, ID_CLASS_NAME, mContext.getPackageName());
		}else{
			MLog.e(TAG, "this " + name + "not found");
		}
		return id;
	}
	
	/**
	 * Decodes a new Bitmap on every call; nothing is cached here.
	 */
	public Bitmap getBitmap(String name) {
		Bitmap bitmapResult = null;
		if (mResources != null) {
			int id = mResources.getIdentifier(name, DRAWABLE_CLASS_NAME, mContext.getPackageName());
			if(id == 0){
				MLog.e(TAG, "this " + name + "not found");
			}else{
				bitmapResult = BitmapFactory.decodeResource(mResources,id);
			}
		}else{
			MLog.e(TAG, "this " + name + "not found");
		}
		return bitmapResult;
	}
	
	public int getStyle(String name) {
		int id = ErrorCode;
		if (mResources != null) {
			id = mResources.getIdentifier(name, STYLE_CLASS_NAME, mContext.getPackageName());
		}else{
			MLog.e(TAG, "this " + name + "not found");
		}
		
		return id;
	}
	
	public int getAnim(String name) {
		int id = ErrorCode;
		if (mResources != null) {
			 id = mResources.getIdentifier(name, ANIM_CLASS_NAME, mContext.getPackageName());
		}else{
			MLog.e(TAG, "this " + name + "not found");
		}
		
		return id;
	}
	
	public XmlResourceParser getXmlForParser(String name){
		XmlResourceParser xrp = null ;
		if (mResources != null) {
			int id = mResources.getIdentifier(name, XML_CLASS_NAME, mContext.getPackageName());
			if(id == 0){
				MLog.e(TAG, "this " + name + "not found");
			}else{
				xrp = mResources.getXml(id);
			}
		}else{
			MLog.e(TAG, "this " + name + "not found");
		}
		return xrp;
	}
	
	public int getXmlForId(String name){
		int id = ErrorCode;
		if (mResources != null) {
			id = mResources.getIdentifier(name, XML_CLASS_NAME, mContext.getPackageName());
		}else{
			MLog.e(TAG, "this " + name + "not found");
		}
		return id;
	}
	
	/**
	 * Wraps one nested class of the generated resource class and reads its static int fields by
	 * name through reflection.
	 */
	public class ResourceClass {
		private Class mResClass;
		
		void setClass(Class cls) {
			mResClass = cls;
		}
		
		/*
		 * Returns the value of the named field of the resource class, or -1
		 * if it cannot be read.
		 */
		public int get(String name) {
			int ret = -1;
			try {
				Field f = mResClass.getField(name);
				// The argument is ignored for a static field. A missing field, or a value that
				// does not cast to Integer, ends in a catch, and -1 is returned; this differs from
				// the 0 the outer lookups return.
				ret = (Integer) f.get(mResClass);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
			} catch (Throwable e) {
			}
			return ret;
		}
	}

}
