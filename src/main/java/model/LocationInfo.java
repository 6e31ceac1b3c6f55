/*
 * Holds one location fix as plain text fields. Latitude, longitude, time, radius and message are
 * stored and returned as given, without parsing or range checks, and each stays null until its
 * setter runs.
 */
package model;

/**
 * One location fix, as the location service sends it.
 */
public class LocationInfo {
    private String latitude;
    private String longitude;
    private String time;
    private String radius;
    private String message;

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getRadius() {
        return radius;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
