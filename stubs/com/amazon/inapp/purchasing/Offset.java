// Stand-in for Amazon's in-app purchasing API (com.amazon.inapp.purchasing), which no registry serves.
package com.amazon.inapp.purchasing;

/** Where a purchase updates request starts reading the user's receipts. */
public final class Offset {

	public static final Offset BEGINNING = new Offset();

	private Offset() {
	}
}
