/*
 * Drives the add-watch screens under Robolectric against a WatchServer started for each test,
 * using AppFlow to start activities, follow started intents and wait for background work. Each
 * test plays the user's taps and answers child screens with receiveResult. It then checks the
 * requests the server received, what its Store holds, the activity's result code, or the toast or
 * dialog shown. setUp resets AppFlow, creates the user and copies its key and id into GlobalState
 * before any screen starts; tearDown stops the server.
 */
package com.selravan.kidsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mining.app.zxing.camera.CameraManager;
import com.selravan.kidsys.activity.AddDeviceActivity;
import com.selravan.kidsys.activity.AddDeviceWithCidActivity;
import com.selravan.kidsys.activity.AddDeviceWithImeiActivity;
import com.selravan.kidsys.activity.ChooseCountryActivity;
import com.selravan.kidsys.activity.MipcaActivityCapture;
import com.selravan.kidsys.activity.MyMainActivity;
import com.selravan.kidsys.activity.SetBaseInfoActivity;
import com.selravan.kidsys.activity.SetWeightAndHeightActivity;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.login.LoginActivity;
import com.selravan.kidsys.extra.register.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.Store;
import standin.WatchServer;

/** Adding a watch: by IMEI, by CID, by either, the QR scan and the child's profile wizard. */
@RunWith(RobolectricTestRunner.class)
public class AddWatchTest {
	/**
	 * IMEI has 15 digits and CID has 16 letters and digits; scanning the CID on the IMEI screen is
	 * refused.
	 */
	private static final String USER = "13800000001";
	private static final String IMEI = "864212345678901";
	private static final String CID = "A1B2C3D4E5F60718";
	private WatchServer server;

	@Before
	public void setUp() {
		// Clears AppFlow's state from the previous test before a fresh server starts.
		AppFlow.reset();
		server = TestServer.start();
		server.addUser(USER, "secret");
		GlobalState.userKey = server.userKey(USER);
		GlobalState.userId = server.userId(USER);
		Application app = RuntimeEnvironment.getApplication();
		// Granted before any screen starts, as the QR tests open the capture screen.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// The add screens pulse their scan picture for ever; under the paused looper each
		// animation frame would ask for the next one at once, so frames are spaced out.
		com.nineoldandroids.animation.ValueAnimator.setFrameDelay(1000);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** What the profile wizard hands back. */
	private static Intent profile(String code) {
		// Given to the add screens as the wizard's result. The IMEI test expects this gender 0 to
		// be stored as 2 and relationship_2.png to land in the prefs.
		UserInfo info = new UserInfo();
		info.imei = code;
		info.nickName = "Mia";
		info.phoneNumber = "13912345678";
		info.relation = "Mom";
		info.picPath = "relationship_2.png";
		info.areaCode = "86";
		info.height = 120;
		info.weight = 25;
		info.gender = 0;
		return new Intent().putExtra("userinfo", info);
	}

	/** The watch's label: a QR picture made with zxing's writer. */
	private static Bitmap qrPicture(String text) throws Exception {
		// Encodes the text into a 300 x 300 matrix. Each set module becomes a black pixel and
		// every other one white, written row by row with stride 300.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		int[] pixels = new int[300 * 300];
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 300; x++) {
				pixels[y * 300 + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, 300, 0, 0, 300, 300);
		return bitmap;
	}

	/** Scans the given text on the add screen and answers it with the capture screen's result. */
	private static Intent scan(Activity add, String text) {
		// Returns the screen started after the capture result, or null when the add screen refuses
		// the code and starts nothing.
		add.findViewById(R.id.scan_qrcode_btn).performClick();
		Intent capture = AppFlow.next(add);
		assertEquals(MipcaActivityCapture.class.getName(), capture.getComponent().getClassName());
		shadowOf(add).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("result", text));
		return shadowOf(add).getNextStartedActivity();
	}

