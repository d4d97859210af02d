/*
 * Keeps objects in an array that doubles when full. It offers index access, removal that closes
 * the gap, and a single forward cursor.
 */
package unnamed;

/**
 * Growable list. An element that is an ObjectTest is inserted before the first element it tests
 * true against, so a list of such elements stays ordered; any other element is appended.
 * rewind() and next() walk the list once from the start.
 */
public final class ObjectList {
   public int size;
   private Object[] items = new Object[8];
   private int cursor;

   public final void add(Object o) {
      // Starting from 8 and doubling keeps appends cheap. size always equals the number of used
      // slots.
      if (this.size == this.items.length) {
         Object[] grown = new Object[this.size * 2];
         System.arraycopy(this.items, 0, grown, 0, this.size);
         this.items = grown;
      }

      int at = this.size;
      if (o instanceof ObjectTest) {
         for (int i = 0; i < this.size; ++i) {
            // For example, if test returns true for any element greater than the new one, adding 4
            // to 1, 3, 5 stops at 5 and puts 4 at index 2.
            if (((ObjectTest) o).test(this.items[i])) {
               at = i;
               break;
            }
         }
      }

      // Shifts the tail right by one to open slot at. When at equals size this copies nothing and
      // the element is appended.
      System.arraycopy(this.items, at, this.items, at + 1, this.size - at);
      this.items[at] = o;
      ++this.size;
   }

   public final Object get(int index) {
      return this.items[index];
   }

   public final Object remove(int index) {
      Object o = this.items[index];
      System.arraycopy(this.items, index + 1, this.items, index, this.size - index - 1);
      // Clears the freed last slot so the array keeps no stale reference.
      this.items[--this.size] = null;
      return o;
   }

   /**
    * Removes the first element equal to o; returns whether one was found.
    */
   public final boolean remove(Object o) {
      for (int i = 0; i < this.size; ++i) {
         if (this.items[i].equals(o)) {
            this.remove(i);
            return true;
         }
      }

      return false;
   }

   public final Object[] toArray() {
      Object[] copy = new Object[this.size];
      System.arraycopy(this.items, 0, copy, 0, this.size);
      return copy;
   }

   public final void rewind() {
      this.cursor = 0;
   }

   public final Object next() {
      // There is no bound check here; the caller stops after size calls counted from rewind.
      return this.items[this.cursor++];
   }
}
