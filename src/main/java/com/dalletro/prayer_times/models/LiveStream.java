/*
 * Holds a stream's title, alt text and video id. Only the id can be read back; title and alt have
 * setters alone.
 */
package com.dalletro.prayer_times.models;

public class LiveStream {

    private String title;
    private String alt;
    private String youtubeId;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAlt(String alt) {
        this.alt = alt;
    }

    public String getYoutubeId() {
        return youtubeId;
    }

    public void setYoutubeId(String youtubeId) {
        this.youtubeId = youtubeId;
    }
}
