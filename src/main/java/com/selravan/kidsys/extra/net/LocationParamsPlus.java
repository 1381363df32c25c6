/*
 * Builds a location request, reported as type 1039, that names several terminals in one
 * comma-joined terminalid string.
 */
package com.selravan.kidsys.extra.net;

public class LocationParamsPlus extends Params {

	private String userkey;
	private String[] terminalids;

	public LocationParamsPlus(String userkey, String[] terminalids) {
		super("location");
		this.userkey = userkey;
		this.terminalids = terminalids;
	}

	@Override
	public int getType() {
		return 1039;
	}

	@Override
	protected void serialize() {
		builder.append("\"").append("userkey").append("\":\"").append(userkey)
				.append("\",\"").append("terminalid").append("\":\"");
		// comma-separated list of terminal ids
		for (String id : terminalids) {
			builder.append(id).append(",");
		}
		// Drops the trailing comma, so ["a","b"] becomes "a,b"; an empty array skips this step,
		// which keeps the opening quote and yields "".
		if (terminalids.length > 0) {
			builder.deleteCharAt(builder.length() - 1);
		}
		builder.append("\"");
	}
}
