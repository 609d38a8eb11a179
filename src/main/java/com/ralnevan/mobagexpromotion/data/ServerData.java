/*
 * Fetches promotion data over HTTP and, when the server answers with code 200 and at least one
 * promotion, replaces everything stored locally with it. loadPromotionsFromServer issues a GET
 * with a 10-second timeout. On success the body goes to parseData on a new thread. On failure the
 * method calls itself again, and the static attempts counter caps each round. parseData clears the
 * database through DBFetcher, saves the timing preferences, then saves each promotion with its
 * creatives and, by creative type, their buttons or icons, before asking LoadNativeData to load
 * the stored data.
 */
package com.ralnevan.mobagexpromotion.data;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ralnevan.mobagexpromotion.MXPGlobalVAR;
import com.ralnevan.mobagexpromotion.db.DBFetcher;
import com.ralnevan.mobagexpromotion.db.entity.ButtonEntity;
import com.ralnevan.mobagexpromotion.db.entity.CreativeEntity;
import com.ralnevan.mobagexpromotion.db.entity.IconEntity;
import com.ralnevan.mobagexpromotion.db.entity.PromotionEntity;
import com.ralnevan.mobagexpromotion.entity.ButtonBean;
import com.ralnevan.mobagexpromotion.entity.CreativeBean;
import com.ralnevan.mobagexpromotion.entity.IconBean;
import com.ralnevan.mobagexpromotion.entity.PromotionActionObject;
import com.ralnevan.mobagexpromotion.entity.PromotionBean;
import com.ralnevan.mobagexpromotion.utils.MLog;
import com.ralnevan.mobagexpromotion.utils.MXPConstants;
import com.ralnevan.mobagexpromotion.utils.MXPJsonUtils;
import com.ralnevan.mobagexpromotion.utils.MXPPreferencesUtils;

import java.util.LinkedList;

public class ServerData {

	public static String LOG_TAG = "RalnevanXPromotion";
	/**
	 * Counts requests in the current round; it goes back to 0 after a successful response or after
	 * the final failure, so the next call starts a fresh round of up to three requests.
	 */
	static int attempts = 0;
	
