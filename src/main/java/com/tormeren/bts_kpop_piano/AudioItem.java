package com.tormeren.bts_kpop_piano;

/**
 * One track of the playlist as the player screen handles it: its title and its URL.
 */
final class AudioItem {

	final String title;
	final String path;

	AudioItem(String title, String path) {
		this.title = title;
		this.path = path;
	}
}
