/*
 * Mutable record of one tasbih: an id, a name, content text, a note, and two counts, total and
 * rest.
 */
package com.dalletro.prayer_times.models;

public class Tasbih {

    private int id;
    private String name;
    private String content;
    private String note;
    /**
     * total and rest are set independently. Neither setter checks the other, so nothing here keeps
     * rest within 0..total.
     */
    private int total;
    private int rest;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getRest() {
        return rest;
    }

    public void setRest(int rest) {
        this.rest = rest;
    }
}
