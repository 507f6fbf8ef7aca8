package com.qualara.tvdotcom;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends AppTestBase {
	@Test
	public void firstStartShowsAgreementThenFeaturedHome() {
		launch();
		assertNotNull(main.findViewById(R.id.agree_btn));
		main.findViewById(R.id.agree_btn).performClick();
		waitFor("featured clips", () -> findText(main, "Harbor Lights: Pilot") != null);
	}
}
