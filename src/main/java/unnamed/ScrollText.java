/*
 * Wraps text into lines that fit a pixel width in the shared font, and draws a vertically scrolled
 * window of them with a scroll bar. One constructor reads a count and that many lines from a
 * TextReader and breaks each at the width and at newlines. The other breaks a single string at the
 * width only. Both fill lines, which paint and paintAt draw from scrollY, while handleScrollKeys
 * moves scrollY by held keys within the content height.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollText {

	private int lineWidth;

	private int viewHeight;
	public Vector wrappedLines;

	private int lineHeight;
	/**
	 * Rows drawn per paint: those that fit plus 2 for part-rows at top and bottom; a 100 px view
	 * with 16 px rows gives 8.
	 */
	private int visibleLines;

	public TextReader reader;

	/**
	 * Pixel offset of the view's top into the text, kept between 0 and the content height minus
	 * viewHeight.
	 */
	private int scrollY;

	public String[] lines;

	public ScrollText(int lineWidth, int viewHeight, String str) {
		this.lineWidth = lineWidth;
		this.viewHeight = viewHeight;
		this.lineHeight = Fonts.font.getHeight();
		this.visibleLines = viewHeight / lineHeight + 2;

		this.reader = new TextReader(str);
		this.readLines();
	}

	public ScrollText(String line, int lineWidth, int viewHeight) {
		this.lineWidth = lineWidth;
		this.viewHeight = viewHeight;
		this.lineHeight = Fonts.font.getHeight();
		this.visibleLines = viewHeight / lineHeight + 2;
		this.wrapSimple(line);
	}

	/**
	 * The reader gives a line count followed by the lines; all wrapped pieces are collected before
	 * being copied into lines.
	 */
	private void readLines() {
		int count = 0;

		wrappedLines = new Vector();

		try {
			count = reader.readCount();

			while (count > 0) {
				String line = reader.readLine();

				wrapText(line);
				count--;
			}
			lines = new String[wrappedLines.size()];
			for (int i = 0; i < lines.length; i++) {
				lines[i] = (String) wrappedLines.elementAt(i);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Splits at the font width and at line breaks; the break character stays at
	// the start of the following line.
	private void wrapText(String s) {
		// For "ab\ncd" with room for all of it, the newline found after "ab" ends the first line,
		// and "\ncd" becomes the last line, taken after the loop.
		char[] chars = new char[s.length()];

		int start = 0;
		int end = 0;
		s.getChars(0, chars.length, chars, 0);
		// After end++, i == start + end - 1 holds. On a wrap, i-- keeps it, so the overflowing
		// character is counted again as the first of the next line. On a break the next line
		// starts at i + 1, the break character, so i stays.
		for (int i = 0; i < chars.length; i++) {
			end++;
			// A line keeps the characters that fit under lineWidth; the one that reached it starts
			// the next line.
			if (Fonts.font.charsWidth(chars, start, end) >= lineWidth) {
				String line = new String(chars, start, end - 1);
				start += (end - 1);
				end = 0;
				wrappedLines.addElement(line);
				i--;
			} else if (start + end < chars.length) {
				if (chars[start + end] == '\n') {
					String line = new String(chars, start, end);
					if (start + end == chars.length) {
						break;
					}
					start += end;
					end = 0;
					wrappedLines.addElement(line);
				}
			}

		}
		// Whatever remains, possibly nothing, always becomes a last line.
		String line = new String(chars, start, end);
		wrappedLines.addElement(line);
	}

	/**
	 * Draws a scroll bar only when the text is taller than the view. The thumb is viewHeight
	 * squared over the content height tall and slides over the rest of the track as scrollY goes
	 * from 0 to its maximum: 320 px of text in a 160 px view gives an 80 px thumb, and scrollY 80
	 * puts it 40 px down.
	 */
	public final void paint(Graphics g, int x, int y) {
		if (lines.length * lineHeight - viewHeight > 0) {
			g.setColor(0x00003366);
			g.fillRect(x + lineWidth + 4, y, 2, viewHeight);
			g.setColor(0x005AF6F6);
			g.fillRect(x + lineWidth + 3, y + (scrollY * (viewHeight - viewHeight * viewHeight / (lines.length * lineHeight))) / (lines.length * lineHeight - viewHeight), 4, viewHeight * viewHeight / (lines.length * lineHeight));
		}
		g.setColor(0x00FFFFFF);
		g.setClip(x, y, lineWidth, viewHeight);

		int firstLine = scrollY / lineHeight;
		for (int i = 0; i < visibleLines; i++) {
			if (i + firstLine < lines.length) {
				g.drawString(lines[i + firstLine], x, y - (scrollY - firstLine * lineHeight) + i * lineHeight, Graphics.TOP | Graphics.LEFT);
			}
		}

		// Restores a full 240x320 clip for later drawing.
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Draws exactly as paint does, with the Graphics argument last.
	 */
	public final void paintAt(int x, int y, Graphics g) {
		if (lines.length * lineHeight - viewHeight > 0) {
			g.setColor(0x00003366);
			g.fillRect(x + lineWidth + 4, y, 2, viewHeight);
			g.setColor(0x005AF6F6);
			g.fillRect(x + lineWidth + 3, y + (scrollY * (viewHeight - viewHeight * viewHeight / (lines.length * lineHeight))) / (lines.length * lineHeight - viewHeight), 4, viewHeight * viewHeight / (lines.length * lineHeight));
		}
		g.setColor(0x00FFFFFF);
		g.setClip(x, y, lineWidth, viewHeight);

		int firstLine = scrollY / lineHeight;
		for (int i = 0; i < visibleLines; i++) {
			if (i + firstLine < lines.length) {
				g.drawString(lines[i + firstLine], x, y - (scrollY - firstLine * lineHeight) + i * lineHeight, Graphics.TOP | Graphics.LEFT);
			}
		}

		g.setClip(0, 0, 240, 320);
	}

	public final void handleScrollKeys() {
		// scroll up
		if (KeyInput.isHeld(1028)) {
			this.scrollY -= 5;

			if (scrollY <= 0) {
				scrollY = 0;
			}
		}
		// scroll down
		if (KeyInput.isHeld(2304)) {
			// Each held key moves 5 px per call; when the text fits the view, scrolling down pins
			// scrollY at 0.
			this.scrollY += 5;
			if ((lines.length * lineHeight - viewHeight) > 0) {
				if (scrollY > (lines.length * lineHeight - viewHeight)) {
					scrollY = (lines.length * lineHeight - viewHeight);
				}
			} else {
				scrollY = 0;
			}
		}
	}

	/**
	 * Breaks at the width only, so newline characters stay inside lines.
	 */
	private void wrapSimple(String s) {
		char[] chars = new char[s.length()];

		wrappedLines = new Vector();

		int start = 0;
		int end = 0;
		s.getChars(0, chars.length, chars, 0);
		for (int i = 0; i < chars.length; i++) {
			end++;
			if (Fonts.font.charsWidth(chars, start, end) >= lineWidth) {
				String line = new String(chars, start, end - 1);
				start += (end - 1);
				end = 0;
				wrappedLines.addElement(line);
				i--;
			}

		}
		String line = new String(chars, start, end);
		wrappedLines.addElement(line);
		lines = new String[wrappedLines.size()];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = (String) wrappedLines.elementAt(i);
		}
	}
}
