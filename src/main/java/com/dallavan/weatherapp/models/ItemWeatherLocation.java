/*
 * A saved place that can travel between components in an Intent or Bundle through Parcelable. The
 * parcel constructor must read the fields in exactly the order writeToParcel writes them. equals
 * and hashCode compare only name, latitude and longitude, so two items that differ only in
 * selected or itemFromCached count as the same place. Name and coordinates have setters, so
 * changing them while the item is a key in a hash set or map moves its hash and can hide it from
 * lookups.
 */
package com.dallavan.weatherapp.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A place shown as a pager page: name, latitude and longitude. Index 0 of the saved list is the
 * current place. Parcelable only (not Serializable), so Intent.putExtra(String, item) is not ambiguous.
 */
public class ItemWeatherLocation implements Parcelable {

    private String name;
    private double latitude;
    private double longitude;
    /**
     * UI state; it travels in the parcel but is ignored by equals and hashCode.
     */
    private boolean selected;

    /**
     * True when the item was restored from the cached current place rather than freshly located.
     */
    public boolean itemFromCached;

    public ItemWeatherLocation(String name, double latitude, double longitude) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Reads name, latitude, longitude, itemFromCached and then selected. Any change to
     * writeToParcel's order must be mirrored here, or the values land in the wrong fields.
     */
    protected ItemWeatherLocation(Parcel in) {
        name = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        itemFromCached = in.readByte() != 0;
        selected = in.readByte() != 0;
    }

    /**
     * Android uses this static field to rebuild items from a parcel; the class cannot be
     * unparceled without it.
     */
    public static final Creator<ItemWeatherLocation> CREATOR = new Creator<ItemWeatherLocation>() {
        @Override
        public ItemWeatherLocation createFromParcel(Parcel in) {
            return new ItemWeatherLocation(in);
        }

        @Override
        public ItemWeatherLocation[] newArray(int size) {
            return new ItemWeatherLocation[size];
        }
    };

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
        return longitude;
    }

    public void setLongtitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The byte 1 or 0 stands for each boolean because this code writes no booleans directly; the
     * read side maps any non-zero byte back to true.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeByte((byte) (itemFromCached ? 1 : 0));
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    // Value equality on name + coordinates, so a search result that is already saved is detected.
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ItemWeatherLocation)) {
            return false;
        }
        ItemWeatherLocation other = (ItemWeatherLocation) o;
        // Compares names while allowing null, where two null names count as equal.
        if (name == null ? other.name != null : !name.equals(other.name)) {
            return false;
        }
        // Double.compare counts NaN as equal to NaN but tells 0.0 and -0.0 apart, which keeps
        // equals consistent with the bit-based hashCode below.
        return Double.compare(latitude, other.latitude) == 0
                && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal items always get equal hashes. The XOR of the
        // two 32-bit halves folds each 64-bit double into an int.
        int result = name != null ? name.hashCode() : 0;
        long bits = Double.doubleToLongBits(latitude);
        result = 31 * result + (int) (bits ^ (bits >>> 32));
        bits = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (bits ^ (bits >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "ItemWeatherLocation{name=" + name + ", latitude=" + latitude + ", longitude=" + longitude
                + ", itemFromCached=" + itemFromCached + ", selected=" + selected + "}";
    }
}
