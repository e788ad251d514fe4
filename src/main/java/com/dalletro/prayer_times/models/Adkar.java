/*
 * Plain data holder for one adkar entry: id, favourite flag, category, title, note and text,
 * filled through setters and read through getters with no checks.
 */
package com.dalletro.prayer_times.models;

public class Adkar {

    private int id;
    /**
     * Kept as a plain int exactly as set; the class puts no range on it.
     */
    private int favorite;
    private int category;
    private String title;
    private String note;
    private String content;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFavorite() {
        return favorite;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
