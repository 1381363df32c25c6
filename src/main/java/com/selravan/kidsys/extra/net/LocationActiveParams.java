/*
 * Builds the locationactive request; serialize appends userkey, userid and terminalid as quoted
 * pairs, in that order, to the inherited builder, leaving no trailing comma.
 */
package com.selravan.kidsys.extra.net;

public class LocationActiveParams extends Params{

	private String userkey;
	private String userid;
	private String terminalid;
	
	public LocationActiveParams(String userkey,String userid,String terminalid){
		super("locationactive");
		this.userkey = userkey;
		this.userid =userid;
		this.terminalid= terminalid;
	}
	
	@Override
	public int getType() {
		return 1057;
	}

	@Override
	protected void serialize() {
		builder
			.append("\"").append("userkey").append("\":\"")
			.append(userkey).append("\",\"").append("userid").append("\":\"")
			.append(userid).append("\",\"").append("terminalid").append("\":\"")
			.append(terminalid).append("\"");
		
	}

}
