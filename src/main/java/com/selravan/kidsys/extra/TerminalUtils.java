package com.selravan.kidsys.extra;

import com.selravan.kidsys.extra.net.QueryUserTerminalInfoResult;
import com.selravan.kidsys.extra.net.TerminalListResult;

/**
 * Looks up a terminal's profile (GlobalState.userTerminalInfoCache) and list entry
 * (GlobalState.terminalList), both filled by the main screen.
 */
public class TerminalUtils {

	/** The terminal's name, "" when unknown. */
	public static String terminalName(String terminalid) {
		// A null id is answered as unknown without looking in the cache.
		QueryUserTerminalInfoResult info = terminalid == null ? null : GlobalState.userTerminalInfoCache.get(terminalid);
		if (info == null || info.name == null)
			return "";
		return info.name;
	}

	/** The name in quotes, put in front of notification texts. */
	public static String quotedTerminalName(String terminalid) {
		// An unknown terminal gives a pair of empty quotes.
		return "\"" + terminalName(terminalid) + "\"";
	}

	/** The userterminalid of the list entry with that terminalid, null when not listed. */
	public static String userTerminalIdOf(String terminalid) {
		if (GlobalState.terminalList == null || terminalid == null)
			return null;
		for (TerminalListResult t : GlobalState.terminalList) {
			// The first matching entry wins; entries with a null terminalid never match.
			if (terminalid.equals(t.terminalid))
				return t.userterminalid;
		}
		return null;
	}

	/** 1 boy, 2 girl, 0 unknown. */
	public static int terminalGender(String terminalid) {
		QueryUserTerminalInfoResult info = terminalid == null ? null : GlobalState.userTerminalInfoCache.get(terminalid);
		// A cached profile's gender is returned as stored, even outside 0 to 2.
		return info == null ? 0 : info.gender;
	}

	/** The noun for the device kind, appended to "no other user follows this ...". */
	public static String terminalTypeName(int machinetype) {
		// machinetype is not read; every kind is called a watch.
		return "watch";
	}

	/**
	 * Same as terminalTypeName.
	 */
	public static String getMachineType(int machinetype) {
		return terminalTypeName(machinetype);
	}
}
