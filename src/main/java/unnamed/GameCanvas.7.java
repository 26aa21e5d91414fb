package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose state is almost entirely static, so the actor pool, notice box, fade, block map and
 * layered tile map are shared by every instance and persist until explicitly reset.
 */
public final class GameCanvas
	extends BaseCanvas
	implements Runnable
{

	public boolean running;
	public static Font smallFont = Font.getFont(0, 0, 8);
	public static Font font;
	public static int charWidth;
	public static int lineHeight;

	public int[] slots = new int[4];

	public static int actorCount;
	public static int bossHp;

	public static short[] enemyList;
	public static short[] groupCounts;
	public static short[][] groupItems;
	public static byte[][][] groupData;
	public static int dataEnd;

	public static Player2 focusActor;
	public static boolean cameraLocked;

	public static Image[] images;

	public static Animation[] effects;
	public static int effectCount;
	public static int[] imageSizes;

	public static Player2[] actors;
	public static Player2[] actors2;

	public static int drawCount;
	public static int activeCount;
	public static int bonusB;
	public static int actorCount2;
	public static int bonusD;

	public static boolean loadFlag;
	public static String notice;
	public static String[] labels;
	public static int mapWidth;
	public static int mapHeight;
	public static boolean dirty;
	public static int bottomEdge;

	public static int flagE;
	public static int levelCounter;

	public static int flagH;
	public static int MAX_LEVEL;

	public static byte[] sideTable;

	public static Player2 notifyActor;
	public static boolean leftSide;

	public static boolean dialogShown;
	public static boolean menuReady;
	public static int difficulty;
	public static int kills;
	public static Viewport hud;
	public static Player2 player;
	public static boolean collisionFlag;
	public static int mapSlot;
	public static short[][] tileGrid;
	public static boolean[][][] blockFlags;
	public static int gridW;
	public static int gridH;
	public static int cursorCol;
	public static int cursorRow;
	public static Image tileSheet;
	public static int viewCol;
	public static int viewRow;
	public static int levelId;
	public static int startRow;
	public static int tileShiftX;
	public static int tileShiftY;
	public static boolean mapDirty;
	public static short[][][] mapTiles;
	public static Image[] tileImages;
	public static byte[] tileScales;
	public static boolean redrawAll;
	public static int layerCount;
	public static short[] layerRows;
	public static short[] layerCols;
	public static byte[] layerTileW;
	public static byte[] layerTileH;
	public static byte[] layerKinds;
	public static Image mapImage;
	public static Graphics graphicsRef;
	public static Painter mapRenderer;
	public static int tileBufferW;
	public static int tileBufferH;
	public static int mapRows;
	public static int mapCols;
	public static int tileW;
	public static int tileH;
	public static int pixelW;
	public static int pixelH;
	public static int mapTileRows;
	public static int mapTileCols;
	public static int cullRows;
	public static int cullCols;
	public static int hexW;
	public static int hexH;
	public static int cullPixelW;
	public static int cullPixelH;

	/**
	 * Lazily loads one entry of /a.bin. The first call reads only the entry count and sizes the
	 * caches. Each entry is parsed once and then reused. Load errors are logged, not thrown.
	 */
	private static Animation loadEffect(int index) {
		try {
			if (effects == null) {
				DataInputStream dataInputStream = openResource("/a.bin");
				effectCount = dataInputStream.readShort();
				closeStream(dataInputStream);
				effects = new Animation[effectCount];
				imageSizes = new int[effectCount];
			}

			if (effects[index] == null) {
				DataInputStream dataInputStream = openResourceAt("/a.bin", index);
				dataInputStream.readUnsignedShort();
				Animation anim = new Animation();
				anim.load(dataInputStream);
				closeStream(dataInputStream);
				effects[index] = anim;
				imageSizes[index] = anim.flags;
			}

			loadEffectImages(index);
		} catch (Exception e) {
			ErrorLog.log(e, "anim");
		}
		return effects[index];
	}

	/**
	 * Image slots are shared by index across all animations, so an image used by several
	 * animations is created once. Entries with flag bit 1 set get no images and no frames.
	 */
	public static void loadEffectImages(int index) {
		if (images == null) {
			images = new Image[Resources.animationImageNames.length];
		}

		Animation anim = effects[index];
		if ((anim.flags & 1) == 0) {
			for (int i = 0; i < anim.imageIds.length; i++) {
				int imageIndex = anim.imageIds[i];
				try {
					if (images[imageIndex] == null) {
						images[imageIndex] = Image.createImage(new StringBuffer().append("/").append(Resources.animationImageNames[imageIndex]).toString());
					}
				} catch (IOException e) {
					ErrorLog.log(e, new StringBuffer().append("   error animation image").append(Resources.animationImageNames[imageIndex]).toString());
				}
			}

			// Active actors already showing this animation get their frames rebuilt so that
			// frames[j] lines up with imageIds[j].
			for (int i = 0; i < activeCount; i++) {
				if (actors[i] != null && actors[i].animation != null && actors[i].animationId == index) {
					actors[i].frames = new Image[anim.imageIds.length];
					for (int j = 0; j < anim.imageIds.length; j++) {
						actors[i].frames[j] = images[anim.imageIds[j]];
					}
				}
			}
		}
	}

	/**
	 * Nulls the shared image slots, so any other animation using the same ids loses them too until
	 * loadEffectImages runs for it again.
	 */
	public static void unloadEffectImages(int index) {
		if (effects == null) {
			return;
		}
		Animation anim = effects[index];
		for (int i = 0; i < anim.imageIds.length; i++) {
			int imageIndex = anim.imageIds[i];
			images[imageIndex] = null;

			for (int j = 0; j < activeCount; j++) {
				if (actors[j].animationId == index) {
					actors[j].frames = null;
				}
			}
		}
		System.gc();
	}

	/**
	 * Keeps the pooled objects and only clears them. Slot -1 keeps an actor out of the draw list.
	 */
	private static void resetActors() {
		drawCount = 0;
		activeCount = 0;

		for (int i = 0; i < bonusB; i++) {
			actors[i].reset();
			actors[i].frames = null;
			actors[i].slot = -1;
		}
	}

	/**
	 * actorCount2 is the next free pool index and counts down from the top.
	 */
	private static void initActors() {
		drawCount = 0;
		activeCount = 0;

		actors = new Player2[bonusB];
		actors2 = new Player2[bonusB];

		for (int i = 0; i < bonusB; i++) {
			actors[i] = new Player2();
			actors[i].slot = -1;
		}

		actorCount2 = bonusB;
		bonusD = 0;
	}

	/**
	 * Takes actors from the top of the pool downward. With bonusB of 20, the first call uses index
	 * 19 and the twentieth uses 0. Another call after that would index -1, so at most bonusB
	 * spawns fit between initActors calls.
	 */
	public static Player2 spawnActor(int effectIndex, int param) {
		loadEffect(effectIndex);
		loadEffectImages(effectIndex);
		actorCount2--;
		Player2 actor = actors[actorCount2].init(actorCount2, effectIndex, param);
		actors[actorCount2].activate();
		bonusD++;
		return actor;
	}

	private static void swapActors(Player2[] list, int first, int second) {
		Player2 tmp = list[second];
		list[second] = list[first];
		list[first] = tmp;
	}

	/**
	 * Actors below actorCount stay in their place and keep their index as slot while entering
	 * state 28. Later actors are removed from the active range instead. Either way the draw list
	 * is rebuilt afterwards.
	 */
	private static void removeActor(int index) {
		if (index < actorCount) {
			int slot = index;
			actors[index].reset();
			actors[index].slot = slot;
			actors[index].setState(28, true);
		} else {
			// Bubble the removed actor towards the end of the active range
			for (int slot = index; slot < activeCount && index < activeCount; slot++) {
				if (actors[slot].slot > -1) {
					actors[slot + 1].slot--;
					actors[slot].slot = -1;
					actors[slot].reset();

					Player2 tmp = actors[slot + 1];
					actors[slot + 1] = actors[slot];
					actors[slot] = tmp;
				}
			}
			activeCount--;
		}
		rebuildDrawList();
	}

	/**
	 * actors2 is sized bonusB, so it can hold every actor. Only actors with a slot, without flag
	 * 80 and with an animation whose bit 1 is clear are drawn.
	 */
	private static void addToDrawList(int index) {
		Player2 actor = actors[index];
		if (actor.slot > -1) {
			if (!actor.hasFlag(80) && actor.animation != null && (actor.animation.flags & 1) == 0) {
				actors2[drawCount] = actor;
				drawCount++;
			}
		}
	}

	public static void rebuildDrawList() {
		drawCount = 0;
		for (int i = 0; i < activeCount; i++) {
			addToDrawList(i);
		}
	}

	/**
	 * mapWidth serves as the current page and mapHeight as the wrapped line count. An index of -1,
	 * or a -1 entry in sideTable, shows no portrait.
	 */
	public static void showNotice(int index, String text, String labelText) {
		leftSide = false;
		loadFlag = true;

		dirty = false;
		mapWidth = 0;

		notice = text;
		labels = TextUtil.wrap(labelText, font, 172, '^');
		mapHeight = labels.length;
		if (index != -1 && sideTable[index] != -1) {
			notifyActor = new Player2();
			notifyActor.animation = loadEffect(51);
			notifyActor.frames = new Image[notifyActor.animation.imageIds.length];
			for (int i = 0; i < notifyActor.animation.imageIds.length; i++) {
				notifyActor.frames[i] = images[notifyActor.animation.imageIds[i]];
			}
			// Entries of 5 or less place the portrait on the left.
			if (sideTable[index] <= 5) {
				leftSide = true;
			} else {
				leftSide = false;
			}
			notifyActor.setAction(sideTable[index], true);
			notifyActor.refresh();
			notifyActor.posX = 100;
			notifyActor.posY = 100;
			notifyActor.posZ = 100;
			notifyActor.drawLayer = 20;
		}
		// Keys are cleared so the press that opened the notice does not also advance it.
		BaseCanvas.clearKeys();
	}

	private static void drawNotice(Painter painter, Graphics graphics) {
		if (loadFlag) {
			if (notice != "" && !notice.equals("\u65e0")) {
				if (leftSide) {
					notifyActor.draw(painter, 1, flagE - 1, false, false);
				} else {
					notifyActor.draw(painter, 176, flagE - 1, false, false);
				}
			}
			if (leftSide) {
				if (notice != "" && !notice.equals("\u65e0")) {
					// Name box width is the character count times charWidth plus 4 px padding. For
					// example, 5 characters at 12 px give 64, and on the right the box starts at
					// 176 - 64 - 43 = 69.
					levelCounter = notice.length() * charWidth + 4;
					graphics.setColor(0);
					graphics.fillRect(43, MAX_LEVEL, levelCounter, flagH);
					graphics.setColor(13027014);
					graphics.drawRect(43, MAX_LEVEL, levelCounter, flagH);
					graphics.setColor(15975197);
					graphics.drawString(notice, 45, MAX_LEVEL + 2, 0);
				}
			} else {
				if (notice != "" && !notice.equals("\u65e0")) {
					levelCounter = notice.length() * charWidth + 4;
					graphics.setColor(0);
					graphics.fillRect(176 - levelCounter - 43, MAX_LEVEL, levelCounter, flagH);
					graphics.setColor(13027014);
					graphics.drawRect(176 - levelCounter - 43, MAX_LEVEL, levelCounter, flagH);
					graphics.setColor(15975197);
					graphics.drawString(notice, 176 - levelCounter - 43 + 2, MAX_LEVEL + 2, 0);
				}
			}
			graphics.setColor(0);
			graphics.fillRect(0, flagE, 174, bottomEdge);
			graphics.setColor(13027014);
			graphics.drawRect(0, flagE, 174, bottomEdge);
			graphics.setColor(16777215);
			// Two lines of text per page
			for (int line = 0; line < 2; line++) {
				int lineIndex;
				if ((lineIndex = mapWidth * 2 + line) < mapHeight) {
					graphics.drawString(labels[lineIndex], 2, flagE + lineHeight * line + 2, 0);
				}
			}
		}
	}

	private static void resetNotice() {
		loadFlag = false;
		dirty = true;
		mapWidth = 0;
		mapHeight = 0;
	}

	public static void clearNotice() {
		resetNotice();
		notice = null;
		labels = null;
	}

	/**
	 * The page count is mapHeight / 2 rounded up. For 5 lines that is 3 pages (0 to 2). A press on
	 * the last page, or with no lines at all, sets dirty instead.
	 */
	private static void advanceNotice() {
		if (BaseCanvas.isKeyPressed(16)) {
			BaseCanvas.clearKeys();
			int parity = mapHeight % 2;
			if (mapWidth + 1 < (parity == 0 ? 0 : 1) + mapHeight / 2) {
				mapWidth++;
				return;
			}
			dirty = true;
		}
	}

	/**
	 * difficulty -1 turns drawFade off entirely.
	 */
	private static void resetFade() {
		difficulty = -1;
		kills = 0;
		dialogShown = true;
		menuReady = false;
	}

	/**
	 * Odd values count kills up from 0 and reach 10 after 10 updates. Even values count down from
	 * 10 and finish on the 11th update, when kills would drop to -1 and is clamped to 0.
	 */
	public static void setDifficulty(int value) {
		difficulty = value;
		kills = 10;
		if (value % 2 == 1) {
			kills = 0;
		}
		dialogShown = true;
		menuReady = false;
	}

	private static void updateFade() {
		if (dialogShown) {
			if (difficulty % 2 == 1) {
				kills++;
				if (kills >= 10) {
					menuReady = true;
					dialogShown = false;
					kills = 10;
					return;
				}
			} else {
				kills--;
				if (kills < 0) {
					menuReady = true;
					dialogShown = false;
					kills = 0;
				}
			}
		}
	}

	private static void drawFade(Graphics graphics) {
		if (difficulty == -1) {
			return;
		}
		graphics.setColor(0);
		// Progress in 16.16 fixed point
		int min = Math.min(kills * 65536 / 10, 65536);
		if (!menuReady) {
			for (int row = 0; row < 11; row++) {
				for (int col = 0; col < 13; col++) {
					// The integer division spreads the remainder so that the 13 × 11 cells abut
					// exactly across 176 × 208. For example, column 0 is 13 px wide and column 1
					// is 14 px.
					int x0 = col * 176 / 13;
					int y0 = row * 208 / 11;
					int cellW = (col + 1) * 176 / 13 - x0;
					int cellH = (row + 1) * 208 / 11 - y0;
					// Cells grow faster as row * col rises. At kills 5, cell (10,12) reaches 32768
					// * 4.75, which is clamped to a full cell, while cell (0,0) is only half
					// filled.
					int scaled = Math.min(min + 2 * min * (row * col) / 64, 65536);
					graphics.fillRect(x0 + 0, y0 + 0, cellW * scaled / 65536, cellH * scaled / 65536);
				}
			}
			return;
		}
		// Once the fade is finished, only odd values keep the screen black.
		if (difficulty % 2 == 1) {
			graphics.fillRect(0, 0, 176, 208);
		}
	}

	private static void createHud() {
		// The bounds use pixelW and pixelH, so setupMapView must run first.
		hud = new Viewport(0, 0, 176, 208, 88, 167);
		hud.setBounds(0, 0, pixelW, pixelH);
	}

	private static void bindPlayer(Player2 newPlayer) {
		player = newPlayer;
		// A null player is replaced by a blank actor so the follow calls always have a target.
		if (player == null) {
			player = new Player2();
		}
		hud.followX(player.posX, 0, 0, true);
		hud.followY(player.posY, 0, 0, true);
		collisionFlag = hud.update();
		redrawAll = true;
	}

	private static void clearHud() {
		hud = null;
		player = null;
	}

	/**
	 * mapIndex must be -1 (no map) or 0 to 8. The grid is read only while tileGrid is null, so a
	 * later call with another sceneId keeps the old grid until unloadMap runs.
	 */
	public static void loadTileMap(int sceneId, int mapIndex) {
		mapSlot = mapIndex;
		if (mapSlot == -1) {
			return;
		}

		tileSheet = loadImage(48);

		if (blockFlags == null) {
			blockFlags = new boolean[9][][];
		}

		if (tileGrid == null) {
			try {
				DataInputStream dataInputStream = openResource(new StringBuffer().append("/sm_").append(sceneId)
						.append(".bin").toString());
				dataInputStream.readByte();
				// This byte gives the stored value width handed to readValue for every cell.
				byte readByte1 = dataInputStream.readByte();
				dataInputStream.readShort();
				dataInputStream.readShort();
				gridW = dataInputStream.readShort();
				gridH = dataInputStream.readShort();
				tileGrid = new short[gridH][gridW];
				// Revealed flags per mapIndex survive unloadMap, so earlier progress on that map
				// is kept.
				if (blockFlags[mapIndex] == null) {
					blockFlags[mapIndex] = new boolean[gridH][gridW];
				}

				for (int row = 0; row < gridH; row++) {
					for (int column = 0; column < gridW; column++) {
						tileGrid[row][column] = (short) readValue(dataInputStream, readByte1, true);
					}
				}
				closeStream(dataInputStream);
			} catch (Exception e) {
				ErrorLog.log(e, "smd");
				return;
			}
		}
	}

	public static void markBlock(int mapIndex, int row, int col) {
		cursorCol = col;
		cursorRow = row;
		mapSlot = mapIndex;
		blockFlags[mapIndex][row][col] = true;
		viewCol = 0;
		viewRow = 0;
		if (viewCol < 0) {
			viewCol = 0;
		}
		if (viewRow < 0) {
			viewRow = 0;
		}
	}

	private static void unloadMap() {
		tileSheet = null;
		releaseImageAt(48);
		tileGrid = (short[][]) null;
		gridW = 0;
		gridH = 0;
		cursorCol = 0;
		cursorRow = 0;
		viewCol = 0;
		viewRow = 0;
		mapSlot = -1;
	}

	private static void drawBlockFlags(Painter painter, Graphics graphics) {
		if (mapSlot == -1) {
			return;
		}
		int left = viewCol;
		int right = gridW;
		int top = viewRow;
		int bottom = gridH;
		if (top < 0) {
			top = 0;
		}
		if (bottom >= gridH) {
			bottom = gridH - 1;
		}
		if (left < 0) {
			left = 0;
		}
		if (right >= gridW) {
			right = gridW - 1;
		}
		graphics.setColor(2368549);
		for (int row = top; row <= bottom; row++) {
			for (int col = left; col <= right; col++) {
				short cell;
				// Low 12 bits: tile index + 1, high 4 bits: transform
				int tileIndex = ((cell = tileGrid[row][col]) & 0xfff) - 1;
				int kind = (cell & 0xf000) >> 12;
				// Cells are 16 px. For example, col 3 with viewCol 0 lands at x = 64 + 48 - 2 =
				// 110.
				int x = 64 + (col << 4) - (viewCol << 4) - 2;
				int y = 80 + (row << 4) - (viewRow << 4) - 2;
				int srcX = tileIndex << 4;
				// Cell value 0 (tile index -1) and unrevealed cells draw nothing. The cursor
				// overlay comes from x 112 of the same strip.
				if (tileIndex >= 0 && blockFlags[mapSlot][row][col]) {
					painter.drawRegion(tileSheet, srcX, 0, 16, 16, kind, x, y, 0);
					if (cursorCol == col && cursorRow == row) {
						painter.drawRegion(tileSheet, 112, 0, 16, 16, 0, x, y, 0);
					}
				}
			}
		}
	}

	private static void clearMapData() {
		tileScales = null;
		layerRows = null;
		layerCols = null;
		layerTileW = null;
		layerTileH = null;
		mapTiles = (short[][][]) null;
	}

	private static void loadMapLayers(int layer, int levelIndex) {
		try {
			levelId = levelIndex;
			DataInputStream dataInputStream = openResourceAt(
					new StringBuffer().append("/p").append(layer).append(".bin").toString(), levelIndex);
			// Each layer header stores columns before rows.
			layerCount = dataInputStream.readUnsignedByte();
			layerKinds = new byte[layerCount];
			layerRows = new short[layerCount];
			layerCols = new short[layerCount];
			layerTileW = new byte[layerCount];
			layerTileH = new byte[layerCount];
			mapTiles = new short[layerCount][][];

			for (int i = 0; i < layerCount; i++) {
				layerKinds[i] = dataInputStream.readByte();
				layerCols[i] = dataInputStream.readShort();
				layerRows[i] = dataInputStream.readShort();
				layerTileW[i] = dataInputStream.readByte();
				layerTileH[i] = dataInputStream.readByte();
				mapTiles[i] = new short[layerRows[i]][layerCols[i]];
				// The last layer is stored as bytes, the others as shorts
				if (i + 1 == layerCount) {
					for (int row = 0; row < layerRows[i]; row++) {
						for (int col = 0; col < layerCols[i]; col++) {
							// readByte sign-extends, so byte values above 127 become negative.
							mapTiles[i][row][col] = (short) dataInputStream.readByte();
							// Scanning top to bottom, startRow ends up as the last row containing
							// a 0.
							if (mapTiles[i][row][col] == 0) {
								startRow = row;
							}
						}
					}
				} else {
					for (int row = 0; row < layerRows[i]; row++) {
						for (int col = 0; col < layerCols[i]; col++) {
							mapTiles[i][row][col] = dataInputStream.readShort();
						}
					}
				}
			}

			closeStream(dataInputStream);
		} catch (Exception e) {
			ErrorLog.log(e, "plfd");
			return;
		}
	}

	/**
	 * Reads layers 0 and 2, so the level data must hold at least three layers.
	 */
	private static void setupMapView() {
		mapRows = layerRows[0];
		mapCols = layerCols[0];
		tileW = layerTileW[0];
		tileH = layerTileH[0];
		pixelW = mapCols * tileW;
		pixelH = mapRows * tileH;
		cullRows = layerRows[2];
		cullCols = layerCols[2];
		hexW = layerTileW[2];
		hexH = layerTileH[2];
		cullPixelW = cullRows * hexW;
		cullPixelH = cullCols * hexH;
		// Buffer size is one tile larger than the screen. At 16 px tiles this gives 176 + 16 = 192
		// by 208 + 16 = 224. At 24 px it gives (176 + 8) / 24 * 24 + 24 = 192.
		tileBufferW = (176 + 176 % tileW) / tileW * tileW + tileW;
		tileBufferH = (208 + 208 % tileH) / tileH * tileH + tileH;
		mapTileRows = tileBufferH / tileH;
		mapTileCols = tileBufferW / tileW;
		// The offscreen buffer is only recreated when mapDirty is set. Otherwise the previous
		// mapImage is kept.
		if (mapDirty) {
			mapImage = Image.createImage(tileBufferW, tileBufferH);
			graphicsRef = mapImage.getGraphics();
		}

		tileImages = new Image[Resources.levelTileSets[levelId].length];
		tileScales = new byte[tileImages.length];

		for (int i = 0; i < tileImages.length; i++) {
			try {
				tileImages[i] = Image.createImage(
						new StringBuffer().append("/").append(Resources.tileImageNames[Resources.levelTileSets[levelId][i]]).toString());
			} catch (IOException e) {
				ErrorLog.log(e, new StringBuffer().append("!!! /").append(Resources.tileImageNames[Resources.levelTileSets[levelId][i]])
						.toString());
			}

			// This gives the number of tiles per row in the image. For example, 128 px with 16 px
			// tiles gives 8. It pairs tile set i with layer i.
			tileScales[i] = (byte) (tileImages[i].getWidth() / layerTileW[i]);
		}

		tileShiftX = 4;
		tileShiftY = 4;

		redrawAll = true;
	}

	private static void releaseMapData() {
		mapTiles = (short[][][]) null;
		tileImages = null;
		layerRows = null;
		layerCols = null;
		layerTileW = null;
		layerTileH = null;
		mapImage = null;
		graphicsRef = null;
		mapRenderer = null;
		System.gc();
	}

}
