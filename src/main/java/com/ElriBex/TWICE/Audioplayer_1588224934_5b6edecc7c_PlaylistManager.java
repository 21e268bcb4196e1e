package com.ElriBex.TWICE;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, save and expand requests one at a time on its worker thread. Each
 * outcome is recorded as a status in shared preferences and announced with a broadcast intent.
 */
public class Audioplayer_1588224934_5b6edecc7c_PlaylistManager extends IntentService {
    /**
     * Maximum playlist age used when a load intent has no max-age extra: one day, 86,400,000 ms.
     */
    private static final long MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static so the playlist outlives a single request and a single service instance.
     * ACTION_EXPAND and ACTION_SAVE work on this playlist, not on data in their intent.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.Loader playlistLoader;
    private volatile Playlist.Expander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Creates an intent used to load a playlist.
     *
     * @param context  the hosting {@code Context}
     * @param playlistFilename the filename for the playlist
     * @return an {@code Intent} formatted for creating an instance of this class
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1588224934_5b6edecc7c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started here
        // accepts a playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Default constructor.
     */
    public Audioplayer_1588224934_5b6edecc7c_PlaylistManager() {
        super("Audioplayer_1588224934_5b6edecc7c_PlaylistManager");
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** {@inheritDoc} */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread because the worker thread is busy with the
        // running request and would only see the cancel after that request ends.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            // The flag covers a cancel that arrives before a loader or expander exists.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.Loader.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued and reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId); // Required if you override this method.
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        // While status is SAVING, playlistLoader holds the saving loader, so it is not marked
        // cancelled. Only a load that is RUNNING or WAITING is stopped.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            if ((playlistLoader.state == Playlist.Loader.State.RUNNING)
                    || (playlistLoader.state == Playlist.Loader.State.WAITING)) {
                playlistLoader.state = Playlist.Loader.State.CANCELLED;
            }
        }
        if ((playlistExpander != null)
            && ((playlistExpander.state == Playlist.Expander.State.RUNNING)
                || (playlistExpander.state == Playlist.Expander.State.PENDING))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Result of the load or expand; null means nothing usable was produced.
        Playlist digest = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing this falls back to one day. A value of 0 or less turns
                // off the age check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                // A null or empty filename fails at once with ERROR_LOADING. When it is null, the
                // error broadcast has no filename extra.
                if ((playlistFilename == null) || ("".equals(playlistFilename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    digest = loadPlaylist(playlistFilename, maxAgeMillisecs);
                    // Cancellation is checked after loading returns, because a cancel can arrive
                    // mid-load. It wins over a loaded result, which is then neither broadcast nor
                    // made current.
                    if (cancelled || ((playlistLoader != null) && (playlistLoader.isCancelled()))
                            || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (digest != null) {
                        broadcastPlaylistLoaded(digest, playlistFilename);
                    } else {
                        // The broadcast carries whatever status loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastPlaylistNotLoaded(playlistFilename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once so that setCurrentPlaylist cannot swap the playlist during expansion.
                final Playlist playlist = currentPlaylist;
                final String playlistId;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = playlist.id;
                    // All four ids must name string-array resources. A missing extra yields 0,
                    // which getStringArray cannot resolve.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename. A null filename passes
                    // this test and is then rejected by savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));
                    // Checked before reading resources, so an earlier cancel skips the expansion
                    // work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.Expander(playlist.id,
                                    playlist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Playlist-level metadata is copied from the current playlist;
                                // only the tracks come from the resource arrays.
                                playlistExpander.description = playlist.description;
                                playlistExpander.artist = playlist.artist;
                                playlistExpander.album = playlist.album;
                                playlistExpander.artwork = playlist.artwork;
                                digest = playlistExpander
                                        .setTracks(files, titles, descriptions, trackTypes)
                                        .expand();
                            }
                        }
                    }
                    // As in the load branch, cancellation wins over a produced result.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (digest != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded digest, which becomes
                        // currentPlaylist in broadcastPlaylistExpanded on the next line.
                        AudioService.onPlaylistExpanded(digest);
                        broadcastPlaylistExpanded(digest);
                        if (saveAfterExpanding) {
                            // Runs after digest has become current. Status then moves from
                            // EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                            savePlaylist(digest, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /** Loads a playlist from the given file; returns null if it is stale or could not be loaded. */
    private Playlist loadPlaylist(final String playlistFilename, long maxAgeMillisecs) {
        Playlist digest = null;
        playlistLoader = new Playlist.Loader();
        if (playlistLoader != null) {
            try {
                // Taken before load so the age is measured from the start of the request, not from
                // when loading ends.
                final long loadingStartTime = System.currentTimeMillis();
                playlistLoader.load(this, playlistFilename);
                // A cancelled or unfinished loader yields null and leaves the status as LOADING.
                if ((playlistLoader.isCancelled())
                        || (playlistLoader.state != Playlist.Loader.State.FINISHED)) {
                    // Nothing to return.
                } else {
                    // Example: a timestamp 90,000,000 ms before start gives an age of 90,000,000,
                    // which exceeds a one-day limit of 86,400,000, so the playlist is STALE. A
                    // negative age, meaning a timestamp after the start, also counts as stale.
                    final long playlistAge = loadingStartTime - playlistLoader.timestamp;
                    if ((maxAgeMillisecs > 0)
                            && ((playlistAge < 0) || (playlistAge > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        digest = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before the broadcast. currentPlaylist is set
                        // only later, in broadcastPlaylistLoaded.
                        AudioService.onPlaylistLoaded(digest);
                    }
                }
            } catch (FileNotFoundException fileNotFoundException) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return digest;
    }

    /**
     * Stores the specified playlist to persistent storage.
     */
    private void savePlaylist(final Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from an earlier load. onDestroy relies on status SAVING to
            // avoid marking this loader cancelled.
            playlistLoader = new Playlist.Loader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }
            // Reached only when save did not throw.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
    }

    /** Sets the object status and saves it to persistent storage. */
    private void setStatus(final PlaylistStatus value) {
        // The field is set before the preference so that broadcasts built right afterwards carry
        // the new status.
        status = value;
        saveStatusPref(PREF_STATUS, value);
    }

    /**
     * Sends {@code Intent} for a successfully loaded {@code Playlist}.
     *
     * @param playlist source {@code Playlist}
     * @param playlistFilename the filename
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String playlistFilename) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist changes only on a successful load broadcast.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Sends an {@code Intent} when playlist loading fails.
     *
     * @param playlistFilename the playlist filename
     */
    private void broadcastPlaylistNotLoaded(final String playlistFilename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its name, so receivers convert it back with
        // PlaylistStatus.valueOf.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends {@code Intent} for a successfully expanded playlist.
     *
     * @param playlist the expanded playlist
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Sends {@code Intent} when playlist saving is successfully finished.
     *
     * @param filename the filename for the saved playlist
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /** Saves a PlaylistStatus value to SharedPreferences. */
    private void saveStatusPref(final String key, final PlaylistStatus value) {
        final SharedPreferences sp = getSharedPreferences(INSTANCE_PREFERENCES, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                // commit() writes synchronously, so readStatus in another component sees the value
                // once setStatus returns.
                spe.putString(key, value.name()).commit();
            }
        }
    }

    /** Reads a PlaylistStatus value from SharedPreferences. */
    static PlaylistStatus readStatus(
            final ContextWrapper contextWrapper) {
        // Must use the same preferences name as saveStatusPref(), otherwise the saved
        // status won't be found here.
        PlaylistStatus digest = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = contextWrapper.getSharedPreferences(
                INSTANCE_PREFERENCES, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PREF_STATUS)) {
                // valueOf throws IllegalArgumentException when the stored name matches no
                // PlaylistStatus constant, for example after a constant is renamed.
                digest = PlaylistStatus.valueOf(sp.
                        getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return digest;
    }

    /**
     * Sends {@code Intent} for an error.
     *
     * @param playlistFilename the filename of the failed playlist
     * @param playlistId the playlist ID
     */
    private void broadcastError(final String playlistFilename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out rather than stored, so receivers must handle missing extras.
        if (playlistFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @return true if the saved status is expanding.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These read the persisted status, which outlives the service. If the process ends
        // mid-expansion, EXPANDING remains.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * @return true if the saved status is loading or expanding.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus digestStatus = readStatus(contextWrapper);
        return ((digestStatus == PlaylistStatus.LOADING)
                || (digestStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * @return true if the saved status is saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus digestStatus = readStatus(contextWrapper);
        return ((digestStatus == PlaylistStatus.SAVING)
                || (digestStatus == PlaylistStatus.EXPANDING));
    }

    public static String getActionPrefix() {
        return "com.ElriBex.TWICE.Audioplayer_1588224934_5b6edecc7c.PlaylistManager.";
    }

    /**
     * These constants call a method, so they are not compile-time constants and are initialised in
     * textual order. Each base must stay declared above the names built from it.
     */
    static final String ACTION_BASE = getActionPrefix();

    /**
     * Prefix for broadcasted messages.
     */
    static final String BROADCAST_BASE = getActionPrefix() + "broadcast.";

    /**
     * Indicates that a playlist was successfully loaded.
     */
    static final String BROADCAST_PLAYLIST_LOADED
            = BROADCAST_BASE + "PLAYLIST_LOADED";

    /**
     * Indicates that a playlist failed to load.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED
            = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";

    /**
     * Indicates that a playlist was successfully expanded.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED
            = BROADCAST_BASE + "PLAYLIST_EXPANDED";

    /**
     * Indicates that a playlist was successfully saved.
     */
    static final String BROADCAST_PLAYLIST_SAVED
            = BROADCAST_BASE + "PLAYLIST_SAVED";

    /**
     * Indicates an error.
     */
    static final String BROADCAST_ERROR
            = BROADCAST_BASE + "ERROR";

    /**
     * Indicates that an operation should be cancelled.
     */
    static final String ACTION_CANCEL
            = ACTION_BASE + "action.CANCEL";

    /**
     * Triggers a playlist loading operation.
     */
    static final String ACTION_LOAD
            = ACTION_BASE + "action.LOAD";

    /**
     * Triggers playlist expansion.
     */
    static final String ACTION_EXPAND
            = ACTION_BASE + "action.EXPAND";

    /**
     * Triggers playlist saving.
     */
    static final String ACTION_SAVE
            = ACTION_BASE + "action.SAVE";

    /**
     * Indicates that instance settings will be saved to a preferences file with this name.
     */
    private static final String INSTANCE_PREFERENCES
            = "com.ElriBex.TWICE.Audioplayer_1588224934_5b6edecc7c.PlaylistManager";

    /**
     * Used by SharedPreferences to store the PlaylistManager instance status.
     */
    private static final String PREF_STATUS
            = "STATUS";

    /**
     * Name of an {@code Intent} extra containing the data filename.
     */
    private static final String EXTRA_FILENAME
            = "com.ElriBex.TWICE.PlaylistManager.extra.FILENAME";

    /**
     * Name of an {@code Intent} extra containing a maximum age.
     */
    static final String EXTRA_MAX_AGE_MILLISECS
            = "com.ElriBex.TWICE.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Name of an {@code Intent} extra with the resource id of the list of filenames.
     */
    static final String EXTRA_FILES_RES_ID
            = "com.ElriBex.TWICE.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Name of an {@code Intent} extra with the resource id of the list of titles.
     */
    static final String EXTRA_TITLES_RES_ID
            = "com.ElriBex.TWICE.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Name of an {@code Intent} extra with the resource id of the list of descriptions.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.ElriBex.TWICE.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Name of an {@code Intent} extra with the resource id of the list of track types.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.ElriBex.TWICE.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Name of an {@code Intent} Boolean extra with the flag indicating that the playlist should
     * be persisted after an expansion operation.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.ElriBex.TWICE.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of an {@code Intent} extra containing a reference to the playlist id.
     */
    static final String EXTRA_PLAYLIST_ID
            = "com.ElriBex.TWICE.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of an {@code Intent} extra containing a reference to the status.
     */
    static final String EXTRA_STATUS
            = "com.ElriBex.TWICE.PlaylistManager.extra.STATUS";
}
