// Stand-in for Google Play services Maps (not served): a plain stand-in, not a map renderer.
// It keeps what the app draws and hands the map to its callback; it draws no tiles.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;

    CameraUpdate(LatLng target) { this.target = target; }
}
