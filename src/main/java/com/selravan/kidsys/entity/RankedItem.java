/*
 * Plain mutable holder of two strings and ten ints, filled one field at a time through its
 * setters.
 */
package com.selravan.kidsys.entity;

/** A generic ranked record; JsonParser.parsePosition keeps position data in it. */
public class RankedItem {
	/**
	 * Fields start at Java defaults, so a field the caller never sets reads as null or 0, and a 0
	 * set on purpose looks the same.
	 */
	private String label;
	private String key;
	private int rank;
	private int weight;
	private int score;
	private int count;
	private int width;
	private int height;
	private int offsetX;
	private int offsetY;
	private int order;
	private int level;

	/**
	 * Each setter stores its argument as given, with no range or null check and no rule between
	 * fields, so the order of the calls does not matter.
	 */
	public void setLabel(String label) { this.label = label; }
	public void setKey(String key) { this.key = key; }
	public void setRank(int rank) { this.rank = rank; }
	public void setWeight(int weight) { this.weight = weight; }
	public void setScore(int score) { this.score = score; }
	public void setCount(int count) { this.count = count; }
	public void setWidth(int width) { this.width = width; }
	public void setHeight(int height) { this.height = height; }
	public void setOffsetX(int offsetX) { this.offsetX = offsetX; }
	public void setOffsetY(int offsetY) { this.offsetY = offsetY; }
	public void setOrder(int order) { this.order = order; }
	public void setLevel(int level) { this.level = level; }
}
