/*
 * Builds the login request; serialize writes username, a channel taken from the inherited
 * accountSystem, and the password after passing it through the inherited string method, all as
 * quoted values.
 */
package com.selravan.kidsys.extra.net;

public class LoginParams extends Params{

	private String username;
	private String userpwd;

	public LoginParams(String username,String userpwd){
		super("login");
		this.username = username;
		this.userpwd = userpwd;
	}

	@Override
	public int getType() {
		return 1002;
	}

	@Override
	protected void serialize() {
		builder.append("\"").append("username").append("\":\"").append(username)
			.append("\",\"").append("channel").append("\":\"").append(accountSystem)
			.append("\",\"").append("userpwd").append("\":\"").append(string(userpwd)).append("\"");
	}

}
