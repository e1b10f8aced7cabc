/*
 * Robolectric tests start the app's real launcher activity against a local TestServer. The first
 * test checks the list on a first start, waits for the playlist manager to report SAVED, then
 * starts again to see the same list with status FRESH. The second writes a playlist file with
 * savePlaylist before start(). It then checks a tap download and track info for a stream, a
 * downloaded song, a plain entry and a stream that fails. Each test gets a new Host and server,
 * and tearDown closes the server.
 */
package com.brarimex.metallica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brarimex.metallica.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// J1 and J2: the launcher activity as Android starts it, its list, a tap and track info
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Host host;
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    // Starts the app's launcher activity and runs it until its list is shown and the cache bound
    static Audio171054 start(Host host) throws Exception {
        // The class comes from the manifest's launch intent, so asSubclass throws
        // ClassCastException if the launcher is not an Audio171054.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Audio171054 activity = (Audio171054) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Audio171054.class), launch).setup().get();
        // Both conditions are needed, since shown() reads the adapter and the tests read
        // cacheService.
        host.runUntil(() -> activity.getListAdapter() != null && activity.cacheService != null);
        return activity;
    }

    static List<String> shown(Audio171054 activity) {
        ListAdapter adapter = activity.getListAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(String.valueOf(adapter.getItem(i)));
        }
        return titles;
    }

    // Saves a playlist of the items given as (url, title, description, track type) rows
    private void savePlaylist(String[]... rows) throws Exception {
        // Turns the rows into the four parallel arrays that expand() takes; e.g. two rows give
        // columns[0] = {url0, url1} and columns[3] = {type0, type1}.
        String[][] columns = new String[4][rows.length];
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < 4; j++) {
                columns[j][i] = rows[i][j];
            }
        }
        Playlist playlist = new Playlist.PlaylistExpander("test", "Test")
                .expand(columns[0], columns[1], columns[2], columns[3]).build();
        // Mode 0 is MODE_PRIVATE, so the written playlist replaces whatever PLAYLIST_FILE held.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(Audio171054.PLAYLIST_FILE, 0))) {
            new Playlist.PlaylistLoader(playlist).write(out);
        }
    }

    @Test
    public void firstStartExpandsThePlaylistAndTheNextLoadsIt() throws Exception {
        Audio171054 first = start(host);
        List<String> titles = Arrays.asList("Local radio", "Track one", "Track two");
        assertEquals(titles, shown(first));
        assertEquals(Audio171054.CACHE_FILE, first.cacheService.currentFile);
        // The second start has to wait for SAVED, since it is expected to find the saved playlist
        // and report FRESH.
        host.runUntil(() -> Audio171054_PlaylistManager.getStatus(first) == PlaylistStatus.SAVED);

        Audio171054 next = start(host);
        assertEquals(titles, shown(next));
        assertEquals(PlaylistStatus.FRESH, Audio171054_PlaylistManager.getStatus(next));
    }

    @Test
    public void tapDownloadsAndLongPressShowsTrackInfo() throws Exception {
        // The body is 16 bytes of audio, matching icy-metaint 16. Then comes a length byte 2,
        // meaning 2 × 16 = 32 bytes of metadata, and the StreamTitle padded to exactly 32
        // characters by %-32s.
        String stream = server.serve("/stream", 200,
                ("0123456789abcdef" + (char) 2 + String.format("%-32s", "StreamTitle='Now playing';")).getBytes(),
                "icy-name", "Test radio", "icy-genre", "Rock", "icy-br", "128",
                "icy-description", "Live", "icy-metaint", "16");
        // The m3u's entry is the stream's absolute address, and #EXTINF:-1 gives duration -1.
        // Plain and gone come from url() without serve(), and gone is expected to end in the
        // toast.
        savePlaylist(
                new String[] {server.serve("/radio.m3u", 200, ("#EXTM3U\n#EXTINF:-1,Radio\n" + stream + "\n").getBytes()),
                        "Radio", "A stream", "stream"},
                new String[] {server.serve("/song.mp3", 200, TestServer.song("Band", "Album", "1999"),
                        "Content-Type", "audio/mpeg"), "Song", "A song", "file"},
                new String[] {server.url("/plain.mp3"), "Plain", "Not downloaded", "file"},
                new String[] {server.url("/gone.m3u"), "Gone", "A missing stream", "stream"});
        Audio171054 activity = start(host);
        ListView list = activity.getListView();

        // A stream: dialog 3 while its playlist and headers are read, then dialog 2
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.runUntil(() -> activity.showingTrackInfo);
        // lastUrl is the address the m3u led to, not the playlist's own.
        assertEquals(stream, activity.lastUrl);
        assertDialogShows("Title: Now playing", "Artist: ", "Shoutcast: Test radio, Rock, 128 kbps", "Description: Live");

        // A tap downloads the file; its track info then comes from its tag
        shadowOf(list).performItemClick(1);
        AudioCacheService cache = activity.cacheService;
        String song = server.url("/song.mp3");
        host.runUntil(() -> cache.getItem(song).status == CacheState.DOWNLOADED);
        assertTrue(new File(cache.getItemPath(song)).exists());
        // Dismissed first, so the dialog checked next is the one this long press opens.
        ShadowDialog.getLatestDialog().dismiss();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        host.runUntil(() -> activity.showingTrackInfo);
        assertDialogShows("Title: Song", "Artist: Band", "Album: Album", "Year: 1999", "Description: A song");

        // Any other item: what the playlist says of it
        ShadowDialog.getLatestDialog().dismiss();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
        // No runUntil here: for an item that is neither a stream nor downloaded, the test expects
        // the dialog at once.
        assertTrue(activity.showingTrackInfo);
        assertDialogShows("Title: Plain", "Artist: ", "Description: Not downloaded");

        // A stream that can't be read: the toast
        list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 0);
        String toast = activity.getString(R.string.unable_to_get_track_info);
        // String.valueOf keeps the check from meeting a null before any toast is shown.
        host.runUntil(() -> toast.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    private static void assertDialogShows(String... lines) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> shown = new ArrayList<>();
        for (int id : new int[] {R.id.track_info_title, R.id.track_info_artist, R.id.track_info_album,
                R.id.track_info_year, R.id.track_info_shoutcast, R.id.track_info_description}) {
            shown.add(((TextView) dialog.findViewById(id)).getText().toString());
        }
        // containsAll ignores order and any line not listed.
        assertTrue(shown + " lacks " + Arrays.toString(lines), shown.containsAll(Arrays.asList(lines)));
    }
}
