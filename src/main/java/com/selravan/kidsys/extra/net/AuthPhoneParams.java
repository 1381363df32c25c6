/*
 * Builds the authphone request, type 1035, from five strings and an int, which serialize writes as
 * key-value pairs in a fixed order.
 */
package com.selravan.kidsys.extra.net;

public class AuthPhoneParams extends Params {
	private String userkey, userid, phone, imei, logid;
	private int ispass;

	public AuthPhoneParams(String userkey, String userid, String phone, String imei, int ispass, String logid) {
		super("authphone");
		this.userkey = userkey;
		this.userid = userid;
		this.phone = phone;
		this.imei = imei;
		this.ispass = ispass;
		this.logid = logid;
	}

	@Override
	public int getType() {
		return 1035;
	}

	@Override
	protected void serialize() {
		// ispass comes last and unquoted, so ispass 1 gives "ispass":1 with no closing quote to
		// append.
		builder.append("\"").append("userkey").append("\":\"").append(userkey)
			.append("\",\"").append("userid").append("\":\"").append(userid)
			.append("\",\"").append("phone").append("\":\"").append(phone)
			.append("\",\"").append("imei").append("\":\"").append(imei)
			.append("\",\"").append("logid").append("\":\"").append(logid)
			.append("\",\"").append("ispass").append("\":").append(ispass);
	}

}
