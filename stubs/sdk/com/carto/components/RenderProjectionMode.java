// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.components;

public enum RenderProjectionMode { RENDER_PROJECTION_MODE_PLANAR, RENDER_PROJECTION_MODE_SPHERICAL }
