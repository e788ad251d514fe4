/*
 * Plain data holder for one name entry: text fields, an image string, an int alert value and a
 * selection flag, with no checks on any of them.
 */
package com.dalletro.prayer_times.models;

public class AllahName {

    private int id;
    private String name;
    private String transliteration;
    private String meaning;
    private String description;
    private String image;
    private String tafsir;
    private int alert;
    /**
     * `transient`, so Java serialization and serializers that honour the modifier skip it. A
     * freshly built or deserialized object reads false until `setSelected` is called.
     */
    private transient boolean selected;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTransliteration() {
        return transliteration;
    }

    public void setTransliteration(String transliteration) {
        this.transliteration = transliteration;
    }

    public void setMeaning(String meaning) {
        this.meaning = meaning;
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

    public String getTafsir() {
        return tafsir;
    }

    public void setTafsir(String tafsir) {
        this.tafsir = tafsir;
    }

    public int getAlert() {
        return alert;
    }

    public void setAlert(int alert) {
        this.alert = alert;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
