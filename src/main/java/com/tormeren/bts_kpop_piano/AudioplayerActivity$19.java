package com.tormeren.bts_kpop_piano;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure in a toast. The track fields are left unchanged.
 */
final class AudioplayerActivity$19
  implements Runnable
{
  final Audioplayer_1586192880_0d6fa11b39 audioPlayer;

  AudioplayerActivity$19(Audioplayer_1586192880_0d6fa11b39 paramAudioPlayer)
  {
    audioPlayer = paramAudioPlayer;
  }

  @Override
  public final void run()
  {
    audioPlayer.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, 1).show();
  }
}
