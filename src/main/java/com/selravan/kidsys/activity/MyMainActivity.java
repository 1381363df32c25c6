/*
 * On create it restores the session keys, attaches MapFragment, binds MainService for push events
 * and asks for the watch list. Each server reply reaches handler by its what code. The list (1004)
 * picks the current watch and triggers per-watch info (1036) and all locations (1039); 1036 then
 * runs any action a notification asked for. The current watch lives in GlobalState.currentTerminal
 * and drives the title, the picker's highlighted row and every per-watch button. Locate now and
 * the track panel act on that watch through the map fragment's TrackViewCallback.
 */
package com.selravan.kidsys.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.DensityUtil;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.LocationRequest2;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.RequestSender;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.TerminalUtils;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.TrackViewCallback;
import com.selravan.kidsys.extra.chooseterminalgallery.TerminalIcons;
import com.selravan.kidsys.extra.datepicker.WheelTimeDialog;
import com.selravan.kidsys.extra.login.LoginActivity;
import com.selravan.kidsys.extra.db.CacheDao;
import com.selravan.kidsys.extra.dialog.MapSettingsDialog;
import com.selravan.kidsys.extra.net.GetDownloadUrlParams;
import com.selravan.kidsys.extra.net.GetDownloadUrlResult;
import com.selravan.kidsys.extra.net.LocationParams;
import com.selravan.kidsys.extra.net.LocationParamsPlus;
import com.selravan.kidsys.extra.net.LocationResult;
import com.selravan.kidsys.extra.net.LocusParams;
import com.selravan.kidsys.extra.net.LocusResult;
import com.selravan.kidsys.extra.net.QueryUserTerminalInfoParams;
import com.selravan.kidsys.extra.net.QueryUserTerminalInfoResult;
import com.selravan.kidsys.extra.net.TerminalConfigResult;
import com.selravan.kidsys.extra.net.TerminalListParams;
import com.selravan.kidsys.extra.net.TerminalListResult;
import com.selravan.kidsys.extra.net.TerminalReadResult;
import com.selravan.kidsys.extra.net.UserReadResult;
import com.selravan.kidsys.extra.push.MainService;
import com.selravan.kidsys.extra.push.PushCallback;
import com.selravan.kidsys.extra.push.PushDataListener;
import com.selravan.kidsys.extra.push.PushDataQuery;
import com.selravan.kidsys.extra.view.LocatingIndicatorView;
import com.selravan.kidsys.extra.view.NetErrorView;
import com.selravan.kidsys.extra.view.SlidingListPanel;
import com.selravan.kidsys.extra.view.WifiStatusView;
import com.selravan.kidsys.fragment.MapFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The main screen: the watches on the map (MapFragment), the watch picker, locate now, track
 * playback, the map type, and the way into every screen nothing else opens.
 */
public class MyMainActivity extends FragmentActivity implements View.OnClickListener, PushDataListener {

	private FrameLayout mapContainer;
	private MapFragment mapFragment;
	private PushCallback pushCallback;
	private NetErrorView netErrorView;
	private LocatingIndicatorView locatingView;
	private WifiStatusView wifiStatusView;
	private SlidingListPanel terminalPanel;
	private TerminalAdapter terminalAdapter;
	private ImageView titleIcon;
	private TextView titleName;
	private View trackPanel;
	private SeekBar trackSeekBar;
	private ImageView playButton, prevButton, nextButton;
	private TextView beginText, endText;
	private String beginTime, endTime;
	/** The track Show fetched last: Play resumes it. */
	private List<LocusResult> track;
	/** Held here because SocketClient keeps it only weakly. */
	private LocateRequest locateRequest;
	/** The terminalids in the order 1036 was sent: its answer carries no ids. */
	private String[] infoIds;
	/**
	 * The notification action (extra what) and its watch, kept until runPendingAction consumes
	 * them; 0 and null mean none.
	 */
	private int pendingWhat;
	private String pendingTerminalId;
	/**
	 * True while a pull-to-refresh waits, so the next 1004 reply ends the panel's refresh with a
	 * time stamp.
	 */
	private boolean panelRefreshing;

