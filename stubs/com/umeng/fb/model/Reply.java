/*
 * Stand-in for the umeng feedback SDK's Reply (com.umeng.fb.model.Reply): one message of a
 * feedback conversation. Only the members the app calls.
 */
package com.umeng.fb.model;

import java.util.Date;

public class Reply {
	final String content;
	final long datetime;
	/** A user reply is sent by the next sync; developer replies are always "sent". */
	boolean sent;

	Reply(String content, long datetime, boolean sent) {
		this.content = content;
		this.datetime = datetime;
		this.sent = sent;
	}

	public String getContent() {
		return content;
	}

	public Date getDatetime() {
		return new Date(datetime);
	}
}
