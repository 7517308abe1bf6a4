// Stand-in for the AMap 3D map SDK's UiSettings (which map controls and gestures are on). The
// stand-in map draws no controls and has only pan/tap gestures; the switches are kept as set.
package com.amap.api.maps;

public final class UiSettings {
    private boolean myLocationButton, zoomControls = true, scaleControls, tiltGestures = true, rotateGestures = true;

    public void setMyLocationButtonEnabled(boolean on) {
        myLocationButton = on;
    }

    public void setZoomControlsEnabled(boolean on) {
        zoomControls = on;
    }

    public void setScaleControlsEnabled(boolean on) {
        scaleControls = on;
    }

    public void setTiltGesturesEnabled(boolean on) {
        tiltGestures = on;
    }

    public void setRotateGesturesEnabled(boolean on) {
        rotateGestures = on;
    }
}
