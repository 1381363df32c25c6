/*
 * Builds the location request for one terminal, serializing "userkey":"k","terminalid":"t"; unlike
 * most requests here, no userid is sent.
 */
package com.selravan.kidsys.extra.net;

public class LocationParams extends Params {

	private String userkey;
	private String terminalid;

	public LocationParams(String userkey, String terminalid) {
		super("location");
		this.userkey = userkey;
		this.terminalid = terminalid;
	}

	@Override
	public int getType() {
		return 1008;
	}

	@Override
	protected void serialize() {
		builder.append("\"").append("userkey").append("\":\"").append(userkey)
				.append("\",\"").append("terminalid").append("\":\"")
				.append(terminalid).append("\"");
	}
}
