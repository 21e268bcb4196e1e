/*
 * Holds one shared playlist reference that both callbacks set, and the last call wins. The field
 * is volatile, so a reader on another thread sees the latest assignment without locking.
 */
package com.ElriBex.TWICE;

/**
 * The player's side of the playlist: it keeps the playlist that the playlist manager last loaded
 * or expanded, for playback.
 */
public final class AudioService {

    /** The playlist to play. */
    static volatile Playlist playlist;

    private AudioService() {
    }

    /** @param loaded the playlist that was just loaded */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** @param expanded the playlist that was just expanded */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
