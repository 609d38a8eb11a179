package com.ralnevan.mobagexpromotion.db.entity;

/**
 * Stored copy of a PromotionBean without its creatives. start_time is the time of the last show
 * (epoch ms, 0 = never). Fields have no initial values, so a blank entity with only the id set
 * works as a query example.
 */
public class PromotionEntity {
	private String id;
	private String name;
	private int type;
	private int trigger;
	private int weight;
	private int interval;
	private int delay;
	private int duration;
	private int min_width;
	private int min_height;
	private long start_time;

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

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setTrigger(int trigger) {
		this.trigger = trigger;
	}

	public int getTrigger() {
		return trigger;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getWeight() {
		return weight;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public int getInterval() {
		return interval;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public int getDelay() {
		return delay;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getDuration() {
		return duration;
	}

	public void setMin_width(int min_width) {
		this.min_width = min_width;
	}

	public int getMin_width() {
		return min_width;
	}

	public void setMin_height(int min_height) {
		this.min_height = min_height;
	}

	public int getMin_height() {
		return min_height;
	}

	public void setStart_time(long start_time) {
		this.start_time = start_time;
	}

	public long getStart_time() {
		return start_time;
	}
}
