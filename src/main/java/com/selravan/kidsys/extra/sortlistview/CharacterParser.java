package com.selravan.kidsys.extra.sortlistview;

import java.util.Locale;

/**
 * Gives the spelling used to sort and filter country names. The country lists are written in
 * Latin script, so the spelling is the name itself in lower case.
 */
public class CharacterParser {
	private static CharacterParser instance;

	public static synchronized CharacterParser getInstance() {
		if (instance == null) {
			instance = new CharacterParser();
		}
		return instance;
	}

	public String getSelling(String text) {
		// Locale.ROOT keeps the result the same whatever the device locale is set to.
		return text.toLowerCase(Locale.ROOT);
	}
}
