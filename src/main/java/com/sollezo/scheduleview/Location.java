/*
 * A place identified by a uuid, with a display label. Equality and hashing both ignore uuid case,
 * so they agree, and the label getter shortens long labels.
 */
package com.sollezo.scheduleview;

import android.text.TextUtils;

import org.jetbrains.annotations.NotNull;

import java.util.Locale;

public class Location {

	public String uuid;
	public String label;

	public Location(String uuid, String label) {
		this.uuid = uuid;
		this.label = label;
	}

	/**
	 * Keeps at most 15 characters and appends three dots, so a 20-character label returns its
	 * first 15 plus "..."; null or empty input comes back unchanged.
	 */
	public final String ellipsize(String input) {
		int maxLength = 15;
		if (TextUtils.isEmpty(input)) {
			return input;
		}
		return input.length() <= maxLength ? input : input.substring(0, maxLength) + "...";
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Location && ((Location) obj).uuid.equalsIgnoreCase(this.uuid);
	}

	public String getLabel() {
		return ellipsize(label);
	}

	public String getUuid() {
		return uuid;
	}

	@Override
	public int hashCode() {
		// Lower-casing with the root locale matches the case-insensitive equals, so uuids
		// differing only in case get the same hash.
		return uuid.toLowerCase(Locale.ROOT).hashCode();
	}

	@NotNull
	@Override
	public String toString() {
		return uuid;
	}
}
