package com.selravan.kidsys.extra.register;

import java.io.Serializable;

/** The child's profile collected by SetWeightAndHeightActivity (extra "userinfo"); imei also holds a CID. */
public class UserInfo implements Serializable {
	/**
	 * Passed whole in an Intent extra; changing this id makes copies serialized earlier
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	public String imei;
	public String nickName;
	public String phoneNumber;
	public String relation;
	public String picPath;
	public String areaCode;
	public int height;
	public int weight;
	public int gender;
}
