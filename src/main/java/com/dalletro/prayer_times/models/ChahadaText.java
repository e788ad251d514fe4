/*
 * Plain data holder for one chahada text item: id, content, type string and two int bounds, start
 * and stop.
 */
package com.dalletro.prayer_times.models;

public class ChahadaText {

    private int id;
    private String content;
    private String type;
    /**
     * `start` and `stop` are stored as given; nothing here checks that start is at most stop.
     */
    private int start;
    private int stop;

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getStop() {
        return stop;
    }

    public void setStop(int stop) {
        this.stop = stop;
    }
}
