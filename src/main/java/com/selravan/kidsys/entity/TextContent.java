package com.selravan.kidsys.entity;

/** A text payload (JsonParser.parseAppUpdate keeps the download url in it). */
public class TextContent {
	/**
	 * When parseAppUpdate fills it, this holds the download url; it is null until set.
	 */
	private String text;

	public void setText(String text) { this.text = text; }
}
