/*
 * Mutable holder for the data the home-screen widgets draw. Its nine text fields start as "" and
 * its coordinates as 0.0, so a fresh instance gives empty texts and the point 0, 0 until setters
 * fill it. The setters store whatever they are given, null included. Text fields keep their values
 * as stored strings, and a reader such as BaseWidget.bindCurrentWeather adds units like "°C"
 * itself.
 */
package com.dallavan.weatherapp.models;

/**
 * Data drawn by the home-screen widgets; persisted by WeatherUtils.cacheWidget / getWeatherWidget.
 * Text fields start as "" so isEmpty() is safe.
 */
public class ItemWeatherWidget {

    private String temp = "";
    private String wind = "";
    private String weatherStatus = "";
    private String weatherIcon = "";
    private String maxTemp = "";
    private String minTemp = "";
    private String time = "";
    private String date = "";
    private String name = "";
    /**
     * With no setter call these stay 0.0, which is a valid coordinate, so a zero reading cannot
     * tell an unset place from a real one.
     */
    private double latitude;
    private double longtitude;

    public ItemWeatherWidget() {
    }

    public String getTemp() {
        return temp;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }

    public String getWind() {
        return wind;
    }

    public void setWind(String wind) {
        this.wind = wind;
    }

    public String getWeatherStatus() {
        return weatherStatus;
    }

    public void setWeatherStatus(String weatherStatus) {
        this.weatherStatus = weatherStatus;
    }

    public String getWeatherIcon() {
        return weatherIcon;
    }

    public void setWeatherIcon(String weatherIcon) {
        this.weatherIcon = weatherIcon;
    }

    public String getMaxTemp() {
        return maxTemp;
    }

    public void setMaxTemp(String maxTemp) {
        this.maxTemp = maxTemp;
    }

    public String getMinTemp() {
        return minTemp;
    }

    public void setMinTemp(String minTemp) {
        this.minTemp = minTemp;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongtitude() {
        return longtitude;
    }

    public void setLongtitude(double longtitude) {
        this.longtitude = longtitude;
    }

    /**
     * Prints only the name, temperature, status and icon; wind, the min and max temperatures,
     * time, date and coordinates are left out.
     */
    @Override
    public String toString() {
        return "ItemWeatherWidget{name=" + name + ", temp=" + temp + ", weatherStatus=" + weatherStatus
                + ", weatherIcon=" + weatherIcon + "}";
    }
}
