package com.tormeren.bts_kpop_piano;

// Fills the current track fields from the looked-up 
// track info and shows the track info dialog.
final class Audioplayer_1586192879_d0e7bef1fa$17 
	implements DialogCallback {
	
	final Audioplayer_1586192880_0d6fa11b39 owner;
	final AudioItem item;
	
	
	Audioplayer_1586192879_d0e7bef1fa$17(
			Audioplayer_1586192880_0d6fa11b39 owner,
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
		owner.stopTrackInfoRequest();
		owner.infoTitle = item.title;
		if (trackInfo != null) { 
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoPath = item.path;
		// Put the fields on the now-playing line.
		owner.updateTrackInfo();
		// trackInfoPending is set before prepareTrackInfoDialog, so the dialog already sees the
		// info as pending.
		owner.trackInfoPending = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
