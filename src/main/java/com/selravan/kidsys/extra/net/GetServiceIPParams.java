/*
 * Builds the getserviceip request, whose body is the single quoted pair "channel":"<channel>".
 */
package com.selravan.kidsys.extra.net;

public class GetServiceIPParams extends Params{

	private String channel;
	
	public GetServiceIPParams(String channel) {
		super("getserviceip");
		this.channel = channel;
	}

	@Override
	public int getType() {
		return 1065;
	}

	@Override
	protected void serialize() {
		builder.append("\"").append("channel")
			.append("\":\"").append(channel)
			.append("\"");
	}

}
