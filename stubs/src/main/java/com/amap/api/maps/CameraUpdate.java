// Stand-in for the AMap 3D map SDK's CameraUpdate (a camera change, made by CameraUpdateFactory).
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition position;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, float zoom, LatLngBounds bounds, int padding) {
        this.position = position;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this update, from the current one and the map view's size. */
    CameraPosition apply(CameraPosition current, int width, int height) {
        if (position != null) return position;
        if (bounds == null) return new CameraPosition(current.target, zoom, current.tilt, current.bearing);
        double west = Projection.mx(bounds.southwest.longitude), east = Projection.mx(bounds.northeast.longitude);
        double north = Projection.my(bounds.northeast.latitude), south = Projection.my(bounds.southwest.latitude);
        LatLng centre = new LatLng(Projection.lat((north + south) / 2),
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        float z = current.zoom;
        double w = width - 2 * padding, h = height - 2 * padding;
        if (w > 0 && h > 0 && (east > west || south > north)) {
            double fit = Math.min(w / Math.max(east - west, 1e-12), h / Math.max(south - north, 1e-12)) / 256;
            z = (float) Math.max(3, Math.min(19, Math.log(fit) / Math.log(2)));
        }
        return new CameraPosition(centre, z, current.tilt, current.bearing);
    }
}
