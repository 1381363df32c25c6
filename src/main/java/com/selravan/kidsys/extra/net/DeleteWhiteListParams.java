/*
 * Builds the deletewhitelist request, type 1024: serialize writes userkey, userid, terminalid and
 * phoneid as quoted key-value pairs in that order.
 */
package com.selravan.kidsys.extra.net;

public class DeleteWhiteListParams extends Params {
	private String userkey, userid, terminalid, phoneid;

	public DeleteWhiteListParams(String userkey, String userid, String terminalid, String phoneid) {
		super("deletewhitelist");
		this.userkey = userkey;
		this.userid = userid;
		this.terminalid = terminalid;
		this.phoneid = phoneid;
	}

	@Override
	public int getType() {
		return 1024;
	}

	@Override
	protected void serialize() {
		builder.append("\"").append("userkey").append("\":\"").append(userkey)
			.append("\",\"").append("userid").append("\":\"").append(userid)
			.append("\",\"").append("terminalid").append("\":\"").append(terminalid)
			.append("\",\"").append("phoneid").append("\":\"").append(phoneid)
			.append("\"");
	}

}
