/*
 * Builds the deleteownerlog request, type 1045, serializing userkey, userid and logid as quoted
 * pairs; the constructor's logId lands in the logid field.
 */
package com.selravan.kidsys.extra.net;

public class DeleteOwnerLogParams extends Params {
	private String userkey, userid, logid;

	public DeleteOwnerLogParams(String userkey, String userid, String logId) {
		super("deleteownerlog");
		this.userkey = userkey;
		this.userid = userid;
		this.logid = logId;
	}

	@Override
	public int getType() {
		return 1045;
	}

	@Override
	protected void serialize() {
		builder.append("\"").append("userkey").append("\":\"").append(userkey)
			.append("\",\"").append("userid").append("\":\"").append(userid)
			.append("\",\"").append("logid").append("\":\"").append(logid)
			.append("\"");
	}
}
