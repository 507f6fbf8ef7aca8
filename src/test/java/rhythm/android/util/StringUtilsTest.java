/*
 * Checks that parseBody returns just the markup between the body tags.
 */
package rhythm.android.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilsTest {
	@Test
	public void parseBodyKeepsWhatIsBetweenTheBodyTags() {
		assertEquals("<p>Hello</p>", StringUtils.parseBody("<html><body><p>Hello</p></body></html>"));
	}
}
