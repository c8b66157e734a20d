// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.projections;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;

/** Spherical Web Mercator, the projection the SDK's maps use by default. */
public class EPSG3857 extends Projection {
    public static final double EARTH_RADIUS = 6378137.0;
    public static final double HALF = Math.PI * EARTH_RADIUS;

    @Override public MapPos fromWgs84(MapPos pos) {
        double x = pos.getX() * Math.PI / 180.0 * EARTH_RADIUS;
        double lat = Math.max(-85.0511, Math.min(85.0511, pos.getY()));
        double y = Math.log(Math.tan(Math.PI / 4 + lat * Math.PI / 360.0)) * EARTH_RADIUS;
        return new MapPos(x, y, pos.getZ());
    }

    @Override public MapPos toWgs84(MapPos pos) {
        double lon = pos.getX() / EARTH_RADIUS * 180.0 / Math.PI;
        double lat = (2 * Math.atan(Math.exp(pos.getY() / EARTH_RADIUS)) - Math.PI / 2) * 180.0 / Math.PI;
        return new MapPos(lon, lat, pos.getZ());
    }

    @Override public MapBounds getBounds() { return new MapBounds(new MapPos(-HALF, -HALF), new MapPos(HALF, HALF)); }
}
