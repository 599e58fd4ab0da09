// Stand-in for Google Play services Maps (not served): a plain stand-in, not a map renderer.
// It keeps what the app draws and hands the map to its callback; it draws no tiles.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    public LatLng position;
    public boolean draggable;
    public BitmapDescriptor icon;
    public String title, snippet;

    public MarkerOptions position(LatLng p) { position = p; return this; }
    public MarkerOptions draggable(boolean b) { draggable = b; return this; }
    public MarkerOptions icon(BitmapDescriptor d) { icon = d; return this; }
    public MarkerOptions title(String s) { title = s; return this; }
    public MarkerOptions snippet(String s) { snippet = s; return this; }
}
