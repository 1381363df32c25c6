/*
 * Holds one public list of strings, terminaluserlist.
 */
package com.selravan.kidsys.extra.net;

import java.util.List;

public class DeleteTerminalResult {
	public List<String> terminaluserlist;

	

}
