/*
 * Checks the terms agreement. Agreeing leads to the Featured home, and after MainActivity is
 * destroyed and launched again, no agree button appears. Declining finishes the activity.
 */
package com.qualara.tvdotcom;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AgreementTest extends AppTestBase {
	@Test
	public void agreeGoesOnAndIsRemembered() {
		launch();
		main.findViewById(R.id.agree_btn).performClick();
		waitFor("Featured home", () -> findText(main, "Featured") != null);
		main.finish();
		// Takes the first activity through its full lifecycle before the second launch.
		mainController.pause().stop().destroy();
		launch();
		assertNull("agreement asked again", main.findViewById(R.id.agree_btn));
		waitFor("Featured home", () -> findText(main, "Harbor Lights: Pilot") != null);
	}

	@Test
	public void declineClosesTheApp() {
		launch();
		main.findViewById(R.id.decline_btn).performClick();
		// Lets the work posted by the decline click run.
		idle();
		assertTrue(main.isFinishing());
	}
}
