package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends BaseCanvas implements Runnable {

    public boolean loaded;
    public boolean active;

    public static final int charWidth;

    public static final int asciiWidth;

    private int menuIndex2;

    public static ItemBag equipFlags;

    public static ItemDeck deck;

    public static ItemDeck skills;

    public static short flags[];

    public static Image images[];

    public static Player2 actors[];
    public static Player2 actors2[];

    public static int drawCount;

    public static int activeCount;

    public static int bonusB;
    public static int actorCount2;

    public static int bonusD;
    public static Viewport scrollWindow;

    public static boolean blockFlags[][][];

    public static ItemBag inventory;

    public static int levelId;

    public static int currentStage;

    public static int mapX;

    public static int mapY;

    public static int mapZ;

    public static int playerY;

    public static int playerHp;
    public static int playerMp;

    public static int level;

    public static int exp;

    public static short attackStat;
    public static short defenseStat;
    public static short savedZ;
    public static short luckStat;
    public static int gold;

    public static int mapX2;
    public static int mapY2;
    public static int menuMode2;

    public static int tileShiftX;
    public static int tileShiftY;

    public static boolean mapDirty;

    public static short mapTiles[][][];

    public static Image tileImages[];

    public static byte tilesPerRow[];

    public static boolean redrawAll;

    public static Image mapImage;

    public static Graphics graphicsRef;

    public static Painter mapRenderer;

    public static int tileBufferW;

    public static int tileBufferH;

    public static int mapRows;

    public static int mapCols;

    public static int tileW;

    public static int tileH;

    public static int mapTileRows;

    public static int mapTileCols;

    public static int viewStartCol;

    public static int viewEndCol;

    public static int viewStartRow;

    public static int viewEndRow;

    public static int cullRows;

    public static int cullCols;

    public static int hexW;

    public static int hexH;

    public static int menuCursor3;
    public static boolean menuDone;
    public static int menuSub;
    public static int menuSelection;
    public static int menuState;
    public static String menuItems3[];

    public static boolean dialogActive;

    private void drawTileLayer(Painter painter, Graphics graphics) {
        int i = 0;
        int j = 0;
        int k = graphics.getClipWidth();
        int l = graphics.getClipHeight();
        int i1 = scrollWindow.getX();
        int j1 = scrollWindow.getY();
        int k1 = scrollWindow.width;
        int l1 = scrollWindow.height;
        int i2 = i1 >> tileShiftX;
        int j2 = i1 + k1 >> tileShiftX;

        int k2 = j1 / tileH;
        int l2 = j1 + l1 >> tileShiftY;

        // Clamp the visible tile range to the map before any drawing uses it as an index.
        if (k2 < 0) {
            k2 = 0;
        }
        if (l2 >= mapRows) {
            l2 = mapRows - 1;
        }
        if (i2 < 0) {
            i2 = 0;
        }
        if (j2 >= mapCols) {
            j2 = mapCols - 1;
        }
        if (dialogActive) {
            return;
        }
        // When mapDirty is set, tiles are drawn into the wrapping mapImage buffer and copied out.
        // Otherwise they are drawn straight to the screen, offset by the camera.
        if (mapDirty) {
            mapRenderer = createView(graphicsRef);

            if (redrawAll) {

                viewStartCol = i2;

                viewEndCol = j2;

                viewStartRow = k2;
                viewEndRow = l2;
                drawTiles(mapRenderer, graphicsRef, viewStartCol, viewStartRow, viewEndCol, viewEndRow, true, 0, 0);
                redrawAll = false;
            } else {
                // Only the newly exposed columns and rows are drawn into the wrapping buffer
                if (i2 != viewStartCol || j2 != viewEndCol) {
                    if (j2 > viewEndCol) {
                        drawTiles(mapRenderer, graphicsRef, viewEndCol + 1, k2, j2, l2, true, 0, 0);
                    } else {
                        drawTiles(mapRenderer, graphicsRef, i2, k2, viewStartCol - 1, l2, true, 0, 0);
                    }
                    viewStartCol = i2;
                    viewEndCol = j2;
                }
                if (k2 != viewStartRow || l2 != viewEndRow) {
                    if (l2 > viewEndRow) {
                        drawTiles(mapRenderer, graphicsRef, i2, viewEndRow + 1, j2, l2, true, 0, 0);
                    } else {
                        drawTiles(mapRenderer, graphicsRef, i2, k2, j2, viewStartRow - 1, true, 0, 0);
                    }
                    viewStartRow = k2;
                    viewEndRow = l2;
                }
            }
            // Copy the view out of the wrapping buffer. Example: buffer width 192, view x 150,
            // width 176 gives a start of 150 and an end of 326 % 192 = 134. Because the end is not
            // past the start, the copy is split: 42 px from x 150, then 134 px from x 0 placed at
            // dest x 42. The view's width and height must not exceed the buffer's.
            i = i1 % tileBufferW;
            j = j1 % tileBufferH;

            i1 = (i1 + k1) % tileBufferW;
            j1 = (j1 + l1) % tileBufferH;
            // Copy the view out of the wrapping buffer, split where it wraps around
            if (i1 > i) {
                if (j1 > j) {
                    painter.drawRegion(mapImage, i, j, k1, l1, 0, 0, 0, 0);
                } else {
                    painter.drawRegion(mapImage, i, j, k1, l1 - j1, 0, 0, 0, 0);
                    painter.drawRegion(mapImage, i, 0, k1, j1, 0, 0, 0 + l1 - j1, 0);
                }
            } else if (j1 > j) {
                painter.drawRegion(mapImage, i, j, k1 - i1, l1, 0, 0, 0, 0);
                painter.drawRegion(mapImage, 0, j, i1, l1, 0, 0 + k1 - i1, 0, 0);
            } else {
                painter.drawRegion(mapImage, i, j, k1 - i1, l1 - j1, 0, 0, 0, 0);
                painter.drawRegion(mapImage, i, 0, k1 - i1, j1, 0, 0, 0 + l1 - j1, 0);
                painter.drawRegion(mapImage, 0, j, i1, l1 - j1, 0, 0 + k1 - i1, 0, 0);
                painter.drawRegion(mapImage, 0, 0, i1, j1, 0, 0 + k1 - i1, 0 + l1 - j1, 0);
            }
        } else {
            // The background band colours depend only on the height of the second tile image. A
            // height with no matching branch draws no bands.
            if (tileImages.length > 1 && tileImages[1] != null) {
                if (tileImages[1].getHeight() == 16) {
                    graphics.setColor(0x532b69);
                    graphics.fillRect(0, 32, 176, 16);
                    graphics.setColor(0x8d6e98);
                    graphics.fillRect(0, 48, 176, 16);
                    graphics.setColor(0xad94b2);
                    graphics.fillRect(0, 64, 176, 128);
                } else if (tileImages[1].getHeight() == 32) {
                    graphics.setColor(0x61b0ff);
                    graphics.fillRect(0, 32, 176, 16);
                    graphics.setColor(0x8bcaff);
                    graphics.fillRect(0, 48, 176, 16);
                    graphics.setColor(0xafdcff);
                    graphics.fillRect(0, 64, 176, 128);
                } else if (tileImages[1].getHeight() == 48) {
                    graphics.setColor(0x532b69);
                    graphics.fillRect(0, 32, 176, 16);
                    graphics.setColor(0x8d6e98);
                    graphics.fillRect(0, 48, 176, 16);
                    graphics.setColor(0xad94b2);
                    graphics.fillRect(0, 64, 176, 128);
                } else if (tileImages[1].getHeight() == 64) {
                    graphics.setColor(0x61b0ff);
                    graphics.fillRect(0, 32, 176, 16);
                    graphics.setColor(0x8bcaff);
                    graphics.fillRect(0, 48, 176, 16);
                    graphics.setColor(0xafdcff);
                    graphics.fillRect(0, 64, 176, 128);
                }
            }

            drawTiles(painter, graphics, i2, k2, j2, l2, false, i1, j1);
        }
        // Restore the clip captured on entry, since the region draws may narrow it.
        graphics.setClip(0, 0, k, l);
    }

    private static void drawTiles(Painter painter, Graphics graphics, int col1, int row1, int col2, int row2, boolean useMapOffset, int camX, int camY) {
        graphics.setColor(0);
        if (useMapOffset) {
            for (int row = row1; row <= row2; row++) {
                for (int col = col1; col <= col2; col++) {
                    short tileValue;
                    // The low 12 bits hold tile index + 1, with 0 meaning an empty cell that is
                    // skipped. The top 4 bits are passed on as the draw transform. Example: 0x2005
                    // gives index 4, transform 2. With 8 tiles per row, index 10 reads from source
                    // column 2, row 1.
                    int tileIndex = ((tileValue = mapTiles[0][row][col]) & 0xfff) - 1;
                    int rotMode = (tileValue & 0xf000) >> 12;

                    // Dest positions wrap by mapTileCols and mapTileRows, so the same buffer cells
                    // are reused as the view scrolls. The shifts only agree with tileW and tileH
                    // when those are powers of two matching tileShiftX and tileShiftY.
                    int destX = col % mapTileCols << tileShiftX;
                    int destY = row % mapTileRows << tileShiftY;
                    int srcX = tileIndex % tilesPerRow[0] << tileShiftX;
                    int srcY = tileIndex / tilesPerRow[0] << tileShiftY;
                    if (tileIndex >= 0) {
                        painter.drawRegion(tileImages[0], srcX, srcY, tileW, tileH, rotMode, destX, destY, 0);
                    }
                }
            }
        } else {
            for (int row = row1; row <= row2; row++) {
                for (int col = col1; col <= col2; col++) {
                    short tileValue;
                    int tileIndex = ((tileValue = mapTiles[0][row][col]) & 0xfff) - 1;
                    int rotMode = (tileValue & 0xf000) >> 12;

                    int destX = col * tileW - camX;
                    int destY = row * tileH - camY;
                    int srcX = tileIndex % tilesPerRow[0] << tileShiftX;
                    int srcY = tileIndex / tilesPerRow[0] << tileShiftY;
                    if (tileIndex >= 0) {
                        painter.drawRegion(tileImages[0], srcX, srcY, tileW, tileH, rotMode, destX, destY, 0);
                    }
                }
            }
        }
    }

    public final void setWaitFlag(boolean flag) {
        changeScreen(33, 4, null);
        // menuSub 1 asks whether to save; 0 starts saving at once through updateSaveTimer.
        if (flag) {
            menuSub = 1;
        } else {
            menuSub = 0;
        }
    }


    private void resetMenu() {
        changeScreen(menuIndex2, 2, null);
    }

    private static void resetMenuState() {
        menuCursor3 = 0;

        menuSub = 0;

        menuSelection = 0;

        menuState = 0;
        menuDone = false;
    }

    private void updateEvent() {
        if (BaseCanvas.keyHit(260) && menuSelection > 0) {
            menuSelection--;
        }
        if (BaseCanvas.keyHit(2056) && menuSelection < menuItems3.length - 1) {
            menuSelection++;
        }
        if (menuSelection == 0) {
            if (BaseCanvas.keyHit(48)) {
                resetMenu();

                menuDone = true;
            } else if (BaseCanvas.keyHit(64)) {
                resetMenu();

                menuDone = true;
            }
        } else if (menuSelection == 1) {
            if (menuState == 0) {
                if (BaseCanvas.keyHit(48)) {
                    menuState = 1;
                } else if (BaseCanvas.keyHit(64)) {
                    resetMenu();
                    menuDone = true;
                }
            } else if (menuState == 1) {
                // menuSub 1 is the save question, where confirming moves to 0 and starts saving. 2
                // is the finished state, which either key leaves.
                if (menuSub == 1) {
                    if (BaseCanvas.keyHit(48)) {
                        menuSub = 0;
                    } else if (BaseCanvas.keyHit(64)) {
                        menuState = 0;
                    }
                } else if (menuSub == 2) {
                    if (BaseCanvas.keyHit(48)) {
                        menuState = 0;
                    } else if (BaseCanvas.keyHit(64)) {
                        menuState = 0;
                    }
                }
            }
        } else {
            if (BaseCanvas.keyHit(48)) {
                // Keep the level and player position from before the switch to currentStage. While
                // levelId equals currentStage, saveGame writes these instead of the current
                // position. The copy must come before resetGameState.
                menuMode2 = levelId;
                levelId = currentStage;
                mapZ = Player2.mainPlayer.hp;
                mapX2 = Player2.mainPlayer.posX;
                mapY2 = Player2.mainPlayer.posY;

                resetGameState();

                menuDone = true;

                changeScreen(10, 15, null);
                return;
            }
            if (BaseCanvas.keyHit(64)) {
                resetMenu();
                menuDone = true;
            }
        }
    }

    private void updateSaveTimer() {
        if (menuSelection == 1) {
            if (menuSub == 0) {
                menuCursor3++;
                // The save runs on the fifth tick after confirmation, once the saving message has
                // had frames to show. The success text then stays until the counter passes 20,
                // about 16 more ticks.
                if (menuCursor3 == 5) {
                    saveGame();
                    menuSub = 2;
                }
            } else if (menuSub == 2) {
                menuCursor3++;
                if (menuCursor3 > 20) {
                    menuState = 0;
                    menuCursor3 = 0;
                    menuSub = 1;
                    menuDone = true;
                }
            }
        }
    }

    private void drawSaveMenu(Painter painter, Graphics graphics) {
        graphics.setColor(0xccccff);
        graphics.fillRect(0, 0, 176, 208);

        if (menuState == 0) {
            for (int i = 0; i < menuItems3.length; i++) {
                // The menu image is cut into equal horizontal strips, one per item. The 168 px
                // column is shared equally, so 3 items sit 56 px apart.
                painter.drawRegion(loadImage(28), 0, i * (loadImage(28).getHeight() / menuItems3.length),
                        loadImage(28).getWidth(), loadImage(28).getHeight() / menuItems3.length, 0,
                        88, 40 + i * (168 / menuItems3.length), Graphics.TOP | Graphics.HCENTER);
                painter.drawImage(loadImage(21), 37, 40 + Math.abs(69 / menuItems3.length - 17) / 2 + menuSelection * (168 / menuItems3.length), 0, 0);
            }
        } else if (menuState == 1) {
            if (menuSub == 1) {
                drawCenteredText(painter, graphics, "是否保存游戏", 0xffffff);
            } else if (menuSub == 0) {
                drawCenteredText(painter, graphics, "正在保存游戏", 0xffffff);
            } else if (menuSub == 2) {
                drawCenteredText(painter, graphics, "游戏保存成功", 0xffffff);
            }
        }
        drawBuildIconA(painter);
        drawBuildIconD(painter);
    }

    private static void saveGame() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("jsctgsms", true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Inside currentStage, the level and position kept on entry are stored. Otherwise the
            // current level and position are stored.
            if (levelId == currentStage) {
                dos.writeInt(menuMode2);
                dos.writeInt(mapX2);
                dos.writeInt(mapY2);
            } else {
                dos.writeInt(levelId);
                dos.writeInt(Player2.mainPlayer.posX);
                dos.writeInt(Player2.mainPlayer.posZ);
            }

            dos.writeInt(Player2.mainPlayer.hp);
            dos.writeInt(Player2.mainPlayer.mp);
            dos.writeInt(Player2.mainPlayer.level);
            dos.writeInt(Player2.mainPlayer.attack);
            dos.writeInt(Player2.mainPlayer.defense);
            dos.writeInt(Player2.mainPlayer.luck);
            dos.writeShort(Player2.mainPlayer.str);
            dos.writeShort(Player2.mainPlayer.agi);
            dos.writeShort(Player2.mainPlayer.vit);
            dos.writeShort(Player2.mainPlayer.intel);
            dos.writeInt(Player2.mainPlayer.exp);

            dos.writeShort(inventory.count);
            for (int i = 0; i < inventory.count; i++) {
                Item2 item = inventory.items[i];
                dos.writeShort(item.id);
                dos.writeByte(item.qty);
            }

            dos.writeShort(equipFlags.count);
            for (int i = 0; i < equipFlags.count; i++) {
                dos.writeShort(equipFlags.items[i].id);
            }

            dos.writeShort(skills.count);
            for (int i = 0; i < skills.count; i++) {
                Item item = (Item) skills.get(i);
                dos.writeShort(item.id);
                dos.writeByte(item.level);
            }

            // Deck slots: type byte (-1 empty, 0 inventory item, 1 skill) followed by the id
            int j = 0;
            // Always exactly 8 slots, matching the 8 slots loadGame reads back.
            for (int slot = 0; j < 8; slot++) {
                Object obj = deck.get(slot);
                if (obj == null) {
                    dos.writeByte(-1);
                    dos.writeShort(-1);
                } else if (obj instanceof Item2) {
                    dos.writeByte(0);
                    dos.writeShort(((Item2) obj).id);
                } else {
                    dos.writeByte(1);
                    dos.writeShort(((Item) obj).id);
                }
                j++;
            }

            dos.writeShort(flags.length);
            for (int i = 0; i < flags.length; i++) {
                dos.writeShort(flags[i]);
            }

            // Each dimension's length is written as one byte. Lengths must stay below 128 to read
            // back as a positive count, because loadGame treats a count of 0 or less as an empty
            // entry.
            if (blockFlags != null) {
                dos.writeByte(blockFlags.length);
                for (int row = 0; row < blockFlags.length; row++) {
                    if (blockFlags[row] == null) {
                        dos.writeByte(0);
                    } else {
                        dos.writeByte(blockFlags[row].length);
                        for (int col = 0; col < blockFlags[row].length; col++) {
                            if (blockFlags[row][col] == null) {
                                dos.writeByte(0);
                            } else {
                                dos.writeByte(blockFlags[row][col].length);
                                for (int layer = 0; layer < blockFlags[row][col].length; layer++) {
                                    dos.writeBoolean(blockFlags[row][col][layer]);
                                }
                            }
                        }
                    }
                }
            } else {
                dos.writeByte(0);
            }

            byte[] buf = baos.toByteArray();
            // RMS numbers the first record added to a store 1. Later saves overwrite that record
            // in place.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, buf, 0, buf.length);
            } else {
                recordStore.addRecord(buf, 0, buf.length);
            }
            recordStore.closeRecordStore();
            dos.close();
        } catch (Exception e) {
            ErrorLog.log(e, "!!!save ");
        }
    }

    private static void loadGame() {
        RecordStore recordStore;
        DataInputStream dis;
        try {
            recordStore = RecordStore.openRecordStore("jsctgsms", false);
            byte[] buf = recordStore.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            dis = new DataInputStream(bais);

            // Fields are read in the same order and width as saveGame writes them: nine ints, four
            // shorts, then one int. Position, not name, links each value to what was written.
            levelId = dis.readInt();
            mapX = dis.readInt();
            mapY = dis.readInt();
            mapZ = dis.readInt();
            playerY = dis.readInt();
            playerHp = dis.readInt();
            playerMp = dis.readInt();
            level = dis.readInt();
            exp = dis.readInt();
            attackStat = dis.readShort();
            defenseStat = dis.readShort();
            savedZ = dis.readShort();
            luckStat = dis.readShort();
            gold = dis.readInt();

            inventory.clear();
            // The bag is replaced rather than reused after clearing. Equip slots are fixed at 8.
            inventory = new ItemBag();
            short itemCount = dis.readShort();
            // Quantity is one byte, and the id is added that many times. A quantity of 0 restores
            // nothing, so quantities must stay within 0..127.
            for (int i = 0; i < itemCount; i++) {
                short itemId = dis.readShort();
                byte qty = dis.readByte();
                for (int j = 0; j < qty; j++) {
                    inventory.add(itemId);
                }
            }

            equipFlags.clear();
            equipFlags = new ItemBag(8);

            short equipCount = dis.readShort();
            for (int i = 0; i < equipCount; i++) {
                short itemId;
                if ((itemId = dis.readShort()) != -1) {
                    Item2 item;
                    (item = inventory.find(itemId)).equipped = true;
                    equipFlags.set(item, i);
                } else {
                    equipFlags.set(new Item2(), i);
                }
            }

            skills.clear();
            short skillCount = dis.readShort();

            for (int i = 0; i < skillCount; i++) {
                Item item = new Item(dis.readShort());
                byte itemLevel = dis.readByte();

                // A skill starts at its initial level and is raised level − 1 times. Example: a
                // saved level 3 gives two calls, and a level of 1 or less gives none.
                for (int j = 1; j < itemLevel; j++) {
                    item.increaseLevel();
                }

                skills.add(item);
            }

            deck.clear();
            deck.resize(8);

            // The deck is restored after inventory and skills because slots link to those objects
            // by id, and the first match wins. A type other than 0 or 1 empties the slot. An id
            // with no match leaves the slot as resize left it.
            for (int slot = 0; slot < 8; slot++) {
                byte type = dis.readByte();
                short itemId = dis.readShort();

                if (type == 0) {
                    for (int i = 0; i < inventory.count; i++) {
                        Item2 item = inventory.items[i];
                        if (itemId == item.id) {
                            deck.set(item, slot);
                            break;
                        }
                    }
                } else if (type == 1) {
                    for (int i = 0; i < skills.count; i++) {
                        Item item = (Item) skills.get(i);
                        if (itemId == item.id) {
                            deck.set(item, slot);
                            break;
                        }
                    }
                } else {
                    deck.set(null, slot);
                }
            }

            short flagCount = dis.readShort();

            // Values go into the existing flags array, so the saved count must not exceed
            // flags.length.
            for (int i = 0; i < flagCount; i++) {
                flags[i] = dis.readShort();
            }

            byte maxLayers;
            if ((maxLayers = dis.readByte()) > 0) {
                blockFlags = new boolean[maxLayers][][];
                for (int layer = 0; layer < maxLayers; layer++) {
                    byte maxRows;
                    if ((maxRows = dis.readByte()) > 0) {
                        blockFlags[layer] = new boolean[maxRows][];
                        for (int row = 0; row < maxRows; row++) {
                            byte maxCols;
                            if ((maxCols = dis.readByte()) > 0) {
                                blockFlags[layer][row] = new boolean[maxCols];
                                for (int col = 0; col < maxCols; col++) {
                                    blockFlags[layer][row][col] = dis.readBoolean();
                                }
                            }
                        }
                    }
                }
            }
            recordStore.closeRecordStore();
            closeStream(dis);
        } catch (Exception e) {
            ErrorLog.log(e, "!!!lod");
        }
    }

    private static boolean hasSaveRecord() {
        try {
            // The store is opened without creating it, so a missing store, or any other failure,
            // counts as no save.
            if (RecordStore.openRecordStore("jsctgsms", false).getNumRecords() > 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    // Maps a pixel position to a cell of the staggered diamond grid, packed as column << 16 | row
    private static int toHexIndex(int x, int y) {
        int baseX = (x / hexW) * hexW + hexW / 2;
        int baseY = (y / hexH) * hexH + hexH / 2;

        int dx = (x - baseX) * hexH / 2;
        int dy = (y - baseY) * hexW / 2;

        // Inside the diamond centred on the cell: even row 2 * (y / hexH). Otherwise the point
        // belongs to the odd row offset by half a cell. Example with hexW 32, hexH 16: (20,10)
        // gives |32| + |32| ≤ 128, so col 0, row 0. (30,15) gives 224 > 128, so col 0, row 1.
        if (Math.abs(dx) + Math.abs(dy) <= (hexW * hexH) / 4) {
            return ((x / hexW) << 16) | ((y / hexH) * 2);
        } else {
            int adjX = x - hexW / 2;
            int adjY = y - hexH / 2;
            return ((adjX / hexW) << 16) | ((adjY / hexH) * 2 + 1);
        }
    }

    // Pixel position to tile cell, packed as column << 16 | row
    private static int toTileKey(int x, int y) {
        return ((x / tileW) << 16) | (y / tileH);
    }

    public static int getTileAt(int x, int y, int layer, boolean fromBuffer, boolean inMapSpace) {
        int key;
        int col;
        int row;

        if (inMapSpace) {
            if (x >= 0 && y >= 0 && x < mapCols && y < mapRows) {
                // Returns the stored value minus 1, so an empty cell and an out-of-range position
                // both give -1. Transform bits are not masked off here.
                return mapTiles[layer][y][x] - 1;
            }
            return -1;
        }

        // Only layer 2 is bounded by cullCols and cullRows. When fromBuffer is set, it is looked
        // up through the diamond grid.
        if (layer == 2) {
            if (!fromBuffer) {
                key = toTileKey(x, y);
            } else {
                key = toHexIndex(x, y);
            }
            // The arithmetic shift keeps a negative column negative. A negative row sets the high
            // half of the key too, so col then reads as -1 and the bounds check rejects it.
            col = (key & 0xffff0000) >> 16;
            row = key & 0xffff;

            if (col >= 0 && row >= 0 && col < cullCols && row < cullRows) {
                return mapTiles[layer][row][col] - 1;
            }
            return -1;
        }

        key = toTileKey(x, y);
        col = (key & 0xffff0000) >> 16;
        row = key & 0xffff;

        if (col >= 0 && row >= 0 && col < mapCols && row < mapRows) {
            return mapTiles[layer][row][col] - 1;
        }
        return -1;
    }

    // Merge sort of the first count entries
    private void sortUnits(Player2[] arr, int count) {
        // Each call copies the halves into new arrays before merging back into arr. For example, a
        // count of 5 splits into 2 and 3.
        if (count > 1) {
            Player2[] first = new Player2[count >> 1];
            Player2[] second = new Player2[count - (count >> 1)];

            int i = 0;
            while (i < count >> 1) {
                first[i] = arr[i];
                i++;
            }

            while (i < count) {
                second[i - (count >> 1)] = arr[i];
                i++;
            }

            sortUnits(first, count >> 1);
            sortUnits(second, count - (count >> 1));
            mergeStages(arr, first, second, count >> 1, count - (count >> 1));
        }
    }

}
