/*
 * Holds what the save screen shows for one slot; hasData marks whether the slot holds a save.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Summary of one save slot: its 32x32 thumbnail and the date and time it was written.
 */
public final class SaveSlot {
   public boolean hasData;
   public Image image;
   public int year;
   public int month;
   public int day;
   public int hour;
   public int minute;
}
