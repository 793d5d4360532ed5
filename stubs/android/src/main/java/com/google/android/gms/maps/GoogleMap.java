// Stand-in for Google Play services maps (host program: the Play services app, absent here).
// No map is drawn: the map keeps its markers, polylines, padding, camera, settings and
// listeners, and its view lists each marker as a clickable line of text with its title (and its
// snippet while its info window is shown).
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final LinearLayout view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final int[] padding = new int[4];
    private CameraUpdate camera;
    private boolean myLocationEnabled;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnMapLoadedCallback mapLoadedCallback;

    GoogleMap(Context context) {
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any click on the list reports the camera target rather than the touched point as
                // in Play services, and nothing is reported before a camera is set.
                if (mapClickListener != null && camera != null) mapClickListener.onMapClick(camera.target);
            }
        });
    }

    View getView() {
        return view;
    }

    public Marker addMarker(MarkerOptions options) {
        final TextView markerView = new TextView(view.getContext());
        final Marker[] marker = new Marker[1];
        marker[0] = new Marker(options, markerView, new Runnable() {
            @Override
            public void run() {
                markers.remove(marker[0]);
                view.removeView(markerView);
            }
        });
        markerView.setTag(marker[0]);
        markerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no listener consumes the click, only the info window opens; Play services
                // would also centre the camera on the marker.
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker[0]))
                    marker[0].showInfoWindow();
            }
        });
        markers.add(marker[0]);
        view.addView(markerView);
        return marker[0];
    }

    public Polyline addPolyline(PolylineOptions options) {
        final Polyline[] polyline = new Polyline[1];
        polyline[0] = new Polyline(options, new Runnable() {
            @Override
            public void run() {
                polylines.remove(polyline[0]);
            }
        });
        polylines.add(polyline[0]);
        return polyline[0];
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    /**
     * The update is stored at once with no animation, exactly as moveCamera does.
     */
    public void animateCamera(CameraUpdate update) {
        camera = update;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Only the flag is kept: no location layer appears and no location permission is checked,
     * unlike Play services.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** Calls back once the map's view has been laid out, unless replaced before then. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (callback == null) return;
        view.post(new Runnable() {
            @Override
            public void run() {
                if (mapLoadedCallback == callback) callback.onMapLoaded();
            }
        });
    }
}
