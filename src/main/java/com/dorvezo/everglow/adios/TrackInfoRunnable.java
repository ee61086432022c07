package com.dorvezo.everglow.adios;

final class TrackInfoRunnable implements Runnable {
  final AudioPlayerActivity outer;
   final AudioItem item;

   TrackInfoRunnable(final AudioPlayerActivity outer, final AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
     outer.removeDialog(3);
     outer.clearTrackInfoState();
     // Unlike DetailsLoadedCallback, this prepares the dialog before the fields are filled.
     // Refresh runs afterwards.
     outer.prepareTrackInfoDialog();
     outer.trackInfoTitle = item.title;
     outer.trackInfoArtist = "";
     outer.trackInfoAlbum = "";
     outer.trackInfoYear = "";
     outer.trackInfoShoutcast = "";
     outer.trackInfoDescription = item.description;
     outer.refreshTrackInfoView();
     outer.showingTrackInfo = true;
     outer.showDialog(2);
   }
}
