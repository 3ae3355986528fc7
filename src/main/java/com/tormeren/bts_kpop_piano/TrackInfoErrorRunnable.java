/*
 * Removes dialog 3 on the owner and shows a long toast saying track info could not be obtained,
 * with the owner serving as the toast's context.
 */
package com.tormeren.bts_kpop_piano;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1586192880_0d6fa11b39 owner;

    TrackInfoErrorRunnable(Audioplayer_1586192880_0d6fa11b39 owner)
    {
    	this.owner = owner;
    }

    @Override
	public final void run()
    {
    	owner.removeDialog(3);
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
