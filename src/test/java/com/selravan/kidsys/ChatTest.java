/*
 * Drives the chat screen for one bound watch through recording, receiving, playing, paging and
 * clearing messages, and checks both the chat table in the push database and the WatchServer's
 * stored files. The Microphone shadow makes every recording a file holding VOICE, so uploads and
 * downloads can be compared byte for byte. setUp clears singletons left by earlier tests,
 * registers the content provider, logs the owner in and grants storage and audio permissions.
 * Server news is pulled by starting MainService by hand (syncNews), the way a push would, and the
 * tests then wait for rows whose status is 2.
 */
package com.selravan.kidsys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.selravan.kidsys.activity.ChatActivity;
import com.selravan.kidsys.activity.ChatImageMessageDetail;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.chat.ChoiceDialog;
import com.selravan.kidsys.extra.net.TerminalListResult;
import com.selravan.kidsys.extra.push.MainService;
import com.selravan.kidsys.extra.push.MyContentProvider;
import com.selravan.kidsys.extra.push.PushDbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.WatchServer;

/** Voice and photo chat with the selected watch (ChatActivity hosting ChatController). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatTest.Microphone.class)
public class ChatTest {
	/**
	 * The owner's account name and the IMEI the watch is bound with.
	 */
	static final String OWNER = "13800000001", IMEI = "860000000000001";
	/**
	 * Written by the Microphone shadow and expected verbatim on the server after an upload, and on
	 * disk after a download.
	 */
	static final byte[] VOICE = "#!AMR\n-voice-bytes-".getBytes();

	/** The microphone: MediaRecorder writes a few AMR bytes to its output file when it starts. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		@Implementation
		@Override
		protected void start() {
			// The recorder's own start runs first, then the output file it was given gets the
			// fixed bytes; a write failure fails the test.
			super.start();
			try {
				FileOutputStream out = new FileOutputStream(getOutputPath());
				out.write(VOICE);
				out.close();
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}
	}

	private WatchServer server;
	private String terminalId;
	private TerminalListResult terminal;

	@Before
	public void setUp() throws Exception {
		AppFlow.reset();
		// The helper caches a database bound to an earlier test's application, so it is dropped
		// before this test's provider is set up.
		Field db = PushDbHelper.class.getDeclaredField("instance"); // singleton of an earlier test's app
		db.setAccessible(true);
		db.set(null, null);
		// A static counter on MainService that would otherwise keep its value from an earlier
		// test.
		Field pending = MainService.class.getDeclaredField("pendingRequests");
		pending.setAccessible(true);
		pending.setInt(null, 0);
		// Registers the provider under its authority so inserts to MyContentProvider.CHAT_URI and
		// the app's queries reach this test's database.
		Robolectric.setupContentProvider(MyContentProvider.class, "push.com.selravan.kidsys.myrope");
		server = TestServer.start();
		server.addUser(OWNER, "secret");
		terminalId = server.bindWatch(OWNER, IMEI);
		// Returns the terminal record that open() hands to ChatActivity.
		terminal = FamilyTest.logIn(server, OWNER, terminalId, 1);
		// The user's key and id are also written to preferences, where code outside GlobalState
		// may read them.
		ConfigPrefs.putString2(RuntimeEnvironment.getApplication(), "userkey", GlobalState.userKey);
		ConfigPrefs.putString2(RuntimeEnvironment.getApplication(), "userid", GlobalState.userId);
		// Mounted storage and granted permissions keep the recorder and file writes from being
		// refused.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private ChatActivity open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
		intent.putExtra("terminalid", terminalId);
		intent.putExtra("terminal", terminal);
		return AppFlow.start(ChatActivity.class, intent);
	}

	/** What the push receiver does when a payload arrives: the service fetches the news. */
	private static void syncNews() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainService.class);
		intent.putExtra("type", 1044);
		// Runs onStartCommand synchronously on the test thread with flags 0 and start id 1.
		Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
	}

	/**
	 * Column indexes used by doneRow: 0 _id, 1 fromid, 2 content, 3 status, 4 isread, 5 type, 6
	 * duration.
	 */
	private static Cursor rows() {
		return PushDbHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("select _id, fromid, content, status, isread, type, duration from chat order by _id", null);
	}

	private static int rowCount() {
		Cursor c = rows();
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Column of the first row whose fromid is that id and whose status is 2, or null. */
	private static String doneRow(String fromId, int column) {
		Cursor c = rows();
		try {
			while (c.moveToNext()) {
				if (fromId.equals(c.getString(1)) && c.getInt(3) == 2) {
					return c.getString(column);
				}
			}
			return null;
		} finally {
			c.close();
		}
	}

	private static void touch(View v, int action, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0));
	}

	/** Lets ms pass on the main looper and on the wall clock (the recorder times presses by the latter). */
	private static void idle(long ms) {
		// Steps of 100 ms, so ms is rounded up: idle(700) sleeps and advances seven times.
		// Sleeping matters because the recorder measures press length by the wall clock.
		for (long t = 0; t < ms; t += 100) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	private static ListView list(ChatActivity chat) {
		return (ListView) chat.findViewById(R.id.listview);
	}

	private static int messageCount(ChatActivity chat) {
		ListAdapter a = list(chat).getAdapter();
		// The adapter count includes the list's header views, which are not messages.
		return a.getCount() - list(chat).getHeaderViewsCount();
	}

	private static View row(ChatActivity chat, int i) {
		ListView l = list(chat);
		// Builds a fresh row view (no convertView) at the message's position after the headers, so
		// it reflects the current data.
		return l.getAdapter().getView(i + l.getHeaderViewsCount(), null, l);
	}

	/**
	 * Own sent messages with times 0, 1000, 2000 ms and so on, status 2 so doneRow counts them,
	 * already read, 3 s long. Their content paths point at files that do not exist.
	 */
	private void insertOwnRows(int n) {
		for (int i = 0; i < n; i++) {
			ContentValues v = new ContentValues();
			v.put("fromid", GlobalState.userId);
			v.put("toid", terminalId);
			v.put("time", 1000L * i);
			v.put("content", "/nowhere/" + i);
			v.put("status", 2);
			v.put("isread", 1);
			v.put("duration", 3);
			v.put("type", 0);
			RuntimeEnvironment.getApplication().getContentResolver().insert(MyContentProvider.CHAT_URI, v);
		}
	}

	@Test
	public void aRecordingIsStoredAndUploadedToTheWatch() {
		ChatActivity chat = open();
		View button = chat.findViewById(R.id.recorder_btn);
		touch(button, MotionEvent.ACTION_DOWN, 10);
		// A two-second press, longer than the one-second minimum.
		idle(2000);
		touch(button, MotionEvent.ACTION_UP, 10);
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return doneRow(GlobalState.userId, 0) != null;
			}
		});
		// The server writes its store from its own threads, so reads lock it.
		synchronized (server.store()) {
			assertTrue(server.store().chatFiles.values().stream().anyMatch(b -> java.util.Arrays.equals(VOICE, b)));
		}
		syncNews(); // the sender's news: its own voice does not come back
		AppFlow.settle();
		assertEquals(1, messageCount(chat));
	}

	@Test
	public void aVoiceFromTheWatchIsDownloadedAndPlayed() {
		synchronized (server.store()) {
			server.store().chatFiles.put("v1", VOICE);
			JsonObject e = new JsonObject();
			e.addProperty("msgid", "v1");
			e.addProperty("category", 0);
			e.addProperty("time", System.currentTimeMillis());
			// Queues one voice message from the watch under msgid v1, whose bytes are stored as a
			// chat file.
			server.store().queue(server.store().userByName(OWNER), terminalId).voice.add(e);
		}
		final ChatActivity chat = open();
		syncNews();
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return doneRow(terminalId, 0) != null && messageCount(chat) == 1;
			}
		});
		// Column 2 of a done row is the local file path of the downloaded clip.
		String path = doneRow(terminalId, 2);
		assertArrayEquals(VOICE, readFile(path));
		// Gives the shadow player a 3000 ms clip at that path so playback can start.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
		View view = row(chat, 0);
		// The red point marks a voice not yet heard; after the click the play icon animates and
		// column 4 (isread) turns to 1.
		assertEquals(View.VISIBLE, view.findViewById(R.id.chat_item_red_point).getVisibility());
		view.findViewById(R.id.chat_item_content_tv).performClick();
		assertTrue(view.findViewById(R.id.chat_playstate_iv).getBackground() instanceof AnimationDrawable);
		assertEquals("1", doneRow(terminalId, 4)); // heard
	}

	@Test
	public void theWatchTakesAPictureThatOpensFullScreen() {
		final ChatActivity chat = open();
		// The capture button becomes visible only after the screen has loaded, so the test waits
		// for it.
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return chat.findViewById(R.id.wcapture_lb).getVisibility() == View.VISIBLE;
			}
		});
		chat.findViewById(R.id.wcapture_lb).performClick();
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The click asks the server to have the watch take a picture, which lands in the
				// owner's image queue.
				synchronized (server.store()) { // the watch's picture is waiting
					return server.store().queue(server.store().userByName(OWNER), terminalId).img.size() == 1;
				}
			}
		});
		syncNews();
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return doneRow(terminalId, 0) != null && messageCount(chat) == 1;
			}
		});
		View view = row(chat, 0);
		ImageView thumb = (ImageView) view.findViewById(R.id.chat_img_msg_iv);
		assertEquals(View.VISIBLE, thumb.getVisibility());
		thumb.performClick();
		Intent detail = AppFlow.next(chat);
		assertEquals(ChatImageMessageDetail.class.getName(), detail.getComponent().getClassName());
		// The detail screen gets the same path the chat row stores in column 2.
		assertEquals(doneRow(terminalId, 2), detail.getStringExtra("imagePath"));
		ChatImageMessageDetail screen = (ChatImageMessageDetail) AppFlow.follow(detail);
		// Tapping the full-screen image closes it.
		screen.findViewById(R.id.chat_image_detail_iv).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aPressShorterThanASecondIsTooShortAndDropped() {
		ChatActivity chat = open();
		View button = chat.findViewById(R.id.recorder_btn);
		touch(button, MotionEvent.ACTION_DOWN, 10);
		// 700 ms is under one second, so release shows the too-short hint.
		idle(700);
		touch(button, MotionEvent.ACTION_UP, 10);
		assertEquals(chat.getString(R.string.duration_less),
				((TextView) chat.findViewById(R.id.recorder_hint_desc_tv)).getText().toString());
		// Extra time lets any delayed saving run before the table is checked as empty.
		idle(1000);
		assertEquals(0, rowCount());
	}

	@Test
	public void slidingUpAndReleasingCancelsTheRecording() {
		ChatActivity chat = open();
		View button = chat.findViewById(R.id.recorder_btn);
		touch(button, MotionEvent.ACTION_DOWN, 10);
		idle(2000);
		// Moves the finger 200 dp above the button's top, far enough to switch the hint to
		// release-to-cancel.
		touch(button, MotionEvent.ACTION_MOVE, -200 * chat.getResources().getDisplayMetrics().density);
		assertEquals(chat.getString(R.string.release_to_cancel),
				((TextView) chat.findViewById(R.id.recorder_hint_desc_tv)).getText().toString());
		touch(button, MotionEvent.ACTION_UP, -200 * chat.getResources().getDisplayMetrics().density);
		idle(1000);
		assertEquals(0, rowCount());
	}

	@Test
	public void pullingDownLoadsOlderMessages() {
		// 15 rows, but the screen first shows only the newest 10.
		insertOwnRows(15);
		ChatActivity chat = open();
		assertEquals(10, messageCount(chat));
		ListView l = list(chat);
		// Pulling down only loads more when the list sits at its first item.
		l.setSelectionFromTop(0, 0); // scrolled up to the oldest one shown
		idle(100);
		// A drag from y 5 to y 300 and release, followed by time for the older five to load.
		touch(l, MotionEvent.ACTION_DOWN, 5);
		touch(l, MotionEvent.ACTION_MOVE, 100);
		touch(l, MotionEvent.ACTION_MOVE, 300);
		touch(l, MotionEvent.ACTION_UP, 300);
		idle(1500);
		assertEquals(15, messageCount(chat));
	}

	/** A voice that fails to play still opens the long-press menu (speaker mode, delete). */
	@Test
	public void aClipThatCannotPlayStillOpensTheMenu() {
		// Its content path does not exist, so the player cannot load it.
		insertOwnRows(1); // its file is missing: the player cannot load it
		ChatActivity chat = open();
		View content = row(chat, 0).findViewById(R.id.chat_item_content_tv);
		content.performClick();
		assertTrue(content.performLongClick());
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu instanceof ChoiceDialog && menu.isShowing());
	}

	@Test
	public void clearingTheConversationDeletesItsMessages() {
		insertOwnRows(3);
		ChatActivity chat = open();
		assertEquals(3, messageCount(chat));
		// The title bar's right icon asks for confirmation; releasing on the sure button clears
		// both the table and the list.
		chat.findViewById(R.id.title_bar_right_iv).performClick();
		AppFlow.touchUp(ShadowDialog.getLatestDialog().findViewById(R.id.sureBtn));
		assertEquals(0, rowCount());
		assertEquals(0, messageCount(chat));
	}

	/**
	 * Any read error fails the test.
	 */
	private static byte[] readFile(String path) {
		try {
			return java.nio.file.Files.readAllBytes(new java.io.File(path).toPath());
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
