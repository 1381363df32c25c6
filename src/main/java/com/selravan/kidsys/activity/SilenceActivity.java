/*
 * Lists one terminal's silence periods, each with a begin and end time, an on/off flag and a
 * seven-bit weekday mask, and allows at most five. Queries, updates and deletes go through
 * NetworkHelper.requestIfEnabled with the shared ResultHandler, and their replies come back as
 * message codes 1025, 1027 and 1028. The silences list is replaced on each successful query; the
 * adapter, the row switches and the click handlers all read it by index. Adding or editing opens
 * SilenceSettingActivity with request code 1, and a result of 99 reloads the list. A long press
 * opens DeleteDialog to confirm a delete.
 */
package com.selravan.kidsys.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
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
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.TerminalUtils;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.chooseterminalgallery.TerminalIcons;
import com.selravan.kidsys.extra.net.DeleteSilenceParams;
import com.selravan.kidsys.extra.net.QuerySilenceParams;
import com.selravan.kidsys.extra.net.QuerySilenceResult;
import com.selravan.kidsys.extra.net.UpdateSilenceParams;
import com.selravan.kidsys.extra.view.PullRefreshListView;
import com.selravan.kidsys.view.WaitDialog;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SilenceActivity extends AutoLoginActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	private String terminalId;
	private PullRefreshListView listView;
	private TextView countText;
	private WaitDialog loadingDialog;
	/**
	 * True only during a pull-to-refresh, so the 1025 reply knows whether to end the refresh
	 * animation or just update the time label.
	 */
	private boolean refreshing;
	private SilenceAdapter adapter;
	/**
	 * Stays null until the first successful query; getCount treats null as empty.
	 */
	private List<QuerySilenceResult> silences;
	private View emptyView;
	private ImageView addIcon;

	private ResultHandler handler = new ResultHandler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Query reply: every reply dismisses the wait dialog and stamps the refresh time, even
			// when the result is null or an error code.
			case 1025:
				loadingDialog.dismiss();
				String time = getString(R.string.refresh_time) + new SimpleDateFormat("MM-dd HH:mm:ss").format(new Date());
				if (refreshing) {
					refreshing = false;
					listView.finishRefresh(time);
				} else {
					listView.setRefreshTime(time);
				}
				String result = (String) msg.obj;
				if (result != null) {
					if (NetworkHelper.getResultCode(result) == 0) {
						silences = NetworkHelper.parseResult(new TypeToken<List<QuerySilenceResult>>() {}.getType(), result);
						if (silences.size() == 0) {
							emptyView.setVisibility(View.VISIBLE);
						} else {
							emptyView.setVisibility(View.GONE);
						}
						adapter.notifyDataSetChanged();
						// The count is stored per terminal under terminalId followed by
						// "silenceCount".
						ConfigPrefs.putInt2(getApplication(), terminalId + "silenceCount", silences.size());
						// Up to five periods are allowed: with 3 saved, remainCount is 2 and the
						// add icon shows; with 5, it is 0 and the icon turns INVISIBLE, which
						// keeps its layout space.
						int remainCount = 5 - silences.size();
						if (remainCount > 0) {
							addIcon.setVisibility(View.VISIBLE);
						} else {
							addIcon.setVisibility(View.INVISIBLE);
						}
						countText.setText(remainCount + "");
					}
				}
				break;
			// Delete reply: on success the list reloads and that reload's 1025 reply dismisses the
			// dialog. A server error only dismisses the dialog, and only a missing reply shows the
			// no-connection toast.
			case 1028:
				result = (String) msg.obj;
				if (result != null) {
					if (NetworkHelper.getResultCode(result) == 0) {
						ToastUtil.showShort(getApplicationContext(), getString(R.string.delete_success));
						querySilences();
					} else {
						loadingDialog.dismiss();
					}
				} else {
					loadingDialog.dismiss();
					ToastUtil.showShort(getApplicationContext(), getString(R.string.app_no_connection));
				}
				break;
			// Update result (on/off switch): the row was already redrawn locally, so the list is
			// reloaded only when the server did not save it.
			case 1027:
				result = (String) msg.obj;
				if (result != null && NetworkHelper.getResultCode(result) == 0) {
					loadingDialog.dismiss();
				} else {
					if (result == null)
						ToastUtil.showShort(getApplicationContext(), getString(R.string.app_no_connection));
					// The reload's 1025 reply dismisses the wait dialog.
					querySilences();
				}
				break;
			}
		}
	};

	private void initViews() {
		findViewById(R.id.title_bar_left_iv).setOnClickListener(this);
		addIcon = (ImageView) findViewById(R.id.title_bar_right_iv);
		addIcon.setImageResource(R.drawable.selector_title_add_btn);
		addIcon.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.title_bar_title_tv);
		title.setText(getString(R.string.silence_time));
		title.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		ImageView terminalIcon = (ImageView) findViewById(R.id.title_bar_terminal_icon_iv);
		terminalIcon.setVisibility(View.VISIBLE);
		// The title bar shows the terminal's icon and name, both derived from terminalId, so
		// terminalId must be set before this runs.
		Bitmap icon = TerminalIcons.loadIcon(this, TerminalUtils.userTerminalIdOf(terminalId),
				TerminalUtils.terminalGender(terminalId));
		terminalIcon.setImageBitmap(icon);
		TextView terminalNameView = (TextView) findViewById(R.id.title_bar_terminal_name_tv);
		terminalNameView.setVisibility(View.VISIBLE);
		terminalNameView.setText(TerminalUtils.terminalName(terminalId));
		listView = (PullRefreshListView) findViewById(R.id.alarm_listview);
		listView.setCanRefresh(true);
		listView.setPullRefreshListener(new PullRefreshListView.PullRefreshListener() {
			@Override
			public void onRefresh() {
				// Setting refreshing before the query makes the 1025 reply call finishRefresh.
				refreshing = true;
				querySilences();
			}

			@Override
			public void onLoadMore() {}
		});
		adapter = new SilenceAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		((TextView) findViewById(R.id.list_type_tv)).setText(getString(R.string.last_silence_count));
		countText = (TextView) findViewById(R.id.alarm_count_tv);
		emptyView = findViewById(R.id.no_alarms_pop);
		((ImageView) findViewById(R.id.pop_iv)).setImageResource(R.drawable.silence_icon_big);
		((TextView) findViewById(R.id.pop_tv)).setText(R.string.no_silence);
	}

	private void querySilences() {
		// The current terminal is passed alongside GlobalState.userKey.
		NetworkHelper.requestIfEnabled(handler, new QuerySilenceParams(GlobalState.userKey, terminalId), this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarmlist);

		// terminalId is read before initViews, which uses it for the title bar, and before the
		// first query.
		terminalId = getIntent().getStringExtra("terminalid");
		loadingDialog = new WaitDialog(this, R.style.wait_dialog);
		initViews();
		// The dialog stays up until the 1025 reply dismisses it.
		loadingDialog.show();
		querySilences();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.cancelled = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an editor opened with request code 1 that returns 99 triggers a reload.
		if (requestCode == 1 && resultCode == 99) {
			loadingDialog.show();
			querySilences();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_bar_left_iv:
			finish();
			break;
		case R.id.title_bar_right_iv:
			// A new entry defaults to 08:00–12:00, switched off, with mask 0b00111110, which the
			// adapter shows as workdays (bits 1 to 5, Monday to Friday).
			QuerySilenceResult result = new QuerySilenceResult();
			result.begintime = "08:00";
			result.endtime = "12:00";
			result.isopen = 0;
			result.week = 0b00111110;
			Intent intent = new Intent(this, SilenceSettingActivity.class);
			intent.putExtra("terminalid", terminalId);
			intent.putExtra("silenceResult", result);
			startActivityForResult(intent, 1);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, SilenceSettingActivity.class);
		intent.putExtra("terminalid", terminalId);
		// Click positions are one higher than the adapter index used in getView, so position 1
		// opens silences.get(0).
		intent.putExtra("silenceResult", silences.get(position - 1));
		startActivityForResult(intent, 1);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The same offset of one applies here; the dialog keeps only the silence id.
		new DeleteDialog(this, silences.get(position - 1).silenceid).show();
		return true;
	}

	private class SilenceAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return (silences == null) ? 0 : silences.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, ignoring convertView, so each row gets its own
			// views and its own SwitchListener.
			View view = View.inflate(SilenceActivity.this, R.layout.silence_list_item, null);
			ImageView alarmIcon = (ImageView) view.findViewById(R.id.alarm_checkbox_icon);
			TextView timeRangeView = (TextView) view.findViewById(R.id.alarm_textview_time);
			TextView textViewType = (TextView) view.findViewById(R.id.alarm_textview_type);
			TextView textViewSwitchState = (TextView) view.findViewById(R.id.alarm_textview_switchstate);
			CheckBox switchBox = (CheckBox) view.findViewById(R.id.alarm_checkbox_switch);
			QuerySilenceResult result = silences.get(position);
			// An isopen value of 1 gives the on style in colour text1; any other value gives the
			// off style in text2.
			if (result.isopen == 1) {
				switchBox.setChecked(true);
				int color = getResources().getColor(R.color.text1);
				timeRangeView.setTextColor(color);
				textViewType.setTextColor(color);
				textViewSwitchState.setTextColor(color);
				alarmIcon.setBackgroundResource(R.drawable.silence_open);
				textViewSwitchState.setText(getString(R.string.alarm_switch_on));
			} else {
				switchBox.setChecked(false);
				int color = getResources().getColor(R.color.text2);
				timeRangeView.setTextColor(color);
				textViewType.setTextColor(color);
				textViewSwitchState.setTextColor(color);
				alarmIcon.setBackgroundResource(R.drawable.silence_close);
				textViewSwitchState.setText(getString(R.string.alarm_switch_off));
			}
			timeRangeView.setText(result.begintime + " - " + result.endtime);
			// Bit 0 is Sunday through bit 6 Saturday: all seven bits mean all week, bits 1 to 5
			// mean workdays, bits 0 and 6 mean weekend, and 0 shows nothing.
			switch (result.week) {
			case 0b01111111:
				textViewType.setText(getString(R.string.alarm_allweek));
				break;
			case 0b00111110:
				textViewType.setText(getString(R.string.alarm_workday));
				break;
			case 0b01000001:
				textViewType.setText(getString(R.string.alarm_weekend));
				break;
			case 0:
				textViewType.setText("");
				break;
			default:
				StringBuilder sb = new StringBuilder();
				// toBinaryString puts the highest bit first, so reversing it puts bit 0 in
				// days[0], and unfilled slots hold '\0'. For example, week 10 gives "1010",
				// days[1] and days[3] are '1', and the text reads Monday、Wednesday. days holds
				// seven entries, so week must stay within 0 to 127.
				String str = Integer.toBinaryString(result.week);
				char[] days = new char[7];
				for (int i = 0; i < str.length(); i++) {
					days[i] = str.charAt(str.length() - i - 1);
				}
				if (days[0] == '1') {
					// Every day after the first is prefixed with "、".
					if (sb.length() == 0) {
						sb.append(getString(R.string.alarm_week_sunday));
					} else {
						sb.append("、" + getString(R.string.alarm_week_sunday));
					}
				}
				if (days[1] == '1') {
					if (sb.length() == 0) {
						sb.append(getString(R.string.alarm_week_monday));
					} else {
						sb.append("、" + getString(R.string.alarm_week_monday));
					}
				}
				if (days[2] == '1') {
					if (sb.length() == 0) {
						sb.append(getString(R.string.alarm_week_tuesday));
					} else {
						sb.append("、" + getString(R.string.alarm_week_tuesday));
					}
				}
				if (days[3] == '1') {
					if (sb.length() == 0) {
						sb.append(getString(R.string.alarm_week_wednesday));
					} else {
						sb.append("、" + getString(R.string.alarm_week_wednesday));
					}
				}
				if (days[4] == '1') {
					if (sb.length() == 0) {
						sb.append(getString(R.string.alarm_week_thursday));
					} else {
						sb.append("、" + getString(R.string.alarm_week_thursday));
					}
				}
				if (days[5] == '1') {
					if (sb.length() == 0) {
						sb.append(getString(R.string.alarm_week_firday));
					} else {
						sb.append("、" + getString(R.string.alarm_week_firday));
					}
				}
				if (days[6] == '1') {
					if (sb.length() == 0) {
						sb.append(getString(R.string.alarm_week_saturday));
					} else {
						sb.append("、" + getString(R.string.alarm_week_saturday));
					}
				}
				textViewType.setText(sb.toString());
				break;
			}
			// The listener is attached after setChecked, so drawing the row's saved state does not
			// send an update.
			switchBox.setOnCheckedChangeListener(new SwitchListener(alarmIcon, timeRangeView, textViewType, textViewSwitchState,
					position));
			return view;
		}
	}

	/**
	 * Holds one row's views and its index so a switch change can restyle that row and update the
	 * matching entry.
	 */
	private class SwitchListener implements CompoundButton.OnCheckedChangeListener {
		ImageView switchIcon;
		TextView timeRangeView;
		int position;
		TextView typeText, stateText;

		public SwitchListener(ImageView switchIcon, TextView timeRangeView, TextView typeText, TextView stateText,
				int position) {
			this.switchIcon = switchIcon;
			this.timeRangeView = timeRangeView;
			this.typeText = typeText;
			this.stateText = stateText;
			this.position = position;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Without a network the row is not restyled and no request is sent; a no-connection
			// toast shows instead.
			if (NetworkHelper.isNetworkAvailable(getApplicationContext())) {
				if (isChecked) {
					timeRangeView.setTextColor(getResources().getColor(R.color.text1));
					typeText.setTextColor(getResources().getColor(R.color.text1));
					switchIcon.setBackgroundResource(R.drawable.silence_open);
					stateText.setText(getString(R.string.alarm_switch_on));
					stateText.setTextColor(getResources().getColor(R.color.text1));
				} else {
					timeRangeView.setTextColor(getResources().getColor(R.color.text2));
					typeText.setTextColor(getResources().getColor(R.color.text2));
					switchIcon.setBackgroundResource(R.drawable.silence_close);
					stateText.setText(getString(R.string.alarm_switch_off));
					stateText.setTextColor(getResources().getColor(R.color.text2));
				}
				loadingDialog.show();
				QuerySilenceResult result = silences.get(position);
				// The shared entry is changed before the reply arrives; if the server fails, the
				// 1027 branch reloads the list and replaces it.
				result.isopen = (isChecked ? 1 : 0);
				// The whole period is sent, not just the flag, using the entry's current times,
				// mask and id.
				NetworkHelper.requestIfEnabled(handler, new UpdateSilenceParams(GlobalState.userKey,
						GlobalState.userId, terminalId, result.begintime, result.endtime, result.isopen, result.week,
						result.silenceid), getApplicationContext());
			} else {
				ToastUtil.showShort(getApplicationContext(), getString(R.string.app_no_connection));
				buttonView.setChecked(!isChecked);
			}
		}
	}

	/**
	 * Reuses a generic confirm-dialog layout, replacing its title and message with delete texts.
	 */
	private class DeleteDialog extends Dialog {
		String silenceId;

		public void setupWindow() {
			Window window = getWindow();
			window.setGravity(Gravity.CENTER);
			WindowManager.LayoutParams params = window.getAttributes();
			params.width = GlobalState.contentWidth;
			window.setAttributes(params);
			// The transparent background leaves only the layout's own drawing visible, centred at
			// GlobalState.contentWidth wide.
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		public void setupButtons() {
			((TextView) findViewById(R.id.myTerminal)).setText(getString(R.string.delete));
			((TextView) findViewById(R.id.dialog_msg_tv)).setText(getString(R.string.confirm_delete));
			findViewById(R.id.sureBtn).setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// Actions fire on ACTION_UP, and returning false leaves the touch unconsumed
					// so the button's normal touch handling still runs.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						dismiss();
						loadingDialog.show();
						// The wait dialog is dismissed later by the 1028 reply, or by the reload
						// it starts.
						NetworkHelper.requestIfEnabled(handler, new DeleteSilenceParams(GlobalState.userKey,
								GlobalState.userId, terminalId, silenceId), getApplicationContext());
					}
					return false;
				}
			});
			findViewById(R.id.cancelBtn).setOnTouchListener(new View.OnTouchListener() {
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
			// The Android platform requires requestWindowFeature before setContentView, and the
			// setup steps need the content view to find their views and window.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_cancelterminal);
			setupWindow();
			setupButtons();
		}

		public DeleteDialog(Context context, String silenceid) {
			super(context);
			this.silenceId = silenceid;
		}
	}
}
