/*
 * Builds the getpushnotification request, serializing only userkey and userid as quoted pairs,
 * e.g. "userkey":"k","userid":"u"; no terminal id is sent.
 */
package com.selravan.kidsys.extra.net;

public class GetPushNotificationParams extends Params {

	private String userkey;
	private String userid;

	public GetPushNotificationParams(String userkey, String userid) {
		super("getpushnotification");
		this.userkey = userkey;
		this.userid = userid;
	}

	@Override
	public int getType() {
		return 1044;
	}

	@Override
	protected void serialize() {
		builder.append("\"").append("userkey").append("\":\"").append(userkey)
				.append("\",\"").append("userid").append("\":\"")
				.append(userid).append("\"");
	}

}
