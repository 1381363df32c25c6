/*
 * Drives the family-member screen under Robolectric against a WatchServer on which two users are
 * bound to the same watch IMEI, OWNER first and WATCHER second. Each test logs a user in by
 * writing GlobalState and preferences directly, opens the screen with the resulting list entry as
 * its "terminal" extra, and waits until the group list and the watch config have arrived. Helpers
 * read member rows and fire long presses straight through the list's adapter. The tests then tap
 * dialog buttons and check both the screen and what the server stored: the whitelist, the owner
 * and the requests it received. The last test instead goes from the main screen to the help pager.
 */
package com.selravan.kidsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.selravan.kidsys.activity.FamilySettingHelpActivity;
import com.selravan.kidsys.activity.NewFamilySettingActivity;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.net.TerminalListResult;
import com.selravan.kidsys.extra.view.FamilyGroupView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import standin.WatchServer;

/** The family members of a watch (NewFamilySettingActivity), as its owner or a watcher sees them. */
@RunWith(RobolectricTestRunner.class)
public class FamilyTest {
	/**
	 * The tests treat OWNER as the watch's admin and WATCHER as a backup admin, and both users
	 * share the one IMEI.
	 */
	static final String OWNER = "13800000001", WATCHER = "13800000002", IMEI = "860000000000001";

	private WatchServer server;
	/**
	 * Only OWNER's binding result is kept, and it is used as the watch id in both users' views.
	 */
	private String terminalId;

	@Before
	public void setUp() {
		AppFlow.reset();
		server = TestServer.start();
		server.addUser(OWNER, "secret");
		server.addUser(WATCHER, "secret");
		// OWNER binds first, and the tests expect that user to hold the admin row.
		terminalId = server.bindWatch(OWNER, IMEI);
		server.bindWatch(WATCHER, IMEI);
	}

	@After
	public void tearDown() {
		// setUp starts a new server for every test, so each one is stopped here.
		server.stop();
	}

	/** The session the login leaves behind, and the list entry the main screen passes on. */
	static TerminalListResult logIn(WatchServer server, String username, String terminalId, int isowner) {
		// The session fields are set directly so the screen can be opened without going through
		// the login screen.
		GlobalState.userKey = server.userKey(username);
		GlobalState.userId = server.userId(username);
		ConfigPrefs.putString2(RuntimeEnvironment.getApplication(), "username", username);
		TerminalListResult t = new TerminalListResult();
		t.terminalid = terminalId;
		// The server looks up userterminalid per user and terminal, unlike terminalid, which both
		// users share.
		t.userterminalid = server.userTerminalId(username, terminalId);
		t.isowner = isowner;
		// The list is replaced rather than appended to, so it holds only this entry; the handover
		// tests later read index 0 of it to see isowner change.
		GlobalState.terminalList = new ArrayList<TerminalListResult>();
		GlobalState.terminalList.add(t);
		return t;
	}

