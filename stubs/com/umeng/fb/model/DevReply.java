/*
 * Stand-in for the umeng feedback SDK's DevReply (com.umeng.fb.model.DevReply): a reply written by
 * the developer. The app builds one by reflection through the five-String constructor.
 */
package com.umeng.fb.model;

public class DevReply extends Reply {

	DevReply(String content, String appkey, String userid, String feedbackId, String userName) {
		super(content, System.currentTimeMillis(), true);
	}
}
