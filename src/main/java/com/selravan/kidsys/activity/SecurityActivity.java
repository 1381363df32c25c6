/*
 * Shows one terminal's messages in two tabs: tab 1 holds charger, low-battery, fencing, SOS and
 * detach notices, and tab 2 holds authorization requests and appointment notices. Each tab is
 * built by querying the content provider for rows matching the terminal id and the logged-in user
 * id. The rows are merged, sorted newest first by date and handed to the shared MessageFragment.
 * Showing a tab marks its unread rows as read. A ContentObserver on NOTIFY_URI, registered on the
 * first resume, reloads both lists. Tabs change through the two tab buttons or a horizontal swipe
 * caught in dispatchTouchEvent, and the title-bar delete icon opens a dialog that deletes every
 * message in the visible tab.
 */
package com.selravan.kidsys.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.TerminalUtils;
import com.selravan.kidsys.extra.chooseterminalgallery.TerminalIcons;
import com.selravan.kidsys.extra.net.TerminalConfigResult;
import com.selravan.kidsys.extra.push.MainService;
import com.selravan.kidsys.extra.push.MessageFragment;
import com.selravan.kidsys.extra.push.MyContentProvider;
import com.selravan.kidsys.extra.push.PushDataQuery;
import com.selravan.kidsys.extra.push.PushRefreshListener;
import com.selravan.kidsys.view.WaitDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息中心
 */
