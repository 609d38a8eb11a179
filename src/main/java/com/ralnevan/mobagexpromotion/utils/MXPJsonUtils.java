/*
 * Turns the promotion reply text into a PromotionActionObject in one top-down pass: first the
 * top-level code, message and timing numbers, then each promotion, each of its creatives, and each
 * creative's buttons and icons. Lists absent from the reply stay null, not empty. Any list element
 * that is not a JSON object makes getJSONObject throw JSONException, which ends the whole parse
 * with no partial result. Buttons and icons get no creative or promotion ids here.
 */
package com.ralnevan.mobagexpromotion.utils;

import com.ralnevan.mobagexpromotion.entity.ButtonBean;
import com.ralnevan.mobagexpromotion.entity.CreativeBean;
import com.ralnevan.mobagexpromotion.entity.IconBean;
import com.ralnevan.mobagexpromotion.entity.PromotionActionObject;
import com.ralnevan.mobagexpromotion.entity.PromotionBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedList;

/**
 * Reads the promotion server's JSON reply. Keys are the bean field names (snake case); a missing
 * number reads as 0, a missing text or list as null.
 */
public class MXPJsonUtils {

	/**
	 * Throws JSONException when the reply is not a JSON object.
	 */
	public PromotionActionObject parsePromotionActionObjectFromJson(String json)
			throws JSONException {
		JSONObject o = new JSONObject(json);
		PromotionActionObject ob = new PromotionActionObject();
		// optInt also converts a numeric string, so "reload": "5" reads as 5, and a value that is
		// not a number gives 0.
		ob.setCode(o.optInt("code"));
		ob.setMessage(getString(o, "message"));
		ob.setReload(o.optInt("reload"));
		ob.setImmunity(o.optInt("immunity"));
		ob.setInterval_start(o.optInt("interval_start"));
		ob.setInterval_end(o.optInt("interval_end"));
		ob.setInterval_resume(o.optInt("interval_resume"));
		// optJSONArray gives null both for a missing key and for a value that is not an array, so
		// in either case promotion stays null.
		JSONArray list = o.optJSONArray("promotion");
		if (list != null) {
			LinkedList<PromotionBean> promotions = new LinkedList<PromotionBean>();
			for (int i = 0; i < list.length(); i++) {
				promotions.add(parsePromotion(list.getJSONObject(i)));
			}
			ob.setPromotion(promotions);
		}
		return ob;
	}

	/**
	 * Every field is read with a default, so a promotion object with no keys still yields a bean,
	 * with null texts and zero numbers.
	 */
	private PromotionBean parsePromotion(JSONObject o) throws JSONException {
		PromotionBean pb = new PromotionBean();
		pb.setId(getString(o, "id"));
		pb.setName(getString(o, "name"));
		pb.setType(o.optInt("type"));
		pb.setTrigger(o.optInt("trigger"));
		pb.setWeight(o.optInt("weight"));
		pb.setInterval(o.optInt("interval"));
		pb.setDelay(o.optInt("delay"));
		pb.setDuration(o.optInt("duration"));
		pb.setMin_width(o.optInt("min_width"));
		pb.setMin_height(o.optInt("min_height"));
		JSONArray list = o.optJSONArray("creative");
		if (list != null) {
			LinkedList<CreativeBean> creatives = new LinkedList<CreativeBean>();
			for (int i = 0; i < list.length(); i++) {
				creatives.add(parseCreative(list.getJSONObject(i)));
			}
			pb.setCreative(creatives);
		}
		return pb;
	}

	private CreativeBean parseCreative(JSONObject o) throws JSONException {
		CreativeBean cb = new CreativeBean();
		cb.setId(getString(o, "id"));
		cb.setName(getString(o, "name"));
		cb.setType(o.optInt("type"));
		cb.setImage_url(getString(o, "image_url"));
		cb.setClose_btn_url(getString(o, "close_btn_url"));
		cb.setClose_btn_width(o.optInt("close_btn_width"));
		cb.setClose_btn_height(o.optInt("close_btn_height"));
		cb.setClose_btn_position_x(o.optInt("close_btn_position_x"));
		cb.setClose_btn_position_y(o.optInt("close_btn_position_y"));
		cb.setWidth(o.optInt("width"));
		cb.setHeight(o.optInt("height"));
		cb.setAlign(o.optInt("align"));
		cb.setOpen_type(o.optInt("open_type"));
		cb.seTarget(getString(o, "target"));
		JSONArray buttons = o.optJSONArray("button_list");
		if (buttons != null) {
			LinkedList<ButtonBean> list = new LinkedList<ButtonBean>();
			for (int i = 0; i < buttons.length(); i++) {
				JSONObject b = buttons.getJSONObject(i);
				// Only the reply's keys are copied; creative_id and promotion_id stay null because
				// the reply does not carry them.
				ButtonBean bb = new ButtonBean();
				bb.setName(getString(b, "name"));
				bb.setImage_url(getString(b, "image_url"));
				bb.setTarget(getString(b, "target"));
				bb.setOpen_type(b.optInt("open_type"));
				bb.setWidth(b.optInt("width"));
				bb.setHeight(b.optInt("height"));
				bb.setPosition_x(b.optInt("position_x"));
				bb.setPosition_y(b.optInt("position_y"));
				list.add(bb);
			}
			cb.setButton_list(list);
		}
		JSONArray icons = o.optJSONArray("icon_list");
		if (icons != null) {
			LinkedList<IconBean> list = new LinkedList<IconBean>();
			for (int i = 0; i < icons.length(); i++) {
				JSONObject c = icons.getJSONObject(i);
				IconBean ib = new IconBean();
				ib.setName(getString(c, "name"));
				ib.setImage_url(getString(c, "image_url"));
				ib.setTarget(getString(c, "target"));
				ib.setOpen_type(c.optInt("open_type"));
				ib.setWidth(c.optInt("width"));
				ib.setHeight(c.optInt("height"));
				list.add(ib);
			}
			cb.setIcon_list(list);
		}
		return cb;
	}

	/**
	 * The text under key, or null when it is missing or JSON null.
	 */
	private static String getString(JSONObject o, String key) {
		// isNull is true for a missing key or JSON null, and checking it first keeps those cases
		// from turning into the text optString would return. Other values become text, so 5 reads
		// as "5".
		return o.isNull(key) ? null : o.optString(key);
	}
}
