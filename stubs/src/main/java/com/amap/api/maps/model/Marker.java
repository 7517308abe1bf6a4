// Stand-in for the AMap 3D map SDK's Marker (a point drawn on the map). Made by AMap.addMarker.
package com.amap.api.maps.model;

import android.graphics.Point;

import com.amap.api.maps.Projection;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private final Projection projection;
    private final MarkerOptions options;
    private LatLng position;
    private Point pixels;
    private Object object;
    private float zIndex;
    private boolean clickable = true;

    /** Called by AMap.addMarker; owner is the map's marker list. */
    public Marker(MarkerOptions options, List<Marker> owner, Projection projection) {
        this.options = options;
        this.owner = owner;
        this.projection = projection;
        this.position = options.position;
    }

    /** The map position; a marker fixed to screen pixels reports the point under those pixels. */
    public LatLng getPosition() {
        return pixels != null ? projection.fromScreenLocation(pixels) : position;
    }

    /** Fixes the marker at view pixels (x, y): it stays there when the camera moves. */
    public void setPositionByPixels(int x, int y) {
        pixels = new Point(x, y);
    }

    public String getSnippet() {
        return options.snippet;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public BitmapDescriptor getIcon() {
        return options.icon;
    }

    public float getAnchorU() {
        return options.anchorU;
    }

    public float getAnchorV() {
        return options.anchorV;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    /** Takes the marker off the map. */
    public void remove() {
        owner.remove(this);
    }
}
