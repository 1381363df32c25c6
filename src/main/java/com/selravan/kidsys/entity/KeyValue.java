package com.selravan.kidsys.entity;

/** A label and a value: RelationAdapter keeps the relation text as key and its avatar asset name as value. */
public class KeyValue {
	public String key;
	public String value;

	/**
	 * Both values are stored as given, and either may be null.
	 */
	public KeyValue(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
