/*
 * Holds the latest playlist in a volatile static field, so a value stored on one thread is visible
 * on others; the class cannot be instantiated.
 */
package com.de.abril.mantap;

/**
 * Told by the PlaylistManagers of each playlist they load or expand. Nothing in this app plays
 * audio yet, so it only keeps that playlist as the one the player works on.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
