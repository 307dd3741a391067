package com.fennorix.engine.world.map;

import com.fennorix.api.graphics.Graphics;
import com.fennorix.api.lifecycle.Disposable;
import com.fennorix.base.geom.shape.Bounds;

import java.util.Arrays;

/**
 * The map of a stage: a grid of cells, each with a tile state and an occupancy, and the map tiles placed on it.
 * <p>The view is static, as there is one screen at a time.
 */
public class TileMap implements Disposable {

	/**
	 * These statics are shared by every map, so the last setView and scrollTo apply to all of
	 * them.
	 */
	private static int viewWidth;
	private static int viewHeight;
	private static short screenOffset;
	private static int originX;
	private static int originY;
	private static int borderX;
	private static int borderY;
	/**
	 * The shift truncates the sway towards zero: shake 2 with sway -1.7 gives 1.
	 */
	private static short shakeOffsetX;
	private static short shakeOffsetY;
	private static float swayX;
	private static float swayY;

	private short tileWidth;
	private short tileHeight;
	//cells[row][column]: 0 free, above 0 not free
	private byte[][] cells;
	/**
	 * Same size as cells, but every row takes the width of row 0.
	 */
	private byte[][] occupancy;
	private MapTile[] tiles;
	private Bounds[] tileBounds;
	/**
	 * Parallel to tileBounds: entry i lists the tiles that meet region i.
	 */
	private short[][] boundTileIndices;
	private int options;
	private short viewX;
	private short viewY;
	private Bounds viewPosition;

	/**
	 * @param cells The tile states, indexed by row and then by column.
	 * @param regionSize The size in pixels of the square regions that group the map tiles, or 0 for none.
	 * @param options 1 the view never moves the sprites, 2 the cells are not drawn, 8 object groups are sorted into
	 * the draw order, 256 higher y is drawn first.
	 */
	public TileMap(short tileWidth, short tileHeight, byte[][] cells, MapTile[] tiles, short regionSize, int options) {
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.cells = cells;
		this.tiles = tiles;
		this.options = options;
		// Cells must have at least one row.
		occupancy = new byte[cells.length][cells[0].length];
		if(regionSize > 0) {
			// Rounds up, so a partial region covers the edge: 250 pixels in 64-pixel regions give
			// 4 columns.
			int columns = (getWidth() + regionSize - 1) / regionSize;
			int rows = (getHeight() + regionSize - 1) / regionSize;
			tileBounds = new Bounds[columns * rows];
			boundTileIndices = new short[tileBounds.length][];
			for(int i = 0; i < tileBounds.length; i++) {
				// Row-major: with 4 columns, region 6 sits at x 128, y 64.
				Bounds region = new Bounds(i % columns * regionSize, i / columns * regionSize, regionSize, regionSize);
				// Sized for the worst case, then trimmed to the count. A tile that spans several
				// regions is listed in each.
				short[] indices = new short[tiles.length];
				int count = 0;
				for(short j = 0; j < tiles.length; j++) {
					if(tiles[j].intersects(region.x, region.y, region.width, region.height)) {
						indices[count++] = j;
					}
				}
				tileBounds[i] = region;
				boundTileIndices[i] = Arrays.copyOf(indices, count);
			}
		}
	}

	/**
	 * Sets the size of the view and its vertical offset on the screen.
	 */
	public static void setView(int width, int height, short offset) {
		viewWidth = width;
		viewHeight = height;
		screenOffset = offset;
	}

	public static int getViewWidth() {
		return viewWidth;
	}

	public static int getViewHeight() {
		return viewHeight;
	}

	public static short getScreenOffset() {
		return screenOffset;
	}

	public static int getOriginX() {
		return originX;
	}

	public static int getOriginY() {
		return originY;
	}

	public static int getBorderX() {
		return borderX;
	}

	public static int getBorderY() {
		return borderY;
	}

	/**
	 * @return The shake offset plus the sway.
	 */
	public static int getShiftX() {
		return shakeOffsetX + (int) swayX;
	}

	public static int getShiftY() {
		return shakeOffsetY + (int) swayY;
	}

	public static void setShakeOffsetX(short offset) {
		shakeOffsetX = offset;
	}

	public static void setShakeOffsetY(short offset) {
		shakeOffsetY = offset;
	}

	public static void setSwayX(float sway) {
		swayX = sway;
	}

	public static void setSwayY(float sway) {
		swayY = sway;
	}

	public boolean hasOption(int option) {
		return (options & option) != 0;
	}

	public short getTileWidth() {
		return tileWidth;
	}

	public short getTileHeight() {
		return tileHeight;
	}

	public int getWidth() {
		return cells[0].length * tileWidth;
	}

	public int getHeight() {
		return cells.length * tileHeight;
	}

	public MapTile[] getTiles() {
		return tiles;
	}

	/**
	 * @return The regions of the map, or <code>null</code> if it has none.
	 */
	public Bounds[] getTileBounds() {
		return tileBounds;
	}

	/**
	 * @return The indices of the tiles that intersect each region, or <code>null</code> if the map has no regions.
	 */
	public short[][] getBoundTileIndices() {
		return boundTileIndices;
	}

	public short getViewX() {
		return viewX;
	}

	public short getViewY() {
		return viewY;
	}

	public Bounds getViewPosition() {
		return viewPosition;
	}

