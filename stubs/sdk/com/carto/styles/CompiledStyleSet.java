// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.styles;

import com.carto.utils.ZippedAssetPackage;

/** A named style of an asset package. */
public class CompiledStyleSet {
    private final ZippedAssetPackage assetPackage;
    private final String styleName;
    public CompiledStyleSet(ZippedAssetPackage assetPackage, String styleName) { this.assetPackage = assetPackage; this.styleName = styleName; }
}
