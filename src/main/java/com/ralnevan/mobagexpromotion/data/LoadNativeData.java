/*
 * Reads every stored promotion from the database through DBFetcher and turns each one, with its
 * creatives, buttons and icons, into beans. It asks MXPImageLoader to load every non-empty image
 * URL it meets, and publishes the result in the static lists of MXPDataContaint. loadAllExistData
 * calls loadPromotions first, records in preferences and MXPController whether any promotion
 * exists, and then sorts the promotions that fit the screen into one list per trigger. Callers
 * reach the class through a lazily created singleton, which onDestroy discards.
 */
package com.ralnevan.mobagexpromotion.data;

import android.content.Context;

import com.ralnevan.mobagexpromotion.MXPGlobalVAR;
import com.ralnevan.mobagexpromotion.db.DBFetcher;
import com.ralnevan.mobagexpromotion.db.entity.ButtonEntity;
import com.ralnevan.mobagexpromotion.db.entity.CreativeEntity;
import com.ralnevan.mobagexpromotion.db.entity.IconEntity;
import com.ralnevan.mobagexpromotion.db.entity.PromotionEntity;
import com.ralnevan.mobagexpromotion.entity.ButtonBean;
import com.ralnevan.mobagexpromotion.entity.CreativeBean;
import com.ralnevan.mobagexpromotion.entity.IconBean;
import com.ralnevan.mobagexpromotion.entity.PromotionBean;
import com.ralnevan.mobagexpromotion.utils.MLog;
import com.ralnevan.mobagexpromotion.utils.MXPConstants;
import com.ralnevan.mobagexpromotion.utils.MXPImageLoader;
import com.ralnevan.mobagexpromotion.utils.MXPPreferencesUtils;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 本地数据会在此confirm
 * 
 */
public class LoadNativeData {
	/**
	 * Private, so the only way to get an instance is getInstance.
	 */
	private LoadNativeData() {
	};

	private static LoadNativeData lnd = null;

	/**
	 * Creates the instance on the first call and returns that same one until onDestroy clears it.
	 */
	public static LoadNativeData getInstance() {
		if (lnd == null) {
			lnd = new LoadNativeData();
		}
		return lnd;
	}

	public static void onDestroy() {
		// Only the reference is dropped; the lists already published in MXPDataContaint stay as
		// they are.
		lnd = null;
	}

	private static final String LOG_TAG = "RalnevanXPromotion";

