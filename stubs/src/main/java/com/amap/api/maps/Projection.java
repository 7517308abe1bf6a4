// Stand-in for the AMap 3D map SDK's Projection (map point <-> view pixel), here a Web-Mercator
// projection around the current camera with the map view's size.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public final class Projection {
    private final AMap map;

    Projection(AMap map) {
        this.map = map;
    }

    public Point toScreenLocation(LatLng p) {
        CameraPosition c = map.getCameraPosition();
        double s = worldSize(c.zoom);
        return new Point((int) Math.round((mx(p.longitude) - mx(c.target.longitude)) * s + map.width() / 2.0),
                (int) Math.round((my(p.latitude) - my(c.target.latitude)) * s + map.height() / 2.0));
    }

    public LatLng fromScreenLocation(Point p) {
        return fromScreen(map.getCameraPosition(), map.width(), map.height(), p.x, p.y);
    }

    static LatLng fromScreen(CameraPosition c, int w, int h, double x, double y) {
        double s = worldSize(c.zoom);
        double wx = (x - w / 2.0) / s + mx(c.target.longitude);
        double wy = (y - h / 2.0) / s + my(c.target.latitude);
        return new LatLng(lat(wy), wx * 360 - 180);
    }

    /** Width of the whole world in pixels at a zoom level. */
    static double worldSize(float zoom) {
        return 256 * Math.pow(2, zoom);
    }

    /** Mercator x and y in [0, 1] (0 = west / north edge). */
    static double mx(double lng) {
        return (lng + 180) / 360;
    }

    static double my(double lat) {
        double r = Math.toRadians(Math.max(-85.05, Math.min(85.05, lat)));
        return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2;
    }

    static double lat(double my) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
    }
}
