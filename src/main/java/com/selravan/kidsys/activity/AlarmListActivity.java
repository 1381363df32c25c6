/*
 * Shows one terminal's alarms in a pull-to-refresh list and lets the user switch, edit, add and
 * delete them, with at most five alarms per terminal. requestAlarms sends the query JSON through
 * TerminalQueryTask, and the reply reaches refreshHandler, which treats msg.arg1 0 as success and
 * then replaces alarms, redraws through AlarmAdapter, stores the count in ConfigPrefs and shows
 * how many slots are left. A switch toggle posts an update to modifyHandler, and the delete dialog
 * posts to deleteHandler; both start a fresh query on success. Adding and editing go through
 * AlarmSettingActivity with request code 1, and a result of 99 triggers a reload. The destroyed
 * flag keeps every handler from touching views once onDestroy has run.
 */
package com.selravan.kidsys.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.entity.TerminalStatus;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.TerminalUtils;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.chooseterminalgallery.TerminalIcons;
import com.selravan.kidsys.extra.view.PullRefreshListView;
import com.selravan.kidsys.parser.TerminalQueryTask;
import com.selravan.kidsys.view.WaitDialog;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmListActivity extends AutoLoginActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	/**
	 * Set to this activity in onCreate and passed to every TerminalQueryTask and to some toasts.
	 */
	Context context;
	private TextView countView;
	private String terminalId;
	ImageView addButton;
	PullRefreshListView alarmListView;
	AlarmAdapter adapter;
	/**
	 * Set only in onDestroy; each handler checks it so that a reply arriving late does not update
	 * views of a finished activity.
	 */
	private boolean destroyed;
	/**
	 * True only while a pull gesture's request is pending, so refreshHandler knows whether to
	 * close the pull indicator or just stamp the time.
	 */
	private boolean refreshing;
	/**
	 * Replaced as a whole by refreshHandler; the adapter and every listener index this list
	 * directly, so positions refer to the list that was current when a row was drawn.
	 */
	ArrayList<TerminalStatus> alarms = new ArrayList<TerminalStatus>();
	WaitDialog waitDialog;

	/**
	 * Receives every query reply, including the reloads started after a delete or a modify, so it
	 * is the one place where the wait dialog is finally dismissed on success.
	 */
	Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!destroyed) {
				if (waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				// Produces text such as the refresh_time string followed by "03-14 09:05:07".
				String refreshTime = getString(R.string.refresh_time)
						+ new SimpleDateFormat("MM-dd HH:mm:ss")
								.format(new Date());
				if (refreshing) {
					refreshing = false;
					alarmListView.finishRefresh(refreshTime);
				} else {
					alarmListView.setRefreshTime(refreshTime);
				}
				// Only code 0 changes data; any other code leaves the list as it was, though the
				// dialog and the refresh indicator have already been cleared above.
				switch (msg.arg1) {
				case 0:
					// msg.obj is cast unchecked, so the task must deliver an
					// ArrayList<TerminalStatus> for code 0.
					alarms = (ArrayList<TerminalStatus>) msg.obj;
					if (alarms.size() == 0) {
						emptyView.setVisibility(View.VISIBLE);
					} else {
						emptyView.setVisibility(View.GONE);
					}
					adapter.notifyDataSetChanged();

					// The key joins the terminal id with "alarmCount", so each terminal keeps its
					// own count.
					ConfigPrefs.putInt2(getApplication(), terminalId
							+ "alarmCount", alarms.size());

					// Example: 3 alarms give left = 2 and a visible add button; 5 alarms give 0
					// and hide the button, while INVISIBLE keeps its space in the title bar.
					int left = 5 - alarms.size();
					if (left > 0) {
						addButton.setVisibility(View.VISIBLE);
					} else {
						addButton.setVisibility(View.INVISIBLE);
					}
					countView.setText(" " + left + " ");
					break;
				default:
					break;
				}
			}
		};
	};

	/**
	 * Receives the reply to buildDeleteJson's request sent from AlarmDeleteDialog.
	 */
	Handler deleteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!destroyed) {
				switch (msg.arg1) {
				case 0:
					// The wait dialog stays up here and is dismissed by refreshHandler when the
					// reload arrives.
					new TerminalQueryTask(refreshHandler, "AlarmList", context)
							.execute(buildQueryJson());
					ToastUtil.showShort(getApplicationContext(),
							getString(R.string.delete_success));
					break;
				// Code 497 gets a failure toast; any other non-zero code only closes the dialog.
				case 497:
					waitDialog.dismiss();
					ToastUtil.showShort(getApplicationContext(),
							getString(R.string.delete_failed));
					break;
				default:
					waitDialog.dismiss();
					break;
				}
			}
		};
	};

	/**
	 * Receives the reply to a switch toggle sent by AlarmSwitchListener.
	 */
	Handler modifyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!destroyed) {
				switch (msg.arg1) {
				case 0:
					// Success reloads the list, so the redrawn rows show the state the server now
					// holds.
					new TerminalQueryTask(refreshHandler, "AlarmList", context)
							.execute(buildQueryJson());
					ToastUtil.showShort(context,
							getString(R.string.modify_success));
					break;
				default:
					// On failure the rows are redrawn from the unchanged list, which puts the
					// switch back.
					waitDialog.dismiss();
					adapter.notifyDataSetChanged();
					break;
				}
			}
		};
	};

	/**
	 * Returns null if the JSON cannot be built, and the task is then run with null.
	 */
	private String buildQueryJson() {
		String json = null;

		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("userkey", GlobalState.userKey);
			jsonObject.put("terminalid", terminalId);
			jsonObject.put("cmd", "queryalarm");
			json = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * The time, week and id fields are taken from the alarm's getTime, getWeek and getAlarmId
	 * accessors. Only isopen changes relative to the stored alarm.
	 */
	private String buildUpdateJson(int position, int isopen) {
		// position indexes alarms directly, as the adapter's row index, without the one-row shift
		// used by the click handlers; ringid is always sent as 1.
		String json = null;

		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("userkey", GlobalState.userKey);
			jsonObject.put("userid", GlobalState.userId);
			jsonObject.put("alarmid", alarms.get(position).getAlarmId());
			jsonObject.put("terminalid", terminalId);
			jsonObject.put("ringid", 1);
			jsonObject.put("isopen", isopen);
			jsonObject.put("time", alarms.get(position).getTime());
			jsonObject.put("week", alarms.get(position).getWeek());
			jsonObject.put("cmd", "updatealarm");
			jsonObject.put("name", alarms.get(position).title);
			json = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * deleteID comes from getAlarmId of the long-pressed alarm.
	 */
	private String buildDeleteJson(String deleteID) {
		String json = null;

		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("userkey", GlobalState.userKey);
			jsonObject.put("userid", GlobalState.userId);
			jsonObject.put("terminalid", terminalId);
			jsonObject.put("alarmid", deleteID);
			jsonObject.put("cmd", "deletealarm");
			json = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Callers show waitDialog first, except the pull refresh, which shows its own indicator
	 * instead.
	 */
	private void requestAlarms() {
		new TerminalQueryTask(refreshHandler, "AlarmList", context)
				.execute(buildQueryJson());
	}

	/**
	 * Made visible by refreshHandler when the list is empty and hidden otherwise.
	 */
	private View emptyView;

	/**
	 * Must run after terminalId is read in onCreate, because the icon and name lookups below use
	 * it.
	 */
	private void initViews() {
		findViewById(R.id.title_bar_left_iv).setOnClickListener(this);
		addButton = (ImageView) findViewById(R.id.title_bar_right_iv);
		addButton.setBackgroundResource(R.drawable.selector_title_add_btn);
		addButton.setOnClickListener(this);

		TextView titleView = (TextView) findViewById(R.id.title_bar_title_tv);
		titleView.setText(getString(R.string.alarm));
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ImageView imageView = (ImageView) findViewById(R.id.title_bar_terminal_icon_iv);
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageBitmap(TerminalIcons.loadIcon(this,
				TerminalUtils.userTerminalIdOf(terminalId),
				TerminalUtils.terminalGender(terminalId)));

		TextView nameTV = (TextView) findViewById(R.id.title_bar_terminal_name_tv);
		nameTV.setVisibility(View.VISIBLE);
		String terminalName = TerminalUtils.terminalName(terminalId);
		nameTV.setText(terminalName);

		alarmListView = (PullRefreshListView) findViewById(R.id.alarm_listview);
		alarmListView.setCanRefresh(true);
		// refreshing is set before the request so the reply closes the pull indicator.
		alarmListView
				.setPullRefreshListener(new PullRefreshListView.PullRefreshListener() {

					@Override
					public void onRefresh() {
						refreshing = true;
						requestAlarms();
					}

					// Loading more is never used; every refresh fetches the full list.
					@Override
					public void onLoadMore() {
					}
				});
		adapter = new AlarmAdapter(this);
		alarmListView.setAdapter(adapter);
		// Both click listeners shift the position by one before indexing alarms.
		alarmListView.setOnItemClickListener(this);
		alarmListView.setOnItemLongClickListener(this);

		countView = (TextView) findViewById(R.id.alarm_count_tv);

		((TextView) findViewById(R.id.list_type_tv))
				.setText(R.string.last_alarm_count);

		emptyView = findViewById(R.id.no_alarms_pop);
		((ImageView) findViewById(R.id.pop_iv))
				.setImageResource(R.drawable.alarm_icon_big);
		((TextView) findViewById(R.id.pop_tv)).setText(R.string.no_alarms);
	}

	/**
	 * Only request code 1 with result 99 reloads; any other result, such as leaving the setting
	 * screen with back, keeps the current list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == 99) {
			waitDialog.show();
			requestAlarms();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title_bar_left_iv:
			finish();
			break;
		// Opens the setting screen in add mode (alarmType 2), prefilled with the current time and
		// today's weekday bit.
		case R.id.title_bar_right_iv:
			Intent intent = new Intent(this, AlarmSettingActivity.class);
			intent.putExtra("alarmType", 2);
			Calendar calendar = Calendar.getInstance();
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int week = calendar.get(Calendar.DAY_OF_WEEK);
			// Maps Calendar.DAY_OF_WEEK (1 = Sunday ... 7 = Saturday) onto the week bitmask that
			// the adapter decodes: 1 for Sunday, 2 for Monday, up to 64 for Saturday.
			week = 1 << (week - 1);
			// Pads only the minute: 7:05 becomes "7:05" and 14:30 becomes "14:30"; the hour is
			// never padded.
			if (minute < 10) {
				intent.putExtra("time", hour + ":0" + minute);
			} else {
				intent.putExtra("time", hour + ":" + minute);
			}
			intent.putExtra("week", week);
			intent.putExtra("terminalid", terminalId);
			startActivityForResult(intent, 1);
			break;
		default:
			break;
		}
	}

	/**
	 * waitDialog must exist before requestAlarms, because refreshHandler dismisses it when the
	 * reply arrives.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarmlist);
		context = this;
		waitDialog = new WaitDialog(this, R.style.wait_dialog);
		terminalId = getIntent().getStringExtra("terminalid");
		initViews();
		waitDialog.show();
		requestAlarms();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}

	/**
	 * Example: the first alarm row arrives as position 1 and maps to alarms.get(0).
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		TerminalStatus alarm = alarms.get(position - 1);
		Intent intent = new Intent(this, AlarmSettingActivity.class);
		// alarmType 1 opens the setting screen in edit mode, with every stored field of the alarm
		// passed as an extra.
		intent.putExtra("alarmType", 1);
		intent.putExtra("time", alarm.getTime());
		intent.putExtra("week", alarm.getWeek());
		intent.putExtra("terminalid", terminalId);
		intent.putExtra("isopen", alarm.getIsOpen());
		intent.putExtra("ringid", alarm.getRingId());
		intent.putExtra("alarmid", alarm.getAlarmId());
		intent.putExtra("name", alarm.title);
		startActivityForResult(intent, 1);
	}

	// 重复闹钟类
	public class AlarmAdapter extends BaseAdapter {

		/**
		 * The adapter reads the outer alarms field directly, so notifyDataSetChanged after
		 * refreshHandler replaces that field is enough to redraw.
		 */
		private LayoutInflater mInflater;

		public AlarmAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return alarms.size();
		}

		/**
		 * getItem and getItemId return fixed values; callers index alarms themselves instead.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is ignored, so each row gets a
			// new listener bound to its current position.
			View view = mInflater.inflate(R.layout.alarmclock_list_item, null);

			ImageView img = (ImageView) view
					.findViewById(R.id.alarm_checkbox_icon);
			TextView textViewtime = (TextView) view
					.findViewById(R.id.alarm_textview_time);
			TextView textViewtype = (TextView) view
					.findViewById(R.id.alarm_textview_type);
			TextView textViewSwitch = (TextView) view
					.findViewById(R.id.alarm_textview_switchstate);
			final CheckBox buttonSwitch = (CheckBox) view
					.findViewById(R.id.alarm_checkbox_switch);
			final TextView nameView = (TextView) view
					.findViewById(R.id.alarm_name_tv);

			// 0:off 1:on
			// 重复提醒
			TerminalStatus alarm = alarms.get(position);

			// isOpen 1 means on; any other value is drawn as off.
			if (alarm.getIsOpen() == 1) {
				// Checked here before the listener is attached further down, so drawing a row
				// never sends an update request.
				buttonSwitch.setChecked(true);
				int color = getResources().getColor(R.color.text1);
				textViewtime.setTextColor(color);
				textViewtype.setTextColor(color);
				textViewSwitch.setTextColor(color);
				nameView.setTextColor(color);
				img.setBackgroundResource(R.drawable.alerm_selcect);
				textViewSwitch
						.setText(getString(R.string.alarm_switch_on));
			} else {
				buttonSwitch.setChecked(false);
				int color = getResources().getColor(R.color.text2);
				textViewtime.setTextColor(color);
				textViewtype.setTextColor(color);
				textViewSwitch.setTextColor(color);
				nameView.setTextColor(color);
				img.setBackgroundResource(R.drawable.alerm);
				textViewSwitch
						.setText(getString(R.string.alarm_switch_off));
			}

			textViewtime.setText(alarm.getTime());

			nameView.setText(TextUtils.isEmpty(alarm.title) ? getString(R.string.alarm) : alarm.title);

			// 0:无闹钟1：周天 2：周一 4：周二 8:周三 16：周四 32 ：周五 64：周六 62:周一至周五
			// 65:周六周天 127:周日至周六
			switch (alarm.getWeek()) {
			case 0:
				textViewtype.setText("");
				break;
			case 62:
				textViewtype.setText(getString(R.string.alarm_workday));
				break;
			case 65:
				textViewtype.setText(getString(R.string.alarm_weekend));
				break;
			case 127:
				textViewtype.setText(getString(R.string.alarm_allweek));
				break;
			default:
				// Example: week 10 is binary "1010"; reversed, weeks[1] and weeks[3] are '1',
				// giving Monday、Wednesday.
				StringBuilder week = new StringBuilder();
				String binaryString = Integer.toBinaryString(alarm.getWeek());
				// binaryString is reversed into weeks so that index 0 is the lowest bit, bit 0
				// being Sunday. Bits above 6 would overflow this array, so getWeek() is assumed
				// to stay within 0..127. Slots beyond the string length keep the char 0 and read
				// as unset.
				char[] weeks = new char[7];
				for (int j = 0; j < binaryString.length(); j++) {
					weeks[j] = binaryString.charAt(binaryString.length() - 1
							- j);
				}
				// Each day checks whether text is already present so that the "、" separator goes
				// only between names.
				if (weeks[0] == '1') {
					if (week.length() == 0) {
						week.append(getString(R.string.alarm_week_sunday));
					} else {
						week.append("、").append(
								getString(R.string.alarm_week_sunday));
					}
				}
				if (weeks[1] == '1') {
					if (week.length() == 0) {
						week.append(getString(R.string.alarm_week_monday));
					} else {
						week.append("、").append(
								getString(R.string.alarm_week_monday));
					}
				}
				if (weeks[2] == '1') {
					if (week.length() == 0) {
						week.append(getString(R.string.alarm_week_tuesday));
					} else {
						week.append("、").append(
								getString(R.string.alarm_week_tuesday));
					}
				}
				if (weeks[3] == '1') {
					if (week.length() == 0) {
						week.append(getString(R.string.alarm_week_wednesday));
					} else {
						week.append("、").append(
								getString(R.string.alarm_week_wednesday));
					}
				}
				if (weeks[4] == '1') {
					if (week.length() == 0) {
						week.append(getString(R.string.alarm_week_thursday));
					} else {
						week.append("、").append(
								getString(R.string.alarm_week_thursday));
					}
				}
				if (weeks[5] == '1') {
					if (week.length() == 0) {
						week.append(getString(R.string.alarm_week_firday));
					} else {
						week.append("、").append(
								getString(R.string.alarm_week_firday));
					}
				}
				if (weeks[6] == '1') {
					if (week.length() == 0) {
						week.append(getString(R.string.alarm_week_saturday));
					} else {
						week.append("、").append(
								getString(R.string.alarm_week_saturday));
					}
				}
				textViewtype.setText(week.toString());
				break;
			}

			// Attached last so only user toggles, not the setChecked calls above, reach the
			// server.
			buttonSwitch
					.setOnCheckedChangeListener(new AlarmSwitchListener(img,
							textViewtime, textViewtype, textViewSwitch,
							position, nameView));
			return view;
		}
	}

	/**
	 * Keeps the row's views so a toggle can recolor the row at once, before the server replies.
	 */
	private class AlarmSwitchListener implements CompoundButton.OnCheckedChangeListener {
		ImageView iconView;
		TextView timeView;
		TextView typeView;
		TextView stateView;
		int position;
		TextView nameView;

		public AlarmSwitchListener(ImageView iconView, TextView timeView,
				TextView typeView, TextView stateView, int position,
				TextView nameView) {
			super();
			this.iconView = iconView;
			this.timeView = timeView;
			this.typeView = typeView;
			this.stateView = stateView;
			this.position = position;
			this.nameView = nameView;
		}

		// 重复提醒切换监听
		@SuppressLint("ResourceAsColor")
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// With no network the toast is shown and the box is set back to its previous state;
			// nothing is sent.
			if (!NetworkHelper.isNetworkAvailable(getApplicationContext())) {
				ToastUtil.showShort(getApplicationContext(),
						getString(R.string.app_no_connection));
				buttonView.setChecked(!isChecked);
			} else {
				// On success the row is replaced by the reload; on failure modifyHandler redraws
				// from the unchanged list.
				if (isChecked) {
					int color = getResources().getColor(R.color.text1);
					timeView.setTextColor(color);
					typeView.setTextColor(color);
					nameView.setTextColor(color);
					iconView.setBackgroundResource(R.drawable.alerm_selcect);
					stateView.setText(getString(R.string.alarm_switch_on));
					stateView.setTextColor(color);

					waitDialog.show();
					// position was captured when the row was drawn, so it indexes the list that
					// was current then.
					String json = buildUpdateJson(position, 1);
					new TerminalQueryTask(modifyHandler, "resultcode", context)
							.execute(json);
				} else {
					int color = getResources().getColor(R.color.text2);
					timeView.setTextColor(color);
					typeView.setTextColor(color);
					nameView.setTextColor(color);
					iconView.setBackgroundResource(R.drawable.alerm);
					stateView.setText(getString(R.string.alarm_switch_off));
					stateView.setTextColor(color);

					waitDialog.show();
					String json = buildUpdateJson(position, 0);
					new TerminalQueryTask(modifyHandler, "resultcode", context)
							.execute(json);
				}
			}
		}

	}

	/**
	 * Asks for confirmation before deleting the alarm whose id it was given.
	 */
	public class AlarmDeleteDialog extends Dialog {
		String alarmId;

		public AlarmDeleteDialog(Context context, String alarmId) {
			super(context);
			this.alarmId = alarmId;
		}

		/**
		 * Centers the dialog and gives it a transparent background so only the layout's own shape
		 * shows.
		 */
		public void initWindow() {
			Window dialogWindow = getWindow();
			dialogWindow.setGravity(Gravity.CENTER);
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			// The dialog width comes from GlobalState.contentWidth, which is applied directly as a
			// pixel or layout-size value.
			lp.width = GlobalState.contentWidth;
			dialogWindow.setAttributes(lp);
			dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		public void setupButtons() {
			((TextView) findViewById(R.id.myTerminal))
					.setText(getString(R.string.delete));
			((TextView) findViewById(R.id.dialog_msg_tv))
					.setText(getString(R.string.confirm_delete));
			// Acts on ACTION_UP; returning false leaves the event to further handling as well.
			findViewById(R.id.sureBtn).setOnTouchListener(
					new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_UP) {
								dismiss();
								// The dialog closes first, and the wait dialog then stays up until
								// deleteHandler or the following reload dismisses it.
								waitDialog.show();
								new TerminalQueryTask(deleteHandler,
										"resultcode", context)
										.execute(buildDeleteJson(alarmId));
							}
							return false;
						}
					});
			findViewById(R.id.cancelBtn).setOnTouchListener(
					new View.OnTouchListener() {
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
			// Android requires requestWindowFeature before setContentView, so this order must be
			// kept.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_cancelterminal);
			initWindow();
			setupButtons();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Uses the same header offset as onItemClick. getAlarmId() carries the alarm id used in
		// the delete request.
		new AlarmDeleteDialog(this, alarms.get(position - 1).getAlarmId())
				.show();
		// Returning true consumes the long press, so onItemClick does not also open the edit
		// screen.
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume so the analytics SDK sees each visit to this screen.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
