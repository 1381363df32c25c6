/*
 * Builds an email login request under the action login, type 1082. It writes username, channel and
 * userpwd in that order, and only userpwd passes through string() first.
 */
package com.selravan.kidsys.extra.net;

public class EmailLoginParams  extends Params{
	private String username;
	private String userpwd;

	public EmailLoginParams(String username, String userpwd) {
		super("login");
		this.username = username;
		this.userpwd = userpwd;
	}

	@Override
	public int getType() {
		return 1082;
	}

	@Override
	protected void serialize() {
		builder.append("\"").append("username").append("\":\"").append(username)
			.append("\",\"").append("channel").append("\":\"").append(accountSystem)
			.append("\",\"").append("userpwd").append("\":\"").append(string(userpwd))
			.append("\"");
	}

}
