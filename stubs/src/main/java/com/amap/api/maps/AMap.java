// Stand-in for the AMap 3D map SDK's AMap (the map controller behind a MapView): camera, markers,
// polygons, polylines, listeners and "my location" taken from the device's last known location.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AMap {
    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    private final MapView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    // the app adds markers and polygons from its OkHttp callback threads
    private final List<Marker> markers = new CopyOnWriteArrayList<>();
    private final List<Polygon> polygons = new CopyOnWriteArrayList<>();
    private final List<Polyline> polylines = new CopyOnWriteArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10, 0, 0);
    private MyLocationStyle myLocationStyle = new MyLocationStyle();
    private boolean myLocationEnabled;
    private LatLng myLocation;
    private OnMapLoadedListener loadedListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnCameraChangeListener cameraChangeListener;

    AMap(MapView view) {
        this.view = view;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener l) {
        loadedListener = l;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener l) {
        markerClickListener = l;
    }

    public void setOnMapClickListener(OnMapClickListener l) {
        mapClickListener = l;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener l) {
        cameraChangeListener = l;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.apply(camera, width(), height()), true);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options, markers, projection);
        markers.add(m);
        view.invalidate();
        return m;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon p = new Polygon(options);
        polygons.add(p);
        view.invalidate();
        return p;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(options, polylines);
        polylines.add(p);
        view.invalidate();
        return p;
    }

    /** Removes every marker, polygon and polyline. */
    public void clear() {
        markers.clear();
        polygons.clear();
        polylines.clear();
        view.invalidate();
    }

    /** The markers now on the map, in the order they were added. */
    public List<Marker> getMapScreenMarkers() {
        return new ArrayList<>(markers);
    }

    /** The polygons now on the map (stand-in only, for inspection). */
    public List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    /** The polylines now on the map (stand-in only, for inspection). */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
        locate();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        locate();
    }

    MyLocationStyle myLocationStyle() {
        return myLocationStyle;
    }

    /** The shown "my location", or null when it is off or unknown. */
    LatLng myLocation() {
        return myLocationEnabled ? myLocation : null;
    }

    int width() {
        return view.getWidth();
    }

    int height() {
        return view.getHeight();
    }

    /** Reads the last known fix (GPS, then network); a centring style moves the camera there. */
    private void locate() {
        if (!myLocationEnabled) return;
        LocationManager lm = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location fix = null;
        try {
            fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (fix == null) fix = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            // no permission or no such provider: the location stays unknown
        }
        if (fix == null) return;
        myLocation = new LatLng(fix.getLatitude(), fix.getLongitude());
        view.invalidate();
        if (myLocationStyle.centresCamera()) {
            setCamera(new CameraPosition(myLocation, camera.zoom, camera.tilt, camera.bearing), true);
        }
    }

    /**
     * Sets the camera. onCameraChange is told at once; onCameraChangeFinish (when finished) is
     * posted to the main thread, so a listener set right after the move still hears it.
     */
    void setCamera(final CameraPosition position, boolean finished) {
        camera = position;
        view.invalidate();
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(position);
        if (finished) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (cameraChangeListener != null) cameraChangeListener.onCameraChangeFinish(position);
                }
            });
        }
    }

    void loaded() {
        if (loadedListener != null) loadedListener.onMapLoaded();
    }

    /** A tap at view pixels: the topmost clickable marker under it, else the map. */
    void tap(float x, float y) {
        List<Marker> order = MapView.byZIndex(markers);
        for (int i = order.size() - 1; i >= 0; i--) {
            Marker m = order.get(i);
            if (m.isClickable() && view.iconBounds(m).contains(Math.round(x), Math.round(y))) {
                if (markerClickListener != null) markerClickListener.onMarkerClick(m);
                return;
            }
        }
        if (mapClickListener != null) mapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
    }
}
