package com.gluonhq.maps.tile;

import java.util.concurrent.CompletableFuture;

import javafx.scene.image.Image;

/**
 * A strategy for loading map tiles.
 */
public interface TileRetriever {

    /**
     * Loads the tile at the given zoom level and tile position.
     *
     * @return A future Image
     */
    CompletableFuture<Image> loadTile(int zoomLevel, long tileX, long tileY);

}
