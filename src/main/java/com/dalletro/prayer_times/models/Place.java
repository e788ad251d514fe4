/*
 * Mutable holder for a place's id, name, vicinity, icon, coordinates and distance. Vicinity and
 * icon have setters only, so this class stores them but never returns them.
 */
package com.dalletro.prayer_times.models;

public class Place {

    private String placeId;
    private String name;
    private String vicinity;
    private String icon;
    private double latitude;
    private double longitude;
    /**
     * Distance is a float that is set separately from the double coordinates; nothing here
     * computes it from them.
     */
    private float distance;

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVicinity(String vicinity) {
        this.vicinity = vicinity;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }
}
