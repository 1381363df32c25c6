/*
 * Robolectric tests for the quiet-time, alarm and take-off notice screens, each opened from a row
 * of NewTerminalSettingActivity. They run against a WatchServer holding one user and one owned
 * watch. Each following screen is reached with AppFlow.follow(AppFlow.next(previous)), and results
 * are handed back to the list with callOnActivityResult. List screens draw a header before the
 * items, so row, longPress and the item-click call add 1 to the item index. The count label reads
 * 5 with no items and 4 with one. Saved items are checked in the server's per-terminal lists and
 * through the commands it recorded; the last test drives DatePickerDialog2 on its own.
 */
package com.selravan.kidsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.selravan.kidsys.activity.AlarmRepetitionActivity;
import com.selravan.kidsys.activity.AlarmSettingActivity;
import com.selravan.kidsys.activity.NewTerminalSettingActivity;
import com.selravan.kidsys.db.CancelDao;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.datepicker.WheelView;
import com.selravan.kidsys.extra.dialog.DatePickerDialog2;
import com.selravan.kidsys.extra.net.QueryUserTerminalInfoResult;
import com.selravan.kidsys.extra.net.TerminalListResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import standin.WatchServer;

/** Quiet times, alarms and take-off notices, reached from the watch's tools menu (issue 11). */
@RunWith(RobolectricTestRunner.class)
public class QuietTimesAndAlarmsTest {
	private static final String USER = "13800000001";
	private WatchServer server;
	private String watch;

	@Before
	public void setUp() {
		// CancelDao's static instance is cleared so the next use builds a new one. The session
		// goes straight into GlobalState, without the prefs or content providers that PushTest
		// sets up.
		AppFlow.reset();
		CancelDao.instance = null;
		server = TestServer.start();
		server.addUser(USER, "secret");
		watch = server.bindWatch(USER, "864212345678901");
		GlobalState.userKey = server.userKey(USER);
		GlobalState.userId = server.userId(USER);
		TerminalListResult t = new TerminalListResult();
		t.isowner = 1;
		t.terminalid = watch;
		t.userterminalid = server.userTerminalId(USER, watch);
		GlobalState.terminalList = new ArrayList<TerminalListResult>();
		GlobalState.terminalList.add(t);
		QueryUserTerminalInfoResult info = new QueryUserTerminalInfoResult();
		info.name = "Mia";
		GlobalState.userTerminalInfoCache.put(watch, info);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens the tools menu's row, as the user does. */
	private Activity openFromTools(int row) {
		// Opens the tools screen for the watch and waits until its config is in GlobalState before
		// clicking the row. It then follows the intent the click started and returns the resulting
		// activity.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewTerminalSettingActivity.class)
				.putExtra("terminalid", watch);
		NewTerminalSettingActivity tools = AppFlow.start(NewTerminalSettingActivity.class, intent);
		AppFlow.waitUntil(() -> GlobalState.terminalConfigCache.get(watch) != null);
		tools.findViewById(row).performClick();
		return AppFlow.follow(AppFlow.next(tools));
	}

	/**
	 * Waits until the trimmed count label equals the expected text; it reads 5 with no items and 4
	 * with one.
	 */
	private static void waitForList(Activity list, String remaining) {
		TextView count = (TextView) list.findViewById(R.id.alarm_count_tv);
		AppFlow.waitUntil(() -> count.getText().toString().trim().equals(remaining));
	}

	/** Row i (0-based) of a list screen, drawn by its adapter behind the pull-to-refresh header. */
	private static View row(Activity list, int i) {
		// Asks the adapter for position i + 1, skipping the header at position 0, and gives it no
		// view to reuse.
		ListView listView = (ListView) list.findViewById(R.id.alarm_listview);
		ListAdapter adapter = listView.getAdapter();
		return adapter.getView(i + 1, null, listView);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Calls the long-click listener directly at position i + 1 with no clicked view; here this
	 * brings up the dialog whose sureBtn confirms the delete.
	 */
	private static void longPress(Activity list, int i) {
		ListView listView = (ListView) list.findViewById(R.id.alarm_listview);
		listView.getOnItemLongClickListener().onItemLongClick(listView, null, i + 1, 0);
	}

	/**
	 * Sets the wheel by item index. On the hour and minute wheels the index is the value itself: 9
	 * and 30 give 09:30, and 6 and 5 give 6:05.
	 */
	private static void wheel(Activity a, int id, int item) {
		((WheelView) a.findViewById(id)).setCurrentItem(item);
	}

	/**
	 * Reads the arguments as key, value pairs. A value made only of digits becomes a JSON int and
	 * anything else stays a string: week 62 is an int, while alarmid a1 and time 7:00 are strings.
	 * An odd number of arguments fails on the missing value.
	 */
	private static JsonObject item(String... keyValues) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < keyValues.length; i += 2) {
			String v = keyValues[i + 1];
			if (v.matches("\\d+")) {
				o.addProperty(keyValues[i], Integer.parseInt(v));
			} else {
				o.addProperty(keyValues[i], v);
			}
		}
		return o;
	}

