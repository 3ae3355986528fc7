/*
 * Forwards one item's download outcome to the owning player, passing the item together with the
 * result. On certain status callbacks it stores the reported URL in the owner's failedUrl field.
 */
package com.tormeren.bts_kpop_piano;

final class ItemDownloadListener implements Downloader.DownloadListener
{

	private final Audioplayer_1586192880_0d6fa11b39 owner;
	private final AudioItem item;
	
	ItemDownloadListener(Audioplayer_1586192880_0d6fa11b39 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(DownloadResult result)
	{
		owner.handleDownloadResult(item, result);
	}

	@Override
	public final void onStatus(String url, int status)
	{
		// remember the URL only for these two status codes
		if ((status == -3) || (status == -1))
		{
			// Overwrites any earlier value; other status codes leave the field unchanged.
			owner.failedUrl = url;
		}
	}
}
