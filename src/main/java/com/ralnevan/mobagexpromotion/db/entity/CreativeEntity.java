/*
 * Plain mutable record for one creative: string identifiers and URLs, int sizes, close-button
 * position and coded settings, and the id of the promotion it belongs to. Every getter returns
 * exactly what its setter last stored, and no setter checks or converts its value, so any int code
 * or null string is kept as given. Until set, ints read 0 and strings read null.
 */
package com.ralnevan.mobagexpromotion.db.entity;

public class CreativeEntity {
	
	private String id;
	private String name;
	private String image_url;
	private String close_btn_url;
	private String target;
	
	/**
	 * Int fields read 0 until set, so a fresh entity cannot tell an explicit 0 from a missing
	 * value.
	 */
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
	/**
	 * Declared after its accessors; Java field order has no effect, and it defaults to 0 like the
	 * other ints.
	 */
	private int close_btn_position_y;
	
	private int width;
	private int height;
	private int align;
	private int open_type;
	
	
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
	public void setTarget(String target) {
		this.target = target;
	}
	
	/**
	 * @param close_btn_url the close_btn_url to set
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
	public String getTarget() {
		return target;
	}
	
	/**
	 * promotion_id is a plain string link to the owning promotion; nothing here checks that it
	 * names an existing one.
	 */
	public void setPromotion_id(String promotion_id) {
		this.promotion_id = promotion_id;
	}
	
	public String getPromotion_id() {
		return promotion_id;
	}
	/**
	 * 所属的Promotion
	 */
	private String promotion_id;

}
