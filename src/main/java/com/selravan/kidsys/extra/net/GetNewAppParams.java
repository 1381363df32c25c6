/*
 * Builds the getnewapp request; serialize writes ver and channel as quoted strings and system as
 * an unquoted number, e.g. "ver":"1.0","channel":"c","system":2.
 */
package com.selravan.kidsys.extra.net;

/**请求模板*/
public class GetNewAppParams extends Params {

	private int system;
	private String ver;
	private String channel;

	public GetNewAppParams(int system,String ver,String channel){
		super("getnewapp");
		this.system = system;
		this.ver = ver;
		this.channel = channel;
	}

	@Override
	public int getType() {
		return 1047;
	}

	@Override
	protected void serialize() {
		builder.append("\"").append("ver").append("\":\"").append(ver)
			.append("\",\"").append("channel").append("\":\"").append(channel)
			.append("\",\"").append("system").append("\":").append(system);
	}

}
