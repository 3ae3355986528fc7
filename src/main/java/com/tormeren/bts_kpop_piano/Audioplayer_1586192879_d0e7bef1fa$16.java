package com.tormeren.bts_kpop_piano;

// Passes the download results of an item to the player.
final class Audioplayer_1586192879_d0e7bef1fa$16 implements Downloader.DownloadListener { 
	
	final Audioplayer_1586192880_0d6fa11b39 owner;
	final AudioItem item;
	
	
	Audioplayer_1586192879_d0e7bef1fa$16(Audioplayer_1586192880_0d6fa11b39 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	
	@Override
	public final void onResult(DownloadResult result) {
		owner.handleDownloadResult(
				item, result);
	}
	
	
	@Override
	public final void onStatus(String filename, int position) {
		// Only positions -3 and -1 store the filename as failedUrl. Any other position is ignored.
		if (position == -3 ||
				position == -1) {
			owner.failedUrl = 
				filename;
		}	
	}
}
