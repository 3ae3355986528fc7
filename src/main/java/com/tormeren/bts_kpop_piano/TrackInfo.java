package com.tormeren.bts_kpop_piano;

/**
 * The tags read from a track's file. Any of them is empty when the file does not name it.
 */
final class TrackInfo {

	final String artist;
	final String album;
	final String genre;

	TrackInfo(String artist, String album, String genre) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
