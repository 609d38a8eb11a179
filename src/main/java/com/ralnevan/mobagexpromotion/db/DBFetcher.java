/*
 * Gives the rest of the code one shared object for storing and reading promotion, creative, button
 * and icon entities through DBHelper. Every method catches its own exceptions and reports failure
 * as false or null instead of throwing. Lookups use query by example: a fresh entity with only the
 * key fields set here acts as the template, so the ids written by the loader must match the ids
 * used to read. Each save and each delete goes through a DBHelper call that commits and then
 * closes the database file, which the next call reopens.
 */
package com.ralnevan.mobagexpromotion.db;

import android.content.Context;

import com.ralnevan.mobagexpromotion.db.entity.ButtonEntity;
import com.ralnevan.mobagexpromotion.db.entity.CreativeEntity;
import com.ralnevan.mobagexpromotion.db.entity.IconEntity;
import com.ralnevan.mobagexpromotion.db.entity.PromotionEntity;
import com.ralnevan.mobagexpromotion.utils.MLog;
import com.ralnevan.mobagexpromotion.utils.MXPPreferencesUtils;

import java.util.ArrayList;

/**
 * @Description: operation database
 */
public class DBFetcher {

	/**
	 * Shared DBHelper singleton; every read and write in this class goes through it.
	 */
	DBHelper dbHelper ;
	String TAG = "DBFetcher";
	private static DBFetcher dbFetcher;
	/**
	 * Kept for delAll, which clears the data-exist preference with it.
	 */
	Context context;

	/**
	 * Constructor
	 * @param activity
	 */
	private DBFetcher(Context activity) {
		dbHelper = DBHelper.getInstance(activity);
		context = activity;
	}
	
	/**
	 * Instantiation class
	 * @param activity
	 * @return
	 */
	public static DBFetcher getInstance(Context activity) {
		// Created on the first call and then kept; the context passed by any later caller is
		// ignored.
		if(dbFetcher == null) {
			dbFetcher = new DBFetcher(activity);
		}
		return dbFetcher;
	}
	
	/**
	 * Update the start time of a promotion
	 * @param id
	 * @param time
	 * @return
	 */
	public boolean updatePromotion(String id , long time) {
		// Returns false when no promotion has this id or when save fails.
		PromotionEntity data = getPromotionById(id);
		if(data != null) {
			// The change is made on the object the query returned, which is then stored and
			// committed through DBHelper.save.
			data.setStart_time(time);
			try {
				if (dbHelper.save(data)) {
					MLog.d("DB4O", "save promotion success");
					return true;
				}
			} catch (Exception e) {
			    MLog.d("DB4O", "save promotion fail");
				e.printStackTrace();
			}
		} 
		return false;
	}
	
