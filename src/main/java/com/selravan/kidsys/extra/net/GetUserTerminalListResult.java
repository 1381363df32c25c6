/*
 * Response holder whose single field is the string list terminaluserlist.
 */
package com.selravan.kidsys.extra.net;

import java.util.List;

public class GetUserTerminalListResult {

	public List<String> terminaluserlist;
}
