// Stand-in for Google Play services Maps (not served): a plain stand-in, not a map renderer.
// It keeps what the app draws and hands the map to its callback; it draws no tiles.
package com.google.android.gms.maps;

public final class UiSettings {
    public boolean compass, rotate, tilt, scroll, zoom, myLocationButton, zoomControls, mapToolbar;

    public void setCompassEnabled(boolean b) { compass = b; }
    public void setRotateGesturesEnabled(boolean b) { rotate = b; }
    public void setTiltGesturesEnabled(boolean b) { tilt = b; }
    public void setScrollGesturesEnabled(boolean b) { scroll = b; }
    public void setZoomGesturesEnabled(boolean b) { zoom = b; }
    public void setMyLocationButtonEnabled(boolean b) { myLocationButton = b; }
    public void setZoomControlsEnabled(boolean b) { zoomControls = b; }
    public void setMapToolbarEnabled(boolean b) { mapToolbar = b; }
}
