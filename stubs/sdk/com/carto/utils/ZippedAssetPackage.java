// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.utils;

/** An asset package read from a zip file (a map style). */
public class ZippedAssetPackage {
    private final String path;
    public ZippedAssetPackage(String path) { this.path = path; }
    public String getPath() { return path; }
}
