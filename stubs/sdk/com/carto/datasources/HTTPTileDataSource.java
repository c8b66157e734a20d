// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.datasources;

/** Tiles fetched from a URL template with {z}/{x}/{y}. */
public class HTTPTileDataSource extends TileDataSource {
    private final String baseURL;
    private boolean maxAgeHeaderCheck;
    public HTTPTileDataSource(int minZoom, int maxZoom, String baseURL) { super(minZoom, maxZoom); this.baseURL = baseURL; }
    public void setMaxAgeHeaderCheck(boolean check) { maxAgeHeaderCheck = check; }
}
