/*
 * Builds the getvalidcode request; serialize writes phone and country from the constructor, then a
 * channel value taken from the inherited accountSystem rather than from any argument.
 */
package com.selravan.kidsys.extra.net;

public class GetValidCodeParams extends Params {

	private String phone;
	private String country;


	public GetValidCodeParams(String phone, String country) {
		super("getvalidcode");
		this.phone = phone;
		this.country = country;
	}

	@Override
	public int getType() {
		return 1000;
	}

	@Override
	protected void serialize() {
		builder.append("\"").append("phone").append("\":\"").append(phone)
				.append("\",\"").append("country").append("\":\"")
				.append(country).append("\",\"").append("channel")
				.append("\":\"").append(accountSystem).append("\"");
	}

}
