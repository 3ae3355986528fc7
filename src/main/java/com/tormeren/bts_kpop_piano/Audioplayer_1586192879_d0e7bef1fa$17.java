package com.tormeren.bts_kpop_piano;

// Fills the current track fields from the looked-up 
// track info and shows the playback dialog.
final class Audioplayer_1586192879_d0e7bef1fa$17 
	implements DialogCallback {
	
	final Audioplayer_1586192879_d0e7bef1fa owner;
	final AudioItem item;
	
	
	Audioplayer_1586192879_d0e7bef1fa$17(
			Audioplayer_1586192879_d0e7bef1fa owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	
	/**
	 * When track info is missing, artist, album and genre are set to empty strings, so the
	 * previous track's values are not kept. The comment is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.loadMetronomeSounds();
		owner.currentTitle = item.title;
		if (trackInfo != null) { 
			owner.currentArtist = trackInfo.artist;
			owner.currentAlbum = trackInfo.album;
			owner.currentGenre = trackInfo.genre;
		} else {
			owner.currentArtist = "";
			owner.currentAlbum = "";
			owner.currentGenre = "";
		}
		owner.currentComment = "";
		owner.currentDescription = item.description;
		// Set the total seconds.
		owner.setTimer();
		// trackReady is set before dispatchAudioUpdate, so the update already sees the track as
		// ready.
		owner.trackReady = true;
		owner.dispatchAudioUpdate();
		owner.showDialog(2);
	}
}
