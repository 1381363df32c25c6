package com.selravan.kidsys.extra.net;

/**
 * Base of every request sent to the watch server: a flat JSON object whose "cmd" member names
 * the command, followed by the members the subclass appends in serialize().
 */
public abstract class Params {

	/** Account system id, sent as "channel" by several requests; set by MyApplication. */
	public static String accountSystem;

	/**
	 * Valid only while getParams runs; serialize appends to it.
	 */
	protected StringBuilder builder;

	private final String cmd;

	protected Params(String cmd) {
		this.cmd = cmd;
	}

	public abstract int getType();

	protected abstract void serialize();

	/** Escapes user text for use inside a JSON string; null becomes "". */
	protected String string(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length() + 8);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				// Characters below 0x20 become a u escape with four hex digits; a tab becomes 0009
				// after the u.
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** The complete request text; built afresh on each call (senders call it twice). */
	public String getParams() {
		builder = new StringBuilder();
		// Because of this trailing comma, serialize must append at least one member and must not
		// end with a comma.
		builder.append("{\"cmd\":\"").append(cmd).append("\",");
		serialize();
		builder.append("}");
		return builder.toString();
	}
}
