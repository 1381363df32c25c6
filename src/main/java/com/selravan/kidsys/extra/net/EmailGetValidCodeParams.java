/*
 * Builds the getmailvalidcode request, type 1080, sending the mail address with the inherited
 * accountSystem under the key channel.
 */
package com.selravan.kidsys.extra.net;

public class EmailGetValidCodeParams extends Params {
	private String mail;
	
	public EmailGetValidCodeParams(String mail) {
		super("getmailvalidcode");
		this.mail = mail;
	}

	@Override
	public int getType() {
		return 1080;
	}

	@Override
	protected void serialize() {
		builder.append("\"").append("mail").append("\":\"").append(mail)
			.append("\",\"").append("channel").append("\":\"").append(accountSystem)
			.append("\"");
	}
}
