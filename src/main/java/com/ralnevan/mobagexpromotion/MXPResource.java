/*
 * Looks up Android resources by name through Resources.getIdentifier in the current context's
 * package, returning ids, strings, drawables, bitmaps, inflated views or xml parsers. One shared
 * instance is obtained with getInstance and must be given a context by one of the two initialize
 * methods before lookups return anything but 0 or null. The Activity overload also reflects over
 * the named R class and wraps each of eight nested resource classes in a ResourceClass. When it
 * meets the xml class, it reads the attributes of the first market element of the ralnevan_market
 * xml into fields exposed by getters.
 */
package com.ralnevan.mobagexpromotion;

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

import com.ralnevan.mobagexpromotion.utils.MLog;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Singleton that looks up resources by name with Resources.getIdentifier in the context's package.
 * It also reads the first market tag of the ralnevan_market xml resource.
 */
public class MXPResource {
	/** default tag for MLog */
	private static final String TAG = "RalnevanXPromotion-GetActivityResource";

	/**
	 * Resource type names passed as the defType argument of getIdentifier; they must match
	 * Android's resource type names exactly.
	 */
	public static final String ANIM = "anim";

	public static final String COLOR = "color";

	public static final String DRAWABLE = "drawable";

	public static final String ID = "id";

	public static final String LAYOUT = "layout";

	public static final String STRING = "string";

	public static final String STYLE = "style";

	public static final String XML = "xml";

	/**
	 * R class loaded by name in the Activity initialize; its nested classes feed the ResourceClass
	 * wrappers.
	 */
	private Class mRClass = null;

	/**
	 * Supplies the package name for every lookup; it is set together with mResources, so the null
	 * check on mResources also guards this field.
	 */
	private Context mContext = null;

	private Activity mActivity;

	private Resources mResources = null;

	private LayoutInflater mInflater = null;

	/**
	 * Returned when mResources is null; it equals the 0 that getIdentifier gives for an unknown
	 * name, so callers see 0 in both cases.
	 */
	private int ErrorCode = 0;

	/**
	 * Set only by initialize(Context); the Activity overload neither reads nor sets it, so a later
	 * initialize(Context) still runs after it.
	 */
	private boolean bInit = false;
	
	/**
	 * Reads int constants from one nested R class by reflection, e.g. get("app_name") on the
	 * string class returns that field's value.
	 */
	public class ResourceClass {
		private Class mResClass;
		// Get property
		public   int get(String property) {
			// -1 is returned when the field is missing or cannot be read, unlike the name-based
			// lookups below, which give 0.
			int retValue = -1;
			try {
				// For a static field the object argument of Field.get is ignored, so passing the
				// Class works; a non-Integer field throws ClassCastException, which the Throwable
				// catch turns into -1.
				retValue = (Integer) mResClass.getField(property).get(mResClass);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
			} catch (Throwable e) {
			}
			return retValue;
		}

		// set Class
		void setClass(Class resClass) {
			mResClass = resClass;
		}
	}
	
	/**
	 * Resource Wrapper
	 */
	private ResourceClass anim;

	private ResourceClass color;

	private ResourceClass drawable;

	private ResourceClass id;

	private ResourceClass layout;

	private ResourceClass string;

	private ResourceClass style;

	private ResourceClass xml;
	
	/**
	 * Class type for Resource
	 */
	private static final String ANIM_CLASS_NAME = "anim";

	private static final String COLOR_CLASS_NAME = "color";

	private static final String DRAWABLE_CLASS_NAME = "drawable";

	private static final String ID_CLASS_NAME = "id";

	private static final String LAYOUT_CLASS_NAME = "layout";

	private static final String STRING_CLASS_NAME = "string";

	private static final String STYLE_CLASS_NAME = "style";

	private static final String XML_CLASS_NAME = "xml";
	
	
	private static MXPResource mInstance = null;
	
