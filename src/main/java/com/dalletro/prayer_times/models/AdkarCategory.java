/*
 * Plain data holder for one adkar category: id, order, title, description and image, set and read
 * as given with no checks.
 */
package com.dalletro.prayer_times.models;

public class AdkarCategory {

    private int id;
    private int order;
    private String title;
    private String description;
    /**
     * Kept as a string exactly as set; nothing here loads or validates it.
     */
    private String image;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
