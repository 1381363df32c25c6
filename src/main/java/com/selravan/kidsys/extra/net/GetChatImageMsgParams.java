/*
 * Builds the takepicture request from a user key, user id, terminal id and user name, and getType
 * reports 1084.
 */
package com.selravan.kidsys.extra.net;

public class GetChatImageMsgParams extends Params {

	private String userkey;
	private String userid;
	private String terminalid;
	private String username;

	public GetChatImageMsgParams(String userkey, String userid,
			String terminalid, String username) {
		super("takepicture");
		this.userkey = userkey;
		this.userid = userid;
		this.terminalid = terminalid;
		this.username = username;
	}

	@Override
	public int getType() {
		return 1084;
	}

	@Override
	protected void serialize() {
		// Keys are written in the order userkey, userid, username, terminalid, which differs from
		// the constructor's argument order; all four are quoted strings.
		builder.append("\"").append("userkey").append("\":\"").append(userkey)
				.append("\",\"").append("userid").append("\":\"")
				.append(userid).append("\",\"").append("username")
				.append("\":\"").append(username).append("\",\"")
				.append("terminalid").append("\":\"").append(terminalid)
				.append("\"");
	}
}
