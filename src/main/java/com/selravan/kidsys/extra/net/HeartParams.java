/*
 * Builds the heart request, whose body holds only the quoted userkey and userid pairs; getType
 * reports 1060.
 */
package com.selravan.kidsys.extra.net;

public class HeartParams extends Params{

	private String userkey;
	private String userid;

	public HeartParams(String userkey, String userid) {
		super("heart");
		this.userkey = userkey;
		this.userid = userid;
	}

	@Override
	public int getType() {
		return 1060;
	}

	@Override
	protected void serialize() {
		builder.append("\"").append("userkey").append("\":\"").append(userkey)
				.append("\",\"").append("userid").append("\":\"")
				.append(userid).append("\"");
	}

}
