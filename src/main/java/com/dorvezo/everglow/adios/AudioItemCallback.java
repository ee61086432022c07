package com.dorvezo.everglow.adios;

final class AudioItemCallback implements PageLoader.LoadListener {
  final AudioPlayerActivity outer;
   final AudioItem item;

   AudioItemCallback(final AudioPlayerActivity outer, final AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onResult(final LoadResult loadResult) {
       outer.showTrackInfoDialog(item, loadResult);
   }

   @Override
   public final void onError(final String html, final int responseCode) {
      // Only codes -3 and -1 keep the returned HTML. Other error codes are ignored.
      switch (responseCode) {
      case -3:
      case -1:
         outer.lastBadHtml = html;
         break;
      }
   }
}
