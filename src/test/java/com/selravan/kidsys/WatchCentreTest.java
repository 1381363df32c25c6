/*
 * Robolectric tests that drive the watch centre, the profile card, the QR code screen and the
 * watch settings screen against a WatchServer started fresh for each test. Each test registers
 * USER with one bound watch, then calls loggedInAs to fill the GlobalState session, watch list and
 * cached profile. It launches a screen through AppFlow with the watch in its "terminal" extra,
 * clicks views and dialogs, and checks what the server stored and which GlobalState flags were
 * raised. loggedInAs has to run before withTerminal or openCentre, because it sets the terminal
 * field that they put into the intent.
 */
package com.selravan.kidsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.selravan.kidsys.activity.ChooseCountryActivity;
import com.selravan.kidsys.activity.CropImageActivity;
import com.selravan.kidsys.activity.NewTerminalSettingActivity2;
import com.selravan.kidsys.activity.PeopleInfoActivity;
import com.selravan.kidsys.activity.PersonQRCodeActivity;
import com.selravan.kidsys.activity.ServiceRenewActivity;
import com.selravan.kidsys.activity.TerminalSettingCenterActivity;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.net.QueryUserTerminalInfoResult;
import com.selravan.kidsys.extra.net.TerminalListResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import standin.WatchServer;

/** The child's profile, the watch centre, the watch's QR code and membership settings (issue 12). */
@RunWith(RobolectricTestRunner.class)
public class WatchCentreTest {
	/**
	 * USER binds the watch in setUp, and the tests expect it to be the owner; OTHER is bound to
	 * the same IMEI only in the hand-over tests, which makes it a second member of the same watch.
	 */
	private static final String USER = "13800000001";
	private static final String OTHER = "13700000002";
	private static final String IMEI = "864212345678901";
	/**
	 * Per-test server, the watch id it returned, and the watch-list entry loggedInAs builds for
	 * the signed-in user.
	 */
	private WatchServer server;
	private String watch;
	private TerminalListResult terminal;

