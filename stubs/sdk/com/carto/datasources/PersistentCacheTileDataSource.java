// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.datasources;

/** A tile cache kept in a database file in front of another source. */
public class PersistentCacheTileDataSource extends TileDataSource {
    private final TileDataSource dataSource;
    private final String databasePath;
    private long capacity;
    public PersistentCacheTileDataSource(TileDataSource dataSource, String databasePath) {
        super(dataSource.getMinZoom(), dataSource.getMaxZoom());
        this.dataSource = dataSource;
        this.databasePath = databasePath;
    }
    public TileDataSource getDataSource() { return dataSource; }
    public long getCapacity() { return capacity; }
    public void setCapacity(long capacity) { this.capacity = capacity; }
}
