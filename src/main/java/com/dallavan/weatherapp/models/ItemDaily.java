/*
 * Holds one daily forecast row whose four texts are set once in the constructor and never changed,
 * since no setters exist. toDailyItems fills it with already formatted strings such as "Fri 18/12"
 * and "12°".
 */
package com.dallavan.weatherapp.models;

/**
 * One row of the daily forecast: day label, icon URL and the low / high temperature texts.
 */
public class ItemDaily {

    private String day;
    private String weatherIcon;
    private String tempMin;
    private String tempMax;

    public ItemDaily(String day, String weatherIcon, String tempMin, String tempMax) {
        this.day = day;
        this.weatherIcon = weatherIcon;
        this.tempMin = tempMin;
        this.tempMax = tempMax;
    }

    public String getDay() {
        return day;
    }

    public String getWeatherIcon() {
        return weatherIcon;
    }

    public String getTempMin() {
        return tempMin;
    }

    public String getTempMax() {
        return tempMax;
    }

    /**
     * Shows all four fields as they are, and prints null for any that are null.
     */
    @Override
    public String toString() {
        return "ItemDaily{day=" + day + ", weatherIcon=" + weatherIcon + ", tempMin=" + tempMin
                + ", tempMax=" + tempMax + "}";
    }
}
