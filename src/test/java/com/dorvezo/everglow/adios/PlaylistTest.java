/*
 * Checks how a five-track playlist moves on. With shuffle on, END_OF_TRACK starts at the current
 * track, visits every track once, then stops, and previous() retraces that path. With shuffle off,
 * a MANUAL next wraps from the last track to the first, and previous() wraps back. Each test
 * builds its own playlist.
 */
package com.dorvezo.everglow.adios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The order in which a playlist moves on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The same names go in twice, and the third array holds five nulls.
     */
    private static Playlist fiveTracks() {
        String[] files = {"a.wav", "b.wav", "c.wav", "d.wav", "e.wav"};
        return new Playlist.PlaylistExpander("test", "test")
                .addTracks(files, files, new String[5], new String[]{"asset", "asset", "asset", "asset", "asset"})
                .build();
    }

    @Test
    public void shuffleVisitsEveryTrackOnceBeforeTheEndAndPreviousRetracesIt() {
        Playlist playlist = fiveTracks();
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffle runs after the index is set, and the test expects track 2 to stay first.
        playlist.shuffle();

        int[] visited = new int[5];
        Set<Integer> seen = new HashSet<Integer>();
        visited[0] = playlist.getCurrentIndex();
        seen.add(visited[0]);
        for (int i = 1; i < 5; i++) {
            assertTrue(playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
            visited[i] = playlist.getCurrentIndex();
            seen.add(visited[i]);
        }
        assertEquals(2, visited[0]);
        // Five distinct indices over five positions means no track repeated.
        assertEquals(5, seen.size());
        // A sixth advance returns false, so the shuffled order does not wrap.
        assertFalse(playlist.next(Playlist.AdvanceReason.END_OF_TRACK));

        // Four previous() calls from the fifth track land on visited[3] down to visited[0].
        for (int i = 3; i >= 0; i--) {
            playlist.previous();
            assertEquals(visited[i], playlist.getCurrentIndex());
        }
    }

    @Test
    public void aManualNextWrapsRoundAndPreviousWrapsBack() {
        Playlist playlist = fiveTracks();
        playlist.setCurrentIndex(4);
        // Index 4 is the last of five, so this advance wraps to 0.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(4, playlist.getCurrentIndex());
    }
}
