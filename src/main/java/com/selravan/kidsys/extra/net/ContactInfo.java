/*
 * Plain holder of one contact's name and number and where it is listed.
 */
package com.selravan.kidsys.extra.net;

public class ContactInfo {
	public String phonename;
	public String phonenumber;
	public int idx;//在白名单或监护号码里的下标
	public boolean isInWhiteOrCare;//是白名单还是监护号码
}