	/**
	 * Counts the recorded requests with the given cmd; the tests use it to tell whether the list
	 * reloaded after an update or a delete.
	 */
	private int count(String cmd) {
		int n = 0;
		for (JsonObject o : server.requests()) {
			if (cmd.equals(o.get("cmd").getAsString())) n++;
		}
		return n;
	}

	/**
	 * New quiet times start with Monday to Friday ticked. Unticking Monday leaves Tuesday to
	 * Friday, which are bits 2 to 5 with Sunday as bit 0, giving 0b0111100 = 60.
	 */
	@Test
	public void aNewQuietTimeIsSavedAndListed() {
		Activity list = openFromTools(R.id.silence_list_rl);
		waitForList(list, "5");
		list.findViewById(R.id.title_bar_right_iv).performClick();
		Activity edit = AppFlow.follow(AppFlow.next(list));
		wheel(edit, R.id.wheelView_changeHour, 9);
		wheel(edit, R.id.wheelView_changeMinute, 30);
		wheel(edit, R.id.wheelView_changeHour2, 11);
		wheel(edit, R.id.wheelView_changeMinute2, 0);
		((CheckBox) edit.findViewById(R.id.checkbox_monday)).setChecked(false);
		edit.findViewById(R.id.save_btn).performClick();
		AppFlow.waitUntil(edit::isFinishing);
		// The edit screen finishes with result code 99 once the server has stored the quiet time,
		// with zero-padded hours.
		assertEquals(99, shadowOf(edit).getResultCode());
		JsonObject saved = server.terminal(watch).silences.get(0);
		assertEquals("09:30", saved.get("begintime").getAsString());
		assertEquals("11:00", saved.get("endtime").getAsString());
		assertEquals(0b0111100, saved.get("week").getAsInt());

		// Request code 1 with result 99 makes the list reload. Its count drops to 4, and the new
		// row lists the days joined by 、.
		shadowOf(list).callOnActivityResult(1, 99, null);
		waitForList(list, "4");
		View row = row(list, 0);
		assertEquals("09:30 - 11:00", text(row, R.id.alarm_textview_time));
		assertEquals("Tue、Wed、Thu、Fri", text(row, R.id.alarm_textview_type));
	}