	/**
	 * Binds the singleton to a context once; later calls only log and keep the first context,
	 * whose package is used by every lookup.
	 */
	public void initialize(Context context){
		if(!bInit){
			mContext = context;
			mResources = mContext.getResources();
			mInflater = LayoutInflater.from(mContext);
			bInit = true;
		}else{
			MLog.i(TAG, "init resource again");
		}
	
	}
	
	/**
	 * Requires the named R class to contain all eight nested classes drawable, id, layout, xml,
	 * anim, style, string and color, wrapping each as it is found. Unlike the Context overload, it
	 * rebinds the context on every call.
	 */
	public void initialize(Activity contextActivity, String resClassName)
			throws PackageManager.NameNotFoundException,
			ClassNotFoundException, XmlPullParserException, IOException {
		mActivity = contextActivity;
		mContext = contextActivity;

		// Resources must be set before the loop because parseMarketXml, run when the xml class is
		// met, finds the market file through getXmlForParser, which returns null while mResources
		// is null.
		mResources = mActivity.getResources();

		mInflater = mActivity.getLayoutInflater();

		// Attributes for check
		boolean bDrawableInit = false;
		boolean bIdInit = false;
		boolean bLayoutInit = false;
		boolean bXmlInit = false;
		boolean bAnimInit = false;
		boolean bStyleInit = false;
		boolean bStringInit = false;
		boolean bColorInit = false;
        
		// The name of R class
		mRClass = Class.forName(resClassName);

		// getClasses returns the public member classes, and getSimpleName gives e.g. "drawable"
		// for R.drawable, which is matched against the names below.
		Class[] anClass = mRClass.getClasses();

		for (int i = 0; i < anClass.length; i++) {
			String className = anClass[i].getSimpleName();
			MLog.d(TAG, "----------Class Name:" + className);
			if (DRAWABLE_CLASS_NAME.equals(className)) {
				drawable = new ResourceClass();
				drawable.setClass(anClass[i]);
				bDrawableInit = true;
			} else if (ID_CLASS_NAME.equals(className)) {
				id = new ResourceClass();
				id.setClass(anClass[i]);
				bIdInit = true;
			} else if (LAYOUT_CLASS_NAME.equals(className)) {
				layout = new ResourceClass();
				layout.setClass(anClass[i]);
				bLayoutInit = true;
			} else if (XML_CLASS_NAME.equals(className)) {
				xml = new ResourceClass();
				xml.setClass(anClass[i]);
				// Parser errors thrown here escape initialize and leave the nested classes after
				// xml unprocessed.
				parseMarketXml();
				bXmlInit = true;
			} else if (ANIM_CLASS_NAME.equals(className)) {
				anim = new ResourceClass();
				anim.setClass(anClass[i]);
				bAnimInit = true;
			} else if (STYLE_CLASS_NAME.equals(className)) {
				style = new ResourceClass();
				style.setClass(anClass[i]);
				bStyleInit = true;
			} else if (STRING_CLASS_NAME.equals(className)) {
				string = new ResourceClass();
				string.setClass(anClass[i]);
				bStringInit = true;
			} else if (COLOR_CLASS_NAME.equals(className)) {
				color = new ResourceClass();
				color.setClass(anClass[i]);
				bColorInit = true;
			}
		}

		// Any missing nested class fails the whole call, though the wrappers and context set so
		// far stay assigned.
		if (!bDrawableInit || !bIdInit
				|| !bLayoutInit || !bXmlInit || !bAnimInit || !bStyleInit
				|| !bColorInit || !bStringInit) {
			MLog.d(TAG, "res initial fail");
			throw new ClassNotFoundException("Reqired Class not specified");

		}else{
			MLog.d(TAG, "every res initial success");
		}
	}
	
	/**
	 * Lazily creates the shared instance on the first call and returns the same one afterwards.
	 */
	public static MXPResource getInstance(){
		if(mInstance == null)
			mInstance = new MXPResource();
			return mInstance;
		
		
	}


	private static final String AFFCODE = "affcode";

	private static final String VERSION = "version";

	private static final String CHANNELID = "channelid";

	public static final String SDK_VERSION = "sdk_version";
	
