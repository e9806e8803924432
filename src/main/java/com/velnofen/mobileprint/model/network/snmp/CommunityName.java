/*
 * Holds an SNMP community string as an immutable, serializable value and checks it against fixed
 * length and character rules; equality and hashing use only the wrapped string.
 */
package com.velnofen.mobileprint.model.network.snmp;

import java.io.Serializable;
import java.util.Objects;

public class CommunityName implements Serializable {

	private static final int LENGTH_MAX = 15;
	private static final int LENGTH_MIN = 1;
	private static final String REGEX = "^[a-zA-Z0-9]+$";
	public static final String DEFAULT = "public";

	private final String value;

	public CommunityName(String value) {
		this.value = value;
	}

	/**
	 * Null, empty, longer than 15 characters or any non-alphanumeric character gives false:
	 * "public" (6 letters) passes, and "my-comm" fails on the hyphen.
	 */
	public boolean isValid() {
		if (value == null) {
			return false;
		}
		if (value.length() < LENGTH_MIN || value.length() > LENGTH_MAX) {
			return false;
		}
		if (!value.matches(REGEX)) {
			return false;
		}
		return true;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof CommunityName)) return false;
		CommunityName that = (CommunityName) o;
		return Objects.equals(value, that.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(value);
	}

	@Override
	public String toString() {
		return value;
	}
}
