package com.tormeren.bts_kpop_piano;

/**
 * Once track info arrives, fills in the activity's track fields for item, then replaces dialog 3
 * with dialog 2.
 */
final class AudioplayerActivity$17
  implements DialogCallback
{
  final AudioplayerActivity audioPlayer;
  final AudioItem item;

  AudioplayerActivity$17(AudioplayerActivity paramAudioPlayer, AudioItem paramAudioItem)
  {
    audioPlayer = paramAudioPlayer;
    item = paramAudioItem;
  }

  @Override
  public final void onResult(TrackInfo paramTrackInfo) {
    audioPlayer.removeDialog(3);
    AudioplayerActivity.access$5300(audioPlayer);
    audioPlayer.trackTitle = item.title;
    // With no track info, artist, album and year are set to empty so values from the previous
    // track don't carry over. Genre is always cleared.
    if (paramTrackInfo != null) {
      audioPlayer.trackArtist = paramTrackInfo.artist;
      audioPlayer.trackAlbum = paramTrackInfo.album;
      audioPlayer.trackYear = paramTrackInfo.year;
    } else {
      audioPlayer.trackArtist = "";
      audioPlayer.trackAlbum = "";
      audioPlayer.trackYear = "";
    }
    audioPlayer.trackGenre = "";
    audioPlayer.trackDescription = item.description;
    AudioplayerActivity.access$5100(audioPlayer);
    audioPlayer.trackInfoAvailable = true;
    AudioplayerActivity.access$5500(audioPlayer);
    audioPlayer.showDialog(2);
  }
}
