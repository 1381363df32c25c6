/*
 * Builds the addterminal request: the constructor stores seven strings, and serialize writes them
 * as quoted key-value pairs in a fixed order, plus the inherited accountSystem under the key
 * channel.
 */
package com.selravan.kidsys.extra.net;

public class AddTerminalParams extends Params {
	private String imei, userkey, userid, terminalname, mobile, cid, areacode;

	public AddTerminalParams(String imei, String userkey, String userid, String terminalname, String mobile, String cid, String areacode) {
		super("addterminal");
		this.imei = imei;
		this.userkey = userkey;
		this.userid = userid;
		this.terminalname = terminalname;
		this.mobile = mobile;
		this.cid = cid;
		this.areacode = areacode;
	}

	@Override
	public int getType() {
		return 1006;
	}

	@Override
	protected void serialize() {
		builder.append("\"").append("imei").append("\":\"").append(imei)
			.append("\",\"").append("userkey").append("\":\"").append(userkey)
			.append("\",\"").append("userid").append("\":\"").append(userid)
			.append("\",\"").append("channel").append("\":\"").append(accountSystem)
			.append("\",\"").append("terminalname").append("\":\"").append(string(terminalname))
			.append("\",\"").append("cid").append("\":\"").append(cid)
			.append("\",\"").append("areacode").append("\":\"").append(areacode)
			.append("\",\"").append("mobile").append("\":\"").append(mobile)
			.append("\"");
	}
}
