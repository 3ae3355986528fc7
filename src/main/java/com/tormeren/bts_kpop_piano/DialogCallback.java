package com.tormeren.bts_kpop_piano;

/**
 * Receives the result of a track info request on the main thread.
 */
interface DialogCallback {

	/**
	 * @param info the file's tags, or null when the file has none
	 */
	void onTrackInfo(TrackInfo info);
}