	@Test
	public void scanningTheWatchsQrCodeFillsTheImei() throws Exception {
		// silent ringer: no beep (opening raw/beep's descriptor needs java.io opened to Robolectric)
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
				.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		AddDeviceWithImeiActivity add = AppFlow.start(AddDeviceWithImeiActivity.class);
		add.findViewById(R.id.scan_qrcode_btn).performClick();
		Intent captureIntent = AppFlow.next(add);

		// The capture screen is built from the same intent the add screen started. surfaceCreated
		// is then called directly with the preview's holder, and CameraManager.takePicture is
		// given the IMEI's QR picture; the test waits until the capture screen finishes by itself.
		final MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, captureIntent).setup().get();
		capture.surfaceCreated(((SurfaceView) capture.findViewById(R.id.preview_view)).getHolder());
		CameraManager.takePicture(qrPicture(IMEI));
		AppFlow.waitUntil(capture::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		// The capture screen's own result intent is passed back, so the IMEI reaches the wizard
		// exactly as decoded.
		shadowOf(add).receiveResult(captureIntent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		Intent wizard = AppFlow.next(add);
		assertEquals(SetWeightAndHeightActivity.class.getName(), wizard.getComponent().getClassName());
		assertEquals(IMEI, wizard.getStringExtra("imei"));
	}

	@Test
	public void bindingByImeiAfterRegisteringSendsTheProfileAndOpensTheMainScreen() throws Exception {
		// With "products" set to "1", finishing registration (result 200 from the register screen)
		// is expected to open the IMEI add screen.
		ConfigPrefs.putString2(RuntimeEnvironment.getApplication(), "products", "1");
		LoginActivity login = AppFlow.start(LoginActivity.class);
		login.findViewById(R.id.rigister_tv).performClick();
		shadowOf(login).receiveResult(AppFlow.next(login), 200, null);
		Intent addIntent = AppFlow.next(login);
		assertEquals(AddDeviceWithImeiActivity.class.getName(), addIntent.getComponent().getClassName());
		Activity add = AppFlow.follow(addIntent);

		add.findViewById(R.id.input_qrcode_tv).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.myEdit)).setText(IMEI);
		AppFlow.touchUp(dialog.findViewById(R.id.sureBtn));
		Intent wizard = AppFlow.next(add);
		assertEquals(IMEI, wizard.getStringExtra("imei"));
		shadowOf(add).receiveResult(wizard, Activity.RESULT_OK, profile(IMEI));

