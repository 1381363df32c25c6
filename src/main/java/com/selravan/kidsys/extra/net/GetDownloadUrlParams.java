/*
 * Builds the getdownloadurl request, whose body is the single quoted pair "channel":"<channel>",
 * taken from the constructor argument.
 */
package com.selravan.kidsys.extra.net;

public class GetDownloadUrlParams extends Params{

	private String channel;
	
	public GetDownloadUrlParams(String channel) {
		super("getdownloadurl");
		this.channel = channel;
	}

	@Override
	public int getType() {
		return 1064;
	}

	@Override
	protected void serialize() {
		builder.append("\"").append("channel")
			.append("\":\"").append(channel)
			.append("\"");
	}
}