public class SecurityActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * One row from any of the message tables, flattened into a single shape; fields marked for one
	 * item kind stay at their defaults for the others.
	 */
	public static class MessageItem {
		/**
		 * Set by the query methods: 2 auth, 3 appointment, 4 charger, 5 low battery, 6 fencing, 7
		 * SOS; deleteMessages and markAsRead also map 1 to the power-off table.
		 */
		public int type; // 消息类型
		public int isRead;
		public int isAuth; // for AuthItem
		public int arrived; // for FencingItem
		/**
		 * Numeric timestamp used only as the sort key; the shown text comes from time.
		 */
		public long date;
		public String imei; // for AuthItem
		public String phone; // for AuthItem
		public String logId; // for AuthItem
		public String id;
		public String title;
		public String time;
		public String fencingId; // for FencingItem
		/**
		 * Read as ints from the origilat and origilng columns of the fencing and SOS tables.
		 */
		public int latitude; // for FencingItem
		public int longitude; // for FencingItem

	}

	/**
	 * Taken from the "terminalid" intent extra; every query filters on it together with
	 * GlobalState.userId.
	 */
	private String terminalId;
	private String terminalName;
	private MessageFragment messageFragment;
	/**
	 * Both lists are replaced with new objects on every load rather than cleared, so the fragment
	 * shows stale data until updateMessages is called again.
	 */
	private List<MessageItem> terminalMessages;
	private List<MessageItem> userMessages;
	/**
	 * 1 means the terminal tab is shown, 2 the user tab; deletes, counts and refreshes branch on
	 * it.
	 */
	private int selectedTab;
	private TerminalConfigResult terminalConfig;
	private float downX;
	private float downY;
	/**
	 * Gesture states for dispatchTouchEvent; THRESHOLD is the pixel distance a move must exceed
	 * before a swipe or scroll is decided.
	 */
	private static final int SWIPE = 2;
	private static final int MAYBE_SWIPE = 3;
	private static final int NORMAL = 4;
	private static final int MAYBE_SCROLL = 5;
	private static final int THRESHOLD = 120;
	private View contentView;
	private int touchState = NORMAL;
	private NotificationManager notificationManager;
	private View terminalReadBtn;
	private View userReadBtn;
	private View terminalReadCountLayout;
	private View userReadCountLayout;
	private TextView terminalReadCountTv;
	private TextView userReadCountTv;
	private WaitDialog waitDialog;
	private ImageView noMessageImage;
	private TextView noMessageTv;
	private ImageView deleteIcon;
	/**
	 * Set in onCreate so onResume registers the observer and starts the service only once per
	 * instance.
	 */
	private boolean firstResume;

	/**
	 * Handles no messages itself; it only supplies the thread for observer callbacks and for the
	 * delayed refresh in sendRefresh.
	 */
	private ResultHandler handler = new ResultHandler() {
		@Override
		public void handleMessage(Message msg) {

		}
	};

	/**
	 * Confirmation dialog that reuses the terminal-cancel layout with delete texts; confirming
	 * deletes every message of the tab selected at that moment.
	 */
	private class CancelTerminalDialog extends Dialog {
		public CancelTerminalDialog(Context context) {
			super(context);
		}

		/**
		 * Centers the window, sets its width to GlobalState.contentWidth, and clears the default
		 * frame so only the layout's own background shows.
		 */
		public void applyWindowStyle() {
			Window window = getWindow();
			window.setGravity(Gravity.CENTER);
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = GlobalState.contentWidth;
			window.setAttributes(lp);
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		public void bindButtons() {
			((TextView) findViewById(R.id.myTerminal)).setText(getString(R.string.delete));
			((TextView) findViewById(R.id.dialog_msg_tv)).setText(getString(R.string.confirm_clear_message));
			findViewById(R.id.sureBtn).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Acts on ACTION_UP so the dialog closes once per tap; the list passed matches
					// selectedTab, and deleteMessages clears that same tab's list.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						dismiss();
						if (selectedTab == 1) {
							deleteMessages(terminalMessages);
						} else {
							deleteMessages(userMessages);
						}

					}
					// Returning false leaves the touch unconsumed, so the button still gets its
					// normal pressed-state handling.
					return false;
				}
			});

			findViewById(R.id.cancelBtn).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						dismiss();
					}
					return false;
				}
			});
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Android requires the title feature to be requested before setContentView, and the
			// window style is applied only after the content exists.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_cancelterminal);

			applyWindowStyle();
			bindButtons();
		}
	}

	/**
	 * Fires on the handler's thread when NOTIFY_URI changes; it rebuilds both lists and redraws
	 * the visible tab, marking it read, and refreshes the badge of the other tab from its new
	 * unread count.
	 */
	private ContentObserver observer = new ContentObserver(handler) {
		public void onChange(boolean selfChange) {
			reloadMessages();
			if (selectedTab == 1) {
				switchTab(1);
				setUserCount(countUnread(userMessages));
			} else {
				switchTab(2);
				setTerminalCount(countUnread(terminalMessages));
			}
		};
	};

	/**
	 * Counts in-memory items whose isRead is 0; for example items with isRead 0, 1, 0 give 2.
	 */
	private int countUnread(List<MessageItem> items) {
		int count = 0;
		for (MessageItem item : items) {
			if (item.isRead == 0) {
				count++;
			}
		}

		return count;
	}

	/**
	 * A negative dx is a leftward swipe and moves from tab 1 to tab 2; a positive dx moves from
	 * tab 2 back to 1. A swipe toward the tab already shown does nothing. The entered tab's badge
	 * is hidden and its button disabled, matching the button clicks in onClick.
	 */
	private void handleSwipe(float dx) {
		if (dx < 0 && selectedTab == 1) {
			terminalReadBtn.setEnabled(true);
			userReadBtn.setEnabled(false);
			setUserCount(0);
			switchTab(2);
		} else if (dx > 0 && selectedTab == 2) {
			terminalReadBtn.setEnabled(false);
			userReadBtn.setEnabled(true);
			setTerminalCount(0);
			switchTab(1);
		}
	}

	/**
	 * Hides the badge at 0, shows the number for 1 to 99, and caps larger values, so 150 shows
	 * "99+".
	 */
	private void setTerminalCount(int count) {
		if (count == 0) {
			terminalReadCountLayout.setVisibility(View.GONE);
		} else {
			terminalReadCountLayout.setVisibility(View.VISIBLE);
			if (count < 100) {
				terminalReadCountTv.setText(count + "");
			} else {
				terminalReadCountTv.setText("99+");
			}
		}
	}

	/**
	 * Tests the touch point against the on-screen visible rectangle of the message content area,
	 * so swipes that start outside it, such as on the title bar, are ignored.
	 */
	private boolean isTouchInside(MotionEvent ev) {
		Rect frame = new Rect();
		contentView.getGlobalVisibleRect(frame);
		if (frame.contains((int) ev.getX(), (int) ev.getY())) {
			return true;
		}
		return false;
	}

	/**
	 * Strictly greater, so of two items with equal dates the one met first stays selected.
	 */
	private boolean isNewer(MessageItem item1, MessageItem item2) {
		if (item1.date > item2.date) {
			return true;
		}
		return false;
	}

	/**
	 * Selection sort: each pass finds the newest remaining item, appends it and removes it from
	 * the input, which ends up empty. For example dates 5, 9, 7 become 9, 7, 5, and equal dates
	 * keep their input order.
	 */
	private List<MessageItem> sortMessages(List<MessageItem> messages) {
		List<MessageItem> result = new ArrayList<MessageItem>();

		while (!messages.isEmpty()) {
			MessageItem newestItem = messages.get(0);
			for (int i = 1; i < messages.size(); i++) {
				MessageItem tmp = messages.get(i);
				if (isNewer(tmp, newestItem)) {
					newestItem = tmp;
				}
			}
			result.add(newestItem);
			messages.remove(newestItem);
		}
		return result;
	}

	private void setUserCount(int count) {
		if (count == 0) {
			userReadCountLayout.setVisibility(View.GONE);
		} else {
			userReadCountLayout.setVisibility(View.VISIBLE);
			if (count < 100) {
				userReadCountTv.setText(count + "");
			} else {
				userReadCountTv.setText("99+");
			}
		}
	}

	private void reloadMessages() {
		loadTerminalMessages();
		loadUserMessages();
	}

	/**
	 * Records the tab first so later deletes and refreshes target it, then marks its stored rows
	 * read and shows its list; an empty list shows the placeholder image and text and hides the
	 * delete icon.
	 */
	private void switchTab(int id) {
		selectedTab = id;
		if (id == 1) {
			markAsRead(terminalMessages);
			messageFragment.updateMessages(terminalMessages);
			if (terminalMessages.isEmpty()) {
				noMessageImage.setVisibility(View.VISIBLE);
				noMessageTv.setVisibility(View.VISIBLE);

				deleteIcon.setVisibility(View.GONE);
			} else {
				noMessageImage.setVisibility(View.INVISIBLE);
				noMessageTv.setVisibility(View.INVISIBLE);
				deleteIcon.setVisibility(View.VISIBLE);
			}
		} else {
			markAsRead(userMessages);
			messageFragment.updateMessages(userMessages);
			if (userMessages.isEmpty()) {
				noMessageImage.setVisibility(View.VISIBLE);
				noMessageTv.setVisibility(View.VISIBLE);
				deleteIcon.setVisibility(View.GONE);
			} else {
				noMessageImage.setVisibility(View.INVISIBLE);
				noMessageTv.setVisibility(View.INVISIBLE);
				deleteIcon.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Deletes each message from the table chosen by its type. Any type other than 1 to 7 goes to
	 * the detach table. An empty list returns early, so the empty-state views are left untouched.
	 */
	private void deleteMessages(List<MessageItem> messages) {
		if (messages.isEmpty()) {
			return;
		}

		// Iterates over a snapshot so the loop is unaffected by any change to the passed list
		// while rows are deleted.
		ArrayList<MessageItem> copy = new ArrayList<MessageItem>();
		copy.addAll(messages);
		for (MessageItem tmp : copy) {
			Uri uri;
			if (tmp.type == 1) { // 断电
				uri = MyContentProvider.POWER_OFF_URI;
			} else if (tmp.type == 2) {// 授权
				uri = MyContentProvider.AUTH_URI;
			} else if (tmp.type == 3) { // 约定
				uri = MyContentProvider.APPOINT_URI;
			} else if (tmp.type == 4) { // 电池更换
				uri = MyContentProvider.CHARGER_URI;
			} else if (tmp.type == 5) { // 低电
				uri = MyContentProvider.LOW_BATTERY_URI;
			} else if (tmp.type == 6) { // 围栏
				uri = MyContentProvider.FENCING_URI;
			} else if (tmp.type == 7) { // sos消息
				uri = MyContentProvider.SOS_URI;
			} else { // 分离
				uri = MyContentProvider.DETACH_URI;
			}

			getContentResolver().delete(uri, "_id = ?", new String[] { tmp.id });
		}

		deleteIcon.setVisibility(View.GONE);
		noMessageTv.setVisibility(View.VISIBLE);
		noMessageImage.setVisibility(View.VISIBLE);

		// Clears the in-memory list of the currently selected tab and pushes the empty list to the
		// fragment; the dialog always passes that same tab's list.
		if (selectedTab == 1) {
			terminalMessages.clear();
			messageFragment.updateMessages(terminalMessages);
		} else {
			userMessages.clear();
			messageFragment.updateMessages(userMessages);
		}
	}

	/**
	 * Builds tab 1 from the four local queries plus the detach notices from PushDataQuery, all for
	 * the same user and terminal, then orders them by date; the order of the merges does not
	 * matter because of the final sort.
	 */
	private void loadTerminalMessages() {
		terminalMessages = new ArrayList<MessageItem>();
		List<MessageItem> chargers = queryChargerMessages();
		if (!chargers.isEmpty()) {
			terminalMessages.addAll(chargers);
		}

		List<MessageItem> lowBatteries = queryLowBatteryMessages();
		if (!lowBatteries.isEmpty()) {
			terminalMessages.addAll(lowBatteries);
		}

		List<MessageItem> fencingNotices = queryFencingMessages();
		if (!fencingNotices.isEmpty()) {
			terminalMessages.addAll(fencingNotices);
		}

		List<MessageItem> sosNotices = querySosMessages();
		if (!sosNotices.isEmpty()) {
			terminalMessages.addAll(sosNotices);
		}

		// 分离报警
		List<MessageItem> detachNotices = PushDataQuery.getDetachNotices(getContentResolver(), GlobalState.userId,
				terminalId);
		if (!detachNotices.isEmpty()) {
			terminalMessages.addAll(detachNotices);
		}
		terminalMessages = sortMessages(terminalMessages);
	}

	/**
	 * Sets isread to 1 in the matching table for each unread item; types outside 1 to 7 and 9 are
	 * skipped. Only the stored rows change, and the in-memory items keep isRead 0 until the lists
	 * are reloaded.
	 */
	private void markAsRead(List<MessageItem> messages) {
		ContentValues values = new ContentValues();
		values.put("isread", 1);
		for (MessageItem item : messages) {
			if (item.isRead == 0) {
				switch (item.type) {
				case 1:
					getContentResolver().update(MyContentProvider.POWER_OFF_URI, values, "_id = ?", new String[] { item.id });
					break;
				case 2:
					getContentResolver().update(MyContentProvider.AUTH_URI, values, "_id = ?", new String[] { item.id });
					break;
				case 3:
					getContentResolver().update(MyContentProvider.APPOINT_URI, values, "_id = ?", new String[] { item.id });
					break;
				case 4:
					getContentResolver().update(MyContentProvider.CHARGER_URI, values, "_id = ?", new String[] { item.id });
					break;
				case 5:
					getContentResolver().update(MyContentProvider.LOW_BATTERY_URI, values, "_id = ?", new String[] { item.id });
					break;
				case 6:
					getContentResolver().update(MyContentProvider.FENCING_URI, values, "_id = ?", new String[] { item.id });
					break;
				case 7:
					getContentResolver().update(MyContentProvider.SOS_URI, values, "_id = ?", new String[] { item.id });
					break;
				case 9:
					getContentResolver().update(MyContentProvider.DETACH_URI, values, "_id = ?", new String[] { item.id });
					break;
				}
			}
		}

	}

	/**
	 * Builds tab 2 from the auth and appointment tables and sorts it newest first.
	 */
	private void loadUserMessages() {
		userMessages = new ArrayList<MessageItem>();
		List<MessageItem> securityRequests = queryAuthMessages();
		if (!securityRequests.isEmpty()) {
			userMessages.addAll(securityRequests);
		}

		List<MessageItem> appointments = queryAppointmentMessages();
		if (!appointments.isEmpty()) {
			userMessages.addAll(appointments);
		}
		userMessages = sortMessages(userMessages);
	}

	/**
	 * Column indexes below follow the projection order; the provider's "_id desc" ordering is
	 * replaced later by the date sort in loadUserMessages.
	 */
	private List<MessageItem> queryAuthMessages() {
		Cursor c = getContentResolver().query(MyContentProvider.AUTH_URI, new String[] { "_id", "isread", "isauth", "imei",
				"time", "logid", "phone", "date" }, "terminalid = ? and userid = ?",
				new String[] { terminalId, GlobalState.userId }, "_id desc");
		List<MessageItem> items = new ArrayList<MessageItem>();
		if (c != null) {
			while (c.moveToNext()) {
				MessageItem message = new MessageItem();
				message.type = 2;
				message.id = c.getString(0);
				message.isRead = c.getInt(1);
				message.isAuth = c.getInt(2);
				// The title begins with the phone column, index 6, followed by the followed text
				// and the terminal name.
				message.title = c.getString(6) + getString(R.string.followed) + terminalName;
				message.time = c.getString(4);
				message.date = c.getLong(7);
				message.logId = c.getString(5);
				message.imei = c.getString(3);
				message.phone = c.getString(6);
				items.add(message);
			}
			c.close();
		}

		return items;
	}

	/**
	 * Appointment rows carry no per-row text, so every title is the same two strings around the
	 * terminal name.
	 */
	private List<MessageItem> queryAppointmentMessages() {
		Cursor c = getContentResolver().query(
				MyContentProvider.APPOINT_URI,
				new String[] { "_id", "isread", "imei", "time", "date" }, "terminalid = ? and userid = ?",
				new String[] { terminalId, GlobalState.userId }, null);
		List<MessageItem> items = new ArrayList<MessageItem>();
		if (c != null) {
			while (c.moveToNext()) {
				MessageItem message = new MessageItem();
				message.type = 3;
				message.id = c.getString(0);
				message.isRead = c.getInt(1);
				message.title = getString(R.string.appointed_amin1) + terminalName
						+ getString(R.string.appointed_admin2);
				message.time = c.getString(3);
				message.date = c.getLong(4);
				items.add(message);
			}
			c.close();
		}

		return items;
	}

	/**
	 * Only id, read flag, time and date are used; every charger item shares one fixed title.
	 */
	private List<MessageItem> queryChargerMessages() {
		Cursor c = getContentResolver()
				.query(MyContentProvider.CHARGER_URI,
						new String[] { "_id", "isread", "userterminalname", "ischager", "time", "date" },
						"terminalid = ? and userid = ?", new String[] { terminalId, GlobalState.userId }, null);
		List<MessageItem> items = new ArrayList<MessageItem>();
		if (c != null) {
			while (c.moveToNext()) {
				MessageItem message = new MessageItem();
				message.type = 4;
				message.id = c.getString(0);
				message.isRead = c.getInt(1);
				message.title = getString(R.string.need_chager);
				message.time = c.getString(4);
				message.date = c.getLong(5);
				items.add(message);
			}
			c.close();
		}

		return items;
	}

	private List<MessageItem> queryLowBatteryMessages() {
		Cursor c = getContentResolver()
				.query(MyContentProvider.LOW_BATTERY_URI,
						new String[] { "_id", "isread", "userterminalname", "islowbat", "time", "date" },
						"terminalid = ? and userid = ?", new String[] { terminalId, GlobalState.userId }, null);
		List<MessageItem> items = new ArrayList<MessageItem>();
		if (c != null) {
			while (c.moveToNext()) {
				MessageItem message = new MessageItem();
				message.type = 5;
				message.id = c.getString(0);
				message.isRead = c.getInt(1);
				message.title = getString(R.string.lowbattery);
				message.time = c.getString(4);
				message.date = c.getLong(5);
				items.add(message);
			}
			c.close();
		}

		return items;
	}

	/**
	 * Fencing rows keep the fence id and origin coordinates on the item, and the notice column
	 * decides the title.
	 */
	private List<MessageItem> queryFencingMessages() {
		Cursor c = getContentResolver()
				.query(MyContentProvider.FENCING_URI,
						new String[] { "_id", "isread", "userterminalname", "notice", "time", "pushdesc", "fencingid",
								"fencingname", "date", "origilng", "origilat" }, "terminalid = ? and userid = ?",
						new String[] { terminalId, GlobalState.userId }, null);
		List<MessageItem> items = new ArrayList<MessageItem>();
		if (c != null) {
			while (c.moveToNext()) {
				MessageItem message = new MessageItem();
				message.type = 6;
				message.id = c.getString(0);
				message.isRead = c.getInt(1);

				message.fencingId = c.getString(6);
				message.latitude = c.getInt(10);
				message.longitude = c.getInt(9);
				message.arrived = c.getInt(3);
				// A notice of 1 builds the arrived title; any other value builds the left title,
				// each ending with the fence name at index 7.
				if (c.getInt(3) == 1) {
					message.title = terminalName + getString(R.string.arrived) + c.getString(7);
				} else {
					message.title = terminalName + getString(R.string.leaved) + c.getString(7);
				}
				message.time = c.getString(4);
				message.date = c.getLong(8);
				items.add(message);
			}
			c.close();
		}

		return items;
	}

	/**
	 * Latitude comes from origilat at index 4 and longitude from origilng at index 3 of this
	 * projection.
	 */
	private List<MessageItem> querySosMessages() {
		String proj[] = { "_id", "isread", "userterminalname", "origilng", "origilat", "pushdesc", "time", "date" };
		Cursor c = getContentResolver().query(MyContentProvider.SOS_URI, proj, "terminalid = ? and userid = ?",
				new String[] { terminalId, GlobalState.userId }, null);
		List<MessageItem> items = new ArrayList<MessageItem>();
		if (c != null) {
			while (c.moveToNext()) {
				MessageItem message = new MessageItem();
				message.type = 7;
				message.id = c.getString(0);
				message.isRead = c.getInt(1);
				message.title = terminalName + " " + getString(R.string.sos_notice_desc);
				message.time = c.getString(6);
				message.date = c.getLong(7);
				message.latitude = c.getInt(4);
				message.longitude = c.getInt(3);
				items.add(message);
			}
			c.close();
		}

		return items;
	}

	/**
	 * Must run after terminalId is set, since the title bar loads the terminal's icon and name
	 * from it.
	 */
	private void initViews() {
		initTitleBar();
		terminalReadBtn = findViewById(R.id.security_terminalread_btn);
		terminalReadBtn.setOnClickListener(this);
		userReadBtn = findViewById(R.id.security_userread_btn);
		userReadBtn.setOnClickListener(this);

		terminalReadCountLayout = findViewById(R.id.security_terminalread_count_rl);
		userReadCountLayout = findViewById(R.id.security_userread_count_rl);
		terminalReadCountTv = (TextView) findViewById(R.id.security_terminalread_count_tv);
		userReadCountTv = (TextView) findViewById(R.id.security_userread_count_tv);
		noMessageImage = (ImageView) findViewById(R.id.no_message_iv);
		noMessageTv = (TextView) findViewById(R.id.no_message_tv);
		contentView = findViewById(R.id.content);
		waitDialog = new WaitDialog(this, R.style.wait_dialog);
		waitDialog.setCanceledOnTouchOutside(false);
	}

	private void initTitleBar() {
		findViewById(R.id.title_bar_left_iv).setOnClickListener(this);
		deleteIcon = (ImageView) findViewById(R.id.title_bar_right_iv);
		deleteIcon.setVisibility(View.VISIBLE);
		deleteIcon.setBackgroundResource(R.drawable.select_delete_log);
		deleteIcon.setOnClickListener(this);

		TextView tv = (TextView) findViewById(R.id.title_bar_title_tv);
		tv.setText(getString(R.string.msg_center));
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ImageView iv = (ImageView) findViewById(R.id.title_bar_terminal_icon_iv);
		iv.setVisibility(View.VISIBLE);
		iv.setImageBitmap(TerminalIcons.loadIcon(this, TerminalUtils.userTerminalIdOf(terminalId),
				TerminalUtils.terminalGender(terminalId)));
		tv = (TextView) findViewById(R.id.title_bar_terminal_name_tv);
		tv.setVisibility(View.VISIBLE);
		tv.setText(TerminalUtils.terminalName(terminalId));

	}

	private void showClearDialog() {
		new CancelTerminalDialog(this).show();
	}

	public String getTerminalId() {
		return terminalId;
	}

	/**
	 * Deletes one row and drops the item from the selected tab's list; it does not update the
	 * fragment or the empty-state views itself.
	 */
	public void deleteMessage(Uri uri, String itemId, MessageItem item) {
		getContentResolver().delete(uri, "_id = ?", new String[] { itemId });

		if (selectedTab == 1) {
			terminalMessages.remove(item);
		} else {
			userMessages.remove(item);
		}
	}

	/**
	 * Starts MainService with request type 1044, then notifies the listener on the handler 1500 ms
	 * later, giving the service time to write new rows.
	 */
	public void sendRefresh(final PushRefreshListener listener) {
		Intent intent = new Intent(this, MainService.class);
		intent.putExtra("type", 1044);
		startService(intent);

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (listener != null) {
					listener.onUpdate();
				}
			}
		}, 1500);
	}

	/**
	 * An isAuth of 3 deletes the request row by logId; any other value is stored, with 0 written
	 * as 2, so 1 stays 1 and 0 becomes 2. Afterwards every remaining pending row, isauth "0", for
	 * the same imei and phone is deleted; the handled row no longer has isauth 0 unless it was
	 * already deleted. Only the user list is reloaded, and it is redrawn only when tab 2 is
	 * visible.
	 */
	public void updateAuthStatus(String logId, String imei, String phone, int isAuth) {
		if (isAuth == 3) {
			getContentResolver().delete(MyContentProvider.AUTH_URI, "logid = ?", new String[] { logId });
		} else {
			ContentValues values = new ContentValues();
			values.put("isauth", isAuth == 0 ? 2 : isAuth);
			getContentResolver().update(MyContentProvider.AUTH_URI, values, "logid = ?", new String[] { logId });
		}

		getContentResolver().delete(MyContentProvider.AUTH_URI, "isauth = ? and imei = ? and phone = ?",
				new String[] { "0", imei, phone });
		loadUserMessages();
		if (selectedTab == 2) {
			switchTab(2);
		}
	}

	public void dismissWaitDialog() {
		waitDialog.dismiss();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (isTouchInside(ev)) {
				downX = ev.getX();
				downY = ev.getY();
				if (downX > 40) {
					touchState = MAYBE_SWIPE;
				}

			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (touchState != MAYBE_SWIPE) {
				break;
			}
			float moveX = ev.getX();
			float moveY = ev.getY();
			float dx = moveX - downX;
			float dy = moveY - downY;

			// Vertical movement is checked first, so a diagonal drag past both limits counts as a
			// scroll, not a swipe.
			if (dy > THRESHOLD || dy < -THRESHOLD) {
				touchState = MAYBE_SCROLL;
				break;
			}

			if (dx > THRESHOLD || dx < -THRESHOLD) {
				touchState = SWIPE;
				// The event is rewritten as a cancel before it reaches the child views, so the
				// list abandons its own gesture; leaving MAYBE_SWIPE keeps further moves from
				// switching again.
				ev.setAction(MotionEvent.ACTION_CANCEL);
				handleSwipe(dx);

				break;
			}

			break;
		case MotionEvent.ACTION_UP:
			touchState = NORMAL;
			break;
		default:

		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_bar_left_iv:
			finish();
			break;
		case R.id.title_bar_right_iv:
			showClearDialog();
			break;
		// Each tab button is disabled while its tab is shown and its badge hidden, mirroring
		// handleSwipe.
		case R.id.security_terminalread_btn:
			terminalReadBtn.setEnabled(false);
			userReadBtn.setEnabled(true);
			setTerminalCount(0);
			switchTab(1);
			break;
		case R.id.security_userread_btn:
			terminalReadBtn.setEnabled(true);
			userReadBtn.setEnabled(false);
			setUserCount(0);
			switchTab(2);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_security);

		terminalId = getIntent().getStringExtra("terminalid");
		terminalConfig = GlobalState.terminalConfigCache.get(terminalId);
		terminalName = TerminalUtils.terminalName(terminalId);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		initViews();
		reloadMessages();

		firstResume = true;
		selectedTab = 1; // 默认显示设备消息
		messageFragment = new MessageFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.security_listview_frame, messageFragment).commit();
		setUserCount(countUnread(userMessages));

		// Only the terminal tab's empty state is set here, since it is the tab shown first.
		if (terminalMessages.size() == 0) {
			deleteIcon.setVisibility(View.GONE);
			noMessageImage.setVisibility(View.VISIBLE);
			noMessageTv.setVisibility(View.VISIBLE);
		}

		terminalReadBtn.setEnabled(false);
		userReadBtn.setEnabled(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		getContentResolver().unregisterContentObserver(observer);
		handler.cancelled = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		GlobalState.userKey = ConfigPrefs.getString(this, "userkey", null);
		GlobalState.userId = ConfigPrefs.getString(this, "userid", null);
		GlobalState.isLoggedIn = true;
		startActivity(new Intent(this, MyMainActivity.class));
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (firstResume) {
			firstResume = false;
			markAsRead(terminalMessages);
			messageFragment.updateMessages(terminalMessages);
			getContentResolver().registerContentObserver(MyContentProvider.NOTIFY_URI, false, observer);

			Intent intent = new Intent(this, MainService.class);
			intent.putExtra("type", 1044);
			startService(intent);
		}
	}

}
