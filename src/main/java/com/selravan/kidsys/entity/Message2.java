package com.selravan.kidsys.entity;

/** A coded message with a text payload (JsonParser.parseAppUpdate). */
public class Message2 {
	private int code;
	private String text;
	/**
	 * When parseAppUpdate fills it, the download url is in this payload's text.
	 */
	private TextContent payload;

	public void setCode(int code) { this.code = code; }
	public void setText(String text) { this.text = text; }
	public void setPayload(TextContent payload) { this.payload = payload; }
}
