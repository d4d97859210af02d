/*
 * Keeps parallel arrays of slot values and optional digit images. It draws one slot as text, an
 * image or a number, depending on the type the caller passes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemSlots {
   public Object[] values;
   public Image[] images;

   public ItemSlots(int size) {
      this.values = new Object[size];
      this.images = new Image[size];
   }

   public final void setValue(int index, Object value) {
      this.values[index] = value;
      this.images[index] = null;
   }

   public final void setValueWithImage(int index, Object value, Image image) {
      this.values[index] = value;
      this.images[index] = image;
   }

   public final void drawItem(Graphics g, int index, int type, int x, int y, int anchor) {
      // Type 0 casts the value to String, 1 to Image and 2 to Integer, so the stored value must
      // match the type or the cast throws. Type 2 falls back to plain text when the slot has no
      // image, and any other type draws nothing.
      switch(type) {
      case 0:
         g.drawString((String)this.values[index], x, y, anchor);
         return;
      case 1:
         g.drawImage((Image)this.values[index], x, y, anchor);
         return;
      case 2:
         if(this.images[index] == null) {
            g.drawString(String.valueOf(((Integer)this.values[index]).intValue()), x, y, anchor);
            return;
         }

         GameUtil.drawNumber(g, this.images[index], ((Integer)this.values[index]).intValue(), x, y, anchor, 0);
      default:
      }
   }
}
