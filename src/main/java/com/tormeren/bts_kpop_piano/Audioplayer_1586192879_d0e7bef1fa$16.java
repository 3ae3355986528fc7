package com.tormeren.bts_kpop_piano;

// Passes the download results of an item to the player.
final class Audioplayer_1586192879_d0e7bef1fa$16 implements TrackDownloader.DownloadListener { 
	
	final Audioplayer_1586192879_d0e7bef1fa owner;
	final AudioItem item;
	
	
	Audioplayer_1586192879_d0e7bef1fa$16(Audioplayer_1586192879_d0e7bef1fa owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	
	@Override
	public final void onItemResolved(DownloadResult result) {
		owner.onDownloadComplete(
				item, result);
	}
	
	
	@Override
	public final void onFileResult(String filename, int position) {
		// Only positions -3 and -1 store the filename on the owner. Any other position is ignored.
		if (position == -3 ||
				position == -1) {
			owner.pendingFilename = 
				filename;
		}	
	}
}
