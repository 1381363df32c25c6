/*
 * Builds the changeterminalowner request, type 1038, from five strings plus the inherited
 * accountSystem under the key channel.
 */
package com.selravan.kidsys.extra.net;

public class ChangeTerminalOwnerParams extends Params {
	private String userkey, userid, terminalid, imei, username;

	public ChangeTerminalOwnerParams(String userkey, String userid, String terminalid, String imei, String username) {
		super("changeterminalowner");
		this.imei = imei;
		this.username = username;
		this.userkey = userkey;
		this.userid = userid;
		this.terminalid = terminalid;
	}

	@Override
	public int getType() {
		return 1038;
	}

	@Override
	protected void serialize() {
		// The output order is imei, username, channel, userkey, userid, terminalid, which differs
		// from the constructor's argument order; each value is quoted.
		builder.append("\"").append("imei").append("\":\"").append(imei)
			.append("\",\"").append("username").append("\":\"").append(username)
			.append("\",\"").append("channel").append("\":\"").append(accountSystem)
			.append("\",\"").append("userkey").append("\":\"").append(userkey)
			.append("\",\"").append("userid").append("\":\"").append(userid)
			.append("\",\"").append("terminalid").append("\":\"").append(terminalid)
			.append("\"");
	}

}
