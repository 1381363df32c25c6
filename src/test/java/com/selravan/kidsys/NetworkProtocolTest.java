/*
 * Exercises NetworkHelper and RequestSender against a local WatchServer: login through the handler
 * path, plain sendRequest calls whose answers go through getResultCode and parseResult, the
 * streamed live-locate request, and the file upload and download calls. setUp registers a user
 * whose password holds a double quote, binds one watch, and keeps its key, user id and terminal id
 * for the requests. Tests check both result codes and parsed objects, so they pin the answer
 * framing as well as the fields.
 */
package com.selravan.kidsys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.google.gson.reflect.TypeToken;
import com.selravan.kidsys.extra.LocationRequest2;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.RequestSender;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.net.LocationParams;
import com.selravan.kidsys.extra.net.LocationResult;
import com.selravan.kidsys.extra.net.LoginParams;
import com.selravan.kidsys.extra.net.LoginResult;
import com.selravan.kidsys.extra.net.Params;
import com.selravan.kidsys.extra.net.QueryWatcherListParams;
import com.selravan.kidsys.extra.net.QueryWatcherListResult;
import com.selravan.kidsys.extra.net.UpdateUserTerminalInfo2Params;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.WatchServer;

/** The protocol core (Params, framing, parseResult, streaming, file port) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkProtocolTest {
	private static final String USER = "13800000001";
	private static final String IMEI = "123456789012345";

	private WatchServer server;
	private Context context;
	private String userkey;
	private String userid;
	private String terminalid;

	@Before
	public void setUp() {
		server = TestServer.start();
		context = RuntimeEnvironment.getApplication();
		// A static field, set before any request is built, so every Params in these tests carries
		// it.
		Params.accountSystem = "kidsys";
		// The double quote in the password makes login check that request text is escaped.
		server.addUser(USER, "se\"cret");
		terminalid = server.bindWatch(USER, IMEI);
		userkey = server.userKey(USER);
		userid = server.userId(USER);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Sends through requestIfEnabled and waits for the ResultHandler's message. */
	private Message request(Params params) throws InterruptedException {
		// A one-element array, so the anonymous handler can store the message for the test thread.
		final Message[] got = new Message[1];
		ResultHandler handler = new ResultHandler() {
			@Override
			public void handleMessage(Message msg) {
				// Copied, because Android recycles a message once handleMessage returns.
				got[0] = Message.obtain(msg);
			}
		};
		NetworkHelper.requestIfEnabled(handler, params, context);
		// Each round idles the main looper so a posted message is delivered. The cap is 2000
		// rounds × 10 ms, about 20 s.
		for (int i = 0; i < 2000 && got[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertNotNull("no answer", got[0]);
		return got[0];
	}

	@Test
	public void loginRoundTrip() throws Exception {
		Message right = request(new LoginParams(USER, "se\"cret"));
		assertEquals(1002, right.what);
		assertEquals(0, NetworkHelper.getResultCode((String) right.obj));
		LoginResult login = NetworkHelper.parseResult(LoginResult.class, (String) right.obj);
		assertEquals(userkey, login.userkey);
		assertEquals(userid, login.userid);

		Message wrong = request(new LoginParams(USER, "secret"));
		// A wrong password still gets an answer, with result code 2.
		assertEquals(2, NetworkHelper.getResultCode((String) wrong.obj));
	}

	@Test
	public void userTextComesBackVerbatimThroughFramingAndParseResult() {
		// Quote, backslash, non-ASCII text and a newline must all survive the request framing and
		// JSON parsing unchanged.
		String relation = "Grand\"ma \\ 奶奶\n";
		String answer = NetworkHelper.sendRequest(context,
				new UpdateUserTerminalInfo2Params(userkey, terminalid, USER, relation, "555 01"));
		assertEquals(0, NetworkHelper.getResultCode(answer));

		answer = NetworkHelper.sendRequest(context, new QueryWatcherListParams(userkey, terminalid));
		List<QueryWatcherListResult> watchers = NetworkHelper.parseResult(
				new TypeToken<List<QueryWatcherListResult>>() {}.getType(), answer);
		assertEquals(relation, watchers.get(0).phone.phonename);
		assertEquals("555 01", watchers.get(0).phone.phonenumber);
	}

	@Test
	public void locationResultIsCutFromItsOneElementArray() {
		String none = NetworkHelper.sendRequest(context, new LocationParams(userkey, terminalid));
		assertEquals(0, NetworkHelper.getResultCode(none));
		// With no stored position, the answer still has code 0, but parseResult yields null.
		assertNull(NetworkHelper.parseResult(LocationResult.class, none));

		// The fix is given in degrees and comes back as an int times 1,000,000: 22.5 becomes
		// 22500000.
		server.addPosition(terminalid, 22.5, 114.0, "20261214083000", 80);
		String fix = NetworkHelper.sendRequest(context, new LocationParams(userkey, terminalid));
		LocationResult location = NetworkHelper.parseResult(LocationResult.class, fix);
		assertEquals(22500000, location.origilat);
		assertEquals("20261214083000", location.datetime);
		assertEquals(80, location.battery);

		// bad userkey: a non-zero code; text that is no JSON: 500
		String refused = NetworkHelper.sendRequest(context, new LocationParams("x", terminalid));
		assertEquals(3, NetworkHelper.getResultCode(refused));
		assertEquals(500, NetworkHelper.getResultCode("not json"));
	}

	private static class Recorder extends LocationRequest2 {
		/**
		 * Callbacks come from another thread while the test thread polls, hence the copy-on-write
		 * lists; codes and results stay index-aligned.
		 */
		final List<Integer> codes = new CopyOnWriteArrayList<Integer>();
		final List<LocationResult> results = new CopyOnWriteArrayList<LocationResult>();

		Recorder() {
			super("test");
		}

		/** Robolectric's SystemClock.sleep does not wait: the writer's one-second tick waits here. */
		@Override
		public synchronized boolean tick() {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller still sees it.
				Thread.currentThread().interrupt();
			}
			return super.tick();
		}

		@Override
		public void onLocationResult(int code, LocationResult result) {
			codes.add(code);
			results.add(result);
		}

		/**
		 * Polls about 20 s for the code, then fails listing every code received.
		 */
		void await(int code) throws InterruptedException {
			for (int i = 0; i < 2000 && !codes.contains(code); i++) {
				Thread.sleep(10);
			}
			if (!codes.contains(code)) fail("codes " + codes);
		}
	}

	@Test
	public void liveLocateStreamsAnInterimFixThenANewOne() throws Exception {
		server.addPosition(terminalid, 22.5, 114.0, "20261214083000", 80);
		Recorder request = new Recorder();
		RequestSender.sendLocationActive(request, userkey, userid, terminalid, context);
		request.await(200);
		// With a stored fix, the first callback is code 101 with that older fix; code 200 follows
		// with a fresh one.
		assertEquals(101, (int) request.codes.get(0));
		assertEquals("20261214083000", request.results.get(0).datetime);
		LocationResult fresh = request.results.get(request.codes.indexOf(200));
		assertEquals(22500000, fresh.origilat);
		// The fresh fix is the newest position the server holds for the watch.
		assertEquals(fresh.datetime, server.terminal(terminalid).latestPosition().get("datetime").getAsString());
		request.expire(); // its socket closes now rather than after ten ticks

		Recorder noFix = new Recorder();
		// With no positions at all, the stream answers 102 and a null result.
		server.terminal(terminalid).positions.clear();
		RequestSender.sendLocationActive(noFix, userkey, userid, terminalid, context);
		noFix.await(102);
		assertNull(noFix.results.get(0));
	}

	@Test
	public void avatarGoesUpAndComesBackOnTheFilePort() throws Exception {
		// The user-terminal id names the file on the file port.
		String utid = server.userTerminalId(USER, terminalid);
		File target = new File(context.getCacheDir(), "down.jpg");
		// Before any upload, downloading returns -1.
		assertEquals(-1, NetworkHelper.downloadFile(userkey, utid, target.getPath()));

		byte[] picture = new byte[700];
		// The (byte) cast wraps, so the 700 bytes run 0..255 repeatedly, e.g. picture[256] is 0.
		for (int i = 0; i < picture.length; i++) picture[i] = (byte) i;
		File source = new File(context.getCacheDir(), "up.jpg");
		FileOutputStream out = new FileOutputStream(source);
		out.write(picture);
		out.close();
		// Upload reports 100 and a successful download 101, and the bytes come back identical.
		assertEquals(100, NetworkHelper.uploadFile(userkey, utid, source.getPath()));

		assertEquals(101, NetworkHelper.downloadFile(userkey, utid, target.getPath()));
		assertArrayEquals(picture, Files.readAllBytes(target.toPath()));
	}
}