	public static final String HIDE_SPLASH = "hide_splash";

	public static final String MARKET_TAG = "market";

	public static final String MARKET_XML = "ralnevan_market";
	
	public static final String ALLIANCE_XML = "ralnevan_alliance";
	
	public static final String INIT_XML = "ralnevan_init";

	private String mAffcode;

	private String mVersion;

	private String mChannelId;

	private String mSdkVersion;

	private String mHideSplash;

	public String getAffcode() {
		return this.mAffcode;
	}

	public String getVersion() {
		return this.mVersion;
	}

	public String getChannelId() {
		return this.mChannelId;
	}

	public String getSdkVersion() {
		return this.mSdkVersion;
	}

	public String getHideSplash() {
		return this.mHideSplash;
	}
	
	/**
	 * Walks events from the start of the market xml until the first element named market or the
	 * end of the document; each attribute getter yields null for an absent attribute.
	 */
	private void parseMarketXml() throws XmlPullParserException, IOException{
		boolean parseFinished = false;
		XmlResourceParser xrp = getXmlForParser(MARKET_XML);
		// An app without the market xml keeps the fields as they are.
		if (xrp == null)
			return;
		
		while (true) {
			if (parseFinished) {
				break;
			}

			// getEventType reports the current event; next is called only while unfinished, so
			// after a match the parser still sits on the market element when it is closed.
			switch (xrp.getEventType()) {
			case XmlPullParser.START_TAG:
				if (xrp.getName().equals(MARKET_TAG)) {
					mAffcode = xrp.getAttributeValue(null, AFFCODE);

					mVersion = xrp.getAttributeValue(null, VERSION);

					mChannelId = xrp.getAttributeValue(null, CHANNELID);

					mSdkVersion = xrp.getAttributeValue(null, SDK_VERSION);

					mHideSplash = xrp.getAttributeValue(null, HIDE_SPLASH);

					// only the first market tag is read
					parseFinished = true;
				}
				break;
			case XmlPullParser.END_DOCUMENT:
				parseFinished = true;
				break;
			}
			if (!parseFinished) {
				xrp.next();
			}
		}
		xrp.close();

		Log.d(TAG, "mAffcode is " + mAffcode);
		Log.d(TAG, "mVersion is " + mVersion);
		Log.d(TAG, "mChannelId is " + mChannelId);
		Log.d(TAG, "mSdkVersion is " + mSdkVersion);
		Log.d(TAG, "mHideSplash is " + mHideSplash);
	}
	
	/**
	 * Returns the color resource id, not the color value; 0 means not found or not initialized.
	 */
	public int getColor(String colorname) {
		int color = ErrorCode;
		if (mResources!= null) {
			color = mResources.getIdentifier(colorname, COLOR, mContext.getPackageName());
		} else {
			MLog.e(TAG, "this " + colorname + "not found ");
		}

		return color;
	}
	
	public String getString(String strname) {
		String str = null;
		if (mResources!= null) {
			// getIdentifier returns 0 for an unknown name, which is checked so getString is never
			// called with that id.
			int strid = mResources.getIdentifier(strname, STRING, mContext.getPackageName());
			if(strid == 0){
				MLog.e(TAG, "this " + strname + "not found");
			}else
			{
				str = mResources.getString(strid);
			}
		} else {
			MLog.e(TAG, "this " + strname + "not found");
		}
		return str;
	}

	public Drawable getDrawable(String drawname) {
		Drawable drawableObj = null;
		if (mResources!= null) {
			int resId = mResources.getIdentifier(drawname, DRAWABLE, mContext.getPackageName());
			if(resId != 0){
				drawableObj = mResources.getDrawable(resId);
			}else{
				MLog.e(TAG, "this " + drawname + "not found");
			}
		} else {
			MLog.e(TAG, "this " + drawname + "not found");
		}
		return drawableObj;
	}

	public int getDrawableForId(String drawname) {
		int drawableid = ErrorCode;
		if (mResources!= null) {
			drawableid = mResources.getIdentifier(drawname, DRAWABLE, mContext.getPackageName());
		} else {
			MLog.e(TAG, "this " + drawname + "not found");
		}

		return drawableid;
	}
	
