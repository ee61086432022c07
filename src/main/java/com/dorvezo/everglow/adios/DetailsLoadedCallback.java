package com.dorvezo.everglow.adios;

final class DetailsLoadedCallback implements DetailsListener {
   final AudioPlayerActivity outer;
   final AudioItem item;

   DetailsLoadedCallback(final AudioPlayerActivity outer, final AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onDetailsLoaded(final TrackDetails details) {
       // Dialog 3 is removed before dialog 2 is shown.
       outer.removeDialog(3);
       outer.clearTrackInfoState();
       outer.trackInfoTitle = item.title;
      // Null details leave artist, album and year blank rather than keeping stale values.
      if (details != null) {
          outer.trackInfoArtist = details.artist;
          outer.trackInfoAlbum = details.album;
          outer.trackInfoYear = details.year;
      }
      else {
          outer.trackInfoArtist = "";
          outer.trackInfoAlbum = "";
          outer.trackInfoYear = "";
      }
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.refreshTrackInfoView();
      outer.showingTrackInfo = true;
      // The dialog is prepared after all fields are set.
      outer.prepareTrackInfoDialog();
      outer.showDialog(2);
   }
}
