/*
 * Checks compareVersions part by numeric part: 1.10 ranks above 1.9, and a longer version with an
 * equal prefix ranks higher. Spaces are trimmed, and null or non-numeric input gives 0.
 */
package rhythm.android.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelperFunctionsTest {
	@Test
	public void compareVersionsOrdersByNumericParts() {
		assertEquals(-1, HelperFunctions.compareVersions("1.9", "1.10"));
		assertEquals(1, HelperFunctions.compareVersions("2.0", "1.9.9"));
		assertEquals(-1, HelperFunctions.compareVersions("1.2", "1.2.1"));
		assertEquals(0, HelperFunctions.compareVersions(" 1.2 ", "1.2"));
		assertEquals(0, HelperFunctions.compareVersions(null, "1.2"));
		assertEquals(0, HelperFunctions.compareVersions("1.x", "1.2"));
	}

	/**
	 * The timeout fails the test after 10 s instead of letting it run on. Note that 1.0 still
	 * ranks above 1.
	 */
	@Test(timeout = 10000)
	public void compareVersionsEndsWhenTheNewVersionHasFewerParts() {
		assertEquals(1, HelperFunctions.compareVersions("1.2.1", "1.2"));
		assertEquals(1, HelperFunctions.compareVersions("1.0", "1"));
	}
}
