/*
 * Sorts country rows by letter first, then by lower-cased name, so rows with the same letter stay
 * together and case does not change their order.
 */
package com.selravan.kidsys.extra.sortlistview;

import java.util.Comparator;

/** Orders countries by their section letter, then by spelling. */
public class PinyinComparator implements Comparator<CountryItem> {

	@Override
	public int compare(CountryItem a, CountryItem b) {
		if (a.getLetter() != b.getLetter()) {
			return a.getLetter() - b.getLetter();
		}
		CharacterParser parser = CharacterParser.getInstance();
		return parser.getSelling(a.getName()).compareTo(parser.getSelling(b.getName()));
	}
}
