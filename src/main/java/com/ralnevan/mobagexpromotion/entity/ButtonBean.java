package com.ralnevan.mobagexpromotion.entity;

/**
 * A button of a dialog ad creative: its picture, where it sits in the dialog (px) and what a tap
 * opens. creative_id and promotion_id are not in the server reply: they come with the stored rows.
 */
public class ButtonBean {
	private String creative_id;
	private String promotion_id;
	private String name;
	private String image_url;
	private String target;
	private int open_type;
	private int width;
	private int height;
	private int position_x;
	private int position_y;

	public void setCreative_id(String creative_id) {
		this.creative_id = creative_id;
	}

	public String getCreative_id() {
		return creative_id;
	}

	public void setPromotion_id(String promotion_id) {
		this.promotion_id = promotion_id;
	}

	public String getPromotion_id() {
		return promotion_id;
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

	public void setPosition_x(int position_x) {
		this.position_x = position_x;
	}

	public int getPosition_x() {
		return position_x;
	}

	public void setPosition_y(int position_y) {
		this.position_y = position_y;
	}

	public int getPosition_y() {
		return position_y;
	}
}
