/*
 * Records stats through RhythmStatsGatherer and reads back, from the test server, the batch it
 * posts to asyncContent/a. emptyTheBuffer first flushes stats left by earlier tests, so the five
 * recorded here share one post.
 */
package rhythm.android.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qualara.tvdotcom.AppTestBase;

import java.util.regex.Pattern;

import org.junit.Test;

/** Stats lines as the gatherer posts them to asyncContent/a through the app's Server. */
public class RhythmStatsGathererTest extends AppTestBase {
	@Test
	public void fiveStatsGoOutAsOneBatchOfLogLines() {
		emptyTheBuffer();
		RhythmStatsGatherer.recordStat(70, "10", null, null, null);
		RhythmStatsGatherer.recordStat(10, "ad-1", null, "3", null);
		RhythmStatsGatherer.recordStat(12, null, "v102", null, null);
		RhythmStatsGatherer.recordStat(100, "201", "5", null, null, null, null);
		// Four stats are held back. The fifth sends the batch asynchronously, hence waitFor.
		assertEquals(null, batchWith(",70,10"));
		RhythmStatsGatherer.recordStat(41, "v101", "1", "2", null);
		waitFor("batch", () -> batchWith(",70,10") != null);
		String post = batchWith(",70,10");
		assertTrue(post, post.startsWith("/asyncContent/a?carrier=TVCOM&v=2\n"));
		// The limit of -1 keeps a trailing empty line, which would make the count 6.
		String[] lines = post.substring(post.indexOf('\n') + 1).split("\n", -1);
		// Null arguments inside a line become empty fields and trailing nulls are dropped, so (10,
		// ad-1, null, 3, null) gives 10,ad-1,,3.
		String[] tails = { "70,10", "10,ad-1,,3", "12,,v102", "100,201,5", "41,v101,1,2" };
		assertEquals(5, lines.length);
		for (int i = 0; i < 5; i++)
			assertTrue(lines[i], lines[i].matches("\\d+," + Pattern.quote(app.getServer().getUserID()) + "-\\d+," + tails[i]));
	}

	/** Stats left by earlier tests: fill up to the next batch so the next stat recorded starts an empty one. */
	private void emptyTheBuffer() {
		for (int i = 0; i < 5; i++)
			RhythmStatsGatherer.recordStat(70, "drain" + i, null, null, null);
		waitFor("drain batch", () -> batchWith(",drain") != null);
		// With two stats left over, the post holds those plus drain0 to drain2, so sent is 3.
		// Three fills then join drain3 and drain4 to make the next full batch.
		int sent = batchWith(",drain").split(",drain").length - 1;
		for (int i = 0; i < sent; i++)
			RhythmStatsGatherer.recordStat(70, "fill" + i, null, null, null);
		waitFor("fill batch", () -> batchWith(",fill" + (sent - 1)) != null);
	}

	private static String batchWith(String text) {
		for (String post : server.recorded("asyncContent/a"))
			if (post.contains(text))
				return post;
		return null;
	}
}
