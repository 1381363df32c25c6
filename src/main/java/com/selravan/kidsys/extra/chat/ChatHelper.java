/*
 * Stores and reads chat messages in the local chat table, and moves voice and image files to and
 * from the server over a raw socket. Queries match a conversation in both directions, so A to B
 * and B to A rows come back together, and they return lists oldest first. Updates and deletes of
 * single rows key on the _id held in messageId. uploadVoice and downloadVoice pass a task to
 * NetworkHelper; the task does the socket exchange, sets status to 2 on success or 1 on failure,
 * and posts the same ChatMessage object to the caller's Handler with what 1 for upload or 2 for
 * download.
 */
package com.selravan.kidsys.extra.chat;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.Logger;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.StoragePaths;
import com.selravan.kidsys.extra.push.MyContentProvider;
import com.selravan.kidsys.extra.push.PushDbHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

public class ChatHelper {
	/**
	 * Counts unread rows in either direction between the two ids; returns 0 when any argument is
	 * null.
	 */
	public static int countUnread(Context context, String fromid, String toid) {
		int count = 0;
		if (context != null && fromid != null && toid != null) {
			SQLiteDatabase db = PushDbHelper.getInstance(context)
					.getWritableDatabase();
			Cursor cursor = db
					.rawQuery(
							"select _id from chat where isread = 0  and ((fromid = ? and toid = ?) or (fromid = ? and toid = ?))",
							new String[] { fromid, toid, toid, fromid });
			if (cursor != null) {
				count = cursor.getCount();
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * Returns the clip length in whole seconds, rounded up: 2300 ms gives 3. If the player cannot
	 * open or prepare the path, the 1000 ms default is kept, so the result is 1.
	 */
	public static int getVoiceDuration(String content) {
		int duration = 1000;
		try {
			MediaPlayer mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(content);
			mediaPlayer.prepare();
			duration = mediaPlayer.getDuration();
			mediaPlayer.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (int) Math.ceil(duration / 1000.0);
	}

	
	/**
	 * Pages backwards from the newest message: start is the offset and max the page size, so start
	 * 20 and max 20 gives the 21st to 40th newest. Rows arrive newest first, and each is inserted
	 * at index 0, so the list ends up oldest first.
	 */
	public static ArrayList<ChatMessage> queryMessages(String userid, String terminalid, int max, int start, Context context) {
		ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
		if (userid != null && terminalid != null) {
			SQLiteDatabase db = PushDbHelper.getInstance(context)
					.getWritableDatabase();
			Cursor cursor = db
					.rawQuery(
							"select * from chat where (fromid = ? and toid = ?) or (fromid = ? and toid = ?) order by _id desc limit "+start+","+max+"",
							new String[] { userid, terminalid, terminalid, userid });

			if (cursor != null) {
				while (cursor.moveToNext()) {
					ChatMessage message = new ChatMessage();
					// Column indexes assume the table order _id, fromid, toid, time, content,
					// status, isread, duration, type.
					message.messageId = cursor.getString(0);
					message.fromId = cursor.getString(1);
					message.toId = cursor.getString(2);
					message.timestamp = cursor.getLong(3);
					message.content = cursor.getString(4);
					message.status = cursor.getInt(5);
					message.isRead = cursor.getInt(6);
					message.duration = cursor.getInt(7);
					message.type = cursor.getInt(8);
					messages.add(0, message);
				}
				cursor.close();
			}
		}
		return messages;
	}

	/**
	 * Returns every message in the conversation with an _id greater than id. It uses the same
	 * descending read and front insertion as queryMessages, so the result is in ascending _id
	 * order.
	 */
	public static ArrayList<ChatMessage> queryMessagesAfter(String userid, String terminalid, String id, Context context) {
		ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
		if (userid != null && terminalid != null) {
			SQLiteDatabase db = PushDbHelper.getInstance(context)
					.getWritableDatabase();
			Cursor cursor = db
					.query("chat",
							null,
							"_id > ? and ((fromid = ? and toid = ?) or (fromid = ? and toid = ?))",
							new String[] { id, userid, terminalid, terminalid, userid }, null, null,"_id desc",null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					ChatMessage message = new ChatMessage();
					message.messageId = cursor.getString(0);
					message.fromId = cursor.getString(1);
					message.toId = cursor.getString(2);
					message.timestamp = cursor.getLong(3);
					message.content = cursor.getString(4);
					message.status = cursor.getInt(5);
					message.isRead = cursor.getInt(6);
					message.duration = cursor.getInt(7);
					message.type = cursor.getInt(8);
					messages.add(0, message);
				}
				cursor.close();
			}
		}
		return messages;
	}

	/**
	 * Writes through the content provider, not the database directly; duration and _id are not set
	 * here, so duration keeps its column default and _id is assigned on insert.
	 */
	public static void insertMessage(ChatMessage message,
			ContentResolver resolver) {
		ContentValues values = new ContentValues();
		values.put("fromid", message.fromId);
		values.put("toid", message.toId);
		values.put("time", message.timestamp);
		values.put("content", message.content);
		values.put("status", message.status);
		values.put("isread", message.isRead);
		values.put("type", message.type);
		resolver.insert(MyContentProvider.CHAT_URI, values);
	}

	/**
	 * Stores the result of an upload or download (status and duration) on the row whose _id is
	 * message.messageId.
	 */
	public static void updateStatus(ChatMessage message, Context context) {
		ContentValues values = new ContentValues();
		values.put("status", message.status);
		values.put("duration", message.duration);
		SQLiteDatabase db = PushDbHelper.getInstance(context)
				.getWritableDatabase();
		db.update("chat", values, "_id = ?", new String[] { message.messageId });
	}

	public static void uploadVoice(ChatMessage message, Handler handler) {
		NetworkHelper.execute(new VoiceUploadTask(message, handler
				.obtainMessage()));
	}

	/**
	 * Sets isread to 1 on the single row with this _id; an unknown id updates nothing.
	 */
	public static void markRead(String id, Context context) {
		ContentValues values = new ContentValues();
		values.put("isread", 1);
		SQLiteDatabase db = PushDbHelper.getInstance(context)
				.getWritableDatabase();
		db.update("chat", values, "_id = ?", new String[] { id });
	}

	/**
	 * Removes the row, then tries to delete the file at the content path. Any exception from the
	 * file step, including a null path, is ignored, so the row is gone even if the file remains.
	 */
	public static void deleteMessage(String content, String id, Context context) {
		SQLiteDatabase db = PushDbHelper.getInstance(context)
				.getWritableDatabase();
		db.delete("chat", "_id = ?", new String[] { id });
		try {
			new File(content).delete();
		} catch (Exception e) {
		}

	}

	/**
	 * Like updateStatus, but also saves content, which after a download holds the local file path
	 * in place of the server message id.
	 */
	public static void updateMessageContent(ChatMessage message, Context context) {
		ContentValues values = new ContentValues();
		values.put("status", message.status);
		values.put("duration", message.duration);
		values.put("content", message.content);
		SQLiteDatabase db = PushDbHelper.getInstance(context)
				.getWritableDatabase();
		db.update("chat", values, "_id = ?", new String[] { message.messageId });
	}

	/**
	 * message.content must hold the server's message id here, because the task sends it as msgid.
	 */
	public static void downloadVoice(ChatMessage message, Handler handler) {
		Logger.getInstance().logInfo("getVoice:" + message.content);
		NetworkHelper.execute(new VoiceDownloadTask(message, handler
				.obtainMessage()));
	}
	
	/**
	 * Deletes all rows between the two ids in both directions; no media files are removed.
	 */
	public static void deleteConversation(String userid, String terminalid,Context context) {
		SQLiteDatabase db = PushDbHelper.getInstance(context)
				.getWritableDatabase();
		db.delete(
				"chat",
				"((fromid = ? and toid = ?) or (fromid = ? and toid = ?))",
				new String[] { userid, terminalid, terminalid, userid });
	}

	/**
	 * Fetches one voice or image file by message id, saves it under a random UUID name, and
	 * reports back through replyMessage.
	 */
	static class VoiceDownloadTask implements Runnable {
		private ChatMessage message;
		private Message replyMessage;
		private String serverHost;
		private byte fileType;
		private byte replyType;

		public VoiceDownloadTask(ChatMessage message, Message replyMessage) {
			this.message = message;
			this.replyMessage = replyMessage;
			// The host is read once, when the task is built, so a later change to
			// GlobalState.serverHost does not affect a task already queued.
			serverHost = GlobalState.serverHost;
			// type 3 messages carry an image, everything else a voice clip
			if (message.type == 3) {
				fileType = 6;
				replyType = 7;
			} else {
				fileType = 3;
				replyType = 5;
			}

		}

		private void download() {
			Socket socket = null;
			try {
				socket = new Socket(serverHost, 11647);
				socket.setSoTimeout(15 * 1000);
				String fieldData = new JSONObject().put("userkey",
						GlobalState.userKey)
						.put("userid", GlobalState.userId)
						.put("msgid", message.content)
						.toString();
				byte[] fieldBytes = fieldData.getBytes();
				// The body is one type byte followed by the JSON, hence the +1; a 40-byte JSON
				// gives bodyLength 41.
				int bodyLength = fieldBytes.length + 1;
				int headLength = 4;
				byte[] headBytes = new byte[headLength];// 包头，4个字节
				// Writes bodyLength big-endian: i = 3 puts the top byte at index 0 and i = 0 puts
				// the low byte at index 3, so 41 becomes 00 00 00 29.
				for (int i = headLength - 1; i >= 0; i--) {
					headBytes[Math.abs(i - headLength + 1)] = (byte) (bodyLength
							>> (i * 8));
				}
				int contentLength = headLength + bodyLength;
				// 整个数据包大小
				byte[] datas = new byte[contentLength];
				System.arraycopy(headBytes, 0, datas, 0, headLength);
				datas[4] = fileType;
				System.arraycopy(fieldBytes, 0, datas, 5, fieldBytes.length);
				DataOutputStream dos = new DataOutputStream(
						socket.getOutputStream());
				dos.write(datas);
				byte[] resultBuff = new byte[5];
				DataInputStream is = new DataInputStream(
						socket.getInputStream());
				is.read(resultBuff);
				// The reply header uses the same layout: four length bytes, then a type byte that
				// must echo fileType for the body to be read.
				if (resultBuff[4] == fileType) {
					// The length covers the type byte already read, so 1 is subtracted to get the
					// file size; a header value of 0 gives -1 and is rejected below.
					int replyBodyLength = ((resultBuff[0] & 0xff) << 24
							| (resultBuff[1] & 0xff) << 16
							| (resultBuff[2] & 0xff) << 8
							| (resultBuff[3] & 0xff))
							- 1;
					if (replyBodyLength < 0) {
						throw new IOException("invalid length: " + replyBodyLength);
					}
					ByteArrayOutputStream msgBuffer = new ByteArrayOutputStream();
					int readNumber = 0;
					int readLimit = 4096;
					byte[] readerBuffer = new byte[readLimit];
					int readCount = 0;
					// Reads until exactly replyBodyLength bytes are buffered, asking for no more
					// than what remains so the read never goes past the file. End of stream before
					// that point fails the whole download.
					while (readNumber < replyBodyLength) {
						readCount = is.read(readerBuffer, 0,
								Math.min(readLimit, replyBodyLength - readNumber));
						if (readCount == -1) {// 读完了
							throw new IOException("stream ended after "
									+ readNumber + " of " + replyBodyLength + " bytes");
						}
						msgBuffer.write(readerBuffer, 0, readCount);
						readNumber += readCount;
					}
					String filepath;
					// Voice files go to chatDir and images to imgDir; both directories are created
					// if they do not exist.
					if (fileType == 3) {
						File chatDir = new File(StoragePaths.chatDir);
						if (!chatDir.exists()) {
							chatDir.mkdirs();
						}
						filepath = StoragePaths.chatDir + "/"
								+ UUID.randomUUID().toString();
					} else {
						File chatImgDir = new File(StoragePaths.imgDir);
						if (!chatImgDir.exists()) {
							chatImgDir.mkdirs();
						}
						filepath = StoragePaths.imgDir + "/"
								+ UUID.randomUUID().toString();
					}
					FileOutputStream fos = new FileOutputStream(filepath);
					msgBuffer.writeTo(fos);
					fos.flush();
					fos.close();
					message.content = filepath;
					message.status = 2;
					// Only voice clips are timed; images keep their existing duration.
					if (fileType == 3) {
						message.duration = getVoiceDuration(message.content);
					}
					// After saving, the original request is sent again with its type byte set to
					// replyType (5 for voice, 7 for image).
					datas[4] = replyType;
					dos.write(datas);
				} else {
					message.status = 1;
				}
				// The finally block closes the socket again; on the success path this is a second
				// close of an already closed socket.
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
				message.status = 1;
			} finally {
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Runs on every path, including exceptions, so the handler always receives the message
			// with status 1 or 2.
			replyMessage.obj = message;
			replyMessage.what = 2;
			replyMessage.sendToTarget();
			Logger.getInstance().logInfo("获取信息完成");
		}

		@Override
		public void run() {
			download();
		}
	}

	/**
	 * Sends the local file at message.content to the server for message.toId and reports back
	 * through replyMessage.
	 */
	static class VoiceUploadTask implements Runnable {
		private ChatMessage message;
		private Message replyMessage;

		public VoiceUploadTask(ChatMessage message, Message replyMessage) {
			this.replyMessage = replyMessage;
			this.message = message;
		}

		private void upload() {
			Socket socket = null;
			try {
				socket = new Socket(GlobalState.serverHost,
						11647);
				socket.setSoTimeout(20 * 1000);
				byte[] buffer = new JSONObject()
						.put("userkey", GlobalState.userKey)
						.put("userid", GlobalState.userId)
						.put("terminalid", message.toId)
						.put("time", message.timestamp)
						.toString().getBytes();
				File file = new File(message.content);
				// Counts everything after the first four bytes: one type byte, four JSON-length
				// bytes, the JSON and the file. A 60-byte JSON with a 1000-byte file gives 1065.
				int allLength = buffer.length + 5 + ((int) file.length());
				byte[] totalLengthHeader = new byte[4];
				byte[] jsonLengthHeader = new byte[4];
				int limitLength = 4;
				// Both headers are big-endian, written the same way as in the download request.
				for (int i = limitLength - 1; i >= 0; i--) {
					totalLengthHeader[Math.abs(i - limitLength + 1)] = (byte) (allLength >> (i * 8));

				}
				for (int i = limitLength - 1; i >= 0; i--) {
					jsonLengthHeader[Math.abs(i - limitLength + 1)] = (byte) (buffer.length >> (i * 8));
				}
				
				// The whole file is loaded into memory and sent in one write after the header.
				byte[] fileBytes = new byte[(int) file.length()];
				FileInputStream fis = new FileInputStream(file);
				fis.read(fileBytes);
				fis.close();
				
				// Layout: total length at 0 to 3, type 4 at index 4, JSON length at 5 to 8, JSON
				// from index 9; the file bytes follow in a separate write.
				byte[] data = new byte[4 + 5 + buffer.length];
				System.arraycopy(totalLengthHeader, 0, data, 0, limitLength);
				data[4] = 4;
				System.arraycopy(jsonLengthHeader, 0, data, 5, limitLength);
				System.arraycopy(buffer, 0, data, 9, buffer.length);
				DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
				dos.write(data);// 发送请求头和数据
				dos.write(fileBytes);
				byte[] resultBuff = new byte[5];
				DataInputStream dis = new DataInputStream(
						socket.getInputStream());
				dis.read(resultBuff);
				socket.close();
				// Setting socket to null stops the finally block from closing it a second time.
				socket = null;
				// The server confirms by echoing type 4 in the fifth byte of its reply; any other
				// value marks the upload as failed.
				if (resultBuff[4] == 4) {
					message.status = 2;
					message.duration = getVoiceDuration(message.content);
				} else {
					message.status = 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				message.status = 1;
			} finally {
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// The handler always gets the message with what 1, and status tells success (2) from
			// failure (1).
			replyMessage.obj = message;
			replyMessage.what = 1;
			replyMessage.sendToTarget();
		}

		@Override
		public void run() {
			upload();
		}
	}
}
