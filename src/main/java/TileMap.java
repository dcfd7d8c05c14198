/*
 * Holds the current map, which is four layers of tile bytes, its triggers and the tile sheet, all
 * loaded from one pack entry by loadMap. drawLayer treats a layer's bytes as sheet indices and
 * skips the value 126. Layer 3 also encodes collision in its sign and a trigger as the absolute
 * value minus one. isSolidAt, triggerEvent, setSolid and setProperty read or edit that layer, and
 * GameSaver writes over tiles and triggers after loadMap has allocated them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


public final class TileMap {

	/**
	 * These are defaults; loadMap overwrites all four from the entry header.
	 */
	public static int tileHeight = 16, tileWidth = 16, mapHeight, mapWidth;

	public static Image tileImage;

	public static byte[][][] tiles;
	public static Trigger[] triggers;

	/**
	 * For each sheet tile, the negated x and y of its top-left corner in the sheet.
	 */
	public static int[][] tileOffsets;

	/**
	 * Entry layout: tile width, tile height, map height, map width (signed bytes), four row-major
	 * layers, trigger count, one kind byte per trigger, then '#'-terminated script names and the
	 * image name.
	 */
	public static final void loadMap(String mapName) {
		// Lets pending repaints finish before the map arrays are released.
		FSpace.canvas.serviceRepaints();

		tileImage = null;
		tiles = null;
		triggers = null;
		System.gc();
		byte file[] = null;
		int index, z, y, x;



		file = GameSaver.getEntry(mapName);

		tileWidth = file[0];

		tileHeight = file[1];

		mapHeight = file[2];

		mapWidth = file[3];

		// The sizes come from signed bytes, so a map has at most 127 tiles in each direction.
		tiles = new byte[4][mapHeight][mapWidth];

		index = 4;

		for (z = 0; z < 4; z++) {
			for (y = 0; y < mapHeight; y++) {
				for (x = 0; x < mapWidth; x++) {
					// Layers are stored one after another, row-major; in a map 10 wide and 8 high,
					// layer 1, row 2, column 3 is at 4 + 80 + 20 + 3 = 107.
					tiles[z][y][x] = file[index + (z * mapHeight * mapWidth)
							+ y * mapWidth + x];
				}
			}
		}

		// The trigger count byte follows the last layer.
		triggers = new Trigger[file[index + (4 * mapHeight * mapWidth)]];

		int offset = index + 4 * mapHeight * mapWidth + 1;
		for (int i = 0; i < triggers.length; i++) {
			triggers[i] = new Trigger();
			triggers[i].kind = file[offset + i];
			triggers[i].active = true;
			// Kind 5 triggers start disabled.
			if (triggers[i].kind == 5)
				triggers[i].active = false;
		}

		// script file names follow the trigger kinds, each terminated by '#'
		int i = 0, j = index + 4 * mapHeight * mapWidth + 1 + triggers.length;
		for (int t = 0; t < triggers.length; t++) {
			i = 0;
			// The scan also stops at the end of the entry, so a missing final '#' takes all
			// remaining bytes.
			while ((i + j) < file.length && file[i + j] != (byte) '#') {
				i++;
			}
			triggers[t].scriptFileName = new String(file, j, i);
			// Skips past the name and its '#'.
			j += i + 1;
		}

		i = 0;
		while ((i + j) < file.length && file[i + j] != (byte) '#') {
			i++;
		}

		String imageName = new String(file, j, i);


		try {
			tileImage = GameSaver.getImage(imageName);

		} catch (Exception e) {

		}

		// Offsets depend on the sheet and the tile size, so they are rebuilt for each map.
		computeTileOffsets();
	}

	public static final void computeTileOffsets() {
		// Tile count is sheet area over tile area; a 64x32 sheet of 16x16 tiles gives 8, four per
		// row, and tile 5 gets offset (-16, -16).
		int length = (tileImage.getHeight() * tileImage.getWidth())
				/ (tileHeight * tileWidth);
		tileOffsets = new int[length][2];
		for (int i = 0; i < length; i++) {
			tileOffsets[i][0] = -(i % (tileImage.getWidth() / tileWidth))
					* tileWidth;
			tileOffsets[i][1] = -(i / (tileImage.getWidth() / tileWidth))
					* tileHeight;
		}
	}

	public static final void drawLayer(Graphics g, int layerIndex, int screenPixelX,
			int screenPixelY) {

		int tileStartX, tileStartY, tileEndX, tileEndY;
		int firstVisibleTileX, firstVisibleTileY;

		firstVisibleTileX = screenPixelX / tileWidth;
		firstVisibleTileY = screenPixelY / tileHeight;

		tileStartX = firstVisibleTileX < 0 ? 0 : firstVisibleTileX;

		tileStartY = firstVisibleTileY < 0 ? 0 : firstVisibleTileY;

		// The extra column and row cover tiles that are only partly visible; both ends are then
		// clamped to the layer size.
		tileEndX = tileStartX + MainCanvas.screenWidth / tileWidth + 1;

		tileEndY = tileStartY + MainCanvas.screenHeight / tileHeight + 1;

		if (tileEndX > tiles[layerIndex][0].length)
			tileEndX = tiles[layerIndex][0].length;

		if (tileEndY > tiles[layerIndex].length)
			tileEndY = tiles[layerIndex].length;

		for (int j = tileStartY; j < tileEndY; j++) {
			for (int i = tileStartX; i < tileEndX; i++) {
				if (tiles[layerIndex][j][i] != 126) {
					// Clipping to one cell and drawing the whole sheet shifted by the tile's
					// offset shows only that tile.
					g.setClip(i * tileWidth, j * tileHeight, tileWidth,
							tileHeight);

					if (tileImage != null)
						g.drawImage(tileImage, i * tileWidth
								+ tileOffsets[tiles[layerIndex][j][i]][0], j
								* tileHeight
								+ tileOffsets[tiles[layerIndex][j][i]][1],
								Graphics.TOP | Graphics.LEFT);

				}

			}
		}
	}

	public static final boolean isSolidAtPixel(int pixelX, int pixelY) {

		return isSolidAt(pixelX / tileWidth, pixelY / tileHeight);
	}

	public static final boolean isSolidAt(int x, int y) {
		// Cells outside the map count as passable.
		if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
			return false;
		}
		if (tiles[3][y][x] < 0) {
			return true;
		} else {
			return false;
		}

	}

	public static final void triggerEvent(int x, int y, int triggerType,
			Role r, boolean run) {
		if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
			return;

		}

		// The index is the absolute value minus one, so the solidity sign does not change which
		// trigger fires.
		if (Math.abs(tiles[3][y][x]) != 126) {
			int index = Math.abs(tiles[3][y][x]) - 1;
			if (triggerType == triggers[index].kind
					&& triggers[index].active
					&& triggers[index].scriptFileName != null) {

				// A kind 5 trigger fires once, because it is disabled before its script runs; when
				// run is false it is re-enabled and stays available.
				if (triggers[index].kind == 5
						&& triggers[index].active) {
					triggers[index].active = false;
				}
				if (triggers[index].kind == 5 && !run)
					triggers[index].active = true;

				ScriptInterpreter.runScript(triggers[index].scriptFileName, 0,
						false, r);

			}

		}

	}


	public static final void setTile(int layerIndex, int x, int y, byte b) {
		tiles[layerIndex][y][x] = b;
	}

	public static final void setSolid(int x, int y, boolean solid) {
		if (solid) {
			// Only the sign changes, so the trigger index kept in the magnitude is preserved.
			tiles[3][y][x] = (byte) -(Math.abs(tiles[3][y][x]));
		} else {
			tiles[3][y][x] = (byte) (Math.abs(tiles[3][y][x]));
		}
	}

	public static final void setProperty(int x, int y, String property,
			String value) {

		// Edits the trigger that the cell's layer 3 value refers to; "active" becomes true only
		// for "1".
		if (property.equals("kind")) {
			triggers[Math.abs((tiles[3][y][x])) - 1].kind = Integer
					.parseInt(value);

		}
		if (property.equals("scriptFileName")) {
			triggers[Math.abs((tiles[3][y][x])) - 1].scriptFileName = value;
		}
		if (property.equals("active")) {
			if (value.equals("1"))
				triggers[Math.abs((tiles[3][y][x])) - 1].active = true;
			else
				triggers[Math.abs((tiles[3][y][x])) - 1].active = false;
		}

	}
}
