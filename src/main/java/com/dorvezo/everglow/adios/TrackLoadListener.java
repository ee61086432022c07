/*
 * Hands a successful load, together with its AudioItem, to Audio574679.showTrackInfoDialog. On
 * failure it keeps the returned HTML in lastBadHtml only for status codes -3 and -1; any other
 * failure is ignored.
 */
package com.dorvezo.everglow.adios;

final class TrackLoadListener implements LoadListener {
    final Audio574679 audio;
    final AudioItem item;

    TrackLoadListener(Audio574679 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final LoadResult result) {
        audio.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onLoadFailed(final String html, final int statusCode) {

        if (statusCode == -3
                || statusCode == -1) {
            audio.lastBadHtml = html;
            return;
        }
    }

}
