package com.tormeren.bts_kpop_piano;

/**
 * Used when track info is unavailable: shows item's title and path with every other field
 * empty, then dialog 2.
 */
final class AudioplayerActivity$18
  implements Runnable
{
  final Audioplayer_1586192880_0d6fa11b39 audioPlayer;
  final AudioItem item;

  AudioplayerActivity$18(Audioplayer_1586192880_0d6fa11b39 paramAudioPlayer, AudioItem paramAudioItem)
  {
    audioPlayer = paramAudioPlayer;
    item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    audioPlayer.removeDialog(3);
    audioPlayer.stopTrackInfoRequest();
    // The order differs from AudioplayerActivity$17: prepareTrackInfoDialog runs here before the
    // fields are set and before trackInfoPending becomes true.
    audioPlayer.prepareTrackInfoDialog();
    audioPlayer.infoTitle = item.title;
    audioPlayer.infoArtist = "";
    audioPlayer.infoAlbum = "";
    audioPlayer.infoGenre = "";
    audioPlayer.infoComment = "";
    audioPlayer.infoPath = item.path;
    audioPlayer.updateTrackInfo();
    audioPlayer.trackInfoPending = true;
    audioPlayer.showDialog(2);
  }
}
