package unnamed;

import game.Main;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends BaseCanvas implements Runnable {
    public Main game;
    public boolean dirty2;
    public boolean exiting;
    public boolean loaded;
    public boolean active;
    public static boolean saveRequested;
    public static Font font;
    public static final int asciiWidth;
    public static final int lineHeight;
    private int phase3;
    public static int scrollX;
    public static boolean actionPending;
    public int phase2;
    public static ItemBag equipment2;
    public static ItemDeck deck;
    public static Item2[] itemTypes;
    public static ItemDeck equipment;
    public static short[] flags;
    public static int savedX;
    public static int savedY;
    public static boolean musicPaused;
    public static Image[] images;
    public static Player2[] actors;
    public static int drawCount;
    public static boolean loadFlag;
    public static String notice;
    public static String[] labels;
    public static final int bottomEdge;
    public static boolean[][][] blockFlags;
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
    public static int menuCursor3;
    public static boolean menuDone;
    public static int menuSub;
    public static int menuSelection;
    public static int menuState;
    public static String[] menuItems3;
    public static final Image[] imageCache;
    public static boolean hidden;
    public static byte[] resourceIndex;
    public static int resourceCount;
    public static byte comboCount;
    public static byte comboLevel;
    public static final int[] secretCode;
    public static int[] inputHistory;
    public static Recipe[] recipes;
    public static boolean messageVisible2;
    public static boolean exitRequested;
    public static String message2;
    public static int transition;
    public static final int scrollBoxHeight;
    public static final int scrollBoxY;

    /**
     * Merges two runs that are already sorted ascending by depth * depthScale. Ties take from
     * first, which keeps the order stable. merged must hold firstCount + secondCount entries.
     */
    private void mergeStages(Player2[] merged, Player2[] first, Player2[] second, int firstCount, int secondCount) {
        int i = 0;
        int j = 0;
        for (int k = 0; k < firstCount + secondCount; k++) {
            if (i < firstCount && j < secondCount && areaNotGreater(first[i], second[j])) {
                merged[k] = first[i];
                i++;
            } else if (i < firstCount && j < secondCount && !areaNotGreater(first[i], second[j])) {
                merged[k] = second[j];
                j++;
            } else if (i >= firstCount) {
                merged[k] = second[j];
                j++;
            } else if (j >= secondCount) {
                merged[k] = first[i];
                i++;
            }
        }
    }

    private static boolean areaNotGreater(Player2 a, Player2 b) { return a.depth * a.depthScale <= b.depth * b.depthScale; }

    // ===== Resource loader =====

    private static short readShort2(byte[] data, int offset) {
        // The high byte stays signed, so the result sign-extends. For example, 0xFF 0x10 gives
        // -240.
        return (short) ((data[offset] << 8) + (data[offset + 1] & 0xFF));
    }

    private static byte readByte2(byte[] data, int offset) {
        return data[offset];
    }

    private static byte[] copyBytes(byte[] src, int offset, byte[] dst) {
        System.arraycopy(src, offset, dst, 0, dst.length);
        return dst;
    }

    /**
     * Lazy-load the image at the given id. On IO failure the error is logged
     * and null is returned.
     */
    public static Image loadImage(int id) {
        // A failed load leaves the slot null, so the next call tries the load again.
        if (imageCache[id] == null) {
            try {
                imageCache[id] = Image.createImage(ResourcePaths.imagePaths[id]);
            } catch (IOException e) {
                ErrorLog.log(e, new StringBuffer().append("!!! ").append(ResourcePaths.imagePaths[id]).toString());
            }
        }
        return imageCache[id];
    }

    private static void preloadImages(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            loadImage(ids[i]);
        }
    }

    private static void unloadImages(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            imageCache[ids[i]] = null;
        }
    }

    /**
     * Only the first slot holding the image is cleared.
     */
    private static void releaseImage(Image img) {
        if (img != null) {
            for (int i = 0; i < imageCache.length; i++) {
                if (img.equals(imageCache[i])) {
                    imageCache[i] = null;
                    break;
                }
            }
        }
    }

    private static void releaseImageAt(int id) { imageCache[id] = null; }

    /**
     * An exception in one frame is printed and the loop goes on, so only exiting ends it. The
     * track is stopped before the game quits.
     */
    public final void run() {
        while (!exiting) {
            try {
                System.currentTimeMillis();
                updateState();
                tick();
                repaint();
                serviceRepaints();
                sleepMillis(30);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        stopTrack(savedX, true);
        game.quit();
    }

    /**
     * This spins with yield until at least millis have passed, so a frame lasts this long plus the
     * time of the frame's own work.
     */
    private static void sleepMillis(int millis) {
        long start = System.currentTimeMillis();
        do {
            Thread.yield();
        } while (System.currentTimeMillis() - start < millis);
    }

    public final void hideNotify() {
        // The guard means repeated hide events stop the track only once.
        if (!hidden || !musicPaused) {
            hidden = true;
            musicPaused = true;
            stopTrack(savedX, false);
        }
        if (phase3 == 10 && !dirty2) openMenu();
    }

    public final void showNotify() {
        if (hidden || musicPaused) {
            hidden = false;
            musicPaused = false;
            // Sound resumes only when dirty2 is clear.
            if (!dirty2) playSound(savedX, savedY);
        }
    }

    // ===== Resource-file readers =====

    private static DataInputStream openResource(String path) {
        return new DataInputStream(path.getClass().getResourceAsStream(path));
    }

    /**
     * Opens a packed resource file, reads its offset table, and leaves the
     * stream positioned at the data of record {@code recordIndex}.
     */
    private static DataInputStream openResourceAt(String path, int recordIndex) throws Exception {
        // Packed file layout: an unsigned short count, then count 6-byte entries, each a 4-byte
        // big-endian end offset and a 2-byte share index, then the data. Record r starts at the
        // end offset of record r-1, or at 0 for record 0. For example, with ends 100 and 250,
        // record 1 starts 100 bytes into the data and holds 150 bytes.
        DataInputStream di = new DataInputStream(path.getClass().getResourceAsStream(path));
        resourceCount = di.readUnsignedShort();
        resourceIndex = new byte[resourceCount * 6];
        di.readFully(resourceIndex, 0, resourceCount * 6);

        int dataStart;
        // an entry may share another entry's data; -1 means it has its own
        short idx = (short) readInt2(resourceIndex, recordIndex * 6 + 4, 2);
        if (idx == -1) {
            dataStart = recordIndex > 0 ? readInt2(resourceIndex, (recordIndex - 1) * 6, 4) : 0;
            int i = recordIndex - 1;
            // An end offset stored as 0xFFFFFFFF reads as -1, so the walk goes back to the nearest
            // earlier entry that has a real offset.
            while (dataStart == -1) {
                dataStart = readInt2(resourceIndex, (i--) * 6, 4);
            }
        } else {
            dataStart = idx > 0 ? readInt2(resourceIndex, (idx - 1) * 6, 4) : 0;
            int i = idx - 1;
            while (dataStart == -1) {
                dataStart = readInt2(resourceIndex, (i--) * 6, 4);
            }
        }
        // The skip counts from the current position, which is just past the table, so all offsets
        // are relative to the end of the table.
        di.skip(dataStart);
        return di;
    }

    private static void closeStream(DataInputStream stream) throws java.io.IOException {
        stream.close();
        // This clears the offset table, so resourceSize only works between openResourceAt and this
        // call.
        resourceIndex = null;
        System.gc();
    }

    /**
     * This reads the table left by the last openResourceAt, so call it before closeStream clears
     * that table. It does not follow share indexes or -1 entries. With ends 100 and 250, record 1
     * has size 150.
     */
    private static int resourceSize(int recordIndex) {
        int start = 0;
        if (recordIndex > 0) start = readInt2(resourceIndex, (recordIndex - 1) * 6, 4);
        return readInt2(resourceIndex, recordIndex * 6, 4) - start;
    }

    /** Big-endian integer assembly, 1-4 bytes. */
    public static int readInt2(byte[] bytes, int offset, int length) {
        // For example, bytes 0x01 0x02 give 258. With length 4 and a first byte of 0x80 or more,
        // the result is negative, and four 0xFF bytes give -1.
        int value = 0;
        for (int i = 0; i < length; i++) {
            value <<= 8;
            value |= bytes[offset + i] & 0xFF;
        }
        return value;
    }

    /** Read value of width {@code type} (1 = byte, 0 = short, else int); {@code unsigned} selects signedness. */
    private static int readValue(DataInputStream stream, int type, boolean unsigned)
            throws java.io.IOException {
        // The unsigned flag is ignored for int-width values.
        if (type == 1) return unsigned ? stream.readUnsignedByte() : stream.readByte();
        if (type == 0) return unsigned ? stream.readUnsignedShort() : stream.readShort();
        return stream.readInt();
    }

    private static void fillScreen(Graphics g, int color) {
        // The screen size is fixed at 176 by 208.
        g.setColor(color); g.fillRect(0, 0, 176, 208);
    }

    public static void drawBuildIconA(Painter painter)   { painter.addImageRegion(1, loadImage(47), 0,   188, 0, 20, 20, 20); }
    private static void drawBuildIconB(Painter painter)   { painter.addImageRegion(2, loadImage(47), 156, 188, 0, 20, 20, 20); }
    private static void drawBuildIconC(Painter painter)   { painter.addImageRegion(3, loadImage(47), 0,   188, 0, 20, 20, 20); }
    public static void drawBuildIconD(Painter painter)   { painter.addImageRegion(4, loadImage(47), 156, 188, 0, 20, 20, 20); }
    private static void drawBuildIconE(Painter painter)   { painter.addImageRegion(5, loadImage(47), 88,  104, 0, 3,  20, 20); }
    public final Painter createView(Graphics g) { return ViewFactory.create(g); }

    // ===== Input combo detector =====
    public static boolean hasCombo() { return comboLevel != 0; }

    private static void recordKey(int keyCode) {
        // Keys are recorded only while no combo is set. Once a combo is set, input is ignored
        // here.
        if (keyCode != 0 && !hasCombo()) {
            inputHistory[comboCount++] = keyCode;
            byte matches = 0;
            // The whole history is compared position by position with secretCode, and slots not
            // yet filled hold 0. All positions matching gives level 2, at most two mismatches
            // gives level 1. For example, length 8 with 6 matches gives level 1.
            for (byte i = 0; i < inputHistory.length; i++) {
                if (inputHistory[i] == secretCode[i]) matches++;
            }
            if (matches > inputHistory.length - 1 && comboLevel != 2) comboLevel = 2;
            else if (matches > inputHistory.length - 3 && comboLevel != 1) comboLevel = 1;
            else comboLevel = 0;

            // The history restarts once it is full or on key 48. The new array takes secretCode's
            // length, so both arrays always match in size.
            if (comboCount + 1 > inputHistory.length || keyCode == 48) {
                comboCount = 0;
                inputHistory = new int[secretCode.length];
            }
        }
    }

    private static void drawComboHint(Painter painter, Graphics g) {
        // Once a combo is set, recordKey stops advancing comboCount, so here it counts frames and
        // the hint stops when it reaches 40.
        if (comboCount < 40 && hasCombo() && comboLevel > 0) {
            short[] chars = new short[] { 72, 105, 81, 78 };
            g.setColor(0xFF00);
            for (int i = 0; i < chars.length; i++) {
                g.drawChar((char) chars[i], 88 + asciiWidth, 104, 17);
            }
            comboCount++;
        }
    }

    private static void loadMixtures() {
        try {
            DataInputStream di = openResource("/Mixture.bin");
            // This skips a header of n bytes. Each record that follows is a UTF name and seven
            // shorts.
            int n = di.readUnsignedByte();
            for (int i = 0; i < n; i++) di.readByte();

            // recipes is assigned before filling, so a read failure leaves the rest of the array
            // null.
            recipes = new Recipe[di.readUnsignedShort()];
            for (int i = 0; i < recipes.length; i++) {
                Recipe r = new Recipe();
                r.name = di.readUTF();
                r.productId = di.readShort();
                r.materialA = di.readShort();
                r.amountA = di.readShort();
                r.materialB = di.readShort();
                r.amountB = di.readShort();
                r.materialC = di.readShort();
                r.amountC = di.readShort();
                recipes[i] = r;
            }
            closeStream(di);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void collectGarbage() { System.gc(); }

    private static void drawScrollText(Graphics g) {
        if (messageVisible2) {
            scrollX -= 6;
            // The text moves 6 pixels left per frame and restarts at the right edge once its end
            // passes x = 0.
            if (scrollX + font.stringWidth(message2) < 0) scrollX = 176;

            g.setColor(0); g.fillRect(0, scrollBoxY, 175, scrollBoxHeight);
            g.setColor(13027014); g.drawRect(0, scrollBoxY, 175, scrollBoxHeight);
            g.setColor(16777215); g.drawString(message2, scrollX + 2, scrollBoxY + 2, 0);
        }
    }

    // ===== Input handling for the current step; finishing step 0 with action 10 saves the game =====
    private void handleInput2() {
        // -1 means no action this frame, and the transition handling below returns at once on it.
        Player2.performedAction = -1;

        // Steps 2, 3 and 4 wait for a game condition rather than for a key. In every other step,
        // keys are checked in this fixed priority order.
        if (Player2.stepType != 2 && Player2.stepType != 3 && Player2.stepType != 4) {
            if (isKeyHeld(513)) {
                Player2.actionFlag = true; Player2.performedAction = 4;
                // In step 6, any action key is turned into 12 and blocks, so only the inventory
                // check below can finish that step.
                if (Player2.stepType == 6) { Player2.performedAction = 12; Player2.actionFlag = false; Player2.stepBlocking = true; }
                Player2.player.setAction(18);
            } else if (!isKeyHeld(1024) && !isKeyHeld(2)) {
                if (!isKeyPressed(256) && !isKeyPressed(4)) {
                    if (!isKeyPressed(2048) && !isKeyPressed(8)) {
                        if (isKeyPressed(1029)) {
                            Player2.actionFlag = true; Player2.performedAction = 2;
                            Player2.player.stateFlags = Player2.action2Flags;
                            if (Player2.stepType == 6) { Player2.performedAction = 12; Player2.actionFlag = false; Player2.stepBlocking = true; }
                            Player2.player.setAction(1);
                        } else if (isKeyPressed(514)) {
                            Player2.actionFlag = true; Player2.performedAction = 3;
                            Player2.player.stateFlags = Player2.action3Flags;
                            if (Player2.stepType == 6) { Player2.performedAction = 12; Player2.actionFlag = false; Player2.stepBlocking = true; }
                            Player2.player.setAction(1);
                        } else if (isKeyPressed(8)) {
                            Player2.actionFlag = true;
                            if (Player2.stepType == 6) { Player2.performedAction = 12; Player2.actionFlag = false; Player2.stepBlocking = true; }
                            if (Player2.player.holdAction) Player2.player.setAction(Player2.player.currentAction);
                            else if (Player2.player.currentAction == 10) Player2.player.setAction(Player2.player.currentAction + 1);
                            else Player2.player.setAction(10);
                        } else if (isKeyPressed(32)) {
                            Player2.actionFlag = true; Player2.performedAction = 10;
                        } else if (isKeyPressed(64)) {
                            Player2.actionFlag = false; Player2.performedAction = 10;
                        }
                    } else {
                        Player2.actionFlag = true; Player2.performedAction = 1;
                        Player2.player.stateFlags &= ~Player2.action0Flag;
                        Player2.player.stateFlags |= Player2.action1Flag;
                        if (Player2.stepType == 6) { Player2.performedAction = 12; Player2.actionFlag = false; Player2.stepBlocking = true; }
                        Player2.player.setAction(2);
                    }
                } else {
                    Player2.actionFlag = true; Player2.performedAction = 0;
                    Player2.player.stateFlags &= ~Player2.action1Flag;
                    Player2.player.stateFlags |= Player2.action0Flag;
                    if (Player2.stepType == 6) { Player2.performedAction = 12; Player2.actionFlag = false; Player2.stepBlocking = true; }
                    Player2.player.setAction(2);
                }
            } else {
                Player2.actionFlag = true; Player2.performedAction = 5;
                if (Player2.stepType == 6) { Player2.performedAction = 12; Player2.actionFlag = false; Player2.stepBlocking = true; }
                Player2.player.setAction(18);
            }

            // A step that expects 100 is forced to pass on the first frame it is handled, even
            // when no key was pressed.
            if (Player2.expectedAction == 100) { Player2.performedAction = 100; Player2.actionFlag = true; }
        } else if (Player2.stepType == 2) {
            Player2.player.refresh();
            // Step 2 passes once deck slot 1 is empty, step 3 once slot 0 is empty, and step 4
            // once mp is below exp.
            if (deck.get(1) == null) { Player2.performedAction = 6; Player2.actionFlag = true; }
        } else if (Player2.stepType == 3) {
            Player2.player.refresh();
            if (deck.get(0) == null) { Player2.performedAction = 7; Player2.actionFlag = true; }
        } else if (Player2.stepType == 4) {
            Player2.player.refresh();
            if (Player2.player.mp < Player2.player.exp) { Player2.performedAction = 8; Player2.actionFlag = true; }
        }

        // Step done once the matching item is in the inventory
        if (Player2.stepType == 6) {
            Player2.stepBlocking = true;
            // matchId stays -1 for every type whose name differs, and a -1 result is ignored, so
            // only the named item can finish the step.
            for (int idx = 0; idx < itemTypes.length; idx++) {
                int matchId = -1;
                if (itemTypes[idx].name.equals("方解石")) matchId = itemTypes[idx].id;
                if (inventory.indexOf(matchId) != -1 && matchId != -1) {
                    Player2.performedAction = 12; Player2.actionFlag = true; Player2.stepBlocking = false;
                }
            }
        }

        // Menu step
        if (Player2.stepType == 7) {
            Player2.stepBlocking = true; Player2.performedAction = 13;
            if (!menuDone) {
                if (isKeyPressed(260) && menuSelection > 0) menuSelection--;
                // The selection is kept within 0 to menuItems3.length - 1.
                if (isKeyPressed(2056) && menuSelection < menuItems3.length - 1) menuSelection++;

                if (menuSelection == 0) {
                    if (isKeyPressed(48)) { resetMenu(); menuDone = true; }
                } else if (menuSelection == 1) {
                    if (menuState == 0) {
                        if (isKeyPressed(48)) menuState = 1;
                    } else if (menuState == 1) {
                        if (menuSub == 1) {
                            if (isKeyPressed(48)) menuSub = 0;
                            else if (isKeyPressed(64)) menuState = 0;
                        } else if (menuSub == 2) {
                            if (isKeyPressed(48)) menuState = 0;
                            else if (isKeyPressed(64)) menuState = 0;
                        }
                    }
                } else {
                    // Any selection from 2 up stores the player position, clears the save data and
                    // switches state.
                    if (isKeyPressed(48)) {
                        menuMode2 = 1;
                        levelId = currentStage;
                        mapZ = Player2.player.posZ;
                        mapX2 = Player2.player.mapX;
                        mapY2 = Player2.player.mapY;
                        clearSaveData();
                        menuDone = true;
                        changeState(10, 15, null);
                    }
                }
            } else if (actionPending) {
                handleInput();
            }
            if (actionPending) Player2.stepBlocking = false;
        }

        // Step that ends the sequence once the matching item is in the inventory
        if (Player2.stepType == 8) {
            Player2.stepBlocking = true; Player2.performedAction = 14;
            if (actionPending) handleInput();

            for (int idx = 0; idx < itemTypes.length; idx++) {
                int matchId = -1;
                if (itemTypes[idx].name.equals("粗纸符_良")) matchId = itemTypes[idx].id;
                if (inventory.indexOf(matchId) != -1 && matchId != -1) {
                    Player2.performedAction = 14; Player2.actionFlag = true; Player2.stepBlocking = false;
                    exitRequested = true; messageVisible2 = false;
                    Player2.tutorialState = 1;
                    // Setting -2 in both performed and expected makes the check below treat this
                    // step as matched. Because stepType is then -2, it takes the end-of-sequence
                    // path rather than the save.
                    Player2.performedAction = -2;
                    Player2.expectedAction = -2;
                    Player2.stepType = -2;
                    Player2.actionFlag = false; Player2.stepBlocking = false;
                }
            }
        }

        // Transition handling
        if (Player2.performedAction == -1) return;
        // A step counts as passed only when the performed action equals the expected one and no
        // transition is running. A pass with actionFlag set ends the sequence here without saving.
        if (Player2.performedAction != Player2.expectedAction || transition != 0 || Player2.actionFlag) {
            if (Player2.performedAction == Player2.expectedAction && transition == 0 && Player2.actionFlag) {
                Player2.tutorialState = 1; exitRequested = true; Player2.actionFlag = false;
            }
            return;
        }

        if (Player2.stepType != 0 || Player2.performedAction != 10) {
            Player2.tutorialState = 1; exitRequested = true; Player2.actionFlag = false;
            return;
        }

        // Save-sequence path
        actors[6].setMode(8, true);
        saveRequested = true;
        levelId = 6; mapX = -1; mapY = -1;
        mapZ = Player2.player.posZ;
        playerY = Player2.player.posY;
        playerHp = Player2.player.hp;
        playerMp = Player2.player.mp;
        attackStat = Player2.player.attack;
        defenseStat = Player2.player.defense;
        savedZ = Player2.player.agility;
        luckStat = Player2.player.luck;
        gold = Player2.player.gold;
        level = Player2.player.level;
        exp = Player2.player.exp;

        // The record is written only when the game was not already loaded, but the state change
        // below always happens, even when saving fails.
        if (!getGame().loaded) {
            menuCursor3 = 0; menuSub = 0; menuSelection = 0; menuState = 0; menuDone = false;
            Player2.player.setAction(0);

            try {
                // Record layout: ints for level through exp, shorts for the four stats, an int for
                // gold, then each bag as a short count followed by its entries. Whatever reads
                // this record must use the same order.
                RecordStore rs = RecordStore.openRecordStore("jsctgsms", true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(levelId);
                dos.writeInt(Player2.player.mapX);
                dos.writeInt(Player2.player.depth);
                dos.writeInt(Player2.player.posZ);
                dos.writeInt(Player2.player.posY);
                dos.writeInt(Player2.player.hp);
                dos.writeInt(Player2.player.mp);
                dos.writeInt(Player2.player.level);
                dos.writeInt(Player2.player.exp);
                dos.writeShort(Player2.player.attack);
                dos.writeShort(Player2.player.defense);
                dos.writeShort(Player2.player.agility);
                dos.writeShort(Player2.player.luck);
                dos.writeInt(Player2.player.gold);
                dos.writeShort(inventory.count);
                for (int i = 0; i < inventory.count; i++) {
                    Item2 it = inventory.items[i];
                    dos.writeShort(it.id);
                    // The per-item count is written as one byte, so only its low 8 bits are
                    // stored.
                    dos.writeByte(it.count);
                }
                dos.writeShort(equipment2.count);
                for (int i = 0; i < equipment2.count; i++) dos.writeShort(equipment2.items[i].id);

                dos.writeShort(equipment.count);
                for (int i = 0; i < equipment.count; i++) {
                    Item it2 = (Item) equipment.get(i);
                    dos.writeShort(it2.id);
                    dos.writeByte(it2.count);
                }

                // There are always 8 deck slots. Each is a type byte (-1 empty, 0 Item2, 1 Item)
                // and a short id, which is -1 when the slot is empty.
                for (int i = 0; i < 8; i++) {
                    Object obj = deck.get(i);
                    if (obj == null) {
                        dos.writeByte(-1); dos.writeShort(-1);
                    } else if (obj instanceof Item2) {
                        dos.writeByte(0); dos.writeShort(((Item2) obj).id);
                    } else {
                        dos.writeByte(1); dos.writeShort(((Item) obj).id);
                    }
                }
                dos.writeShort(flags.length);
                for (int i = 0; i < flags.length; i++) dos.writeShort(flags[i]);

                if (blockFlags != null) {
                    // Every array length here is written as one byte, so a length over 255 would
                    // be stored truncated, and a null array is written as length 0.
                    dos.writeByte(blockFlags.length);
                    for (int i = 0; i < blockFlags.length; i++) {
                        if (blockFlags[i] == null) {
                            dos.writeByte(0);
                        } else {
                            dos.writeByte(blockFlags[i].length);
                            for (int j = 0; j < blockFlags[i].length; j++) {
                                if (blockFlags[i][j] == null) {
                                    dos.writeByte(0);
                                } else {
                                    dos.writeByte(blockFlags[i][j].length);
                                    for (int k = 0; k < blockFlags[i][j].length; k++) {
                                        dos.writeBoolean(blockFlags[i][j][k]);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    dos.writeByte(0);
                }

                byte[] payload = baos.toByteArray();
                // RMS record ids start at 1, so this overwrites the first record once one exists.
                if (rs.getNumRecords() > 0) {
                    rs.setRecord(1, payload, 0, payload.length);
                } else {
                    rs.addRecord(payload, 0, payload.length);
                }
                rs.closeRecordStore();
                dos.close();
            } catch (Exception e) {
                ErrorLog.log(e, "!!!save ");
            }
        }

        Player2.tutorialState = 1;
        exitRequested = true; Player2.actionFlag = false; messageVisible2 = false;
        getGame().changeState(10, 15, null);
    }
}
