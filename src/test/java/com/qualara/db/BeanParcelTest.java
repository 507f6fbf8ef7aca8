/*
 * Writes a channel holding one show to a Parcel, then the show on its own, and checks that both
 * read back with the show's alias and network and their parent links. The channel that is read
 * back must be the very parent of its own show.
 */
package com.qualara.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.qualara.db.bean.ChannelBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A channel and its shows, as the channels gallery builds them, passed through a parcel (e.g. an intent). */
@RunWith(RobolectricTestRunner.class)
public class BeanParcelTest {
	@Test
	public void aChannelAndItsShowsComeBackWholeFromAParcel() {
		ChannelBean channel = new ChannelBean();
		channel.setAlias("DramaNet");
		SectionBean show = new SectionBean();
		show.setAlias("harbor_lights");
		show.network = "Drama Net";
		show.setParent(channel);
		channel.addShow(show);

		Parcel p = Parcel.obtain();
		// writeParcelable records the class name that readParcelable needs to choose the creator;
		// the show is written bare and read back through its CREATOR.
		p.writeParcelable(channel, 0);
		show.writeToParcel(p, 0);
		// Rewinds so the reads start at the channel and follow the order of the writes.
		p.setDataPosition(0);
		Object read = p.readParcelable(ChannelBean.class.getClassLoader());
		SectionBean showBack = SectionBean.CREATOR.createFromParcel(p);
		p.recycle();

		assertTrue(read instanceof ChannelBean);
		ChannelBean channelBack = (ChannelBean) read;
		assertEquals(1, channelBack.getShows().size());
		assertEquals("harbor_lights", channelBack.getShows().get(0).getAlias());
		assertEquals("Drama Net", channelBack.getShows().get(0).getNetwork());
		// assertSame demands the same object, not an equal copy: the show's parent must be rebuilt
		// as the channel that holds it.
		assertSame(channelBack, channelBack.getShows().get(0).getParent());
		assertEquals("Drama Net", showBack.getNetwork());
		assertEquals("DramaNet", showBack.getParent().getAlias());
	}
}
