/*
 * Shows a vertical list of ItemSlots as rows split into fixed-width columns, with a selection
 * cursor kept inside a window of visibleRows rows. moveUp and moveDown change selected and shift
 * scrollOffset so the selected row stays visible. draw paints the highlight, a scrollbar when the
 * list overflows, and the visible rows, handing each cell to ItemSlots.drawItem with its column
 * type and anchor. The column arrays and row height must be set before moving or drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollList {
   public ObjectList items;

   public int viewLength;

   /**
    * Sum of columnWidths; it is the width of the highlight bar and the x offset of the scrollbar.
    */
   public int totalWidth;

   public int columnCount;

   public int[] columnTypes;

   public int[] columnWidths;

   public int[] columnAlign;

   public int rowHeight;

   public int selected;

   /**
    * Index of the item shown in the top visible row.
    */
   public int scrollOffset;

   /**
    * viewLength / rowHeight rounded down: 100 pixels of 16-pixel rows give 6 rows.
    */
   public int visibleRows;

   public ScrollList(int width, int height, int rowHeight, int[] colTypes, int[] colWidths, int[] colAlign) {
      this.items = new ObjectList();
      this.viewLength = height;
      // viewLength is set first because setRowHeight divides it.
      this.setRowHeight(rowHeight);
      this.setColumnTypes(colTypes);
      this.setColumnWidths(colWidths);
      this.columnAlign = colAlign;
   }

   /**
    * Leaves the row height and column arrays unset; setRowHeight and the column setters must be
    * called before moving or drawing.
    */
   public ScrollList(int width, int height) {
      this.items = new ObjectList();
      this.viewLength = height;
   }

   public final void setColumnTypes(int[] types) {
      this.columnTypes = types;
      this.columnCount = this.columnTypes.length;
   }

   public final void setColumnWidths(int[] widths) {
      this.columnWidths = widths;
      int w = 0;

      for(int i = 0; i < this.columnWidths.length; ++i) {
         w += this.columnWidths[i];
      }

      this.totalWidth = w;
   }

   public final void setRowHeight(int height) {
      this.rowHeight = height;
      this.visibleRows = this.viewLength / this.rowHeight;
   }

   public final void addItem(ItemSlots item) {
      this.items.add(item);
   }

   public final void reset() {
      this.scrollOffset = 0;
      this.selected = 0;
   }

   public final void moveUp() {
      int step = this.selected > 0 ? 1 : 0;
      this.selected -= step;
      // Scrolls up only when the selection rises above the top visible row.
      this.scrollOffset = this.selected < this.scrollOffset ? this.selected : this.scrollOffset;
   }

   public final void moveDown() {
      int step = this.selected < this.items.size - 1 ? 1 : 0;
      this.selected += step;
      // Once past the first window, the selection is pinned to the bottom row: with 5 visible
      // rows, selected 7 gives scrollOffset 3, showing items 3 to 7. On an empty list selected
      // stays at 0.
      this.scrollOffset = this.selected > this.visibleRows - 1 ? this.selected - this.visibleRows + 1 : 0;
   }

   public final void draw(Graphics g, int x, int y) {
      int visible = this.items.size < this.visibleRows ? this.items.size : this.visibleRows;
      if (visible > 0) {
         // The highlight is painted before the rows so their content draws over it.
         this.drawHighlight(g, x, y + (this.selected - this.scrollOffset) * this.rowHeight);
         if (this.items.size > this.visibleRows) {
            this.drawScrollbar(g, x + this.totalWidth, y);
         }

         g.setColor(16777215);

         for(int i = 0; i < visible; ++i) {
            this.drawRow(g, (ItemSlots)this.items.get(i + this.scrollOffset), x, y + this.rowHeight * i);
         }

      }
   }

   public final void drawRow(Graphics g, ItemSlots item, int x, int y) {
      int dx = x;

      for(int i = 0; i < this.columnCount; ++i) {
         int cx = alignX(dx, this.columnWidths[i], this.columnAlign[i]);
         int cy = alignY(y, this.rowHeight, this.columnAlign[i]);
         dx += this.columnWidths[i];
         item.drawItem(g, i, this.columnTypes[i], cx, cy, this.columnAlign[i]);
      }

   }

   private void drawHighlight(Graphics g, int x, int y) {
      g.setColor(13158);
      g.fillRect(x, y, this.totalWidth, this.rowHeight);
   }

   private void drawScrollbar(Graphics g, int x, int y) {
      int h = this.rowHeight * this.visibleRows;
      g.setColor(0);
      g.fillRect(x, y, 4, h);
      g.setColor(16777215);
      g.fillRect(x + 1, y, 2, h);
      // Thumb position and length are proportional to the list. With 5 rows of 16 pixels, 20 items
      // and offset 3, the thumb starts 12 pixels down and is 20 pixels long.
      int barY = y + this.scrollOffset * h / this.items.size;
      int barH = h * this.visibleRows / this.items.size;
      g.fillRect(x, barY, 4, barH);
   }

   private static int alignX(int x, int w, int anchor) {
      // Uses the same anchor bits as GameUtil.drawNumber, but here they pick the cell's centre or
      // right edge as the point the item draws from.
      int alignH = anchor & 13;
      if (alignH == 1) {
         return x + w / 2;
      } else {
         return alignH == 8 ? x + w : x;
      }
   }

   private static int alignY(int y, int h, int anchor) {
      int alignV = anchor & 50;
      if (alignV == 2) {
         return y + h / 2;
      } else {
         return alignV == 32 ? y + h : y;
      }
   }

   /**
    * Paints the highlight and scrollbar as draw does but no rows, and returns how many rows the
    * caller should draw itself; 0 means nothing was painted.
    */
   public final int drawVisibleCount(Graphics g, int x, int y) {
      int visible = this.items.size < this.visibleRows ? this.items.size : this.visibleRows;
      if (visible <= 0) {
         return 0;
      } else {
         this.drawHighlight(g, x, y + (this.selected - this.scrollOffset) * this.rowHeight);
         if (this.items.size > this.visibleRows) {
            this.drawScrollbar(g, x + this.totalWidth, y);
         }

         return visible;
      }
   }

   /**
    * The index is into the whole list, not the visible window.
    */
   public final ItemSlots getItem(int index) {
      return (ItemSlots)this.items.get(index);
   }
}
