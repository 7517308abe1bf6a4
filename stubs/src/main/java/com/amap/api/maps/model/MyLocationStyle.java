// Stand-in for the AMap 3D map SDK's MyLocationStyle (how the "my location" dot looks and whether
// locating moves the camera).
package com.amap.api.maps.model;

public final class MyLocationStyle {
    /** Types 1-4 move the camera to the location; 0 only shows it, 5-7 follow without centring. */
    private int type = 4;
    /** Refresh period of a live location source; this stand-in reads the last known fix instead. */
    private long interval = 1000;
    private boolean show = true;
    private BitmapDescriptor icon;
    private int strokeColor = 0xFF3A86FF;
    private float strokeWidth = 2f;
    private int fillColor = 0x403A86FF;

    public MyLocationStyle myLocationType(int type) {
        this.type = type;
        return this;
    }

    public MyLocationStyle interval(long millis) {
        interval = millis;
        return this;
    }

    public MyLocationStyle showMyLocation(boolean show) {
        this.show = show;
        return this;
    }

    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MyLocationStyle strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public MyLocationStyle strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        fillColor = color;
        return this;
    }

    public boolean centresCamera() {
        return type >= 1 && type <= 4;
    }

    public boolean isMyLocationShowing() {
        return show;
    }

    public BitmapDescriptor getMyLocationIcon() {
        return icon;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getRadiusFillColor() {
        return fillColor;
    }
}