	@Test
	public void aQuietTimeIsSwitchedOnAndDeletedFromTheList() throws Exception {
		// Week 62 is Monday to Friday, which the row shows as the workday label rather than as day
		// names.
		server.terminal(watch).silences.add(item("silenceid", "s1", "begintime", "08:00", "endtime", "12:00",
				"isopen", "0", "week", "62"));
		Activity list = openFromTools(R.id.silence_list_rl);
		waitForList(list, "4");
		View row = row(list, 0);
		assertEquals(list.getString(R.string.alarm_workday), text(row, R.id.alarm_textview_type));
		((CheckBox) row.findViewById(R.id.alarm_checkbox_switch)).setChecked(true);
		// Ticking the row's switch sends updatesilence with isopen 1; the second wait confirms the
		// server applied it.
		assertEquals(1, server.awaitRequest("updatesilence", 20000).get("isopen").getAsInt());
		AppFlow.waitUntil(() -> server.terminal(watch).silences.get(0).get("isopen").getAsInt() == 1);

		// Confirming the delete empties the server's list, the count goes back to 5 and the
		// empty-list placeholder becomes visible.
		longPress(list, 0);
		AppFlow.touchUp(ShadowDialog.getLatestDialog().findViewById(R.id.sureBtn));
		waitForList(list, "5");
		assertTrue(server.terminal(watch).silences.isEmpty());
		assertEquals(View.VISIBLE, list.findViewById(R.id.no_alarms_pop).getVisibility());
	}

	@Test
	public void aQuietTimeMustEndAfterItStarts() throws Exception {
		Activity list = openFromTools(R.id.silence_list_rl);
		waitForList(list, "5");
		list.findViewById(R.id.title_bar_right_iv).performClick();
		Activity edit = AppFlow.follow(AppFlow.next(list));
		// A start hour of 12 with an end hour of 8 is refused with a toast, the screen stays open
		// and no savesilence is sent.
		wheel(edit, R.id.wheelView_changeHour, 12);
		wheel(edit, R.id.wheelView_changeHour2, 8);
		edit.findViewById(R.id.save_btn).performClick();
		AppFlow.waitForToast(edit, R.string.endtime_later_than_starttime);
		assertFalse(edit.isFinishing());
		assertNull(server.lastRequest("savesilence"));
	}

