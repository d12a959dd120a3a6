/*
 * Parcelable value object that describes a hotspot to app callers. It is built either from raw
 * values or from a WifiNetwork record plus an RSSI. writeToParcel and the Parcel constructor must
 * keep the same field order, or unparcelled fields shift into the wrong slots. Equality uses only
 * SSID and coordinates.
 */
package com.zensadex.wifire;

import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * This class contains the information about the hotspot
 */
public class WiFireHotspot implements Parcelable {

    /**
     * Lets Android rebuild instances from a Parcel, for example when passed as the "hotspot"
     * intent extra.
     */
    public static final Creator<WiFireHotspot> CREATOR = new Creator<WiFireHotspot>() {
        @Override
        public WiFireHotspot createFromParcel(Parcel in) {
            return new WiFireHotspot(in);
        }

        @Override
        public WiFireHotspot[] newArray(int size) {
            return new WiFireHotspot[size];
        }
    };
    private String name, ssid;
    private int rssi;
    private double rating, averageUploadSpeed, averageDownloadSpeed, latitude, longitude;

    protected WiFireHotspot() {

    }

    /**
     * @param ssid                 Network name. Mandatory
     * @param name                 Place name or owner's name
     * @param rssi                 Signal strength
     * @param rating               Rating from other users
     * @param averageSpeed         Average speed of the network
     * @param averageCoordinates   List of co-ordinates
     */
    protected WiFireHotspot(String ssid, String name, int rssi, double rating, List<Double> averageSpeed, List<Double> averageCoordinates) {
        setSsid(ssid);
        setName(name);
        this.rssi = rssi;
        setRating(rating);
        // Index 0 is read as download speed and index 1 as upload speed; with a null list both
        // stay 0.0.
        if (averageSpeed != null) {
            setAverageDownloadSpeed(averageSpeed.get(0));
            setAverageUploadSpeed(averageSpeed.get(1));
        }
        // Coordinates are set only when at least two values exist; otherwise latitude and
        // longitude stay 0.0.
        if (averageCoordinates != null && averageCoordinates.size() > 1) {
            setLatitude(averageCoordinates.get(0));
            setLongitude(averageCoordinates.get(1));
        }

    }

    /**
     * Same mapping as the raw constructor, with values taken from the record's getters and the
     * RSSI passed in separately.
     */
    protected WiFireHotspot(WifiNetwork hotspot, int firebaseRSSI) {
        setSsid(hotspot.getSsid());
        setName(hotspot.getPlaceName());
        rssi = firebaseRSSI;
        setRating(hotspot.getAggregateRating());
        if (hotspot.getSpeed() != null) {
            setAverageDownloadSpeed(hotspot.getSpeed().get(0));
            setAverageUploadSpeed(hotspot.getSpeed().get(1));
        }
        if (hotspot.getL() != null && hotspot.getL().size() > 1) {
            setLatitude(hotspot.getL().get(0));
            setLongitude(hotspot.getL().get(1));
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: ssid, name, rssi, rating,
     * upload, download, latitude, longitude.
     */
    protected WiFireHotspot(Parcel in) {
        ssid = in.readString();
        name = in.readString();
        rssi = in.readInt();
        rating = in.readDouble();
        averageUploadSpeed = in.readDouble();
        averageDownloadSpeed = in.readDouble();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    protected void setRating(double rating) {
        this.rating = rating;
    }

    protected void setSsid(String ssid) {
        this.ssid = ssid;
    }

    protected void setAverageUploadSpeed(double averageUploadSpeed) {
        this.averageUploadSpeed = averageUploadSpeed;
    }

    protected void setName(String name) {
        this.name = name;
    }

    protected void setAverageDownloadSpeed(double averageDownloadSpeed) {
        this.averageDownloadSpeed = averageDownloadSpeed;
    }

    protected void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Compares the joined text of SSID, latitude and longitude; for example "Cafe", 12.5, 77.1
     * becomes "Cafe12.577.1". Name, rating, speeds and signal are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof WiFireHotspot) {
            String thisString = this.ssid + String.valueOf(this.latitude) + String.valueOf(this.longitude);
            String objString = ((WiFireHotspot) obj).ssid + String.valueOf(((WiFireHotspot) obj).latitude) + String.valueOf(((WiFireHotspot) obj).longitude);
            return thisString.equals(objString);
        } else return false;
    }

    public double getAverageDownloadSpeed() {
        return averageDownloadSpeed;
    }

    public double getAverageUploadSpeed() {
        return averageUploadSpeed;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public double getRating() {
        return rating;
    }

    /**
     * @param steps The number of levels you want
     * @return An integer between zero and {@code steps - 1} inclusive, or -1 if the signal strength is unknown
     */
    public int getSignalLevel(int steps) {
        // An RSSI of 0 is treated as unknown and gives -1; any other value is mapped by
        // WifiManager into 0 to steps - 1.
        return rssi == 0 ? -1 : WifiManager.calculateSignalLevel(rssi, steps);
    }

    public String getSsid() {
        return ssid;
    }

    /**
     * The write order here defines the layout that the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ssid);
        dest.writeString(name);
        dest.writeInt(rssi);
        dest.writeDouble(rating);
        dest.writeDouble(averageUploadSpeed);
        dest.writeDouble(averageDownloadSpeed);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

}
