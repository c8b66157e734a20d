// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.ui;

import com.carto.core.MapPos;

public class MapClickInfo {
    private final ClickType clickType;
    private final MapPos clickPos;
    public MapClickInfo(ClickType clickType, MapPos clickPos) { this.clickType = clickType; this.clickPos = clickPos; }
    public MapPos getClickPos() { return clickPos; }
}