	@Test
	public void aQuietTimeWithNoDayTicked_repeatsOnToday() throws Exception {
		Activity list = openFromTools(R.id.silence_list_rl);
		waitForList(list, "5");
		list.findViewById(R.id.title_bar_right_iv).performClick();
		Activity edit = AppFlow.follow(AppFlow.next(list));
		for (int id : new int[] { R.id.checkbox_monday, R.id.checkbox_tuesday, R.id.checkbox_wednesday,
				R.id.checkbox_thursday, R.id.checkbox_firday }) {
			((CheckBox) edit.findViewById(id)).setChecked(false);
		}
		// With all five default days unticked, the saved week is today's bit alone, 1 <<
		// (DAY_OF_WEEK - 1). On a Wednesday DAY_OF_WEEK is 4, which gives 8.
		edit.findViewById(R.id.save_btn).performClick();
		int today = 1 << (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
		assertEquals(today, server.awaitRequest("savesilence", 20000).get("week").getAsInt());
	}

	@Test
	public void aNewAlarmStartsOnTodayAndSavesTheChosenDaysAndName() throws Exception {
		Activity list = openFromTools(R.id.alarm_list_rl);
		waitForList(list, "5");
		list.findViewById(R.id.title_bar_right_iv).performClick();
		Intent add = AppFlow.next(list);
		// The add intent already carries today's bit as its week extra before the edit screen
		// opens.
		int todayIndex = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		assertEquals(1 << todayIndex, add.getIntExtra("week", -1));
		AlarmSettingActivity edit = (AlarmSettingActivity) AppFlow.follow(add);

		// the repeat row hands the current days to the day list and takes its choice back
		edit.findViewById(R.id.alarm_repeat_rl).performClick();
		// Clicking tomorrow's row adds that day, and the back button finishes the day list. Its
		// result intent is then delivered to the edit screen with request code 2.
		AlarmRepetitionActivity days = (AlarmRepetitionActivity) AppFlow.follow(AppFlow.next(edit));
		int[] rows = { R.id.sunday_layout, R.id.monday_layout, R.id.tuesday_layout, R.id.wednesday_layout,
				R.id.thursday_layout, R.id.friday_layout, R.id.saturday_layout };
		// tomorrow wraps past Saturday: index 6 gives (6 + 1) % 7 = 0, which is Sunday, so on a
		// Saturday the saved week is 64 | 1 = 65.
		int tomorrow = (todayIndex + 1) % 7;
		days.findViewById(rows[tomorrow]).performClick();
		days.findViewById(R.id.title_bar_left_iv).performClick();
		assertTrue(days.isFinishing());
		shadowOf(edit).callOnActivityResult(2, Activity.RESULT_OK, shadowOf(days).getResultIntent());

		wheel(edit, R.id.wheelView_changeHour, 6);
		wheel(edit, R.id.wheelView_changeMinute, 5);
		((EditText) edit.findViewById(R.id.alarm_name_et)).setText("School");
		edit.findViewById(R.id.save_btn).performClick();
		AppFlow.waitUntil(edit::isFinishing);
		assertEquals(99, shadowOf(edit).getResultCode());
		// Alarm hours are not zero-padded, so hour 6 and minute 5 are stored as 6:05. A new alarm
		// is saved switched on.
		JsonObject saved = server.terminal(watch).alarms.get(0);
		assertEquals("6:05", saved.get("time").getAsString());
		assertEquals((1 << todayIndex) | (1 << tomorrow), saved.get("week").getAsInt());
		assertEquals("School", saved.get("name").getAsString());
		assertEquals(1, saved.get("isopen").getAsInt());

		shadowOf(list).callOnActivityResult(1, 99, null);
		waitForList(list, "4");
		assertEquals("School", text(row(list, 0), R.id.alarm_name_tv));
	}

	@Test
	public void anAlarmIsSwitchedOffEditedAndDeletedFromTheList() throws Exception {
		// Week 65 is Sunday plus Saturday, which the row shows as the weekend label.
		server.terminal(watch).alarms.add(item("alarmid", "a1", "time", "7:00", "ringid", "1", "isopen", "1",
				"week", "65", "name", "Wake"));
		Activity list = openFromTools(R.id.alarm_list_rl);
		waitForList(list, "4");
		View row = row(list, 0);
		assertEquals(list.getString(R.string.alarm_weekend), text(row, R.id.alarm_textview_type));
		((CheckBox) row.findViewById(R.id.alarm_checkbox_switch)).setChecked(false);
		// Unticking the switch sends updatealarm with isopen 0 and the alarm's name kept. A second
		// queryalarm shows the list reloaded afterwards.
		JsonObject update = server.awaitRequest("updatealarm", 20000);
		assertEquals(0, update.get("isopen").getAsInt());
		assertEquals("Wake", update.get("name").getAsString());
		AppFlow.waitUntil(() -> count("queryalarm") == 2);

		// tapping the row edits it in place
		ListView listView = (ListView) list.findViewById(R.id.alarm_listview);
		// Position 1 is the first item after the header. Saving hour 8 rewrites that alarm as
		// 8:00, and the server still holds one alarm.
		listView.getOnItemClickListener().onItemClick(listView, null, 1, 0);
		AlarmSettingActivity edit = (AlarmSettingActivity) AppFlow.follow(AppFlow.next(list));
		wheel(edit, R.id.wheelView_changeHour, 8);
		edit.findViewById(R.id.save_btn).performClick();
		AppFlow.waitUntil(edit::isFinishing);
		assertEquals("8:00", server.terminal(watch).alarms.get(0).get("time").getAsString());
		assertEquals(1, server.terminal(watch).alarms.size());

		// Deleting the only alarm brings the count back to 5.
		longPress(list, 0);
		AppFlow.touchUp(ShadowDialog.getLatestDialog().findViewById(R.id.sureBtn));
		waitForList(list, "5");
		assertTrue(server.terminal(watch).alarms.isEmpty());
	}

	@Test
	public void aRefusedAlarmDeleteClosesTheWaitDialog() throws Exception {
		server.terminal(watch).alarms.add(item("alarmid", "a1", "time", "7:00", "ringid", "1", "isopen", "1",
				"week", "65"));
		Activity list = openFromTools(R.id.alarm_list_rl);
		waitForList(list, "4");
		// The server drops the alarm after the list has loaded it, so the delete concerns an alarm
		// the server no longer has.
		server.terminal(watch).alarms.clear();
		longPress(list, 0);
		AppFlow.touchUp(ShadowDialog.getLatestDialog().findViewById(R.id.sureBtn));
		// The wait dialog shown for the delete must close once deletealarm has been sent.
		// queryalarm stays at 1, so no reload follows.
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		server.awaitRequest("deletealarm", 20000);
		AppFlow.waitUntil(() -> !wait.isShowing());
		assertEquals(1, count("queryalarm"));
	}

	@Test
	public void aTakeOffNoticeIsAddedListedAndSwitchedOff() throws Exception {
		// Take-off notices are stored with the keys beginTime, endTime and isOpen, while the
		// update request uses lowercase isopen.
		Activity list = openFromTools(R.id.detach_notice_rl);
		waitForList(list, "5");
		list.findViewById(R.id.title_bar_right_iv).performClick();
		Activity edit = AppFlow.follow(AppFlow.next(list));
		wheel(edit, R.id.wheelView_changeHour, 21);
		wheel(edit, R.id.wheelView_changeMinute, 0);
		wheel(edit, R.id.wheelView_changeHour2, 23);
		wheel(edit, R.id.wheelView_changeMinute2, 30);
		edit.findViewById(R.id.save_btn).performClick();
		AppFlow.waitUntil(edit::isFinishing);
		assertEquals(99, shadowOf(edit).getResultCode());
		List<JsonObject> stored = server.terminal(watch).detaches;
		assertEquals("21:00", stored.get(0).get("beginTime").getAsString());
		assertEquals("23:30", stored.get(0).get("endTime").getAsString());

		// After the result arrives, the list reloads to one row showing 21:00 - 23:30.
		shadowOf(list).callOnActivityResult(1, 99, null);
		waitForList(list, "4");
		View row = row(list, 0);
		assertEquals("21:00 - 23:30", text(row, R.id.alarm_textview_time));
		((CheckBox) row.findViewById(R.id.alarm_checkbox_switch)).setChecked(false);
		assertEquals(0, server.awaitRequest("updatedetachnotice", 20000).get("isopen").getAsInt());
		// stored is the server's own list, so each poll reads the entry again after
		// updatedetachnotice has changed it.
		AppFlow.waitUntil(() -> stored.get(0).get("isOpen").getAsInt() == 0);
	}

	@Test
	public void theDatePickerOpensOnTodayAndKeepsTheDayWithinTheMonth() {
		// The picker is built with a zero-based Calendar month but reports the month one-based, so
		// confirming straight away gives today's date with MONTH + 1.
		Calendar now = Calendar.getInstance();
		final int[] got = new int[3];
		DatePickerDialog2 picker = new DatePickerDialog2(RuntimeEnvironment.getApplication(),
				(year, month, day, h, m) -> {
					got[0] = year;
					got[1] = month;
					got[2] = day;
				}, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE));
		picker.findViewById(R.id.sureBtn).performClick();
		assertEquals(now.get(Calendar.YEAR), got[0]);
		assertEquals(now.get(Calendar.MONTH) + 1, got[1]);
		assertEquals(now.get(Calendar.DATE), got[2]);

		// 31 March 2023 -> February: the day follows the shorter month
		picker = new DatePickerDialog2(RuntimeEnvironment.getApplication(), (year, month, day, h, m) -> {
			got[0] = year;
			got[1] = month;
			got[2] = day;
		}, 2023, 2, 31);
		((WheelView) picker.findViewById(R.id.month)).setCurrentItem(1);
		picker.findViewById(R.id.sureBtn).performClick();
		assertEquals(2023, got[0]);
		assertEquals(2, got[1]);
		assertEquals(28, got[2]);
	}
}
