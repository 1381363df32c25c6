/*
 * Holds the mailregister request, type 1081, filled either by the three-argument constructor or by
 * setters after the empty one. serialize writes username, userpwd via string(), channel, phone and
 * validcode.
 */
package com.selravan.kidsys.extra.net;

public class EmailRegisterParams extends Params {
	private String username,userpwd,mailvalidcode,phone;
	
	/**
	 * Leaves every field null; the setters must fill them before serialize runs, or StringBuilder
	 * writes the word null in their place.
	 */
	public EmailRegisterParams() {
		super("mailregister");
		
	}
	
	public EmailRegisterParams(String username,String userpwd,String mailvalidcode) {
		super("mailregister");
		this.username = username;
		this.userpwd = userpwd;
		this.mailvalidcode = mailvalidcode;
		
	}

	@Override
	public int getType() {
		return 1081;
	}

	public String getUsername() {
		return username;
	}

	public String getUserpwd() {
		return userpwd;
	}

	public String getValidcode() {
		return mailvalidcode;
	}

	@Override
	protected void serialize() {
		builder.append("\"").append("username").append("\":\"").append(username)
			.append("\",\"").append("userpwd").append("\":\"").append(string(userpwd))
			.append("\",\"").append("channel").append("\":\"").append(accountSystem)
			.append("\",\"").append("phone").append("\":\"").append(phone)
			.append("\",\"").append("validcode").append("\":\"").append(mailvalidcode)
			.append("\"");
	}

	public void setMailvalidcode(String mailvalidcode) {
		this.mailvalidcode = mailvalidcode;
	}

	/**
	 * phone has no constructor argument, so only this setter gives it a value.
	 */
	public void setPhone(String phone) {
		this.phone = phone;
	}

	
	public void setUsername(String username) {
		this.username = username;
	}

	public void setUserpwd(String userpwd) {
		this.userpwd = userpwd;
	}

	/**
	 * Sets the same field as setMailvalidcode; the value goes out under the key validcode.
	 */
	public void setValidcode(String mailvalidcode) {
		this.mailvalidcode = mailvalidcode;
	}

}
