/*
 * Builds the getuserterminallist request; serialize appends userkey, userid and terminalid as
 * quoted string pairs to the inherited builder, in that order, with no surrounding braces.
 */
package com.selravan.kidsys.extra.net;

public class GetUserTerminalListParams extends Params {

	private String userkey;
	private String userid;
	private String terminalid;
	
	public GetUserTerminalListParams(String userkey, String userid,String terminalid) {
		super("getuserterminallist");
		this.userkey = userkey;
		this.userid = userid;
		this.terminalid = terminalid;
	}

	@Override
	public int getType() {
		return 1046;
	}

	@Override
	protected void serialize() {
		builder
			.append("\"").append("userkey").append("\":\"")
			.append(userkey).append("\",\"").append("userid").append("\":\"")
			.append(userid).append("\",\"").append("terminalid").append("\":\"")
			.append(terminalid).append("\"");
	}

}
