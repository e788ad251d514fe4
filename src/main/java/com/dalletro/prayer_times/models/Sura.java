/*
 * Mutable record of one sura's metadata: numeric id, name, bismillah text and its transliteration,
 * the sura's transliteration, type, ayas count and revelation order.
 */
package com.dalletro.prayer_times.models;

public class Sura {

    /**
     * The int fields start at 0, so an id, ayasCount or revelationOrder that was never set reads
     * as 0 instead of failing.
     */
    private int id;
    private String name;
    private String bismillah;
    private String bismillahTransliteration;
    private String transliteration;
    private String type;
    private int ayasCount;
    private int revelationOrder;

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

    /**
     * bismillah, bismillahTransliteration, type and revelationOrder have setters but no getters,
     * so this class stores them without returning them.
     */
    public void setBismillah(String bismillah) {
        this.bismillah = bismillah;
    }

    public void setBismillahTransliteration(String bismillahTransliteration) {
        this.bismillahTransliteration = bismillahTransliteration;
    }

    public String getTransliteration() {
        return transliteration;
    }

    public void setTransliteration(String transliteration) {
        this.transliteration = transliteration;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getAyasCount() {
        return ayasCount;
    }

    public void setAyasCount(int ayasCount) {
        this.ayasCount = ayasCount;
    }

    public void setRevelationOrder(int revelationOrder) {
        this.revelationOrder = revelationOrder;
    }
}
