/*
 * Mutable holder for an image's id, title, host and extension strings, each null until set. The
 * class itself neither combines these values nor checks their format.
 */
package com.dalletro.prayer_times.models;

public class ImageItem {

    private String id;
    private String title;
    private String host;
    private String extension;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
}
