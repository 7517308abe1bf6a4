/*
 * Draws one walking route on a map and removes it again. The constructor converts the path's
 * points to map coordinates once. addToMap clears any earlier drawing and then draws the line, the
 * two end markers and, if enabled, the node markers. The markers and nodeMarkers lists hold every
 * map object drawn, so removeFromMap and setNodeIconVisibility can take them off again. The zIndex
 * saved by the latest addToMap is also used for node markers that are added later.
 */
package com.dl.kycfdc_android.overlay;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.dl.kycfdc_android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a walking route on the map: the path as a green line, a green start marker, a red end
 * marker and, while node icons are visible, a marker at each turn of the path.
 */
public class WalkRouteOverlay {
    private final Context context;
    private final AMap aMap;
    private final LatLng start;
    private final LatLng end;
    private final List<LatLng> points = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Marker> nodeMarkers = new ArrayList<>();
    private Polyline polyline;
    private boolean nodeIconVisible = true;
    private int zIndex;

    public WalkRouteOverlay(Context context, AMap aMap, WalkPath path, LatLonPoint start, LatLonPoint end) {
        this.context = context;
        this.aMap = aMap;
        this.start = toLatLng(start);
        this.end = toLatLng(end);
        for (LatLonPoint p : path.getPolyline()) {
            points.add(toLatLng(p));
        }
    }

    private static LatLng toLatLng(LatLonPoint p) {
        return new LatLng(p.getLatitude(), p.getLongitude());
    }

    // zIndex places the route's markers above (higher) or below other markers.
    public void addToMap(int zIndex) {
        // Clearing first means a second addToMap replaces the earlier line and markers instead of
        // leaving them on the map.
        removeFromMap();
        // This must be stored before any addMarker call, because addMarker reads the field rather
        // than taking a parameter.
        this.zIndex = zIndex;
        // Start and end are placed around the path's points, so the drawn line reaches both end
        // markers.
        List<LatLng> line = new ArrayList<>();
        line.add(start);
        line.addAll(points);
        line.add(end);
        polyline = aMap.addPolyline(new PolylineOptions().addAll(line).width(12)
                .color(ContextCompat.getColor(context, R.color.green)));
        markers.add(addMarker(start, BitmapDescriptorFactory.HUE_GREEN));
        markers.add(addMarker(end, BitmapDescriptorFactory.HUE_RED));
        if (nodeIconVisible) {
            addNodes();
        }
    }

    private Marker addMarker(LatLng at, float hue) {
        Marker marker = aMap.addMarker(new MarkerOptions().position(at).icon(BitmapDescriptorFactory.defaultMarker(hue)));
        marker.setZIndex(zIndex);
        // Route markers ignore taps.
        marker.setClickable(false);
        return marker;
    }

    // A node is every path point between the first and the last.
    private void addNodes() {
        // Example: with 5 path points, indices 1 to 3 get markers, which makes three nodes; a path
        // of 2 points or fewer gets none.
        for (int i = 1; i < points.size() - 1; i++) {
            nodeMarkers.add(addMarker(points.get(i), BitmapDescriptorFactory.HUE_GREEN));
        }
    }

    private void removeNodes() {
        for (Marker marker : nodeMarkers) {
            marker.remove();
        }
        nodeMarkers.clear();
    }

    public void removeFromMap() {
        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
        // Nodes live in their own list, so setNodeIconVisibility can remove them without touching
        // the end markers.
        removeNodes();
    }

    // Moves the camera so that the whole route shows, with a 100 px margin.
    public void zoomToSpan() {
        // Start and end are included even when the path has no points, so the bounds always hold
        // at least those two.
        LatLngBounds.Builder bounds = new LatLngBounds.Builder().include(start).include(end);
        for (LatLng p : points) {
            bounds.include(p);
        }
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100));
    }

    public void setNodeIconVisibility(boolean visible) {
        nodeIconVisible = visible;
        removeNodes();
        // A non-null polyline means the route is on the map now. Otherwise only the flag is kept,
        // and the next addToMap uses it.
        if (visible && polyline != null) {
            addNodes();
        }
    }
}
