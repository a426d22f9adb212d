package com.lannerel.lilxan;

/**
 * What is known of a track beyond its title.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
