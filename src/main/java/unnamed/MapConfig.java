/*
 * Describes how a scene's map is built: from a tile strip and a map record, from an overlay
 * picture, or both, with its size in tiles and in tile pixels.
 */
package unnamed;

/**
 * One tile set of the database. With hasMap the tiles come from tile strip tilesetIndex and map
 * record mapIndex of /media/m_d_map; otherwise the size fields describe a map drawn from the
 * overlay picture alone. mapCols by mapRows is also the size of the scene's passability grid.
 */
public final class MapConfig {
   public boolean hasMap;
   public int tilesetIndex;
   public int mapIndex;
   public boolean hasOverlay;
   public int overlayIndex;
   public int mapCols;
   public int mapRows;
   public int tileWidth;
   public int tileHeight;
}
