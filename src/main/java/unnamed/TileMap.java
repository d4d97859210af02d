/*
 * Loads a tile map and draws it into one off-screen image covering only the visible part plus
 * spare tiles, scrolling that image by whole tiles as the pixel offset changes. init reads the map
 * size, tile size and tile values from a map entry. Then computeView sets the view size, the
 * screen margins and whether scrolling is needed, and renderBuffer draws the top-left tiles; this
 * order matters because renderBuffer makes the back buffer only when computeView has turned
 * scrolling on. Callers set offsetX and offsetY, call updateScroll to redraw when the offset
 * crosses a tile boundary, and call draw to place the optional overlay and the buffer on screen.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	public int mapCols;
	public int mapRows;

	/**
	 * Static, so every TileMap shares the tile size most recently loaded or configured.
	 */
	public static int tileWidth;
	public static int tileHeight;
	
	/**
	 * Indexed [row][column]; a value above 0 picks a tileset frame, 1 being the top one, while 0
	 * or less leaves the cell black.
	 */
	public short[][] tiles;

	public Image tileset;
	public boolean hasMap;
	
	public Image overlay;
	public boolean hasOverlay;
	
	/**
	 * Holds viewRows by viewCols tiles whose top-left is map tile (firstRow, firstCol); backBuffer
	 * has the same size and is swapped with it on each shift.
	 */
	public Image buffer;
	private Image backBuffer;

	private boolean scrolling;

	private int viewCols;
	private int viewRows;
	/**
	 * Map column and row shown at the buffer's top-left; they start at 0 and change only in the
	 * shift methods.
	 */
	private int firstCol;
	private int firstRow;

	/**
	 * Pixel scroll offsets set by callers; draw subtracts them, and updateScroll turns them into
	 * tile positions.
	 */
	public int offsetX;
	public int offsetY;

	public TileMap(MapConfig mc) {
		this.init(mc);
	}

	private void init( MapConfig mc) {
		this.hasMap = mc.hasMap;
		this.hasOverlay = mc.hasOverlay;
		
		if (mc.hasMap) {
			this.tileset = MediaLoader.getImage(5, mc.tilesetIndex);
			
			// The entry holds four big-endian ints (columns, rows, tile width, tile height), then
			// columns times rows shorts, row by row.
			byte[] mapByte = MediaLoader.readEntry("/media/m_d_map", mc.mapIndex);
			
			ByteArrayInputStream is = new ByteArrayInputStream(mapByte);
			DataInputStream dis = new DataInputStream(is);

			try {
				this.mapCols = dis.readInt();
				this.mapRows = dis.readInt();
				TileMap.tileWidth = dis.readInt();
				TileMap.tileHeight = dis.readInt();

				this.tiles = new short[this.mapRows][this.mapCols];
				for (int i = 0; i < this.mapRows; i++) {
					for (int j = 0; j < this.mapCols; j++) {
						this.tiles[i][j] = dis.readShort();
					}
				}
				dis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			computeView();
			
			renderBuffer();
		} else {
			// Without a map only the sizes and margins are set and no buffer is made; with
			// scrolling off, updateScroll does nothing.
			this.mapCols = mc.mapCols;
			this.mapRows = mc.mapRows;
			TileMap.tileWidth = mc.tileWidth;
			TileMap.tileHeight = mc.tileHeight;
			
			computeView();
			
			this.scrolling = false;
		}

		if (mc.hasOverlay) {
			this.overlay = MediaLoader.getImage(1, mc.overlayIndex);
		}
	}

	private void renderBuffer() {
		// Both buffers are sized from the view; the back buffer exists only if computeView has
		// already set scrolling.
		this.buffer = Image.createImage(this.viewCols * TileMap.tileWidth, this.viewRows * TileMap.tileHeight);
		if (this.scrolling) {
			this.backBuffer = Image.createImage(this.viewCols * TileMap.tileWidth, this.viewRows * TileMap.tileHeight);
		}

		Graphics g = this.buffer.getGraphics();

		g.setColor(0x00000000);
		g.fillRect(0, 0, this.buffer.getWidth(), this.buffer.getHeight());

		for (int i = 0; i < this.viewRows; i++) {
			for (int j = 0; j < this.viewCols; j++) {
				if (this.tiles[i][j] > 0) {
					// the tileset is a vertical strip; the tile value picks the frame
					g.setClip(TileMap.tileWidth * j, TileMap.tileHeight * i, TileMap.tileWidth, TileMap.tileHeight);
					// Drawing the strip (value - 1) tiles above the cell shows that frame through
					// the clip: value 3 in row 2 with 16 px tiles puts the strip at y 0, and the
					// clip shows its pixels 32 to 47.
					g.drawImage(this.tileset, TileMap.tileWidth * j,
							TileMap.tileHeight * (i + 1 - this.tiles[i][j]), Graphics.TOP|Graphics.LEFT);
				}
			}
		}
		
		System.out.println("FFFFF");
	}

	// Centers a map smaller than the 240x320 screen, otherwise sizes the buffer
	// to the screen plus a spare column/row and enables scrolling.
	private void computeView() {
		if ((this.mapCols * TileMap.tileWidth) <= 240) {
			// GameData.marginX and GameData.marginY hold the horizontal and vertical margins used by
			// draw. For example, 10 columns of 16 px leave (240-160)/2 = 40 px on each side.
			GameData.marginX = (240 - this.mapCols * TileMap.tileWidth) / 2;
			this.viewCols = this.mapCols;
		} else {
			GameData.marginX = 0;
			// A wider map shows 240 / tileWidth columns plus one for a partial column, and one
			// more when the map exceeds the screen by over a tile: 20 columns of 16 px give 17.
			if ((this.mapCols * TileMap.tileWidth - 240) <= TileMap.tileWidth) {
				this.viewCols = 240 / TileMap.tileWidth + 1;
			} else {
				this.viewCols = 240 / TileMap.tileWidth + 2;
			}
			this.scrolling = true;
		}

		// Rows follow the same rule against 320 px; the shift halves the leftover height.
		if ((this.mapRows * TileMap.tileHeight) <= 320) {
			GameData.marginY = (320 - this.mapRows * TileMap.tileHeight) >> 1;
			this.viewRows = this.mapRows;
		} else {
			GameData.marginY = 0;
			if ((this.mapRows * TileMap.tileHeight - 320) <= TileMap.tileHeight) {
				this.viewRows = 320 / TileMap.tileHeight + 1;
			} else {
				this.viewRows = 320 / TileMap.tileHeight + 2;
			}
			this.scrolling = true;
		}
	}

	/**
	 * The overlay is drawn first, at the map origin, and the buffer on top at its first tile; with
	 * marginX 0, firstCol 3, 16 px tiles and offsetX 50, the buffer lands at x -2.
	 */
	public final void draw(Graphics g) {
		if (this.hasOverlay) {
			g.drawImage(this.overlay, GameData.marginX - this.offsetX, GameData.marginY - this.offsetY, Graphics.TOP | Graphics.LEFT);
		}
		
		if (this.hasMap) {
			g.drawImage(this.buffer, (GameData.marginX - this.offsetX + this.firstCol * TileMap.tileWidth),
					(GameData.marginY - this.offsetY + this.firstRow * TileMap.tileHeight), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Compares the tile under the offset with the buffer's first tile and shifts toward it.
	 * Columns are handled before rows, so a row shift in the same call draws its new rows across
	 * the already updated columns.
	 */
	public final void updateScroll() {
		if (this.scrolling) {
			if (this.offsetX / TileMap.tileWidth > this.firstCol) {
				this.shiftRight();
			}
			if (this.offsetX / TileMap.tileWidth < this.firstCol) {
				this.shiftLeft();
			}

			if (this.offsetY / TileMap.tileHeight > this.firstRow) {
				this.shiftDown();
			}
			if (this.offsetY / TileMap.tileHeight < this.firstRow) {
				this.shiftUp();
			}

		}
	}

	// Each shift clears the back buffer to black, as renderBuffer does, copies the current
	// buffer moved by whole tiles into it, draws only the newly exposed tiles, then swaps the
	// buffers.
	private void shiftUp() {
		int i;
		int j;
		Graphics g = this.backBuffer.getGraphics();
		g.setColor(0x00000000);
		g.fillRect(0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight());
		// Moving the old buffer down by the row difference keeps its rows; with firstRow 5, a new
		// first row of 3 and 16 px tiles, it goes to y 32 and map rows 3 and 4 are drawn at y 0
		// and 16.
		g.drawImage(this.buffer, 0, (this.firstRow - this.offsetY / TileMap.tileHeight) * TileMap.tileHeight,
				Graphics.TOP | Graphics.LEFT);

		for (i = this.offsetY / TileMap.tileHeight; i < this.offsetY / TileMap.tileHeight
				+ (this.firstRow - this.offsetY / TileMap.tileHeight); i++) {
			for (j = this.firstCol; j < this.firstCol + this.viewCols; j++) {
				// Rows or columns outside the map are skipped, leaving that part of the buffer as
				// cleared.
				if (i >= 0 && i < this.mapRows && j >= 0 && j < this.mapCols) {
					if (this.tiles[i][j] > 0) {
						g.setClip(TileMap.tileWidth * (j - this.firstCol),
								TileMap.tileHeight * (i - this.offsetY / TileMap.tileHeight), TileMap.tileWidth,
								TileMap.tileHeight);
						g.drawImage(this.tileset, TileMap.tileWidth * (j - this.firstCol),
								TileMap.tileHeight * (i - this.offsetY / TileMap.tileHeight + 1 - this.tiles[i][j]),
								Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}

		Image temp = this.buffer;
		this.buffer = this.backBuffer;
		this.backBuffer = temp;

		// Only firstRow changes here; firstCol is left to the column shifts.
		this.firstRow = this.offsetY / TileMap.tileHeight;
	}

	private void shiftDown() {
		int i;
		int j;
		Graphics g = this.backBuffer.getGraphics();
		g.setColor(0x00000000);
		g.fillRect(0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight());
		// A negative difference moves the old buffer up, and the loop fills only the last rows of
		// the new window; with viewRows 22 and firstRow 0 becoming 1, the buffer goes to y -16 and
		// map row 22 fills buffer row 21.
		g.drawImage(this.buffer, 0, (this.firstRow - this.offsetY / TileMap.tileHeight) * TileMap.tileHeight,
				Graphics.TOP | Graphics.LEFT);

		for (i = this.offsetY / TileMap.tileHeight + (this.viewRows
				- (this.offsetY / TileMap.tileHeight - this.firstRow)); i < this.offsetY / TileMap.tileHeight
						+ (this.viewRows - (this.offsetY / TileMap.tileHeight - this.firstRow))
						+ (this.offsetY / TileMap.tileHeight - this.firstRow); i++) {
			for (j = this.firstCol; j < this.firstCol + this.viewCols; j++) {
				if (i >= 0 && i < this.mapRows && j >= 0 && j < this.mapCols) {
					if (this.tiles[i][j] > 0) {
						g.setClip(TileMap.tileWidth * (j - this.firstCol),
								TileMap.tileHeight * (i - this.offsetY / TileMap.tileHeight), TileMap.tileWidth,
								TileMap.tileHeight);
						g.drawImage(this.tileset, TileMap.tileWidth * (j - this.firstCol),
								TileMap.tileHeight * (i - this.offsetY / TileMap.tileHeight + 1 - this.tiles[i][j]),
								Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}

		Image temp = this.buffer;
		this.buffer = this.backBuffer;
		this.backBuffer = temp;

		this.firstRow = this.offsetY / TileMap.tileHeight;
	}

	private void shiftLeft() {
		int i;
		int j;
		Graphics g = this.backBuffer.getGraphics();
		g.setColor(0x00000000);
		g.fillRect(0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight());
		// Mirrors shiftUp across columns: the old buffer moves right, and the columns from the new
		// first column up to the old firstCol are drawn at its left edge.
		g.drawImage(this.buffer, (this.firstCol - this.offsetX / TileMap.tileWidth) * TileMap.tileWidth, 0,
				Graphics.TOP | Graphics.LEFT);

		for (i = this.firstRow; i < this.firstRow + this.viewRows; i++) {
			for (j = this.offsetX / TileMap.tileWidth; j < this.offsetX / TileMap.tileWidth
					+ (this.firstCol - this.offsetX / TileMap.tileWidth); j++) {
				if (i >= 0 && i < this.mapRows && j >= 0 && j < this.mapCols) {
					if (this.tiles[i][j] > 0) {
						g.setClip(TileMap.tileWidth * (j - this.offsetX / TileMap.tileWidth),
								TileMap.tileHeight * (i - this.firstRow), TileMap.tileWidth, TileMap.tileHeight);
						g.drawImage(this.tileset, TileMap.tileWidth * (j - this.offsetX / TileMap.tileWidth),
								TileMap.tileHeight * (i - this.firstRow + 1 - this.tiles[i][j]),
								Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}

		Image temp = this.buffer;
		this.buffer = this.backBuffer;
		this.backBuffer = temp;

		this.firstCol = this.offsetX / TileMap.tileWidth;

	}

	private void shiftRight() {
		int i;
		int j;
		Graphics g = this.backBuffer.getGraphics();
		g.setColor(0x00000000);
		g.fillRect(0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight());
		g.drawImage(this.buffer, (this.firstCol - this.offsetX / TileMap.tileWidth) * TileMap.tileWidth, 0,
				Graphics.TOP | Graphics.LEFT);

		for (i = this.firstRow; i < this.firstRow + this.viewRows; i++) {

			// Fills only the last columns of the new window; with viewCols 17 and firstCol 0
			// becoming 2, map columns 17 and 18 land in buffer columns 15 and 16.
			for (j = this.offsetX / TileMap.tileWidth + (this.viewCols
					- (this.offsetX / TileMap.tileWidth - this.firstCol)); j < this.offsetX / TileMap.tileWidth
							+ (this.viewCols - (this.offsetX / TileMap.tileWidth - this.firstCol))
							+ (this.offsetX / TileMap.tileWidth - this.firstCol); j++) {
				if (i >= 0 && i < this.mapRows && j >= 0 && j < this.mapCols) {
					if (this.tiles[i][j] > 0) {
						System.out.println(
								new StringBuffer().append(this.tiles[i][j]).append("i").append(i).append("j").append(j)
										.toString());
						g.setClip(TileMap.tileWidth * (j - this.offsetX / TileMap.tileWidth),
								TileMap.tileHeight * (i - this.firstRow), TileMap.tileWidth, TileMap.tileHeight);
						g.drawImage(this.tileset, TileMap.tileWidth * (j - this.offsetX / TileMap.tileWidth),
								TileMap.tileHeight * (i - this.firstRow + 1 - this.tiles[i][j]),
								Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}

		// The swap keeps the old front image as the next back buffer, so no image is allocated
		// while scrolling.
		Image temp = this.buffer;
		this.buffer = this.backBuffer;
		this.backBuffer = temp;

		this.firstCol = this.offsetX / TileMap.tileWidth;

	}

}
