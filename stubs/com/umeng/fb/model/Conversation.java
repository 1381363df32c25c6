/*
 * Stand-in for the umeng feedback SDK's Conversation (com.umeng.fb.model.Conversation). Only the
 * members the app calls. The replies are kept in a file in the app's own storage; sync marks the
 * user's unsent replies as sent and calls the listener on the main thread. There is no feedback
 * server, so no developer reply ever arrives by itself; without a network connection sync reports
 * null, as the SDK does.
 */
package com.umeng.fb.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Conversation {

	public interface SyncListener {
		void onReceiveDevReply(List<DevReply> replies);

		void onSendUserReply(List<Reply> replies);
	}

	private final Context context;
	private final File file;
	private final List<Reply> replies = new ArrayList<Reply>();

	public Conversation(Context context) {
		this.context = context;
		this.file = new File(context.getFilesDir(), "umeng_fb_conversation.json");
		load();
	}

	public List<Reply> getReplyList() {
		return replies;
	}

	public void addUserReply(String content) {
		replies.add(new Reply(content, System.currentTimeMillis(), false));
		save();
	}

	public void sync(final SyncListener listener) {
		final boolean online = isOnline();
		final List<Reply> sent = new ArrayList<Reply>();
		if (online) {
			for (Reply reply : replies) {
				if (!reply.sent) {
					reply.sent = true;
					sent.add(reply);
				}
			}
			save();
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!sent.isEmpty()) {
					listener.onSendUserReply(sent);
				}
				listener.onReceiveDevReply(online ? new ArrayList<DevReply>() : null);
			}
		});
	}

	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private void load() {
		if (!file.exists()) {
			return;
		}
		try {
			FileInputStream in = new FileInputStream(file);
			byte[] data = new byte[(int) file.length()];
			int n = 0;
			while (n < data.length) {
				int r = in.read(data, n, data.length - n);
				if (r < 0) {
					break;
				}
				n += r;
			}
			in.close();
			JSONArray array = new JSONArray(new String(data, 0, n, "UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				replies.add(new Reply(o.getString("content"), o.getLong("datetime"), o.optBoolean("sent")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void save() {
		try {
			JSONArray array = new JSONArray();
			for (Reply reply : replies) {
				array.put(new JSONObject().put("content", reply.content).put("datetime", reply.datetime)
						.put("sent", reply.sent));
			}
			FileOutputStream out = new FileOutputStream(file);
			out.write(array.toString().getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
