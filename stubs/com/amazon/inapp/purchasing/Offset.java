// Amazon purchasing client stand-in: a position in the purchase updates.
package com.amazon.inapp.purchasing;

public record Offset(int position) {

	public static final Offset BEGINNING = new Offset(0);
}
