/*
 * Response holder whose only field is a list of strings, terminaluserlist.
 */
package com.selravan.kidsys.extra.net;

import java.util.List;

public class GetAllUserTerminalResult {

	public List<String> terminaluserlist;

}