		// The main screen starts only after the bind runs in the background, hence waitForNext.
		Intent main = AppFlow.waitForNext(add);
		assertEquals(MyMainActivity.class.getName(), main.getComponent().getClassName());
		JsonObject sent = server.lastRequest("addterminal");
		assertEquals(IMEI, sent.get("imei").getAsString());
		// An IMEI bind sends the code under imei with an empty cid.
		assertEquals("", sent.get("cid").getAsString());
		Store.Terminal watch = server.store().terminalByCode(IMEI);
		String userterminalid = server.userTerminalId(USER, watch.terminalid);
		JsonObject stored = watch.profiles.get(userterminalid);
		assertEquals("Mom", stored.get("relation").getAsString());
		assertEquals(120, stored.get("height").getAsInt());
		// The profile's gender 0 is expected to arrive at the server as 2.
		assertEquals(2, stored.get("gender").getAsInt());
		// The relation avatar is kept per user and watch under userId + terminalid + "header".
		assertEquals("relationship_2.png", ConfigPrefs.getString(add, GlobalState.userId + watch.terminalid + "header", null));
	}

	@Test
	public void bindingByCidFromTheMainScreenSetsTheOwnersDefaultsAndAnswers200() throws Exception {
		AddDeviceWithCidActivity add = AppFlow.start(AddDeviceWithCidActivity.class);
		Intent wizard = scan(add, CID);
		assertEquals(CID, wizard.getStringExtra("imei"));
		shadowOf(add).receiveResult(wizard, Activity.RESULT_OK, profile(CID));

		// From this screen the add screen finishes with result 200 instead of opening
		// MyMainActivity.
		AppFlow.waitUntil(add::isFinishing);
		assertEquals(200, shadowOf(add).getResultCode());
		assertEquals(CID, server.lastRequest("addterminal").get("cid").getAsString());
		// Waits up to 20000 for the profile update, which arrives as a request separate from
		// addterminal.
		assertNotNull(server.awaitRequest("updateuserterminainfo", 20000));
		Store.Terminal watch = server.store().terminalByCode(CID);
		// The binding user becomes owner (isowner 1). The waitUntil below then expects two silence
		// periods and one detach entry with week 127 on the watch.
		assertEquals(1, watch.member(server.store().userByName(USER)).isowner);
		AppFlow.waitUntil(() -> watch.silences.size() == 2 && watch.detaches.size() == 1);
		// the two periods are sent by separate tasks, so they may arrive in either order
		assertTrue(watch.silences.get(0).get("begintime").getAsString().equals("08:00")
				|| watch.silences.get(1).get("begintime").getAsString().equals("08:00"));
		assertEquals(127, watch.detaches.get(0).get("week").getAsInt());
	}

	@Test
	public void bindingEitherKindTakesTheNameFromTheBaseInfoForm() {
		AddDeviceActivity add = AppFlow.start(AddDeviceActivity.class);
		Intent form = scan(add, IMEI);
		// On the either-kind screen, a scan leads to SetBaseInfoActivity rather than the profile
		// wizard.
		assertEquals(SetBaseInfoActivity.class.getName(), form.getComponent().getClassName());
		Activity base = AppFlow.follow(form);
		((EditText) base.findViewById(R.id.base_info_name)).setText("Leo");
		((EditText) base.findViewById(R.id.base_info_phone)).setText("13900001111");
		base.findViewById(R.id.commit_btn).performClick();
		assertTrue(base.isFinishing());
		shadowOf(add).receiveResult(form, Activity.RESULT_OK, shadowOf(base).getResultIntent());

		AppFlow.waitUntil(add::isFinishing);
		assertEquals(200, shadowOf(add).getResultCode());
		JsonObject sent = server.lastRequest("addterminal");
		assertEquals(IMEI, sent.get("imei").getAsString());
		// The form's name and phone travel in the addterminal request as terminalname and mobile.
		assertEquals("Leo", sent.get("terminalname").getAsString());
		assertEquals("13900001111", sent.get("mobile").getAsString());
		assertNotNull(server.store().terminalByCode(IMEI));
	}

	@Test
	public void aTypedCidBindsOnTheEitherScreen() {
		AddDeviceActivity add = AppFlow.start(AddDeviceActivity.class);
		add.findViewById(R.id.input_cid_tv).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.myEdit)).setText(CID);
		AppFlow.touchUp(dialog.findViewById(R.id.sureBtn));
		Intent form = AppFlow.next(add);
		// The base-info form's answer is given directly, with code and name extras and no phone.
		shadowOf(add).receiveResult(form, Activity.RESULT_OK, new Intent().putExtra("imei", CID).putExtra("name", "Leo"));
		AppFlow.waitUntil(add::isFinishing);
		// A 16-character code goes out as cid.
		assertEquals(CID, server.lastRequest("addterminal").get("cid").getAsString());
	}

	@Test
	public void theProfileWizardReturnsTheChildsProfile() throws Exception {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), SetWeightAndHeightActivity.class).putExtra("imei", IMEI);
		SetWeightAndHeightActivity wizard = Robolectric.buildActivity(SetWeightAndHeightActivity.class, start).setup().get();
		wizard.findViewById(R.id.gender_boy_iv).performClick();
		// After the boy is picked, next is pressed three times with no input, so the height 140
		// checked below comes from the wizard itself.
		for (int step = 1; step < 4; step++) {
			Thread.sleep(510);
			wizard.findViewById(R.id.next_btn).performClick();
		}
		GridView relations = (GridView) wizard.findViewById(R.id.set_relation_gv);
		// Position 1 is the second relation. The test expects text Mom and asset
		// relationship_2.png, matching RelationAdapter's relationship_(i + 1) naming.
		relations.performItemClick(null, 1, 1);
		Thread.sleep(510);
		wizard.findViewById(R.id.next_btn).performClick();
		((EditText) wizard.findViewById(R.id.nick_name_et)).setText("Leo");
		((EditText) wizard.findViewById(R.id.phone_number_et)).setText("13900001111");
		wizard.findViewById(R.id.country_view).performClick();
		Intent country = AppFlow.next(wizard);
		assertEquals(ChooseCountryActivity.class.getName(), country.getComponent().getClassName());
		// The country screen answers "+44", and the wizard hands back "44" without the plus.
		shadowOf(wizard).receiveResult(country, 10001, new Intent().putExtra("number", "+44"));
		Thread.sleep(510);
		wizard.findViewById(R.id.next_btn).performClick();

		assertTrue(wizard.isFinishing());
		UserInfo info = (UserInfo) shadowOf(wizard).getResultIntent().getSerializableExtra("userinfo");
		assertEquals(IMEI, info.imei);
		// Choosing the boy image yields gender 1.
		assertEquals(1, info.gender);
		assertEquals("Mom", info.relation);
		assertEquals("relationship_2.png", info.picPath);
		assertEquals("44", info.areaCode);
		assertEquals(140, info.height);
		assertEquals("Leo", info.nickName);
	}

	@Test
	public void theWizardWantsACountry() {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), SetWeightAndHeightActivity.class).putExtra("imei", IMEI);
		SetWeightAndHeightActivity wizard = Robolectric.buildActivity(SetWeightAndHeightActivity.class, start).setup().get();
		((EditText) wizard.findViewById(R.id.nick_name_et)).setText("Leo");
		((EditText) wizard.findViewById(R.id.phone_number_et)).setText("13900001111");
		// Saving with a name and phone but no country chosen shows input_empty and keeps the
		// wizard open.
		wizard.findViewById(R.id.title_save_btn).performClick();
		AppFlow.waitForToast(wizard, R.string.input_empty);
		assertFalse(wizard.isFinishing());
	}

	@Test
	public void aScannedCodeThatIsNoImeiIsRefused() {
		AddDeviceWithImeiActivity add = AppFlow.start(AddDeviceWithImeiActivity.class);
		// A 16-character CID on the IMEI screen starts nothing and shows wid_format_error.
		assertNull(scan(add, CID));
		AppFlow.waitForToast(add, R.string.wid_format_error);
	}

	@Test
	public void aTypedImeiNeedsFifteenDigits() {
		AddDeviceWithImeiActivity add = AppFlow.start(AddDeviceWithImeiActivity.class);
		add.findViewById(R.id.input_qrcode_tv).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.myEdit)).setText("86421234567890");
		AppFlow.touchUp(dialog.findViewById(R.id.sureBtn));
		AppFlow.waitForToast(add, R.string.wid_format_error);
		assertTrue(dialog.isShowing());
		assertNull(shadowOf(add).getNextStartedActivity());
	}

	@Test
	public void aWatchAlreadyBoundIsReportedAndTheScreenLeft() {
		// The same user already holds this watch, so the bind ends with already_add_watch, result
		// 200 and no profile update.
		server.bindWatch(USER, IMEI);
		AddDeviceWithImeiActivity add = AppFlow.start(AddDeviceWithImeiActivity.class);
		shadowOf(add).receiveResult(scan(add, IMEI), Activity.RESULT_OK, profile(IMEI));
		AppFlow.waitForToast(add, R.string.already_add_watch);
		assertEquals(200, shadowOf(add).getResultCode());
		assertTrue(add.isFinishing());
		assertNull(server.lastRequest("updateuserterminainfo"));
	}

	@Test
	public void aWatchWhoseAdminMustAgreeNamesTheAdminsPhone() {
		server.addUser("13700000002", "pw");
		// Another user binds first and confirmstate 0 is set in the watch's config. The new user
		// is expected to see a prompt naming that user's phone and not to be added yet.
		String watch = server.bindWatch("13700000002", IMEI);
		server.config(watch).addProperty("confirmstate", 0);
		AddDeviceWithImeiActivity add = AppFlow.start(AddDeviceWithImeiActivity.class);
		shadowOf(add).receiveResult(scan(add, IMEI), Activity.RESULT_OK, profile(IMEI));
		AppFlow.waitUntil(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.dialog_msg_tv) != null);
		Dialog prompt = ShadowDialog.getLatestDialog();
		String text = ((TextView) prompt.findViewById(R.id.dialog_msg_tv)).getText().toString();
		assertTrue(text, text.contains("13700000002"));
		assertNull(server.store().terminalByCode(IMEI).member(server.store().userByName(USER)));
		AppFlow.touchUp(prompt.findViewById(R.id.sureBtn));
		assertEquals(200, shadowOf(add).getResultCode());
	}

	@Test
	public void aFullFamilyIsReported() {
		String watch = null;
		// Fills the family to FAMILY_LIMIT with distinct users, each with its index appended in
		// hex, e.g. i = 10 gives "1360000000a".
		for (int i = 0; i < Store.FAMILY_LIMIT; i++) {
			server.addUser("1360000000" + Integer.toHexString(i), "pw");
			watch = server.bindWatch("1360000000" + Integer.toHexString(i), IMEI);
		}
		AddDeviceWithImeiActivity add = AppFlow.start(AddDeviceWithImeiActivity.class);
		shadowOf(add).receiveResult(scan(add, IMEI), Activity.RESULT_OK, profile(IMEI));
		AppFlow.waitUntil(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.dialog_msg_tv) != null);
		assertEquals(add.getString(R.string.family_member_limit),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_msg_tv)).getText().toString());
		// The refused bind leaves the member count at the limit.
		assertEquals(Store.FAMILY_LIMIT, server.terminal(watch).members.size());
	}
}
