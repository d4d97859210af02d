/*
 * Created once when the class loads and shared by every piece of text drawing.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The one font the game draws its text with.
 */
public final class Fonts {
   public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
}