	public void setViewPosition(Bounds viewPosition) {
		this.viewPosition = viewPosition;
	}

	/**
	 * Moves the view to the specified position, clamped to the map. A map smaller than the view is centred between
	 * borders.
	 */
	public void scrollTo(int x, int y) {
		// Half of the view's excess over the map, 0 if the map is larger: a 128-pixel map in a
		// 160-pixel view gets 16.
		borderX = Math.max(0, (viewWidth - getWidth()) / 2);
		borderY = Math.max(0, (viewHeight - getHeight()) / 2);
		// Max comes last, so a map smaller than the view pins to 0. For a 256-pixel map in a
		// 160-pixel view x ranges from 0 to 96, and 120 becomes 96.
		viewX = (short) Math.max(0, Math.min(x, getWidth() - viewWidth));
		viewY = (short) Math.max(0, Math.min(y, getHeight() - viewHeight));
		// The static origin follows whichever map scrolled last.
		originX = viewX;
		originY = viewY;
	}

	/**
	 * Sets the occupancy of the cell at the specified pixel position. Positions outside the map are ignored.
	 */
	public void setOccupancy(short x, short y, byte value) {
		int cell = cellAt(x, y, false);
		if(cell >= 0) {
			// Row in the upper 16 bits, column in the lower.
			occupancy[cell >> 16][cell & 0xFFFF] = value;
		}
	}

	/**
	 * @param inTiles <code>true</code> if the position is given in columns and rows, <code>false</code> for pixels.
	 * @return <code>true</code> if the cell's state and occupancy are 0, <code>false</code> otherwise or outside the map.
	 */
	public boolean isFree(int x, int y, boolean inTiles) {
		int cell = cellAt(x, y, inTiles);
		return cell >= 0 && cells[cell >> 16][cell & 0xFFFF] == 0 && occupancy[cell >> 16][cell & 0xFFFF] == 0;
	}

	/**
	 * @param inTiles <code>true</code> if the position is given in columns and rows, <code>false</code> for pixels.
	 * @param limit The highest state returned.
	 * @param ignoreObjects <code>false</code> if a higher occupancy counts as the state.
	 * @return The cell's state, 0 outside the map.
	 */
	public byte getTileState(int x, int y, boolean inTiles, byte limit, boolean ignoreObjects) {
		int cell = cellAt(x, y, inTiles);
		if(cell < 0) {
			return 0;
		}
		// The occupancy counts only if higher than the state. The limit then caps the result:
		// state 2 with limit 1 gives 1.
		int state = cells[cell >> 16][cell & 0xFFFF];
		if(!ignoreObjects) {
			state = Math.max(state, occupancy[cell >> 16][cell & 0xFFFF]);
		}
		return (byte) Math.min(state, limit);
	}

	/**
	 * Fills the visible cells: free cells green, the others brown.
	 * @param originX The x coordinate of the view on the map, shift included.
	 * @param originY The y coordinate of the view on the map, shift included.
	 */
	public void draw(Graphics g, int originX, int originY) {
		fillCells(g, originX, originY, cells, 0xFF3C8C3C, 0xFF7A5230);
	}

	/**
	 * Fills the occupied cells in translucent red.
	 */
	public void drawDebug(Graphics g, int originX, int originY) {
		// A free colour of 0 is skipped, so only occupied cells are drawn.
		fillCells(g, originX, originY, occupancy, 0, 0x80FF0000);
	}

	@Override
	public void dispose() {
		// Afterwards getWidth, getHeight and every cell lookup throw, as they read cells.
		cells = null;
		occupancy = null;
		tiles = null;
		tileBounds = null;
		boundTileIndices = null;
		viewPosition = null;
	}

	//fills each visible cell in the first colour where its value is 0 and in the second one elsewhere
	private void fillCells(Graphics g, int originX, int originY, byte[][] values, int free, int taken) {
		// A border makes left negative and so moves the map right: border 16 with origin 0 draws
		// column 0 at x 16.
		int left = originX - borderX;
		int top = originY - borderY;
		// Stops at the map's last row or below the view, whichever comes first.
		for(int row = Math.max(0, top / tileHeight); row < values.length && row * tileHeight < top + viewHeight; row++) {
			for(int column = Math.max(0, left / tileWidth); column < values[row].length
					&& column * tileWidth < left + viewWidth; column++) {
				// A colour of 0 means the cell is not drawn at all.
				int colour = values[row][column] == 0? free : taken;
				if(colour != 0) {
					g.setColor(colour);
					g.fillRect(column * tileWidth - left, row * tileHeight - top, tileWidth, tileHeight);
				}
			}
		}
	}

	//the cell at the position as row << 16 | column, or -1 outside the map
	private int cellAt(int x, int y, boolean inTiles) {
		// Pixels divide by the tile size: x 40 with 16-pixel tiles is column 2.
		int column = inTiles? x : x / tileWidth;
		int row = inTiles? y : y / tileHeight;
		// Checks the signs of x and y, not of row and column, because -1 / 16 is 0 in Java. The
		// row is checked before cells[row] is read, and each row's own length bounds the column.
		if(x < 0 || y < 0 || row >= cells.length || column >= cells[row].length) {
			return -1;
		}
		// Row 6, column 8 gives 0x60008.
		return row << 16 | column;
	}
}
