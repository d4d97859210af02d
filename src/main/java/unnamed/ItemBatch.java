/*
 * Holds a shop's goods as three parallel arrays, all indexed by the same entry number.
 */
package unnamed;

/**
 * The goods command 39 puts in the shop: per entry a kind (0 consumable, 1 equipment), the price
 * in gold and the item id.
 */
public final class ItemBatch {
   public int target;
   public byte[] kinds;
   public int[] prices;
   public int[] ids;
}
