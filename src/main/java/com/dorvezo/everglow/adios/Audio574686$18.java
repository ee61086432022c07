package com.dorvezo.everglow.adios;

final class Audio574686$18
  implements Runnable
{
  final Audio574686 this$0;
  final AudioItem track;

  Audio574686$18(Audio574686 audio, AudioItem item)
  {
    this$0 = audio;
    track = item;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio574686.access$5300(this$0);
    Audio574686.access$5500(this$0);
    // Shows only the track's title and description. Every other info field is blanked so no
    // earlier values remain.
    this$0.trackInfoTitle = track.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = track.description;
    Audio574686.access$5100(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