	@Before
	public void setUp() {
		// GlobalState fields are static and outlive a test, so the two change flags are cleared
		// here; tests that assert them true would otherwise pass on a value left by an earlier
		// test.
		AppFlow.reset();
		GlobalState.terminalListChanged = false;
		GlobalState.terminalInfoChanged = false;
		server = TestServer.start();
		server.addUser(USER, "secret");
		// The id returned by bindWatch is the terminal id that every later server lookup and cache
		// key uses.
		watch = server.bindWatch(USER, IMEI);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The session, watch list and profile the main screen leaves behind for this user. */
	private void loggedInAs(String username) {
		// Both credentials come from the server, so requests the screens send are accepted as this
		// user.
		GlobalState.userKey = server.userKey(username);
		GlobalState.userId = server.userId(username);
		terminal = new TerminalListResult();
		terminal.terminalid = watch;
		terminal.userterminalid = server.userTerminalId(username, watch);
		// Copies this user's owner flag from the live member list; if the user is not a member,
		// isowner keeps its default.
		for (standin.Store.Member m : server.terminal(watch).members) {
			if (m.user.username.equals(username)) {
				terminal.isowner = m.isowner;
			}
		}
		// The list is replaced, not appended to, so get(0) in later assertions is always this
		// watch.
		GlobalState.terminalList = new ArrayList<TerminalListResult>();
		GlobalState.terminalList.add(terminal);
		// The screens read this cached profile instead of fetching it; tests check that unedited
		// fields such as height 120 and mobile survive a save, and areacode "86" with mobile is
		// shown as "+86 13912345678".
		QueryUserTerminalInfoResult info = new QueryUserTerminalInfoResult();
		info.name = "Mia";
		info.birthday = "2016-03-07";
		info.grade = "Year 1";
		info.relation = "Mum";
		info.mobile = "13912345678";
		info.areacode = "86";
		info.height = 120;
		info.weight = 25;
		info.gender = 2;
		info.expire = "2030-05-01";
		GlobalState.userTerminalInfoCache.put(watch, info);
	}

	private Intent withTerminal(Class<? extends Activity> type) {
		return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("terminal", terminal);
	}

	private TerminalSettingCenterActivity openCentre() {
		TerminalSettingCenterActivity centre = AppFlow.start(TerminalSettingCenterActivity.class,
				withTerminal(TerminalSettingCenterActivity.class));
		// Waits for the centre's settings fetch to fill terminalConfigCache, so clicks land on a
		// fully loaded screen.
		AppFlow.waitUntil(() -> GlobalState.terminalConfigCache.get(watch) != null);
		return centre;
	}

	/**
	 * Returns the most recently created dialog, so each caller must use it right after the click
	 * that opened it.
	 */
	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static void pickFirstInList() {
		// Clicks row 0 with a null view; the tests expect that row to be OTHER, the only other
		// follower.
		ListView list = (ListView) dialog().findViewById(R.id.dialog_listview);
		list.performItemClick(null, 0, 0);
	}

	/**
	 * Reads membership from the server, unlike terminal.isowner, which is a snapshot taken in
	 * loggedInAs and only changes if the screen updates it.
	 */
	private boolean isOwner(String username) {
		for (standin.Store.Member m : server.terminal(watch).members) {
			if (m.user.username.equals(username)) {
				return m.isowner == 1;
			}
		}
		return false;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void profileEditsInTheWatchCentreAreSavedOnLeaving() throws Exception {
		loggedInAs(USER);
		TerminalSettingCenterActivity centre = openCentre();
		assertEquals(IMEI, text(centre, R.id.qrcode_imei_tv));
		assertEquals("+86 13912345678", text(centre, R.id.info_mobile_tv));

		// Grade goes through an edit dialog and gender through a radio dialog; the confirm buttons
		// are fired with AppFlow.touchUp.
		centre.findViewById(R.id.info_grade_rl).performClick();
		((EditText) dialog().findViewById(R.id.myEdit)).setText("Year 2");
		AppFlow.touchUp(dialog().findViewById(R.id.sureBtn));
		centre.findViewById(R.id.info_gender_rl).performClick();
		((RadioButton) dialog().findViewById(R.id.setgender_boy_radio_btn)).setChecked(true);
		AppFlow.touchUp(dialog().findViewById(R.id.sure_btn));
		// Choosing the boy button shows the male label and is saved as gender 1, replacing the
		// cached 2.
		assertEquals(centre.getString(R.string.male), text(centre, R.id.info_gender_tv));

		// Nothing is sent while editing; the save happens when the back key finishes the screen,
		// so the test waits for finishing before reading the server.
		centre.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppFlow.waitUntil(centre::isFinishing);
		JsonObject profile = server.terminal(watch).profiles.get(terminal.userterminalid);
		assertEquals("Year 2", profile.get("grade").getAsString());
		assertEquals(1, profile.get("gender").getAsInt());
		// Unchanged height and mobile appear in the stored profile too, so the save sends the
		// whole profile, not only the edited fields.
		assertEquals(120, profile.get("height").getAsInt());
		assertEquals("13912345678", profile.get("mobile").getAsString());
	}

	@Test
	public void aNewWatchNumberWithItsCountryCodeIsSavedOnLeaving() throws Exception {
		loggedInAs(USER);
		TerminalSettingCenterActivity centre = openCentre();
		centre.findViewById(R.id.info_mobile_rl).performClick();
		Dialog phone = dialog();
		phone.findViewById(R.id.area_code_btn).performClick();
		// The area-code button only launches the country picker; its answer is delivered by hand
		// with the request and result codes the centre handles.
		Intent country = AppFlow.next(centre);
		assertEquals(ChooseCountryActivity.class.getName(), country.getComponent().getClassName());
		shadowOf(centre).callOnActivityResult(10000, 10001, new Intent().putExtra("number", "+44"));
		((EditText) phone.findViewById(R.id.phone_et)).setText("7700900123");
		phone.findViewById(R.id.sureBtn).performClick();
		// "+44" from the picker is shown as "+44 7700900123" but stored as areacode "44", so the
		// plus sign is dropped on saving.
		assertEquals("+44 7700900123", text(centre, R.id.info_mobile_tv));

		centre.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppFlow.waitUntil(centre::isFinishing);
		JsonObject profile = server.terminal(watch).profiles.get(terminal.userterminalid);
		assertEquals("7700900123", profile.get("mobile").getAsString());
		assertEquals("44", profile.get("areacode").getAsString());
	}

	@Test
	public void aNewAvatarIsCroppedAndUploaded() throws Exception {
		// Marks external storage as mounted before the avatar flow runs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		loggedInAs(USER);
		TerminalSettingCenterActivity centre = openCentre();
		centre.findViewById(R.id.setting_center_head_iv).performClick();
		AppFlow.touchUp(dialog().findViewById(R.id.button_album));
		assertEquals(Intent.ACTION_PICK, AppFlow.next(centre).getAction());

		// Writes a real 400x300 green PNG into the cache directory, so the crop screen has a file
		// it can decode.
		File picture = new File(centre.getCacheDir(), "picked.png");
		Bitmap source = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		source.eraseColor(Color.GREEN);
		FileOutputStream out = new FileOutputStream(picture);
		source.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The album result comes back with request code 1, and the centre answers by asking for a
		// crop of the same Uri.
		shadowOf(centre).callOnActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Intent crop = AppFlow.next(centre);
		assertEquals(Uri.fromFile(picture), crop.getData());
		CropImageActivity cropper = (CropImageActivity) AppFlow.follow(crop);
		cropper.findViewById(R.id.buttonDone).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());

		// The crop screen's own result intent is passed back with request code 3; the upload is
		// done when the server holds the avatar and the icon preference keyed by userterminalid
		// plus "icon" is written.
		shadowOf(centre).callOnActivityResult(3, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		AppFlow.waitUntil(() -> server.terminal(watch).avatars.get(terminal.userterminalid) != null);
		AppFlow.waitUntil(() -> ConfigPrefs.getString(centre, terminal.userterminalid + "icon", null) != null);
		assertTrue(GlobalState.terminalInfoChanged);
	}

	@Test
	public void theOwnerHandsTheAdminRoleToAnotherFollower() throws Exception {
		// OTHER binds the same IMEI before login, so the watch has two members and USER can hand
		// the role over.
		server.addUser(OTHER, "pw");
		server.bindWatch(OTHER, IMEI);
		loggedInAs(USER);
		TerminalSettingCenterActivity centre = openCentre();
		assertEquals(View.VISIBLE, centre.findViewById(R.id.qrcode_transfer_rl).getVisibility());
		// The followers list has to arrive before the hand-over row shows a list dialog, so the
		// loop keeps clicking until a showing dialog has a list view.
		server.awaitRequest("getuserterminallist", 20000);
		AppFlow.waitUntil(() -> {
			centre.findViewById(R.id.qrcode_transfer_rl).performClick();
			return dialog() != null && dialog().findViewById(R.id.dialog_listview) != null && dialog().isShowing();
		});
		pickFirstInList();
		// The hand-over request names OTHER, the follower chosen from the list.
		assertEquals(OTHER, server.awaitRequest("changeterminalowner", 20000).get("username").getAsString());
		// The row hides once the change succeeds, and the local watch-list entry drops to isowner
		// 0.
		AppFlow.waitUntil(() -> centre.findViewById(R.id.qrcode_transfer_rl).getVisibility() == View.GONE);
		assertTrue(isOwner(OTHER));
		assertEquals(0, GlobalState.terminalList.get(0).isowner);
	}

	@Test
	public void theOnlyFollowerDeletesTheWatchFromTheCentre() throws Exception {
		loggedInAs(USER);
		TerminalSettingCenterActivity centre = openCentre();
		// Deleting is only offered as plain removal when USER is the sole follower; the
		// confirmation text is the fixed prompt followed by the child's name and "?".
		AppFlow.settle(); // the list of followers has come
		centre.findViewById(R.id.qrcode_delete_rl).performClick();
		String msg = ((TextView) dialog().findViewById(R.id.dialog_msg_tv)).getText().toString();
		assertEquals(centre.getString(R.string.confirm_delete_watch) + "Mia?", msg);
		AppFlow.touchUp(dialog().findViewById(R.id.sureBtn));
		AppFlow.waitUntil(centre::isFinishing);
		assertNull(server.terminal(watch)); // the last follower left
		assertTrue(GlobalState.terminalListChanged);
	}

	/** The SMS switch still works when the watch's settings could not be fetched on opening. */
	@Test
	public void theSmsSwitchIsSavedAfterTheSettingsFailedToLoad() throws Exception {
		// With serviceEnabled false, the settings request made on opening comes back empty, as the
		// test's own comments say; the finally block restores true for later tests.
		loggedInAs(USER);
		GlobalState.serviceEnabled = false;
		try {
			TerminalSettingCenterActivity centre = AppFlow.start(TerminalSettingCenterActivity.class,
					withTerminal(TerminalSettingCenterActivity.class));
			AppFlow.settle(); // the settings came back empty
			GlobalState.serviceEnabled = true;
			centre.findViewById(R.id.qrcode_sms_cb).performClick();
			// Polls the server config until smsopen is 1, then lets pending work run and checks
			// that the box did not flip back.
			AppFlow.waitUntil(() -> server.config(watch).get("smsopen").getAsInt() == 1);
			AppFlow.settle();
			assertTrue(((CheckBox) centre.findViewById(R.id.qrcode_sms_cb)).isChecked());
		} finally {
			GlobalState.serviceEnabled = true;
		}
	}

	@Test
	public void theProfileCardSavesEditsAndOpensTheQrCodeAndService() throws Exception {
		loggedInAs(USER);
		// The card fills the IMEI once loaded, so the test waits for it before reading the name.
		PeopleInfoActivity card = AppFlow.start(PeopleInfoActivity.class, withTerminal(PeopleInfoActivity.class));
		AppFlow.waitUntil(() -> IMEI.equals(text(card, R.id.imei_textview)));
		assertEquals("Mia", text(card, R.id.peopleName_text));

		card.findViewById(R.id.personCodelayout).performClick();
		Intent qr = AppFlow.next(card);
		assertEquals(PersonQRCodeActivity.class.getName(), qr.getComponent().getClassName());
		assertEquals(IMEI, qr.getStringExtra("qrcode"));
		// The QR intent carries isowner 1 because USER owns the watch.
		assertEquals(1, qr.getIntExtra("isowner", -1));
		card.findViewById(R.id.serviceTolayout).performClick();
		assertEquals(ServiceRenewActivity.class.getName(), AppFlow.next(card).getComponent().getClassName());

		card.findViewById(R.id.gradelayout).performClick();
		((EditText) dialog().findViewById(R.id.myEdit)).setText("Year 3");
		AppFlow.touchUp(dialog().findViewById(R.id.sureBtn));
		// As in the centre, the edited grade is saved on back; the name and areacode "86" from the
		// cache go along with it.
		card.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppFlow.waitUntil(card::isFinishing);
		JsonObject profile = server.terminal(watch).profiles.get(terminal.userterminalid);
		assertEquals("Year 3", profile.get("grade").getAsString());
		assertEquals("Mia", profile.get("name").getAsString());
		assertEquals("86", profile.get("areacode").getAsString());
	}

	@Test
	public void theProfileCardUploadsAnAvatarFromTheAlbum() throws Exception {
		loggedInAs(USER);
		PeopleInfoActivity card = AppFlow.start(PeopleInfoActivity.class, withTerminal(PeopleInfoActivity.class));
		Bitmap small = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		Bundle extras = new Bundle();
		extras.putParcelable("data", small);
		// This result carries a Bitmap in the "data" extra rather than a Uri, and the card uploads
		// it without a crop step.
		shadowOf(card).callOnActivityResult(1, Activity.RESULT_OK, new Intent().putExtras(extras));
		AppFlow.waitUntil(() -> server.terminal(watch).avatars.get(terminal.userterminalid) != null);
		AppFlow.waitUntil(() -> ConfigPrefs.getString(card, terminal.userterminalid + "icon", null) != null);
	}

	@Test
	public void unfollowingAsOwnerHandsTheWatchOverThenLeaves() throws Exception {
		server.addUser(OTHER, "pw");
		server.bindWatch(OTHER, IMEI);
		loggedInAs(USER);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonQRCodeActivity.class);
		Bundle bd = new Bundle();
		bd.putString("qrcode", IMEI);
		bd.putString("terminalId", watch);
		bd.putString("terminalName", "Mia");
		// Owner flag 1 makes unfollowing ask for a successor before leaving.
		bd.putInt("isowner", 1);
		bd.putString("imei", IMEI);
		intent.putExtras(bd);
		PersonQRCodeActivity qr = AppFlow.start(PersonQRCodeActivity.class, intent);
		// The QR image is set as the view background.
		assertNotNull(qr.findViewById(R.id.person2dCodeImage).getBackground());
		AppFlow.settle(); // the list of followers has come
		qr.findViewById(R.id.cancelAttention_button).performClick();
		// Confirming the unfollow opens the followers list; picking OTHER hands the watch over,
		// then USER leaves.
		AppFlow.touchUp(dialog().findViewById(R.id.sureBtn));
		pickFirstInList();
		AppFlow.waitUntil(qr::isFinishing);
		// The screen finishes with result code 300, leaving OTHER as owner and the only member.
		assertEquals(300, shadowOf(qr).getResultCode());
		assertTrue(isOwner(OTHER));
		assertEquals(1, server.terminal(watch).members.size());
	}

	@Test
	public void theQrCodeScreensBackButtonCloses() {
		loggedInAs(USER);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonQRCodeActivity.class)
				.putExtra("qrcode", IMEI).putExtra("terminalId", watch).putExtra("isowner", 0);
		PersonQRCodeActivity qr = AppFlow.start(PersonQRCodeActivity.class, intent);
		qr.findViewById(R.id.title_bar_left_iv).performClick();
		assertTrue(qr.isFinishing());
		// Closing at once means no followers list was ever requested.
		assertNull(server.lastRequest("getuserterminallist"));
	}

