/*
 * Builds the querychatmsg request; the constructor takes userid before userkey, but serialize
 * writes userkey first, then userid and terminalid, as quoted string pairs.
 */
package com.selravan.kidsys.extra.net;

public class QueryChatMsgParams extends Params {
	private String userid;
	private String userkey;
	private String terminalid;

	public QueryChatMsgParams(String _userid, String _userkey, String _terminalid) {
		super("querychatmsg");
		userid = _userid;
		userkey = _userkey;
		terminalid = _terminalid;
	}

	@Override
	public int getType() {
		return 1066;
	}

	@Override
	protected void serialize() {
		builder.append("\"").append("userkey").append("\":\"").append(userkey)
				.append("\",\"").append("userid").append("\":\"")
				.append(userid).append("\",\"").append("terminalid")
				.append("\":\"").append(terminalid).append("\"");
	}
}
