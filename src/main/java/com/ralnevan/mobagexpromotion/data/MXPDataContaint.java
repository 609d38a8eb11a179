/*
 * Keeps the promotion lists for each trigger as static state and turns a trigger request into an
 * ad on screen. Each request method checks gates such as controller lifecycle status, the enabled
 * flag and preference intervals, then picks a cooled-down promotion by weighted random draw in
 * getPromotion. requestAD then dispatches on the promotion type to one of four show methods. The
 * singleton holds at most one dialog or popup of each form and dismisses the old one before
 * building the next. After a pick or a successful show, the static pid and cid fields hold the
 * chosen promotion and creative for each trigger.
 */
package com.ralnevan.mobagexpromotion.data;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.ralnevan.mobagexpromotion.MXPResource;
import com.ralnevan.mobagexpromotion.db.DBFetcher;
import com.ralnevan.mobagexpromotion.entity.PromotionBean;
import com.ralnevan.mobagexpromotion.exception.MXPDataNullException;
import com.ralnevan.mobagexpromotion.utils.FunctionUtils;
import com.ralnevan.mobagexpromotion.utils.MLog;
import com.ralnevan.mobagexpromotion.utils.MXPConstants;
import com.ralnevan.mobagexpromotion.utils.MXPPreferencesUtils;
import com.ralnevan.mobagexpromotion.view.DialogAdDialog;
import com.ralnevan.mobagexpromotion.view.FullScreenAdDialog;
import com.ralnevan.mobagexpromotion.view.IconListAdView;
import com.ralnevan.mobagexpromotion.view.PopupAdView;

import java.util.ArrayList;

public class MXPDataContaint {
	private final static String TAG = "RalnevanXPromotion";
	/**
	 * Created lazily by getInstance and set back to null by recycle, so the next getInstance
	 * builds a fresh instance whose ad slots are empty.
	 */
	private static MXPDataContaint dataContaint = null;
	/**
	 * One slot for each ad form; each show method dismisses whatever its slot holds and replaces
	 * it, so two ads of the same form never stay open together.
	 */
	private DialogAdDialog dialogAd = null;
	private FullScreenAdDialog fullAd = null;
	private PopupWindow iconwin = null;
	private PopupWindow popwin = null;

	/**
	 * Read only by the debug printing in requestResumeAD; ads are picked from the per-trigger
	 * lists below.
	 */
	public static ArrayList<PromotionBean> promotionDataList;
	/**
	 * Candidate lists for each trigger; getPromotion returns null for a null or empty list, so a
	 * request made before a list is loaded only logs.
	 */
	public static ArrayList<PromotionBean> resumeDataList;
	public static ArrayList<PromotionBean> exitDataList;
	public static ArrayList<PromotionBean> startDataList;
	public static ArrayList<PromotionBean> manualDataList;
	/**
	 * Pid fields are written by getPromotion when it picks a bean; cid fields are written by
	 * setCid, which only the full-screen and dialog paths call.
	 */
	public static String resumePid = null;
	public static String resumeCid = null;
	public static String exitPid = null;
	public static String exitCid = null;
	public static String startPid = null;
	public static String startCid = null;

	public static MXPDataContaint getInstance() {
		if (dataContaint == null) {
			dataContaint = new MXPDataContaint();
		}
		return dataContaint;
	}

	/**
	 * Leaves resumeDataList and the pid and cid strings as they are.
	 */
	public static void recycle() {
		promotionDataList = null;
		exitDataList = null;
		startDataList = null;
		manualDataList = null;
		dataContaint = null;
	}

	/**
	 * Drops the references without calling dismiss, so a window still on screen is not closed
	 * here.
	 */
	public void onDestroy() {
		dialogAd = null;
		iconwin = null;
		fullAd = null;
		popwin = null;
	}

	private MXPDataContaint() {
	}

