// Stand-in for Google Play services maps (host program: the Play services app, absent here):
// a line drawn on a GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final Runnable onRemove;

    /** Made by GoogleMap.addPolyline, with what removing it does. */
    public Polyline(PolylineOptions options, Runnable onRemove) {
        this.points = new ArrayList<>(options.getPoints());
        this.onRemove = onRemove;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void remove() {
        onRemove.run();
    }
}
