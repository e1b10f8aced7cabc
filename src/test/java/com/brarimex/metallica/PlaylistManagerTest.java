/*
 * Drives the playlist manager service through Host: each test sends intents with startService,
 * runs the host until a broadcast arrives, then checks that broadcast's action and extras, the
 * manager's stored status and its last playlist. setUp builds a new Host before every test, which
 * clears the static last playlist and the broadcast receivers, and listens for five manager
 * actions. expandAndSave seeds a playlist, expands it from resource arrays and saves it, and the
 * tests then load, save or cancel against that file.
 */
package com.brarimex.metallica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.List;

// J3 and J4: the playlist manager's LOAD, EXPAND, SAVE and CANCEL, through its intents
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Manager actions are this prefix followed by names such as "action.LOAD".
     */
    private static final String PREFIX = Audio171054_PlaylistManager.getActionPrefix();
    private Host host;
    /**
     * Shared by every run call, which empties it before sending.
     */
    private List<Intent> events;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        events = host.listen(Audio171054_PlaylistManager.ACTION_PLAYLIST_LOADED,
                Audio171054_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED,
                Audio171054_PlaylistManager.ACTION_PLAYLIST_EXPANDED,
                Audio171054_PlaylistManager.ACTION_PLAYLIST_SAVED,
                Audio171054_PlaylistManager.ACTION_ERROR);
    }

    private Intent intent(String action, String filename) {
        // An explicit intent to the manager; CANCEL passes a null filename.
        return new Intent(PREFIX + action, null, host.app, Audio171054_PlaylistManager.class)
                .putExtra(Audio171054_PlaylistManager.EXTRA_FILENAME, filename);
    }

    // Sends the intents and runs the manager until it broadcasts; returns that broadcast
    private Intent run(Intent... intents) throws InterruptedException {
        // Emptying first makes events.get(0) a reply to these intents, not to an earlier run.
        events.clear();
        for (Intent intent : intents) {
            // All intents are queued before running, so a CANCEL is delivered straight after the
            // LOAD it follows.
            host.app.startService(intent);
        }
        host.runUntil(() -> !events.isEmpty());
        // Only the first broadcast is returned; later ones stay in events for the caller.
        return events.get(0);
    }

    private PlaylistStatus status() {
        return Audio171054_PlaylistManager.getStatus(host.app);
    }

    private void expandAndSave(String filename) throws InterruptedException {
        // EXPAND fails without a last playlist, so one with id "base" is set first.
        Audio171054_PlaylistManager.setLastPlaylist(new Playlist.PlaylistExpander("base", "Base").build());
        Intent expand = intent("action.EXPAND", filename)
                .putExtra(Audio171054_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audio171054_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audio171054_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audio171054_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audio171054_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        assertEquals(Audio171054_PlaylistManager.ACTION_PLAYLIST_EXPANDED, run(expand).getAction());
        // SAVE_AFTER_EXPANDING brings a second broadcast after EXPANDED; events is not cleared, so
        // this waits for it.
        host.runUntil(() -> events.size() == 2);
        assertEquals(Audio171054_PlaylistManager.ACTION_PLAYLIST_SAVED, events.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void expandSavesAndLoadGivesTheSameItemsBack() throws Exception {
        expandAndSave("list");
        Playlist expanded = Audio171054_PlaylistManager.getLastPlaylist();
        assertEquals(3, expanded.items.size());
        // With no playlist in memory, the load below must read the saved file.
        Audio171054_PlaylistManager.setLastPlaylist(null);

        Intent loaded = run(Audio171054_PlaylistManager.createLoadIntent(host.app, "list"));
        assertEquals(Audio171054_PlaylistManager.ACTION_PLAYLIST_LOADED, loaded.getAction());
        // The id saved with the playlist is the one the seeded playlist had.
        assertEquals("base", loaded.getStringExtra(Audio171054_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, status());
        assertFalse(Audio171054_PlaylistManager.isLoading(host.app));
        Playlist playlist = Audio171054_PlaylistManager.getLastPlaylist();
        // A load also hands the same object to AudioService.
        assertSame(playlist, AudioService.playlist);
        for (int i = 0; i < 3; i++) {
            AudioItem item = playlist.items.get(i);
            AudioItem saved = expanded.items.get(i);
            // Concatenating url, title, description and track type compares all four fields in one
            // assertion.
            assertEquals(saved.url + saved.title + saved.description + saved.trackType,
                    item.url + item.title + item.description + item.trackType);
        }
    }

    @Test
    public void loadTellsStaleMissingBadAndCancelled() throws Exception {
        expandAndSave("list");
        // Waiting 5 ms makes the saved file older than the 1 ms maximum age below, so the load
        // reports STALE.
        Thread.sleep(5);
        Intent stale = run(intent("action.LOAD", "list")
                .putExtra(Audio171054_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals(Audio171054_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED, stale.getAction());
        assertEquals("STALE", stale.getStringExtra(Audio171054_PlaylistManager.EXTRA_STATUS));

        // No file named "nothing" was saved, so the status is NOT_FOUND.
        Intent missing = run(Audio171054_PlaylistManager.createLoadIntent(host.app, "nothing"));
        assertEquals("NOT_FOUND", missing.getStringExtra(Audio171054_PlaylistManager.EXTRA_STATUS));

        // Mode 0 is MODE_PRIVATE; the file exists but holds no playlist.
        try (FileOutputStream out = host.app.openFileOutput("bad", 0)) {
            out.write("not a playlist".getBytes());
        }
        Intent bad = run(Audio171054_PlaylistManager.createLoadIntent(host.app, "bad"));
        assertEquals(Audio171054_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED, bad.getAction());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        // An empty filename gives ACTION_ERROR, unlike the unreadable file above, which gave
        // NOT_LOADED.
        Intent unnamed = run(Audio171054_PlaylistManager.createLoadIntent(host.app, ""));
        assertEquals(Audio171054_PlaylistManager.ACTION_ERROR, unnamed.getAction());
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(Audio171054_PlaylistManager.EXTRA_STATUS));

        // A CANCEL that comes while the LOAD runs
        Intent cancelled = run(Audio171054_PlaylistManager.createLoadIntent(host.app, "list"),
                intent("action.CANCEL", null));
        assertEquals(Audio171054_PlaylistManager.ACTION_ERROR, cancelled.getAction());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }

    @Test
    public void expandAndSaveNeedAPlaylist() throws Exception {
        // The new Host left no last playlist, so EXPAND has nothing to expand.
        Intent expand = run(intent("action.EXPAND", "list"));
        assertEquals(Audio171054_PlaylistManager.ACTION_ERROR, expand.getAction());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertNull(expand.getStringExtra(Audio171054_PlaylistManager.EXTRA_PLAYLIST_ID));

        Intent save = run(intent("action.SAVE", "list"));
        assertEquals("ERROR_SAVING", save.getStringExtra(Audio171054_PlaylistManager.EXTRA_STATUS));
        // A failed SAVE writes no file.
        assertFalse(host.app.getFileStreamPath("list").exists());

        expandAndSave("list");
        assertNotNull(Audio171054_PlaylistManager.getLastPlaylist());
        // Once a playlist is in memory, SAVE works under a new name without an EXPAND first.
        Intent saved = run(intent("action.SAVE", "copy"));
        assertEquals(Audio171054_PlaylistManager.ACTION_PLAYLIST_SAVED, saved.getAction());
        assertFalse(Audio171054_PlaylistManager.isSaving(host.app));
    }
}
