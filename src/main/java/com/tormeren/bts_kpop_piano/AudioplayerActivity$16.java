package com.tormeren.bts_kpop_piano;

/**
 * Passes the outcome of one item's download on to the activity.
 */
final class AudioplayerActivity$16
  implements Downloader.DownloadListener
{
  final Audioplayer_1586192880_0d6fa11b39 audioPlayer;
  final AudioItem item;

  AudioplayerActivity$16(Audioplayer_1586192880_0d6fa11b39 paramAudioPlayer, AudioItem paramAudioItem)
  {
    audioPlayer = paramAudioPlayer;
    item = paramAudioItem;
  }

  @Override
  public final void onStatus(String paramString, int paramInt) {
    // Only status codes -3 and -1 store the URL as failedUrl. All other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      audioPlayer.failedUrl = paramString;
    }
  }

  @Override
  public final void onResult(DownloadResult paramDownloadResult) {
    audioPlayer.handleDownloadResult(item, paramDownloadResult);
  }
}
