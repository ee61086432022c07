package com.dorvezo.everglow.adios;

/**
 * The tags read from a track's file.
 */
public class TrackDetails {
    public String artist;
    public String album;
    public String year;
}
