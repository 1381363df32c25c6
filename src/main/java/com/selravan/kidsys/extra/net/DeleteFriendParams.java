/*
 * Builds the deletefriend request, type 1068, writing five quoted id fields in the order userkey,
 * userid, imei, friendid, terminalid.
 */
package com.selravan.kidsys.extra.net;

public class DeleteFriendParams extends Params {
	private String userid, userkey, terminalid, imei, friendid;

	/**
	 * Takes userid before userkey, the reverse of the other params classes here, so callers must
	 * pass them in this order.
	 */
	public DeleteFriendParams(String userid, String userkey, String terminalid, String imei, String friendId) {
		super("deletefriend");
		this.userid = userid;
		this.userkey = userkey;
		this.terminalid = terminalid;
		this.imei = imei;
		friendid = friendId;
	}

	@Override
	public int getType() {
		return 1068;
	}

	@Override
	protected void serialize() {
		builder.append("\"").append("userkey").append("\":\"").append(userkey)
			.append("\",\"").append("userid").append("\":\"").append(userid)
			.append("\",\"").append("imei").append("\":\"").append(imei)
			.append("\",\"").append("friendid").append("\":\"").append(friendid)
			.append("\",\"").append("terminalid").append("\":\"").append(terminalid)
			.append("\"");
	}

}
