/*
 * Checks the Playlist index rules for next, previous and setCurrentIndex under each repeat mode,
 * automatic or manual advance, and shuffle, all on one three-track playlist. Also checks how
 * AudioItem identity survives a Parcel round trip and how isSameItem, areSameTrack and
 * Playlist.indexOf match items.
 */
package com.mivorio.dev137436.app252899;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the player and the screens rest on: index moves, and track identity. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    private static Playlist three() {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(null);
        b.id = "Radio84790/radio_playlist_2";
        for (int i = 0; i < 3; i++) {
            b.items.add(new AudioItem("http://localhost:8045/" + i + ".wav", "Track " + i, null, AudioItem.TrackType.FILE));
        }
        return b.build();
    }

    @Test
    public void indexMovesWithRepeatAndShuffle() {
        Playlist p = three();
        // A new playlist has no current track, so its index is -1.
        assertEquals(-1, p.getCurrentIndex());
        // Each MANUAL next returns true and moves the index -1 to 0, then 1, then 2.
        assertTrue(p.next(Playlist.AdvanceType.MANUAL) && p.next(Playlist.AdvanceType.MANUAL) && p.next(Playlist.AdvanceType.MANUAL));
        // At the last index with repeat OFF, an automatic advance fails and the index stays at 2.
        assertFalse(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps an automatic advance on the same track and reports true. A manual next
        // at the end still fails.
        assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.next(Playlist.AdvanceType.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps next from 2 to 0, and previous from 0 back to 2.
        assertTrue(p.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        assertFalse(p.previous());
        // Index 7 is out of range for three items, so the index resets to -1 and there is no
        // current item.
        p.setCurrentIndex(7);
        assertEquals(-1, p.getCurrentIndex());
        assertEquals(null, p.getCurrentItem());

        p.playbackMode = Playlist.PlayOrder.SHUFFLE;
        p.setCurrentIndex(1);
        // Twenty automatic advances in SHUFFLE, starting at 1. Each must land on a valid index
        // that differs from the one before.
        for (int i = 0; i < 20; i++) {
            int before = p.getCurrentIndex();
            assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
            assertTrue(p.isValidIndex(p.getCurrentIndex()));
            assertNotEquals(before, p.getCurrentIndex());
        }
    }

    @Test
    public void itemsKeepTheirIdentityThroughAParcel() {
        AudioItem item = new AudioItem("http://localhost:8045/audio/episode1.wav", "Episode 1", "About it", AudioItem.TrackType.FILE);
        item.date = "Mon, 14 Dec 2026 08:00:00 +0000";
        item.duration = 95;
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The Parcel is rewound to the start before the copy is read from it.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        // The copy is a new object, yet isSameItem and areSameTrack both hold, and date, duration
        // and description survive.
        assertTrue(copy != item && copy.isSameItem(item) && AudioItem.areSameTrack(item, copy));
        assertEquals(item.date, copy.date);
        assertEquals(95, copy.duration);
        assertEquals("About it", copy.description);

        // The same uri with another title is not the same item. An empty item never matches, not
        // even another empty one.
        assertFalse(item.isSameItem(new AudioItem(item.uri, "Another title", null, AudioItem.TrackType.FILE)));
        assertFalse(item.isSameItem(AudioItem.empty()) || AudioItem.empty().isSameItem(AudioItem.empty()));
        AudioItem stream = new AudioItem(item.uri, item.title, null, AudioItem.TrackType.STREAM);
        assertTrue(stream.isRemote() && !stream.isDownloadable() && item.isDownloadable());
        Playlist p = three();
        // indexOf with an item matches uri and title, with type and description left null. A
        // renamed item gives -1, while a plain uri string still finds index 1.
        assertEquals(1, p.indexOf(new AudioItem("http://localhost:8045/1.wav", "Track 1", null, null)));
        assertEquals(-1, p.indexOf(new AudioItem("http://localhost:8045/1.wav", "Renamed", null, null)));
        assertEquals(1, p.indexOf("http://localhost:8045/1.wav"));
    }
}
