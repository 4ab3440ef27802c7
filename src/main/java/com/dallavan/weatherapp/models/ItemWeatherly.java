/*
 * Plain mutable row model for the details list, with one getter and setter pair for each of its
 * eleven string fields. Unlike ItemNotifier and ItemWeatherWidget, its fields have no default, so
 * each getter returns null until its setter is called. A consumer that calls string methods on a
 * getter's result, or shows it directly, must fill every field first or allow for null. There is
 * no toString, equals or hashCode override, so two rows with the same texts are distinct objects.
 */
package com.dallavan.weatherapp.models;

/**
 * One row of the hourly / daily details list (WeatherDetailsFragment, WeatherlyAdapter).
 */
public class ItemWeatherly {

    /**
     * All eleven fields start as null; the no-argument constructor sets none of them.
     */
    private String cloudCover;
    private String dewPoint;
    private String gtemp;
    private String gtime;
    private String humidity;
    private String pressure;
    private String weatherIcon;
    private String windChill;
    private String windDirect;
    private String precipitation;
    private String windSpeed;

    /**
     * Builds an empty row, so the fields must be filled through the setters afterwards.
     */
    public ItemWeatherly() {
    }

    public String getCloudCover() {
        return cloudCover;
    }

    public void setCloudCover(String cloudCover) {
        this.cloudCover = cloudCover;
    }

    public String getDewPoint() {
        return dewPoint;
    }

    public void setDewPoint(String dewPoint) {
        this.dewPoint = dewPoint;
    }

    public String getGtemp() {
        return gtemp;
    }

    public void setGtemp(String gtemp) {
        this.gtemp = gtemp;
    }

    public String getGtime() {
        return gtime;
    }

    public void setGtime(String gtime) {
        this.gtime = gtime;
    }

    public String getHumidity() {
        return humidity;
    }

    public void setHumidity(String humidity) {
        this.humidity = humidity;
    }

    public String getPressure() {
        return pressure;
    }

    public void setPressure(String pressure) {
        this.pressure = pressure;
    }

    public String getWeatherIcon() {
        return weatherIcon;
    }

    public void setWeatherIcon(String weatherIcon) {
        this.weatherIcon = weatherIcon;
    }

    public String getWindChill() {
        return windChill;
    }

    public void setWindChill(String windChill) {
        this.windChill = windChill;
    }

    public String getWindDirect() {
        return windDirect;
    }

    public void setWindDirect(String windDirect) {
        this.windDirect = windDirect;
    }

    public String getPrecipitation() {
        return precipitation;
    }

    public void setPrecipitation(String precipitation) {
        this.precipitation = precipitation;
    }

    public String getWindSpeed() {
        return windSpeed;
    }

    public void setWindSpeed(String windSpeed) {
        this.windSpeed = windSpeed;
    }
}
