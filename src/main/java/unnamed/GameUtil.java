/*
 * Static helpers used across the game: outlined text, number drawing from a strip of digit glyphs
 * with composed variants, image loading that reports failure as null, bounded random ints, and the
 * single-record storage behind GameData's saves. Every number drawer builds on drawNumber, which
 * narrows the clip for each digit and then restores the caller's clip. The composed drawers place
 * their extra pieces in steps of one digit cell, a tenth of the strip's width.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUtil {
   private static Random random = new Random();

   public static Image createImage(int width, int height) {
      return Image.createImage(width, height);
   }

   /**
    * Draws the text in the outline colour at all eight one-pixel neighbours, then in the main
    * colour on top, and restores the caller's colour.
    */
   public static void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int color, int outline) {
      int oldColor = g.getColor();
      g.setColor(outline);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x, y + 1, anchor);
      g.drawString(text, x, y - 1, anchor);
      g.drawString(text, x + 1, y + 1, anchor);
      g.drawString(text, x - 1, y - 1, anchor);
      g.drawString(text, x - 1, y + 1, anchor);
      g.drawString(text, x + 1, y - 1, anchor);
      g.setColor(color);
      g.drawString(text, x, y, anchor);
      g.setColor(oldColor);
   }

   // Draws value using an image strip of ten digit glyphs (0-9).
   public static void drawNumber(Graphics g, Image img, int value, int x, int y, int anchor, int padding) {
      // The clip is saved here and restored at the end, since each digit narrows it.
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      String str = String.valueOf(value);
      int len = str.length();
      // Padding sets a minimum cell count and never truncates: 42 with padding 4 shows 0042, while
      // 12345 with padding 2 shows all five digits.
      if (len < padding) {
         len = padding;
      }

      int digitWidth = img.getWidth() / 10;
      int digitHeight = img.getHeight();
      int totalWidth = digitWidth * len;
      int totalHeight = digitHeight;
      // anchor & 13 keeps the HCENTER, LEFT and RIGHT bits. With 3 cells of 8 pixels and x at 100,
      // HCENTER starts at 88 and RIGHT at 76.
      int alignH = anchor & 13;
      int drawX = alignH == 1 ? x - totalWidth / 2 : (alignH == 8 ? x - totalWidth : x);

      // anchor & 50 keeps VCENTER, TOP and BOTTOM; BASELINE is not among them, so it places the
      // number as TOP does.
      int alignV = anchor & 50;
      int startY = alignV == 2 ? y - totalHeight / 2 : (alignV == 32 ? y - totalHeight : y);

      for(int i = 0; i < len; ++i) {
         // The cells that padding adds before the digits show 0.
         int digit = i < len - str.length() ? 0 : str.charAt(i - len + str.length()) - 48;
         // Clips to one digit cell, then shifts the strip left by digit cells so only that glyph
         // shows. Digit 7 in cell 0 draws the strip at drawX - 7*digitWidth.
         g.setClip(drawX + i * digitWidth, startY, digitWidth, digitHeight);
         g.drawImage(img, drawX + (i - digit) * digitWidth, startY, Graphics.TOP | Graphics.LEFT);
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Any exception is printed and gives null, so callers must check the result.
    */
   public static final Image loadImage(String name) {
      Image img = null;

      try {
         img = ImageLoader.loadImage(name);
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("Image :\"").append(name).append("\" load fail.").toString());
      }

      return img;
   }

   // Non-negative random int (sign bit cleared).
   private static int nextRandom() {
      return random.nextInt() << 1 >>> 1;
   }

   /**
    * Both bounds are inclusive and max must be at least min. For 3 and 5 the remainder of division
    * by 3 lies in 0 to 2, giving 3 to 5.
    */
   public static int randomInt(int min, int max) {
      return nextRandom() % (max - min + 1) + min;
   }

   // Reads record 1 of the store when read is true; otherwise recreates the store holding data.
   public static final byte[] readWriteRecord(boolean read, byte[] data, String key) {
      byte[] result = null;
      // A write with null data returns null without touching the store.
      if (data == null && !read) {
         return null;
      } else {
         try {
            if (!read) {
               try {
                  // The old store is deleted first, and a failure is ignored when none exists. A
                  // write therefore normally finds an empty store and goes through addRecord;
                  // setRecord runs only if the deletion failed.
                  RecordStore.deleteRecordStore(key);
               } catch (Exception ignored) {
               }
            }

            RecordStore store = RecordStore.openRecordStore(key, true);
            // Reading an empty store returns null.
            if (store.getNumRecords() == 0) {
               if (!read) {
                  store.addRecord(data, 0, data.length);
               }
            } else if (read) {
               result = store.getRecord(1);
            } else {
               store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
         } catch (Exception e) {
         }

         // Any failure along the way is swallowed, so a read reports null and a failed write gives
         // no sign.
         return result;
      }
   }

   /**
    * Lays out v1, a separator, v2, a separator and v3 left to right, with offsets computed from x
    * as for left anchoring. Each separator is one digit cell wide and drawn TOP|LEFT (20). With
    * 6-pixel digits and padding 2, the values 5, 123 and 7 start at x, x+18 and x+42, and the
    * separators sit at x+12 and x+36.
    */
   public static void drawThreeNumbers(Graphics g, Image digitImg, Image separatorImg, int v1, int v2, int v3, int x, int y, int anchor, int padding) {
      String str1 = String.valueOf(v1);
      int len1 = str1.length();
      int paddedLen1 = len1 > padding ? len1 : padding;
      int digitWidth = digitImg.getWidth() / 10;
      String str2 = String.valueOf(v2);
      int len2 = str2.length();
      int paddedLen2 = len2 > padding ? len2 : padding;
      drawNumber(g, digitImg, v1, x, y, anchor, padding);
      g.drawImage(separatorImg, x + paddedLen1 * digitWidth, y, 20);
      drawNumber(g, digitImg, v2, x + (paddedLen1 + 1) * digitWidth, y, anchor, padding);
      g.drawImage(separatorImg, x + (paddedLen2 + paddedLen1 + 1) * digitWidth, y, 20);
      drawNumber(g, digitImg, v3, x + (paddedLen2 + paddedLen1 + 2) * digitWidth, y, anchor, padding);
   }

   /**
    * rightValue is drawn at x. The icon and leftValue both start one cell plus rightValue's padded
    * width to the left of x.
    */
   public static void drawNumberWithIconLeft(Graphics g, Image digitImg, Image iconImg, int leftValue, int rightValue, int x, int y, int anchor, int padding) {
      drawNumber(g, digitImg, rightValue, x, y, anchor, padding);
      String str = String.valueOf(rightValue);
      int len = str.length();
      int paddedLen = len > padding ? len : padding;
      int digitWidth = digitImg.getWidth() / 10;
      g.drawImage(iconImg, x - (paddedLen + 1) * digitWidth, y, 20);
      drawNumber(g, digitImg, leftValue, x - (paddedLen + 1) * digitWidth, y, anchor, padding);
   }

   /**
    * leftValue is drawn at x, the icon in the cell after its padded width, and rightValue one cell
    * further. With 6-pixel digits and padding 3, these start at x, x+18 and x+24.
    */
   public static void drawNumberPair(Graphics g, Image digitImg, Image iconImg, int leftValue, int rightValue, int x, int y, int anchor, int padding) {
      String str1 = String.valueOf(leftValue);
      int len1 = str1.length();
      int paddedLen = len1 > padding ? len1 : padding;
      int digitWidth = digitImg.getWidth() / 10;
      drawNumber(g, digitImg, leftValue, x, y, anchor, padding);
      g.drawImage(iconImg, x + paddedLen * digitWidth, y, 20);
      drawNumber(g, digitImg, rightValue, x + (paddedLen + 1) * digitWidth, y, anchor, padding);
   }
}
