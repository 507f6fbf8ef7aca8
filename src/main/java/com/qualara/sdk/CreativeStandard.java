/*
 * Ad creative standards, each carrying a string value equal to its constant name and returned by
 * getValue.
 */
package com.qualara.sdk;

public enum CreativeStandard {
	rhythm("rhythm"),
	ormma("ormma"),
	rhythmLegacy("rhythmLegacy");

	private final String value;

	CreativeStandard(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
