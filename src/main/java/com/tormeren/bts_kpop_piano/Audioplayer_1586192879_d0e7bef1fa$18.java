package com.tormeren.bts_kpop_piano;

// Fills the current track fields without track info 
// and shows the track info dialog.
final class Audioplayer_1586192879_d0e7bef1fa$18 
	implements Runnable {
	
	final Audioplayer_1586192880_0d6fa11b39 owner;
	final AudioItem item;
	
	
	Audioplayer_1586192879_d0e7bef1fa$18(
			Audioplayer_1586192880_0d6fa11b39 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	
	@Override 
	public final void run() {
		
		owner.removeDialog(3);
		owner.stopTrackInfoRequest();
		// Here the dialog is prepared before the track fields are filled and before
		// trackInfoPending is set.
		owner.prepareTrackInfoDialog();
		
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoPath = item.path;
		// Put the fields on the now-playing line.
		owner.updateTrackInfo();
		owner.trackInfoPending = true;
		
		owner.showDialog(2);
	}
}
