package com.tormeren.bts_kpop_piano;

/**
 * Used when track info is unavailable: shows item's title and description with every other field
 * empty, then dialog 2.
 */
final class AudioplayerActivity$18
  implements Runnable
{
  final AudioplayerActivity audioPlayer;
  final AudioItem item;

  AudioplayerActivity$18(AudioplayerActivity paramAudioPlayer, AudioItem paramAudioItem)
  {
    audioPlayer = paramAudioPlayer;
    item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    audioPlayer.removeDialog(3);
    AudioplayerActivity.access$5300(audioPlayer);
    // The order differs from AudioplayerActivity$17: access$5500 runs here before the fields are
    // set and before trackInfoAvailable becomes true.
    AudioplayerActivity.access$5500(audioPlayer);
    audioPlayer.trackTitle = item.title;
    audioPlayer.trackArtist = "";
    audioPlayer.trackAlbum = "";
    audioPlayer.trackYear = "";
    audioPlayer.trackGenre = "";
    audioPlayer.trackDescription = item.description;
    AudioplayerActivity.access$5100(audioPlayer);
    audioPlayer.trackInfoAvailable = true;
    audioPlayer.showDialog(2);
  }
}
