package com.dorvezo.everglow.adios;

import android.widget.Toast;

final class Audio574686$19
  implements Runnable
{
  final Audio574686 this$0;

  Audio574686$19(Audio574686 audio)
  {
    this$0 = audio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
