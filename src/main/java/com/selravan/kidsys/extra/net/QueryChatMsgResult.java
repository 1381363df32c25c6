/*
 * Response holder: its result lists image and voice entries for a terminal, each with a message
 * id, a category and a long time; image entries add an imgType.
 */
package com.selravan.kidsys.extra.net;

import java.util.List;

public class QueryChatMsgResult {
	public Result result;

	public static class Result {
		public List<Img> img;
		public List<Voice> voice;
		public String terminalid;
	}

	public static class Img {
		public String msgid;
		public int category;
		public long time;
		public int imgType;
	}

	public static class Voice {
		public String msgid;
		public int category;
		public long time;
	}
}