	/**
	 * Synchronized on the singleton, so show calls from different threads run one at a time.
	 * Returns true only when the dialog reports itself complete and has been shown; otherwise the
	 * new, unshown dialog stays in fullAd and the cid is left unchanged.
	 */
	public synchronized boolean showFullScreenAD(final Activity activity,
			final PromotionBean bean) {
		boolean result = false;
		MLog.i(TAG, "show full screen ad!");
		MXPResource R = MXPResource.getInstance();
		if (fullAd != null) {
			MLog.d(TAG, "fullAd != null");
			fullAd.dismiss();
			fullAd = null;
		}

		fullAd = new FullScreenAdDialog(activity, R.getId("style",
				"promotion_dialog"), bean);
		Window win = fullAd.getWindow();
		WindowManager.LayoutParams params = win.getAttributes();
		// Zero offsets put the window exactly where its gravity places it, with no shift.
		params.x = 0;
		params.y = 0;
		win.setAttributes(params);
		if(fullAd.isCompleted()){
			fullAd.show();
			setCid(bean.getTrigger(), fullAd.getCreativeId());
			result =  true;
		}
		return result;
	}

	/**
	 * Follows the same steps as showFullScreenAD, using DialogAdDialog and the dialogAd slot.
	 */
	public synchronized boolean showDialogAD(final Activity activity, final PromotionBean bean) {
		boolean result =  false;
		MLog.i(TAG, "show dialog ad!");
		MXPResource R = MXPResource.getInstance();
		if (dialogAd != null) {
			MLog.d(TAG, "dialogAd != null");
			dialogAd.dismiss();
			dialogAd = null;
		}
		// 半屏对话框
		dialogAd = new DialogAdDialog(activity, R.getId("style",
				"promotion_dialog"), bean);
		Window win = dialogAd.getWindow();
		WindowManager.LayoutParams params = win.getAttributes();
		params.x = 0;
		params.y = 0;
		win.setAttributes(params);
		if(dialogAd.isCompleted()){
			dialogAd.show();
			setCid(bean.getTrigger(), dialogAd.getCreativeId());
			result =  true;
		}
		return result;
	}