	/**
	 * pushCallback stays null until the service binds, and every use of it checks for null.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (!(service instanceof PushCallback))
				return;
			pushCallback = (PushCallback) service;
			pushCallback.addListener(MyMainActivity.this);
			// If the list arrived before the binding, the config refresh that onTerminalList
			// skipped is requested now.
			if (GlobalState.terminalList != null)
				pushCallback.refreshTerminalConfigs();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			pushCallback = null;
		}
	};

	private ResultHandler handler = new ResultHandler() {
		@Override
		public void handleMessage(Message msg) {
			String json = (String) msg.obj;
			switch (msg.what) {
			case 1004:
				if (panelRefreshing) {
					panelRefreshing = false;
					terminalPanel.finishRefresh(getString(R.string.refresh_time)
							+ new SimpleDateFormat("MM-dd HH:mm:ss").format(new Date()));
				}
				if (json == null) {
					ToastUtil.showShort(getApplicationContext(), getString(R.string.app_no_connection));
				} else if (NetworkHelper.getResultCode(json) == 0) {
					List<TerminalListResult> list = NetworkHelper.parseResult(
							new TypeToken<List<TerminalListResult>>() {
							}.getType(), json);
					onTerminalList(list);
				}
				break;
			case 1036:
				if (json != null && NetworkHelper.getResultCode(json) == 0) {
					List<QueryUserTerminalInfoResult> infos = NetworkHelper.parseResult(
							new TypeToken<List<QueryUserTerminalInfoResult>>() {
							}.getType(), json);
					// Cleared first so that watches no longer in the list leave no info behind.
					GlobalState.userTerminalInfoCache.clear();
					// Pairs by position with infoIds and stops at the shorter of the two; for
					// example, three ids and two infos fill two entries.
					for (int i = 0; infos != null && i < infos.size() && i < infoIds.length; i++) {
						GlobalState.userTerminalInfoCache.put(infoIds[i], infos.get(i));
					}
					// Refreshes the title now that names and pictures are known, then runs the
					// notification's action, which waited for this reply.
					showCurrentTerminal();
					runPendingAction();
				}
				break;
			case 1039:
				if (json != null && NetworkHelper.getResultCode(json) == 0) {
					List<LocationResult> locations = NetworkHelper.parseResult(
							new TypeToken<List<LocationResult>>() {
							}.getType(), json);
					// Reply to LocationParamsPlus: every watch's position is drawn at once.
					if (locations != null)
						getCallback().drawLocations(locations);
				}
				break;
			case 1008:
				if (json != null && NetworkHelper.getResultCode(json) == 0) {
					LocationResult location = NetworkHelper.parseResult(LocationResult.class, json);
					// null while the watch has no fix: the previous watch is cleared all the same
					getCallback().showLocation(location, true);
				}
				break;
			case 1009:
				if (json == null) {
					ToastUtil.showShort(getApplicationContext(), getString(R.string.app_no_connection));
					break;
				}
				// A non-zero code is treated like an empty track.
				List<LocusResult> locus = NetworkHelper.getResultCode(json) == 0 ? NetworkHelper
						.<List<LocusResult>> parseResult(new TypeToken<List<LocusResult>>() {
						}.getType(), json) : null;
				if (locus == null || locus.isEmpty()) {
					track = null;
					ToastUtil.showShort(getApplicationContext(), getString(R.string.no_locus));
				} else {
					track = locus;
					// Any running playback is stopped before the new track replaces it.
					getCallback().stopPlayback();
					getCallback().drawLocus(locus, true, trackSeekBar, playButton, prevButton, nextButton);
				}
				break;
			case 1064:
				if (json != null && NetworkHelper.getResultCode(json) == 0) {
					// Parsed with Gson here; a missing result gives ShareAppActivity a null url.
					GetDownloadUrlResult result = new Gson().fromJson(json, GetDownloadUrlResult.class);
					Intent intent = new Intent(MyMainActivity.this, ShareAppActivity.class);
					intent.putExtra("download_url", result.result == null ? null : result.result.url);
					startActivity(intent);
				} else {
					// ShareAppActivity falls back to the saved url
					startActivity(new Intent(MyMainActivity.this, ShareAppActivity.class));
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a process restart the keys are read back from ConfigPrefs before any request uses
		// them.
		if (GlobalState.userKey == null) {
			GlobalState.userKey = ConfigPrefs.getString(this, "userkey", null);
			GlobalState.userId = ConfigPrefs.getString(this, "userid", null);
		}

		setContentView(R.layout.activity_main);
		// Registered so that finishAll also closes the main screen; removed again in onDestroy.
		ActivityManager2.getInstance().addActivity(this);
		mapContainer = (FrameLayout) findViewById(R.id.map_container);
		mapFragment = new MapFragment();
		// commitNow attaches the fragment at once, so getCallback works as soon as replies arrive.
		getSupportFragmentManager().beginTransaction().add(R.id.map_container, mapFragment).commitNow();
		initViews();

		// BIND_AUTO_CREATE creates MainService if needed; the binding is released in onDestroy.
		bindService(new Intent(this, MainService.class), connection, BIND_AUTO_CREATE);
		// removals that arrived while no screen was listening
		for (UserReadResult.KickUser kick : PushDataQuery.getKickUsers(getContentResolver(), GlobalState.userId))
			ToastUtil.showLong(this, getString(R.string.kicked_from_watch, kick.imei));
		// Deleted after showing, so each removal is reported once.
		PushDataQuery.deleteKickUsers(getContentResolver(), GlobalState.userId);
		// Read before the list request, so onTerminalList can select the watch a notification
		// named.
		readExtras(getIntent());
		requestTerminalList();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent in step with the latest launch.
		setIntent(intent);
		readExtras(intent);
		// With no info cached yet, the pending action waits for the 1004 and 1036 chain; otherwise
		// it runs at once.
		if (GlobalState.userTerminalInfoCache.isEmpty())
			requestTerminalList();
		else
			runPendingAction();
	}

	private void readExtras(Intent intent) {
		pendingWhat = intent.getIntExtra("what", 0);
		pendingTerminalId = intent.getStringExtra("terminalid");
	}

	public FrameLayout getMapContainer() {
		return mapContainer;
	}

	private TrackViewCallback getCallback() {
		return mapFragment.getCallback();
	}

	private String currentTerminalId() {
		return GlobalState.currentTerminal == null ? null : GlobalState.currentTerminal.terminalid;
	}

	private void initViews() {
		titleIcon = (ImageView) findViewById(R.id.title_bar_terminal_icon_iv);
		titleName = (TextView) findViewById(R.id.title_bar_terminal_name_tv);
		titleIcon.setOnClickListener(this);
		titleName.setOnClickListener(this);
		int[] buttons = { R.id.title_bar_right_iv, R.id.map_uisettings_btn, R.id.main_track_btn,
				R.id.main_safety_btn, R.id.main_message_btn, R.id.main_chat_btn, R.id.main_steps_btn,
				R.id.main_watch_settings_btn, R.id.main_profile_btn, R.id.main_info_btn,
				R.id.main_family_btn, R.id.main_add_watch_btn, R.id.main_settings_btn,
				R.id.main_share_btn, R.id.main_family_help_btn, R.id.track_begin_tv, R.id.track_end_tv,
				R.id.track_query_btn, R.id.track_play_iv, R.id.track_prev_iv, R.id.track_next_iv };
		// Every button shares onClick, which tells them apart by id.
		for (int id : buttons)
			findViewById(id).setOnClickListener(this);

		trackPanel = findViewById(R.id.track_panel);
		trackSeekBar = (SeekBar) findViewById(R.id.track_seekbar);
		playButton = (ImageView) findViewById(R.id.track_play_iv);
		prevButton = (ImageView) findViewById(R.id.track_prev_iv);
		nextButton = (ImageView) findViewById(R.id.track_next_iv);
		beginText = (TextView) findViewById(R.id.track_begin_tv);
		endText = (TextView) findViewById(R.id.track_end_tv);
		trackSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Only a released drag seeks, so the map moves once per drag and not for every
				// progress step.
				getCallback().seekTo(seekBar.getProgress(), true);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
		// today from midnight up to now
		Calendar cal = Calendar.getInstance();
		// The pattern plus "59" gives a 14-character yyyyMMddHHmmss string; at 14:30 it ends in
		// "143059", and the begin time keeps its first 8 characters, the date, followed by
		// "000000".
		endTime = new SimpleDateFormat("yyyyMMddHHmm").format(cal.getTime()) + "59";
		beginTime = endTime.substring(0, 8) + "000000";
		beginText.setText(displayTime(beginTime));
		endText.setText(displayTime(endTime));

		ViewGroup overlay = (ViewGroup) findViewById(R.id.main_overlay);
		netErrorView = new NetErrorView(this);
		netErrorView.setVisibility(View.GONE);
		netErrorView.setOnClickListener(this);
		// A 40 dp bar across the top of the overlay, hidden until onResume finds no network.
		overlay.addView(netErrorView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				DensityUtil.dip2px(this, 40)));
		locatingView = new LocatingIndicatorView(this);
		locatingView.setVisibility(View.GONE);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				DensityUtil.dip2px(this, 40));
		lp.gravity = android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.TOP;
		overlay.addView(locatingView, lp);
		wifiStatusView = new WifiStatusView(this);
		wifiStatusView.setVisibility(View.GONE);
		wifiStatusView.setOnClickBottomListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wifiStatusView.setVisibility(View.GONE);
			}
		});
		// below the track panel: its click-catcher must not take the panel's taps
		overlay.addView(wifiStatusView, overlay.indexOfChild(trackPanel), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		// Added last, so the sliding picker lies above the other overlay views.
		terminalPanel = new SlidingListPanel(this);
		terminalPanel.hide();
		overlay.addView(terminalPanel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		terminalAdapter = new TerminalAdapter();
		terminalPanel.setAdapter(terminalAdapter);
		terminalPanel.setLvItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the pull-to-refresh header
				selectTerminal(GlobalState.terminalList.get(position - 1));
				terminalPanel.slideOut();
			}
		});
		terminalPanel.setRefreshListener(new com.selravan.kidsys.extra.view.PullRefreshListView.PullRefreshListener() {
			@Override
			public void onRefresh() {
				panelRefreshing = true;
				requestTerminalList();
			}

			@Override
			public void onLoadMore() {
			}
		});
		terminalPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				terminalPanel.slideOut();
			}
		});
	}

	/**
	 * Turns yyyyMMddHHmmss into yyyy-MM-dd HH:mm, dropping the seconds; the string must hold at
	 * least 12 characters.
	 */
	private static String displayTime(String t) {
		return t.substring(0, 4) + "-" + t.substring(4, 6) + "-" + t.substring(6, 8) + " " + t.substring(8, 10)
				+ ":" + t.substring(10, 12);
	}

