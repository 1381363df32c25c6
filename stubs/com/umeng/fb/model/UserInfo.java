/*
 * Stand-in for the umeng feedback SDK's UserInfo (com.umeng.fb.model.UserInfo): the user's
 * contact details attached to feedback. Only the members the app calls.
 */
package com.umeng.fb.model;

import java.util.Map;

public class UserInfo {
	private Map<String, String> contact;

	public UserInfo() {
	}

	public Map<String, String> getContact() {
		return contact;
	}

	public void setContact(Map<String, String> contact) {
		this.contact = contact;
	}
}