	/**
	 * Save promotion data
	 * @param pb
	 * @return
	 */
	public boolean savePromotion(PromotionEntity pb) {
		// True only when DBHelper.save committed; an exception is logged and also yields false.
		boolean result = false;
		try {
			result = dbHelper.save(pb);
			MLog.d("DB4O", result ? "save promotion success" : "save promotion fail");
		} catch (Exception e) {
		    MLog.d("DB4O", "save promotion fail");
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	/**
	 * Save creative data
	 * @param ce
	 * @return
	 */
	public boolean saveCreative(CreativeEntity ce) {
		// Same contract as savePromotion, applied to creatives.
		boolean result = false;
		try {
			result = dbHelper.save(ce);
			MLog.d("DB4O", result ? "save creative success" : "save creative fail");
		} catch (Exception e) {
			MLog.d("DB4O", "save creative fail");
			e.printStackTrace();
			result = false;
		}
		return result;

	}
	
	/**
	 * Save button data
	 * @param be
	 * @return
	 */
	public boolean saveButton(ButtonEntity be) {
		boolean result = false;
		try {
			result = dbHelper.save(be);
			MLog.d("DB4O", result ? "save creative success" : "save creative fail");
		} catch (Exception e) {
			MLog.d("DB4O", "save creative fail");
			e.printStackTrace();
			result = false;
		}
		return result;

	}
	
	/**
	 * Save icon data
	 * @param ie
	 * @return
	 */
	public boolean saveIcon(IconEntity ie) {
		boolean result = false;
		try {
			result = dbHelper.save(ie);
			MLog.d("DB4O", result ? "save creative success" : "save creative fail");
		} catch (Exception e) {
			MLog.d("DB4O", "save creative fail");
			e.printStackTrace();
			result = false;
		}
		return result;

	}
	/**
	 * Get PromotionById
	 * @param id
	 * @return
	 */
	public PromotionEntity getPromotionById(String id) {
		// Only the id is set, so query by example matches stored promotions with this id; if
		// several match, the first returned is used, and null means none matched or the query
		// failed.
		PromotionEntity en = new PromotionEntity();
		en.setId(id);
		PromotionEntity pb = null;
		try {
			ArrayList<PromotionEntity> ens = dbHelper.queryConstrain(en);
			if(ens != null && !ens.isEmpty()) {
				pb= ens.get(0);
			} else {
				MLog.d("DB4O", "Promotions is empty!");
			}
			System.out.println("Size:"+ens.size());		
			MLog.d("DB4O", "getPromotions success!");
		} catch (Exception e) {
			e.printStackTrace();
			MLog.d("DB4O", "getPromotions fail!");
		}
		return pb;
	}

	/**
	 * Get all PromotionEntities
	 * @return
	 */
	public ArrayList<PromotionEntity> getPromotions() {
		ArrayList<PromotionEntity> pbs = null;
		PromotionEntity en = new PromotionEntity();
		try {
			// A template with no field set here matches every stored promotion; an empty result is
			// turned into null, so callers must check for null rather than for an empty list.
			ArrayList<PromotionEntity> ens= dbHelper.queryConstrain(en);
			if(ens != null && !ens.isEmpty()) {
				pbs= ens;
				System.out.println("Size:"+ens.size());
				System.out.println("**********db.getPromotions*****************");
				System.out.println(pbs.size());
				for(PromotionEntity pb : pbs) {
					System.out.println(pb.getId());
				}
				System.out.println("***************************");
				MLog.d("DB4O", "getPromotions success!");
			} else {
				MLog.d("DB4O", "Promotions is empty!");
			}
		} catch (Exception e) {
			e.printStackTrace();
			MLog.d("DB4O", "getPromotions fail!");
		}
		return pbs;
	}

	/**
	 * Get Creative data by promotion id
	 * @param promotionId
	 * @return
	 */
	public ArrayList<CreativeEntity> getCreativesByPromotionId(String promotionId) {
		ArrayList<CreativeEntity> cbs = null;
		CreativeEntity en = new CreativeEntity();
		// Matches the promotion id that parseData copies into each creative; returns null when
		// nothing matches.
		en.setPromotion_id(promotionId);
		try {
			ArrayList<CreativeEntity> ens= dbHelper.queryConstrain(en);
			if(ens != null && !ens.isEmpty()) {
				cbs= ens;
				System.out.println("Size:"+ens.size());	
				MLog.d("DB4O", "getCreativesByPromotionId success!");
			} else {
				MLog.d("DB4O", "Creatives is empty!");
			}
		} catch (Exception e) {
			e.printStackTrace();
			MLog.d("DB4O", "getCreativesByPromotionId fail!");
		}
		return cbs;
	}
	
	/**
	 * Get ButtonEntity data by promotion id and creative id
	 * @param promotionId
	 * @param creativeId
	 * @return
	 */
	public ArrayList<ButtonEntity> getButtonsByPromotionIdAndCreativeId(String promotionId, String creativeId) {
		ArrayList<ButtonEntity> bbs = null;
		ButtonEntity en = new ButtonEntity();
		// Both ids are set, so only buttons saved with this exact promotion and creative pair
		// match.
		en.setPromotion_id(promotionId);
		en.setCreative_id(creativeId);
		try {
			ArrayList<ButtonEntity> ens= dbHelper.queryConstrain(en);
			if(ens != null && !ens.isEmpty()) {
				bbs= ens;
				System.out.println("Size:"+ens.size());	
				MLog.d("DB4O", "getButtonsByPromotionIdAndCreativeId success!");
			} else {
				MLog.d("DB4O", "Buttons is empty!");
			}
		} catch (Exception e) {
			e.printStackTrace();
			MLog.d("DB4O", "getButtonsByPromotionIdAndCreativeId Fail!");
		}
		return bbs;
	}
	
	/**
	 * Get IconEntity data by promotion id and creative id
	 * @param promotionId
	 * @param creativeId
	 * @return
	 */
	public ArrayList<IconEntity> getIconsByPromotionIdAndCreativeId(String promotionId, String creativeId) {
		ArrayList<IconEntity> ibs = null;
		IconEntity en = new IconEntity();
		// Icons hold the promotion id through setPromotionId; matching works the same way as for
		// buttons.
		en.setPromotionId(promotionId);
		en.setCreative_id(creativeId);
		try {
			ArrayList<IconEntity> ens= dbHelper.queryConstrain(en);
			if(ens != null && !ens.isEmpty()) {
				ibs= ens;
				System.out.println("Size:"+ens.size());	
				MLog.d("DB4O", "getIconsByPromotionIdAndCreativeId success!");
			} else {
				MLog.d("DB4O", "Icons is empty!");
			}
		} catch (Exception e) {
			e.printStackTrace();
			MLog.d("DB4O", "getIconsByPromotionIdAndCreativeId Fail!");
		}
		return ibs;
	}
	
	
	/**
	 * Delete all data
	 * @return
	 */
	public boolean delAll() {
		boolean result = false;
		try {
			// Each kind is deleted in its own DBHelper call with its own commit, so a failure in
			// one kind is only logged and the remaining kinds are still cleared.
			if(dbHelper.delAll(new PromotionEntity())) {
				MLog.d("DB4O", "del Promotions success");
			} else {
				MLog.d("DB4O", "del Promotions falied");
			}
			if(dbHelper.delAll(new CreativeEntity())) {
				MLog.d("DB4O", "del Creatives success");
			} else {
				MLog.d("DB4O", "del Creatives failed");
			}
			if(dbHelper.delAll(new ButtonEntity())) {
				MLog.d("DB4O", "del Buttons success");
			} else {
				MLog.d("DB4O", "del Buttons failed");
			}
			if(dbHelper.delAll(new IconEntity())) {
				MLog.d("DB4O", "del Icon success");
			} else {
				MLog.d("DB4O", "del Icon failed");
			}
			// Set to false even when some of the deletes above returned false.
			MXPPreferencesUtils.setDataExist(context, false);
			// The result ignores the individual delete outcomes; it is false only when an
			// exception reaches the catch below.
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
