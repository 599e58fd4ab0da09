// Stand-in for Google Play services Maps (not served): a plain stand-in, not a map renderer.
// It keeps what the app draws and hands the map to its callback; it draws no tiles.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    public final PolygonOptions options;
    private final List<Polygon> drawn;

    public Polygon(PolygonOptions options, List<Polygon> drawn) {
        this.options = options;
        this.drawn = drawn;
    }

    /** A copy of the outline, as the real Polygon gives. */
    public List<LatLng> getPoints() { return new ArrayList<>(options.getPoints()); }

    public void remove() { drawn.remove(this); }
}
