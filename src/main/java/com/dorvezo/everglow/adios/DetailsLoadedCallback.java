/*
 * Fills outer's track info fields from a details lookup for one AudioItem and shows the info
 * dialog: dialog 3 is removed, the info task cleared, artist, album and year come from the details
 * or become empty strings when details are null, and dialog 2 is shown last so it sees every field
 * already set.
 */
package com.dorvezo.everglow.adios;

final class DetailsLoadedCallback implements DetailsListener {
   final Audio607261 outer;
   final AudioItem item;

   DetailsLoadedCallback(final Audio607261 outer, final AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onDetailsLoaded(final TrackDetails details) {
       outer.removeDialog(3);
       outer.infoTask = null;
       outer.trackInfoTitle = item.title;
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
      outer.trackInfoScrollY = 0;
      outer.showingTrackInfo = true;
      // The pending track is cleared after all fields are set.
      outer.pendingItem = null;
      outer.showDialog(2);
   }
}
