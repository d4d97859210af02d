/*
 * Typewriter-style dialog box for a 240 by 320 screen. A constructor computes the box geometry
 * from the static defaults, expands markup in the text into a char array plus color and speed
 * marks, and prepares an off-screen buffer for the content area. Each update call then reveals
 * characters at the current delay and handles the confirm key, page turns and choice selection.
 * paint copies the buffer to the screen with border, choice highlight, soft-key labels, icon and
 * title. reset clears the GameData dialog flags and the static title and icon.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextBox {
    /**
     * defaultRows, defaultAlign and the fixed* values are read by the next layoutAuto call, not by
     * boxes already built.
     */
    public static int defaultRows = 4;
    public static int savedRows;
    public static int maxLines = 0;
    public static byte defaultAlign = 2;
    public static byte fieldAlign = 0;
    public static boolean showBorder = true;
    public static boolean fixedBounds = false;
    public static int fixedX = 0;
    public static int fixedY = 0;
    public static int fixedWidth = 0;
    public static int fixedHeight = 0;
    /**
     * title and icon are shared by all boxes and cleared by reset, so each must be set again
     * before building a box that shows it.
     */
    public static String title;
    public static Image icon;
    public static byte titleAlign = 0;
    private String text;
    private int charDelay = 0;
    private int textColor = 11189196; // foreground text color
    private int padding = 8;
    private int alignMode;
    private boolean fixed;
    private int lineCount;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private int outerX;
    private int outerY;
    private int outerWidth;
    private int outerHeight;
    /**
     * These initializers run while outerX and outerY are still 0; layoutAuto replaces them only
     * when an icon is set.
     */
    private int titleX = outerX;
    private int titleY = outerY;
    private int titleAnchor = Graphics.BOTTOM | Graphics.LEFT;
    private int labelX;
    private int labelY;
    private int labelWidth;
    private int labelHeight;
    /**
     * In choice mode this is the highlighted row, kept between 0 and lineCount - 1; in soft-key
     * mode it records which of the two soft-key masks was pressed, as 0 or 1.
     */
    public int selected;
    public String leftLabel;
    public String rightLabel;
    private ScriptRunner owner;
    /**
     * Text expanded by parseText; charIndex is the next character to reveal and cursorX/cursorY
     * its pixel position inside buffer.
     */
    private char[] chars;
    private int charIndex;
    /**
     * Width of one wide reference glyph, reserved at the right edge when deciding whether to wrap.
     */
    private int charWidth;
    private int lineHeight;
    /**
     * Off-screen image of the content area; characters accumulate here across paints, so each
     * frame draws only the current character.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    private int cursorX;
    private int cursorY;
    private int frameCounter;
    /**
     * pageEnd halts revealing until confirm turns the page; finished is set once the last
     * character has been reached.
     */
    private boolean pageEnd;
    private boolean needClear;
    private boolean skipToEnd;
    public boolean finished;
    private boolean started;
    private int outerBorderColor = 612684;
    private int innerBorderColor = 10993852;
    private int backgroundColor = 135695;
    /**
     * Each mark is {position in chars, value}, appended in text order so positions never decrease;
     * colors are RGB ints and speeds are updates per character.
     */
    private int[][] colorMarks;
    private int[][] speedMarks;

    /** Creates a new TextBox with the current default settings. */
    public TextBox(String text) {
        // Layout runs parseText, which fills the marks, so it must come before updateColor and
        // updateSpeed pick the color and delay for the first character.
        this.text = text;
        layoutAuto();
        updateColor();
        updateSpeed();
    }

    /** Creates a new centered TextBox with the given content size. */
    public TextBox(String text, int width, int height) {
        // Builds a one-row box centered on the screen with the given content size, so choice
        // navigation stays on row 0.
        this.text = text;
        layoutFixed(width, height);
        updateColor();
        updateSpeed();
    }

    /** Creates a new TextBox with the current default settings. */
    public TextBox(String text, ScriptRunner handler) {
        this(text);
        // owner is set only here, and confirming a choice writes owner.pendingJump, so boxes used
        // for choices must be built this way.
        owner = handler;
    }

    private void layoutFixed(int width, int height) {
        lineHeight = Fonts.font.getHeight();
        charWidth = Fonts.font.charWidth('\u658C');
        lineCount = 1;
        alignMode = defaultAlign;
        fixed = fixedBounds;
        // Example: width 200 and height 100 give boxX 20 and boxY 110; with padding 8 the frame
        // starts at 12,102 and measures 216 by 116.
        boxX = (240 - width) / 2;
        boxY = (320 - height) / 2;
        boxWidth = width;
        boxHeight = height;
        outerX = boxX - padding;
        outerY = boxY - padding;
        outerWidth = boxWidth + (padding * 2);
        outerHeight = boxHeight + (padding * 2);
        buffer = GameUtil.createImage(boxWidth, boxHeight);
        bufferGraphics = buffer.getGraphics();
        bufferGraphics.setFont(Fonts.font);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
        started = false;
        charDelay = GameData.defaultDelay;
        textColor = 16777215;
        parseText();
        System.gc();
        selected = 0;
    }

    private void layoutAuto() {
    	lineHeight = Fonts.font.getHeight();
        charWidth = Fonts.font.charWidth('\u658C');
        lineCount = defaultRows;
        alignMode = defaultAlign;
        fixed = fixedBounds;
        // Fixed mode takes the content rectangle from the static fixed* values and wraps the
        // padding around it.
        if (fixed) {
            boxX = fixedX;
            boxY = fixedY;
            boxWidth = fixedWidth;
            boxHeight = fixedHeight;
            outerX = boxX - padding;
            outerY = boxY - padding;
            outerWidth = boxWidth + (padding * 2);
            outerHeight = boxHeight + (padding * 2);
        }
        else {
            // Auto mode spans the full width and grows with the row count: 4 rows of 16-pixel text
            // give boxWidth 224 and boxHeight 64.
            boxWidth = 240 - (padding * 2);
            boxHeight = lineCount * lineHeight;
            boxX = padding;
            outerX = 0;
            outerWidth = 240;
            outerHeight = (lineCount * lineHeight) + (padding * 2);
            // 0 puts the frame at the top, 1 centers the content, and 2 ends the frame at the
            // bottom edge (boxY 248, outerY 240, outerHeight 80 in the example above); other
            // values leave boxY unchanged.
            switch (alignMode) {
                case 0:
                    boxY = padding;
                    break;
                case 1:
                    boxY = (320 - boxHeight) / 2;
                    break;
                case 2:
                    boxY = 320 - boxHeight - padding;
                    break;
            }
            outerY = boxY - padding;
        }
        // The icon's bottom edge rests on outerY, aligned left, center or right by titleAlign.
        if (icon != null) {
            titleY = outerY;
            switch (titleAlign) {
            case 0:
                titleX = outerX;
                titleAnchor = Graphics.BOTTOM | Graphics.LEFT;
                break;
            case 1:
                titleX = outerX + (outerWidth / 2);
                titleAnchor = Graphics.BOTTOM | Graphics.HCENTER;
                break;
            case 2:
                titleX = outerX + outerWidth;
                titleAnchor = Graphics.BOTTOM | Graphics.RIGHT;
                break;
            }
        }

        // The label box is 4 pixels taller than a line and 8 wider than the title text, and sits
        // just above the content area, aligned to it by titleAlign.
        if (title != null) {
        	labelHeight = lineHeight + 4;
        	labelWidth = Fonts.font.stringWidth(title) + 8;
            labelY = boxY - labelHeight;
            switch (titleAlign) {
            case 0:
                labelX = boxX;
                break;
            case 1:
                labelX = boxX + ((boxWidth - labelWidth) / 2);
                break;
            case 2:
                labelX = boxX + boxWidth - labelWidth;
                break;
            }
        }
        // The buffer matches the content area and starts black; page clears later fill it with
        // backgroundColor instead.
        buffer = GameUtil.createImage(boxWidth, boxHeight);
        bufferGraphics = buffer.getGraphics();
        bufferGraphics.setFont(Fonts.font);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
        started = false;
        charDelay = GameData.defaultDelay;
        textColor = 16777215;
        parseText();
        System.gc();
        selected = 0;
    }

    /**
     * Fills the whole frame with the background and outlines it twice for a two-color edge; with
     * showBorder false nothing is drawn.
     */
    private void drawBorder(Graphics g) {
        if (showBorder) {
        	g.setColor(backgroundColor);
        	g.fillRect(outerX, outerY, outerWidth, outerHeight);
        	g.setColor(outerBorderColor);
        	g.drawRect(outerX, outerY, outerWidth, outerHeight);
        	g.setColor(innerBorderColor);
        	g.drawRect(outerX + 1, outerY + 1, outerWidth - 2, outerHeight - 2);
        }
    }

    /**
     * Until update has set started, only the border is drawn; after that the buffer gains at most
     * the current character, or the rest of the page, and is copied out.
     */
    private void paintContent(Graphics g) {
        drawBorder(g);
 
        if (started) {
        	
       		// In choice and soft-key modes the whole page is drawn at once.
       		if (GameData.choiceOpen || GameData.softKeyChoice) {
       			skipToEnd = true;
       		}

       		// A page turn requested in update is applied here, before any character of the new
       		// page is drawn.
       		if (needClear) {
       			bufferGraphics.setColor(backgroundColor);
       			bufferGraphics.fillRect(0, 0, boxWidth, boxHeight);
       			needClear = false;
       		}

        	if (!pageEnd) {
        		if (!skipToEnd) {
        			bufferGraphics.setColor(textColor);
        			// The same glyph is repainted at the same spot each frame until update
        			// advances charIndex, which leaves the buffer unchanged.
        			bufferGraphics.drawChar(chars[charIndex], cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
        		}
        		else {
        			// Reveals the rest of the page in one paint, applying speed and color marks
        			// per character as a normal reveal would, and stops at pageEnd.
        			while (!pageEnd && skipToEnd) {
        				bufferGraphics.setColor(textColor);
        				bufferGraphics.drawChar(chars[charIndex], cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
        				updateSpeed();
        				charIndex++;
        				advanceChar();
        				updateColor();
        			}
        		}
        	}
        	
        	g.drawImage(buffer, boxX, boxY, Graphics.TOP | Graphics.LEFT);
        
        }
        // Example: with 16-pixel lines and selected 2, the outline starts 32 pixels below boxY -
        // 1.
        if (GameData.choiceOpen) {
        	g.setColor(16777215); 
        	g.drawRect(boxX - 1, boxY - 1 + selected * lineHeight, boxWidth, lineHeight);
        }
        // leftLabel and rightLabel must be set while softKeyChoice.
        if (GameData.softKeyChoice) {
        	g.setFont(Fonts.font);
        	g.setColor(0);
        	// Each soft-key label gets a black box in its bottom corner, 8 pixels wider than its
        	// text.
        	g.fillRect(0, 320 - lineHeight - 4, Fonts.font.stringWidth(leftLabel) + 8, lineHeight + 4);
        	g.fillRect(240 - Fonts.font.stringWidth(rightLabel) - 8, 320 - lineHeight - 4, Fonts.font.stringWidth(rightLabel) + 8, lineHeight + 4);
        	g.setColor(16777215);
        	g.drawString(leftLabel, 2, 318, Graphics.BOTTOM | Graphics.LEFT);
           	g.drawString(rightLabel, 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Closes the dialog: clears the three GameData flags and the shared icon and title, and
     * releases the buffer.
     */
    private void reset() {
    	GameData.dialogOpen = false;
    	GameData.choiceOpen = false;
    	GameData.softKeyChoice = false;
    	icon = null;
    	title = null;
    	buffer = null;
    	bufferGraphics = null;
    }
    
    public final synchronized void update() {

    	// The first call only marks the box started, so the reveal begins on the next call.
    	if (started == false) {
            started = true;
            return;
        }
    	
        if (started) {
        	
        	// Soft-key mode waits for one of two key masks, records 0 or 1 in selected and closes;
        	// nothing else in update runs meanwhile.
        	if (GameData.softKeyChoice) {
        		if (KeyInput.isPressed(32768)) {
        			selected = 0;
        			reset();
        		}
        		else if (KeyInput.isPressed(65536)) {
        			selected = 1;
        			reset();
        		}
        		return;
        	}

        	if (GameData.choiceOpen) {
        		// Confirm closes the box and sets the owner's pendingJump, leaving selected as the
        		// chosen row.
        		if (KeyInput.isPressed(49184)) {
        			reset();
        			owner.pendingJump = true;
        		}
        		// Moving down stops at the last row and moving up stops at row 0.
        		if (KeyInput.isPressed(2304)) {
        			selected = selected + 1 == lineCount ? lineCount - 1 : selected + 1;
        		}
        		else if (KeyInput.isPressed(1028)) {
        			selected = selected - 1 < 0 ? 0 : selected - 1;
        		}        		
        		return;
        	}

            // frameCounter counts updates, and a character is revealed once it reaches charDelay:
            // a delay of 3 reveals one every third update, while 0 or 1 reveals one every update.
            if (pageEnd == false) {
            	updateSpeed();
                frameCounter++;
                if (frameCounter >= charDelay) {
                    charIndex++;
                    advanceChar();
                    frameCounter = 0;
                }
                // The color is recomputed for the new charIndex so that paint draws the character
                // in its marked color.
                updateColor();
            }
            
            // Confirm after the last character closes the box; this check and the next are
            // exclusive because neither changes finished.
            if ((finished == true) && (KeyInput.isPressed(49184))) {
                reset();
            }
            
            if ((finished == false) && (KeyInput.isPressed(49184))) {
            	// While the page is still revealing, confirm makes paint show the rest of the page
            	// at once.
            	if ((skipToEnd == false) && (pageEnd == false)) {
            		skipToEnd = true;
            	}
            	// At a page end, confirm resumes revealing and makes paint clear the buffer first.
            	if (pageEnd) {
            		pageEnd = false;
            		needClear = true;
            		skipToEnd = false;
            	}
            }
        }
    }

    /**
     * Draws the <code>TextBox</code> and its content, using the current settings.
     * @param g the Graphics to draw at
     */
    public final void paint(Graphics g) {
        // The icon and title label are drawn after the content so that they lie over the frame.
        paintContent(g);
        if (icon != null) {
            g.drawImage(icon, titleX, titleY, titleAnchor);
        }
        if (title != null) {
        	g.setFont(Fonts.font);
            g.setColor(0);
            g.fillRect(labelX, labelY, labelWidth, labelHeight);
            g.setColor(16777215);
            // drawRect covers one pixel more than its width and height, so the minus one keeps the
            // outline inside the filled label.
            g.drawRect(labelX, labelY, labelWidth - 1, labelHeight - 1);
            g.drawString(title, labelX + 4, labelY + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Moves the cursor past the previous character using its real width, then wraps on a newline
     * or when a wide glyph would not fit. The newline itself is consumed and never drawn; each
     * newline in a row wraps once, and a newline that ends the text finishes it.
     */
    private void advanceChar() {
    	// Runs after charIndex has moved on, so the previous glyph's own width is added and
    	// proportional characters sit flush.
    	if (charIndex > 0) {
    		cursorX += Fonts.font.charWidth(chars[charIndex - 1]);
    		if (charIndex == chars.length) {
    			finished = true;
    			pageEnd = true;
    			return;
    		}
    	}
    	// Example: with boxWidth 224, charWidth 16 and cursorX 210, 226 exceeds 224, so the
    	// character moves to the next line.
    	if ((chars[charIndex] == '\n') || ((cursorX + charWidth) > boxWidth)) {
    		if (chars[charIndex] == '\n') {
    			charIndex++;
    		}
    		cursorY += lineHeight;
    		cursorX = 0;
    		// With lineHeight 16 and boxHeight 64, lines start at 0, 16, 32 and 48; the next wrap
    		// gives 64 + 16 > 64, so four lines fit on a page.
    		if ((cursorY + lineHeight) > boxHeight) { // pgdn condition
    			cursorY = 0;
    			pageEnd = true;
    		}
    		if (charIndex == chars.length) {
    			finished = true;
    			pageEnd = true;
    		} else if (chars[charIndex] == '\n') {
    			// The width added for the newline is dropped by the wrap of the one that follows.
    			advanceChar();
    		}
    	}
    }
    
    /**
     * Expands markup of the form /X[arg]. C sets a hex color, T a delay, and E, N and V insert
     * item text, a name and a variable's value. Every tag must be closed by ']'. Positions are
     * taken in the expanded string, so inserted text shifts later marks correctly. A '/' followed
     * by any other letter drops both characters.
     */
    private void parseText() {
       	// Example: for /C[FF0000]Hi, C is read at index 1, the argument starts at 3, ']' is found
       	// at 9, mark {0, 0xFF0000} is recorded and scanning resumes at 10.
       	String s = "";
    	
    	for (int i = 0; i < text.length(); i++) {
    		char c = text.charAt(i);
    		switch (c) {
    		case '/':
    			c = text.charAt(++i);
    			switch (c) {
    			case 'C': {
    				// Skips the tag letter and '['; the argument runs up to the next ']'.
    				i += 2;
    				int mark = text.indexOf(']', i);
    				String color = text.substring(i, mark);
    				i = mark;
                    if (colorMarks == null) {
                        colorMarks = new int[1][2];
                        // The mark position is the current expanded length, so the color applies
                        // from the next character added.
                        colorMarks[0][0] = s.length();
                        colorMarks[0][1] = Integer.parseInt(color, 16);
                    }
                    else {
                        // Each new mark copies the array into one a single entry larger, keeping
                        // marks in text order.
                        int[][] marks = new int[colorMarks.length + 1][2];
                        System.arraycopy(colorMarks, 0, marks, 0, colorMarks.length);
                        marks[colorMarks.length][0] = s.length();
                        marks[colorMarks.length][1] = Integer.parseInt(color, 16);
                        colorMarks = marks;
                    }
    				}
    				break;
    			case 'E': {
    				i += 2;
    				int mark = text.indexOf(']', i);
    				String item = text.substring(i, mark);
    				i = mark;
    				// Inserted text is appended as plain characters and is not scanned for markup.
    				s += GameData.consumables[Integer.parseInt(item)].text;
    				}
    				break;
    			case 'N': {
    				i += 2;
    				int mark = text.indexOf(']', i);
    				String param = text.substring(i, mark);
    				i = mark;
    				s += GameData.roles[Integer.parseInt(param)].name;
    				}
    				break;
    			case 'T': {
    				i += 2;
    				int mark = text.indexOf(']', i);
    				String speed = text.substring(i, mark);
    				i = mark;
    				// Speed marks are stored like color marks, with a decimal delay as the value.
    				if (speedMarks == null) {
                        speedMarks = new int[1][2];
                        speedMarks[0][0] = s.length();
                        speedMarks[0][1] = Integer.parseInt(speed);
    				}
                    else {
                        int[][] t = new int[speedMarks.length + 1][2];
                        System.arraycopy(speedMarks, 0, t, 0, speedMarks.length);
                        t[speedMarks.length][0] = s.length();
                        t[speedMarks.length][1] = Integer.parseInt(speed);
                        speedMarks = t;
                    }
    				}
    	    		break;
    			case 'V': {
    				i += 2;
    				int mark = text.indexOf(']', i);
    				String param = text.substring(i, mark);
    				i = mark;
    				s += GameData.variables[Integer.parseInt(param)];
    				}
    				break;
    			}
    			break;
    		default:
    			s += c;
    			break;
    		}
    	}
    	// Building chars from the expanded string is what lines the mark positions up with
    	// charIndex.
    	chars = s.toCharArray();
    }
    
    /**
     * Scans the marks in order for the last one at or before charIndex. With marks {0, red} and
     * {5, blue}, index 3 stops at mark 1 and takes red, while index 7 reaches the final mark and
     * takes blue. Before a first mark at a later position the color is white, and with no marks
     * the color set by layout stays.
     */
    private void updateColor() {
    	if (colorMarks != null) {
            for (int i = 0; i < colorMarks.length; i++) {
                if (charIndex < colorMarks[i][0]) {
                	if (i == 0) {
                        this.textColor = 16777215;
                	}
                	else {
                        this.textColor = colorMarks[i - 1][1];
                	}
                    return;
                }
                if (charIndex >= colorMarks[i][0]) {
                	if (i == colorMarks.length - 1) {
                        this.textColor = colorMarks[i][1];
                        return;
                	}
                }
            }
        }
    	return;
    }
    
    /**
     * Uses the same scan as updateColor but for delays; before the first mark the delay falls back
     * to GameData.defaultDelay.
     */
    private void updateSpeed() {
    	if (speedMarks != null) {
            for (int i = 0; i < speedMarks.length; i++) {
                if (charIndex < speedMarks[i][0]) {
                	if (i == 0) {
                        this.charDelay = GameData.defaultDelay;
                	}
                	else {
                        this.charDelay = speedMarks[i - 1][1];
                	}
                    return;
                }
                if (charIndex >= speedMarks[i][0]) {
                	if (i == speedMarks.length - 1) {
                        this.charDelay = speedMarks[i][1];
                        return;
                	}
                }
            }
        }
    	return;
    }
    
}
