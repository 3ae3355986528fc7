package com.tormeren.bts_kpop_piano;

/**
 * Passes the outcome of one item's download on to the activity.
 */
final class AudioplayerActivity$16
  implements Downloader.DownloadListener
{
  final AudioplayerActivity audioPlayer;
  final AudioItem item;

  AudioplayerActivity$16(AudioplayerActivity paramAudioPlayer, AudioItem paramAudioItem)
  {
    audioPlayer = paramAudioPlayer;
    item = paramAudioItem;
  }

  @Override
  public final void onStatus(String paramString, int paramInt) {
    // Only status codes -3 and -1 store the message as lastDownloadError. All other codes are
    // ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      audioPlayer.lastDownloadError = paramString;
    }
  }

  @Override
  public final void onDownloadComplete(DownloadResult paramDownloadResult) {
    AudioplayerActivity.access$3300(audioPlayer, item, paramDownloadResult);
  }
}
