/*
 * Mutable holder for the texts of the ongoing notification and an optional bitmap. Each text field
 * starts as "" rather than null, so a getter returns "" until its setter is called. A setter given
 * null stores null, so callers that test isEmpty() rely on non-null values being set. The bitmap
 * has a getter but no setter.
 */
package com.dallavan.weatherapp.models;

import android.graphics.Bitmap;

/**
 * Data shown by the ongoing weather notification. Text fields start as "" so isEmpty() is safe.
 */
public class ItemNotifier {

    /**
     * Defaults to "" like the other text fields.
     */
    private String nameLocation = "";
    private String weatherStatus = "";
    private String weatherUrl = "";
    private String temperature = "";
    private String time = "";
    // Optional ready-made icon; nothing sets it, so the notification falls back to the URL icon.
    private Bitmap weatherIcon;

    public ItemNotifier() {
    }

    public String getNameLocation() {
        return nameLocation;
    }

    public void setNameLocation(String nameLocation) {
        this.nameLocation = nameLocation;
    }

    public String getWeatherStatus() {
        return weatherStatus;
    }

    public void setWeatherStatus(String weatherStatus) {
        this.weatherStatus = weatherStatus;
    }

    public String getWeatherUrl() {
        return weatherUrl;
    }

    public void setWeatherUrl(String weatherUrl) {
        this.weatherUrl = weatherUrl;
    }

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public Bitmap getWeatherIcon() {
        return weatherIcon;
    }

    /**
     * The bitmap is left out; only the five text fields are printed.
     */
    @Override
    public String toString() {
        return "ItemNotifier{nameLocation=" + nameLocation + ", weatherStatus=" + weatherStatus
                + ", weatherUrl=" + weatherUrl + ", temperature=" + temperature + ", time=" + time + "}";
    }
}
