/*
 * Runs one location session over a TCP connection on its own thread. run() connects to
 * GlobalState's host and port, sends the hello message as a length-prefixed UTF-8 frame, and hands
 * the socket to a LocationTask. It then polls once a second until the LocationRequest2 is gone or
 * its tick() returns true, sending the heartbeat on every 25th pass. The request is held only
 * weakly. A failed connect reports error 1, and a failed write expires the request.
 */
package com.selravan.kidsys.extra;

import android.os.SystemClock;

import com.selravan.kidsys.extra.net.HeartParams;
import com.selravan.kidsys.extra.net.LocationResult;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Socket;

public class SocketClient implements Runnable {
	private String helloMessage;
	private WeakReference<LocationRequest2> listenerRef;
	private Socket socket;
	private String heartbeatMessage;

	public SocketClient(String helloMessage,
			WeakReference<LocationRequest2> listenerRef, HeartParams heartParams) {
		this.listenerRef = listenerRef;
		this.helloMessage = helloMessage;

		// The heartbeat text is taken once, at construction, from the given parameters.
		heartbeatMessage = heartParams.getParams();
	}

	private void notifyResult(int error, LocationResult result) {
		LocationRequest2 l = listenerRef.get();
		if (l != null) {
			l.onLocationResult(error, result);
		}
	}

	private void sendMessage(String message) {
		Logger.getGroupLogger().logInfo(message);
		
		try {
			DataOutputStream out = new DataOutputStream(
					socket.getOutputStream());

			byte[] data = message.getBytes("UTF-8");
			int length = data.length;
			// 4-byte big-endian length prefix followed by the payload
			byte[] lengthHeader = new byte[4];
			byte[] frame = new byte[length + lengthHeader.length];
			// i runs from 3 down to 0, so the most significant byte is written first. For a
			// 300-byte payload the header is 0, 0, 1, 44.
			for (int i = 3; i >= 0; i--) {
				lengthHeader[Math.abs(i - 3)] = (byte) (length >> 8 * i);
			}
			System.arraycopy(lengthHeader, 0, frame, 0, lengthHeader.length);
			System.arraycopy(data, 0, frame, lengthHeader.length, length);
			out.write(frame);
		} catch (IOException e) {
			LocationRequest2 l = listenerRef.get();
			if (l != null) {
				l.expire();
			}
		}
	}

	private boolean connect() {
		
		// Makes three attempts back to back with no delay, and returns false only after all three
		// fail.
		for (int i = 0; i < 3; i++) {
			try {
				socket = new Socket(GlobalState.serverHost,
						GlobalState.serverPort);
				socket.setKeepAlive(true);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	private void disconnect() {
		if (socket != null) {
			try {
				if (!socket.isClosed()) {
					socket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				socket = null;
			}
		}
	}

	private boolean isStopped() {
		LocationRequest2 l = listenerRef.get();
		return l == null || l.tick();
	}

	@Override
	public void run() {
		if (!connect()) {
			notifyResult(1, null);
			return;
		}
		sendMessage(helloMessage);

		NetworkHelper.execute(new LocationTask(socket, listenerRef));

		// i counts one-second sleeps, so i % 25 sends a heartbeat about every 25 seconds. The loop
		// also ends when the weak reference has been cleared.
		for (int i = 1; !isStopped(); i++) {
			SystemClock.sleep(1000);
			if (i % 25 == 0) {
				sendMessage(heartbeatMessage);
			}
		}

		LocationRequest2 l = listenerRef.get();
		if (l != null) {
			l.isPending = true;
		}
		disconnect();
	}
}