	/**
	 * 读所有本地数据，分别根据trigger分类，并确保图片数据已经缓存
	 * 
	 */
	public synchronized void loadAllExistData(Context context) {
		MLog.i(LOG_TAG, "loading all exist data...");
		// The trigger lists of an earlier load are dropped first, so a load that finds no promotion
		// leaves none to show.
		MXPDataContaint.exitDataList = null;
		MXPDataContaint.manualDataList = null;
		MXPDataContaint.resumeDataList = null;
		MXPDataContaint.startDataList = null;
		// When the database has no promotion rows, this returns early with the list emptied and the
		// flag cleared.
		if (loadPromotions(context)) {
			// loadPromotions can return true and still leave this list empty: it skips every
			// promotion that has no creatives, so a database holding only such promotions lands
			// here.
			if (MXPDataContaint.promotionDataList == null
					|| MXPDataContaint.promotionDataList.size() == 0) {

				MLog.i(LOG_TAG, "No Exist Promotion!!! ---");
				MXPPreferencesUtils.setDataExist(context, false);
				MXPController.isDataExist = false;
				return;
			} else {
				MXPPreferencesUtils.setDataExist(context, true);
				MXPController.isDataExist = true;
			}
		} else {
			// Here the list becomes empty rather than null, so code that iterates it sees zero
			// items; unlike the other exit, the preference flag is left unchanged.
			MLog.i(LOG_TAG, "No Exist data!!");
			MXPDataContaint.promotionDataList = new ArrayList<PromotionBean>();
			MXPController.isDataExist = false;
			return;
		}

		// Fresh lists are created only after a non-empty promotion list is confirmed.
		MXPDataContaint.exitDataList = new ArrayList<PromotionBean>();
		MXPDataContaint.manualDataList = new ArrayList<PromotionBean>();
		MXPDataContaint.resumeDataList = new ArrayList<PromotionBean>();
		MXPDataContaint.startDataList = new ArrayList<PromotionBean>();

		/**
		 * Categorize all exist data by trigger, skipping promotions that do not fit the screen.
		 */
		MLog.d(LOG_TAG, "Exist Promotions total size is "
				+ MXPDataContaint.promotionDataList.size());
		for (PromotionBean p : MXPDataContaint.promotionDataList) {
			// The test uses >=, so only a promotion strictly smaller than the screen is kept; for
			// example, min_width 720 on a 720-pixel-wide screen is skipped.
			if(p.getMin_width() >= MXPGlobalVAR.screenWidth || p.getMin_height() >= MXPGlobalVAR.screenHeight){
				continue;
			}
			// A trigger that matches none of the four constants puts the promotion in no list.
			switch (p.getTrigger()) {
			case MXPConstants.TRIGGER_EXIT:
				MXPDataContaint.exitDataList.add(p);
				break;
			case MXPConstants.TRIGGER_START:
				MXPDataContaint.startDataList.add(p);
				break;
			case MXPConstants.TRIGGER_RESUME:
				MXPDataContaint.resumeDataList.add(p);
				break;
			case MXPConstants.TRIGGER_MANUAL:
				MXPDataContaint.manualDataList.add(p);
				break;
			}
		}

		MXPController.isDataExist = true;
		// Lists that end up empty are set to null, so readers must test for null rather than
		// isEmpty. For example, if every kept promotion has TRIGGER_START, the exit, resume and
		// manual lists all become null.
		if (MXPDataContaint.exitDataList == null
				|| MXPDataContaint.exitDataList.isEmpty()) {
			MXPDataContaint.exitDataList = null;
		} else {
			MLog.d(LOG_TAG, "exitDataList size is "
					+ MXPDataContaint.exitDataList.size());
		}
		if (MXPDataContaint.startDataList == null
				|| MXPDataContaint.startDataList.isEmpty()) {
			MXPDataContaint.startDataList = null;
		} else {
			MLog.d(LOG_TAG, "startDataList size is "
					+ MXPDataContaint.startDataList.size());
		}
		if (MXPDataContaint.resumeDataList == null
				|| MXPDataContaint.resumeDataList.isEmpty()) {
			MXPDataContaint.resumeDataList = null;
		} else {
			MLog.d(LOG_TAG, "resumeDataList size is "
					+ MXPDataContaint.resumeDataList.size());
		}
		if (MXPDataContaint.manualDataList == null
				|| MXPDataContaint.manualDataList.isEmpty()) {
			MXPDataContaint.manualDataList = null;
		} else {
			MLog.d(LOG_TAG, "manualDataList size is "
					+ MXPDataContaint.manualDataList.size());
		}

	}
	/**
	 * 初始化数据存储结构，读取所有本地promotion数据
	 */
	private boolean loadPromotions(Context context) {
		DBFetcher db = DBFetcher.getInstance(context);
		ArrayList<PromotionEntity> ps = db.getPromotions();
		// A null result and an empty one are treated alike; either one leaves promotionDataList
		// for the caller to reset.
		if (ps != null && !ps.isEmpty()) {
			ArrayList<PromotionBean> pList = new ArrayList<PromotionBean>();
			for (PromotionEntity pe : ps) {
				// PromotionBean
				PromotionBean pb = new PromotionBean();

				pb.setDelay(pe.getDelay());
				pb.setDuration(pe.getDuration());
				pb.setId(pe.getId());
				pb.setInterval(pe.getInterval());
				pb.setMin_height(pe.getMin_height());
				pb.setMin_width(pe.getMin_width());
				pb.setName(pe.getName());
				pb.setTrigger(pe.getTrigger());
				pb.setType(pe.getType());
				pb.setWeight(pe.getWeight());

				// CreativeBean
				ArrayList<CreativeEntity> cs = db
						.getCreativesByPromotionId(pe.getId());
				// A promotion without creatives is never added to pList, so it drops out of every
				// later list.
				if (cs != null && !cs.isEmpty()) {
					LinkedList<CreativeBean> cList = new LinkedList<CreativeBean>();
					for (CreativeEntity ce : cs) {
						CreativeBean cb = new CreativeBean();

						cb.setAlign(ce.getAlign());
						cb.seTarget(ce.getTarget());
						cb.setClose_btn_height(ce.getClose_btn_height());
						cb.setClose_btn_position_x(ce.getClose_btn_position_x());
						cb.setClose_btn_position_y(ce.getClose_btn_position_y());
						cb.setClose_btn_url(ce.getClose_btn_url());
						cb.setClose_btn_width(ce.getClose_btn_width());
						cb.setHeight(ce.getHeight());
						cb.setId(ce.getId());
						cb.setImage_url(ce.getImage_url());
						cb.setWidth(ce.getWidth());
						cb.setName(ce.getName());
						cb.setOpen_type(ce.getOpen_type());
						cb.setPromotion_id(ce.getPromotion_id());
						cb.setType(ce.getType());

						// load image
						if (cb.getImage_url() != null
								&& !"".equals(cb.getImage_url())) {
							// The creative image is requested with the creative's width; the close
							// button image below is requested with the close button's width.
							MXPImageLoader.getInstance(context).LoadBitmap(
									cb.getImage_url(), cb.getWidth());
						}
						if (cb.getClose_btn_url() != null
								&& !"".equals(cb.getClose_btn_url())) {
							MXPImageLoader.getInstance(context).LoadBitmap(
									cb.getClose_btn_url(),
									cb.getClose_btn_width());
						}

						// Buttons and icons are looked up by both promotion id and creative id, so
						// each creative gets only its own.
						ArrayList<ButtonEntity> bs = db
								.getButtonsByPromotionIdAndCreativeId(
										pe.getId(), ce.getId());
						ArrayList<IconEntity> is = db
								.getIconsByPromotionIdAndCreativeId(pe.getId(),
										ce.getId());
						// ButtonBean
						LinkedList<ButtonBean> bList = null;
						if (bs != null && !bs.isEmpty()) {
							bList = new LinkedList<ButtonBean>();
							for (ButtonEntity be : bs) {
								ButtonBean bb = new ButtonBean();

								bb.setCreative_id(be.getCreative_id());
								bb.setHeight(be.getHeight());
								bb.setImage_url(be.getImage_url());
								bb.setName(be.getName());
								bb.setOpen_type(be.getOpen_type());
								bb.setPosition_x(be.getPosition_x());
								bb.setPosition_y(be.getPosition_y());
								bb.setPromotion_id(be.getPromotion_id());
								bb.setTarget(be.getTarget());
								bb.setWidth(be.getWidth());
								bList.add(bb);

								// load image
								if (bb.getImage_url() != null
										&& !"".equals(bb.getImage_url())) {
									MXPImageLoader.getInstance(context)
											.LoadBitmap(bb.getImage_url(),
													bb.getWidth());
								}
							}
						}
						cb.setButton_list(bList);

						// IconBean
						LinkedList<IconBean> iList = null;
						if (is != null && !is.isEmpty()) {
							iList = new LinkedList<IconBean>();
							for (IconEntity ie : is) {
								IconBean ib = new IconBean();

								ib.setCreative_id(ie.getCreative_id());
								ib.setHeight(ie.getHeight());
								ib.setImage_url(ie.getImage_url());
								ib.setName(ie.getName());
								ib.setOpen_type(ie.getOpen_type());
								ib.setPromotionId(ie.getPromotionId());
								ib.setTarget(ie.getTarget());
								ib.setWidth(ie.getWidth());
								iList.add(ib);

								// load image
								if (ib.getImage_url() != null
										&& !"".equals(ib.getImage_url())) {
									MXPImageLoader.getInstance(context)
											.LoadBitmap(ib.getImage_url(),
													ib.getWidth());
								}
							}
						}
						cb.setIcon_list(iList);
						cList.add(cb);
					}
					pb.setCreative(cList);
					pList.add(pb);
				}
			}
			// The shared list is replaced in one assignment, only after every bean has been built.
			MXPDataContaint.promotionDataList = pList;
			// Prints the count and each promotion id to standard output, separately from the MLog
			// call that follows.
			System.out.println("*******loadPromotions********************");
			System.out.println(pList.size());
			for (PromotionBean pb : pList) {
				System.out.println(pb.getId());
			}
			System.out.println("***************************");
			MLog.i(LOG_TAG, "MXPDataContaint.promotionDataList size is:"
					+ MXPDataContaint.promotionDataList.size());
			return true;
		} else {
			// Logged both when the query returns null and when it returns no rows.
			MLog.e(LOG_TAG, "db is null");
			return false;
		}
	}

}
