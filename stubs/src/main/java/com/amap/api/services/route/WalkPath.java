// Stand-in for the AMap search SDK's WalkPath (one walking route: its points, length and time).
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public final class WalkPath {
    private final List<LatLonPoint> polyline;
    private final float distance;
    private final long duration;

    WalkPath(List<LatLonPoint> polyline, float distance, long duration) {
        this.polyline = polyline;
        this.distance = distance;
        this.duration = duration;
    }

    /** The route's points from start to end. */
    public List<LatLonPoint> getPolyline() {
        return new ArrayList<>(polyline);
    }

    /** Length in metres. */
    public float getDistance() {
        return distance;
    }

    /** Walking time in seconds. */
    public long getDuration() {
        return duration;
    }
}
