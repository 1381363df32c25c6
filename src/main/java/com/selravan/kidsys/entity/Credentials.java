package com.selravan.kidsys.entity;

/** An account/password pair; JsonParser.parsePhones keeps phone number and phone id in it. */
public class Credentials {
	/**
	 * Under JsonParser.parsePhones this holds the phone number, and password holds the phone id.
	 */
	private String account;
	private String password;

	public void setAccount(String account) { this.account = account; }
	public void setPassword(String password) { this.password = password; }
}
