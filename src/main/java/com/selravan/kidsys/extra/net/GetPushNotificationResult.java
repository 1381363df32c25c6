package com.selravan.kidsys.extra.net;

import java.util.List;

/**
 * Totalcount is a separate field and is not recomputed from terminallist.
 */
public class GetPushNotificationResult {
	public int totalcount;// 总数

	public List<MessageCount> terminallist;

	public static class MessageCount {
		public String terminalid;// 手表ID
		public int chatcount;// 语音个数
		public int imgcount;// 图片个数
		public int usercount;// 手表用户改变 次数
		public int terminalcount;// 手表改变次数
	}

}