	@Test
	public void theAdminClosesTheWatchToNewFollowersThenDeletesIt() throws Exception {
		loggedInAs(USER);
		// An empty watcher array is passed; with it the test expects the hand-over row to stay
		// hidden.
		Intent intent = withTerminal(NewTerminalSettingActivity2.class).putExtra("watcher", new String[0]);
		NewTerminalSettingActivity2 settings = AppFlow.start(NewTerminalSettingActivity2.class, intent);
		CheckBox allow = (CheckBox) settings.findViewById(R.id.sms_setting_cb);
		// The "allow new followers" box is checked once the settings load.
		AppFlow.waitUntil(allow::isChecked);
		assertEquals(View.GONE, settings.findViewById(R.id.change_owner_rl).getVisibility());

		// The click does not flip the box at once; it stays checked until the server accepts
		// confirmstate 0, then unchecks and the description changes.
		allow.performClick();
		assertTrue(allow.isChecked());
		assertEquals(0, server.awaitRequest("updateconfirmstate", 20000).get("confirmstate").getAsInt());
		AppFlow.waitUntil(() -> !allow.isChecked());
		assertEquals(settings.getString(R.string.not_permit), text(settings, R.id.cb_desc_tv));
		assertEquals(0, server.config(watch).get("confirmstate").getAsInt());

		// Deleting finishes with an "operation" extra of "finish" and, USER being the last
		// follower, removes the watch from the server.
		settings.findViewById(R.id.delete_terminal_rl).performClick();
		AppFlow.touchUp(dialog().findViewById(R.id.sureBtn));
		AppFlow.waitUntil(settings::isFinishing);
		assertEquals("finish", shadowOf(settings).getResultIntent().getStringExtra("operation"));
		assertNull(server.terminal(watch)); // the last follower left
	}
}