	public int getLayoutForId(String layoutname){
		int layoutid = ErrorCode;
		if (mResources!= null) {
			layoutid = mResources.getIdentifier(layoutname, LAYOUT, mContext.getPackageName());
		} else {
			MLog.e(TAG, "LayoutInflater does not init");
		}

		return layoutid;
	}

	/**
	 * Inflates the named layout with no parent, so the root's layout params from the xml are not
	 * applied; the result is null when the name is unknown or no inflater is set.
	 */
	public View getLayoutForView(String layoutname){
		View tempView = null;
		if (mResources!= null) {
			int layoutId = mResources.getIdentifier(layoutname, LAYOUT, mContext.getPackageName());
			if(mInflater != null && layoutId != 0) 
				tempView = mInflater.inflate(layoutId, null);
			else {
				MLog.e(TAG, "this"+layoutname+"does not init");
			}
		} else {
			MLog.e(TAG, "this " + layoutname + " not found");
		}

		return tempView;
	}
	
	public int getId(String idname) {
		int idi = ErrorCode;
		if (mResources!= null) {
			idi = mResources.getIdentifier(idname, ID, mContext.getPackageName());
		} else {
			MLog.e(TAG, "this " + idname + "not found");
		}

		return idi;
	}
	
	/**
	 * General form of the id lookups that takes the type name, e.g. getId("drawable", "icon")
	 * gives the same result as getDrawableForId("icon").
	 */
	public int getId(String type,String idname) {
		int idi = ErrorCode;
		if (mResources!= null) {
			idi = mResources.getIdentifier(idname, type, mContext.getPackageName());
		} else {
			MLog.e(TAG, "this " + idname + "not found");
		}

		return idi;
	}

	public Bitmap getBitmap(String imgname){
		Bitmap bitmapobj = null;
		if (mResources!= null) {
			int resId = mResources.getIdentifier(imgname, DRAWABLE, mContext.getPackageName());
			if(resId != 0){
				// decodeResource returns null when the resource cannot be decoded as a bitmap, so
				// a null result does not always mean the name was missing.
				bitmapobj = BitmapFactory.decodeResource(mResources, resId);
			}else{
				MLog.e(TAG, "this " + imgname + "not found");
			}
		} else {
			MLog.e(TAG, "this " + imgname + "not found");
		}
		return bitmapobj;
	}
	
	public int getStyle(String stylename) {
		int stylei = ErrorCode;
		if (mResources!= null) {
			stylei = mResources.getIdentifier(stylename,STYLE, mContext.getPackageName());
		} else {
			MLog.e(TAG, "this " + stylename + "not found");
		}

		return stylei;
	}
	
	public int getAnim(String animname) {
		int animi = ErrorCode;
		if (mResources != null) {
			animi = mResources.getIdentifier(animname, ANIM, mContext.getPackageName());
		} else {
			MLog.e(TAG, "this " + animname + "not found");
		}

		return animi;
	}
	
	/**
	 * The caller receives an open parser; parseMarketXml closes the one it gets from here when it
	 * is done.
	 */
	public XmlResourceParser getXmlForParser(String xmlname){
		XmlResourceParser parserObj = null;
		if (mResources!= null) {
			int resId = mResources.getIdentifier(xmlname, XML, mContext.getPackageName());
			if(resId == 0){
				MLog.e(TAG, "this " + xmlname + "not found");
			}else{
				parserObj = mResources.getXml(resId);
			}
		} else {
			MLog.e(TAG, "this " + xmlname + "not found");
		}

		return parserObj;	
	}
	
	public int getXmlForId(String xmlName) {
		int xmlid = ErrorCode;
		if (mResources!= null) {
			xmlid = mResources.getIdentifier(xmlName, XML, mContext.getPackageName());
		} else {
			MLog.e(TAG, "this " + xmlName + "not found");
		}

		return xmlid;
	}
}
