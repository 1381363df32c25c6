package com.selravan.kidsys.extra.sortlistview;

/**
 * One country row. The country arrays hold entries of the form "Name,+code"; setName splits such
 * an entry into the name and the dialling number.
 */
public class CountryItem {
	private String name;
	private String number;
	private char letter;

	public void setName(String entry) {
		// lastIndexOf, so a comma inside the name stays in it: "Korea, South,+82" gives "Korea,
		// South" and "+82".
		int comma = entry.lastIndexOf(',');
		if (comma >= 0) {
			name = entry.substring(0, comma).trim();
			number = entry.substring(comma + 1).trim();
		} else {
			name = entry;
			number = "";
		}
	}

	public String getName() {
		return name;
	}

	/** The dialling number with its plus sign, e.g. "+86". */
	public String getNumber() {
		return number;
	}

	public void setLetter(char letter) {
		this.letter = letter;
	}

	public char getLetter() {
		return letter;
	}
}
