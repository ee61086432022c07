package com.dorvezo.everglow.adios;

/**
 * What a live stream's server status page says: whether the stream is up, its listeners, its
 * bitrate and the title it is playing.
 */
public class LoadResult {
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    /**
     * 1 while the stream is up, 0 when it is down.
     */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String streamTitle;

    public LoadResult(int status, int currentListeners, int uniqueListeners, int peakListeners,
                      int maxListeners, int bitrate, String streamTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    /**
     * The result that stands for "nothing was loaded"; screens compare with it by reference.
     */
    public static LoadResult empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
