/*
 * Turns the Featured home to landscape by adding the land qualifier and sending a configuration
 * change. It then checks that the two featured clips move into a gallery whose views show the
 * newer clip's title and its channel with a duration. Finally it checks that tapping the clip to
 * the right of the selected one starts the player on v101.
 */
package com.qualara.tvdotcom;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import rhythm.android.widget.Gallery;

/** The Featured home turned to landscape: its clips in a gallery. */
public class LandscapeTest extends AppTestBase {
	@Test
	public void landscapeFeaturedShowsClipsInGalleryAndTapPlays() {
		launchToHome();
		waitFor("featured clips", () -> findText(main, "Harbor Lights: Pilot") != null);
		RuntimeEnvironment.setQualifiers("+land");
		mainController.configurationChange(app.getResources().getConfiguration());
		// The gallery is built after the configuration change, so both its presence and a selected
		// child are polled for before anything is read.
		waitFor("the clips in the gallery", () -> gallery() != null && gallery().getSelectedView() != null);
		assertEquals(2, gallery().getCount());
		assertEquals("The Flatmates: Moving Day", text(R.id.list_item_title));
		assertEquals("Comedy Lane (07:00)", text(R.id.list_item_network__duration));
		// settle waits over a second of real time before the touch; its own note says quicker taps
		// are ignored.
		PlaybackTest.settle();
		PlaybackTest.touch(gallery(), gallery().getChildAt(1)); // the next clip, right of the selected one
		Intent started = PlaybackTest.nextStarted(main);
		assertEquals(MediaPlayerActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("v101", app.getCurrentLink().getElementId());
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private Gallery gallery() {
		return main.findViewById(R.id.collection_gallery);
	}
}
