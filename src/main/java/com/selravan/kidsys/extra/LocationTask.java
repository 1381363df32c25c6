/*
 * Reads location progress for a LocationRequest2 from an open socket. The request is held only
 * weakly, so this task does not keep it alive. run reads length-prefixed JSON frames in turn
 * through readResponse and turns each frame's state into a status for the request. It stops on a
 * final state, a failed or ended stream, or a request that is gone or has no ticks left.
 */
package com.selravan.kidsys.extra;

import com.selravan.kidsys.extra.net.LocationActiveResult;
import com.selravan.kidsys.extra.net.LocationResult;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Socket;

public class LocationTask implements Runnable {
	private Gson gson;
	private Socket socket;
	private WeakReference<LocationRequest2> callbackRef;
	
	public LocationTask (Socket socket, WeakReference<LocationRequest2> callbackRef) {
		this.socket=socket;
		this.callbackRef = callbackRef;
	}
	
	/**
	 * Reads one frame: a four-byte big-endian length, then that many bytes decoded as UTF-8. For
	 * example, a header of 00 00 00 1A means 26 bytes follow. Returns null on an IOException.
	 */
	private String readResponse()  {
		String response=null;
		try {
			DataInputStream dis=new DataInputStream(socket.getInputStream());
			byte[] readBuff = new byte[1024 * 100];
			byte[] headBuff=new byte[4];
			ByteArrayOutputStream sb=new ByteArrayOutputStream();
			dis.read(headBuff);
			int readLen = 0;
			int len=(headBuff[0]&0xff) << 24 | ( (headBuff[1]&0xff) << 16 ) 
				      | ( (headBuff[2]&0xff) << 8)  |  (headBuff[3]&0xff);
			while (readLen < len) {
				// Asks for no more than the bytes still owed, so the next frame stays in the
				// stream.
				int n = dis.read(readBuff, 0, Math.min(readBuff.length, len - readLen));
				if (n == -1) {
					break;
				}
				readLen+=n;
				sb.write(readBuff, 0, n);
				if (readLen==len){
					break;
				}
			}
			response=new String(sb.toByteArray(), "UTF-8");
		} catch (IOException e) {
		}
		Logger.getGroupLogger().logInfo(response);
		return response;
	}	
	
	private void notifyCallback(int status, LocationResult result,boolean expire) {
		LocationRequest2 request = callbackRef.get();
		if (request != null) {
			if (expire) {
				// The request is already expired by the time it handles this result.
				request.expire();
			}
			request.onLocationResult(status, result);
		}
	}

	@Override
	public void run() {
		gson= new Gson();
		while (true) {
			if (callbackRef.get() == null || callbackRef.get().getRemainingTicks() <= 0) {
				break;
			}
			String jsonResult = readResponse();
			// a stream closed by the server reads as "" (no exception): same as a read error
			if (jsonResult == null || jsonResult.isEmpty()) {
				LocationRequest2 request = callbackRef.get();
				if (request != null) {
					if (request.isPending) {
						request.onLocationResult(2, null);
					} else {
						request.onLocationResult(1, null);
					}
					request.expire();
				}
				break;
			}
			LocationActiveResult result = gson.fromJson(jsonResult, LocationActiveResult.class);
			// A frame with a non-zero code is skipped and the next one is read.
			if (result.code != 0) {
				continue;
			}
			switch (result.result.state) {
			case 0:
			case 1:
				notifyCallback(200, result.result.content,false);
				break;
			case 2:
				notifyCallback(101, result.result.content,false);
				// State 2 is an interim report: keep listening instead of reaching the final
				// break.
				continue;
			case 3:
			case 4:
			case 5:
				notifyCallback(102, null,true);
				break;
			default:
				continue;
			}
			// Reached only from states 0, 1 and 3 to 5, which end the task.
			break;
		}
	}
}