	public synchronized boolean showIconListAD(final Activity activity,
			final PromotionBean bean) {
		boolean result =  false;
		MLog.i(TAG, "iconList ad!");
		MXPResource R = MXPResource.getInstance();

		// The view is built before the old window is dismissed, so a failure in the constructor
		// leaves the previous popup open.
		final IconListAdView pop = new IconListAdView(activity, bean);
		if (iconwin != null) {
			MLog.d(TAG, "popwin != null");
			iconwin.dismiss();
			iconwin = null;
		}

		// The window takes its size from the dimensions the view reports, and the view gets a
		// handle to the window.
		iconwin = new PopupWindow(pop, pop.getViewWidth(), pop.getViewHeight());
		pop.setPopupWindow(iconwin);
		if(pop.isCompleted()){
			Rect frame = new Rect();
			activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			// The top of the visible display frame is taken as the status bar height and used as
			// the y offset, so popups anchored at the top or sides sit below it; the bottom case
			// passes 0.
			int statusBarHeight = frame.top;
			try {
				// walk up to the top-level parent activity
				Activity a = activity;
				// getParent is non-null only for an activity embedded in another, so this loop
				// climbs to the outermost activity and the popup is anchored to its decor view.
				while(true) {
					if(a.getParent() != null) {
						a = a.getParent();
					}else {
						break;
					}
				}
				// Any align value other than the four listed falls to the centred placement with
				// the gallery animation.
				switch (pop.getAlign()) {
				case MXPConstants.ALIGN_TOP_CENTER:
					iconwin.setAnimationStyle(R.getStyle("promotion_top_popup_anim"));
					iconwin.showAtLocation(a.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL
							, 0, statusBarHeight);
					break;
				case MXPConstants.ALIGN_BOTTOM_CENTER:
					iconwin.setAnimationStyle(R.getStyle("promotion_bottom_popup_anim"));
					iconwin.showAtLocation(a.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					break;
				case MXPConstants.ALIGN_LEFT_CENTER:
					iconwin.setAnimationStyle(R.getStyle("promotion_left_popup_anim"));
					iconwin.showAtLocation(a.getWindow().getDecorView(), Gravity.LEFT | Gravity.CENTER_VERTICAL
							, 0, statusBarHeight);
					break;
				case MXPConstants.ALIGN_RIGHT_CENTER:
					iconwin.setAnimationStyle(R.getStyle("promotion_right_popup_anim"));
					iconwin.showAtLocation(a.getWindow().getDecorView(), Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, statusBarHeight);
					break;
				default:
					iconwin.setAnimationStyle(R.getStyle("promotion_PhotoGalleryDialogAnimation"));
					iconwin.showAtLocation(a.getWindow().getDecorView(), Gravity.CENTER
							, 0, statusBarHeight);
					break;
				}
				result = true;
			}catch (Exception e) {
				e.printStackTrace();
				MLog.e(TAG, "failed to show popup ad!");
			}
		}
		return result;
	}

	/**
	 * Same steps as showIconListAD, using PopupAdView and the popwin slot.
	 */
	public synchronized boolean showPoPupAD(final Activity activity, final PromotionBean bean) {
		boolean result = false;
		MLog.i(TAG, "popup ad!");
		MXPResource R = MXPResource.getInstance();

		int statusBarHeight;
		final PopupAdView pop = new PopupAdView(activity, bean);
		if (popwin != null) {
			MLog.d(TAG, "popwin != null");
			popwin.dismiss();
			popwin = null;
		}

		popwin = new PopupWindow(pop, pop.getViewWidth(), pop.getViewHeight());
		pop.setPopupWindow(popwin);
		if(pop.isCompleted()){
			Rect frame = new Rect();
			activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			statusBarHeight = frame.top;
			try {
				// walk up to the top-level parent activity
				Activity a = activity;
				while(true) {
					if(a.getParent() != null) {
						a = a.getParent();
					}else {
						break;
					}
				}
				switch (pop.getAlign()) {
				case MXPConstants.ALIGN_TOP_CENTER:
					popwin.setAnimationStyle(R.getStyle("promotion_top_popup_anim"));
					popwin.showAtLocation(a.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL
							, 0, statusBarHeight);
					break;
				case MXPConstants.ALIGN_BOTTOM_CENTER:
					popwin.setAnimationStyle(R.getStyle("promotion_bottom_popup_anim"));
					popwin.showAtLocation(a.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					break;
				case MXPConstants.ALIGN_LEFT_CENTER:
					popwin.setAnimationStyle(R.getStyle("promotion_left_popup_anim"));
					popwin.showAtLocation(a.getWindow().getDecorView(), Gravity.LEFT | Gravity.CENTER_VERTICAL
							, 0, statusBarHeight);
					break;
				case MXPConstants.ALIGN_RIGHT_CENTER:
					popwin.setAnimationStyle(R.getStyle("promotion_right_popup_anim"));
					popwin.showAtLocation(a.getWindow().getDecorView(), Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, statusBarHeight);
					break;
				default:
					popwin.setAnimationStyle(R.getStyle("promotion_PhotoGalleryDialogAnimation"));
					popwin.showAtLocation(a.getWindow().getDecorView(), Gravity.CENTER
							, 0, statusBarHeight);
					break;
				}
				result = true;
			}catch (Exception e) {
				e.printStackTrace();
				MLog.e(TAG, "failed to show popup ad!");
			}
		}
		return result;
	}

	public void requestStartAD(final Activity activity, int showType) {
		MLog.i(TAG, "requestStartAD");
		// Acts only while the controller status is RESUME or CREATE; in any other status the call
		// returns without logging a reason.
		if (MXPController.activityLiveStatus == MXPConstants.RESUME
				|| MXPController.activityLiveStatus == MXPConstants.CREATE) {
			if (MXPController.enabled
					&& MXPPreferencesUtils.isImmunityOver(activity)
					&& MXPPreferencesUtils.isStartIntervalOver(activity)) {
				// 符合条件，进行各种广告处理

				PromotionBean promotion = getPromotion(startDataList, activity);
				if (promotion == null) {
					MLog.e(TAG, "No Start Ads!");
				} else {
					// On a successful show, the trigger's interval clock restarts and the
					// promotion's start time is saved to the bean and the database. The database
					// value is what getPromotion's cooldown check reads next time.
					if(requestAD(promotion.getType(), activity, promotion, showType)){
						MXPPreferencesUtils.setStartBeginTime(activity);
						promotion.setStart_time(FunctionUtils.getNowTime());
						DBFetcher.getInstance(activity).updatePromotion(promotion.getId(),promotion.getStart_time());
					}
				}
			} else {
				MLog.i(TAG, "Immunity time, or StartInterval not over");
			}
		}
	}

	public void requestExitAD(final Activity activity, int showType) {
		MLog.i(TAG, "requestExitAD");
		if (MXPController.activityLiveStatus == MXPConstants.RESUME
				|| MXPController.activityLiveStatus == MXPConstants.CREATE) {
			// The exit path is gated by the end interval instead of the start interval, and
			// restarts it with setEndBeginTime.
			if (MXPController.enabled
					&& MXPPreferencesUtils.isImmunityOver(activity)
					&& MXPPreferencesUtils.isEndIntervalOver(activity)) {
				// 符合条件，进行各种广告处理

				PromotionBean promotion = getPromotion(exitDataList, activity);
				if (promotion == null) {
					MLog.e(TAG, "No Exit Ads!");
				} else {
					if(requestAD(promotion.getType(), activity, promotion, showType)){
						MXPPreferencesUtils.setEndBeginTime(activity);
						promotion.setStart_time(FunctionUtils.getNowTime());
						DBFetcher.getInstance(activity).updatePromotion(promotion.getId(),promotion.getStart_time());
					}	
				}
			} else {
				MLog.i(TAG, "Immunity time, or StartInterval not over");
			}
		}
	}

	public void requestResumeAD(final Activity activity, int showType) {
		MLog.i(TAG, "requestResumeAD");
		if (MXPController.activityLiveStatus == MXPConstants.RESUME
				|| MXPController.activityLiveStatus == MXPConstants.CREATE) {
			// The resume path is gated by the resume interval and restarts it with
			// setResumeBeginTime.
			if (MXPController.enabled
					&& MXPPreferencesUtils.isImmunityOver(activity)
					&& MXPPreferencesUtils.isResumeIntervalOver(activity)) {
				// 符合条件，进行各种广告处理
				System.out.println("**********************");
				// Debug dump of the whole promotion list to stdout; it does not affect which
				// resume ad is picked.
				if(promotionDataList != null){
					System.out.println(promotionDataList.size());
					for (PromotionBean pb : promotionDataList) {
						System.out.println(pb.getId());
						System.out.println(pb.getName());
						System.out.println(pb.getTrigger());
						System.out.println(pb.getType());
					}
				}
				System.out.println("**********************");
				PromotionBean promotion = getPromotion(resumeDataList, activity);
				if (promotion == null) {
					MLog.e(TAG, "No Resume Ads!");
				} else {
					if(requestAD(promotion.getType(), activity, promotion, showType)){
						MXPPreferencesUtils.setResumeBeginTime(activity);
						promotion.setStart_time(FunctionUtils.getNowTime());
						DBFetcher.getInstance(activity).updatePromotion(promotion.getId(),promotion.getStart_time());
					}
				}
			} else {
				MLog.i(TAG, "Immunity time, or StartInterval not over");
			}
		}
	}


	/**
	 * Skips the lifecycle and interval checks and shows with SHOW_DEFAULT. If the controller is
	 * disabled or immunity is not over, it returns quietly without throwing. No start time is
	 * stamped, so a manual show does not start a cooldown.
	 */
	public void requestManualAD(final Activity activity) throws MXPDataNullException {
		MLog.i(TAG, "requestManualAD");

		if (MXPController.enabled
				&& MXPPreferencesUtils.isImmunityOver(activity)) {
			// 符合条件，进行各种广告处理
			PromotionBean promotion = getPromotion(manualDataList, activity);
			if (promotion == null) {
				MLog.e(TAG, "No Manual Ads!");
				throw new MXPDataNullException();
			}
			if(!requestAD(promotion.getType(), activity, promotion)){
				MLog.e(TAG, "Failed to load Manual Ads!");
				throw new MXPDataNullException();
			}
		}
	}

	/**
	 * Checks neither the enabled flag nor immunity. It throws when no manual promotion has the
	 * requested type, when none is cooled down, or when showing fails.
	 */
	public synchronized void requestManualAD(final Activity activity, int type) throws MXPDataNullException {
		ArrayList<PromotionBean> list = selectePromotionByType(manualDataList, type);
		if(list==null){
			throw new MXPDataNullException();
		}
		PromotionBean promotion = getPromotion(list, activity);
		if(promotion==null){
			MLog.e(TAG, "No Manual Ads!");
			throw new MXPDataNullException();
		}
		if(!requestAD(type, activity, promotion)){
			MLog.e(TAG, "Failed to load Manual Ads!");
			throw new MXPDataNullException();
		}
	}

	/**
	 * Returns null instead of an empty list when nothing matches, so the caller's single null
	 * check covers both a missing list and no match.
	 */
	private ArrayList<PromotionBean> selectePromotionByType(
			ArrayList<PromotionBean> list, int type) {
		if(list == null || list.isEmpty()){
			return null;
		}else{
			ArrayList<PromotionBean> ps = new ArrayList<PromotionBean>();
			for (PromotionBean p : list) {
				if(p.getType()==type){
					ps.add(p);
				}
			}
			if(ps.isEmpty() || ps.size() == 0)
				return null;
			return ps;
		}
	}

	private boolean requestAD(int type, Activity activity, PromotionBean promotion){
		return requestAD(type, activity, promotion,MXPConstants.SHOW_DEFAULT);
	}
	/**
	 * showType vetoes some forms. SHOW_WINDOW blocks full-screen and dialog ads, and SHOW_RESUME
	 * blocks popup and icon-list ads. For example, TYPE_POPUP with SHOW_RESUME returns false
	 * without showing anything; an unknown type also returns false.
	 */
	private boolean requestAD(int type, Activity activity, PromotionBean promotion, int showType) {
		boolean isCompleted = false;
		switch (type) {
		case MXPConstants.TYPE_FULL_SCREEN:
			if (showType != MXPConstants.SHOW_WINDOW) {
				isCompleted = showFullScreenAD(activity, promotion);
			}
			break;
		case MXPConstants.TYPE_DIALOG:
			if (showType != MXPConstants.SHOW_WINDOW) {
				isCompleted = showDialogAD(activity, promotion);
			}
			break;
		case MXPConstants.TYPE_POPUP:
			if (showType != MXPConstants.SHOW_RESUME) {
				isCompleted = showPoPupAD(activity, promotion);
			}
			break;
		case MXPConstants.TYPE_ICON_LIST:
			if (showType != MXPConstants.SHOW_RESUME) {
				isCompleted = showIconListAD(activity, promotion);
			}
			break;
		default:
			break;
		}
		return isCompleted;
	}
	
	/**
	 * Triggers other than exit, start and resume leave every cid field unchanged.
	 */
	private static void setCid(int trigger, String cId) {
		switch (trigger) {
		case MXPConstants.TRIGGER_EXIT:
			exitCid = cId;
			break;
		case MXPConstants.TRIGGER_START:
			startCid = cId;
			break;
		case MXPConstants.TRIGGER_RESUME:
			resumeCid = cId;
			break;

		default:
			break;
		}
	}

	private PromotionBean getPromotion(ArrayList<PromotionBean> triggerList,
			Context context) {

		if(triggerList == null || triggerList.isEmpty()){
			return null;
		}

		DBFetcher db = DBFetcher.getInstance(context);
		ArrayList<PromotionBean> list = new ArrayList<PromotionBean>();
		// A promotion is a candidate if its stored start time is 0 or more than interval × 1000
		// has passed since it. For example, with an interval of 60 and a last show 30000 ago,
		// 30000 > 60000 fails and the promotion is skipped. A bean whose database lookup throws is
		// skipped as well.
		for (PromotionBean p : triggerList) {
			try {
				if(db.getPromotionById(p.getId()).getStart_time() == 0 || FunctionUtils.getNowTime() - db.getPromotionById(p.getId()).getStart_time()    
				        > (long)(p.getInterval() * 1000)){
					list.add(p);
				}
				else{
					MLog.d(TAG, "promotion "+p.getId()+" 未冷却");
				}
				MLog.d(TAG, "promotion Interval:"+p.getInterval());
			} catch (Exception e) {
				e.printStackTrace();
			}
			

		}
		if (list.size() == 0) {
			MLog.i(TAG, "无未冷却的promotion");
			return null;
		}
		
		
		MLog.d(TAG,"getPromotion-list-size:"+list.size());	
		
		// weighted random pick: each candidate owns the range [minIndex, maxIndex)
		int total = 0;
		for (int i = 0; i < list.size(); i++) {
			// This second check reads the bean's in-memory start time and compares it with the raw
			// interval, without the ×1000. Beans that fail get the range -1..-1, which no num can
			// fall into. The ranges are written onto the shared beans and are overwritten on each
			// call.
			if(FunctionUtils.getNowTime() - list.get(i).getStart_time() > list.get(i).getInterval()){
				list.get(i).setMinIndex(total);
				// Weights stack into adjacent ranges; for example, weights 3 and 1 give [0,3) and
				// [3,4) with a total of 4, so a num of 3 picks the second bean.
				total = total + list.get(i).getWeight();
				list.get(i).setMaxIndex(total);
			}else{
				list.get(i).setMinIndex(-1);
				list.get(i).setMaxIndex(-1);
			}
		}
		int num = total > 0 ? FunctionUtils.creatRandomNum(total) : -1;
		MLog.d(TAG,"total:"+total+"getPromotion-creatRandomNum："+num);
		PromotionBean bean = null;
		for (int i = 0; i < list.size(); i++) {
			MLog.d(TAG,"minindex: "+list.get(i).getMinIndex());
			MLog.d(TAG,"maxindex: "+list.get(i).getMaxIndex());
			// The upper bound is exclusive. If no range contains num (no weight at all), bean stays
			// null and no pid is recorded.
			if (list.get(i).getMinIndex() <= num && list.get(i).getMaxIndex() > num) {
				bean = list.get(i);	
				MLog.d(TAG,"got promotion");
				break;
			}
		}
		// The pick is recorded in the pid field of its trigger; a bean with any other trigger,
		// such as a manual one, is returned without recording a pid.
		if (bean != null) {
			int trigger = bean.getTrigger();
			switch (trigger) {
			case MXPConstants.TRIGGER_RESUME:
				resumePid = bean.getId();
				break;
			case MXPConstants.TRIGGER_EXIT:
				exitPid = bean.getId();
				break;
			case MXPConstants.TRIGGER_START:
				startPid = bean.getId();
				break;

			default:
				break;
			}
		}
		return bean;
	}

}
