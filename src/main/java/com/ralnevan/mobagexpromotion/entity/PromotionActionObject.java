/*
 * Holder that extends BaseActionObject with a list of promotion beans and five int settings:
 * reload, immunity and three interval values. Accessors only store and return; the list is kept by
 * reference and stays null until set, and each int reads 0 until set.
 */
package com.ralnevan.mobagexpromotion.entity;

import java.util.LinkedList;

public class PromotionActionObject extends BaseActionObject {
	private int reload;

	public void setReload(int reload) {
		this.reload = reload;
	}

	public int getReload() {
		return reload;
	}

	private LinkedList<PromotionBean> promotion;

	public void setPromotion(LinkedList<PromotionBean> promotion) {
		this.promotion = promotion;
	}

	public LinkedList<PromotionBean> getPromotion() {
		return promotion;
	}

	public void setImmunity(int immunity) {
		this.immunity = immunity;
	}

	/**
	 * Declared after its setter; the order of fields has no effect.
	 */
	private int immunity;

	public int getImmunity() {
		return immunity;
	}

	private int interval_start;
	private int interval_end;
	private int interval_resume;

	public void setInterval_start(int interval_start) {
		this.interval_start = interval_start;
	}

	public int getInterval_start() {
		return interval_start;
	}

	public void setInterval_end(int interval_end) {
		this.interval_end = interval_end;
	}

	public int getInterval_end() {
		return interval_end;
	}

	public void setInterval_resume(int interval_resume) {
		this.interval_resume = interval_resume;
	}

	public int getInterval_resume() {
		return interval_resume;
	}
}
