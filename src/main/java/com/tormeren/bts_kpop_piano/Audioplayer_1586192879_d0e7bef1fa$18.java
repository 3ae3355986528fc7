package com.tormeren.bts_kpop_piano;

// Fills the current track fields without track info 
// and shows the playback dialog.
final class Audioplayer_1586192879_d0e7bef1fa$18 
	implements Runnable {
	
	final Audioplayer_1586192879_d0e7bef1fa owner;
	final AudioItem item;
	
	
	Audioplayer_1586192879_d0e7bef1fa$18(
			Audioplayer_1586192879_d0e7bef1fa owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	
	@Override 
	public final void run() {
		
		owner.removeDialog(3);
		owner.loadMetronomeSounds();
		// Here the update goes out before the track fields are filled and before trackReady is
		// set.
		owner.dispatchAudioUpdate();
		
		owner.currentTitle = item.title;
		owner.currentArtist = "";
		owner.currentAlbum = "";
		owner.currentGenre = "";
		owner.currentComment = "";
		owner.currentDescription = item.description;
		// Set the total seconds.
		owner.setTimer();
		owner.trackReady = true;
		
		owner.showDialog(2);
	}
}
