/*
 * Checks the date and integer parsing helpers. Each test runs with the JVM default time zone set
 * to UTC and restored afterwards, so the results do not depend on the machine's zone.
 */
package com.qualara.tvdotcom;

import static org.junit.Assert.assertEquals;

import com.qualara.tvdotcom.ui.UiUtilities;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The date and number parsing the feed parser relies on (ChannelPopulator) and the lists show (UiUtilities.formatDate). */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	private TimeZone zone;

	@Before
	public void utc() {
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void feedDateBecomesTheDateIntTheListsShow() {
		long date = TVDotComUtilities.getDateIntFromRFC1123("Mon, 14 Nov 2011 20:05:09 GMT");
		// The date int packs the date and time as the digits yyyyMMddHHmmss: 2011-11-14 20:05:09
		// gives 20111114200509.
		assertEquals(20111114200509L, date);
		assertEquals("11/14/2011", UiUtilities.formatDate(date));
		// EST is five hours behind UTC, so 20:00 EST becomes 01:00 the next day in UTC, which
		// gives 20111115010000.
		assertEquals(20111115010000L, TVDotComUtilities.getDateIntFromRFC1123("Mon, 14 Nov 2011 20:00:00 EST"));
		// Text that is not in RFC 1123 form gives 0 rather than an exception.
		assertEquals(0, TVDotComUtilities.getDateIntFromRFC1123("2011-11-14 20:00"));
	}

	@Test
	public void durationsParseWithoutThrowing() {
		// Surrounding spaces are trimmed, while a decimal or an empty string gives 0.
		assertEquals(660, TVDotComUtilities.parseToIntNoThrow(" 660 "));
		assertEquals(0, TVDotComUtilities.parseToIntNoThrow("12.5"));
		assertEquals(0, TVDotComUtilities.parseToIntNoThrow(""));
	}
}
