/*
 * Robolectric tests of the Featured home screen against the local feed server. They check that the
 * clip list puts the newer clip first and loads thumbnails from the server, and that the carousel
 * and channel strip hold the server's items. They also check that a Featured attribute set copied
 * under CONTENTALIAS still builds a carousel, and that the Carousel button hides and shows it.
 * Each test starts from launchToHome and polls with waitFor, because content arrives after the
 * screen is first drawn.
 */
package com.qualara.tvdotcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.qualara.db.bean.ChannelBean;
import com.qualara.tvdotcom.ui.UiUtilities;
import com.qualara.tvdotcom.widget.ChannelsGallery;

import rhythm.android.widget.Gallery;

public class FeaturedTest extends AppTestBase {
	@Test
	public void featuredHomeShowsNewestClipFirstCarouselAndChannelStrip() {
		launchToHome();
		waitFor("featured clips", () -> findText(main, "Harbor Lights: Pilot") != null);
		ListView list = main.findViewById(R.id.collection);
		// This compares adapter positions, not on-screen order. Both titles must be on rows the
		// list currently holds, because getPositionForView gives -1 for a view outside it.
		assertTrue("newer clip listed first", list.getPositionForView(findText(list, "The Flatmates: Moving Day"))
				< list.getPositionForView(findText(list, "Harbor Lights: Pilot")));
		ImageView thumb = UserSteps.row(findText(list, "Harbor Lights: Pilot")).findViewById(R.id.thumbnail);
		// The thumbnail becomes a BitmapDrawable only after the download finishes, so the test
		// polls first and then checks which path the server recorded.
		waitFor("the clip's thumbnail from the server", () -> thumb.getDrawable() instanceof BitmapDrawable);
		assertTrue(server.recorded("thumb").toString().contains("/thumb/v101.png"));

		Gallery carousel = main.findViewById(R.id.gallery);
		assertEquals(2, carousel.getAdapter().getCount());
		assertEquals("New episodes of The Flatmates every Monday", carouselText(carousel, 0));
		assertEquals("Fall preview: the new season on TV.com", carouselText(carousel, 1));

		ChannelsGallery strip = main.findViewById(R.id.main_channels_gallery);
		List<String> tiles = new ArrayList<String>();
		for (int i = 0; i < strip.getAdapter().getCount(); i++)
			tiles.add(((ChannelBean) strip.getAdapter().getItem(i)).getName());
		assertTrue(tiles.toString(), tiles.containsAll(Arrays.asList("Drama Net", "Comedy Lane", "News Desk")));
	}

	private static String carouselText(Gallery carousel, int row) {
		// This asks the adapter for a fresh row view, with a null convertView, instead of reading
		// laid-out children, so rows that are not on screen can be read too.
		return ((TextView) carousel.getAdapter().getView(row, null, carousel).findViewById(R.id.carousal_text)).getText().toString();
	}

	@Test
	public void featuredNamedByAnEqualStringHasItsCarousel() {
		launchToHome();
		Gallery home = main.findViewById(R.id.gallery);
		// This reopens the list with attributes from BrowseTest.withCopied for the CONTENTALIAS
		// key. The test name expects a value-equal copy of the Featured name to be handled as
		// Featured.
		main.handlerWrapper.startListView(BrowseTest.withCopied(UiUtilities.buildFeaturedAttributes(), "CONTENTALIAS"), false);
		waitFor("the carousel", () -> {
			Gallery g = main.findViewById(R.id.gallery);
			// The check g != home makes sure the gallery checked is a new one built for the
			// reopened screen, not the one from launch.
			return g != home && g.isShown() && g.getAdapter() != null && g.getAdapter().getCount() == 2;
		});
	}

	@Test
	public void carouselButtonHidesAndShowsTheCarousel() {
		launchToHome();
		View carousel = main.findViewById(R.id.featured_carousal);
		waitFor("the carousel", () -> carousel.isShown());
		TextView button = UserSteps.exact(main, "Carousel");
		// A zero width would mean the button is present but takes no room, so taps on it would
		// test nothing a user could reach.
		assertTrue("the button takes room", button.getWidth() > 0);
		UserSteps.tap(button);
		assertFalse(carousel.isShown());
		UserSteps.tap(button);
		assertTrue(carousel.isShown());
	}
}
