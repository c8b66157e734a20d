// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.vectortiles;

import com.carto.styles.CompiledStyleSet;
import java.util.HashMap;
import java.util.Map;

public class MBVectorTileDecoder {
    private final CompiledStyleSet styleSet;
    private final Map<String, String> parameters = new HashMap<>();
    public MBVectorTileDecoder(CompiledStyleSet styleSet) { this.styleSet = styleSet; }
    public boolean setStyleParameter(String name, String value) { parameters.put(name, value); return true; }
}