	private void requestTerminalList() {
		// Its reply, 1004, starts the chain that fills the picker, the title and the map.
		NetworkHelper.requestIfEnabled(handler,
				new TerminalListParams(GlobalState.userKey, GlobalState.userId), this);
	}

	/**
	 * The list must be non-null, and both arrays are filled in the same row order, so the 1036
	 * answer can be matched by position.
	 */
	private void requestTerminalInfo() {
		List<TerminalListResult> list = GlobalState.terminalList;
		String[] userTerminalIds = new String[list.size()];
		infoIds = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			userTerminalIds[i] = list.get(i).userterminalid;
			infoIds[i] = list.get(i).terminalid;
		}
		NetworkHelper.requestIfEnabled(handler,
				new QueryUserTerminalInfoParams(GlobalState.userKey, userTerminalIds), this);
	}

	/** The add screen for the kinds of watch the account may bind, as login picks it. */
	private void openAddWatch() {
		// Request 1: the add screen's 200 result reloads the list in onActivityResult.
		startActivityForResult(new Intent(this, LoginActivity.addDeviceActivity(this)), 1);
	}

	/**
	 * Stored globally even when empty, so the adapter then shows no rows.
	 */
	private void onTerminalList(List<TerminalListResult> list) {
		GlobalState.terminalList = list;
		if (list == null || list.isEmpty()) {
			GlobalState.currentTerminal = null;
			// no watch yet: add one; the add screen answers 200 and the list is loaded again
			openAddWatch();
			return;
		}
		TerminalListResult current = null;
		// A notification's watch wins over the one already shown, the shown one is kept across
		// reloads, and the first row is used when neither is in the list.
		String wanted = pendingTerminalId != null ? pendingTerminalId : currentTerminalId();
		for (TerminalListResult t : list) {
			if (t.terminalid.equals(wanted))
				current = t;
		}
		GlobalState.currentTerminal = current != null ? current : list.get(0);
		terminalAdapter.notifyDataSetChanged();
		showCurrentTerminal();
		// Must run before the next line, which sends the infoIds this fills.
		requestTerminalInfo();
		// infoIds: the terminalids of this list, as just sent with 1036
		NetworkHelper.requestIfEnabled(handler, new LocationParamsPlus(GlobalState.userKey, infoIds), this);
		// Skipped before the service binds; onServiceConnected asks again once it does.
		if (pushCallback != null)
			pushCallback.refreshTerminalConfigs();
	}

	private void showCurrentTerminal() {
		String id = currentTerminalId();
		if (id == null)
			return;
		// Icon and name are looked up by id through TerminalUtils; the adapter refresh moves the
		// picker's highlight.
		titleIcon.setImageBitmap(TerminalIcons.loadIcon(this, TerminalUtils.userTerminalIdOf(id),
				TerminalUtils.terminalGender(id)));
		titleName.setText(TerminalUtils.terminalName(id));
		terminalAdapter.notifyDataSetChanged();
	}

	private void selectTerminal(TerminalListResult terminal) {
		// The global current watch is what every per-watch button and the next locate use.
		GlobalState.currentTerminal = terminal;
		// the kept track is the previous watch's: Play waits for Show
		track = null;
		showCurrentTerminal();
		// The reply comes back as 1008 and shows this watch on the map.
		NetworkHelper.requestIfEnabled(handler,
				new LocationParams(GlobalState.userKey, terminal.terminalid), this);
	}

	/** Opens what a notification asked for (extra what) once the watches are known. */
	private void runPendingAction() {
		int what = pendingWhat;
		// Cleared before acting, so a later reload or new intent does not open the same screen
		// twice.
		pendingWhat = 0;
		String id = pendingTerminalId != null ? pendingTerminalId : currentTerminalId();
		pendingTerminalId = null;
		// 2014 opens SecurityActivity and 2015 the chat for that watch; any other value, including
		// 0, does nothing.
		if (what == 2014) {
			Intent intent = new Intent(this, SecurityActivity.class);
			intent.putExtra("terminalid", id);
			startActivity(intent);
		} else if (what == 2015) {
			openChat(id);
		}
	}

	private TerminalListResult terminalOf(String id) {
		if (GlobalState.terminalList != null)
			for (TerminalListResult t : GlobalState.terminalList)
				if (t.terminalid.equals(id))
					return t;
		// Falls back to the current watch when the id is not in the list or no list is loaded.
		return GlobalState.currentTerminal;
	}

	private void openChat(String id) {
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("terminalid", id);
		intent.putExtra("terminal", terminalOf(id));
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		TerminalListResult current = GlobalState.currentTerminal;
		String id = currentTerminalId();
		// The error bar has none of the ids the switches test, so it is matched by reference
		// first.
		if (v == netErrorView) {
			startActivity(new Intent(this, NetWorkWarningActivity.class));
			return;
		}
		Intent intent = null;
		// These actions need no selected watch, or check for one themselves.
		switch (v.getId()) {
		case R.id.title_bar_terminal_icon_iv:
		case R.id.title_bar_terminal_name_tv:
			terminalPanel.slideIn();
			terminalPanel.refreshList();
			return;
		case R.id.title_bar_right_iv:
			locateNow();
			return;
		case R.id.map_uisettings_btn:
			showMapSettings();
			return;
		case R.id.main_track_btn:
			toggleTrackMode();
			return;
		case R.id.track_begin_tv:
		case R.id.track_end_tv:
			// Both labels share this case; the clicked view tells which bound is edited.
			pickTime(v == beginText);
			return;
		case R.id.track_query_btn:
			// The reply arrives as 1009, holding the track between the two chosen times.
			if (id != null)
				NetworkHelper.requestIfEnabled(handler, new LocusParams(GlobalState.userKey, id,
						beginTime, endTime, 0), this);
			return;
		case R.id.track_play_iv:
			// Toggles: pause while playing, otherwise replay the kept track; before any Show, or
			// after a watch change, nothing plays.
			if (getCallback().isPlaying())
				getCallback().pausePlayback();
			else if (track != null)
				getCallback().drawLocus(track, true, trackSeekBar, playButton, prevButton, nextButton);
			return;
		case R.id.track_prev_iv:
			getCallback().showPreviousPoint();
			return;
		case R.id.track_next_iv:
			getCallback().showNextPoint();
			return;
		case R.id.main_add_watch_btn:
			openAddWatch();
			return;
		case R.id.main_settings_btn:
			startActivity(new Intent(this, SettingActivity.class));
			return;
		case R.id.main_share_btn:
			// The channel string is sent for the download url; the 1064 reply opens the share
			// screen in either case.
			NetworkHelper.requestIfEnabled(handler, new GetDownloadUrlParams(getString(R.string.channel)), this);
			return;
		case R.id.main_family_help_btn:
			startActivity(new Intent(this, FamilySettingHelpActivity.class));
			return;
		}
		// the rest are about the selected watch
		if (current == null)
			return;
		switch (v.getId()) {
		case R.id.main_safety_btn:
			intent = new Intent(this, SafetyActivity.class);
			intent.putExtra("terminalid", id);
			break;
		case R.id.main_message_btn:
			intent = new Intent(this, SecurityActivity.class);
			intent.putExtra("terminalid", id);
			break;
		case R.id.main_chat_btn:
			openChat(id);
			return;
		case R.id.main_steps_btn:
			intent = new Intent(this, PedometerActivity.class);
			intent.putExtra("terminalid", id);
			intent.putExtra("userterminalid", current.userterminalid);
			break;
		case R.id.main_watch_settings_btn:
			intent = new Intent(this, NewTerminalSettingActivity.class);
			intent.putExtra("terminalid", id);
			break;
		case R.id.main_profile_btn:
			intent = new Intent(this, TerminalSettingCenterActivity.class);
			// The profile, info and family screens get the whole list row, the others only ids.
			intent.putExtra("terminal", current);
			break;
		case R.id.main_info_btn:
			intent = new Intent(this, PeopleInfoActivity.class);
			intent.putExtra("terminal", current);
			break;
		case R.id.main_family_btn:
			intent = new Intent(this, NewFamilySettingActivity.class);
			intent.putExtra("terminal", current);
			break;
		}
		if (intent != null)
			startActivity(intent);
	}

	private void pickTime(final boolean begin) {
		String time = begin ? beginTime : endTime;
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// Years run from 2010 up to the current one; the dialog starts at the current bound, and
		// the callback only stores the chosen string.
		new WheelTimeDialog(this, 2010, year, new WheelTimeDialog.ResultListener() {
			@Override
			public void onResult(String t) {
				if (begin)
					beginTime = t;
				else
					endTime = t;
			}
		}, time, begin ? 1 : 0, begin ? beginText : endText).show();
	}

	private void toggleTrackMode() {
		if (trackPanel.getVisibility() == View.VISIBLE) {
			trackPanel.setVisibility(View.GONE);
			wifiStatusView.setVisibility(View.GONE);
			getCallback().stopPlayback();
			// every watch again, as at start (infoIds: none before the first list)
			if (infoIds != null)
				NetworkHelper.requestIfEnabled(handler, new LocationParamsPlus(GlobalState.userKey, infoIds), this);
		} else {
			trackPanel.setVisibility(View.VISIBLE);
			// The card shows whether the current watch's cached config has Wi-Fi on.
			showWifiStatus();
			wifiStatusView.setVisibility(View.VISIBLE);
		}
	}

	private void showMapSettings() {
		// The map type is stored per account; anything other than 3D or SATELLITE, including
		// nothing stored, checks 2D.
		String mapType = CacheDao.queryAccountData(this, GlobalState.userId);
		int checkedId = R.id.uisettings_2d_btn;
		if ("3D".equals(mapType))
			checkedId = R.id.uisettings_3d_btn;
		else if ("SATELLITE".equals(mapType))
			checkedId = R.id.uisettings_satellite_btn;
		new MapSettingsDialog(this, checkedId, new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				String type = "2D";
				if (checkedId == R.id.uisettings_satellite_btn)
					type = "SATELLITE";
				else if (checkedId == R.id.uisettings_3d_btn)
					type = "3D";
				// Saved and applied at once, with no confirm step.
				CacheDao.saveAccount(MyMainActivity.this, GlobalState.userId, type);
				getCallback().applyMapType(type);
			}
		}).show();
	}

	private void locateNow() {
		String id = currentTerminalId();
		if (id == null)
			return;
		if (locateRequest != null)
			locateRequest.expire();
		locateRequest = new LocateRequest(id);
		locatingView.resetAndShow();
		locatingView.startDotAnimation();
		// Answers come through LocateRequest.onLocationResult, possibly several times: 101 while
		// the watch is still locating, then a final code.
		RequestSender.sendLocationActive(locateRequest, GlobalState.userKey, GlobalState.userId,
				id, this);
	}

	/** A locate-now request; its results come on worker threads and are handled on the UI thread. */
	private class LocateRequest extends LocationRequest2 {
		LocateRequest(String terminalId) {
			super(terminalId);
		}

		@Override
		public void onLocationResult(final int code, final LocationResult result) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onLocateResult(LocateRequest.this, code, result);
				}
			});
		}
	}

	private void onLocateResult(LocateRequest request, int code, LocationResult result) {
		// Ignores a superseded request and one for a watch that is no longer selected.
		if (request != locateRequest || !request.terminalId.equals(currentTerminalId()))
			return;
		switch (code) {
		case 200:
			// On success the request is expired, then the fix is shown and the dots stop.
			request.expire();
			getCallback().showLocation(result, true);
			locatingView.setStatusText(getString(R.string.get_watch_location_success));
			locatingView.hideDots();
			break;
		case 101:
			// still locating: wait longer
			request.extendTimeout();
			// Any partial result updates the location time on the map.
			if (result != null)
				getCallback().updateLocationTime(result);
			// Returns before the hide timer, so the indicator stays up with its dots while
			// waiting.
			return;
		// Code 1 is shown as no connection; any other code shows the open_watch text.
		case 1:
			locatingView.setStatusText(getString(R.string.app_no_connection));
			locatingView.hideDots();
			break;
		default:
			locatingView.setStatusText(getString(R.string.open_watch));
			locatingView.hideDots();
			break;
		}
		// Every final outcome leaves its text up for 3 seconds before the indicator hides.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				locatingView.setVisibility(View.GONE);
			}
		}, 3000);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the add screen's 200 answer reloads; any other result changes nothing.
		if (requestCode == 1 && resultCode == 200)
			requestTerminalList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// set by the screens that add, delete or hand over a watch
		if (GlobalState.terminalListChanged) {
			GlobalState.terminalListChanged = false;
			requestTerminalList();
		}
		// set by the screens that change a watch's profile or picture
		if (GlobalState.terminalInfoChanged) {
			GlobalState.terminalInfoChanged = false;
			if (GlobalState.terminalList != null && !GlobalState.terminalList.isEmpty())
				requestTerminalInfo();
		}
		// Checked on every resume, so the bar follows the network each time the screen returns.
		netErrorView.setVisibility(NetworkHelper.isNetworkAvailable(this) ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		// Undoes onCreate: the locate request, push listener, service binding and ActivityManager2
		// entry are all released here.
		handler.cancelled = true;
		if (locateRequest != null)
			locateRequest.expire();
		if (pushCallback != null)
			pushCallback.removeListener(this);
		unbindService(connection);
		ActivityManager2.getInstance().removeActivity(this);
		super.onDestroy();
	}

	@Override
	public void onTerminalRead(TerminalReadResult result) {
	}

	@Override
	public void onRefresh() {
		// every watch's terminalconfig is loaded: the track card reads it
		showWifiStatus();
	}

	private void showWifiStatus() {
		// With no cached config, as before the first refresh, the card shows Wi-Fi off.
		TerminalConfigResult config = GlobalState.terminalConfigCache.get(currentTerminalId());
		wifiStatusView.setWifiEnabled(config != null && config.wifi == 1);
	}

	@Override
	public void onKickUser(UserReadResult.KickUser user) {
		// A removal pushed while this screen listens is shown at once, and the list is reloaded.
		ToastUtil.showLong(this, getString(R.string.kicked_from_watch, user.imei));
		requestTerminalList();
	}

	/** The watch picker's rows: picture and name of each watch. */
	private class TerminalAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Empty until the first list arrives.
			return GlobalState.terminalList == null ? 0 : GlobalState.terminalList.size();
		}

		@Override
		public Object getItem(int position) {
			return GlobalState.terminalList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused, and each bind resets icon, name and selected state, so a recycled
			// row never keeps another watch's highlight.
			if (convertView == null)
				convertView = View.inflate(MyMainActivity.this, R.layout.main_terminal_item, null);
			String id = GlobalState.terminalList.get(position).terminalid;
			((ImageView) convertView.findViewById(R.id.terminal_item_icon_iv)).setImageBitmap(TerminalIcons
					.loadIcon(MyMainActivity.this, TerminalUtils.userTerminalIdOf(id), TerminalUtils.terminalGender(id)));
			((TextView) convertView.findViewById(R.id.terminal_item_name_tv)).setText(TerminalUtils.terminalName(id));
			convertView.setSelected(id.equals(currentTerminalId()));
			return convertView;
		}
	}
}
