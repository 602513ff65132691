/*
 * Holds a latitude and longitude, clamped into range on construction, so a latitude of 95.0 is
 * stored as 90.0.
 */
package app.chat.model;

/**
 * A geographical location represented by the
 * latitude and longitude.
 */
public class GeoPoint {
    public final double latitude;
    public final double longitude;

    public GeoPoint(double latitude,
            double longitude) {
        this.latitude = clamp(latitude, -90.0, 90.0);
        this.longitude = clamp(longitude, -180.0, 180.0);
    }

    public static double clamp(double x,
            double min,
            double max) {
        return Math.max(min, Math.min(max, x));
    }

    @Override
    public String toString() {
        // Uses the default locale and six decimals, for example "12.500000, -3.250000".
        return String.format("%f, %f", latitude, longitude);
    }
}
