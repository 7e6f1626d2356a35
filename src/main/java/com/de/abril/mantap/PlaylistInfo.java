package com.de.abril.mantap;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v2TagFactory;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

/**
 * The tag fields of a track, read from its ID3v2 tag.
 */
final class PlaylistInfo {
	final String artist;
	final String album;
	final String genre;

	private PlaylistInfo(String artist, String album, String genre) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}

	/**
	 * Returns null when the bytes carry no readable ID3v2 tag.
	 */
	static PlaylistInfo read(LoadResult result) {
		try {
			ID3v2 tag = ID3v2TagFactory.createTag(result.bytes);
			return new PlaylistInfo(tag.getArtist(), tag.getAlbum(), tag.getGenreDescription());
		} catch (NoSuchTagException | UnsupportedTagException | InvalidDataException e) {
			return null;
		}
	}
}
