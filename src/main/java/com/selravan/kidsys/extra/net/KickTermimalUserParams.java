/*
 * Builds the kickterminaluser request from a user name, user key, user id and terminal id.
 */
package com.selravan.kidsys.extra.net;

public class KickTermimalUserParams extends Params {

	private String username;
	private String userkey;
	private String userid;
	private String terminalid;

	public KickTermimalUserParams(String username, String userkey,
			String userid, String terminalid) {
		super("kickterminaluser");
		this.username = username;
		this.userkey = userkey;
		this.userid = userid;
		this.terminalid = terminalid;
	}

	@Override
	public int getType() {
		return 1051;
	}

	@Override
	protected void serialize() {
		// Written order is userkey, userid, channel, username, terminalid; channel comes from the
		// inherited accountSystem, not from a constructor argument, and every value is a quoted
		// string.
		builder.append("\"").append("userkey").append("\":\"").append(userkey)
				.append("\",\"").append("userid").append("\":\"")
				.append(userid).append("\",\"").append("channel")
				.append("\":\"").append(accountSystem).append("\",\"")
				.append("username").append("\":\"").append(username)
				.append("\",\"").append("terminalid").append("\":\"")
				.append(terminalid).append("\"");
	}

}
