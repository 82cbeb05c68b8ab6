/*
 * Holds two fixed midnight dates that TtLicenses compares a license's end date against, to tell
 * invalid, time-limited and unlimited licenses apart.
 */
package com.bellenor.tt.transit.android;

import org.joda.time.DateMidnight;

public class Common {
	public static final DateMidnight INVALID_DATE = new DateMidnight(2004, 1, 1);
	public static final DateMidnight INFINITE_DATE = new DateMidnight(2080, 1, 1);
}
