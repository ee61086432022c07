/*
 * Listens for one AudioItem's load: success shows that item's track info dialog, and failures with
 * response code -3 or -1 keep the returned HTML on outer, while other codes are ignored.
 */
package com.dorvezo.everglow.adios;

final class AudioItemCallback implements LoadListener {
  final Audio607261 outer;
   final AudioItem item;

   AudioItemCallback(final Audio607261 outer, final AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onLoaded(final LoadResult loadResult) {
       outer.showTrackInfoDialog(item, loadResult);
   }

   @Override
   public final void onLoadFailed(final String html, final int responseCode) {
      switch (responseCode) {
      case -3:
      case -1:
         outer.lastBadHtml = html;
         break;
      }
   }
}
