package com.selravan.kidsys.parser;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.selravan.kidsys.db.CancelDao;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.Logger;
import com.selravan.kidsys.extra.NetworkHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

/**
 * Sends one hand-built JSON request (it already holds "cmd") framed like SocketRequestTask and
 * posts one Message to the handler: arg1 = the answer's code, or 497 when there is no network or
 * no answer. Kind "AlarmList" also puts the parsed alarms in obj when the code is 0; kind
 * "resultcode" gives only arg1. Replies are cached in the local cancel table (CancelDao).
 */
public class TerminalQueryTask extends AsyncTask<String, Void, String> {

	private Handler handler;
	private String kind;
	private Context context;

	public TerminalQueryTask(Handler handler, String kind, Context context) {
		this.handler = handler;
		this.kind = kind;
		this.context = context;
	}

	@Override
	protected String doInBackground(String... params) {
		// Null here makes onPostExecute send 497 without touching the cache.
		if (params[0] == null || !NetworkHelper.isNetworkAvailable(context)) {
			return null;
		}
		String response = null;
		try {
			Logger.getGroupLogger().logInfo(params[0]);
			Socket socket = new Socket(GlobalState.serverHost, GlobalState.serverPort);
			// A read that stalls for 15 s throws, which leaves response null for the cache step
			// below.
			socket.setSoTimeout(15000);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			byte[] payload = params[0].getBytes("UTF-8");
			int len = payload.length;
			byte[] data = new byte[len + 4];
			// Frame: a 4-byte big-endian length of the UTF-8 body, then the body. 300 bytes gives
			// 00 00 01 2C.
			data[0] = (byte) (len >> 24);
			data[1] = (byte) (len >> 16);
			data[2] = (byte) (len >> 8);
			data[3] = (byte) len;
			System.arraycopy(payload, 0, data, 4, len);
			out.write(data);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] header = new byte[4];
			in.readFully(header);
			// Masking with 0xff stops each byte sign-extending. A length with the top bit set
			// turns negative; allocating it throws, and the catch treats that as no answer.
			int expected = (header[0] & 0xff) << 24 | (header[1] & 0xff) << 16
					| (header[2] & 0xff) << 8 | (header[3] & 0xff);
			byte[] body = new byte[expected];
			in.readFully(body);
			response = new String(body, "UTF-8");
			Logger.getGroupLogger().logInfo(response);
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Replies are kept per request and kind; an unanswered alarm list shows the last one.
		CancelDao cache = CancelDao.getInstance(context);
		if (response != null) {
			cache.saveResult(params[0], kind, response);
		} else if ("AlarmList".equals(kind)) {
			// Only alarm lists read the cache back. Other kinds with no answer give 497.
			response = cache.getResult(params[0], kind);
		}
		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		Message msg = Message.obtain();
		if (result == null) {
			msg.arg1 = 497;
		} else {
			JsonParser parser = new JsonParser();
			msg.arg1 = parser.parseResultCode(result);
			if (msg.arg1 == 0 && "AlarmList".equals(kind)) {
				msg.obj = parser.parseAlarms(result);
			}
		}
		handler.sendMessage(msg);
	}
}
