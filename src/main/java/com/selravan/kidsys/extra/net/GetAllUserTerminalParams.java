/*
 * Builds the getalluserterminal request from a user key, user id and terminal id; serialize writes
 * the three as quoted JSON string pairs into the inherited builder, with no enclosing braces.
 */
package com.selravan.kidsys.extra.net;

public class GetAllUserTerminalParams extends Params {

	private String userkey;
	private String userid;
	private String terminalid;

	public GetAllUserTerminalParams(String userkey, String userid,
			String terminalid) {
		super("getalluserterminal");
		this.userkey = userkey;
		this.userid = userid;
		this.terminalid = terminalid;
	}

	@Override
	public int getType() {
		return 1050;
	}

	@Override
	protected void serialize() {
		builder.append("\"").append("userkey").append("\":\"").append(userkey)
				.append("\",\"").append("userid").append("\":\"")
				.append(userid).append("\",\"").append("terminalid")
				.append("\":\"").append(terminalid).append("\"");
	}

}
