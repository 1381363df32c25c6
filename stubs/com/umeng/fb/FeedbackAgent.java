/*
 * Stand-in for the umeng feedback SDK's FeedbackAgent (com.umeng.fb.FeedbackAgent), which is not
 * served by any registry we reach. Only the members the app calls. It keeps the user's contact
 * info and the default conversation in the app's own storage; there is no feedback server.
 */
package com.umeng.fb;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FeedbackAgent {
	private static final String PREFS = "umeng_fb";
	private final Context context;

	public FeedbackAgent(Context context) {
		this.context = context.getApplicationContext();
	}

	/** The saved user info, or null when none was saved. */
	public UserInfo getUserInfo() {
		String saved = prefs().getString("contact", null);
		if (saved == null) {
			return null;
		}
		UserInfo info = new UserInfo();
		try {
			JSONObject json = new JSONObject(saved);
			Map<String, String> contact = new HashMap<String, String>();
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				contact.put(key, json.getString(key));
			}
			info.setContact(contact);
		} catch (Exception e) {
			return null;
		}
		return info;
	}

	public void setUserInfo(UserInfo info) {
		Map<String, String> contact = info == null ? null : info.getContact();
		if (contact == null) {
			prefs().edit().remove("contact").apply();
		} else {
			prefs().edit().putString("contact", new JSONObject(contact).toString()).apply();
		}
	}

	public Conversation getDefaultConversation() {
		return new Conversation(context);
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
