/*
 * Plain data holder for one ayah: its id, the number of its sura, and its text with a
 * transliteration.
 */
package com.dalletro.prayer_times.models;

public class Ayah {

    private int id;
    /**
     * The id of the sura this ayah belongs to.
     */
    private int sura;
    private String content;
    private String transliteration;

    public void setId(int id) {
        this.id = id;
    }

    public void setSura(int sura) {
        this.sura = sura;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTransliteration() {
        return transliteration;
    }

    public void setTransliteration(String transliteration) {
        this.transliteration = transliteration;
    }
}
