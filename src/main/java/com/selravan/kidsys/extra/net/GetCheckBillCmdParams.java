/*
 * Builds the checkbill request from user and terminal strings and a traffic count; serialize
 * writes three quoted strings, then traffic as a bare JSON number.
 */
package com.selravan.kidsys.extra.net;

public class GetCheckBillCmdParams extends Params{

	private String userkey;
	private String userid;
	private String terminalid;
	private String username;
	private int traffic;//流量
	
	public GetCheckBillCmdParams(String userkey,String userid,String terminalid,String username,int traffic) {
		super("checkbill");
		this.userkey = userkey;
		this.userid = userid;
		this.terminalid = terminalid;
		this.username = username;
		this.traffic = traffic;
	}

	@Override
	public int getType() {
		return 1077;
	}

	@Override
	protected void serialize() {
		// traffic is appended after ":" with no quotes, so the body ends on a digit, e.g.
		// "terminalid":"t","traffic":50.
		builder.append("\"").append("userkey").append("\":\"").append(userkey)
				.append("\",\"").append("userid").append("\":\"")
				.append(userid).append("\",\"").append("terminalid")
				.append("\":\"").append(terminalid)
				.append("\",\"").append("traffic")
				.append("\":").append(traffic);
	}

}
