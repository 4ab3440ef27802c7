/*
 * Holds one hourly forecast column, set once in the constructor and only read afterwards.
 * toHourlyItems gives it a formatted time, an icon URL and a temperature such as "21°" or "--".
 */
package com.dallavan.weatherapp.models;

/**
 * One column of the hourly forecast: time label, icon URL and temperature text.
 */
public class ItemHourly {

    private String hourly;
    private String weatherIcon;
    private String temp;

    public ItemHourly(String hourly, String weatherIcon, String temp) {
        this.hourly = hourly;
        this.weatherIcon = weatherIcon;
        this.temp = temp;
    }

    public String getHourly() {
        return hourly;
    }

    public String getWeatherIcon() {
        return weatherIcon;
    }

    public String getTemp() {
        return temp;
    }

    @Override
    public String toString() {
        return "ItemHourly{hourly=" + hourly + ", weatherIcon=" + weatherIcon + ", temp=" + temp + "}";
    }
}
