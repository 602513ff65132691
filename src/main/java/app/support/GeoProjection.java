/*
 * Projects a latitude and longitude onto a map image of a given size with the Winkel tripel
 * formula, then scales and offsets the result into pixel coordinates.
 */
package app.support;

import android.graphics.PointF;

import app.chat.model.GeoPoint;

public class GeoProjection {
    private static final double standardParallel = Math.acos(2 / Math.PI);

    private static double sinc(double x) {
        // At latitude 0 and longitude 0 alpha is 0, and returning the limit 1 avoids dividing zero
        // by zero.
        return x == 0 ? 1 : Math.sin(x) / x;
    }

    /**
     * size carries the target width and height, not a point. Example: (0, 0) gives d = f = 0, so the
     * result is (0.467 × width, 0.588 × height).
     */
    public static PointF project(PointF size, GeoPoint geoPoint) {
        float width = size.x;
        float height = size.y;
        double lambda = geoPoint.longitude * Math.PI / 180;
        double phi = geoPoint.latitude * Math.PI / 180;
        double alpha = Math.acos(
                Math.cos(phi) * Math.cos(lambda / 2)
        );
        double d = 0.5 * ((2 * Math.cos(phi) * Math.sin(lambda / 2)) / (sinc(alpha)) + lambda *  Math.cos(standardParallel));
        double f = 0.5 *((phi + Math.sin(phi) / sinc(alpha)));
        float nx = (float) (d / 2.55F * width / .947F / 2.0F + .467F * width);
        // f is negated so that north moves up; at latitude 90, f is π/2 and ny ≈ −0.016 × height,
        // just above the top edge.
        float ny = (float) (-f / (Math.PI) * 2 * height / .828F / 2.0F + .588F * height);
        return new PointF(nx, ny);
    }
}
