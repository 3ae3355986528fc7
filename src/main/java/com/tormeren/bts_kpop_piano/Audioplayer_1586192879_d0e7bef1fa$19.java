package com.tormeren.bts_kpop_piano;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audioplayer_1586192879_d0e7bef1fa$19 implements Runnable {
	final Audioplayer_1586192880_0d6fa11b39 owner;
	
	Audioplayer_1586192879_d0e7bef1fa$19(
			Audioplayer_1586192880_0d6fa11b39 owner) {
		this.owner = owner;
	}
	
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
