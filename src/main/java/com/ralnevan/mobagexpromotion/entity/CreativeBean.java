/*
 * Mutable holder for one creative, carrying the same scalar fields as the database entity plus a
 * load flag and two lists of button and icon beans. Accessors only store and return values; none
 * validates, copies or converts anything. target is stored through seTarget and read through
 * getTarget.
 */
package com.ralnevan.mobagexpromotion.entity;

import java.util.LinkedList;

public class CreativeBean {

	// basic params
	private String id;
	private String name;
	private String image_url;
	private String close_btn_url;

	private int type;
	private int close_btn_width;
	private int close_btn_height;
	private int close_btn_position_x;

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setClose_btn_width(int close_btn_width) {
		this.close_btn_width = close_btn_width;
	}

	public int getClose_btn_width() {
		return close_btn_width;
	}

	public void setClose_btn_height(int close_btn_height) {
		this.close_btn_height = close_btn_height;
	}

	public int getClose_btn_height() {
		return close_btn_height;
	}

	public void setClose_btn_position_x(int close_btn_position_x) {
		this.close_btn_position_x = close_btn_position_x;
	}

	public int getClose_btn_position_x() {
		return close_btn_position_x;
	}

	public void setClose_btn_position_y(int close_btn_position_y) {
		this.close_btn_position_y = close_btn_position_y;
	}

	public int getClose_btn_position_y() {
		return close_btn_position_y;
	}

	private int close_btn_position_y;

	private int width;
	private int height;

	private int align;

	private int open_type;

	/**
	 * load_status starts false and changes only through setLoad_status; nothing in this class sets
	 * it on its own.
	 */
	private boolean load_status;

	private String target;

	private String promotion_id;

	public void setWidth(int width) {
		this.width = width;
	}

	public int getWidth() {
		return width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getHeight() {
		return height;
	}

	public void setAlign(int align) {
		this.align = align;
	}

	public int getAlign() {
		return align;
	}

	public void setOpen_type(int open_type) {
		this.open_type = open_type;
	}

	public int getOpen_type() {
		return open_type;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}

	public String getImage_url() {
		return image_url;
	}

	/**
	 * @param close_btn_url
	 *            the close_btn_url to set
	 */
	public void setClose_btn_url(String close_btn_url) {
		this.close_btn_url = close_btn_url;
	}

	/**
	 * @return the close_btn_url
	 */
	public String getClose_btn_url() {
		return close_btn_url;
	}

	public void seTarget(String target) {
		this.target = target;
	}

	public String getTarget() {
		return target;
	}

	public void setPromotion_id(String promotion_id) {
		this.promotion_id = promotion_id;
	}

	public String getPromotion_id() {
		return promotion_id;
	}

	/**
	 * Leaves both lists null, so callers must set them or check for null before iterating.
	 */
	public CreativeBean() {
	}

	private LinkedList<ButtonBean> button_list;

	/**
	 * Stores the caller's list reference itself, so later changes to that list show through
	 * getButton_list.
	 */
	public void setButton_list(LinkedList<ButtonBean> button_list) {
		this.button_list = button_list;
	}

	public LinkedList<ButtonBean> getButton_list() {
		return button_list;
	}

	private LinkedList<IconBean> icon_list;

	/**
	 * Same reference storage as the button list; a null argument makes getIcon_list return null.
	 */
	public void setIcon_list(LinkedList<IconBean> icon_list) {
		this.icon_list = icon_list;
	}

	public LinkedList<IconBean> getIcon_list() {
		return icon_list;
	}

	public void setLoad_status(boolean load_status) {
		this.load_status = load_status;
	}

	public boolean getLoad_status() {
		return load_status;
	}

}
