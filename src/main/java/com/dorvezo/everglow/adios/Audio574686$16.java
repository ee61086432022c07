package com.dorvezo.everglow.adios;

final class Audio574686$16
  implements LoadListener
{
  final Audio574686 this$0;
  final AudioItem track;

  Audio574686$16(Audio574686 audio, AudioItem item)
  {
    this$0 = audio;
    track = item;
  }

  @Override
  public final void onLoaded(LoadResult loadResult)
  {
    Audio574686.access$3300(this$0, track, loadResult);
  }

  @Override
  public final void onLoadFailed(String html, int responseCode)
  {
    // Only response codes -3 and -1 keep the html. All other error codes are ignored.
    if ((responseCode == -3) || (responseCode == -1))
      this$0.lastBadHtml = html;
  }
}
