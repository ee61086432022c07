package com.dorvezo.everglow.adios;

final class TrackInfoRunnable implements Runnable {
  final Audio607261 outer;
   final AudioItem item;

   TrackInfoRunnable(final Audio607261 outer, final AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
     outer.removeDialog(3);
     outer.infoTask = null;
     // Unlike DetailsLoadedCallback, this clears the pending track before the fields are filled.
     // The scroll reset runs afterwards.
     outer.pendingItem = null;
     outer.trackInfoTitle = item.title;
     outer.trackInfoArtist = "";
     outer.trackInfoAlbum = "";
     outer.trackInfoYear = "";
     outer.trackInfoShoutcast = "";
     outer.trackInfoDescription = item.description;
     outer.trackInfoScrollY = 0;
     outer.showingTrackInfo = true;
     outer.showDialog(2);
   }
}