	/**
	 * Returns only once at least one group is drawn and the config cache holds this watch, so
	 * callers can read rows and tap at once.
	 */
	private NewFamilySettingActivity open(String username, int isowner) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewFamilySettingActivity.class);
		intent.putExtra("terminal", logIn(server, username, terminalId, isowner));
		final NewFamilySettingActivity screen = AppFlow.start(NewFamilySettingActivity.class, intent);
		// the list is drawn once both lists and the config have come
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return groupCount(screen) > 0 && GlobalState.terminalConfigCache.containsKey(terminalId);
			}
		});
		return screen;
	}

	private static ListAdapter groups(NewFamilySettingActivity screen) {
		return ((ListView) screen.findViewById(R.id.family_listview)).getAdapter();
	}

	private static int groupCount(NewFamilySettingActivity screen) {
		ListAdapter a = groups(screen);
		// Header rows are subtracted so only groups count; for example, an adapter count of 3 with
		// one header gives 2 groups.
		return a.getCount() - ((ListView) screen.findViewById(R.id.family_listview)).getHeaderViewsCount();
	}

	/** The member list of the group at that index (0 = admin, 1 = backup admins, 2 = others). */
	private static ListView members(NewFamilySettingActivity screen, int group) {
		ListView list = (ListView) screen.findViewById(R.id.family_listview);
		// Renders the group view fresh from the adapter at its position past the headers, then
		// takes its third child as the member list, which depends on FamilyGroupView's child
		// order.
		FamilyGroupView view = (FamilyGroupView) groups(screen).getView(group + list.getHeaderViewsCount(), null, list);
		return (ListView) view.getChildAt(2);
	}

	private static String rowText(ListView members, int row, int id) {
		// Renders the row with no recycled view and reads the TextView with the given id.
		return ((TextView) members.getAdapter().getView(row, null, members).findViewById(id)).getText().toString();
	}

	private static void longPress(ListView members, int row) {
		// Calls the long-click listener directly with a null view and id 0, so the screen's
		// handler gets only the list and the position.
		members.getOnItemLongClickListener().onItemLongClick(members, null, row, 0);
	}

	private static String freeSlots(NewFamilySettingActivity screen) {
		// Trimmed so that only the number itself is compared.
		return ((TextView) screen.findViewById(R.id.family_count_tv)).getText().toString().trim();
	}

	@Test
	public void ownerSeesAdminAndBackupAdminAndFreeSlots() {
		NewFamilySettingActivity screen = open(OWNER, 1);
		// There are only two groups, admin and backup admins; the others group appears only once a
		// whitelist number exists, as the add test's wait for three groups shows.
		assertEquals(2, groupCount(screen));
		assertEquals(OWNER, rowText(members(screen, 0), 0, R.id.phone_number_tv));
		assertEquals(screen.getString(R.string.me), rowText(members(screen, 0), 0, R.id.display_name_tv));
		// no contact name for the watcher: the number stands in the name line
		assertEquals(WATCHER, rowText(members(screen, 1), 0, R.id.display_name_tv));
		assertEquals("14", freeSlots(screen)); // 16 - 2 watchers - 0 numbers
	}

	@Test
	public void ownerAddsANumberToTheWhiteList() {
		final NewFamilySettingActivity screen = open(OWNER, 1);
		// The title bar's right icon opens the add dialog; myEdit1 takes the name and myEdit2 the
		// number, as the server's phonename and phonenumber fields show.
		screen.findViewById(R.id.title_bar_right_iv).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.myEdit1)).setText("Grandma");
		((EditText) dialog.findViewById(R.id.myEdit2)).setText("13912345678");
		AppFlow.touchUp(dialog.findViewById(R.id.sureBtn));
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for two things: the free slots drop by one, from 14 to 13, and the third
				// group appears.
				return "13".equals(freeSlots(screen)) && groupCount(screen) == 3;
			}
		});
		// The saved entry keeps the name and number inside a nested "phone" object.
		JsonObject saved = server.terminal(terminalId).whitelist.get(0).getAsJsonObject("phone");
		assertEquals("13912345678", saved.get("phonenumber").getAsString());
		assertEquals("Grandma", saved.get("phonename").getAsString());
		// The name line shows the number rather than the saved name "Grandma".
		assertEquals("13912345678", rowText(members(screen, 2), 0, R.id.display_name_tv));
	}

	@Test
	public void aNumberAlreadyListedIsRefused() {
		NewFamilySettingActivity screen = open(OWNER, 1);
		screen.findViewById(R.id.title_bar_right_iv).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.myEdit1)).setText("Dad");
		((EditText) dialog.findViewById(R.id.myEdit2)).setText(WATCHER);
		AppFlow.touchUp(dialog.findViewById(R.id.sureBtn));
		// The duplicate is caught on the device: no savewhitelist request reaches the server.
		AppFlow.waitForToast(screen, R.string.phonenumber_exists);
		assertNull(server.lastRequest("savewhitelist"));
	}

	@Test
	public void addingNeedsTheMemberSwitchOn() {
		// Setting confirmstate to 0 in the config before the screen loads it turns the member
		// switch off, so the add icon only shows a toast.
		server.config(terminalId).addProperty("confirmstate", 0);
		NewFamilySettingActivity screen = open(OWNER, 1);
		screen.findViewById(R.id.title_bar_right_iv).performClick();
		AppFlow.waitForToast(screen, R.string.open_switch);
	}

	@Test
	public void ownerDeletesAWhiteListNumber() {
		// Seeds one whitelist entry in the same shape the add test reads back, so the screen opens
		// with three groups and 13 free slots (16 - 2 - 1).
		JsonObject entry = new JsonObject();
		entry.addProperty("phoneid", "p1");
		entry.addProperty("username", OWNER);
		JsonObject phone = new JsonObject();
		phone.addProperty("phonename", "Aunt");
		phone.addProperty("phonenumber", "13700000000");
		entry.add("phone", phone);
		server.terminal(terminalId).whitelist.add(entry);
		final NewFamilySettingActivity screen = open(OWNER, 1);
		assertEquals("13", freeSlots(screen));
		// Row 0 of the others group is the seeded number.
		longPress(members(screen, 2), 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.action_btn2).performClick(); // delete
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "14".equals(freeSlots(screen));
			}
		});
		// Both the server and the screen drop the entry, and the others group goes away with it,
		// leaving two groups.
		assertTrue(server.terminal(terminalId).whitelist.isEmpty());
		assertEquals(2, groupCount(screen));
	}

	@Test
	public void ownerHandsAdminToABackupAdmin() {
		NewFamilySettingActivity screen = open(OWNER, 1);
		// The first row of the backup admins group is WATCHER.
		longPress(members(screen, 1), 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.action_btn1).performClick(); // transfer admin
		AppFlow.touchUp(ShadowDialog.getLatestDialog().findViewById(R.id.sureBtn)); // confirm
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The handover shows up as isowner 0 on the first entry of
				// GlobalState.terminalList.
				return GlobalState.terminalList.get(0).isowner == 0;
			}
		});
		assertEquals(WATCHER, server.terminal(terminalId).owner().user.username);
	}

	/** After backing out of leaving, handing admin to a member keeps the watch on the owner's list. */
	@Test
	public void handingOverAfterACancelledLeaveKeepsTheWatch() {
		NewFamilySettingActivity screen = open(OWNER, 1);
		longPress(members(screen, 0), 0); // own row
		ShadowDialog.getLatestDialog().findViewById(R.id.action_btn2).performClick(); // delete: pick the next admin
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview)).performItemClick(null, 0, 0);
		AppFlow.touchUp(ShadowDialog.getLatestDialog().findViewById(R.id.cancelBtn)); // changes mind
		longPress(members(screen, 1), 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.action_btn1).performClick(); // transfer admin
		AppFlow.touchUp(ShadowDialog.getLatestDialog().findViewById(R.id.sureBtn));
		// Nothing single can be waited on here, so settle is used before the checks.
		AppFlow.settle();
		// No deleteterminal request was sent, so the cancelled leave left nothing behind for the
		// later handover to trigger.
		assertNull(server.lastRequest("deleteterminal"));
		assertEquals(WATCHER, server.terminal(terminalId).owner().user.username);
		assertEquals(0, GlobalState.terminalList.get(0).isowner);
	}

	@Test
	public void aBackupAdminMayNotEditOthers() {
		// WATCHER opens the screen as non-owner (isowner 0), and the admin's row is in group 0.
		NewFamilySettingActivity screen = open(WATCHER, 0);
		longPress(members(screen, 0), 0); // the admin's row
		ShadowDialog.getLatestDialog().findViewById(R.id.action_btn1).performClick(); // edit
		AppFlow.waitForToast(screen, R.string.only_admin_can_edit);
	}

	@Test
	public void helpPagerShowsItsPagesWithOneDotEach() {
		com.selravan.kidsys.activity.MyMainActivity main = AppFlow.start(com.selravan.kidsys.activity.MyMainActivity.class);
		main.findViewById(R.id.main_family_help_btn).performClick();
		// The help button starts FamilySettingHelpActivity, which is opened from the intent the
		// main screen started.
		FamilySettingHelpActivity help = (FamilySettingHelpActivity) AppFlow.follow(AppFlow.next(main));
		android.view.ViewGroup dots = (android.view.ViewGroup) help.findViewById(R.id.point_group);
		// There is one dot per page, two pages give two dots, and the current page's dot is the
		// enabled one.
		assertEquals(2, dots.getChildCount());
		assertTrue(dots.getChildAt(0).isEnabled());
		((com.selravan.kidsys.extra.viewpager.MyViewPager) help.findViewById(R.id.viewpager)).setCurrentItem(1, false);
		// Moving to page 1 without animation moves the enabled state to its dot.
		assertTrue(dots.getChildAt(1).isEnabled());
		assertTrue(!dots.getChildAt(0).isEnabled());
	}
}
