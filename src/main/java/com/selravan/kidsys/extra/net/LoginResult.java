/*
 * Response holder with the user id, the user key and a products string.
 */
package com.selravan.kidsys.extra.net;

public class LoginResult {
	public String userid;
	public String userkey;
	public String products;

}
