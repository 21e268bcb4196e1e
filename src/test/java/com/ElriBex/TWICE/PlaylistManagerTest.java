/*
 * Exercises the playlist manager service's expand, save, load and cancel actions through intents,
 * reading results from local broadcasts and from its static current playlist. setUp installs a
 * fresh expanded "mix" playlist before every test, so tests that need none clear it themselves.
 * Besides the broadcasts, the tests check that the current playlist is the very object
 * AudioService.playlist holds, and that readStatus and the isLoading, isExpanding and
 * isSavingOrExpanding queries follow the status string stored in the service's shared preferences.
 */
package com.ElriBex.TWICE;

import static com.ElriBex.TWICE.Audioplayer_1588224934_5b6edecc7c_PlaylistManager.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import java.io.File;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Written out in full, so it must equal the service's key for the file name used by save and
     * load.
     */
    private static final String EXTRA_NAME = "com.ElriBex.TWICE.PlaylistManager.extra.FILENAME";

    private Application app;
    private List<Intent> heard;

    @Before
    public void setUp() throws Exception {
        app = Host.app();
        heard = Host.listen(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);
        // The current playlist is static and outlives a test, so resetting it here gives every
        // test the same start.
        setCurrentPlaylist(new Playlist.Expander("mix", "Mix").expand());
    }

    /**
     * Clears heard, starts the service once, waits for at least that many broadcasts and returns
     * the last of them: with 2 it returns heard.get(1). Broadcasts after that count are not waited
     * for.
     */
    private Intent run(Intent intent, int broadcasts) {
        heard.clear();
        Host.start(Audioplayer_1588224934_5b6edecc7c_PlaylistManager.class, intent);
        Host.await(() -> heard.size() >= broadcasts);
        return heard.get(broadcasts - 1);
    }

    /**
     * Expands from four parallel string-array resources; EXTRA_SAVE_AFTER_EXPANDING chains a save,
     * which is why callers wait for two broadcasts, EXPANDED then SAVED.
     */
    private Intent expandAndSave(String filename) {
        final Intent intent = new Intent(ACTION_EXPAND, null, app, Audioplayer_1588224934_5b6edecc7c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        intent.putExtra(EXTRA_NAME, filename);
        return intent;
    }

    private static String status(Intent intent) {
        return intent.getStringExtra(EXTRA_STATUS);
    }

    @Test
    public void expandSaveAndLoadBack() {
        run(expandAndSave("mix.json"), 2);
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, heard.get(0).getAction());
        assertEquals("mix", heard.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(BROADCAST_PLAYLIST_SAVED, heard.get(1).getAction());
        assertTrue(app.getFileStreamPath("mix.json").exists());
        // Expanding must hand the same object to AudioService, not a copy.
        assertSame(getCurrentPlaylist(), AudioService.playlist);
        assertEquals(PlaylistStatus.SAVED, readStatus(app));

        // Cleared so the load has to install a new object read from the file.
        setCurrentPlaylist(null);
        final Intent loaded = run(createLoadIntent(app, "mix.json"), 1);
        assertEquals(BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("mix", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        // After a load the status reads FRESH rather than the SAVED left by the save.
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
        final Playlist playlist = getCurrentPlaylist();
        assertSame(playlist, AudioService.playlist);
        assertEquals("Mix", playlist.title);
        // Each array must come back from the file equal to its resource, in the same order.
        assertArrayEquals(app.getResources().getStringArray(R.array.playlist_files), playlist.files);
        assertArrayEquals(app.getResources().getStringArray(R.array.playlist_titles), playlist.titles);
        assertArrayEquals(app.getResources().getStringArray(R.array.playlist_descriptions), playlist.descriptions);
        assertArrayEquals(app.getResources().getStringArray(R.array.playlist_track_types), playlist.trackTypes);
    }

    @Test
    public void loadFailuresTellTheirStatus() throws Exception {
        run(expandAndSave("old.json"), 2);
        // The 20 ms sleep makes the file older than the 5 ms maximum age, so the load reports
        // NOT_LOADED with status STALE.
        Thread.sleep(20);
        final Intent stale = createLoadIntent(app, "old.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 5L);
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, run(stale, 1).getAction());
        assertEquals("STALE", status(heard.get(0)));

        assertEquals("NOT_FOUND", status(run(createLoadIntent(app, "none.json"), 1)));

        // An empty name is an ERROR with ERROR_LOADING, not NOT_FOUND; a zero-byte bad.json fails
        // to parse with the same status.
        final Intent empty = run(createLoadIntent(app, ""), 1);
        assertEquals(BROADCAST_ERROR, empty.getAction());
        assertEquals("ERROR_LOADING", status(empty));

        new File(app.getFilesDir(), "bad.json").createNewFile();
        assertEquals("ERROR_LOADING", status(run(createLoadIntent(app, "bad.json"), 1)));
    }

    @Test
    public void saveWithoutPlaylistFails() {
        setCurrentPlaylist(null);
        final Intent save = new Intent(ACTION_SAVE, null, app, Audioplayer_1588224934_5b6edecc7c_PlaylistManager.class);
        final Intent error = run(save.putExtra(EXTRA_NAME, "mix.json"), 1);
        assertEquals(BROADCAST_ERROR, error.getAction());
        assertEquals("ERROR_SAVING", status(error));
    }

    @Test
    public void cancelEndsALoad() {
        run(expandAndSave("mix.json"), 2);
        final Playlist before = getCurrentPlaylist();
        // Cancel is delivered as start id 1 and the load as id 2 to one instance; the load must
        // end with CANCELLED_LOADING and the current playlist must stay the object from before.
        final ServiceController<Audioplayer_1588224934_5b6edecc7c_PlaylistManager> controller =
                Robolectric.buildService(Audioplayer_1588224934_5b6edecc7c_PlaylistManager.class,
                        new Intent(ACTION_CANCEL, null, app, Audioplayer_1588224934_5b6edecc7c_PlaylistManager.class));
        heard.clear();
        controller.create().startCommand(0, 1);
        controller.withIntent(createLoadIntent(app, "mix.json")).startCommand(0, 2);
        Host.await(() -> heard.size() >= 1);

        assertEquals(BROADCAST_ERROR, heard.get(0).getAction());
        assertEquals("CANCELLED_LOADING", status(heard.get(0)));
        assertSame(before, getCurrentPlaylist());
    }

    @Test
    public void statusQueriesReadTheSavedStatus() {
        setCurrentPlaylist(null);
        // With no current playlist this expand ends in ERROR_EXPANDING as its only broadcast, and
        // afterwards every status query must be false.
        final Intent expand = run(expandAndSave("mix.json"), 1);
        assertEquals("ERROR_EXPANDING", status(expand));
        assertFalse(isLoading(app) || isExpanding(app) || isSavingOrExpanding(app));

        // Writes the status straight into the service's preferences under STATUS; commit is
        // synchronous, so the queries read it at once. EXPANDING counts as loading, expanding and
        // saving-or-expanding, while SAVING counts only for the last.
        app.getSharedPreferences("com.ElriBex.TWICE.Audioplayer_1588224934_5b6edecc7c.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(isLoading(app) && isExpanding(app) && isSavingOrExpanding(app));
        app.getSharedPreferences("com.ElriBex.TWICE.Audioplayer_1588224934_5b6edecc7c.PlaylistManager", 0)
                .edit().putString("STATUS", "SAVING").commit();
        assertTrue(isSavingOrExpanding(app));
        assertFalse(isLoading(app) || isExpanding(app));
    }
}
