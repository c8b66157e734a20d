// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** An asset package read from a zip file (a map style): the names it holds. */
public class ZippedAssetPackage {
    private final String path;
    public ZippedAssetPackage(String path) { this.path = path; }
    public String getPath() { return path; }
    public List<String> getAssetNames() {
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(new File(path))) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) names.add(entries.nextElement().getName());
        } catch (Exception ignored) {
        }
        return names;
    }
}
