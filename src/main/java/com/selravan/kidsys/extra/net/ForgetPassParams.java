/*
 * Builds the forgetpass request: the constructors fill the phone and mail fields, and serialize
 * appends them, with the inherited accountSystem as channel, to the Params builder.
 */
package com.selravan.kidsys.extra.net;

public class ForgetPassParams extends Params {

	private String phone;
	private String forgetmail;

	public ForgetPassParams(String phone) {
		super("forgetpass");
		this.phone = phone;
		// Set to an empty string rather than left null, so serialize writes "forgetmail":"".
		this.forgetmail = "";
	}

	public ForgetPassParams(String forgetmail, String phone) {
		super("forgetpass");
		this.phone = phone;
		this.forgetmail = forgetmail;
	}

	@Override
	public int getType() {
		return 1034;
	}

	@Override
	protected void serialize() {
		builder.append("\"").append("phone").append("\":\"").append(phone)
				.append("\",\"").append("forgetmail").append("\":\"")
				.append(forgetmail).append("\",\"").append("channel")
				.append("\":\"").append(accountSystem).append("\"");
	}

}
