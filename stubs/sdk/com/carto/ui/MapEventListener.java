// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.ui;

public class MapEventListener {
    public void onMapMoved() {}
    public void onMapStable() {}
    public void onMapIdle() {}
    public void onMapClicked(MapClickInfo mapClickInfo) {}
}
