/*
 * Plain data holder for one chahada entry: id, language name, text and an int order, all set as
 * given.
 */
package com.dalletro.prayer_times.models;

public class Chahada {

    private int id;
    private String language;
    /**
     * Holds the text itself, in the stated language.
     */
    private String chahada;
    private int order;

    public void setId(int id) {
        this.id = id;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getChahada() {
        return chahada;
    }

    public void setChahada(String chahada) {
        this.chahada = chahada;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
