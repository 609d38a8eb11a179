/*
 * Mirrors the eight fields of IconBean, each behind a plain getter and setter with no checks;
 * unlike ButtonEntity there is no position, only a size.
 */
package com.ralnevan.mobagexpromotion.db.entity;

/**
 * Stored copy of an IconBean. Fields have no initial values, so a blank entity with only the ids
 * set works as a query example.
 */
public class IconEntity {
	private String creative_id;
	/**
	 * Camel case here as in IconBean, unlike the promotion_id of ButtonEntity, so its accessors
	 * are getPromotionId and setPromotionId.
	 */
	private String promotionId;
	private String name;
	private String image_url;
	private String target;
	/**
	 * Copied from IconBean's open_type, which sets what a tap on the icon opens.
	 */
	private int open_type;
	private int width;
	private int height;

	public void setCreative_id(String creative_id) {
		this.creative_id = creative_id;
	}

	public String getCreative_id() {
		return creative_id;
	}

	public void setPromotionId(String promotionId) {
		this.promotionId = promotionId;
	}

	public String getPromotionId() {
		return promotionId;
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

	public String getTarget() {
		return target;
	}

	public void setOpen_type(int open_type) {
		this.open_type = open_type;
	}

	public int getOpen_type() {
		return open_type;
	}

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
}