	/**
	 * The lock is held only while the request is issued; the callbacks run later, so a retry from
	 * onFailure takes the lock again as a new call.
	 */
	public static synchronized void loadPromotionsFromServer(final Context context) {
		MLog.d(LOG_TAG, "loadPromotionsFromServer time : " + attempts);
		attempts++;
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(10000);
		String url = MXPGlobalVAR.getPromotionUrl();
		MLog.i(LOG_TAG, "Loading data from server...");
		MLog.d(LOG_TAG, "getPromotionUrl : " + url);
		client.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(final String response) {
				MLog.d(LOG_TAG, "response: " + response);
				// Parsing and all database writes run on their own thread rather than inside the
				// response callback.
				new Thread(new Runnable() {

					@Override
					public void run() {
						attempts = 0;
						parseData(response, context);
					}

				}).start();
			}

			@Override
			public void onFailure(Throwable error) {
				super.onFailure(error);
				MLog.e(LOG_TAG, "Failed to load data from server!");
				// retry up to three times
				if (attempts < 3) {
					// attempts is raised before each request, so the count includes the first attempt.
					// The counts go 1, 2, 3, and the third failure stops at 3 < 3, giving at most
					// three requests in all.
					loadPromotionsFromServer(context);
				} else {
					// Resetting here gives a later call a full set of three tries.
					attempts = 0;
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}

		});
	}

	/**
	 * Parses the server response and stores the promotions in the database
	 * @param response
	 * @param context
	 */
	static void parseData(String response, Context context) {
		// A null response is only noted in the log; the parser is still called, and anything it
		// throws ends in the catch at the bottom.
		MLog.d(LOG_TAG, "parsePromotionData from server...");
		if(response != null) {
			MLog.d(LOG_TAG, response);
		} else {
			MLog.d(LOG_TAG, "promotion data is empty.");
		}
		DBFetcher db = DBFetcher.getInstance(context);
		MXPJsonUtils jsonUtils = new MXPJsonUtils();
		try {
			PromotionActionObject ob = jsonUtils
					.parsePromotionActionObjectFromJson(response);
			// Only a code of 200 with a non-empty promotion list touches stored data; every other
			// outcome leaves the current database as it is.
			if (ob.getCode() == 200) {
				MLog.d(LOG_TAG, "code:" + ob.getCode());
				LinkedList<PromotionBean> pList = ob.getPromotion();
				if (pList != null && !pList.isEmpty()) {
					// The clear-out happens only after the list is known to be non-empty, so an
					// empty answer never wipes existing promotions; the load begin time is
					// recorded before the delete.
					MXPPreferencesUtils.setLoadBeginTime(context);
					// Removes all promotions, creatives, buttons and icons and marks data as not
					// existing, so each load replaces the stored data rather than merging with it.
					db.delAll();
					MXPPreferencesUtils.setImmunity(context, ob.getImmunity());
					MXPPreferencesUtils.setInterval_end(context, ob.getInterval_end());
					MXPPreferencesUtils.setInterval_start(context, ob.getInterval_start());
					MXPPreferencesUtils.setInterval_resume(context, ob.getInterval_resume());
					for (PromotionBean pb : pList) {
						PromotionEntity pe = new PromotionEntity();
						pe.setDelay(pb.getDelay());
						pe.setDuration(pb.getDuration());
						pe.setId(pb.getId());
						pe.setInterval(pb.getInterval());
						pe.setMin_height(pb.getMin_height());
						pe.setMin_width(pb.getMin_width());
						pe.setName(pb.getName());
						pe.setTrigger(pb.getTrigger());
						pe.setType(pb.getType());
						pe.setWeight(pb.getWeight());
						db.savePromotion(pe);
						LinkedList<CreativeBean> cList = pb.getCreative();
						if (cList != null && !cList.isEmpty()) {
							for (CreativeBean cb : cList) {
								CreativeEntity ce = new CreativeEntity();
								ce.setAlign(cb.getAlign());
								ce.setTarget(cb.getTarget());
								ce.setClose_btn_height(cb.getClose_btn_height());
								ce.setClose_btn_position_x(cb.getClose_btn_position_x());
								ce.setClose_btn_position_y(cb.getClose_btn_position_y());
								ce.setClose_btn_url(cb.getClose_btn_url());
								ce.setClose_btn_width(cb.getClose_btn_width());
								ce.setHeight(cb.getHeight());
								ce.setId(cb.getId());
								ce.setImage_url(cb.getImage_url());
								ce.setName(cb.getName());
								ce.setOpen_type(cb.getOpen_type());
								// Creatives point back to their promotion by its id, which is the
								// field getCreativesByPromotionId searches on.
								ce.setPromotion_id(pe.getId());
								ce.setType(cb.getType());
								ce.setWidth(cb.getWidth());
								db.saveCreative(ce);
								// The saved type decides which child list is stored: buttons for
								// dialog creatives, icons for icon-list creatives, and nothing for
								// any other type.
								int type = ce.getType();
								if(type == MXPConstants.TYPE_DIALOG) { // type 1 : buttons
									LinkedList<ButtonBean> bList = cb.getButton_list();
									if(bList != null && bList.size() != 0) {
										for(ButtonBean bb : bList) {
											ButtonEntity be = new ButtonEntity();
											// Buttons carry both the creative id and the promotion
											// id because they are later looked up by that pair.
											be.setCreative_id(cb.getId());
											be.setHeight(bb.getHeight());
											be.setImage_url(bb.getImage_url());
											be.setName(bb.getName());
											be.setOpen_type(bb.getOpen_type());
											be.setPosition_x(bb.getPosition_x());
											be.setPosition_y(bb.getPosition_y());
											be.setPromotion_id(pe.getId());
											be.setTarget(bb.getTarget());
											be.setWidth(bb.getWidth());
											db.saveButton(be);
										}
									}
								}
								if(type == MXPConstants.TYPE_ICON_LIST) { // type 3 : icons
									LinkedList<IconBean> iList = cb.getIcon_list();
									if(iList != null && iList.size() != 0) {
										for(IconBean ib : iList) {
											IconEntity ie = new IconEntity();
											ie.setCreative_id(cb.getId());
											ie.setHeight(ib.getHeight());
											ie.setImage_url(ib.getImage_url());
											ie.setName(ib.getName());
											ie.setOpen_type(ib.getOpen_type());
											// pb.getId() is the same value copied into pe above,
											// so icons and buttons share the same promotion key.
											ie.setPromotionId(pb.getId());
											ie.setTarget(ib.getTarget());
											ie.setWidth(ib.getWidth());
										 	db.saveIcon(ie);
										}
									}
								}
							}
						}
					}
					MLog.i(LOG_TAG, "Load data from server successful!");
					// Runs only after every save has been attempted, so the reload sees the new
					// data set.
					LoadNativeData.getInstance().loadAllExistData(context);
				} else {
					MLog.e(LOG_TAG,
							"Ralnevan X-Promotion is no data from server!");
				}
			} else {
				MLog.e(LOG_TAG, "Failed to load data from server!");
				// Known error codes are logged with the server message, or an empty string when
				// the message is null; nothing is retried from here.
				if(ob.getCode() == 2001) {
					String msg = ob.getMessage() == null ? "" : ob.getMessage();
					MLog.e(LOG_TAG, "cood:2001 uid无效 "+msg);
				} else if(ob.getCode() == 2002) {
					String msg = ob.getMessage() == null ? "" : ob.getMessage();
					MLog.e(LOG_TAG, "cood:2002 基本参数错误 "+msg);
				} else if(ob.getCode() == 2003) {
					String msg = ob.getMessage() == null ? "" : ob.getMessage();
					MLog.e(LOG_TAG, "cood:2003 免干扰时间 "+msg);
				} else if(ob.getCode() == 2004) {
					String msg = ob.getMessage() == null ? "" : ob.getMessage();
					MLog.e(LOG_TAG, "cood:2004 没有符合数据 "+msg);
				} else if(ob.getCode() == 404) {
					String msg = ob.getMessage() == null ? "" : ob.getMessage();
					MLog.e(LOG_TAG, "cood:404 not found "+msg);
				} else {
					String msg = ob.getMessage() == null ? "" : ob.getMessage();
					MLog.e(LOG_TAG, "未知错误："+msg);
				}
				MLog.e(LOG_TAG, "Failed to get data from server!");
			}
		} catch (Exception e) {
			e.printStackTrace();
			MLog.e(LOG_TAG, "Failed to get data from server! Error!");
		}
	}
}
