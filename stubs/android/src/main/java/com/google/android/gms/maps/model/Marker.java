// Stand-in for Google Play services maps (host program: the Play services app, absent here):
// a marker of a GoogleMap, shown by the map's view as a clickable line of text.
package com.google.android.gms.maps.model;

import android.widget.TextView;

public final class Marker {
    private final TextView view;
    private final Runnable onRemove;
    private LatLng position;
    private String title;
    private String snippet;
    private Object tag;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker, with the view that shows it and what removing it does. */
    public Marker(MarkerOptions options, TextView view, Runnable onRemove) {
        this.view = view;
        this.onRemove = onRemove;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        refresh();
    }

    private void refresh() {
        String text = title == null ? "" : title;
        if (infoWindowShown && snippet != null) text += "\n" + snippet;
        view.setText(text);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
        refresh();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /** The info window shows the snippet under the title; one marker's at a time. */
    public void showInfoWindow() {
        if (view.getParent() instanceof android.view.ViewGroup) {
            android.view.ViewGroup parent = (android.view.ViewGroup) view.getParent();
            for (int i = 0; i < parent.getChildCount(); i++) {
                Object other = parent.getChildAt(i).getTag();
                if (other instanceof Marker && other != this) ((Marker) other).hideInfoWindow();
            }
        }
        infoWindowShown = true;
        refresh();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        refresh();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        onRemove.run();
    }
}
