/*
 * Mutable record holder of arrays, strings and scalars, with no behaviour of its own.
 */
package unnamed;

public final class RecordData {
   public int[] values;
   public boolean[] flags;
   public byte[] bytes;
   public String name;
   public String text;
   public int count;
   public boolean enabled;
   public int index;
   public byte kind;
}
