/*
 * Refreshes the owner's track information for one item using only its title and path, with the
 * other fields blanked, then marks the info as pending and shows dialog 2 after removing dialog 3.
 */
package com.tormeren.bts_kpop_piano;

final class ShowTrackDialogRunnable implements Runnable
{

	final Audioplayer_1586192880_0d6fa11b39 owner;
	final AudioItem item;

	ShowTrackDialogRunnable(Audioplayer_1586192880_0d6fa11b39 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.stopTrackInfoRequest();
		owner.prepareTrackInfoDialog();
		// The fields are set after prepareTrackInfoDialog and before updateTrackInfo, so
		// updateTrackInfo sees the new values.
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoPath = item.path;
		owner.updateTrackInfo();
		owner.trackInfoPending = true;
		owner.showDialog(2);
	}
	
}
