/*
 * Receives track information for one item and fills the owner's info fields from it before showing
 * dialog 2. The title and path always come from the item rather than from the info.
 */
package com.tormeren.bts_kpop_piano;

final class TrackInfoDialogCallback implements DialogCallback
{
	
	final Audioplayer_1586192880_0d6fa11b39 owner;
	final AudioItem item;

	TrackInfoDialogCallback(Audioplayer_1586192880_0d6fa11b39 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.stopTrackInfoRequest();
		owner.infoTitle = item.title;
		// A null info blanks artist, album and genre instead of failing; the comment field is
		// blanked in both cases.
		if (info != null)
		{
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoGenre = info.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoPath = item.path;
		owner.updateTrackInfo();
		owner.trackInfoPending = true;
		// Unlike ShowTrackDialogRunnable, this callback runs prepareTrackInfoDialog after the
		// fields are filled and updateTrackInfo has run.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
