/*
 * Mutable holder for one help entry: a title, its content text and a category string, each null
 * until its setter runs.
 */
package com.dalletro.prayer_times.models;

public class HelpItem {

    private String title;
    private String content;
    /**
     * Kept as a plain string rather than a HelpCategory object.
     */
    private String category;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
