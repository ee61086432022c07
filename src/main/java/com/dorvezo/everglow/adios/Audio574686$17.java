package com.dorvezo.everglow.adios;

final class Audio574686$17
  implements DetailsListener
{
  final Audio574686 this$0;
  final AudioItem track;

  Audio574686$17(Audio574686 audio, AudioItem item)
  {
    this$0 = audio;
    track = item;
  }

  @Override
  public final void onDetailsLoaded(TrackDetails details)
  {
    this$0.removeDialog(3);
    Audio574686.access$5300(this$0);
    this$0.trackInfoTitle = track.title;
    // With no details, artist, album and year are blanked so values from an earlier track are not
    // shown.
    if (details != null)
    {
      this$0.trackInfoArtist = details.artist;
      this$0.trackInfoAlbum = details.album;
      this$0.trackInfoYear = details.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // Always cleared, whether or not details arrived.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = track.description;
    Audio574686.access$5100(this$0);
    this$0.showingTrackInfo = true;
    Audio574686.access$5500(this$0);
    this$0.showDialog(2);
  }
}
