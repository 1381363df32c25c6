package com.selravan.kidsys.extra.chat;

/**
 * One row of the chat table, plus what the list needs to show it.
 */
public class ChatMessage {
	/** Row _id. */
	public String messageId;
	public String fromId;
	public String toId;
	/** Milliseconds. */
	public long timestamp;
	/** The msgid before download, the local file path after. */
	public String content;
	/** 0 in transfer, 1 failed, 2 done. */
	public int status;
	/** The isread column: 0 = not yet heard/seen. */
	public int isRead;
	/** Voice seconds; for images the image type (2 = remote-camera shot). */
	public int duration;
	/** 0 voice, 2 voice with a category, 3 image. */
	public int type;
	/** Received from the watch, shown on the left. */
	public boolean isLeft;
	/**
	 * From here on the fields serve only the list's display and are not columns of the chat table.
	 */
	public String avatarPath;
	public boolean showTime;
	public String timeText;
}
