/*
 * Builds the locus request for one terminal over a time span; serialize writes userkey,
 * terminalid, begintime and endtime as quoted strings, then positiontype as a bare number.
 */
package com.selravan.kidsys.extra.net;

public class LocusParams extends Params {

	private String userkey;
	private String terminalid;
	private String begintime;
	private String endtime;
	private int positiontype;

	public LocusParams(String userkey, String terminalid, String begintime,
			String endtime, int positiontype) {
		super("locus");
		this.userkey = userkey;
		this.terminalid = terminalid;
		this.begintime = begintime;
		this.endtime = endtime;
		this.positiontype = positiontype;
	}

	@Override
	public int getType() {
		return 1009;
	}

	@Override
	protected void serialize() {
		// Example output:
		// "userkey":"k","terminalid":"t","begintime":"b","endtime":"e","positiontype":1, with no
		// closing quote after the number.
		builder.append("\"").append("userkey").append("\":\"").append(userkey)
				.append("\",\"").append("terminalid").append("\":\"")
				.append(terminalid).append("\",\"").append("begintime")
				.append("\":\"").append(begintime).append("\",\"")
				.append("endtime").append("\":\"").append(endtime)
				.append("\",\"").append("positiontype").append("\":")
				.append(positiontype);
	}
}
