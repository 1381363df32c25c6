/*
 * ChatController does the chat work; this activity owns its two handlers and the content observer,
 * and releases them in onDestroy. uiHandler drives recording feedback and transfer callbacks,
 * while resultHandler takes server replies by what code. created records whether the controller
 * initialised, and the observer and the 1004 and 1005 replies depend on it.
 */
package com.selravan.kidsys.activity;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.chat.ChatController;
import com.selravan.kidsys.extra.chat.ChatMessage;
import com.selravan.kidsys.extra.net.TerminalConfigResult;
import com.selravan.kidsys.extra.net.TerminalListResult;
import com.selravan.kidsys.extra.push.MyContentProvider;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Hosts ChatController for one watch (extras "terminalid" and "terminal"): forwards its handler
 * messages and server replies, and refreshes the list whenever the chat table changes.
 */
public class ChatActivity extends AutoLoginActivity {

	private ChatController controller;
	/**
	 * False when ChatController.initialize failed; the observer is then never registered and
	 * replies 1004 and 1005 are ignored.
	 */
	private boolean created;
	private String terminalId;

	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0x65: // volume poll while recording
				controller.updateVolumeIcon();
				// Re-posts itself every 200 ms, so polling goes on as long as a pending 0x65
				// message stays queued.
				sendEmptyMessageDelayed(0x65, 200);
				break;
			case 0x66: // countdown before the recording limit
				int left = (Integer) msg.obj;
				controller.showCountdown(left);
				// Counts down once a second: starting at 3 it shows 3, then 2, then 1, and nothing
				// is posted after 1.
				if (left > 1) {
					sendMessageDelayed(obtainMessage(0x66, left - 1), 1000);
				}
				break;
			case 1: // upload finished
				controller.onUploadFinished((ChatMessage) msg.obj);
				break;
			case 2: // download finished
				controller.onDownloadFinished((ChatMessage) msg.obj);
				break;
			}
		}
	};

	private ResultHandler resultHandler = new ResultHandler() {
		@Override
		public void handleMessage(Message msg) {
			String json = (String) msg.obj;
			switch (msg.what) {
			case 1004:
				if (created && json != null && NetworkHelper.getResultCode(json) == 0) {
					List<TerminalListResult> list = NetworkHelper.parseResult(
							new TypeToken<List<TerminalListResult>>() {
							}.getType(), json);
					for (TerminalListResult item : list) {
						// Only this watch's row matters; its isowner updates the controller's
						// owner state.
						if (item.terminalid.equals(terminalId)) {
							controller.updateOwnerState(item.isowner);
							break;
						}
					}
				}
				break;
			case 1005:
				if (created && json != null && NetworkHelper.getResultCode(json) == 0) {
					TerminalConfigResult config = NetworkHelper.parseResult(TerminalConfigResult.class, json);
					// Stored in the shared cache under this watch's id, where MyMainActivity also
					// reads it, before the controller uses it.
					GlobalState.terminalConfigCache.put(terminalId, config);
					controller.setTerminalConfig(config);
				}
				break;
			case 1084:
				// Reply 1084 is only checked for a missing body, which is shown as no connection.
				if (json == null) {
					ToastUtil.showShort(getApplicationContext(), getString(R.string.app_no_connection));
				}
				break;
			}
		}
	};

	/**
	 * Built with a Handler created on the main thread, so onChange and the list refresh run on the
	 * UI thread.
	 */
	private ContentObserver chatObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			controller.refreshMessages();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		terminalId = getIntent().getStringExtra("terminalid");
		controller = new ChatController(this, uiHandler, resultHandler);
		created = controller.initialize();
		if (created) {
			getContentResolver().registerContentObserver(MyContentProvider.CHAT_URI, false, chatObserver);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		controller.releaseResources();
		if (created) {
			getContentResolver().unregisterContentObserver(chatObserver);
		}
		resultHandler.cancelled = true;
	}
}
