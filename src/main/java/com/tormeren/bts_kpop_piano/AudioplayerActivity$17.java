package com.tormeren.bts_kpop_piano;

/**
 * Once track info arrives, fills in the activity's track fields for item, then replaces dialog 3
 * with dialog 2.
 */
final class AudioplayerActivity$17
  implements DialogCallback
{
  final Audioplayer_1586192880_0d6fa11b39 audioPlayer;
  final AudioItem item;

  AudioplayerActivity$17(Audioplayer_1586192880_0d6fa11b39 paramAudioPlayer, AudioItem paramAudioItem)
  {
    audioPlayer = paramAudioPlayer;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    audioPlayer.removeDialog(3);
    audioPlayer.stopTrackInfoRequest();
    audioPlayer.infoTitle = item.title;
    // With no track info, artist, album and genre are set to empty so values from the previous
    // track don't carry over. The comment is always cleared.
    if (paramTrackInfo != null) {
      audioPlayer.infoArtist = paramTrackInfo.artist;
      audioPlayer.infoAlbum = paramTrackInfo.album;
      audioPlayer.infoGenre = paramTrackInfo.genre;
    } else {
      audioPlayer.infoArtist = "";
      audioPlayer.infoAlbum = "";
      audioPlayer.infoGenre = "";
    }
    audioPlayer.infoComment = "";
    audioPlayer.infoPath = item.path;
    audioPlayer.updateTrackInfo();
    audioPlayer.trackInfoPending = true;
    audioPlayer.prepareTrackInfoDialog();
    audioPlayer.showDialog(2);
  }
}
