/*
 * Runs the whole game on one canvas. A thread started in the constructor loops updateState for
 * input, tick for logic and a repaint, about every 30 ms. Each screen is an integer state,
 * dispatched by switches in those methods and in enterState and leaveState. changeState swaps
 * screens, optionally behind a loading bar fed by a second thread, and finishLoading makes the new
 * state current once the leave and enter work is done. Level map, actors, camera, bags, skills,
 * flags, sounds and cached images live in shared static fields. Packed binary resources are parsed
 * at start-up and on level entry, and progress goes to a RecordStore.
 */
package unnamed;

import game.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends BaseCanvas implements Runnable {
   /**
    * The MIDlet that created the canvas. The title menu calls its platformRequest, and run calls
    * its quit once exiting is set.
    */
   public Main game;
   /**
    * While set, updateState sends keys only to checkStartKey, tick does nothing, and paint draws
    * the overlay from drawMenu, over the game frame when the level is current. openMenu sets it
    * and closeMenu clears it.
    */
   public boolean pauseOverlayOpen;
   /**
    * Ends the loop in run. After the loop the current track is stopped and released, and the
    * MIDlet quits.
    */
   public boolean exiting;
   /**
    * Set by the title's continue entry when a save exists. onEnterLevel then calls loadGame before
    * building the level and clears the flag at its end. The tutorial save path also skips writing
    * while it is set.
    */
   public boolean loadRequested;
   /**
    * Checked by closeText. When set, finishing a scrolling text returns to the title and runs
    * resetStage, and the flag is cleared before resetStage.
    */
   public boolean returnToTitleAfterText;
   /**
    * Set by the title's new-game entry. onEnterLevel then starts level 6 through resetProgress and
    * clears it at the end.
    */
   public boolean newGameRequested;
   /**
    * While set, updateGame shows dialog 5 every tick and returns before any actor is updated.
    * handleMenuAction clears it for result 5 in either outcome.
    */
   public boolean active;
   public static boolean soundOn;
   public static boolean resumedStage = false;
   /**
    * Font.getFont(0, 0, 8) asks for the system face, plain style and small size. The static block
    * makes it the drawing font.
    */
   public static Font smallFont = Font.getFont(0, 0, 8);
   public static Font font;
   /**
    * Width of one CJK character in font. Text boxes and centring code multiply it by a string's
    * length.
    */
   public static final int charWidth;
   /**
    * Width of 'A' in font. It sizes the digit and ASCII parts of centred strings.
    */
   public static final int asciiWidth;
   /**
    * Height of one text row. The static block adds 2 px when a CJK glyph is exactly as wide as the
    * font is tall.
    */
   public static final int lineHeight;
   /**
    * Width of one glyph in the bitmap label strip (image 52) that drawBitmapText indexes through
    * the 17-character label string.
    */
   public static final int glyphWidth;
   /**
    * Width of one glyph in the digit strip (image 44): 77 px over the 11 characters "0123456789/".
    */
   public static final int digitWidth;
   public static final int gap;
   public static final int rowHeight;
   /**
    * The state whose input, tick and paint branches run. It only changes in finishLoading, taking
    * the value of nextState.
    */
   private int currentState;
   /**
    * The state that was current when the last changeState call began. closeSaveMenu returns to it.
    */
   private int previousState;
   private int nextState;
   /**
    * Extra values passed to changeState. State 7 reads args[0] as the Integer id of the state to
    * return to.
    */
   private Object[] args;
   /**
    * Shared marquee x position. The equipment lists, the items tab, the tutorial ticker and the
    * scroll banner in paint all move it and wrap it to 176, so only one marquee runs at a time.
    * changeState resets it to 0.
    */
   public static int scrollX;
   /**
    * Flag bits from the last changeState. finishLoading tests bit 16 to start musicTrack once the
    * new state is current.
    */
   public int stateChangeFlags;
   /**
    * False from startLoading until the very end of changeState. The loader thread and
    * finishLoading both wait for it.
    */
   public boolean stateChangeDone;
   /**
    * True from startLoading until finishLoading makes nextState current. While it is set, input is
    * ignored and tick only polls finishLoading.
    */
   public boolean stateChanging;
   public boolean showLoadingBar;
   /**
    * Progress units from 0 up to loadProgressMax. paintLoading scales it to a bar 132 px wide at
    * full.
    */
   public int loadProgress;
   /**
    * Amount the loader thread adds per pass. It is 1 until stateChangeDone, then grows by 4 on
    * each pass.
    */
   public int loadStep;
   public static int loadProgressMax;
   public static final int[] splashImageIds;
   /**
    * Ticks spent on the splash screen; countdownSplash leaves after more than 45.
    */
   public int splashTicks;
   public static final int[] titleImageIds;
   /**
    * Title menu entry, 0 to 6. It also picks the frame of image 3 that is drawn as the entry
    * label.
    */
   public int titleCursor;
   /**
    * Gates drawShopScreen and the offer screen input. openShopWith and onEnterSkillShop set it;
    * closeShop and clearOffers clear it.
    */
   public static boolean shopOpen;
   /**
    * Quantity in the shop's buy or sell picker. It is at least 1, at most 99 when buying and at
    * most the held count when selling.
    */
   public static int tradeQuantity;
   /**
    * Shop sub-screen. 0 is the three-entry menu, 1 the shop stock, 2 the inventory sold at half
    * price, and 3 the compose list.
    */
   public static int shopScreen;
   /**
    * x of the shop's scrolling description. It drops 3 px per drawn frame and wraps to 176.
    */
   public static int descriptionX;
   /**
    * Frames a quantity key has been held. Past 10, the picker changes by one on every frame.
    */
   public static int keyHoldTicks;
   /**
    * Required by the level tick before updateGame runs. The shop and offer screens clear it, and
    * their close methods set it again.
    */
   public static boolean inGame;
   /**
    * The stock the shop was opened with. Sub-screen 1 shows it again after the other lists have
    * replaced activeBag.
    */
   public ItemBag shopStock;
   /**
    * Shop menu cursor, 0 to 2. It also decides buy or sell in the quantity picker: 0 buys and any
    * other value sells.
    */
   public static int shopMenuCursor;
   /**
    * True while the buy or sell quantity popup is open. Keys then change tradeQuantity instead of
    * moving the list.
    */
   private static boolean quantityPickerOpen;
   /**
    * Entries shown by the skill offer screen (state 36). It is null after clearOffers.
    */
   public static Item[] skillOffers;
   /**
    * Offer screen page; only page 0 is drawn or handled.
    */
   public int skillShopScreen;
   /**
    * Four ints that onEnterSkillShop zeroes.
    */
   public int[] slots;
   /**
    * When set, paint slides Player2.scrollText along the bottom banner until it leaves the left
    * edge.
    */
   public static boolean scrollTextShown;
   public String message;
   /**
    * With this set, updateMessageTimer hides the message after more than 30 ticks. Closing by key
    * needs it clear.
    */
   public boolean messageAutoHide;
   public boolean messageVisible;
   /**
    * Closable messages replace the state screen and take the input. Other messages are drawn over
    * the state screen and only time out.
    */
   public boolean messageClosable;
   public int messageTimer;
   /**
    * Left edge of the message box, centred across 176 px by showMessage.
    */
   public int messageX;
   /**
    * Top of the message box: y 69 in the level, centred vertically elsewhere.
    */
   public int messageY;
   public static final String[] menuItems;
   public static final int mainMenuItemCount;
   public static final int mainMenuBoxWidth;
   public static final int mainMenuBoxHeight;
   /**
    * Main menu cursor, 0 to menuItems.length - 1.
    */
   public static int mainMenuCursor;
   public static boolean mainMenuOpen;
   /**
    * Animation counter shared by several screens. Each screen advances it and wraps it after 5, so
    * it cycles 0 to 5, and the cursor blink swaps images on frameTick % 4.
    */
   public static int frameTick;
   /**
    * Character-screen tab, 0 to 3, matching characterTabNames and the cases of switchCharacterTab.
    */
   public static int characterTab;
   public static final String[] characterTabNames;
   /**
    * Set by drawEquipScreen when an equipped type 1 item is found, so slot 1 shows its name
    * instead of "无".
    */
   public boolean hasSlot1;
   /**
    * Set by drawEquipScreen when an equipped type 0 item is found; slot 0 then shows its name.
    */
   public boolean hasSlot0;
   /**
    * Set by drawEquipScreen when an equipped type 2 item is found; slot 2 then shows its name.
    */
   public boolean hasSlot2;
   /**
    * The equipped items, one per slot index. equipItem treats a slot whose item id is -1 or lower
    * as empty.
    */
   public static ItemBag equipSlots;
   /**
    * The bag the current list screen reads and scrolls. Each list's enter step, or the shop, sets
    * it, and several exits set it to null.
    */
   public static ItemBag activeBag;
   /**
    * Cursor into skillOffers or learnedSkills, depending on the screen. scrollOffset is the first
    * row of its three-row window.
    */
   public static int selectedIndex;
   public static int scrollOffset;
   public static boolean listActive;
   /**
    * x of the scrolling name under the skill lists. It is reset to 88 whenever the selection
    * moves.
    */
   public static int nameScrollX;
   /**
    * Quick slots: eight entries, four per page, each an Item2, an Item or null. drawHotkeyBar
    * shows page deckPage.
    */
   public static ItemDeck deck;
   /**
    * An empty id list, so preloading or unloading it does nothing.
    */
   public final int[] emptyIds;
   /**
    * Quick-slot screen mode: true shows the two-entry menu, false the slot and list editor.
    */
   public boolean menuVisible;
   /**
    * Quick-slot phase: 0 is the menu, 1 is choosing a slot with deckSlot, and 2 is choosing the
    * entry to place.
    */
   public static int deckPhase;
   public static int deckSlot;
   public static int deckPage;
   /**
    * In phase 2, true lists learnedSkills and false lists the inventory.
    */
   public static boolean placingSkill;
   /**
    * Item templates read from Property.bin, indexed by id.
    */
   public static Item2[] itemTypes;
   /**
    * Skill templates read from magic.bin, indexed by id.
    */
   public static Item[] magicList;
   public static ItemDeck learnedSkills;
   /**
    * 200 progress shorts kept in the save. initFlags sets entries 0 and 1 to 1 and the rest to 0.
    */
   public static short[] flags;
   /**
    * One MIDI Player per record of sd.bin, created on demand by loadSound.
    */
   public static Player[] soundPlayers;
   /**
    * Chosen at the sound prompt and flipped by toggleMusic. playSound starts nothing while it is
    * false.
    */
   public static boolean musicOn;
   /**
    * The track last asked for. playSound records it even with music off, so turning music on can
    * restart it; stopTrack with release sets it to -1.
    */
   public static int musicTrack;
   public static int musicLoops;
   public static long lastSoundTime;
   /**
    * Set in hideNotify and cleared in showNotify. While it is set, the loader thread spins without
    * progress and playSound starts nothing; it is volatile because the loader thread reads it.
    */
   public static volatile boolean musicPaused;
   private static String[] strings;
   public static byte[] layerIds;
   public static int sceneLayerCount;
   /**
    * Raw bytes of the current level's record in c.bin. parseSceneData and parseSceneGroups read it
    * by offset.
    */
   public static byte[] sceneData;
   /**
    * Number of actor blocks in sceneData. Actors below this index are scene actors, which
    * removeActor resets in place.
    */
   public static int actorCount;
   public static int sceneAnimationCount;
   public static short[] sceneAnimationIds;
   public static int[] blockAnimationIds;
   /**
    * Byte offset of each actor block in sceneData.
    */
   public static int[] blockOffsets;
   /**
    * Four shorts per actor block, read from bytes 14 to 21 of the block.
    */
   public static short[] blockZones;
   public static int enemyGroupCount;
   public static short[] groupAnimationIds;
   public static short[] groupWaveCounts;
   public static short[][] groupWaveDrops;
   public static byte[][][] groupWaveEnemies;
   /**
    * Offset just past the last actor block, where the enemy group table begins.
    */
   public static int dataEnd;
   /**
    * When non-null, updateGame makes the camera follow this actor instead of the hero.
    */
   public static Player2 cameraTarget;
   /**
    * Set during scripted sequences. It blocks the pause key and shows the blinking skip label in
    * drawGameFrame.
    */
   public static boolean scripting;
   /**
    * Images shared by all animations, indexed by the image ids listed in each Animation.
    */
   public static Image[] animationImages;
   public static Animation[] animations;
   public static int animationCount;
   /**
    * The flags of each loaded animation, copied from Animation.flags.
    */
   public static int[] animationFlags;
   /**
    * Actor pool. Indexes 0 to activeCount - 1 are live, and spawned actors are taken from the top
    * end through spawnIndex.
    */
   public static Player2[] actors;
   /**
    * Actors to paint this frame, drawCount long. registerActor fills it and updateGame sorts it by
    * depth.
    */
   public static Player2[] drawList;
   public static int drawCount;
   public static int activeCount;
   public static int actorPoolSize;
   /**
    * Lowest pool index handed out by spawnActor since the last flush. updateGame moves it back up
    * while it moves the spawned actors down.
    */
   public static int spawnIndex;
   /**
    * Actors spawned since the last updateGame; that call moves them into the active range.
    */
   public static int pendingSpawns;
   /**
    * While set, updateState sends input to handleNoticeInput and paint draws the notice box.
    */
   public static boolean noticeShown;
   public static String speakerName;
   /**
    * The notice text wrapped to 172 px. Two lines are shown per page.
    */
   public static String[] noticeLines;
   public static int noticePage;
   public static int noticeLineCount;
   /**
    * False while a notice is being read. The level tick does not call updateGame until it is true.
    */
   public static boolean noticeDone;
   public static final int noticeBoxHeight;
   public static final int noticeBoxY;
   public static final int bottomPanelY;
   /**
    * Recomputed from speakerName each time the notice is drawn.
    */
   public static int nameBoxWidth;
   public static final int nameBoxHeight;
   public static final int nameBoxY;
   /**
    * Portrait action per showNotice index. Values 0 to 5 put the portrait on the left, higher
    * values put it on the right, and -1 shows none.
    */
   public static final byte[] portraitActions;
   public static Player2 noticePortrait;
   public static boolean leftSide;
   /**
    * While set, input is ignored and tick only advances the fade through updateTransition.
    */
   public static boolean fadeRunning;
   /**
    * Must be true for the level tick to run updateGame.
    */
   public static boolean fadeDone;
   /**
    * -1 disables the overlay. Odd values fade to black and stay black; even values count down from
    * full.
    */
   public static int fadeMode;
   /**
    * Fade progress from 0 to 10; drawFadeOverlay scales the fill of each cell by it.
    */
   public static int fadeStep;
   public static Viewport camera;
   public static Player2 player;
   /**
    * Result of the last camera.update call.
    */
   public static boolean cameraMoved;
   /**
    * Mini-map being shown, or -1 for none. It selects the grid in miniMapRevealed.
    */
   public static int miniMapIndex;
   /**
    * Mini-map cells: the low 12 bits hold the tile index plus one, and the high 4 bits a
    * transform.
    */
   public static short[][] miniMapCells;
   /**
    * Revealed flags per map index, row and column. They are kept across releaseMiniMap and written
    * into the save.
    */
   public static boolean[][][] miniMapRevealed;
   public static int miniMapCols;
   public static int miniMapRows;
   public static int miniMapCursorCol;
   public static int miniMapCursorRow;
   public static Image miniMapTiles;
   public static int miniMapScrollCol;
   public static int miniMapScrollRow;
   /**
    * The player's items. The shop, the lists, the deck and the save all work on this bag.
    */
   public static ItemBag inventory;
   /**
    * Bag whose createList gives the compose list of shop sub-screen 3.
    */
   public static ItemBag composeBag;
   /**
    * Current level id. It selects the c.bin and p0.bin records and the tile set.
    */
   public static int levelId;
   /**
    * Level id of the ghost market. While levelId equals it, saves store the return point instead
    * of the current position.
    */
   public static int marketLevelId;
   /**
    * Last row holding a 0 in the last layer read by loadMapLayers.
    */
   public static int lastZeroRow;
   /**
    * Map x where the hero appears on the next level load; -1 keeps the hero at its block position.
    */
   public static int entryX;
   public static int entryY;
   /**
    * Hero stats kept across level loads. stashHeroStats and loadGame fill them, and resetProgress
    * clears them.
    */
   public static int playerZ;
   public static int playerBaseY;
   public static int playerHp;
   public static int playerMp;
   public static int level;
   public static int exp;
   public static short attackStat;
   public static short defenseStat;
   public static short playerAgility;
   public static short luckStat;
   public static int gold;
   /**
    * The level and position the market trip started from. Saves write these while the hero is
    * inside the market.
    */
   public static int returnX;
   public static int returnY;
   public static int returnLevelId;
   /**
    * Shift amounts used as log2 of the tile size. initMapView fixes both at 4, matching 16 px
    * tiles.
    */
   public static int tileShiftX;
   public static int tileShiftY;
   /**
    * Chooses between drawing tiles through the wrapping mapImage buffer and drawing them straight
    * to the screen.
    */
   public static boolean useTileBuffer;
   /**
    * Map layers by index, row and column. Layer 0 is drawn, and layer 2 answers collision queries
    * in getTileAt.
    */
   public static short[][][] mapTiles;
   public static Image[] tileImages;
   public static byte[] tilesPerRow;
   /**
    * Forces drawMap to fill the whole tile buffer on the next frame.
    */
   public static boolean redrawAll;
   public static int layerCount;
   public static short[] layerRows;
   public static short[] layerCols;
   public static byte[] layerTileW;
   public static byte[] layerTileH;
   public static byte[] layerKinds;
   public static Image mapImage;
   public static Graphics mapGraphics;
   public static Painter mapRenderer;
   /**
    * Width in pixels of the wrapping tile buffer: the screen rounded to whole tiles, plus one
    * tile.
    */
   public static int tileBufferW;
   public static int tileBufferH;
   public static int mapRows;
   public static int mapCols;
   public static int tileW;
   public static int tileH;
   public static int mapPixelW;
   public static int mapPixelH;
   public static int bufferTileRows;
   public static int bufferTileCols;
   /**
    * The tile range already drawn into the buffer. drawMap draws only the columns and rows outside
    * it.
    */
   public static int viewStartCol;
   public static int viewEndCol;
   public static int viewStartRow;
   public static int viewEndRow;
   public static int collisionRows;
   public static int collisionCols;
   public static int collisionTileW;
   public static int collisionTileH;
   public static int collisionPixelW;
   public static int collisionPixelH;
   /**
    * Ticks counted by the save steps in tick and in updateSaveTimer.
    */
   public static int saveTicks;
   /**
    * False while a save menu or save message is open. The level tick runs updateGame only when it
    * is true.
    */
   public static boolean menuDone;
   /**
    * Save step: 1 asks, 0 is saving, and 2 shows success.
    */
   public static int saveStep;
   /**
    * Save menu entry: 0 returns, 1 saves, and 2 starts the market trip.
    */
   public static int menuSelection;
   /**
    * 0 shows the save menu list, 1 shows the save message box.
    */
   public static int menuState;
   public static String[] savePointMenuItems;
   /**
    * Lazily loaded images by id. Release methods set a slot to null, and the next loadImage reads
    * the file again.
    */
   public static final Image[] imageCache;
   /**
    * Set while the canvas is hidden; playSound starts nothing while it is set.
    */
   public static boolean hidden;
   /**
    * Offset table of the last file opened by openResourceAt, 6 bytes per record. closeStream sets
    * it to null.
    */
   public static byte[] resourceIndex;
   /**
    * Record count of the last file opened by openResourceAt.
    */
   public static int resourceCount;
   /**
    * Position in inputHistory for the next key. Once a sequence has matched, drawSecretCodeHint
    * reuses it to count hint frames.
    */
   public static byte comboCount;
   /**
    * 0 while no key sequence matched, 1 when at least 8 of the 10 positions match, 2 when all 10
    * do.
    */
   public static byte comboLevel;
   public static final int[] secretCode;
   public static int[] inputHistory;
   /**
    * Top-left corners of the three equipment slots, 35 px apart.
    */
   public static final int[][] slotPositions;
   public static final String[] menuLabels;
   /**
    * Quick-slot menu cursor, 0 or 1.
    */
   public static int cursorPos;
   /**
    * Items tab use prompt. The first confirm opens it and the second acts on it.
    */
   public static boolean confirmOpen;
   /**
    * Offer screen buy prompt. The first press of key 48 sets it and the second buys.
    */
   public static boolean buyConfirmOpen;
   public static boolean recipePromptOpen;
   public static boolean composeStep;
   public static boolean useCharmPromptOpen;
   /**
    * When set, composing consumes the charm and succeeds without a roll.
    */
   public static boolean useCharm;
   public static boolean composePending;
   /**
    * Blink counter for the skip label, wrapped after 10; the label is visible while it is under 5.
    */
   public static int blinkTimer;
   /**
    * Set when the shop is opened from the main menu, so leaving the shop returns there instead of
    * to the level.
    */
   public static boolean shopOpenedFromMenu;
   /**
    * Yes/no answer in the compose prompts: 0 is yes and 1 is no.
    */
   public static byte choice;
   /**
    * Compose recipes read from Mixture.bin.
    */
   public static Recipe[] recipes;
   /**
    * While set, updateState sends keys to handleTutorialInput and paint slides tickerText along
    * the bottom.
    */
   public static boolean tickerVisible;
   /**
    * Cleared by showTutorialTicker. The level tick runs updateGame only when it is true.
    */
   public static boolean playAllowed;
   public static String tickerText;
   /**
    * Ticks counted in shop state 32 before the ticker is dismissed. The tutorial only advances
    * while it is 0.
    */
   public static int tickerHideTimer;
   public static final int scrollBoxHeight;
   public static final int scrollBoxY;
   private static int blinkTick;
   /**
    * Lines of the scrolling text screen, wrapped at '^' to 176 px.
    */
   public static String[] scrollLines;
   public static int scrollHeight;
   /**
    * Top of the first scrolling line. It starts at 208 and moves up 2 px per tick.
    */
   public static int scrollTextY;
   /**
    * False while a scrolling text runs; the level tick waits for it.
    */
   public static boolean scrollTextDone;
   /**
    * While set, updateState only lets key 64 close the text, tick scrolls it, and paint draws it
    * over the state screen.
    */
   public static boolean scrollTextActive;
   public static int scrollHoldTicks;
   /**
    * Fills the screen black under the scrolling text.
    */
   public static boolean scrollBlackBackground;
   /**
    * Optional picture drawn centred under the text. closeText releases it from the cache.
    */
   public static Image scrollImage;
   /**
    * When set, the text closes itself after resting at the top for about 42 ticks.
    */
   public static boolean scrollAutoClose;
   /**
    * Set once the text stops rising; the skip label shows only then.
    */
   public static boolean scrollSettled;
   /**
    * Entries of the pause overlay drawn by drawMenu.
    */
   public static String[] offerMenuItems;
   /**
    * Once set, pause entry 2 no longer opens its dialog. saveFlags keeps it.
    */
   public static boolean upgradeBought;
   /**
    * Bonus values kept by saveFlags and loadFlags in a second store. updateGame and
    * handleMenuAction read and set them.
    */
   public static boolean bonusA;
   public static boolean bonusB2;
   public static boolean bonusC;
   public static boolean bonusD2;
   public static int bonusLevel;
   public static boolean bonusE;
   public static byte bonusChoice;
   public static int bonusCount;
   /**
    * Purchase dialog. handleMenuAction reads its isFinished and result.
    */
   public Dialog dialog;
   public boolean[] dialogFlags;
   /**
    * Pause overlay cursor, 0 to offerMenuItems.length - 1.
    */
   public int menuIndex;
   /**
    * Size of the pause overlay box: five characters wide, and one line per entry high.
    */
   public static final int offerWidth;
   public static final int offerHeight;

   /**
    * Main keeps the single canvas in Main.canvas. Static code reaches the instance fields through
    * this method.
    */
   public static GameCanvas getInstance() {
      return Main.canvas;
   }

   /**
    * Builds the canvas and its dialog. It then reads the saved bonus values, every sound, the
    * string table and the item, recipe and skill tables before the game thread starts.
    */
   public GameCanvas(Main midlet) {
      super(6, 7);
      this.loadProgress = 0;
      this.loadStep = 1;
      this.slots = new int[4];
      this.hasSlot1 = false;
      this.hasSlot0 = false;
      this.hasSlot2 = false;
      this.emptyIds = new int[0];
      this.dialogFlags = new boolean[10];
      this.game = midlet;
      this.setFullScreenMode(true);
      setKeyRepeat(false);
      setKeyRepeat(false);
      this.dialog = new Dialog(midlet, this, this.dialogFlags);
      this.dialog.setFullScreenMode(true);
      // loadFlags reads the bonus values before anything uses them; on a first run they keep their
      // defaults.
      loadFlags();
      // Creates a realized Player for every record of sd.bin up front, so later playSound calls
      // only start them.
      loadAllSounds();
      loadStrings();
      initFlags();
      loadProperties();
      loadMixtures();
      loadMagic();
      (new Thread(this)).start();
      setKeyRepeat(false);
      // Flags 4 only enter the splash: no loading bar and no leave step for the empty state 0.
      // changeState sets loadProgress to full, so the first tick after it makes state 1 current.
      this.changeState(1, 4, null);
   }

   // Bits of changeFlags: 1 = show loading bar, 2 = leave the current state, 4 = enter the new state,
   // 8 = stop the current track, 16 = start music once loaded.
   public final void changeState(int state, int changeFlags, Object[] stateArgs) {
      // Clears pending keys, so the press that asked for the change does not act again in the new
      // state.
      clearKeys();
      this.stateChangeFlags = changeFlags;
      if((changeFlags & 8) != 0) {
         stopCurrentTrack();
      }

      // Resets the shared marquee. Enter steps such as onEnterWeaponList then set their own
      // starting position.
      scrollX = 0;
      this.nextState = state;
      // Captured before currentState changes, so leaveState releases the assets of the state being left,
      // not the one being entered.
      this.previousState = this.currentState;
      this.showLoadingBar = (changeFlags & 1) != 0;
      this.args = stateArgs;
      // Runs before the leave and enter work so stateChanging is already true. While assets change,
      // updateState ignores input and tick drives finishLoading.
      this.startLoading();
      if((changeFlags & 2) != 0) {
         this.leaveState(this.previousState);
      }

      if((changeFlags & 4) != 0) {
         this.enterState();
      }

      // Without a bar there is no loader thread, so progress is marked full here and finishLoading
      // completes on the next tick. With the bar, the thread fills it.
      if(!this.showLoadingBar) {
         this.loadProgress = loadProgressMax;
      }

      // Set last on purpose: the loader thread and finishLoading both wait for stateChangeDone, so the new
      // state never becomes current before leaveState and enterState have run.
      this.stateChangeDone = true;
   }

   /**
    * Runs the setup for nextState. States 7, 29 and 37 have no setup, and 32 and 38 share
    * onEnterShop. Exceptions are printed and swallowed, so changeState still finishes and the
    * state becomes current even when its setup failed.
    */
   private void enterState() {
      try {
         switch(this.nextState) {
         default:
            break;
         case 1:
            this.onEnterSplash();
            break;
         case 2:
            onEnterSoundPrompt();
            break;
         case 3:
            onEnterSkipIntro();
            break;
         case 4:
            this.onEnterTitle();
            break;
         case 5:
            showHelpText();
            break;
         case 6:
            this.showAboutText();
            break;
         case 7:
         case 29:
            break;
         case 10:
            this.onEnterLevel();
            break;
         case 20:
            openMainMenu();
            break;
         case 21:
            this.onEnterCharacterMenu();
            break;
         case 22:
            this.onEnterEquipScreen();
            break;
         case 24:
            onEnterWeaponList();
            break;
         case 25:
            onEnterCharmList();
            break;
         case 27:
            onEnterArmourList();
            break;
         case 28:
            onEnterSkillList();
            break;
         case 30:
            openUseList();
            break;
         case 31:
            this.onEnterQuickSlots();
            break;
         case 32:
            onEnterShop();
            break;
         case 33:
            onEnterSaveMenu();
            break;
         case 34:
            onEnterGameOver();
            break;
         case 36:
            this.onEnterSkillShop();
            break;
         case 38:
            onEnterShop();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Frees what a state loaded; it only runs for flag 2. States without a case keep their images.
    * System.gc runs after every leave, with or without a case.
    */
   private void leaveState(int state) {
      switch(state) {
      case 1:
         onLeaveSplash();
         break;
      case 2:
         onLeaveSoundPrompt();
         break;
      case 3:
         onLeaveSkipIntro();
         break;
      case 4:
         onLeaveTitle();
         break;
      case 5:
         closeHelpText();
         break;
      case 6:
         closeAboutText();
         break;
      case 10:
         unloadGameAssets();
         break;
      case 20:
         releaseMainMenuImages();
         break;
      case 21:
         this.releaseCharacterMenuImages();
         break;
      case 22:
         releaseEquipScreenImages();
         break;
      case 24:
         releaseWeaponListImages();
         break;
      case 25:
         releaseCharmListImages();
         break;
      case 27:
         releaseArmourListImages();
         break;
      case 28:
         releaseSkillListImages();
         break;
      case 32:
         this.closeShop();
         break;
      case 36:
         clearOffers();
      }

      System.gc();
   }

   /**
    * Clears the cache slots the skill list drew from. loadImage reads each one again on its next
    * use.
    */
   private static void releaseSkillListImages() {
      releaseImageAt(13);
      releaseImageAt(25);
      releaseImageAt(33);
      releaseImageAt(32);
   }

   /**
    * Clears the armour list images; image 32 is the bottom description bar shared by all lists.
    */
   private static void releaseArmourListImages() {
      releaseImageAt(38);
      releaseImageAt(32);
   }

   /**
    * Clears the charm list images and the shared description bar.
    */
   private static void releaseCharmListImages() {
      releaseImageAt(20);
      releaseImageAt(32);
   }

   /**
    * Clears the weapon list images and the shared description bar.
    */
   private static void releaseWeaponListImages() {
      releaseImageAt(14);
      releaseImageAt(32);
   }

   /**
    * Clears every image the equipment screen may have loaded, including the list images it can
    * hand over to.
    */
   private static void releaseEquipScreenImages() {
      releaseImageAt(14);
      releaseImageAt(20);
      releaseImageAt(38);
      releaseImageAt(11);
      releaseImageAt(39);
      releaseImageAt(9);
      releaseImageAt(52);
      releaseImageAt(16);
      releaseImageAt(15);
      releaseImageAt(44);
      releaseImageAt(36);
      releaseImageAt(37);
   }

   /**
    * Clears the main menu strip, the cursor image and the key label strip.
    */
   private static void releaseMainMenuImages() {
      releaseImageAt(8);
      releaseImageAt(21);
      releaseImageAt(47);
   }

   /**
    * Reads the keys once per loop pass and gives them to the first active layer only, in this
    * order: pause overlay, loading, closable message, notice, tutorial ticker, fade, scrolling
    * text, and only then the current state. A notice opened during the level therefore blocks
    * handleLevelInput until it is done.
    */
   private void updateState() {
      updateKeys();
      if(this.pauseOverlayOpen) {
         this.checkStartKey();
      } else if(this.stateChanging) {
         // Keys pressed while a state change is loading are dropped; changeState has cleared them
         // as well.
         ;
      } else if(this.messageVisible && this.messageClosable) {
         this.handleMessageInput();
      } else if(noticeShown) {
         handleNoticeInput();
      } else if(tickerVisible) {
         this.handleTutorialInput();
      } else if(fadeRunning) {
         // A running fade swallows all input.
         ;
      } else if(scrollTextActive) {
         handleTextSkipInput();
      } else {
         switch(this.currentState) {
         case 1:
            // The splash screen and state 29 take no input.
            return;
         case 2:
            this.handleSoundPromptInput();
            break;
         case 3:
            this.handleSkipIntroInput();
            break;
         case 4:
            this.handleTitleInput();
            break;
         case 5:
            this.handleHelpInput();
            break;
         case 6:
            this.handleAboutInput();
            break;
         case 7:
            this.toggleMusic();
            break;
         case 10:
            this.handleLevelInput();
            break;
         case 20:
            this.handleMainMenuInput();
            break;
         case 21:
            this.handleCharacterMenuInput();
            break;
         case 22:
            this.handleEquipInput();
            break;
         case 24:
            this.handleWeaponListInput();
            break;
         case 25:
            this.handleCharmListInput();
            break;
         case 27:
            this.handleArmourListInput();
            break;
         case 28:
            this.handleSkillInput();
            break;
         case 29:
            return;
         case 30:
            this.handleUseInput();
            break;
         case 31:
            this.handleQuickSlotInput();
            break;
         case 32:
            this.handleShopScreenInput();
            break;
         case 33:
            this.handleSaveInput();
            break;
         case 34:
            this.handleGameOverInput();
            break;
         case 36:
            this.handleSkillShopInput();
            break;
         case 37:
            this.handleMiniMapInput();
            break;
         default:
            return;
         }

      }
   }

   /**
    * Per-pass logic, skipped entirely while the pause overlay is open. The first matching layer
    * wins: loading, fade, closable message timer, scrolling text. Otherwise the state's own logic
    * runs, followed by any non-closable message timer.
    */
   private void tick() {
      if(!this.pauseOverlayOpen) {
         if(this.stateChanging) {
            // Polls every pass until the change can complete.
            this.finishLoading();
         } else if(fadeRunning) {
            updateTransition();
         } else if(this.messageVisible && this.messageClosable) {
            this.updateMessageTimer();
         } else if(scrollTextActive) {
            scrollTextUp();
         } else {
            switch(this.currentState) {
            case 1:
               this.countdownSplash();
               break;
            case 5:
               this.returnWhenHelpEnds();
               break;
            case 6:
               this.returnWhenAboutEnds();
               break;
            case 10:
               // Timing: saveStep 0 counts 20 ticks and then becomes 2. The second block runs in
               // the same tick, so the counter is already 1 and 19 more ticks set menuDone, 39
               // ticks in all.
               if(saveStep == 0) {
                  ++saveTicks;
                  if(saveTicks >= 20) {
                     saveStep = 2;
                     saveTicks = 0;
                  }
               }

               if(saveStep == 2) {
                  ++saveTicks;
                  if(saveTicks >= 20) {
                     menuDone = true;
                     saveTicks = 0;
                     saveStep = 1;
                  }
               }

               // updateGame runs only when every listed flag is true and no scroll
               // dialog is active.
               if(!fadeDone || !menuDone || !noticeDone || !playAllowed || !inGame || !scrollTextDone || scrollTextActive) {
                  return;
               }

               this.updateGame();
               break;
            case 32:
               // State 32 is the shop. While play is allowed, it counts tickerHideTimer, and after
               // 10 ticks, unless Player2.locked is set, it hides the tutorial ticker.
               if(playAllowed) {
                  ++tickerHideTimer;
                  if(tickerHideTimer >= 10 && !Player2.locked) {
                     Player2.player.setFlag(8, true);
                     tickerVisible = false;
                     dismissTutorialTicker();
                     tickerHideTimer = 0;
                  }

                  // Flag 8 is set only around the dismiss call; this line clears it again on every
                  // tick while playAllowed is true.
                  Player2.player.setFlag(8, false);
               }
               break;
            case 33:
               this.updateSaveTimer();
            }

            // Timed messages are updated here, after the state's logic, so they expire while the
            // screen keeps working.
            if(this.messageVisible && !this.messageClosable) {
               this.updateMessageTimer();
            }
         }
      }
   }

   /**
    * Draws one frame at the fixed size of 176 by 208. The pause overlay and the loading screen
    * replace everything, and a closable message replaces the state screen. Otherwise the state
    * screen is drawn, then the fade, scrolling text, timed message, notice, tutorial ticker and
    * scroll banner, in that order, so later ones sit on top.
    */
   public final void paint(Painter painter, Graphics graphics) {
      graphics.setFont(font);
      graphics.setClip(0, 0, 176, 208);
      if(this.pauseOverlayOpen) {
         this.drawMenu(painter, graphics);
      } else if(this.stateChanging) {
         // With no bar, nothing is drawn while loading.
         if(this.showLoadingBar) {
            this.paintLoading(graphics);
         }

      } else {
         if(this.messageVisible && this.messageClosable) {
            this.drawMessage(painter, graphics);
         } else {
            switch(this.currentState) {
            case 1:
               this.paintSplash(graphics);
               break;
            case 2:
               this.drawSoundPrompt(painter, graphics);
               break;
            case 3:
               this.drawSkipIntro(painter, graphics);
               break;
            case 4:
               this.drawTitleMenu(painter, graphics);
               break;
            case 5:
               this.drawHelpScreen(painter, graphics);
               break;
            case 6:
               drawAboutScreen(painter, graphics);
               break;
            case 7:
               this.drawMusicMenu(painter, graphics);
               break;
            case 10:
               this.drawGameFrame(painter, graphics);
               break;
            case 20:
               this.drawMainMenu(painter, graphics);
               break;
            case 21:
               this.drawCharacterMenu(painter, graphics);
               break;
            case 22:
               this.drawEquipScreen(painter, graphics);
               break;
            default:
               break;
            case 24:
               this.drawWeaponList(painter, graphics);
               break;
            case 25:
               this.drawCharmList(painter, graphics);
               break;
            case 27:
               this.drawArmourList(painter, graphics);
               break;
            case 28:
               this.drawSkillList(painter, graphics);
               break;
            case 30:
               this.drawItemsTab(painter, graphics);
               break;
            case 31:
               this.drawQuickSlotScreen(painter, graphics);
               break;
            case 32:
               this.drawShopScreen(painter, graphics);
               break;
            case 33:
               this.drawSaveMenu(painter, graphics);
               break;
            case 34:
               drawGameOver(painter, graphics);
               break;
            case 36:
               this.drawSkillShop(painter, graphics);
               break;
            case 37:
               this.drawMiniMapScreen(painter, graphics);
            }

            drawFadeOverlay(graphics);
            if(scrollTextActive) {
               drawScrollingText(painter, graphics);
               // This skip label blinks only in the level, and only after the text has settled.
               if(this.currentState == 10) {
                  ++blinkTimer;
                  if(blinkTimer > 10) {
                     blinkTimer = 0;
                  }

                  if(blinkTimer % 10 < 5 && scrollSettled) {
                     graphics.setColor(0);
                     graphics.drawString("跳过", 171, 205, 40);
                     graphics.setColor(16777215);
                     graphics.drawString("跳过", 171, 206, 40);
                  }
               }
            }

            if(this.messageVisible && !this.messageClosable) {
               this.drawMessage(painter, graphics);
            }

            drawNotice(painter, graphics);
            drawTutorialTicker(graphics);
            if(scrollTextShown) {
               // The banner moves 6 px per frame. Once its whole width has passed the left edge,
               // it resets to 176 and clears the text, which ends the banner.
               scrollX -= 6;
               if(scrollX + font.stringWidth(Player2.scrollText) < 0) {
                  scrollX = 176;
                  Player2.scrollText = "";
                  scrollTextShown = false;
               }

               graphics.setColor(0);
               graphics.fillRect(0, scrollBoxY, 175, scrollBoxHeight);
               graphics.setColor(13027014);
               graphics.drawRect(0, scrollBoxY, 175, scrollBoxHeight);
               graphics.setColor(16777215);
               graphics.drawString(Player2.scrollText, 2 + scrollX, scrollBoxY + 2, 20);
            }
         }

      }
   }

   /**
    * Marks a change in progress. When the bar is shown, it starts a thread that advances
    * loadProgress and repaints after each step. Without the bar no thread starts, and changeState
    * sets progress to full instead.
    */
   private void startLoading() {
      this.stateChangeDone = false;
      this.stateChanging = true;
      this.loadProgress = 0;
      this.loadStep = 1;
      if(this.showLoadingBar) {
         (new Thread() {
            // Before stateChangeDone, progress creeps up 1 unit per pass. After it, the steps grow
            // as 1, 5, 9 and so on: from 0, twelve passes add 1 + 5 + ... + 45 = 276, which the
            // clamp cuts to 250.
            public final void run() {
               // The loop ends only when loadProgress equals loadProgressMax exactly, which is why the
               // clamp below is needed; while musicPaused is set it spins without advancing.
               while(GameCanvas.this.loadProgress != loadProgressMax) {
                  if(!musicPaused) {
                     GameCanvas.this.loadProgress += GameCanvas.this.loadStep;
                     // Since stateChangeDone is only set at the end of changeState, the bar speeds up or
                     // jumps to full only after the leave and enter work has finished.
                     if(GameCanvas.this.stateChangeDone) {
                        if(GameCanvas.this.loadProgress * loadProgressMax / loadProgressMax == 90) {
                           Thread.yield();
                        }

                        if(GameCanvas.this.showLoadingBar) {
                           GameCanvas.this.loadStep += 4;
                        } else {
                           GameCanvas.this.loadProgress = loadProgressMax;
                        }
                     }

                     // Growing steps overshoot 250; without this clamp loadProgress would pass
                     // loadProgressMax and the loop above would never see equality.
                     if(GameCanvas.this.loadProgress > loadProgressMax) {
                        GameCanvas.this.loadProgress = loadProgressMax;
                     }

                     try {
                        if(GameCanvas.this.showLoadingBar) {
                           GameCanvas.this.repaint();
                           GameCanvas.this.serviceRepaints();
                           Thread.sleep(1L);
                           System.gc();
                        }
                     } catch (InterruptedException e) {
                        e.printStackTrace();
                     }
                  }
               }

            }
         }).start();
         // Gives the new thread a chance to run before changeState goes on with the leave and
         // enter work.
         Thread.yield();
      }

   }

   /**
    * Completes the change once changeState has finished and progress is full. nextState becomes
    * current, memory is collected, the new state's first tick runs, and with bit 16 the recorded
    * track starts.
    */
   private void finishLoading() {
      if(this.stateChangeDone && this.loadProgress >= loadProgressMax) {
         this.stateChanging = false;
         this.currentState = this.nextState;
         this.loadProgress = loadProgressMax;
         this.collectGarbage();
         // Runs the new state's first tick at once. stateChanging is now false, so tick falls through
         // to the currentState switch.
         this.tick();
         if((this.stateChangeFlags & 16) != 0) {
            playSound(musicTrack, musicLoops);
         }
      }

   }

   /**
    * Draws a black screen with a centred label and a bar that is 132 px wide at full. With
    * lineHeight 14 and progress 125, the bar is 66 px wide at y 118.
    */
   private void paintLoading(Graphics graphics) {
      fillScreen(graphics, 0);
      int barWidth = this.loadProgress * 132 / loadProgressMax;
      graphics.setColor(16777215);
      graphics.drawString("加载中", 88, 104, 17);
      graphics.setColor(4053750);
      graphics.fillRect(22, 104 + lineHeight, barWidth, 5);
      graphics.setColor(1985199);
      graphics.drawRect(21, 104 + lineHeight - 1, 132, 6);
   }

   /**
    * Loads the splash image and restarts the splash countdown.
    */
   private void onEnterSplash() {
      preloadImages(splashImageIds);
      this.splashTicks = 0;
   }

   private static void onLeaveSplash() {
      unloadImages(splashImageIds);
   }

   /**
    * Leaves for the sound prompt once the count passes 45, so the splash lasts at least 46 loop
    * passes. Flags 6 leave the splash, unloading its image, and enter state 2 without a bar.
    */
   private void countdownSplash() {
      ++this.splashTicks;
      if(this.splashTicks > 45) {
         this.changeState(2, 6, null);
      }

   }

   /**
    * White screen with image 4 centred; anchor 3 is HCENTER | VCENTER.
    */
   private void paintSplash(Graphics graphics) {
      fillScreen(graphics, 16777215);
      graphics.drawImage(loadImage(4), 88, 104, 3);
   }

   /**
    * Image 47 is the key label strip that drawConfirmKey and its siblings cut frames from.
    */
   private static void onEnterSoundPrompt() {
      loadImage(47);
   }

   private static void onLeaveSoundPrompt() {
      releaseImageAt(47);
   }

   /**
    * Black screen with frames 5, 3 and 4 of the key label strip.
    */
   private void drawSoundPrompt(Painter painter, Graphics graphics) {
      fillScreen(graphics, 0);
      drawSoundQuestion(painter);
      drawYesKey(painter);
      drawCancelKey(painter);
   }

   /**
    * Key 48 turns music on and key 64 turns it off; no other key leaves the prompt.
    */
   private void handleSoundPromptInput() {
      if(isKeyPressed(48)) {
         musicOn = true;
         // Both keys go to state 4 with bar, leave and enter (1|2|4); they differ only in
         // musicOn.
         this.changeState(4, 7, null);
      } else if(isKeyPressed(64)) {
         musicOn = false;
         this.changeState(4, 7, null);
      }

   }

   private static void onEnterSkipIntro() {
      loadImage(47);
   }

   private static void onLeaveSkipIntro() {
      releaseImageAt(47);
   }

   private void drawSkipIntro(Painter painter, Graphics graphics) {
      fillScreen(graphics, 0);
      graphics.setColor(16777215);
      graphics.drawString("跳过开场", 88, 104, 17);
      drawConfirmKey(painter);
   }

   /**
    * Only key 48 leaves, to the title, with bar, leave and enter.
    */
   private void handleSkipIntroInput() {
      if(isKeyPressed(48)) {
         this.changeState(4, 7, null);
      }

   }

   /**
    * Resets the title cursor, loads the title images and starts sound 0 looping indefinitely; a
    * loop count of -1 means endless.
    */
   private void onEnterTitle() {
      this.titleCursor = 0;
      preloadImages(titleImageIds);
      playSound(0, -1);
   }

   /**
    * Leaving the title drops its three images, including the key label strip 47.
    */
   private static void onLeaveTitle() {
      unloadImages(titleImageIds);
   }



   /** New game: the hero's saved stats, the bags, the skills, the quick slots and the flags start over. */
   private static void resetProgress() {
      level = 1;
      exp = 0;
      gold = 500;
      // 0 means full: the hero's init fills HP and MP to the maximum of his level.
      playerHp = 0;
      playerMp = 0;
      playerBaseY = 0;
      // No consumable boosts: the hero's init derives these four from his level and equipment.
      attackStat = 0;
      defenseStat = 0;
      playerAgility = 0;
      luckStat = 0;
      inventory = new ItemBag();
      equipSlots = new ItemBag(5);
      learnedSkills = new ItemDeck();
      deck = new ItemDeck(8);
      initFlags();
      // The starting inventory gets three each of item ids 17 and 20. handleMenuAction's result 5
      // grants the same two ids.
      for(int i = 0; i < 3; ++i) {
         inventory.addItem(17);
         inventory.addItem(20);
      }

      // A new game starts with skill 0 learned and an empty deck.
      learnedSkills.add(new Item(0));
   }

   /** The About text scrolls over the cleared screen; nothing else is drawn under it. */
   private static void drawTextPanel(Painter painter, Graphics graphics) {
   }

   /** Frees the current level before the trip to the ghost market; state 33 has no leave step. */
   private static void unloadLevelForMarket() {
      unloadGameAssets();
   }

   /** Clears the fade; a declined unlock also takes the player out of level 4, back to level 6. */
   private static void resetStage() {
      resetFade();
      if(levelId == 4) {
         changeLevel(6);
      }
   }

   /**
    * Leaves the level for level id. New hero objects are made on every load, so the hero's
    * stats pass through the statics that his init restores.
    */
   public static void changeLevel(int id) {
      changeLevel(id, -1, -1);
   }

   /** Back from the ghost market to the level and the spot where 进入鬼集 began the trip (the door of level 87). */
   public static void leaveMarket() {
      changeLevel(returnLevelId, returnX, returnY);
   }

   /** changeLevel at map point (x, y) of the level; -1 means the hero's block position. */
   private static void changeLevel(int id, int x, int y) {
      stashHeroStats();
      levelId = id;
      entryX = x;
      entryY = y;
      // Flags 15: bar, leave the level (which unloads it), enter it again, and stop the current
      // track.
      getInstance().changeState(10, 15, null);
   }

   /** The hero's stats into the statics, also on the trip to the ghost market. */
   private static void stashHeroStats() {
      Player2 hero = Player2.player;
      playerZ = hero.posZ;
      playerBaseY = hero.baseY;
      playerHp = hero.hp;
      playerMp = hero.mp;
      attackStat = hero.attack;
      defenseStat = hero.defense;
      playerAgility = hero.agility;
      luckStat = hero.luck;
      gold = hero.money;
      level = hero.level;
      exp = hero.exp;
   }
   static {
      // The default font is only queried; all drawing uses smallFont.
      Font.getDefaultFont();
      font = smallFont;
      charWidth = font.charWidth('中');
      asciiWidth = font.charWidth('A');
      // With a 12 px CJK glyph and font height 12, lineHeight is 14; with height 13 it stays 13.
      lineHeight = charWidth == font.getHeight()?charWidth + 2:font.getHeight();
      // 187 px over the 17 label characters gives 11 px per glyph.
      glyphWidth = 187 / "力防灵体躲闪暴击护武经验气血等级金".length();
      digitWidth = 77 / "0123456789/".length();
      gap = charWidth;
      rowHeight = lineHeight;
      // Total progress units. paintLoading and finishLoading treat loadProgress == 250 as complete.
      loadProgressMax = 250;
      splashImageIds = new int[]{4};
      titleImageIds = new int[]{47, 2, 3};
      inGame = true;
      scrollTextShown = false;
      menuItems = new String[]{"返回游戏", "返回菜单", "角色信息", "迷你地图", "设置"};
      mainMenuItemCount = menuItems.length;
      mainMenuBoxWidth = charWidth * 5 + 2;
      mainMenuBoxHeight = lineHeight * mainMenuItemCount + 2;
      frameTick = 0;
      characterTabNames = new String[]{"装备", "技能", "道具", "快捷"};
      // Equipment starts with five slots and the deck with eight entries; resetProgress creates
      // them again for a new game.
      equipSlots = new ItemBag(5);
      deck = new ItemDeck(8);
      learnedSkills = new ItemDeck();
      flags = new short[200];
      musicTrack = 0;
      musicLoops = -1;
      // Fixes the actor pool at 120; initActorPool builds that many Player2 objects for each
      // level.
      actorPoolSize = 120;
      noticeDone = true;
      noticeBoxHeight = lineHeight * 2 + 4;
      noticeBoxY = 208 - noticeBoxHeight;
      bottomPanelY = noticeBoxY - 30;
      nameBoxWidth = charWidth * 4 + 4;
      nameBoxHeight = lineHeight + 4;
      // Equals noticeBoxY - nameBoxHeight. With lineHeight 14: noticeBoxHeight 32, noticeBoxY 176,
      // bottomPanelY 146, nameBoxHeight 18, giving 158.
      nameBoxY = bottomPanelY + 30 - nameBoxHeight;
      portraitActions = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, -1};
      fadeDone = true;
      fadeMode = -1;
      inventory = new ItemBag();
      composeBag = new ItemBag();
      levelId = 0;
      // The market is level 87; the save menu's third entry sends the hero there.
      marketLevelId = 87;
      entryX = -1;
      entryY = -1;
      playerZ = -1;
      returnX = -1;
      returnY = -1;
      returnLevelId = 0;
      useTileBuffer = false;
      menuDone = true;
      savePointMenuItems = new String[]{"返回游戏", "存储", "进入鬼集"};
      // The image cache has one slot per entry of ImageTable.entries.
      imageCache = new Image[ImageTable.entries.length];
      // Ten key codes that recordSecretCodeKey compares, position by position, with the last keys
      // pressed on the title.
      secretCode = new int[]{4, 4, 8, 8, 1, 2, 1, 2, 16384, 32768};
      inputHistory = new int[secretCode.length];
      slotPositions = new int[][]{{10, 35}, {10, 70}, {10, 105}};
      menuLabels = new String[]{"道具", "技能"};
      cursorPos = 0;
      confirmOpen = false;
      buyConfirmOpen = false;
      recipePromptOpen = false;
      composeStep = false;
      useCharmPromptOpen = false;
      useCharm = false;
      composePending = false;
      blinkTimer = 0;
      shopOpenedFromMenu = false;
      choice = 0;
      playAllowed = true;
      tickerHideTimer = 0;
      scrollBoxHeight = lineHeight + 4;
      scrollBoxY = 208 - scrollBoxHeight;
      blinkTick = 0;
      scrollTextDone = true;
      offerMenuItems = new String[]{"购买金钱", "购买混天符", "双倍经验"};
      bonusLevel = 0;
      bonusE = false;
      bonusChoice = 0;
      bonusCount = 0;
      // Five characters wide plus 2 px, like the main menu box.
      offerWidth = charWidth * 5 + 2;
      // One row for each of the three offerMenuItems plus 2 px; with lineHeight 14 this is 44.
      offerHeight = lineHeight * offerMenuItems.length + 2;
   }



    // 绘制主菜单
    private void drawTitleMenu(Painter painter, Graphics graphics)
    {
        fillScreen(graphics, 0);
        graphics.setColor(16711680);
        // Image 2 is the title picture. The entry label is frame titleCursor of image 3, 83 by 24
        // px, drawn at (88, 180).
        painter.drawImage(loadImage(2), 0, 0, 0, 0);
        painter.drawFrame(titleCursor, loadImage(3), 88, 180, 0, 17, 83, 24);
        drawConfirmKey(painter);
        // Shows the hint only after recordSecretCodeKey has found a match.
        drawSecretCodeHint(painter, graphics);
    }

    // 主菜单按键处理
    private void handleTitleInput()
    {
        // Key 4 moves up, and key 8 moves down to at most 6. Key 4 is tested outside the key 8 /
        // key 48 chain, so in one frame a confirm can follow an upward move.
        if (BaseCanvas.isKeyPressed(4) && titleCursor > 0)
        {
            titleCursor--;
        }
        if (BaseCanvas.isKeyPressed(8))
        {
            if (titleCursor + 1 < 7)
            {
                titleCursor++;
            }
        }
        else if (BaseCanvas.isKeyPressed(48))
        {
            // Entries: 0 new game, 1 continue, 2 music with args returning to 4, 3 the about text
            // (state 6), 4 the help text (state 5), 5 platformRequest and exit, 6 exit.
            switch (titleCursor)
            {
                case 0: // 新游戏
                    flags[0] = 1;
                    newGameRequested = true;
                    resumedStage = false;
                    // New game marks the save slot and requests a reset; onEnterLevel then starts from
                    // stage 6 regardless of any saved progress.
                    changeState(10, 15, null);
                    break;
                case 1: // 继续游戏
                    // Without a save, loadRequested stays false, and the level loads from whatever
                    // levelId and stats the statics hold.
                    if (hasSavedGame())
                    {
                        loadRequested = true;
                    }
                    // levelId is tested before loadGame has run, so this checks the value from the
                    // current session, not the saved one. New game clears resumedStage.
                    if (levelId == 6 || levelId == 7 || levelId == 4)
                    {
                        resumedStage = true;
                    }
                    changeState(10, 15, null);
                    break;
                case 2:
                    // The Integer passed here becomes args[0], the state that toggleMusic returns
                    // to.
                    changeState(7, 4, new Integer[]{new Integer(4)});
                    break;
                case 3:
                    changeState(6, 4, null);
                    break;
                case 4:
                    changeState(5, 4, null);
                    break;
                case 5:
                    exiting = true;
                    try
                    {
                        // Calls platformRequest with a single space and then lets run exit. A
                        // failure is printed, and the exit still happens because exiting is
                        // already set.
                        game.platformRequest(" ");
                        break;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        break;
                    }
                case 6:
                    exiting = true;
                    break;
                default:
                    break;
            }
        }
        // Feeds the last key to the code detector every frame; key 48, or ten recorded keys, start
        // it over.
        recordSecretCodeKey(BaseCanvas.lastKey);
    }

    // 关于界面
    private static void showAboutText()
    {
        // Opens the about text as a scrolling text with no black fill, no auto close and no
        // picture; '^' marks the line breaks for TextUtil.wrap.
        openTextScreen(new StringBuffer().append("\u5173\u4e8e^")
                .append("\u5f00\u53d1\u516c\u53f8:^\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4^\u5b98\u65b9\u7f51\u7ad9:^www.studio.example^")
                .toString(), false, false, null);
    }

    /**
     * Leaving state 6 closes the text too, in case the screen was left before the text ended.
     */
    private static void closeAboutText()
    {
        closeText();
        System.gc();
    }

    /**
     * Reached only once the scrolling text has closed, because scrollTextActive takes input first
     * in updateState. Flags 2 return to the title without running its enter step again.
     */
    private void handleAboutInput()
    {
        if (BaseCanvas.isKeyPressed(64))
        {
            changeState(4, 2, null);
        }
    }

    // 文字滚动结束后返回
    private void returnWhenAboutEnds()
    {
        // Leaves automatically once the text has finished scrolling; key 64 in handleAboutInput
        // leaves early.
        if (!scrollTextActive)
        {
            changeState(4, 2, null);
        }
    }

    /**
     * drawTextPanel draws nothing, so the screen is black under the scrolling text, which paint
     * draws afterwards.
     */
    private void drawAboutScreen(Painter painter, Graphics graphics)
    {
        fillScreen(graphics, 0);
        drawTextPanel(painter, graphics);
        drawCancelKey(painter);
    }

    // 帮助界面
    private static void showHelpText()
    {
        // The same text screen as the about page, with the help text. Without auto close, the text
        // rests at the top until key 64 closes it.
        openTextScreen("-\u5e2e\u52a9-^-\u6e38\u620f\u4e2d-^2.4.6.8\u952e:\u63a7\u5236\u4eba\u7269\u79fb\u52a8^\u786e\u8ba4\u952e.5\u952e:\u653b\u51fb^1.3.7.9\u952e:\u5feb\u6377\u952e^*.#\u952e:\u5207\u6362\u5feb\u6377\u680f^\u5de6\u53f3\u8f6f\u952e:\u83dc\u5355\u53ca\u6682\u505c^^-\u83dc\u5355\u754c\u9762-^2.4.6.8\u952e:\u9009\u62e9^\u786e\u8ba4\u952e.5\u952e:\u786e\u8ba4^\u5de6\u53f3\u8f6f\u952e:\u786e\u8ba4\u53ca\u8fd4\u56de",
                false, false, null);
    }

    private static void closeHelpText()
    {
        closeText();
        System.gc();
    }

    private void handleHelpInput()
    {
        if (BaseCanvas.isKeyPressed(64))
        {
            changeState(4, 2, null);
        }
    }

    /**
     * After the help text closes, the next tick returns to the title without re-entering it.
     */
    private void returnWhenHelpEnds()
    {
        if (!scrollTextActive)
        {
            changeState(4, 2, null);
        }
    }

    private void drawHelpScreen(Painter painter, Graphics graphics)
    {
        fillScreen(graphics, 0);
        drawCancelKey(painter);
    }

    // 音乐开关界面，args[0] 为返回的状态
    private void toggleMusic()
    {
        // Flags 2 return without the target state's enter step. Coming from the title (args 4),
        // the title images and music stay as they were.
        if (BaseCanvas.isKeyPressed(64))
        {
            changeState(((Integer) args[0]).intValue(), 2, null);
            return;
        }
        if (BaseCanvas.isKeyPressed(48))
        {
            musicOn = !musicOn;
            if (musicOn)
            {
                // Turning music back on restarts the current musicTrack with its stored loop setting.
                playSound(musicTrack, musicLoops);
                return;
            }
            // Turning music off only stops the track. musicTrack is kept, so toggling on can
            // restart it.
            stopCurrentTrack();
        }
    }

    private void drawMusicMenu(Painter painter, Graphics graphics)
    {
        fillScreen(graphics, 0);
        graphics.setColor(13421823);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(7027339);
        // The label follows musicOn, so it names what confirm will do next.
        if (musicOn)
        {
            graphics.drawString("\u5173\u95ed\u97f3\u4e50", 88, 104, 17);
        }
        else
        {
            graphics.drawString("\u6253\u5f00\u97f3\u4e50", 88, 104, 17);
        }
        drawConfirmKey(painter);
        drawCancelKey(painter);
    }

    // 游戏结束界面
    private static void onEnterGameOver()
    {
        // Sound 2 loops on the game-over screen until another playSound or a stop.
        playSound(2, -1);
    }

    private void handleGameOverInput()
    {
        // Key 112 goes to the title with flags 15; state 34 has no leave step.
        if (BaseCanvas.isKeyPressed(112))
        {
            changeState(4, 15, null);
        }
    }

    private void drawGameOver(Painter painter, Graphics graphics)
    {
        fillScreen(graphics, 0);
        drawOutlinedText(graphics, "\u6e38\u620f\u7ed3\u675f", 88, 104, 16711680, 16777215, 17);
        drawCancelKey(painter);
    }

    private void handleMiniMapInput()
    {
        if (BaseCanvas.isKeyPressed(64))
        {
            leaveMiniMap();
        }
    }

    private void drawMiniMapScreen(Painter painter, Graphics graphics)
    {
        fillScreen(graphics, 0);
        drawMiniMap(painter, graphics);
        drawCancelKey(painter);
    }

    /**
     * Flags 4 enter state 37 without leaving the main menu. State 37 has no enter step, so it
     * shows whatever loadMiniMap left.
     */
    private void openMiniMap()
    {
        changeState(37, 4, null);
    }

    private void leaveMiniMap()
    {
        // Flags 0: neither leave nor enter, so the main menu comes back with its cursor as it was.
        changeState(20, 0, null);
    }

    // 进入关卡时的初始化
    private void onEnterLevel()
    {
        // Clears the gates that updateGame waits for (fade, save menu, notice, scrolling text) and
        // closes the main menu, so the level starts playable.
        scrollTextShown = false;
        playAllowed = true;
        fadeDone = true;
        menuDone = true;
        noticeDone = true;
        inGame = true;
        scrollTextDone = true;
        scripting = false;
        cameraTarget = null;
        fadeRunning = false;
        // fadeMode 1 with fadeDone true counts as a finished odd fade, so drawFadeOverlay paints
        // the screen black until a startFade or resetFade changes fadeMode.
        fadeMode = 1;
        fadeStep = 0;
        noticeShown = false;
        if (tickerVisible)
        {
            tickerVisible = true;
        }
        else
        {
            tickerVisible = false;
        }
        if (shopOpen)
        {
            shopOpen = true;
        }
        else
        {
            shopOpen = false;
        }
        mainMenuOpen = false;
        scripting = false;
        menuDone = true;
        if (loadRequested)
        {
            // Loads the save into the statics before the level is built, so levelId and the entry
            // point come from the save.
            loadGame();
        }
        if (newGameRequested)
        {
            miniMapRevealed = null;
            playerZ = -1;
            entryX = -1;
            entryY = -1;
            levelId = 6;
            miniMapRevealed = null;
            // resetProgress runs after any loadGame, so a new game overrides loaded values.
            resetProgress();
        }
        // Sprite data for every id in sceneAnimationIds has to be loaded before actors are spawned and
        // built; images are loaded after them.
        initActorPool();
        // Reads the raw record of levelId from c.bin. parseSceneData must run next, since
        // parseSceneGroups starts at the offset it leaves.
        loadStage(levelId);
        parseSceneData();
        parseSceneGroups();
        for (int i = 0; i < sceneAnimationIds.length; i++)
        {
            loadAnimation(sceneAnimationIds[i]);
        }
        // Reads record levelId of p0.bin. initMapView needs layers 0 and 2 from it, and initCamera
        // needs the map size that initMapView derives.
        loadMapLayers(0, levelId);
        initMapView();
        for (int i = 0; i < sceneAnimationIds.length; i++)
        {
            loadAnimationImages(sceneAnimationIds[i]);
        }
        initCamera();
        drawCount = 0;
        activeCount = 0;
        // Each scene block becomes an active actor at its own index; registerActor adds the
        // drawable ones to drawList.
        for (int i = 0; i < actorCount; i++)
        {
            actors[i].init(i);
            actors[i].reset();
            registerActor(i);
            activeCount++;
        }
        // Player2.player is whatever hero the actor inits left there; a null one is replaced by a
        // fresh Player2.
        bindPlayer(Player2.player);
        // The final true snaps the camera to the anchor instead of easing towards it; Y uses
        // posY here but cameraY in updateGame.
        camera.followX(player.posX, 0, 0, true);
        camera.followY(player.posY, 0, 0, true);
        cameraMoved = camera.update();
        // These extra sprites and images are preloaded here; unloadGameAssets frees images 22, 35 and
        // 44 again.
        loadAnimation(31);
        loadAnimation(22);
        loadAnimation(23);
        loadImage(22);
        loadImage(35);
        loadImage(44);
        // One update before the first paint builds the sorted draw list and sets the camera.
        updateGame();
        // Clearing both requests here means a later changeLevel reloads the level without loading
        // the save or resetting progress.
        newGameRequested = false;
        loadRequested = false;
    }

    // 离开关卡时释放资源
    private static void unloadGameAssets()
    {
        // Drops everything onEnterLevel built. It is the leave step of state 10, and it is also
        // called directly before the market trip and when returning to the title from the main
        // menu, where state 10 is not the state being left.
        clearSceneTables();
        clearSceneGroups();
        releaseLayers();
        releaseMiniMap();
        releaseCamera();
        releaseAnimations();
        resetActorPool();
        releaseTileImages();
        releaseImageAt(22);
        releaseImageAt(35);
        releaseImageAt(44);
        System.gc();
    }

    // 关卡每帧逻辑
    private void updateGame()
    {
        // A bonusChoice above 2 sets bonusA, which suppresses the level 4 dialog below from then
        // on.
        if (bonusChoice > 2)
        {
            bonusA = true;
        }
        // 第 4 关且未关闭提示时弹出短信计费
        if (levelId == 4 && !bonusA)
        {
            bonusE = true;
            dialog.show(this, 6, 3, "",
                    "\u4ee4\u4eba\u6367\u8179\u4e0d\u6b62\u7684\u590d\u4ec7\u4e4b\u65c5\uff0c\u4e50\u7ffb\u5929\u7684\u7cbe\u5f69\u5bf9\u767d\u5c3d\u5728\u63a5\u4e0b\u6765\u7684\u6e38\u620f\u91cc\u9762\uff0c\u60f3\u770b\u960e\u738b\u53d8\u732a\u5934\uff0c\u4f5b\u7237\u6ee1\u8857\u8dd1\u5417\uff1f\u73b0\u5728\u53d1\u90013\u6761\u77ed\u4fe1\uff0c\u5c31\u80fd\u611f\u53d7\u54c8\u54c8\u5927\u7b11\u4e4b\u65c5\u30026\u5143/\u6b21\u3002\u9700\u53d1\u9001\u77ed\u4fe13\u6761\uff0c2\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002");
            // handleMenuAction acts at once on dialog.isFinished and dialog.result. Returning here
            // skips all actor updates for this tick.
            handleMenuAction();
            return;
        }
        // bonusLevel 2 shows dialog 7, but unlike the other two dialogs it does not return, so the
        // level keeps updating.
        if (bonusLevel == 2)
        {
            dialog.show(this, 7, 1, "",
                    "\u960e\u738b\u662f\u4e0d\u6b7b\u8eab\uff0c\u60f3\u8981\u5f7b\u5e95\u6253\u8d25\uff0c\u8981\u795e\u4ed9\u6c34\u534f\u52a9\uff0c\u73b0\u5728\u8d2d\u4e70\u8fd8\u80fd\u5f973\u4e2a\u6df7\u5929\u7b26\u548c\u5927\u7ea210\u74f6\uff0c2\u5143/\u6b21\u3002\u4e0d\u542b\u901a\u4fe1\u8d39\uff0c\u9700\u53d1\u9001\u77ed\u4fe11\u6761\uff0c2\u5143/\u6761\u3002\u8d2d\u4e70\u6210\u529f\u540e\u624d\u80fd\u6253\u7834\u960e\u738b\u4e0d\u6b7b\u8eab\u3002");
            handleMenuAction();
        }
        // While active is set, no actor updates happen until handleMenuAction clears it through
        // result 5.
        if (active)
        {
            dialog.show(this, 5, 1, "",
                    "\u7acb\u523b\u590d\u6d3b\u6295\u5165\u6218\u6597\uff0c2.00\u5143/\u6b21\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff0c\u8d2d\u4e70\u540e\u7acb\u523b\u590d\u6d3b\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u518d\u6b21\u590d\u6d3b\u9700\u91cd\u65b0\u53d1\u9001\u77ed\u4fe1\u3002");
            handleMenuAction();
            return;
        }
        // 将待生成的角色移入活动区
        if (pendingSpawns > 0)
        {
            // Spawned actors sit at the top of the pool, from spawnIndex upward. Each is swapped
            // into the first index past the live range, and spawnIndex rises by one, so after the
            // loop it is back where it was. Example: activeCount 10 with spawns at 118 and 119;
            // they move to 10 and 11, and spawnIndex returns to 120.
            for (int i = 0; i < pendingSpawns; i++)
            {
                int index = i + activeCount;
                swapActors(actors, index, spawnIndex);
                actors[index].slot = index;
                // The rewind hits the unused actor now parked at the spawn index; spawnActor had
                // already rewound the spawned one.
                actors[spawnIndex].rewindAnimation();
                registerActor(index);
                spawnIndex++;
            }
            activeCount += pendingSpawns;
            pendingSpawns = 0;
        }
        // Updates run before removals, so an actor flagged during its own update is removed in the
        // same tick.
        for (int i = 0; i < activeCount; i++)
        {
            actors[i].update();
        }
        // activeCount is read on every pass, and removeActor can lower it, so the bound shrinks as
        // spawned actors are removed.
        for (int i = 0; i < activeCount; i++)
        {
            Player2 actor = actors[i];
            if (actor.hasFlag(64))
            {
                removeActor(actor.slot);
            }
        }
        // Sorted by depth times depthScale, so nearer actors are painted last.
        sortByDepth(drawList, drawCount);
        // A set cameraTarget takes over from the hero until it is cleared back to null.
        if (cameraTarget != null)
        {
            camera.followX(cameraTarget.posX, cameraTarget.viewOffsetX, cameraTarget.viewMarginX, false);
            camera.followY(cameraTarget.cameraY, cameraTarget.viewOffsetY, cameraTarget.viewMarginY, false);
        }
        else
        {
            camera.followX(player.posX, player.viewOffsetX, player.viewMarginX, false);
            camera.followY(player.cameraY, player.viewOffsetY, player.viewMarginY, false);
        }
        cameraMoved = camera.update();
    }

    // 绘制关卡画面
    private void drawGameFrame(Painter painter, Graphics graphics)
    {
        System.currentTimeMillis();
        // Map first, then the bars, then the actors in sorted order. Actors are hidden while a
        // scrolling text plays.
        drawMap(painter, graphics);
        System.currentTimeMillis();
        drawStatusBars(painter, graphics);
        if (!scrollTextActive)
        {
            for (int i = 0; i < drawCount; i++)
            {
                drawList[i].paint(painter, graphics);
            }
        }
        System.currentTimeMillis();
        // Four hotkey frames: two at x 8 and 44, two at 108 and 144, matching drawHotkeyBar's
        // positions for cursorX 8. All are hidden while the hero's action is 19.
        for (int i = 0; i < 4; i++)
        {
            if (Player2.player.getAction() != 19)
            {
                if (i < 2)
                {
                    painter.drawImage(loadImage(12), 8 + i * 36, 5, 0, 0);
                    painter.drawFrame(i, loadImage(24), 1 + i * 36, 22, 0, 0, 6, 9);
                }
                else
                {
                    painter.drawImage(loadImage(12), 108 + (i - 2) * 36, 5, 0, 0);
                    painter.drawFrame(i, loadImage(24), 101 + (i - 2) * 36, 22, 0, 0, 6, 9);
                }
            }
        }
        if (Player2.player.getAction() != 19)
        {
            drawHotkeyBar(painter, graphics, 8, 5);
        }
        // During a combo the screen flashes first, then shows a 68 px bar that comboProgress fills
        // in 17 px steps, under up to four key icons.
        if (Player2.player.comboActive)
        {
            if (Player2.player.flashing)
            {
                // 黑白闪屏
                if (Player2.flashCount++ % 2 == 0)
                {
                    graphics.setColor(0);
                }
                else
                {
                    graphics.setColor(16777215);
                }
                graphics.fillRect(0, 0, 176, 208);
                if (Player2.flashCount > 5)
                {
                    Player2.player.flashing = false;
                    Player2.flashCount = 0;
                }
            }
            else
            {
                graphics.setColor(12501183);
                graphics.fillRect(54, 94, 68, 19);
                graphics.setColor(16711680);
                graphics.fillRect(54, 94, Player2.comboProgress * 17, 19);
                for (int i = 0; i < Player2.comboKeys.length; i++)
                {
                    painter.drawFrame(Player2.comboIcon(Player2.comboKeys[i]), loadImage(51), 54 + i * 17, 94, 0, 0, 17, 19);
                }
            }
        }
        // The save prompt shown inside the level while menuDone is false. The level tick moves
        // saveStep from 0 to 2 and then sets menuDone.
        if (!menuDone)
        {
            // saveStep 0, 1 and 2 each show their own message; other values draw no box.
            if (saveStep == 1)
            {
                drawMessageBox(painter, graphics, "\u662f\u5426\u4fdd\u5b58\u6e38\u620f", 16777215);
            }
            else if (saveStep == 0)
            {
                drawMessageBox(painter, graphics, "\u6b63\u5728\u4fdd\u5b58\u6e38\u620f", 16777215);
            }
            else if (saveStep == 2)
            {
                drawMessageBox(painter, graphics, "\u6e38\u620f\u4fdd\u5b58\u6210\u529f", 16777215);
            }
        }
        // Unlike the label in paint, this one also blinks during scripting and does not wait for
        // the text to settle.
        if (scrollTextActive || scripting)
        {
            if (++blinkTimer > 10)
            {
                blinkTimer = 0;
            }
            if (blinkTimer % 10 < 5)
            {
                graphics.setColor(0);
                graphics.drawString("\u8df3\u8fc7", 171, 205, 40);
                graphics.setColor(16777215);
                graphics.drawString("\u8df3\u8fc7", 171, 206, 40);
            }
        }
    }

    // 关卡中的按键处理
    private void handleLevelInput()
    {
        // Game keys are ignored during dialog, cutscenes, scrolling text, the pause overlay or the main menu.
        if (!fadeRunning && !mainMenuOpen && !scrollTextActive && !pauseOverlayOpen && !messageVisible)
        {
            // Key 32 opens the main menu with flags 4. The level is not left, so its assets stay
            // loaded and closeMainMenu can resume it without a reload.
            if (BaseCanvas.isKeyPressed(32))
            {
                goToMainMenu();
                return;
            }
            // Key 64 opens the pause overlay and stops the music, except during scripting.
            if (!scripting && BaseCanvas.isKeyPressed(64))
            {
                pauseOverlayOpen = true;
                stopCurrentTrack();
                BaseCanvas.clearKeys();
            }
            return;
        }
    }

    // 顶部能量条与生命、法力条
    private static void drawStatusBars(Painter painter, Graphics graphics)
    {
        // Power bar across 174 px at the top; hp and mp bars 71 px wide at y 32. Each width is
        // value times full width over the maximum, so hp 50 of 100 gives 35 px.
        graphics.setColor(13209);
        graphics.fillRect(1, 1, 174, 3);
        painter.drawImage(loadImage(35), 0, 0, 0, 0);
        graphics.setColor(52479);
        graphics.fillRect(1, 1, Player2.player.power * 174 / Player2.player.maxPower, 3);
        graphics.setColor(16711680);
        graphics.fillRect(4, 32, Player2.player.hp * 71 / Player2.player.maxHp, 6);
        graphics.setColor(255);
        graphics.fillRect(100, 32, Player2.player.mp * 71 / Player2.player.maxMp, 6);
    }

    // 滚动条：position 为当前位置，visible 为可见量，total 为总量
    private static void drawScrollBar(Graphics graphics, int x, int y, int width, int height, int position, int visible, int total)
    {
        // Thumb height is height * visible / total, and its offset scales position over total -
        // visible. Example: height 106 with 3 of 6 rows visible at position 3 gives a 53 px thumb
        // at offset 53. Callers draw it only when total exceeds visible, so range is never 0.
        int range = total - visible;
        int thumbHeight = height * visible / total;
        int thumbOffset = (height - thumbHeight) * position / range;
        graphics.setColor(10715322);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(9001130);
        graphics.fillRect(x, y + thumbOffset, width, thumbHeight);
    }

    // 按 '^' 分行并开始滚动显示文字
    public static void showText(String text, boolean autoClose, Image background)
    {
        // Like openTextScreen, but scrollAutoClose and scrollSettled keep their values; the
        // autoClose argument only sets the black background.
        scrollLines = TextUtil.wrap(text, font, 176, '^');
        scrollHeight = scrollLines.length * lineHeight;
        scrollTextY = 208;
        scrollTextDone = false;
        scrollTextActive = true;
        scrollHoldTicks = 0;
        scrollBlackBackground = autoClose;
        scrollImage = background;
    }

    // 屏幕居中的消息框
    private static void drawMessageBox(Painter painter, Graphics graphics, String text, int color)
    {
        // Centred box one line high. The subtraction binds before the shift, so x is (176 - width)
        // / 2: a 60 px text gives a 64 px box at x 56, and with lineHeight 14 the box sits at y
        // 95.
        int width = font.stringWidth(text) + 4;
        int height = lineHeight + 4;
        int x = 176 - (font.stringWidth(text) + 4) >> 1;
        int y = 208 - (lineHeight + 4) >> 1;
        drawPanel(graphics, x, y, width, height);
        graphics.setColor(color);
        graphics.drawString(text, x + 2, y + 2, 0);
    }

    /**
     * Key 64 closes the text at once. Clearing the keys keeps the same press from reaching the
     * state beneath.
     */
    private static void handleTextSkipInput()
    {
        if (BaseCanvas.isKeyPressed(64))
        {
            BaseCanvas.clearKeys();
            closeText();
        }
    }

    /**
     * Dark fill with a lighter top edge and a grey left edge.
     */
    private static void drawPanel(Graphics graphics, int x, int y, int width, int height)
    {
        graphics.setColor(1118992);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(6381914);
        graphics.drawLine(x, y, x + width, y);
        graphics.setColor(4144956);
        graphics.drawLine(x, y, x, y + height);
    }

    /**
     * Filled box with two white vertical rules just inside each side edge.
     */
    private static void drawPopupBox(Graphics graphics, int x, int y, int width, int height, int color)
    {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(16777215);
        graphics.drawLine(x + 1, y, x + 1, y + height);
        graphics.drawLine(x + 3, y, x + 3, y + height);
        graphics.drawLine(x + width - 2, y, x + width - 2, y + height);
        graphics.drawLine(x + width - 4, y, x + width - 4, y + height);
    }

    // 三层描边外框
    private static void drawFrameBorder(Graphics graphics, int x, int y, int width, int height)
    {
        // Three rectangles 3, 2 and 1 px outside the area, outermost first, each in its own
        // colour.
        graphics.setColor(9519827);
        graphics.drawRect(x - 3, y - 3, width + 5, height + 5);
        graphics.setColor(15529460);
        graphics.drawRect(x - 2, y - 2, width + 3, height + 3);
        graphics.setColor(5253798);
        graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
    }

    /**
     * Flags 5 show the bar and enter the shop without leaving the current state, so a level behind
     * it stays loaded.
     */
    public final void openShopWith(ItemBag sprite)
    {
        // The target is stored both in activeBag and in shopStock; player control
        // returns only when another state restores it.
        inGame = false;
        shopOpen = true;
        activeBag = sprite;
        shopStock = sprite;
        changeState(32, 5, null);
    }

    private static void onEnterShop()
    {
        // The given bag is set up with (0, 3, 40) and the menu starts at entry 0. Images 44, 45
        // and 1 are loaded; closeShop releases image 1.
        activeBag.setup(0, 3, 40);
        shopScreen = 0;
        keyHoldTicks = 0;
        shopMenuCursor = 0;
        loadImage(44);
        loadImage(45);
        loadImage(1);
    }

    
    /**
     * Draws the current menu sub-screen, and only while shopOpen is set. It also advances the
     * description marquee (descriptionX) and the arrow blink counter each frame, so it has to be called
     * once per frame.
     */
    private void drawShopScreen(Painter painter, Graphics g) {
        if (shopOpen) {
            g.setColor(0xccccff);
            g.fillRect(0, 0, 176, 208);
            switch (shopScreen) {
                case 0:
                    // Sub-screen 0: the title header, three entry images 48 px apart, and the
                    // cursor image 21 at x 42.
                    Painter.drawHeader(17, 0, 6 * charWidth, lineHeight + 4);
                    // The cursor is drawn beside one of three entries, 48 px apart (y = 56, 104,
                    // 152), following shopMenuCursor.
                    if (shopMenuCursor == 0) {
                        g.drawImage(loadImage(21), 42, 56, 0);
                    } else if (shopMenuCursor == 1) {
                        g.drawImage(loadImage(21), 42, 104, 0);
                    } else  {
                        g.drawImage(loadImage(21), 42, 152, 0);
                    }
                    g.setColor(0xffffff);
                    g.drawImage(loadImage(17), 88, 56, 17);
                    g.drawImage(loadImage(10), 88, 104, 17);
                    g.drawImage(loadImage(19), 88, 152, 17);
                    drawConfirmKey(painter);
                    drawCancelKey(painter);
                    return;
                case 1:
                case 2:
                case 3:
                    // An empty list draws only the background. Key 64 is read here, in the draw
                    // method, to get back to the menu.
                    if (activeBag == null || activeBag.count == 0) {
                        if (BaseCanvas.isKeyPressed(64)) {
                            shopScreen = 0;
                            activeBag.cursor = 0;
                            activeBag.offset = 0;
                        }
                        return;
                    }
                    int totalY;
                    int sel = 0;
                    int count = 0;
                    int underline = 0;
                    Item2[] items = activeBag.items;
                    int start = activeBag.offset;
                    int total = activeBag.count;
                    int selected = activeBag.cursor;
                    int display = activeBag.visibleCount;
                    int i = 0;
                    // Rows are limited both by visibleCount and by the list end, so a short final
                    // page draws fewer rows.
                    while (i < display && start + i < total) {
                        // Rows are 36 px apart, starting at y 40.
                        int y = 40 + 36 * i;
                        int gold = items[start + i].price;
                        if (shopScreen == 2) {
                            gold = items[start + i].price >> 1;
                        }
                        int t = 40 + 36 * i;
                        g.setColor(0xa6a6ff);
                        g.fillRect(40, y + 1, 110, 28);
                        g.setColor(0x7d65da);
                        g.drawRect(40, y + 1, 110, 28);
                        g.setColor(0xccccff);
                        g.drawRect(40 + 1, y + 1 + 1, 110 - 2, 28 - 2);
                        items[start + i].drawIcon(painter, 10, y, 26);
                        // Centres text in the 30 px row: with lineHeight 14 the offset is (30 - 14
                        // + 3) / 4 = 4.
                        t += (30 - lineHeight + 3) / 4;
                        painter.drawBitmapText(loadImage(44), String.valueOf(gold), "0123456789/", 147, t + 4, digitWidth, 7, 24, 0, 0);
                        // Equipped items show their name in dark red.
                        if (items[start + i].equipped) {
                            g.setColor(0x660000);
                        } else {
                            g.setColor(0xffffff);
                        }
                        g.drawString(items[start + i].name, 46, t, 20);
                        if (selected != start + i) {
                        } else {
                            // descriptionX is the x position of the scrolling description and moves 3 px
                            // left per frame. Key handlers set it back to 88, the screen centre,
                            // whenever the selection changes.
                            descriptionX -= 3;
                            // The selected row gets the three-line border and the bottom bar with
                            // its description.
                            drawFrameBorder(g, 10, t - (30 - lineHeight + 3) / 4, 138, 28);
                            g.drawImage(loadImage(32), 88, 208, 33);
                            // Type 4 entries show only their description. Other types first list
                            // their positive hp, power and defence bonuses and the required level.
                            if (items[start + i].type != 4) {
                                StringBuffer sb = new StringBuffer();
                                if (items[start + i].hpBonus > 0) {
                                    sb.append(new StringBuffer().append("血+").append(items[start + i].hpBonus).append(",").toString());
                                }
                                if (items[start + i].powerBonus > 0) {
                                    sb.append(new StringBuffer().append("力+").append(items[start + i].powerBonus).append(",").toString());
                                }
                                if (items[start + i].defenseBonus > 0) {
                                    sb.append(new StringBuffer().append("防+").append(items[start + i].defenseBonus).append(",").toString());
                                }
                                sb.append(new StringBuffer().append(items[start + i].level).append("级可装备,").append(items[start + i].description).toString());
                                g.setColor(0xff9900);
                                g.drawString(sb.toString(), descriptionX, 181, 0);
                                // Once the whole text has passed the left edge, it restarts at the
                                // right edge (x = 176).
                                if (descriptionX + font.stringWidth(sb.toString()) < 0) {
                                    descriptionX = 176;
                                }
                            } else {
                                g.setColor(0xff9900);
                                g.drawString(items[start + i].description, descriptionX, 181, 0);
                                if (descriptionX + font.stringWidth(items[start + i].description) < 0) {
                                    descriptionX = 176;
                                }
                            }
                            sel = i;
                            painter.drawImage(loadImage(29), 59, 157, 0, 0);
                            // The money shown is the hero's current money.
                            painter.drawImage(loadImage(9), 79, 146, 0, 0);
                            painter.drawBitmapText(loadImage(44), String.valueOf(Player2.player.money), "0123456789/", 80 + (gap << 1), 170, digitWidth, 7, 36, 0, 0);
                            g.setColor(0);
                            g.drawString("持有", 10, 160, 0);
                            // The held count comes from the inventory entry with the same id, or 0
                            // when there is none.
                            if ((underline = inventory.indexOf(items[start + i].id)) != -1) {
                                painter.drawBitmapText(loadImage(44), String.valueOf(inventory.items[underline].count), "0123456789/", 10 + (gap * 3) + 2, 170, digitWidth, 7, 36, 0, 0);
                            } else {
                                painter.drawBitmapText(loadImage(44), String.valueOf(0), "0123456789/", 10 + (gap * 3) + 2, 170, digitWidth, 7, 36, 0, 0);
                            }
                        }
                        i++;
                    }
                    if (quantityPickerOpen) {
                        // The popup opens 6 px below the selected row; sel is that row's position
                        // in the window.
                        totalY = 40 + sel * 36 + 6;
                        drawPopupBox(g, 60, totalY, 100, rowHeight * 3 + 4, 0x52524A);
                        g.setColor(0xffffff);
                        g.drawString("合计", 66, totalY + 2, 0);
                        g.drawString("价格", 66, totalY + rowHeight + 8, 0);
                        painter.drawBitmapText(loadImage(44), String.valueOf(tradeQuantity), "0123456789/", 130, totalY + 4, digitWidth, 7, 17, 0, 0);
                        int price = activeBag.getSelected().price * tradeQuantity;
                        // In list 2 the unit price is halved before it is multiplied by the
                        // quantity in tradeQuantity.
                        if (shopScreen == 2) {
                            price = (activeBag.getSelected().price >> 1) * tradeQuantity;
                        }
                        painter.drawBitmapText(loadImage(44), String.valueOf(price), "0123456789/", 130, totalY + rowHeight + 10, digitWidth, 7, 17, 0, 0);
                        painter.drawFrame(0, loadImage(1), 137, totalY + 4, 0, 0, 7, 4);
                        painter.drawFrame(0, loadImage(1), 137, totalY + 5 + 4, 1, 0, 7, 4);
                    }
                    if (shopScreen == 3) {
                        if (recipePromptOpen) {
                            // With lineHeight 14 the popup is 136 by 60 at (20, 60). The title
                            // line is at y 64 and the ingredient lines at 78, 92 and 106.
                            drawPopupBox(g, 20, (208 - ((3 << 1) * lineHeight + 4)) >> 1, 136, (2 << 1) * lineHeight + 4, 0x5F3CBE);
                            g.setColor(0xff9900);
                            Item2 item = activeBag.getSelected();
                            g.drawString(new StringBuffer().append("合成").append(item.name).append("需要").toString(), (176 - ("合成需要".length() + item.name.length()) * charWidth) >> 1, ((208 - ((3 << 1) * lineHeight + 4)) >> 1) + 4, 0);
                            // Each recipe whose name equals the selected item's lists its
                            // ingredients as name, held count and needed count. The third line
                            // appears only for an ingredient other than -1 and 146.
                            for (int r = 0; r < recipes.length; r++) {
                                if (item.name.equals(recipes[r].name)) {
                                    g.setColor(0xffffff);
                                    // Centring counts the name characters at charWidth and the
                                    // count text at asciiWidth.
                                    g.drawString(new StringBuffer().append(itemTypes[recipes[r].ingredient1].name).append(" ").append(inventory.countOf(itemTypes[recipes[r].ingredient1])).append(" /").append(recipes[r].count1).toString(), (176 - new StringBuffer().append(itemTypes[recipes[r].ingredient1].name).append(" ").toString().length() * charWidth - new StringBuffer().append(inventory.countOf(itemTypes[recipes[r].ingredient1])).append(" /").append(recipes[r].count1).toString().length() * asciiWidth) >> 1, ((208 - ((2 << 1) * lineHeight + 4)) >> 1) + 4, 0);
                                    g.drawString(new StringBuffer().append(itemTypes[recipes[r].ingredient2].name).append(" ").append(inventory.countOf(itemTypes[recipes[r].ingredient2])).append(" /").append(recipes[r].count2).toString(), (176 - new StringBuffer().append(itemTypes[recipes[r].ingredient2].name).append(" ").toString().length() * charWidth - new StringBuffer().append(inventory.countOf(itemTypes[recipes[r].ingredient2])).append(" /").append(recipes[r].count2).toString().length() * asciiWidth) >> 1, ((208 - ((1 << 1) * lineHeight + 4)) >> 1) + 4, 0);
                                    if (recipes[r].ingredient3 != -1 && recipes[r].ingredient3 != 146 ) {
                                        g.drawString(new StringBuffer().append(itemTypes[recipes[r].ingredient3].name).append(" ").append(inventory.countOf(itemTypes[recipes[r].ingredient3])).append(" /").append(recipes[r].count3).toString(), (176 - new StringBuffer().append(itemTypes[recipes[r].ingredient3].name).append(" ").toString().length() * charWidth - new StringBuffer().append(inventory.countOf(itemTypes[recipes[r].ingredient3])).append(" /").append(recipes[r].count3).toString().length() * asciiWidth) >> 1, ((208 - 4) >> 1) + 4, 0);
                                    }
                                }
                            }
                        } else if (composeStep) {
                            // Purchase prompt shown when no charm (id 146) is held; the chosen
                            // answer is drawn in red.
                            drawPopupBox(g, 20, (208 - ((3 << 1) * lineHeight + 4)) >> 1, 136, (2 << 1) * lineHeight + 4, 0x5F3CBE);
                            g.setColor(0xff9900);
                            g.drawString("是否购买混天符", (176 - "是否购买混天符".length() * charWidth) >> 1, ((208 - ((3 << 1) * lineHeight + 4)) >> 1) + 4, 0);
                            g.setColor(0xffffff);
                            if (choice == 0) {
                                g.setColor(0xff0000);
                                g.drawString("是", 24, ((208 - ((1 << 1) * lineHeight + 4)) >> 1) + 4, 0);
                                g.setColor(0xffffff);
                                g.drawString("否", 152 - charWidth, ((208 - ((1 << 1) * lineHeight + 4)) >> 1) + 4, 0);
                            } else {
                                g.setColor(0xffffff);
                                g.drawString("是", 24, ((208 - ((1 << 1) * lineHeight + 4)) >> 1) + 4, 0);
                                g.setColor(0xff0000);
                                g.drawString("否", 152 - charWidth, ((208 - ((1 << 1) * lineHeight + 4)) >> 1) + 4, 0);
                            }
                        } else if (useCharmPromptOpen) {
                            drawPopupBox(g, 20, (208 - ((3 << 1) * lineHeight + 4)) >> 1, 136, (2 << 1) * lineHeight + 4, 0x5F3CBE);
                            g.setColor(0xff9900);
                            g.drawString("是否使用混天符", (176 - "是否使用混天符".length() * charWidth) >> 1, ((208 - ((3 << 1) * lineHeight + 4)) >> 1) + 4, 0);
                            g.setColor(0xffffff);
                            if (choice == 0) {
                                g.setColor(0xff0000);
                                g.drawString("是", 24, ((208 - ((1 << 1) * lineHeight + 4)) >> 1) + 4, 0);
                                g.setColor(0xffffff);
                                g.drawString("否", 152 - charWidth, ((208 - ((1 << 1) * lineHeight + 4)) >> 1) + 4, 0);
                            } else {
                                g.setColor(0xffffff);
                                g.drawString("是", 24, ((208 - ((1 << 1) * lineHeight + 4)) >> 1) + 4, 0);
                                g.setColor(0xff0000);
                                g.drawString("否", 152 - charWidth, ((208 - ((1 << 1) * lineHeight + 4)) >> 1) + 4, 0);
                            }
                        }
                    }
                    if (shopScreen == 3) {
                        // On the compose list the bottom arrows step 5 px inwards and back; the
                        // counter runs 0 to 20, and each half shows one position.
                        if (++blinkTick > 20) {
                            blinkTick = 0;
                        }
                        if ((blinkTick % 20) < (20 >> 1)) {
                            painter.drawImage(loadImage(40), 0, 180, 3, 6);
                            painter.drawImage(loadImage(40), 176, 180, 0, 10);
                        } else {
                            painter.drawImage(loadImage(40), 5, 180, 3, 6);
                            painter.drawImage(loadImage(40), 171, 180, 0, 10);
                        }
                    }
                    drawConfirmKey(painter);
                    drawCancelKey(painter);
                    // The bar is 36 * rows - 10 px tall, which is 98 px for three rows.
                    if (total > display) {
                        drawScrollBar(g, 163, 40, 5, 36 * display - 10, start, display, total);
                    }
                    return;
                default:
                    return;
            }
        }
    }
	
    /**
     * Handles keys for the current sub-screen. Nothing is handled while a message shows. Key 4
     * moves up or increases and key 8 moves down or decreases; key 48 confirms and key 64 goes
     * back.
     */
    private void handleShopScreenInput() {
        if (!messageVisible) {
            switch (shopScreen) {
                case 0:
                    // shopMenuCursor picks the sub-screen to enter. Lists 2 and 3 reset their view to the
                    // top. descriptionX = 88 restarts the marquee at the centre.
                    if (BaseCanvas.isKeyPressed(48)) {
                        if (shopMenuCursor == 0) {
                            shopScreen = 1;
                            activeBag = shopStock;
                        } else if (shopMenuCursor == 1) {
                            shopScreen = 2;
                            activeBag = inventory;
                            activeBag.setup(0, 3, 40);
                        } else  {
                            shopScreen = 3;
                            activeBag = composeBag.createList();
                            activeBag.setup(0, 3, 40);
                        }
                        descriptionX = 88;
                    } else if (BaseCanvas.isKeyPressed(4)) {
                        if (shopMenuCursor > 0) {
                            shopMenuCursor--;
                        }
                    } else if (BaseCanvas.isKeyPressed(8)) {
                        // three menu entries: 0, 1, 2
                        if (shopMenuCursor < 2) {
                            shopMenuCursor++;
                        }
                    } else if (BaseCanvas.isKeyPressed(64)) {
                        // Leaves the menu screen. The next state depends on shopOpenedFromMenu.
                        closeShop();
                        if (shopOpenedFromMenu) {
                            backToMainMenu();
                        } else {
                            changeState(10, 0, null);
                        }
                    }
                    return;
                case 1:
                case 2:
                    // While quantityPickerOpen is false, keys scroll the list. Pressing confirm opens the
                    // quantity picker with the quantity (tradeQuantity) starting at 1.
                    if (!quantityPickerOpen) {
                        // When scroll returns true, the key moved the list and the description
                        // restarts at the centre.
                        if (activeBag.scroll()) {
                            descriptionX = 88;
                        } else if (BaseCanvas.isKeyPressed(48) && activeBag.count > 0) {
                            keyHoldTicks = 0;
                            tradeQuantity = 1;
                            quantityPickerOpen = true;
                        } else if (BaseCanvas.isKeyPressed(64)) {
                            shopScreen = 0;
                            activeBag.cursor = 0;
                            activeBag.offset = 0;
                        }
                    } else if (BaseCanvas.isKeyPressed(4)) {
                        // The quantity is capped at 99 when shopMenuCursor is 0, and otherwise at the
                        // number of the selected item held. It never goes below 1.
                        if (shopMenuCursor == 0) {
                            if (tradeQuantity < 99) {
                                tradeQuantity++;
                            }
                        } else if (tradeQuantity < activeBag.getSelected().count) {
                            tradeQuantity++;
                        }
                    } else if (BaseCanvas.isKeyPressed(8)) {
                        if (tradeQuantity > 1) {
                            tradeQuantity--;
                        }
                    } else if (BaseCanvas.isKeyDown(4)) {
                        // Holding key 4 or 8 repeats the change on every frame once it has been
                        // held more than 10 frames. isKeyReleased(12) resets the count.
                        keyHoldTicks++;
                        if (keyHoldTicks > 10) {
                            if (shopMenuCursor == 0) {
                                if (tradeQuantity < 99) {
                                    tradeQuantity++;
                                }
                            } else if (tradeQuantity < activeBag.getSelected().count) {
                                tradeQuantity++;
                            }
                        }
                    } else if (BaseCanvas.isKeyDown(8)) {
                        keyHoldTicks++;
                        if (keyHoldTicks > 10) {
                            if (tradeQuantity > 1) {
                                tradeQuantity--;
                            }
                        }
                    } else if (BaseCanvas.isKeyReleased(12)) {
                        keyHoldTicks = 0;
                    } else if (BaseCanvas.isKeyPressed(48)) {
                        // When shopMenuCursor is not 0, the unit price is halved before multiplying, as the
                        // list and the popup show it. For a price of 5 and 3 units, that is 2 * 3.
                        int cost = activeBag.getSelected().price * tradeQuantity;
                        if (shopMenuCursor != 0) {
                            cost = (activeBag.getSelected().price >> 1) * tradeQuantity;
                        }
                        // Buying needs the full cost in money. Otherwise a closable message
                        // appears and the picker stays open.
                        if (shopMenuCursor == 0) {
                            if (Player2.player.money >= cost) {
                                quantityPickerOpen = false;
                                Player2.player.money -= cost;
                                for (int i = 0; i < tradeQuantity; i++) {
                                    inventory.add(activeBag.getSelected().copy());
                                }
                                inventory.remove(inventory.find(146));
                            } else {
                                showMessage("金钱不足", true, false);
                            }
                        } else {
                            quantityPickerOpen = false;
                            // Selling always succeeds, and money rises by the half-price cost. If
                            // the item is equipped and every held copy is sold, its slot is
                            // emptied and stats are recomputed before removal.
                            Player2.player.money += cost;
                            if (activeBag.getSelected().equipped && activeBag.getSelected().count <= tradeQuantity) {
                                equipSlots.set(new Item2(), equipSlots.indexOf(activeBag.getSelected().id));
                                Player2.player.refreshStats(Player2.player.level);
                            }
                            for (int i = 0; i < tradeQuantity; i++) {
                                // Each pass removes one of the selected entry; activeBag then
                                // points at the inventory itself.
                                inventory.remove(activeBag.getSelected());
                                activeBag = inventory;
                            }
                        }
                    } else if (BaseCanvas.isKeyPressed(64)) {
                        quantityPickerOpen = false;
                    }
                    return;
                case 3:
                    // Compose mode is a small state machine. At most one of recipePromptOpen,
                    // composeStep, useCharmPromptOpen and composePending is set at a time, and the branch
                    // conditions rely on that. With none of them set, the list is browsed.
                    if (!recipePromptOpen && !composeStep && !useCharmPromptOpen && !composePending) {
                        if (activeBag.scroll()) {
                            descriptionX = 88;
                        } else if (BaseCanvas.isKeyPressed(48) && activeBag.count > 0) {
                            recipePromptOpen = true;
                        } else if (BaseCanvas.isKeyPressed(64)) {
                            shopScreen = 0;
                        }
                    } else if (recipePromptOpen && !composeStep && !useCharmPromptOpen && !composePending) {
                        // Keys 513 and 1026 set the answer to 0 or 1.
                        if (BaseCanvas.isKeyPressed(513)) {
                            if (choice > 0) {
                                choice = 0;
                            }
                        } else if (BaseCanvas.isKeyPressed(1026)) {
                            if (choice <= 0) {
                                choice = 1;
                            }
                        }
                        if (BaseCanvas.isKeyPressed(48)) {
                            // Confirming the recipe with choice 0 moves on to the useCharmPromptOpen
                            // prompt. Any other answer closes it.
                            if (choice == 0) {
                                recipePromptOpen = false;
                                useCharmPromptOpen = true;
                            } else {
                                recipePromptOpen = false;
                            }
                        } else if (BaseCanvas.isKeyPressed(64)) {
                            recipePromptOpen = false;
                        }
                    } else if (!recipePromptOpen && composeStep && !useCharmPromptOpen && !composePending) {
                        if (BaseCanvas.isKeyPressed(513)) {
                            if (choice > 0) {
                                choice = 0;
                            }
                        } else if (BaseCanvas.isKeyPressed(1026)) {
                            if (choice <= 0) {
                                choice = 1;
                            }
                        }
                        if (BaseCanvas.isKeyPressed(48)) {
                            if (choice == 0) {
                                // choice 0 here shows the dialog and runs the menu action. The
                                // other answer, or back, returns to the useCharmPromptOpen prompt.
                                dialog.show(this, 1, 1, "", "害怕贵重的材料合成失败？一次购买3个混天符就再送你2个，5次合成必定成功，发送1条短信，2元/条，不含通信费。");
                                handleMenuAction();
                            } else {
                                useCharmPromptOpen = true;
                                composeStep = false;
                            }
                        } else if (BaseCanvas.isKeyPressed(64)) {
                            useCharmPromptOpen = true;
                            composeStep = false;
                        }
                    } else if (!recipePromptOpen && !composeStep && useCharmPromptOpen && !composePending) {
                        if (BaseCanvas.isKeyPressed(513)) {
                            if (choice > 0) {
                                choice = 0;
                            }
                        } else if (BaseCanvas.isKeyPressed(1026)) {
                            if (choice <= 0) {
                                choice = 1;
                            }
                        }
                        if (BaseCanvas.isKeyPressed(48)) {
                            if (choice == 0) {
                                // With choice 0, the purchase prompt (composeStep) appears when
                                // the inventory holds no id 146. Otherwise the flow goes on to
                                // compose with useCharm set. Declining or going back composes
                                // with useCharm cleared.
                                if (inventory.indexOf(146) == -1) {
                                    composeStep = true;
                                    useCharmPromptOpen = false;
                                } else {
                                    useCharm = true;
                                    composePending = true;
                                    useCharmPromptOpen = false;
                                }
                            } else {
                                useCharm = false;
                                useCharmPromptOpen = false;
                                composePending = true;
                            }
                        } else if (BaseCanvas.isKeyPressed(64)) {
                            useCharm = false;
                            useCharmPromptOpen = false;
                            composePending = true;
                        }
                    } else if (composePending) {
                        // Composing runs on the input pass after composePending is set. The
                        // compose list is rebuilt afterwards because counts changed.
                        tryCompose(activeBag.getSelected());
                        activeBag = composeBag.createList();
                        activeBag.setup(0, 3, 40);
                        composePending = false;
                    }
                    return;
            }
        }
    }
    
    /**
     * Leaves the menu screen. activeBag is cleared, so drawShopScreen and input must not use it until
     * a sub-screen sets it again. The quantity resets to 1.
     */
    public static void closeShop() {
        inGame = true;
        shopOpen = false;
        activeBag = null;
        tradeQuantity = 1;
        // Only image 1 is released here; images 44 and 45 stay cached.
        releaseImageAt(1);
    }
    
    /**
     * Opens the offer screen with no prompt armed and zeroes slots. The cursor and window were set
     * by openSkillShop.
     */
    private void onEnterSkillShop() {
        buyConfirmOpen = false;
        inGame = false;
        shopOpen = true;
        skillShopScreen = 0;
        for (int i = 0; i < slots.length; i++) {
            slots[i] = 0;
        }
        loadImage(44);
        loadImage(45);
    }
    
    /**
     * Leaves the offer screen and drops the offer list, so skillOffers is null until it is rebuilt.
     */
    private static void clearOffers() {
        skillOffers = null;
        inGame = true;
        shopOpen = false;
    }

    /** A skill teacher opens its offers: the cursor and the offset start at the top (enter 36 keeps them). */
    public final void openSkillShop(Item[] offers) {
        skillOffers = offers;
        selectedIndex = 0;
        scrollOffset = 0;
        nameScrollX = 88;
        changeState(36, 5, null);
    }
    
    /**
     * Offer screen. A purchase needs two presses of key 48: the first arms buyConfirmOpen and the
     * second buys. Moving the selection disarms it.
     */
    private void handleSkillShopInput() {
        switch (skillShopScreen) {
            case 0:
                if (shopOpen) {
                    if (BaseCanvas.isKeyPressed(4)) {
                        if (selectedIndex > 0) {
                            buyConfirmOpen = false;
                            selectedIndex--;
                            // The three-row window follows the cursor: moving above the first row
                            // scrolls up by one, and moving below the third scrolls down by one.
                            if (selectedIndex < scrollOffset) {
                                scrollOffset--;
                            }
                        }
                        nameScrollX = 88;
                    } else if (BaseCanvas.isKeyPressed(8)) {
                        if (selectedIndex < skillOffers.length - 1) {
                            buyConfirmOpen = false;
                            selectedIndex++;
                            if (selectedIndex > scrollOffset + 3 - 1) {
                                scrollOffset++;
                            }
                        }
                        nameScrollX = 88;
                    } else if (BaseCanvas.isKeyPressed(64)) {
                        // Flags 2 leave the offer screen, clearing skillOffers, and return to the
                        // level without its enter step.
                        changeState(10, 2, null);
                    } else if (BaseCanvas.isKeyPressed(48)) {
                        if (!buyConfirmOpen) {
                            buyConfirmOpen = true;
                            return;
                        } else if (buyConfirmOpen) {
                            // Nothing happens while learnedSkills is full, and that includes upgrades
                            // of skills already owned.
                            if (learnedSkills != null && !learnedSkills.isFull() && skillOffers != null) {
                                Item sel = skillOffers[selectedIndex];
                                int flag = 0;
                                // An owned skill with the same id is upgraded instead of bought
                                // again.
                                for (int i = 0; i < learnedSkills.size; i++) {
                                    if (((Item)learnedSkills.get(i)).id == sel.id) {
                                        sel = (Item)learnedSkills.get(i);
                                        flag = 1;
                                    }
                                }
                                if (flag != 0) {
                                    if (Player2.player.money >= 0) {
                                        // An upgrade costs the owned skill's price and stops at
                                        // level 9.
                                        if (Player2.player.money >= sel.price && sel.level < 9) {
                                            Player2.player.money -= sel.price;
                                            sel.upgrade();
                                        }
                                    }
                                } else {
                                    if (Player2.player.money >= 0) {
                                        if (Player2.player.money >= sel.price) {
                                            Player2.player.money -= sel.price;
                                            // The offer object itself joins learnedSkills, so
                                            // later reads of this offer find the owned copy.
                                            learnedSkills.add(sel);
                                        }
                                    }
                                }
                                buyConfirmOpen = false;
                            }
                        }
                    }
                }
                return;
        }
    }
	


    /**
     * Draws the offer screen: three column headers, up to three offer rows 40 px apart from y 50,
     * the scrolling name and blinking cursor of the selection, the money total and, when armed,
     * the buy prompt.
     */
    private void drawSkillShop(final Painter painter, final Graphics graphics) {
        graphics.setColor(13421823);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(loadImage(30), 88, 10, 17);
        if (frameTick++ > 4) {
            frameTick = 0;
        }
        switch (skillShopScreen) {
            case 0: {
                for (int i = 0; i < 3; ++i) {
                    painter.drawFrame(i, loadImage(25), 10 + i * 59, 30, 0, 0, 37, 19);
                }
                int length = skillOffers.length;
                int index;
                for (int row = 0; row < 3 && (index = scrollOffset + row) < length; ++row) {
                    Item item = skillOffers[index];
                    int top;
                    // With lineHeight 14, the text sits (40 - 14 + 3) / 4 = 7 px below the row
                    // top.
                    int textTop = (top = 50 + row * 40) + (40 - lineHeight + 3) / 4;
                    item.drawIcon(painter, 12, top + 1);
                    // an owned copy replaces the shop entry and shows its current level
                    for (int k = 0; k < learnedSkills.size; ++k) {
                        if (item.id == ((Item) learnedSkills.get(k)).id) {
                            item = (Item) learnedSkills.get(k);
                            painter.drawFrame(item.level - 1, loadImage(33), 70, top + 1, 0, 0, 26, 26);
                        }
                    }
                    // The value is centred in a 54 px column at x 123 by its digit count; three 7
                    // px digits start at 123 + 16.
                    painter.drawBitmapText(loadImage(44), String.valueOf(item.value), "0123456789/",
                            123 + (54 - String.valueOf(item.value).length() * digitWidth) / 2, textTop + 6, digitWidth, 7, 0, 0, 0);
                    if (selectedIndex == index && shopOpen) {
                        // scrolling name of the selected entry
                        nameScrollX -= 3;
                        if (nameScrollX + font.stringWidth(item.name) < 0) {
                            nameScrollX = 176;
                        }
                        graphics.drawImage(loadImage(32), 88, 208, 33);
                        graphics.setColor(16750848);
                        graphics.drawString(item.name, nameScrollX, 181, 0);
                        if (frameTick % 4 < 2) {
                            graphics.drawImage(loadImage(36), 10, top + 1, 0);
                        } else {
                            graphics.drawImage(loadImage(37), 10, top + 1, 0);
                        }
                    }
                    // The prompt is drawn inside the row loop, once per visible row, with the same
                    // text each time.
                    if (buyConfirmOpen) {
                        drawPopupBox(graphics, 30, 208 - (2 * lineHeight + 4) >> 1, 116, 2 * lineHeight + 4, 6241470);
                        graphics.setColor(16750848);
                        // selectedIndex must index skillOffers. An owned copy in learnedSkills replaces the
                        // shop entry, as in the row loop.
                        Item selected = skillOffers[selectedIndex];
                        for (int k = 0; k < learnedSkills.size; ++k) {
                            if (selected.id == ((Item) learnedSkills.get(k)).id) {
                                selected = (Item) learnedSkills.get(k);
                            }
                        }
                        // Not owned: ask to buy, or report too little money. Owned: show the
                        // upgrade cost, the cap at level 9, or too little money.
                        if (learnedSkills.indexOf(selected) == -1) {
                            if (selected.level < 9 && Player2.player.money >= selected.price) {
                                graphics.setColor(16750848);
                                graphics.drawString("是否购买", 176 - "是否升级".length() * charWidth >> 1, (208 - (2 * lineHeight + 4) >> 1) + 4, 0);
                            } else if (Player2.player.money < selected.price) {
                                graphics.setColor(16711680);
                                graphics.drawString("现金不够！", 176 - "现金不够！".length() * charWidth >> 1, (208 - (2 * lineHeight + 4) >> 1) + 4, 0);
                            }
                        } else if (selected.level < 9 && Player2.player.money >= selected.price) {
                            graphics.setColor(16750848);
                            graphics.drawString("是否升级", 176 - "是否升级".length() * charWidth >> 1, (208 - (2 * lineHeight + 4) >> 1) + 4, 0);
                            graphics.setColor(16777215);
                            graphics.drawString("花费" + selected.price, 176 - "花费".length() * charWidth - new StringBuffer().append("").append(selected.price).toString().length() * asciiWidth >> 1, (208 - (2 * lineHeight + 4) >> 1) + 4 + lineHeight, 0);
                        } else if (selected.level >= 9) {
                            graphics.setColor(16711680);
                            graphics.drawString("已经是最高级", 176 - "已经是最高级".length() * charWidth >> 1, (208 - (2 * lineHeight + 4) >> 1) + 4, 0);
                            graphics.drawString("无法升级", 176 - "无法升级".length() * charWidth >> 1, (208 - (2 * lineHeight + 4) >> 1) + 4 + lineHeight, 0);
                        } else if (Player2.player.money < selected.price) {
                            graphics.setColor(16711680);
                            graphics.drawString("现金不够！", 176 - "现金不够！".length() * charWidth >> 1, (208 - (2 * lineHeight + 4) >> 1) + 4, 0);
                        }
                    }
                }
                // The scroll bar appears only with more than three offers.
                if (length > 3) {
                    drawScrollBar(graphics, 159, 50, 5, 106, scrollOffset, 3, length);
                }
                painter.drawImage(loadImage(29), 59, 11, 0, 0);
                painter.drawImage(loadImage(9), 79, 0, 0, 0);
                painter.drawBitmapText(loadImage(44), String.valueOf(Player2.player.money), "0123456789/", 80 + (gap << 1), 24, digitWidth, 7, 36, 0, 0);
                drawConfirmKey(painter);
                drawCancelKey(painter);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Opens a message box. A closable one replaces the state screen and waits for key 112 unless
     * it also auto-hides; a non-closable one is drawn over the screen. With messageAutoHide it
     * disappears after 31 timer ticks.
     */
    public final void showMessage(final String message, final boolean messageClosable,
                                  final boolean messageAutoHide) {
        this.messageClosable = messageClosable;
        this.messageVisible = true;
        this.message = message;
        this.messageTimer = 0;
        this.messageAutoHide = messageAutoHide;
        // The subtraction binds before the shift, so x is (176 - box width) / 2.
        this.messageX = 176 - (font.stringWidth(this.message) + 4) >> 1;
        if (this.currentState == 10) {
            this.messageY = 69;
            return;
        }
        this.messageY = 208 - (lineHeight + 4) >> 1;
    }

    private void clearMessage() {
        this.message = null;
    }

    private void hideMessage() {
        this.messageVisible = false;
        this.clearMessage();
    }

    /**
     * Counts ticks only for auto-hiding messages; the 31st tick hides the message.
     */
    private void updateMessageTimer() {
        if (this.messageAutoHide) {
            ++this.messageTimer;
            if (this.messageTimer > 30) {
                this.hideMessage();
            }
        }
    }

    /**
     * A message that auto-hides ignores key 112 and waits for its timer.
     */
    private void handleMessageInput() {
        if (this.messageClosable && !this.messageAutoHide && BaseCanvas.isKeyPressed(112)) {
            this.hideMessage();
            BaseCanvas.clearKeys();
        }
    }

    /**
     * The box is sized to the text plus 2 px of padding on each side, with a white border.
     * Closable messages also show two key labels.
     */
    private void drawMessage(final Painter painter, final Graphics graphics) {
        if (!this.messageVisible) {
            return;
        }
        int boxW = font.stringWidth(this.message) + 4;
        int boxH = lineHeight + 4;
        graphics.setColor(1118992);
        graphics.fillRect(this.messageX, this.messageY, boxW, boxH);
        graphics.setColor(16777215);
        graphics.drawRect(this.messageX, this.messageY, boxW, boxH);
        graphics.setColor(16777215);
        graphics.drawString(this.message, this.messageX + 2, this.messageY + 2, 0);
        if (this.messageClosable) {
            drawConfirmKey(painter);
            drawCloseKey(painter);
        }
    }

    /**
     * Enter step of state 20: marks the menu open and puts the cursor and the frame counter at 0.
     */
    private static void openMainMenu() {
        mainMenuOpen = true;
        mainMenuCursor = 0;
        frameTick = 0;
    }

    /**
     * Flags 4 enter the main menu without leaving the current screen; the shop uses this when it
     * was opened from the menu.
     */
    private void backToMainMenu() {
        shopOpenedFromMenu = false;
        characterTab = 0;
        changeState(20, 4, null);
    }

    /**
     * Flags 2 leave the menu, releasing its images, and return to state 10 without onEnterLevel,
     * so the level resumes where it was.
     */
    private void closeMainMenu() {
        mainMenuOpen = false;
        changeState(10, 2, null);
    }

    private void drawMainMenu(final Painter painter, final Graphics graphics) {
        graphics.setColor(13421823);
        graphics.fillRect(0, 0, 176, 208);
        for (int i = 0; i < menuItems.length; ++i) {
            // Image 8 holds all entry labels stacked. Entry i is the strip 23i px down and 23 px
            // tall, drawn at y 35 + 23i; the cursor image goes 5 px lower, at x 32.
            painter.drawRegion(loadImage(8), 0, i * 115 / menuItems.length, 71, 115 / menuItems.length, 0, 52, 25 + i * (115 / menuItems.length) + 10, 0);
            if (i == mainMenuCursor) {
                painter.drawImage(loadImage(21), 32, 25 + i * (115 / menuItems.length) + 15, 0, 0);
            }
        }
        drawConfirmKey(painter);
        drawCancelKey(painter);
    }

    private void handleMainMenuInput() {
        if (BaseCanvas.isKeyPressed(4)) {
            if (mainMenuCursor > 0) {
                --mainMenuCursor;
            }
        } else if (BaseCanvas.isKeyPressed(8)) {
            if (mainMenuCursor + 1 < menuItems.length) {
                ++mainMenuCursor;
            }
        } else if (BaseCanvas.isKeyPressed(48)) {
            // Entries: 0 back to the level, 1 back to the title, 2 the character screens, 3 the
            // mini-map, 4 music with args returning to 20.
            switch (mainMenuCursor) {
                case 0: {
                    closeMainMenu();
                    break;
                }
                case 1: {
                    closeMainMenu();
                    // closeMainMenu has already queued a change to 10, and the change below
                    // replaces it before it completes. The level is never left through leaveState
                    // here, so unloadGameAssets frees it directly.
                    unloadGameAssets();
                    changeState(4, 15, null);
                    break;
                }
                case 2: {
                    openEquipScreen();
                    break;
                }
                case 3: {
                    openMiniMap();
                    break;
                }
                case 4: {
                    changeState(7, 4, new Integer[]{new Integer(20)});
                    break;
                }
                case 5: {
                    // shopOpenedFromMenu is set before openShopWith, and backToMainMenu clears it again.
                    shopOpenedFromMenu = true;
                    openShopWith(inventory);
                    break;
                }
            }
        } else if (BaseCanvas.isKeyPressed(64)) {
            closeMainMenu();
        }
    }

    private void onEnterCharacterMenu() {
        characterTab = 0;
        loadImage(52);
        loadImage(44);
        loadImage(45);
        loadImage(22);
        preloadImages(emptyIds);
    }

    private void goToMainMenu() {
        changeState(20, 4, null);
    }

    /**
     * Clears every slot the character screens may have loaded; clearing a slot twice does no harm.
     */
    private void releaseCharacterMenuImages() {
        releaseImageAt(52);
        releaseImageAt(44);
        releaseImageAt(45);
        releaseImageAt(22);
        releaseImageAt(22);
        unloadImages(emptyIds);
        releaseImageAt(16);
        releaseImageAt(15);
        releaseImageAt(11);
        releaseImageAt(39);
        releaseImageAt(9);
        releaseImageAt(16);
        releaseImageAt(15);
        releaseImageAt(11);
        releaseImageAt(39);
        releaseImageAt(9);
        releaseImageAt(14);
        releaseImageAt(20);
        releaseImageAt(38);
        releaseImageAt(5);
        releaseImageAt(52);
    }

    /**
     * Tab 0 is equipment (state 22), 1 the skill list (28), 2 items (30) and 3 quick slots (31).
     * Only the equipment tab uses flags 6; the others use flags 4 and skip the leave step of the
     * screen being left.
     */
    private void switchCharacterTab(final int characterTab) {
        switch (characterTab) {
            case 0: {
                this.openEquipScreen();
                break;
            }
            case 1: {
                this.openSkillList();
                break;
            }
            case 2: {
                this.openItemsTab();
                break;
            }
            case 3: {
                this.openQuickSlots();
                break;
            }
        }
    }

    /**
     * Three slot rows, each with its frame, label frame i of image 39 and an end cap.
     */
    private void drawCharacterMenu(final Painter painter, final Graphics graphics) {
        drawCharacterTabs(painter, graphics);
        for (int i = 0; i < slotPositions.length; ++i) {
            painter.drawImage(loadImage(11), slotPositions[i][0], slotPositions[i][1], 0, 0);
            painter.drawFrame(i, loadImage(39), 122, slotPositions[i][1] + 2, 0, 0, 23, 69 / slotPositions.length);
            painter.drawImage(loadImage(9), 147, slotPositions[i][1], 0, 0);
        }
        drawCancelKey(painter);
    }

    /**
     * Keys 1 and 2 move between tabs within 0 to 3; key 64 enters the main menu again.
     */
    private void handleCharacterMenuInput() {
        if (BaseCanvas.isKeyPressed(1)) {
            if (characterTab > 0) {
                --characterTab;
                switchCharacterTab(characterTab);
            }
        } else if (BaseCanvas.isKeyPressed(2)) {
            if (characterTab + 1 < characterTabNames.length) {
                ++characterTab;
                switchCharacterTab(characterTab);
            }
        } else if (BaseCanvas.isKeyPressed(64)) {
            goToMainMenu();
        }
    }

    private void onEnterEquipScreen() {
        // The slot flags are cleared here because drawEquipScreen only sets them.
        this.hasSlot1 = false;
        this.hasSlot0 = false;
        this.hasSlot2 = false;
        characterTab = 0;
        // setup(0, 3, 36) and active = true prepare the slot cursor that equipSlots.scroll moves.
        equipSlots.setup(0, 3, 36);
        equipSlots.active = true;
        confirmOpen = false;
    }

    /**
     * Flags 6 leave the current screen, releasing its images, and enter the equipment screen
     * without a bar.
     */
    private void openEquipScreen() {
        changeState(22, 6, null);
    }

    private void leaveEquipScreen() {
        changeState(20, 2, null);
    }

    /**
     * Draws the three slots, the hero's level, attack, hp, defence, mp and agility, the equipped
     * item names and the blinking cursor at equipSlots.cursor.
     */
    private void drawEquipScreen(final Painter painter, final Graphics graphics) {
        if (frameTick++ > 4) {
            frameTick = 0;
        }
        fillScreen(graphics, 0);
        drawCharacterTabs(painter, graphics);
        for (int i = 0; i < slotPositions.length; ++i) {
            painter.drawImage(loadImage(11), slotPositions[i][0], slotPositions[i][1], 0, 0);
            painter.drawFrame(i, loadImage(39), slotPositions[i][0] + 32 + 2, slotPositions[i][1] + 2, 0, 0, 23, 69 / slotPositions.length);
            painter.drawImage(loadImage(9), slotPositions[i][0] + 32 + 4 + 23, slotPositions[i][1], 0, 0);
        }
        // Labels come from image 52, whose glyphs follow the 17-character string; each label
        // character is drawn from its position in that string.
        painter.drawBitmapText(loadImage(52), "等级", "力防灵体躲闪暴击护武经验气血等级金", 15, 140, glyphWidth, 11, 20, 0, 0);
        graphics.setColor(7027339);
        painter.drawBitmapText(loadImage(44), String.valueOf(Player2.player.level), "0123456789/", 20 + glyphWidth * 2, 142, digitWidth, 7, 20, 0, 0);
        painter.drawBitmapText(loadImage(52), "力", "力防灵体躲闪暴击护武经验气血等级金", 20, 153, glyphWidth, 11, 20, 0, 0);
        painter.drawBitmapText(loadImage(44), String.valueOf(Player2.player.attack), "0123456789/", 20 + glyphWidth + 2, 155, digitWidth, 7, 20, 0, 0);
        painter.drawBitmapText(loadImage(52), "血", "力防灵体躲闪暴击护武经验气血等级金", 70, 153, glyphWidth, 11, 20, 0, 0);
        painter.drawBitmapText(loadImage(44), String.valueOf(Player2.player.hp), "0123456789/", 70 + glyphWidth + 2, 155, digitWidth, 7, 20, 0, 0);
        painter.drawBitmapText(loadImage(52), "防", "力防灵体躲闪暴击护武经验气血等级金", 120, 153, glyphWidth, 11, 20, 0, 0);
        painter.drawBitmapText(loadImage(44), String.valueOf(Player2.player.defense), "0123456789/", 120 + glyphWidth + 2, 155, digitWidth, 7, 20, 0, 0);
        painter.drawBitmapText(loadImage(52), "气", "力防灵体躲闪暴击护武经验气血等级金", 40, 176, glyphWidth, 11, 20, 0, 0);
        painter.drawBitmapText(loadImage(44), String.valueOf(Player2.player.mp), "0123456789/", 40 + glyphWidth + 2, 178, digitWidth, 7, 20, 0, 0);
        painter.drawBitmapText(loadImage(52), "体", "力防灵体躲闪暴击护武经验气血等级金", 100, 176, glyphWidth, 11, 20, 0, 0);
        painter.drawBitmapText(loadImage(44), String.valueOf(Player2.player.agility), "0123456789/", 100 + glyphWidth + 2, 178, digitWidth, 7, 20, 0, 0);
        final Item2[] bagItems = equipSlots.items;
        final int count = equipSlots.count;
        final int slot = equipSlots.cursor;
        for (int j = 0; j < count; ++j) {
            graphics.setColor(16777215);
            if (bagItems[j].equipped) {
                // Type 2 items go in slot 2, type 0 in slot 0 and type 1 in slot 1, matching the
                // lists opened from those slots.
                if (bagItems[j].type == 2) {
                    painter.drawFrame(bagItems[j].frame, loadImage(20), slotPositions[2][0] + 3, slotPositions[2][1] + 3, 0, 0, 26, 26);
                    graphics.drawString(bagItems[j].name, slotPositions[0][0] + 32 + 4 + 23 + 10, slotPositions[2][1] + 3 + 1, 0);
                    this.hasSlot2 = true;
                } else if (bagItems[j].type == 0) {
                    painter.drawFrame(bagItems[j].frame, loadImage(14), slotPositions[0][0] + 3, slotPositions[0][1] + 3, 0, 0, 26, 26);
                    graphics.drawString(bagItems[j].name, slotPositions[0][0] + 32 + 4 + 23 + 10, slotPositions[0][1] + 3 + 1, 0);
                    this.hasSlot0 = true;
                } else if (bagItems[j].type == 1) {
                    painter.drawFrame(bagItems[j].frame, loadImage(38), slotPositions[1][0] + 3, slotPositions[1][1] + 3, 0, 0, 26, 26);
                    graphics.drawString(bagItems[j].name, slotPositions[0][0] + 32 + 4 + 23 + 10, slotPositions[1][1] + 3 + 1, 0);
                    this.hasSlot1 = true;
                }
            }
        }
        if (slot == 0) {
            if (frameTick % 4 < 2) {
                graphics.drawImage(loadImage(36), slotPositions[0][0] + 1, slotPositions[0][1] + 1, 0);
            } else {
                graphics.drawImage(loadImage(37), slotPositions[0][0] + 1, slotPositions[0][1] + 1, 0);
            }
        } else if (slot == 1) {
            if (frameTick % 4 < 2) {
                graphics.drawImage(loadImage(36), slotPositions[1][0] + 1, slotPositions[1][1] + 1, 0);
            } else {
                graphics.drawImage(loadImage(37), slotPositions[1][0] + 1, slotPositions[1][1] + 1, 0);
            }
        } else if (slot == 2) {
            if (frameTick % 4 < 2) {
                graphics.drawImage(loadImage(36), slotPositions[2][0] + 1, slotPositions[2][1] + 1, 0);
            } else {
                graphics.drawImage(loadImage(37), slotPositions[2][0] + 1, slotPositions[2][1] + 1, 0);
            }
        }
        // The hasSlot flags are only ever set here, never cleared. onEnterEquipScreen is what lets
        // "无" reappear after an item is unequipped.
        if (!this.hasSlot2) {
            graphics.drawString("无", slotPositions[0][0] + 32 + 4 + 23 + 16, slotPositions[2][1] + 3 + 1, 0);
        }
        if (!this.hasSlot0) {
            graphics.drawString("无", slotPositions[0][0] + 32 + 4 + 23 + 16, slotPositions[0][1] + 3 + 1, 0);
        }
        if (!this.hasSlot1) {
            graphics.drawString("无", slotPositions[0][0] + 32 + 4 + 23 + 16, slotPositions[1][1] + 3 + 1, 0);
        }
        drawConfirmKey(painter);
        drawCancelKey(painter);
    }

    private void handleEquipInput() {
        // Confirm and back count only in a frame without an up/down step; moving between sub-screens always does.
        if (!equipSlots.scroll()) {
            if (BaseCanvas.isKeyPressed(48)) {
                // Slot 0 opens the list of bag 0, slot 1 bag 1 and slot 2 bag 2.
                switch (equipSlots.cursor) {
                    case 0: {
                        openWeaponList();
                        break;
                    }
                    case 1: {
                        openArmourList();
                        break;
                    }
                    case 2: {
                        openCharmList();
                        break;
                    }
                }
                // Keys are cleared so the confirm does not also reach the list just opened.
                BaseCanvas.clearKeys();
            } else if (BaseCanvas.isKeyPressed(64)) {
                equipSlots.active = false;
                equipSlots.cursor = 0;
                leaveEquipScreen();
            }
        }
        if (BaseCanvas.isKeyPressed(1)) {
            if (characterTab > 0) {
                --characterTab;
                switchCharacterTab(characterTab);
            }
        } else if (BaseCanvas.isKeyPressed(2)) {
            if (characterTab + 1 < characterTabNames.length) {
                ++characterTab;
                switchCharacterTab(characterTab);
            }
        }
    }

    /**
     * Puts item into slot after checking the hero's level. A filled slot rejects an item whose id
     * is already equipped anywhere; otherwise the old item goes back to the inventory, and its
     * power and defence bonuses are taken off before refreshStats.
     */
    private static boolean equipItem(final Item2 item, final int slot) {
        final Item2 current = equipSlots.items[slot];
        if (Player2.player.level < item.level) {
            getInstance().showMessage("需要等级" + item.level, true, false);
            return false;
        }
        // A slot counts as filled when its item's id is above -1.
        if (current.id > -1) {
            if (equipSlots.indexOf(item.id) > -1) {
                getInstance().showMessage("已经装备", true, false);
                return false;
            }
            // the item in the slot goes back to the inventory
            current.equipped = false;
            inventory.add(current);
            Player2.player.atkBonus -= current.powerBonus;
            Player2.player.defBonus -= current.defenseBonus;
        }
        item.equipped = true;
        equipSlots.set(item, slot);
        Player2.player.refreshStats(Player2.player.level);
        return true;
    }

    /**
     * Equipment goes to equipItem. Type 4 items pass hpGain to changeHp and energyGain to
     * changeEnergy, add their power, agility and level boosts, refresh stats at level plus
     * boostLevel, and leave the inventory. Other types do nothing and still report true.
     */
    public static boolean useItem(Item2 item) {
        // Equipment always goes into the slot under equipSlots's cursor.
        if (item.isEquipment()) {
            return equipItem(item, equipSlots.cursor);
        }
        if (item.type == 4) {
            Player2.player.changeHp(item.hpGain);
            Player2.player.changeEnergy(item.energyGain);
            Player2.player.boostAttack += item.powerBonus;
            Player2.player.boostAgility += item.agility;
            Player2.player.boostLevel += item.levelBoost;
            Player2.player.refreshStats(Player2.player.level + Player2.player.boostLevel);
            inventory.remove(item);
        }
        return true;
    }

    /**
     * Checks the hero's level and mp, spends energyCost, passes damageRate * attackPower / 100 to
     * changeHp, adds bonus energy, completes the first matching task and spawns the effect actors.
     * Example: damageRate 50 with attackPower 80 passes 40.
     */
    public static boolean castSkill(Item skill) {
        if (Player2.player.level < skill.requiredLevel) {
            getInstance().showMessage("等级不足", false, true);
            return false;
        }
        if (Player2.player.mp < skill.energyCost) {
            getInstance().showMessage("气力不足", false, true);
            return false;
        }
        Player2.player.mp -= skill.energyCost;
        Player2.player.changeHp(skill.damageRate * Player2.player.attackPower / 100);
        Player2.player.changeEnergy(skill.bonus);
        // tasks holds 6 values per task. A task matches when value 3 is this skill's id and value
        // 4 is 1.
        for (int task = 0; task < Player2.player.tasks.length / 6; ++task) {
            if (Player2.player.tasks[task * 6 + 3] == skill.id && Player2.player.tasks[task * 6 + 4] == 1) {
                Player2.player.completeTask(task);
                break;
            }
        }
        // One effect actor per effectCount. Levels 1 to 3 use animation effectType, 4 to 6 use
        // effectType + 2, and 7 and up use effectType + 1; skill 6 spawns none.
        for (int hit = 0; hit < skill.effectCount; ++hit) {
            int offset = 0;
            if (skill.level <= 3) {
                offset = 0;
            } else if (skill.level >= 4 && skill.level <= 6) {
                offset = 2;
            } else if (skill.level > 6) {
                offset = 1;
            }
            if (skill.id == 6) {
                offset = 0;
            }
            if (skill.id != 6) {
                Player2 effect;
                (effect = spawnActor(skill.effectType + offset, skill.effectParam)).owner = Player2.player;
                effect.facing = effect.owner.facing;
                effect.start();
            }
        }
        return true;
    }

    /**
     * Builds the list from inventory bag 0, three rows per page; the marquee starts at the right
     * edge.
     */
    private static void onEnterWeaponList() {
        activeBag = inventory.openBag(0);
        activeBag.setup(0, 3, 36);
        scrollX = 176;
    }

    /**
     * Flags 4 enter the list without leaving the equipment screen.
     */
    private void openWeaponList() {
        changeState(24, 4, null);
    }

    /**
     * Flags 6 leave the list, releasing images 14 and 32, and re-enter the equipment screen, which
     * resets its slot flags.
     */
    private void backFromWeaponList() {
        changeState(22, 6, null);
    }


    /**
     * This requires activeBag to be set by an open method. closeList and leaveQuickSlots set it to
     * null.
     */
    private void drawWeaponList(Painter painter, Graphics g) {
        if (frameTick++ > 4)
            frameTick = 0;
        fillScreen(g, 0);
        drawCharacterTabs(painter, g);
        Item2[] inv = activeBag.items;
        int off = activeBag.offset;
        int cnt = activeBag.count;
        int cursor = activeBag.cursor;
        int vis = activeBag.visibleCount;
        int y = 50;
        // Rows are 40 px apart from y 50. The selected row also fills the detail panel at (58, 50)
        // and the description bar.
        for (int j = 0; j < vis; j++) {
            int idx = off + j;
            if (idx >= cnt)
                break;
            int rowY = y + j * 40;
            inv[idx].drawIcon(painter, 18, rowY, 26);
            if (cursor == idx) {
                if (frameTick % 4 < 2)
                    g.drawImage(loadImage(36), 16, rowY, 0);
                else
                    g.drawImage(loadImage(37), 16, rowY, 0);
                g.setColor(10921727);
                g.fillRect(58, 50, 100, 120);
                g.setColor(8218074);
                g.drawRect(58, 50, 100, 120);
                g.setColor(13421823);
                g.drawRect(59, 51, 98, 118);
                if (inv[idx].equipped)
                    g.setColor(6684672);
                else
                    g.setColor(16750848);
                g.drawString(inv[idx].name, 63, 54, 20);
                g.setColor(0);
                g.drawString("防", 68, 72, 0);
                painter.drawBitmapText(loadImage(44), String.valueOf(inv[idx].defenseBonus), "0123456789/", 73 + charWidth, 76, digitWidth, 7, 20, 0, 0);
                g.drawString("体", 68, 92, 0);
                painter.drawBitmapText(loadImage(44), String.valueOf(inv[idx].hpBonus), "0123456789/", 73 + charWidth, 96, digitWidth, 7, 20, 0, 0);
                g.drawString("力", 68, 114, 0);
                painter.drawBitmapText(loadImage(44), String.valueOf(inv[idx].powerBonus), "0123456789/", 73 + charWidth, 118, digitWidth, 7, 20, 0, 0);
                g.drawString("持有", 68, 142, 0);
                // Held count of the selected entry, drawn with the digit strip.
                painter.drawBitmapText(loadImage(44), "" + inv[idx].count, "0123456789/", 73 + 2 * charWidth, 146, digitWidth, 7, 20, 0, 0);
                // the description line scrolls leftwards across the bottom bar
                scrollX -= 3;
                g.drawImage(loadImage(32), 88, 208, 33);
                int typeIndex = inv[idx].id;
                // typeIndex must be a valid index into itemTypes.
                Item2 type = itemTypes[typeIndex];
                StringBuffer sb = new StringBuffer();
                if (inv[idx].hpBonus > 0)
                    sb.append("体+").append(inv[idx].hpBonus).append(",");
                if (inv[idx].powerBonus > 0)
                    sb.append("力+").append(inv[idx].powerBonus).append(",");
                if (inv[idx].defenseBonus > 0)
                    sb.append("防+").append(inv[idx].defenseBonus).append(",");
                // The required level and the description come from the itemTypes template of the
                // entry's id, not from the entry itself.
                sb.append(type.level).append("级可装备,").append(type.description);
                g.setColor(16750848);
                g.drawString(sb.toString(), scrollX, 181, 0);
                if (scrollX + font.stringWidth(sb.toString()) < 0)
                    scrollX = 176;
            }
        }
        if (cnt > vis)
            drawScrollBar(g, 163, 50, 5, vis * 40 - 14, off, vis, cnt);
        // An empty list shows a two-line notice at y 97 and 113 when lineHeight is 14.
        if (cnt <= 0) {
            drawOutlinedText(g, "没有装备", 88, 208 - lineHeight >> 1, 0, 16777215, 17);
            drawOutlinedText(g, "(按返回键回到上一层)", 88, 212 + lineHeight >> 1, 0, 16777215, 17);
        }
        drawConfirmKey(painter);
        drawCancelKey(painter);
    }

    private void handleWeaponListInput() {
        // A scroll restarts the marquee and ends input for this pass.
        if (activeBag.scroll()) {
            scrollX = 176;
            return;
        }
        if (BaseCanvas.isKeyPressed(64)) {
            backFromWeaponList();
        } else {
            if (!BaseCanvas.isKeyPressed(48))
                return;
            // The item is removed only when useItem reports success. backFromWeaponList() runs before
            // the removal, and the selected item is read again for remove().
            if (activeBag.count > 0 && useItem(activeBag.getSelected())) {
                backFromWeaponList();
                activeBag.remove(activeBag.getSelected());
            }
        }
        BaseCanvas.clearKeys();
    }

    /**
     * Same as onEnterWeaponList, for bag 2.
     */
    private static void onEnterCharmList() {
        activeBag = inventory.openBag(2);
        activeBag.setup(0, 3, 36);
        scrollX = 176;
    }

    /**
     * Flags 4 enter the charm list without leaving the equipment screen.
     */
    private void openCharmList() {
        changeState(25, 4, null);
    }

    /**
     * Flags 6 leave the charm list, releasing images 20 and 32, and re-enter the equipment screen.
     */
    private void backFromCharmList() {
        changeState(22, 6, null);
    }

    /**
     * Same layout as drawWeaponList, for the charm bag.
     */
    private void drawCharmList(Painter painter, Graphics g) {
        fillScreen(g, 0);
        if (frameTick++ > 4)
            frameTick = 0;
        drawCharacterTabs(painter, g);
        Item2[] inv = activeBag.items;
        int off = activeBag.offset;
        int cnt = activeBag.count;
        int cursor = activeBag.cursor;
        int vis = activeBag.visibleCount;
        int y = 50;
        for (int j = 0; j < vis; j++) {
            int idx = off + j;
            if (idx >= cnt)
                break;
            int rowY = y + j * 40;
            inv[idx].drawIcon(painter, 18, rowY, 26);
            if (cursor == idx) {
                if (frameTick % 4 < 2)
                    g.drawImage(loadImage(36), 16, rowY, 0);
                else
                    g.drawImage(loadImage(37), 16, rowY, 0);
                g.setColor(10921727);
                g.fillRect(58, 50, 100, 120);
                g.setColor(8218074);
                g.drawRect(58, 50, 100, 120);
                g.setColor(13421823);
                g.drawRect(59, 51, 98, 118);
                if (inv[idx].equipped)
                    g.setColor(6684672);
                else
                    g.setColor(16750848);
                g.drawString(inv[idx].name, 63, 54, 20);
                g.setColor(0);
                g.drawString("防", 68, 72, 0);
                painter.drawBitmapText(loadImage(44), String.valueOf(inv[idx].defenseBonus), "0123456789/", 73 + charWidth, 76, digitWidth, 7, 20, 0, 0);
                g.drawString("体", 68, 92, 0);
                painter.drawBitmapText(loadImage(44), String.valueOf(inv[idx].hpBonus), "0123456789/", 73 + charWidth, 96, digitWidth, 7, 20, 0, 0);
                g.drawString("力", 68, 114, 0);
                painter.drawBitmapText(loadImage(44), String.valueOf(inv[idx].powerBonus), "0123456789/", 73 + charWidth, 118, digitWidth, 7, 20, 0, 0);
                g.drawString("持有", 68, 142, 0);
                painter.drawBitmapText(loadImage(44), "" + inv[idx].count, "0123456789/", 73 + 2 * charWidth, 146, digitWidth, 7, 20, 0, 0);
                scrollX -= 3;
                g.drawImage(loadImage(32), 88, 208, 33);
                int typeIndex = inv[idx].id;
                Item2 type = itemTypes[typeIndex];
                StringBuffer sb = new StringBuffer();
                if (inv[idx].hpBonus > 0)
                    sb.append("体+").append(inv[idx].hpBonus).append(",");
                if (inv[idx].powerBonus > 0)
                    sb.append("力+").append(inv[idx].powerBonus).append(",");
                if (inv[idx].defenseBonus > 0)
                    sb.append("防+").append(inv[idx].defenseBonus).append(",");
                sb.append(type.level).append("级可装备,").append(type.description);
                g.setColor(16750848);
                g.drawString(sb.toString(), scrollX, 181, 0);
                if (scrollX + font.stringWidth(sb.toString()) < 0)
                    scrollX = 176;
            }
        }
        if (cnt > vis)
            drawScrollBar(g, 163, 50, 5, vis * 40 - 14, off, vis, cnt);
        if (cnt <= 0) {
            drawOutlinedText(g, "没有装备", 88, 208 - lineHeight >> 1, 0, 16777215, 17);
            drawOutlinedText(g, "(按返回键回到上一层)", 88, 212 + lineHeight >> 1, 0, 16777215, 17);
        }
        drawConfirmKey(painter);
        drawCancelKey(painter);
    }

    /**
     * Same as handleWeaponListInput, returning to the equipment screen.
     */
    private void handleCharmListInput() {
        if (activeBag.scroll()) {
            scrollX = 176;
            return;
        }
        if (BaseCanvas.isKeyPressed(64)) {
            backFromCharmList();
        } else {
            if (!BaseCanvas.isKeyPressed(48))
                return;
            if (activeBag.count > 0 && useItem(activeBag.getSelected())) {
                backFromCharmList();
                activeBag.remove(activeBag.getSelected());
            }
        }
        BaseCanvas.clearKeys();
    }

    /**
     * Same as onEnterWeaponList, for bag 1.
     */
    private static void onEnterArmourList() {
        activeBag = inventory.openBag(1);
        activeBag.setup(0, 3, 36);
        scrollX = 176;
    }

    private void openArmourList() {
        changeState(27, 4, null);
    }

    private void backFromArmourList() {
        changeState(22, 6, null);
    }

    /**
     * Same layout as drawWeaponList, for the armour bag.
     */
    private void drawArmourList(Painter painter, Graphics g) {
        fillScreen(g, 0);
        if (frameTick++ > 4)
            frameTick = 0;
        drawCharacterTabs(painter, g);
        Item2[] inv = activeBag.items;
        int off = activeBag.offset;
        int cnt = activeBag.count;
        int cursor = activeBag.cursor;
        int vis = activeBag.visibleCount;
        int y = 50;

        for (int j = 0; j < vis; j++) {
            int idx = off + j;
            if (idx >= cnt)
                break;
            int rowY = y + j * 40;

            inv[idx].drawIcon(painter, 18, rowY, 26);
            if (cursor == idx) {
                if (frameTick % 4 < 2)
                    g.drawImage(loadImage(36), 16, rowY, 0);
                else
                    g.drawImage(loadImage(37), 16, rowY, 0);
                g.setColor(10921727);
                g.fillRect(58, 50, 100, 120);
                g.setColor(8218074);
                g.drawRect(58, 50, 100, 120);
                g.setColor(13421823);
                g.drawRect(59, 51, 98, 118);
                if (inv[idx].equipped)
                    g.setColor(6684672);
                else
                    g.setColor(16750848);
                g.drawString(inv[idx].name, 63, 54, 20);
                g.setColor(0);
                g.drawString("防", 68, 72, 0);
                painter.drawBitmapText(loadImage(44), String.valueOf(inv[idx].defenseBonus), "0123456789/", 73 + charWidth, 76, digitWidth, 7, 20, 0, 0);
                g.drawString("体", 68, 92, 0);
                painter.drawBitmapText(loadImage(44), String.valueOf(inv[idx].hpBonus), "0123456789/", 73 + charWidth, 96, digitWidth, 7, 20, 0, 0);
                g.drawString("力", 68, 114, 0);
                painter.drawBitmapText(loadImage(44), String.valueOf(inv[idx].powerBonus), "0123456789/", 73 + charWidth, 118, digitWidth, 7, 20, 0, 0);
                g.drawString("持有", 68, 142, 0);
                painter.drawBitmapText(loadImage(44), "" + inv[idx].count, "0123456789/", 73 + 2 * charWidth, 146, digitWidth, 7, 20, 0, 0);
                scrollX -= 3;
                g.drawImage(loadImage(32), 88, 208, 33);
                int typeIndex = inv[idx].id;
                Item2 type = itemTypes[typeIndex];
                StringBuffer sb = new StringBuffer();
                if (inv[idx].hpBonus > 0)
                    sb.append("体+").append(inv[idx].hpBonus).append(",");
                if (inv[idx].powerBonus > 0)
                    sb.append("力+").append(inv[idx].powerBonus).append(",");
                if (inv[idx].defenseBonus > 0)
                    sb.append("防+").append(inv[idx].defenseBonus).append(",");
                sb.append(type.level).append("级可装备,").append(type.description);
                g.setColor(16750848);
                g.drawString(sb.toString(), scrollX, 181, 0);
                if (scrollX + font.stringWidth(sb.toString()) < 0)
                    scrollX = 176;
            }
        }
        if (cnt > vis)
            drawScrollBar(g, 163, 50, 5, vis * 40 - 14, off, vis, cnt);
        if (cnt <= 0) {
            drawOutlinedText(g, "没有装备", 88, 208 - lineHeight >> 1, 0, 16777215, 17);
            drawOutlinedText(g, "(按返回键回到上一层)", 88, 212 + lineHeight >> 1, 0, 16777215, 17);
        }
        drawConfirmKey(painter);
        drawCancelKey(painter);
    }

    /**
     * A scroll here restarts the marquee at 88, the screen centre, where the other two lists use
     * 176.
     */
    private void handleArmourListInput() {
        if (activeBag.scroll()) {
            scrollX = 88;
            return;
        }
        if (BaseCanvas.isKeyPressed(64)) {
            backFromArmourList();
        } else {
            if (!BaseCanvas.isKeyPressed(48))
                return;
            if (activeBag.count > 0 && useItem(activeBag.getSelected())) {
                backFromArmourList();
                activeBag.remove(activeBag.getSelected());
            }
        }
        BaseCanvas.clearKeys();
    }

    /**
     * Enter step of the items tab: builds the usable list with selectBag(4, 3), makes it
     * interactive and closes any prompt.
     */
    private static void openUseList() {
        activeBag = inventory.selectBag(4, 3);
        activeBag.setup(0, 3, 36);
        activeBag.interactive = true;
        confirmOpen = false;
    }

    private void openItemsTab() {
        changeState(30, 4, null);
    }

    /**
     * Flags 2 leave without entering the main menu, so its cursor keeps its old value.
     */
    private void closeList() {
        activeBag = null;
        changeState(20, 2, null);
    }

    /**
     * Each row shows icon, name and held count. The interactive selection also gets the
     * description marquee and the blinking cursor.
     */
    private void drawItemsTab(Painter painter, Graphics g) {
        fillScreen(g, 0);
        drawCharacterTabs(painter, g);
        if (frameTick++ > 4)
            frameTick = 0;
        Item2[] inv = activeBag.items;
        int off = activeBag.offset;
        int cnt = activeBag.count;
        int cursor = activeBag.cursor;
        int vis = activeBag.visibleCount;
        int y = 50;
        for (int j = 0; j < vis; j++) {
            int idx = off + j;
            if (idx >= cnt)
                break;

            int rowY = y + j * 40;
            int textY = rowY + (40 - lineHeight + 3) / 4;
            g.setColor(10921727);
            g.fillRect(48, rowY + 1, 110, 28);
            g.setColor(8218074);
            g.drawRect(48, rowY + 1, 110, 28);
            g.setColor(13421823);
            g.drawRect(49, rowY + 1 + 1, 108, 26);
            inv[idx].drawIcon(painter, 18, rowY, 26);
            g.setColor(16777215);
            g.drawString(inv[idx].name, 66, textY, 20);
            painter.drawBitmapText(loadImage(44), String.valueOf(inv[idx].count), "0123456789/", 149, textY + 6, digitWidth, 7, 24, 0, 0);
            if (cursor == idx && activeBag.interactive) {
                scrollX -= 3;
                if (scrollX + font.stringWidth(inv[idx].description) < 0)
                    scrollX = 176;
                g.drawImage(loadImage(32), 88, 208, 33);
                g.setColor(16750848);
                g.drawString(inv[idx].description, scrollX, 181, 0);
                if (frameTick % 4 < 2)
                    g.drawImage(loadImage(36), 16, rowY, 0);
                else
                    g.drawImage(loadImage(37), 16, rowY, 0);
            }
        }
        if (cnt > vis)
            drawScrollBar(g, 163, 50, 5, vis * 40 - 14, off, vis, cnt);
        // status 3 marks an item that cannot be used
        if (confirmOpen && activeBag.selectedType() != 3) {
            drawPopupBox(g, 30, 208 - (2 * lineHeight + 4) >> 1, 116, 2 * lineHeight + 4, 6241470);
            g.setColor(16750848);
            g.drawString("是否使用", 176 - "是否使用".length() * charWidth >> 1, (208 - (2 * lineHeight + 4) >> 1) + 4, 0);
        } else if (confirmOpen && activeBag.selectedType() == 3) {
            drawPopupBox(g, 30, 208 - (2 * lineHeight + 4) >> 1, 116, 2 * lineHeight + 4, 6241470);
            g.setColor(16711680);
            g.drawString("不能使用", 176 - "不能使用".length() * charWidth >> 1, (208 - (2 * lineHeight + 4) >> 1) + 4, 0);
        }
        drawConfirmKey(painter);
        drawCancelKey(painter);
    }

    private void handleUseInput() {
        // The whole handler does nothing until the bag is marked interactive. onEnterQuickSlots
        // leaves it false.
        if (activeBag.interactive) {
            if (activeBag.scroll()) {
                scrollX = 88;
                return;
            }
            // The first key 48 opens the prompt. The second uses the item if its type is not 3, or
            // only closes the prompt if it is.
            if (BaseCanvas.isKeyPressed(48)) {
                if (!confirmOpen) {
                    confirmOpen = true;
                    return;
                }
                if (confirmOpen && activeBag.selectedType() != 3) {
                    if (activeBag != null && !activeBag.isEmpty()) {
                        // After use the list is rebuilt, since a used item may be gone.
                        useItem(activeBag.getSelected());
                        activeBag = inventory.selectBag(4, 3);
                        activeBag.setup(0, 3, 36);
                        activeBag.interactive = true;
                        activeBag.setStatus(0);
                        confirmOpen = false;
                        BaseCanvas.clearKeys();
                        return;
                    }
                } else if (confirmOpen && activeBag.selectedType() == 3) {
                    confirmOpen = false;
                    BaseCanvas.clearKeys();
                    return;
                }
            } else {
                if (BaseCanvas.isKeyPressed(64)) {
                    // Key 64 first closes an open prompt; with none open, it leaves for the main
                    // menu.
                    if (confirmOpen) {
                        confirmOpen = false;
                        return;
                    }
                    confirmOpen = false;
                    activeBag.interactive = true;
                    activeBag.cursor = 0;
                    closeList();
                    return;
                }
                if (BaseCanvas.isKeyPressed(1)) {
                    if (characterTab > 0) {
                        characterTab--;
                        switchCharacterTab(characterTab);
                        return;
                    }
                } else if (BaseCanvas.isKeyPressed(2) &&
                        characterTab + 1 < characterTabNames.length) {
                    characterTab++;
                    switchCharacterTab(characterTab);
                }
            }
        }
    }

    /**
     * Cursor and window start at the top, and the name marquee starts at x 0.
     */
    private static void onEnterSkillList() {
        selectedIndex = 0;
        scrollOffset = 0;
        listActive = true;
        nameScrollX = 0;
    }

    private void openSkillList() {
        changeState(28, 4, null);
    }

    /**
     * Flags 2 go back to the main menu without its enter step.
     */
    private void returnToMain() {
        changeState(20, 2, null);
    }

    /**
     * Shows up to three learned skills from scrollOffset, with icon, level frame and value. The
     * selected one also shows its scrolling name and the blinking cursor.
     */
    private void drawSkillList(Painter painter, Graphics g) {
        fillScreen(g, 0);
        if (frameTick++ > 4)
            frameTick = 0;
        drawCharacterTabs(painter, g);

        for (int h = 0; h < 3; h++) {
            painter.drawFrame(h, loadImage(25), 10 + h * 59, 30, 0, 0, 37, 19);
        }
        int n = learnedSkills.size;
        int y = 50;
        for (int j = 0; j < 3; j++) {
            int i = scrollOffset + j;
            if (i >= n)
                break;
            Item q = (Item) learnedSkills.get(i);
            int rowY = y + j * 40;
            int textY = rowY + (40 - lineHeight + 3) / 4;
            q.drawIcon(painter, 12, rowY + 1);
            // The skill level is used as a 1-based frame number, so level 1 draws frame 0.
            painter.drawFrame(q.level - 1, loadImage(33), 70, rowY + 1, 0, 0, 26, 26);
            painter.drawBitmapText(loadImage(44), String.valueOf(q.value), "0123456789/", 136, textY + 6, digitWidth, 7, 0, 0, 0);

            if (selectedIndex == i && listActive) {
                nameScrollX -= 3;
                if (nameScrollX + font.stringWidth(q.name) < 0)
                    nameScrollX = 176;
                g.drawImage(loadImage(32), 88, 208, 33);
                g.setColor(16750848);
                g.drawString(q.name, nameScrollX, 181, 0);
                if (frameTick % 4 < 2)
                    g.drawImage(loadImage(36), 10, rowY + 1, 0);
                else
                    g.drawImage(loadImage(37), 10, rowY + 1, 0);
            }
        }
        if (n > 3)
            drawScrollBar(g, 159, 50, 5, 106, scrollOffset, 3, n);

        drawConfirmKey(painter);
        drawCancelKey(painter);
    }

    private void handleSkillInput() {
        // All keys are ignored while listActive is false; onEnterSkillList and key 64 set it true.
        if (listActive)
            if (BaseCanvas.isKeyPressed(4)) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                    if (selectedIndex < scrollOffset)
                        scrollOffset--;
                }
                nameScrollX = 88;
                return;
            } else if (BaseCanvas.isKeyPressed(8)) {
                // The cursor stops at the last learned skill.
                if (selectedIndex < learnedSkills.size - 1) {
                    selectedIndex++;
                    if (selectedIndex > scrollOffset + 3 - 1)
                        scrollOffset++;
                }
                nameScrollX = 88;
                return;
            } else if (BaseCanvas.isKeyPressed(64)) {
                returnToMain();
                listActive = true;
                nameScrollX = 88;
                return;
            } else if (BaseCanvas.isKeyPressed(1)) {
                // characterTab stays within 0..characterTabNames.length - 1. Each change immediately calls
                // switchCharacterTab with the new index.
                if (characterTab > 0) {
                    characterTab--;
                    switchCharacterTab(characterTab);
                }
            } else if (BaseCanvas.isKeyPressed(2) &&
                    characterTab + 1 < characterTabNames.length) {
                characterTab++;
                switchCharacterTab(characterTab);
            }
    }

    private void onEnterQuickSlots() {
        deckPhase = 0;
        cursorPos = 0;
        placingSkill = false;
        menuVisible = true;
        // The item list comes from bag 4, set up with (0, 3, 38).
        activeBag = inventory.openBag(4);
        activeBag.setup(0, 3, 38);
        // With interactive false, handleUseInput ignores all keys and drawItemsTab shows no
        // description.
        activeBag.interactive = false;
        selectedIndex = 0;
        scrollOffset = 0;
    }

    /**
     * The slot cursor starts at 0. Flags 4 enter without leaving the current screen.
     */
    private void openQuickSlots() {
        deckSlot = 0;
        changeState(31, 4, null);
    }

    /**
     * Flags 6 leave (state 31 has no leave step) and enter the main menu, whose enter step resets
     * its cursor.
     */
    private void leaveQuickSlots() {
        activeBag = null;
        menuVisible = true;
        deckPhase = 0;
        placingSkill = false;
        changeState(20, 6, null);
    }

    /**
     * Returns the first deck index whose entry equals keyItem, or -1. Placement uses it so an
     * entry never sits in two slots.
     */
    private static int quickSlotIndexOf(Object keyItem) {
        for (int i = 0; i < deck.size; i++) {
            Object q = deck.get(i);
            if (q != null && q.equals(keyItem))
                return i;
        }
        return -1;
    }



   private void drawQuickSlotScreen(Painter renderer, Graphics g) {
      // frameTick cycles through the six values 0 to 5; the highlight swaps images on frameTick % 4.
      if (frameTick++ > 4) {
         frameTick = 0;
      }

      drawCharacterTabs(renderer, g);
      // The menu shows two entries 43 px apart, each with a region of image 25 (y 57 for items, y
      // 0 for skills), and the cursor at cursorPos.
      if (menuVisible) {
         for(int i = 0; i < menuLabels.length; ++i) {
            renderer.drawImage(loadImage(9), 42, 70 + i * 43, 0, 0);
            if (i == 0) {
               renderer.drawRegion(loadImage(25), 0, 57, 37, 19, 0, 69, 75 + i * 43, 0);
            } else if (i == 1) {
               renderer.drawRegion(loadImage(25), 0, 0, 37, 19, 0, 69, 75 + i * 43, 0);
            }

            if (i == cursorPos) {
               renderer.drawImage(loadImage(21), 27, 75 + i * 43, 0, 0);
            }
         }
      } else {
         int i;
         // Editor: four slot frames 36 px apart along y 165, then either the item list or the
         // skill list above them.
         for(i = 0; i < 4; ++i) {
            renderer.drawImage(loadImage(12), 18 + i * 36, 165, 0, 0);
            renderer.drawFrame(i, loadImage(24), 10 + i * 36, 191, 0, 36, 6, 9);
         }

         int count;
         if (!placingSkill) {
            Item2[] items = activeBag.items;
            int first = activeBag.offset;
            count = activeBag.count;
            int selected = activeBag.cursor;
            int pageSize = activeBag.visibleCount;

            for(int row = 0; row < pageSize; ++row) {
               int index = first + row;
               if (index >= count) {
                  break;
               }

               int rowY = 50 + row * 40;
               int textY = rowY + (40 - lineHeight + 3) / 4;
               g.setColor(10921727);
               g.fillRect(48, rowY + 1, 110, 28);
               g.setColor(8218074);
               g.drawRect(48, rowY + 1, 110, 28);
               g.setColor(13421823);
               g.drawRect(49, rowY + 1 + 1, 108, 26);
               items[index].drawIcon(renderer, 18, rowY, 26);
               g.setColor(16777215);
               g.drawString(items[index].name, 58, textY, 20);
               renderer.drawBitmapText(loadImage(44), String.valueOf(items[index].count), "0123456789/", 149, textY + 6, digitWidth, 7, 24, 0, 0);
               if (selected == index) {
                  if (frameTick % 4 < 2) {
                     g.drawImage(loadImage(36), 16, rowY, 0);
                  } else {
                     g.drawImage(loadImage(37), 16, rowY, 0);
                  }
               }
            }

            if (count > pageSize) {
               drawScrollBar(g, 163, 50, 5, pageSize * 40 - 14, first, pageSize, count);
            }
         } else {
            count = learnedSkills.size;

            for(int row = 0; row < 3; ++row) {
               int index = scrollOffset + row;
               if (index >= count) {
                  break;
               }

               Item magic = (Item)learnedSkills.get(index);
               int rowY = 50 + row * 40;
               int textY = rowY + (40 - lineHeight + 3) / 4;
               g.setColor(10921727);
               g.fillRect(48, rowY + 1, 110, 28);
               g.setColor(8218074);
               g.drawRect(48, rowY + 1, 110, 28);
               g.setColor(13421823);
               g.drawRect(49, rowY + 1 + 1, 108, 26);
               magic.drawIcon(renderer, 18, rowY);
               g.setColor(16777215);
               g.drawString(magic.name, 58, textY, 20);
               renderer.drawBitmapText(loadImage(44), String.valueOf(magic.value), "0123456789/", 149, textY + 6, digitWidth, 7, 24, 0, 0);
               if (selectedIndex == index) {
                  if (frameTick % 4 < 2) {
                     g.drawImage(loadImage(36), 16, rowY, 0);
                  } else {
                     g.drawImage(loadImage(37), 16, rowY, 0);
                  }
               }
            }

            if (count > 3) {
               drawScrollBar(g, 163, 50, 5, 106, scrollOffset, 3, count);
            }
         }

         // The page indicator is drawn inside the loop, once per slot at the same spot. Slots show
         // the entries at deckPage * 4 + i; items also show their count.
         for(i = 0; i < 4; ++i) {
            int slotIndex = deckPage * 4 + i;
            if (deckPage % 2 == 0) {
               renderer.drawFrame(1, loadImage(23), 174, 194, 0, 40, 11, 12);
            } else if (deckPage % 2 == 1) {
               renderer.drawFrame(0, loadImage(23), 174, 194, 0, 40, 11, 12);
            }

            Object slotValue;
            if ((slotValue = deck.get(slotIndex)) != null) {
               if (slotValue instanceof Item2) {
                  Item2 item;
                  (item = (Item2)slotValue).drawIcon(renderer, 18 + i * 36, 164, 26);
                  renderer.drawBitmapText(loadImage(44), String.valueOf(item.count), "0123456789/", 18 + i * 36 + 2, 164, digitWidth, 7, 0, 0, 0);
               } else {
                  Item magic;
                  (magic = (Item)slotValue).drawIcon(renderer, 18 + i * 36, 164);
               }
            }
         }

         // In phase 1 the blinking cursor marks deckSlot.
         if (deckPhase == 1) {
            if (frameTick % 4 < 2) {
               g.drawImage(loadImage(36), 18 + deckSlot * 36 - 2, 163, 0);
            } else {
               g.drawImage(loadImage(37), 18 + deckSlot * 36 - 2, 163, 0);
            }
         }
      }

      drawCancelKey(renderer);
      drawConfirmKey(renderer);
   }

   /**
    * Three phases. The menu picks items or skills; phase 1 picks the slot with keys 1 and 2 and
    * the page with keys 524288 and 1048576; phase 2 picks the entry and places it at deckPage * 4
    * + deckSlot. Phase 2 returns to phase 1 on key 48 or 64.
    */
   private void handleQuickSlotInput() {
      if (menuVisible) {
         if (BaseCanvas.isKeyHeld(4)) {
            if (cursorPos > 0) {
               --cursorPos;
               return;
            }
         } else if (BaseCanvas.isKeyHeld(8)) {
            if (cursorPos < menuLabels.length - 1) {
               ++cursorPos;
               return;
            }
         } else if (BaseCanvas.isKeyHeld(1)) {
            if (characterTab > 0) {
               --characterTab;
               switchCharacterTab(characterTab);
               return;
            }
         } else if (BaseCanvas.isKeyHeld(2)) {
            if (characterTab + 1 < characterTabNames.length) {
               ++characterTab;
               switchCharacterTab(characterTab);
               return;
            }
         } else {
            if (BaseCanvas.isKeyHeld(48)) {
               switch(cursorPos) {
               case 0:
                  menuVisible = false;
                  deckPhase = 1;
                  placingSkill = false;
                  return;
               case 1:
                  menuVisible = false;
                  deckPhase = 1;
                  placingSkill = true;
                  return;
               default:
                  return;
               }
            }

            if (BaseCanvas.isKeyHeld(64)) {
               leaveQuickSlots();
               BaseCanvas.clearKeys();
               return;
            }
         }
      } else if (deckPhase == 1) {
         if (BaseCanvas.isKeyHeld(1)) {
            // deck.cursor and deckSlot both stay within 0 to 3.
            --deck.cursor;
            if (deck.cursor < 0) {
               deck.cursor = 0;
            }

            --deckSlot;
            if (deckSlot < 0) {
               deckSlot = 0;
               return;
            }
         } else if (BaseCanvas.isKeyHeld(2)) {
            ++deck.cursor;
            if (deck.cursor > 3) {
               deck.cursor = 3;
            }

            ++deckSlot;
            if (deckSlot > 3) {
               deckSlot = 3;
               return;
            }
         } else {
            if (BaseCanvas.isKeyHeld(48)) {
               deckPhase = 2;
               return;
            }

            if (BaseCanvas.isKeyHeld(64)) {
               menuVisible = true;
               deckPhase = 0;
               placingSkill = false;
               return;
            }

            if (BaseCanvas.isKeyHeld(524288)) {
               deckPage = 0;
               return;
            }

            if (BaseCanvas.isKeyHeld(1048576)) {
               deckPage = 1;
               return;
            }
         }
      } else if (deckPhase == 2) {
         if (placingSkill) {
            if (BaseCanvas.isKeyHeld(4)) {
               if (selectedIndex > 0) {
                  --selectedIndex;
                  if (selectedIndex < scrollOffset) {
                     --scrollOffset;
                     return;
                  }
               }

               return;
            }

            if (BaseCanvas.isKeyHeld(8)) {
               if (selectedIndex < learnedSkills.size - 1) {
                  ++selectedIndex;
                  if (selectedIndex > scrollOffset + 3 - 1) {
                     ++scrollOffset;
                     return;
                  }
               }

               return;
            }

            if (!BaseCanvas.isKeyHeld(64)) {
               if (BaseCanvas.isKeyHeld(48)) {
                  if (!learnedSkills.isEmpty()) {
                     Item magic = (Item)learnedSkills.get(selectedIndex);
                     int oldSlot;
                     // Clear the slot that already holds this entry before placing it again
                     if ((oldSlot = quickSlotIndexOf(magic)) != -1) {
                        deck.set(null, oldSlot);
                     }

                     deck.set(magic, deckPage * 4 + deckSlot);
                  }

                  // Goes back to slot choice after key 48, whether or not anything was placed.
                  --deckPhase;
                  return;
               }

               return;
            }
         } else {
            // Item branch: a scroll ends the pass, and key 48 or 64 fall through to the phase
            // decrement below.
            if (activeBag.scroll()) {
               return;
            }

            if (!BaseCanvas.isKeyHeld(64)) {
               if (!BaseCanvas.isKeyHeld(48)) {
                  return;
               }

               if (!activeBag.isEmpty()) {
                  int oldSlot;
                  if ((oldSlot = quickSlotIndexOf(activeBag.getSelected())) != -1) {
                     deck.set(null, oldSlot);
                  }

                  deck.set(activeBag.getSelected(), deckPage * 4 + deckSlot);
               }
            }
         }

         --deckPhase;
      }

   }

   /**
    * In-level hotkey icons for page deckPage: slots 0 and 1 at cursorX and cursorX + 36, slots 2
    * and 3 at cursorX + 100 and cursorX + 136. Items also show their count.
    */
   private static void drawHotkeyBar(Painter renderer, Graphics g, int cursorX, int y) {
      for(int i = 0; i < 4; ++i) {
         int slotIndex = deckPage * 4 + i;

         Item slot;
         Item2 item;
         if (deckPage % 2 == 0) {
            renderer.drawFrame(1, loadImage(23), 174, y + 26 + 4, 0, 40, 11, 12);
         } else if (deckPage % 2 == 1) {
            renderer.drawFrame(0, loadImage(23), 174, y + 26 + 4, 0, 40, 11, 12);
         }

         Object slotValue;
         if ((slotValue = deck.get(slotIndex)) != null) {
            if (slotValue instanceof Item2) {
               item = (Item2)slotValue;
               if (i < 2) {
                  item.drawIcon(renderer, cursorX + i * 36, y, 26);
                  renderer.drawBitmapText(loadImage(44), String.valueOf(item.count), "0123456789/", cursorX + i * 36 + 2, y, digitWidth, 7, 0, 0, 0);
               } else {
                  item.drawIcon(renderer, cursorX + 100 + (i - 2) * 36, y, 26);
                  renderer.drawBitmapText(loadImage(44), String.valueOf(item.count), "0123456789/", cursorX + 100 + (i - 2) * 36 + 2, y, digitWidth, 7, 0, 0, 0);
               }
            } else {
               slot = (Item)slotValue;
               if (i < 2) {
                  slot.drawIcon(renderer, cursorX + i * 36, y);
               } else {
                  slot.drawIcon(renderer, cursorX + 100 + (i - 2) * 36, y);
               }
            }
         }
      }

   }

   /**
    * Light background, tab bar image 16, and the highlight frame of the current tab at x 10 + 41 *
    * tab.
    */
   private static void drawCharacterTabs(Painter renderer, Graphics g) {
      g.setColor(13421823);
      g.fillRect(0, 0, 176, 208);
      renderer.drawImage(loadImage(16), 0, 8, 0, 0);
      renderer.drawFrame(characterTab, loadImage(15), 10 + characterTab * 41, 8, 0, 0, 32, 16);
   }

   /**
    * Reads the item template table. A length byte and that many skipped bytes come first, then an
    * unsigned short count, then one record per item whose fields must be read in exactly this
    * order. Each item's id is its index. A read error is printed and leaves the table partly
    * filled or null.
    */
   private static void loadProperties() {
      try {
         DataInputStream in = openResource("/Property.bin");
         int skipCount = in.readUnsignedByte();

         int i;
         for(i = 0; i < skipCount; ++i) {
            in.readByte();
         }

         itemTypes = new Item2[in.readUnsignedShort()];

         for(i = 0; i < itemTypes.length; ++i) {
            Item2 item = new Item2();
            item.id = i;
            // readUTF reads a 2-byte length followed by modified UTF-8 text.
            item.name = in.readUTF();
            item.description = in.readUTF();
            item.type = in.readByte();
            item.frame = in.readByte();
            item.hpBonus = in.readShort();
            item.level = in.readByte();
            item.powerBonus = in.readShort();
            item.defenseBonus = in.readShort();
            item.agility = in.readShort();
            item.energyGain = in.readShort();
            item.range = in.readShort();
            item.power = in.readShort();
            item.weight = in.readShort();
            item.price = in.readShort();
            item.tier = in.readByte();
            item.slot = in.readByte();
            item.hpGain = in.readShort();
            item.levelBoost = in.readShort();
            item.bonus3 = in.readShort();
            item.bonus4 = in.readShort();
            item.bonus5 = in.readShort();
            itemTypes[i] = item;
         }

         closeStream(in);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Skill template table with the same framing as Property.bin: skip block, unsigned short count,
    * then fixed-order records whose id is their index.
    */
   private static void loadMagic() {
      try {
         DataInputStream in = openResource("/magic.bin");
         int skipCount = in.readUnsignedByte();

         int i;
         for(i = 0; i < skipCount; ++i) {
            in.readByte();
         }

         magicList = new Item[in.readUnsignedShort()];

         for(i = 0; i < magicList.length; ++i) {
            Item magic;
            (magic = new Item()).id = i;
            magic.name = in.readUTF();
            magic.description = in.readUTF();
            magic.effectCount = in.readByte();
            magic.energyCost = in.readShort();
            magic.requiredLevel = in.readByte();
            magic.element = in.readByte();
            magic.hitRate = in.readShort();
            magic.effectParam = in.readShort();
            magic.damageRate = in.readShort();
            magic.cooldown = in.readShort();
            magic.targets = in.readByte();
            magic.duration = in.readByte();
            magic.status = in.readByte();
            magic.price = in.readShort();
            magic.value = in.readShort();
            magic.bonus = in.readShort();
            magic.effectType = in.readShort();
            magic.stat5 = in.readShort();
            magic.stat6 = in.readShort();
            magic.stat7 = in.readShort();
            magic.stat8 = in.readShort();
            magic.stat9 = in.readShort();
            magicList[i] = magic;
         }

         closeStream(in);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private static void initFlags() {
      flags[0] = 1;
      flags[1] = 1;
      flags[2] = 0;
      flags[3] = 0;

      for(int i = 4; i < flags.length; ++i) {
         flags[i] = 0;
      }

   }

   /**
    * Opening record 0 only serves to read the record count into resourceCount, which sizes
    * soundPlayers. Then every record is loaded and realized.
    */
   private static void loadAllSounds() {
      if (soundPlayers == null) {
         try {
            closeStream(openResourceAt("/sd.bin", 0));
         } catch (Exception e) {
            e.printStackTrace();
         }

         soundPlayers = new Player[resourceCount];
      }

      for(int i = 0; i < resourceCount; ++i) {
         loadSound(i);
      }

   }

   /**
    * Reads the record's bytes and makes a realized MIDI Player at volume 80 of 100. resourceSize
    * must run before closeStream, which drops the offset table it reads. lastSoundTime is stamped
    * even when loading fails.
    */
   private static void loadSound(int soundId) {
      if (soundPlayers[soundId] == null) {
         DataInputStream in = null;
         try {
            in = openResourceAt("/sd.bin", soundId);
            byte[] data = new byte[resourceSize(soundId)];
            in.readFully(data);
            InputStream is = new ByteArrayInputStream(data);
            soundPlayers[soundId] = Manager.createPlayer(is, "audio/midi");
            soundPlayers[soundId].realize();
            VolumeControl vc;
            (vc = (VolumeControl)soundPlayers[soundId].getControl("VolumeControl")).setLevel(80);
            is.close();
            closeStream(in);
         } catch (Exception e) {
            e.printStackTrace();
            try {
               closeStream(in);
            } catch (Exception closeFailed) {
               // never opened, or closed already
            }
         }
         lastSoundTime = System.currentTimeMillis();
      }
   }

   /**
    * Records the track and loop count. Only with music on and the canvas visible and unpaused does
    * it load the track, stop the previous one if it is playing, and start this one. A start within
    * 100 ms of the last sound event waits 100 ms first. Negative ids are ignored, and start
    * failures are swallowed.
    */
   public static void playSound(int soundId, int loopCount) {
      if (soundId >= 0) {
         int previous = musicTrack;
         musicLoops = loopCount;
         musicTrack = soundId;
         if (musicOn && !hidden && !musicPaused) {
            // The player table is created here when loadAllSounds has not run first.
            if (soundPlayers == null) {
               try {
                  (openResourceAt("/sd.bin", 0)).close();
                  soundPlayers = new Player[resourceCount];
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

            loadSound(soundId);
            // 400 is Player.STARTED
            if (previous >= 0 && soundPlayers[previous] != null && soundPlayers[previous].getState() == 400) {
               stopTrack(previous, false);
            }

            try {
               if (System.currentTimeMillis() - lastSoundTime < 100L) {
                  Thread.sleep(100L);
               }

               musicLoops = loopCount;
               musicTrack = soundId;
               soundPlayers[soundId].setLoopCount(loopCount);
               soundPlayers[soundId].start();
            } catch (Exception e) {
            }

         }
      }
   }

   /**
    * Stops the track and rewinds it to 0, so the next start plays from the beginning. With
    * releasePlayer set, it also closes the Player.
    */
   private static void stopTrack(int trackIndex, boolean releasePlayer) {
      if (trackIndex >= 0 && soundPlayers != null && soundPlayers[trackIndex] != null) {
         try {
            soundPlayers[trackIndex].stop();
            soundPlayers[trackIndex].setMediaTime(0L);
            // Releasing also resets musicTrack to -1, so a later stopCurrentTrack does nothing until
            // another sound is played.
            if (releasePlayer) {
               soundPlayers[trackIndex].close();
               musicTrack = -1;
               musicLoops = -1;
               System.gc();
            }
            lastSoundTime = System.currentTimeMillis();
         } catch (Exception e) {
         }

      }
   }

   public static void stopCurrentTrack() {
      stopTrack(musicTrack, false);
   }

   /**
    * Returns entry index of the s.bin table; the index must lie within it.
    */
   public static String getString(int index) {
      return strings[index];
   }

   /**
    * s.bin is an unsigned short count followed by that many UTF strings.
    */
   private static void loadStrings() {
      try {
         DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/s.bin"));
         strings = new String[in.readUnsignedShort()];

         for(int i = 0; i < strings.length; ++i) {
            strings[i] = in.readUTF();
         }

         closeStream(in);
      } catch (Exception e) {
         ErrorLog.log(e, "s");
      }

   }

   private static void loadStage(int sceneId) {
      try {
         DataInputStream in = openResourceAt("/c.bin", sceneId);
         // resourceSize is taken before closeStream drops the offset table.
         sceneData = new byte[resourceSize(sceneId)];
         in.readFully(sceneData, 0, sceneData.length);
         closeStream(in);
      } catch (Exception e) {
         ErrorLog.log(e, "scene");
      }

   }

   /**
    * Layout: a layer count byte and that many layer ids, a 2-byte animation count and 2-byte ids,
    * a 2-byte actor count, and one block per actor. Example: a block at offset 30 whose first two
    * bytes hold 40 ends at 76, where the next one begins.
    */
   private static void parseSceneData() {
      int offset = 0;
      sceneLayerCount = readByte(sceneData, 0);
      ++offset;
      layerIds = new byte[sceneLayerCount];

      for(int i = 0; i < sceneLayerCount; ++i) {
         layerIds[i] = readByte(sceneData, offset);
         ++offset;
      }

      sceneAnimationCount = readInt(sceneData, offset, 2);
      offset += 2;
      sceneAnimationIds = new short[sceneAnimationCount];

      for(int i = 0; i < sceneAnimationCount; ++i) {
         sceneAnimationIds[i] = (short)readInt(sceneData, offset, 2);
         offset += 2;
      }

      actorCount = readInt(sceneData, offset, 2);
      offset += 2;
      blockOffsets = new int[actorCount];
      blockZones = new short[actorCount * 4];
      blockAnimationIds = new int[actorCount];

      for(int i = 0; i < actorCount; ++i) {
         blockOffsets[i] = offset;
         // Bytes 4 to 7 of the block hold its animation id.
         blockAnimationIds[i] = readInt(sceneData, offset + 4, 4);
         blockZones[i * 4] = (short)readInt(sceneData, offset + 10 + 3 + 1, 2);
         blockZones[i * 4 + 1] = (short)readInt(sceneData, offset + 12 + 3 + 1, 2);
         blockZones[i * 4 + 2] = (short)readInt(sceneData, offset + 14 + 3 + 1, 2);
         blockZones[i * 4 + 3] = (short)readInt(sceneData, offset + 16 + 3 + 1, 2);
         // Each block starts with its body length; the record is that length plus 6 bytes
         offset += 6 + readInt(sceneData, offset, 2);
      }

      // parseSceneGroups starts reading at dataEnd, so parseSceneData must run on the same sceneData first.
      dataEnd = offset;
      activeCount = actorCount;
   }

   private static void clearSceneTables() {
      sceneLayerCount = 0;
      layerIds = null;
      actorCount = 0;
      sceneAnimationCount = 0;
      sceneAnimationIds = null;
      blockAnimationIds = null;
      blockOffsets = null;
      blockZones = null;
   }

   private static void clearSceneGroups() {
      enemyGroupCount = 0;
      groupAnimationIds = null;
      groupWaveCounts = null;
      groupWaveDrops = (short[][])null;
      groupWaveEnemies = (byte[][][])null;
   }

   /**
    * Group table: per group, a 2-byte animation id and a wave count byte; per wave, a 2-byte drop
    * value, a record count byte and 10 bytes per record. Example: 3 records copy 30 bytes.
    */
   private static void parseSceneGroups() {
      int offset = dataEnd;
      enemyGroupCount = readByte(sceneData, offset);
      // A zero group count returns before any array is built, leaving the group arrays as they
      // were, null after clearSceneGroups.
      if (enemyGroupCount == 0) {
         return;
      }

      ++offset;
      groupAnimationIds = new short[enemyGroupCount];
      groupWaveCounts = new short[enemyGroupCount];
      groupWaveDrops = new short[enemyGroupCount][];
      groupWaveEnemies = new byte[enemyGroupCount][][];

      for(int i = 0; i < enemyGroupCount; ++i) {
         groupAnimationIds[i] = readShort(sceneData, offset);
         offset += 2;
         byte entryCount = readByte(sceneData, offset);
         ++offset;
         groupWaveCounts[i] = (short)entryCount;
         groupWaveDrops[i] = new short[entryCount];
         groupWaveEnemies[i] = new byte[entryCount][];

         for(int j = 0; j < entryCount; ++j) {
            groupWaveDrops[i][j] = readShort(sceneData, offset);
            offset += 2;
            byte recordCount = readByte(sceneData, offset);
            ++offset;
            // Each entry holds 10 bytes per record
            groupWaveEnemies[i][j] = new byte[recordCount * 10];
            copyBytes(sceneData, offset, groupWaveEnemies[i][j]);
            offset += groupWaveEnemies[i][j].length;
         }
      }
   }

   private static void releaseAnimations() {
      animationImages = null;
      animations = null;
      animationCount = 0;
      animationFlags = null;
   }


















	/**
	 * Sizes the animation arrays from the first short of a.bin on the first call. It then loads
	 * and caches the requested record, skipping its leading unsigned short, and makes sure its
	 * images are loaded. A failure is logged, and animations[index] is returned as it stands,
	 * possibly null.
	 */
	private static Animation loadAnimation(int index) {
		try {
			if (animations == null) {
				DataInputStream dataInputStream = openResource("/a.bin");
				animationCount = dataInputStream.readShort();
				closeStream(dataInputStream);
				animations = new Animation[animationCount];
				animationFlags = new int[animationCount];
			}

			if (animations[index] == null) {
				DataInputStream dataInputStream = openResourceAt("/a.bin", index);
				dataInputStream.readUnsignedShort();
				Animation anim = new Animation();
				anim.load(dataInputStream);
				closeStream(dataInputStream);
				animations[index] = anim;
				animationFlags[index] = anim.flags;
			}

			loadAnimationImages(index);
		} catch (Exception e) {
			ErrorLog.log(e, "anim");
		}
		return animations[index];
	}

	/**
	 * Loads each image the animation names once into the shared table, then gives every live actor
	 * using this animation a frames array pointing at those images. Animations with flag bit 1 set
	 * have no images and are skipped.
	 */
	public static void loadAnimationImages(int index) {
		if (animationImages == null) {
			animationImages = new Image[Resources.animationImageNames.length];
		}

		Animation anim = animations[index];
		if ((anim.flags & 1) == 0) {
			for (int i = 0; i < anim.imageIds.length; i++) {
				int imageIndex = anim.imageIds[i];
				try {
					if (animationImages[imageIndex] == null) {
						animationImages[imageIndex] = Image.createImage(new StringBuffer().append("/").append(Resources.animationImageNames[imageIndex]).toString());
					}
				} catch (IOException e) {
					ErrorLog.log(e, new StringBuffer().append("   error animation image").append(Resources.animationImageNames[imageIndex]).toString());
				}
			}

			for (int i = 0; i < activeCount; i++) {
				if (actors[i] != null && actors[i].animation != null && actors[i].animationId == index) {
					actors[i].frames = new Image[anim.imageIds.length];
					for (int j = 0; j < anim.imageIds.length; j++) {
						actors[i].frames[j] = animationImages[anim.imageIds[j]];
					}
				}
			}
		}
	}

	/**
	 * Nulls the shared image slots, so any other animation using the same ids loses them too until
	 * loadAnimationImages runs for it again.
	 */
	public static void unloadAnimationImages(int index) {
		if (animations == null) {
			return;
		}
		Animation anim = animations[index];
		for (int i = 0; i < anim.imageIds.length; i++) {
			int imageIndex = anim.imageIds[i];
			animationImages[imageIndex] = null;

			for (int j = 0; j < activeCount; j++) {
				if (actors[j].animationId == index) {
					actors[j].frames = null;
				}
			}
		}
		System.gc();
	}

	/**
	 * Resets all pool actors and empties the live range and the draw list; the pool objects
	 * themselves are kept.
	 */
	private static void resetActorPool() {
		drawCount = 0;
		activeCount = 0;

		for (int i = 0; i < actorPoolSize; i++) {
			actors[i].reset();
			actors[i].frames = null;
			actors[i].slot = -1;
		}
	}

	/**
	 * spawnIndex is the next free pool index and counts down from the top.
	 */
	private static void initActorPool() {
		drawCount = 0;
		activeCount = 0;

		actors = new Player2[actorPoolSize];
		drawList = new Player2[actorPoolSize];

		for (int i = 0; i < actorPoolSize; i++) {
			actors[i] = new Player2();
			actors[i].slot = -1;
		}

		spawnIndex = actorPoolSize;
		pendingSpawns = 0;
	}

	/**
	 * Takes actors from the top of the pool downward. With actorPoolSize 120, the first call uses index
	 * 119 and the 120th uses 0. Another call after that would index -1, so at most actorPoolSize
	 * spawns fit between initActorPool calls.
	 */
	public static Player2 spawnActor(int effectIndex, int param) {
		loadAnimation(effectIndex);
		loadAnimationImages(effectIndex);
		spawnIndex--;
		Player2 actor = actors[spawnIndex].init(spawnIndex, effectIndex, param);
		actors[spawnIndex].rewindAnimation();
		pendingSpawns++;
		return actor;
	}

	private static void swapActors(Player2[] list, int first, int second) {
		Player2 tmp = list[second];
		list[second] = list[first];
		list[first] = tmp;
	}

	/**
	 * Scene actors (index below actorCount) stay in place, reset and put in state 28. Spawned
	 * actors are bubbled to the end of the live range, which then shrinks: with activeCount 12,
	 * removing 10 moves actor 11 to 10 and leaves activeCount 11.
	 */
	private static void removeActor(int index) {
		if (index < actorCount) {
			int slot = index;
			actors[index].reset();
			actors[index].slot = slot;
			actors[index].setState(28, true);
		} else {
			// Bubble the removed actor to the end of the active range; the later ones move up
			actors[index].reset();
			actors[index].slot = -1;
			for (int slot = index; slot < activeCount - 1; slot++) {
				Player2 tmp = actors[slot + 1];
				actors[slot + 1] = actors[slot];
				actors[slot] = tmp;
				actors[slot].slot = slot;
			}
			activeCount--;
		}
		rebuildDrawList();
	}

	/**
	 * drawList is sized actorPoolSize, so it can hold every actor. Only actors with a slot, without flag
	 * 80 and with an animation whose bit 1 is clear are drawn.
	 */
	private static void registerActor(int index) {
		Player2 actor = actors[index];
		if (actor.slot > -1) {
			if (!actor.hasFlag(80) && actor.animation != null && (actor.animation.flags & 1) == 0) {
				drawList[drawCount] = actor;
				drawCount++;
			}
		}
	}

	/**
	 * Rebuilds drawList from the live range, in pool order; updateGame sorts it afterwards.
	 */
	public static void rebuildDrawList() {
		drawCount = 0;
		for (int i = 0; i < activeCount; i++) {
			registerActor(i);
		}
	}

	/**
	 * noticePage serves as the current page and noticeLineCount as the wrapped line count. An index of -1,
	 * or a -1 entry in portraitActions, shows no portrait.
	 */
	public static void showNotice(int index, String text, String labelText) {
		leftSide = false;
		noticeShown = true;
		noticePortrait = null;

		noticeDone = false;
		noticePage = 0;

		speakerName = text;
		noticeLines = TextUtil.wrap(labelText, font, 172, '^');
		noticeLineCount = noticeLines.length;
		if (index != -1 && portraitActions[index] != -1) {
			noticePortrait = new Player2();
			// The portrait uses animation 51, with frames copied from the shared image table.
			noticePortrait.animation = loadAnimation(51);
			noticePortrait.frames = new Image[noticePortrait.animation.imageIds.length];
			for (int i = 0; i < noticePortrait.animation.imageIds.length; i++) {
				noticePortrait.frames[i] = animationImages[noticePortrait.animation.imageIds[i]];
			}
			if (portraitActions[index] <= 5) {
				leftSide = true;
			} else {
				leftSide = false;
			}
			noticePortrait.setAction(portraitActions[index], true);
			noticePortrait.refresh();
			noticePortrait.posX = 100;
			noticePortrait.posY = 100;
			noticePortrait.posZ = 100;
			noticePortrait.drawLayer = 20;
		}
		BaseCanvas.clearKeys();
	}

	/**
	 * Portrait and name box show only for a non-empty speaker other than "无". The name box is
	 * speakerName.length() * charWidth + 4 wide and sits 43 px from the portrait's side: 3
	 * characters at 12 px give 40.
	 */
	private static void drawNotice(Painter painter, Graphics graphics) {
		if (noticeShown) {
			if (noticePortrait != null && speakerName.length() != 0 && !speakerName.equals("\u65e0")) {
				if (leftSide) {
					noticePortrait.draw(painter, 1, noticeBoxY - 1, false, false);
				} else {
					noticePortrait.draw(painter, 176, noticeBoxY - 1, false, false);
				}
			}
			if (leftSide) {
				if (speakerName.length() != 0 && !speakerName.equals("\u65e0")) {
					nameBoxWidth = speakerName.length() * charWidth + 4;
					graphics.setColor(0);
					graphics.fillRect(43, nameBoxY, nameBoxWidth, nameBoxHeight);
					graphics.setColor(13027014);
					graphics.drawRect(43, nameBoxY, nameBoxWidth, nameBoxHeight);
					graphics.setColor(15975197);
					graphics.drawString(speakerName, 45, nameBoxY + 2, 0);
				}
			} else {
				if (speakerName.length() != 0 && !speakerName.equals("\u65e0")) {
					nameBoxWidth = speakerName.length() * charWidth + 4;
					graphics.setColor(0);
					graphics.fillRect(176 - nameBoxWidth - 43, nameBoxY, nameBoxWidth, nameBoxHeight);
					graphics.setColor(13027014);
					graphics.drawRect(176 - nameBoxWidth - 43, nameBoxY, nameBoxWidth, nameBoxHeight);
					graphics.setColor(15975197);
					graphics.drawString(speakerName, 176 - nameBoxWidth - 43 + 2, nameBoxY + 2, 0);
				}
			}
			graphics.setColor(0);
			graphics.fillRect(0, noticeBoxY, 174, noticeBoxHeight);
			graphics.setColor(13027014);
			graphics.drawRect(0, noticeBoxY, 174, noticeBoxHeight);
			graphics.setColor(16777215);
			// Two lines of text per page
			for (int line = 0; line < 2; line++) {
				int lineIndex;
				if ((lineIndex = noticePage * 2 + line) < noticeLineCount) {
					graphics.drawString(noticeLines[lineIndex], 2, noticeBoxY + lineHeight * line + 2, 0);
				}
			}
		}
	}

	private static void resetNotice() {
		noticeShown = false;
		noticeDone = true;
		noticePage = 0;
		noticeLineCount = 0;
	}

	public static void clearNotice() {
		resetNotice();
		speakerName = null;
		noticeLines = null;
	}

	/**
	 * The page count is noticeLineCount / 2 rounded up. For 5 lines that is 3 pages (0 to 2). A press on
	 * the last page, or with no lines at all, sets dirty instead.
	 */
	private static void handleNoticeInput() {
		if (BaseCanvas.isKeyPressed(16)) {
			BaseCanvas.clearKeys();
			int parity = noticeLineCount % 2;
			if (noticePage + 1 < (parity == 0 ? 0 : 1) + noticeLineCount / 2) {
				noticePage++;
				return;
			}
			noticeDone = true;
		}
	}

	/**
	 * fadeMode -1 turns drawFadeOverlay off entirely.
	 */
	private static void resetFade() {
		fadeMode = -1;
		fadeStep = 0;
		// With fadeMode -1, Java's -1 % 2 is -1, so updateTransition takes the count-down branch,
		// and from fadeStep 0 it ends on its first call.
		fadeRunning = true;
		fadeDone = false;
	}

	/**
	 * Odd values count fadeStep up from 0 and reach 10 after 10 updates. Even values count down from
	 * 10 and finish on the 11th update, when fadeStep would drop to -1 and is clamped to 0.
	 */
	public static void startFade(int value) {
		fadeMode = value;
		fadeStep = 10;
		if (value % 2 == 1) {
			fadeStep = 0;
		}
		fadeRunning = true;
		fadeDone = false;
	}

	/**
	 * Runs only from tick while fadeRunning is set, which also blocks input and the state's own
	 * tick.
	 */
	private static void updateTransition() {
		if (fadeRunning) {
			if (fadeMode % 2 == 1) {
				fadeStep++;
				if (fadeStep >= 10) {
					fadeDone = true;
					fadeRunning = false;
					fadeStep = 10;
					return;
				}
			} else {
				fadeStep--;
				if (fadeStep < 0) {
					fadeDone = true;
					fadeRunning = false;
					fadeStep = 0;
				}
			}
		}
	}

	private static void drawFadeOverlay(Graphics graphics) {
		if (fadeMode == -1) {
			return;
		}
		graphics.setColor(0);
		// Progress in 16.16 fixed point
		int min = Math.min(fadeStep * 65536 / 10, 65536);
		if (!fadeDone) {
			for (int row = 0; row < 11; row++) {
				for (int col = 0; col < 13; col++) {
					// Cell edges use integer division, so 13 columns of 13 or 14 px cover 176
					// exactly and 11 rows cover 208.
					int x0 = col * 176 / 13;
					int y0 = row * 208 / 11;
					int cellW = (col + 1) * 176 / 13 - x0;
					int cellH = (row + 1) * 208 / 11 - y0;
					// Cells grow faster as row * col rises. At fadeStep 5, cell (10,12) reaches 32768
					// * 4.75, which is clamped to a full cell, while cell (0,0) is only half
					// filled.
					int scaled = Math.min(min + 2 * min * (row * col) / 64, 65536);
					graphics.fillRect(x0 + 0, y0 + 0, cellW * scaled / 65536, cellH * scaled / 65536);
				}
			}
			return;
		}
		// After the fade ends, odd modes keep the whole screen black and even modes draw nothing.
		if (fadeMode % 2 == 1) {
			graphics.fillRect(0, 0, 176, 208);
		}
	}

	private static void initCamera() {
		// The bounds use mapPixelW and mapPixelH, so initMapView must run first.
		camera = new Viewport(0, 0, 176, 208, 88, 167);
		camera.setBounds(0, 0, mapPixelW, mapPixelH);
	}

	/**
	 * Snaps the camera to the hero and forces a full map redraw.
	 */
	private static void bindPlayer(Player2 newPlayer) {
		player = newPlayer;
		if (player == null) {
			player = new Player2();
		}
		camera.followX(player.posX, 0, 0, true);
		camera.followY(player.posY, 0, 0, true);
		cameraMoved = camera.update();
		redrawAll = true;
	}

	private static void releaseCamera() {
		camera = null;
		player = null;
	}

	/**
	 * mapIndex must be -1 (no map) or 0 to 8. The grid is read only while miniMapCells is null, so a
	 * later call with another sceneId keeps the old grid until releaseMiniMap runs.
	 */
	public static void loadMiniMap(int sceneId, int mapIndex) {
		miniMapIndex = mapIndex;
		if (miniMapIndex == -1) {
			return;
		}

		miniMapTiles = loadImage(48);

		if (miniMapRevealed == null) {
			miniMapRevealed = new boolean[9][][];
		}

		if (miniMapCells == null) {
			try {
				DataInputStream dataInputStream = openResource(new StringBuffer().append("/sm_").append(sceneId)
						.append(".bin").toString());
				// Header: a byte, the cell value width (see readValue), two skipped shorts, then
				// columns and rows.
				dataInputStream.readByte();
				byte valueType = dataInputStream.readByte();
				dataInputStream.readShort();
				dataInputStream.readShort();
				miniMapCols = dataInputStream.readShort();
				miniMapRows = dataInputStream.readShort();
				miniMapCells = new short[miniMapRows][miniMapCols];
				// Revealed flags per mapIndex survive releaseMiniMap, so earlier progress on that map
				// is kept.
				if (miniMapRevealed[mapIndex] == null) {
					miniMapRevealed[mapIndex] = new boolean[miniMapRows][miniMapCols];
				}

				for (int row = 0; row < miniMapRows; row++) {
					for (int column = 0; column < miniMapCols; column++) {
						// Cells are read unsigned and cast to short, so the high 4 transform bits
						// survive.
						miniMapCells[row][column] = (short) readValue(dataInputStream, valueType, true);
					}
				}
				closeStream(dataInputStream);
			} catch (Exception e) {
				ErrorLog.log(e, "smd");
				return;
			}
		}
	}

	/**
	 * Marks one cell seen and moves the cursor there. miniMapRevealed[mapIndex] must already have
	 * been built by loadMiniMap for the same map.
	 */
	public static void revealMiniMapCell(int mapIndex, int row, int col) {
		miniMapCursorCol = col;
		miniMapCursorRow = row;
		miniMapIndex = mapIndex;
		miniMapRevealed[mapIndex][row][col] = true;
		miniMapScrollCol = 0;
		miniMapScrollRow = 0;
		if (miniMapScrollCol < 0) {
			miniMapScrollCol = 0;
		}
		if (miniMapScrollRow < 0) {
			miniMapScrollRow = 0;
		}
	}

	/**
	 * Drops the grid and the tile image but keeps miniMapRevealed, so seen cells survive level
	 * changes.
	 */
	public static void releaseMiniMap() {
		miniMapTiles = null;
		releaseImageAt(48);
		miniMapCells = null;
		miniMapCols = 0;
		miniMapRows = 0;
		miniMapCursorCol = 0;
		miniMapCursorRow = 0;
		miniMapScrollCol = 0;
		miniMapScrollRow = 0;
		miniMapIndex = -1;
	}

	/**
	 * Draws revealed, non-empty cells from the scroll position to the last row and column as 16 px
	 * tiles starting at (62, 78). The cursor cell gets an extra overlay taken from x 112 of the
	 * tile strip.
	 */
	private static void drawMiniMap(Painter painter, Graphics graphics) {
		if (miniMapIndex == -1) {
			return;
		}
		int left = miniMapScrollCol;
		int right = miniMapCols;
		int top = miniMapScrollRow;
		int bottom = miniMapRows;
		if (top < 0) {
			top = 0;
		}
		if (bottom >= miniMapRows) {
			bottom = miniMapRows - 1;
		}
		if (left < 0) {
			left = 0;
		}
		if (right >= miniMapCols) {
			right = miniMapCols - 1;
		}
		graphics.setColor(2368549);
		for (int row = top; row <= bottom; row++) {
			for (int col = left; col <= right; col++) {
				short cell;
				// Low 12 bits: tile index + 1, high 4 bits: transform
				int tileIndex = ((cell = miniMapCells[row][col]) & 0xfff) - 1;
				int kind = (cell & 0xf000) >> 12;
				// Cells are 16 px. For example, col 3 with miniMapScrollCol 0 lands at x = 64 + 48 - 2 =
				// 110.
				int x = 64 + (col << 4) - (miniMapScrollCol << 4) - 2;
				int y = 80 + (row << 4) - (miniMapScrollRow << 4) - 2;
				int srcX = tileIndex << 4;
				if (tileIndex >= 0 && miniMapRevealed[miniMapIndex][row][col]) {
					painter.drawRegion(miniMapTiles, srcX, 0, 16, 16, kind, x, y, 0);
					if (miniMapCursorCol == col && miniMapCursorRow == row) {
						painter.drawRegion(miniMapTiles, 112, 0, 16, 16, 0, x, y, 0);
					}
				}
			}
		}
	}

	private static void releaseLayers() {
		tilesPerRow = null;
		layerRows = null;
		layerCols = null;
		layerTileW = null;
		layerTileH = null;
		mapTiles = null;
	}

	/**
	 * Reads record levelIndex of p<layer>.bin: a layer count, then for each layer its kind,
	 * columns, rows, tile width and height, and the cells row by row. It also sets levelId.
	 */
	private static void loadMapLayers(int layer, int levelIndex) {
		try {
			levelId = levelIndex;
			DataInputStream dataInputStream = openResourceAt(
					new StringBuffer().append("/p").append(layer).append(".bin").toString(), levelIndex);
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
							mapTiles[i][row][col] = dataInputStream.readByte();
							// Scanning top to bottom, lastZeroRow ends up as the last row containing
							// a 0.
							if (mapTiles[i][row][col] == 0) {
								lastZeroRow = row;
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
	 * Derives the map size from layer 0 and the collision size from layer 2, sizes the wrapping
	 * buffer and loads the level's tile images. Example with 16 px tiles: the buffer is 192 by
	 * 224, with 12 columns and 14 rows.
	 */
	private static void initMapView() {
		mapRows = layerRows[0];
		mapCols = layerCols[0];
		tileW = layerTileW[0];
		tileH = layerTileH[0];
		mapPixelW = mapCols * tileW;
		mapPixelH = mapRows * tileH;
		collisionRows = layerRows[2];
		collisionCols = layerCols[2];
		collisionTileW = layerTileW[2];
		collisionTileH = layerTileH[2];
		collisionPixelW = collisionCols * collisionTileW;
		collisionPixelH = collisionRows * collisionTileH;
		tileBufferW = (176 + 176 % tileW) / tileW * tileW + tileW;
		tileBufferH = (208 + 208 % tileH) / tileH * tileH + tileH;
		bufferTileRows = tileBufferH / tileH;
		bufferTileCols = tileBufferW / tileW;
		// The offscreen buffer is only recreated when useTileBuffer is set. Otherwise the previous
		// mapImage is kept.
		if (useTileBuffer) {
			mapImage = Image.createImage(tileBufferW, tileBufferH);
			mapGraphics = mapImage.getGraphics();
		}

		tileImages = new Image[Resources.levelTileSets[levelId].length];
		tilesPerRow = new byte[tileImages.length];

		for (int i = 0; i < tileImages.length; i++) {
			try {
				tileImages[i] = Image.createImage(
						new StringBuffer().append("/").append(Resources.tileImageNames[Resources.levelTileSets[levelId][i]]).toString());
			} catch (IOException e) {
				ErrorLog.log(e, new StringBuffer().append("!!! /").append(Resources.tileImageNames[Resources.levelTileSets[levelId][i]])
						.toString());
			}

			// Tile image i is cut using layer i's tile width.
			tilesPerRow[i] = (byte) (tileImages[i].getWidth() / layerTileW[i]);
		}

		tileShiftX = 4;
		tileShiftY = 4;

		redrawAll = true;
	}

	private static void releaseTileImages() {
		mapTiles = null;
		tileImages = null;
		layerRows = null;
		layerCols = null;
		layerTileW = null;
		layerTileH = null;
		mapImage = null;
		mapGraphics = null;
		mapRenderer = null;
		System.gc();
	}

























































    /**
     * Works out the visible tile range, clamped to the map, and draws layer 0 either through the
     * wrapping buffer or straight to the screen. Nothing is drawn while a scrolling text runs.
     */
    private void drawMap(Painter painter, Graphics graphics) {
        int srcX = 0;
        int srcY = 0;
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        int viewX = camera.getX();
        int viewY = camera.getY();
        int viewW = camera.width;
        int viewH = camera.height;
        int firstCol = viewX >> tileShiftX;
        int lastCol = viewX + viewW >> tileShiftX;

        // The row start divides by tileH, while the other bounds shift by tileShiftX and
        // tileShiftY; the two agree for 16 px tiles.
        int firstRow = viewY / tileH;
        int lastRow = viewY + viewH >> tileShiftY;

        if (firstRow < 0) {
            firstRow = 0;
        }
        if (lastRow >= mapRows) {
            lastRow = mapRows - 1;
        }
        if (firstCol < 0) {
            firstCol = 0;
        }
        if (lastCol >= mapCols) {
            lastCol = mapCols - 1;
        }
        if (scrollTextActive) {
            return;
        }
        // When useTileBuffer is set, tiles are drawn into the wrapping mapImage buffer and copied out.
        // Otherwise they are drawn straight to the screen, offset by the camera.
        if (useTileBuffer) {
            mapRenderer = createView(mapGraphics);

            if (redrawAll) {

                viewStartCol = firstCol;

                viewEndCol = lastCol;

                viewStartRow = firstRow;
                viewEndRow = lastRow;
                drawTiles(mapRenderer, mapGraphics, viewStartCol, viewStartRow, viewEndCol, viewEndRow, true, 0, 0);
                redrawAll = false;
            } else {
                // Only the newly exposed columns and rows are drawn into the wrapping buffer
                if (firstCol != viewStartCol || lastCol != viewEndCol) {
                    if (lastCol > viewEndCol) {
                        drawTiles(mapRenderer, mapGraphics, viewEndCol + 1, firstRow, lastCol, lastRow, true, 0, 0);
                    } else {
                        drawTiles(mapRenderer, mapGraphics, firstCol, firstRow, viewStartCol - 1, lastRow, true, 0, 0);
                    }
                    viewStartCol = firstCol;
                    viewEndCol = lastCol;
                }
                if (firstRow != viewStartRow || lastRow != viewEndRow) {
                    if (lastRow > viewEndRow) {
                        drawTiles(mapRenderer, mapGraphics, firstCol, viewEndRow + 1, lastCol, lastRow, true, 0, 0);
                    } else {
                        drawTiles(mapRenderer, mapGraphics, firstCol, firstRow, lastCol, viewStartRow - 1, true, 0, 0);
                    }
                    viewStartRow = firstRow;
                    viewEndRow = lastRow;
                }
            }
            // Example: buffer width 192, viewX 100 and width 176 give srcX 100 and endX 84, so the
            // view wraps: 92 px come from x 100 and 84 px from x 0.
            srcX = viewX % tileBufferW;
            srcY = viewY % tileBufferH;

            int endX = (viewX + viewW) % tileBufferW;
            int endY = (viewY + viewH) % tileBufferH;
            // Copy the view out of the wrapping buffer, split where it wraps around
            if (endX > srcX) {
                if (endY > srcY) {
                    painter.drawRegion(mapImage, srcX, srcY, viewW, viewH, 0, 0, 0, 0);
                } else {
                    painter.drawRegion(mapImage, srcX, srcY, viewW, viewH - endY, 0, 0, 0, 0);
                    painter.drawRegion(mapImage, srcX, 0, viewW, endY, 0, 0, 0 + viewH - endY, 0);
                }
            } else if (endY > srcY) {
                painter.drawRegion(mapImage, srcX, srcY, viewW - endX, viewH, 0, 0, 0, 0);
                painter.drawRegion(mapImage, 0, srcY, endX, viewH, 0, 0 + viewW - endX, 0, 0);
            } else {
                painter.drawRegion(mapImage, srcX, srcY, viewW - endX, viewH - endY, 0, 0, 0, 0);
                painter.drawRegion(mapImage, srcX, 0, viewW - endX, endY, 0, 0, 0 + viewH - endY, 0);
                painter.drawRegion(mapImage, 0, srcY, endX, viewH - endY, 0, 0 + viewW - endX, 0, 0);
                painter.drawRegion(mapImage, 0, 0, endX, endY, 0, 0 + viewW - endX, 0 + viewH - endY, 0);
            }
        } else {
            // Without the buffer, colour bands fill y 32 to 192 behind the tiles. The palette is
            // chosen by the height of tile image 1: heights 16 and 48 share one palette, 32 and 64
            // the other.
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

            drawTiles(painter, graphics, firstCol, firstRow, lastCol, lastRow, false, viewX, viewY);
        }
        // Puts back the clip size read at the start.
        graphics.setClip(0, 0, clipW, clipH);
    }

    /**
     * Draws layer 0 from row1 to row2 and col1 to col2, inclusive. A cell's low 12 bits hold the
     * tile index plus one (0 draws nothing) and its high 4 bits a transform. With 8 tiles per row,
     * index 19 is taken from (48, 32).
     */
    private static void drawTiles(Painter painter, Graphics graphics, int col1, int row1, int col2, int row2, boolean useMapOffset, int camX, int camY) {
        graphics.setColor(0);
        if (useMapOffset) {
            for (int row = row1; row <= row2; row++) {
                for (int col = col1; col <= col2; col++) {
                    short tileValue;
                    int tileIndex = ((tileValue = mapTiles[0][row][col]) & 0xfff) - 1;
                    int rotMode = (tileValue & 0xf000) >> 12;

                    // Dest positions wrap by bufferTileCols and bufferTileRows, so the same buffer cells
                    // are reused as the view scrolls. The shifts only agree with tileW and tileH
                    // when those are powers of two matching tileShiftX and tileShiftY.
                    int destX = col % bufferTileCols << tileShiftX;
                    int destY = row % bufferTileRows << tileShiftY;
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

                    // Direct mode draws at the map position minus the camera position.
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

    /**
     * changeState runs onEnterSaveMenu at once, which sets saveStep to 0, and the assignment below
     * then overrides it. Flags 4 keep the level loaded behind the menu.
     */
    public final void openSaveScreen(boolean flag) {
        changeState(33, 4, null);
        // saveStep 1 asks whether to save; 0 starts saving at once through updateSaveTimer.
        if (flag) {
            saveStep = 1;
        } else {
            saveStep = 0;
        }
    }


    /**
     * Returns to the state that was current when the menu opened, normally the level. Flags 2 skip
     * that state's enter step, so it resumes as it was.
     */
    private void closeSaveMenu() {
        changeState(previousState, 2, null);
    }

    private static void onEnterSaveMenu() {
        saveTicks = 0;

        saveStep = 0;

        menuSelection = 0;

        menuState = 0;
        // menuDone false holds off updateGame until one of the menu's paths sets it true.
        menuDone = false;
    }

    private void handleSaveInput() {
        // Keys 260 and 2056 move the selection within the three entries, and only in the list
        // view.
        if (menuState == 0 && BaseCanvas.isKeyPressed(260) && menuSelection > 0) {
            menuSelection--;
        }
        if (menuState == 0 && BaseCanvas.isKeyPressed(2056) && menuSelection < savePointMenuItems.length - 1) {
            menuSelection++;
        }
        // Entry 0: either key closes the menu.
        if (menuSelection == 0) {
            if (BaseCanvas.isKeyPressed(48)) {
                closeSaveMenu();

                menuDone = true;
            } else if (BaseCanvas.isKeyPressed(64)) {
                closeSaveMenu();

                menuDone = true;
            }
        } else if (menuSelection == 1) {
            if (menuState == 0) {
                if (BaseCanvas.isKeyPressed(48)) {
                    menuState = 1;
                } else if (BaseCanvas.isKeyPressed(64)) {
                    closeSaveMenu();
                    menuDone = true;
                }
            } else if (menuState == 1) {
                // saveStep 1 is the save question, where confirming moves to 0 and starts saving. 2
                // is the finished state, which either key leaves.
                if (saveStep == 1) {
                    if (BaseCanvas.isKeyPressed(48)) {
                        saveStep = 0;
                    } else if (BaseCanvas.isKeyPressed(64)) {
                        menuState = 0;
                    }
                } else if (saveStep == 2) {
                    if (BaseCanvas.isKeyPressed(48)) {
                        menuState = 0;
                    } else if (BaseCanvas.isKeyPressed(64)) {
                        menuState = 0;
                    }
                }
            }
        } else {
            if (BaseCanvas.isKeyPressed(48)) {
                // Keep the level and player position from before the switch to marketLevelId. While
                // levelId equals marketLevelId, saveGame writes these instead of the current
                // position. The copy must come before unloadLevelForMarket.
                returnLevelId = levelId;
                levelId = marketLevelId;
                stashHeroStats();
                returnX = Player2.player.posX;
                returnY = Player2.player.posY;

                unloadLevelForMarket();

                menuDone = true;

                changeState(10, 15, null);
                return;
            }
            if (BaseCanvas.isKeyPressed(64)) {
                closeSaveMenu();
                menuDone = true;
            }
        }
    }

    /**
     * Runs whenever entry 1 is selected and saveStep is 0, whatever menuState shows. The save
     * happens on the 5th tick; success shows step 2 for 21 ticks and then returns to the list.
     */
    private void updateSaveTimer() {
        if (menuSelection == 1) {
            if (saveStep == 0) {
                saveTicks++;
                if (saveTicks == 5) {
                    if (saveGame()) {
                        saveStep = 2;
                    } else {
                        // Not saved: back to the question, from where the player may try again.
                        saveStep = 1;
                        saveTicks = 0;
                    }
                }
            } else if (saveStep == 2) {
                saveTicks++;
                if (saveTicks > 20) {
                    menuState = 0;
                    saveTicks = 0;
                    saveStep = 1;
                    menuDone = true;
                }
            }
        }
    }

    /**
     * List view: image 28 split into three strips, entries 56 px apart from y 40, and cursor image
     * 21 at x 37, y 43 + 56 * selection. Message view: the question, progress or success box.
     */
    private void drawSaveMenu(Painter painter, Graphics graphics) {
        graphics.setColor(0xccccff);
        graphics.fillRect(0, 0, 176, 208);

        if (menuState == 0) {
            for (int i = 0; i < savePointMenuItems.length; i++) {
                painter.drawRegion(loadImage(28), 0, i * (loadImage(28).getHeight() / savePointMenuItems.length),
                        loadImage(28).getWidth(), loadImage(28).getHeight() / savePointMenuItems.length, 0,
                        88, 40 + i * (168 / savePointMenuItems.length), Graphics.TOP | Graphics.HCENTER);
                // The cursor is drawn inside the loop, three times at the same place.
                painter.drawImage(loadImage(21), 37, 40 + Math.abs(69 / savePointMenuItems.length - 17) / 2 + menuSelection * (168 / savePointMenuItems.length), 0, 0);
            }
        } else if (menuState == 1) {
            if (saveStep == 1) {
                drawMessageBox(painter, graphics, "是否保存游戏", 0xffffff);
            } else if (saveStep == 0) {
                drawMessageBox(painter, graphics, "正在保存游戏", 0xffffff);
            } else if (saveStep == 2) {
                drawMessageBox(painter, graphics, "游戏保存成功", 0xffffff);
            }
        }
        drawConfirmKey(painter);
        drawCancelKey(painter);
    }

    /**
     * Writes the whole save as one record, in this order: three ints for level and place; posZ,
     * baseY, hp, mp, level and exp; four shorts; money; then inventory, equipment, skills, eight
     * deck entries, flags and the revealed map. loadGame reads it in the same order. Failures are
     * logged, the store is closed and false is returned.
     */
    private static boolean saveGame() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("jsctgsms", true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Inside marketLevelId, the level and position kept on entry are stored. Otherwise the
            // current level and position are stored.
            if (levelId == marketLevelId) {
                dos.writeInt(returnLevelId);
                dos.writeInt(returnX);
                dos.writeInt(returnY);
            } else {
                dos.writeInt(levelId);
                dos.writeInt(Player2.player.posX);
                // Outside the market the third int is the hero's depth; loadGame reads it into
                // entryY.
                dos.writeInt(Player2.player.depth);
            }

            dos.writeInt(Player2.player.posZ);
            dos.writeInt(Player2.player.baseY);
            dos.writeInt(Player2.player.hp);
            dos.writeInt(Player2.player.mp);
            dos.writeInt(Player2.player.level);
            dos.writeInt(Player2.player.exp);
            dos.writeShort(Player2.player.attack);
            dos.writeShort(Player2.player.defense);
            dos.writeShort(Player2.player.agility);
            dos.writeShort(Player2.player.luck);
            dos.writeInt(Player2.player.money);

            dos.writeShort(inventory.count);
            for (int i = 0; i < inventory.count; i++) {
                Item2 item = inventory.items[i];
                dos.writeShort(item.id);
                // One byte per count; loadGame reads it back as a signed byte and adds that many
                // copies.
                dos.writeByte(item.count);
            }

            dos.writeShort(equipSlots.count);
            for (int i = 0; i < equipSlots.count; i++) {
                dos.writeShort(equipSlots.items[i].id);
            }

            dos.writeShort(learnedSkills.size);
            for (int i = 0; i < learnedSkills.size; i++) {
                Item item = (Item) learnedSkills.get(i);
                dos.writeShort(item.id);
                dos.writeByte(item.level);
            }

            // Deck slots: type byte (-1 empty, 0 inventory item, 1 skill) followed by the id
            int j = 0;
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

            // Nested lengths are written as bytes at every level, with 0 for a missing array; a
            // null table writes a single 0.
            if (miniMapRevealed != null) {
                dos.writeByte(miniMapRevealed.length);
                for (int row = 0; row < miniMapRevealed.length; row++) {
                    if (miniMapRevealed[row] == null) {
                        dos.writeByte(0);
                    } else {
                        dos.writeByte(miniMapRevealed[row].length);
                        for (int col = 0; col < miniMapRevealed[row].length; col++) {
                            if (miniMapRevealed[row][col] == null) {
                                dos.writeByte(0);
                            } else {
                                dos.writeByte(miniMapRevealed[row][col].length);
                                for (int layer = 0; layer < miniMapRevealed[row][col].length; layer++) {
                                    dos.writeBoolean(miniMapRevealed[row][col][layer]);
                                }
                            }
                        }
                    }
                }
            } else {
                dos.writeByte(0);
            }

            byte[] buf = baos.toByteArray();
            // Record ids start at 1, so the first addRecord creates record 1 and later saves
            // overwrite it.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, buf, 0, buf.length);
            } else {
                recordStore.addRecord(buf, 0, buf.length);
            }
            recordStore.closeRecordStore();
            dos.close();
            return true;
        } catch (Exception e) {
            ErrorLog.log(e, "!!!save ");
            closeStore(recordStore);
            return false;
        }
    }

    /**
     * Reads the save into the statics in saveGame's order, and the hero's init then applies them.
     * Inventory, equipment, skills and deck are rebuilt, with the deck entries pointing at the
     * rebuilt objects. Errors are logged and leave whatever was read so far.
     */
    private static void loadGame() {
        RecordStore recordStore = null;
        DataInputStream dis;
        try {
            recordStore = RecordStore.openRecordStore("jsctgsms", false);
            byte[] buf = recordStore.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            dis = new DataInputStream(bais);

            levelId = dis.readInt();
            entryX = dis.readInt();
            entryY = dis.readInt();
            playerZ = dis.readInt();
            playerBaseY = dis.readInt();
            playerHp = dis.readInt();
            playerMp = dis.readInt();
            level = dis.readInt();
            exp = dis.readInt();
            attackStat = dis.readShort();
            defenseStat = dis.readShort();
            playerAgility = dis.readShort();
            luckStat = dis.readShort();
            gold = dis.readInt();

            inventory.clear();
            inventory = new ItemBag();
            short itemCount = dis.readShort();
            for (int i = 0; i < itemCount; i++) {
                short itemId = dis.readShort();
                byte qty = dis.readByte();
                for (int j = 0; j < qty; j++) {
                    // Stack counts are rebuilt by adding one unit at a time.
                    inventory.addItem(itemId);
                }
            }

            equipSlots.clear();
            equipSlots = new ItemBag(8);

            short equipCount = dis.readShort();
            for (int i = 0; i < equipCount; i++) {
                short itemId;
                // Equipped ids are found in the rebuilt inventory and flagged; -1 gives an empty
                // slot.
                if ((itemId = dis.readShort()) != -1) {
                    Item2 item;
                    (item = inventory.find(itemId)).equipped = true;
                    equipSlots.set(item, i);
                } else {
                    equipSlots.set(new Item2(), i);
                }
            }

            learnedSkills.clear();
            short skillCount = dis.readShort();

            for (int i = 0; i < skillCount; i++) {
                Item item = new Item(dis.readShort());
                byte itemLevel = dis.readByte();

                // Skills start at level 1 and get level - 1 upgrades, so a saved level 3 gets two.
                for (int j = 1; j < itemLevel; j++) {
                    item.upgrade();
                }

                learnedSkills.add(item);
            }

            deck.clear();
            deck.resize(8);

            for (int slot = 0; slot < 8; slot++) {
                byte type = dis.readByte();
                short itemId = dis.readShort();

                // Type 0 resolves against the inventory and type 1 against learnedSkills. An id
                // not found leaves the slot cleared.
                if (type == 0) {
                    for (int i = 0; i < inventory.count; i++) {
                        Item2 item = inventory.items[i];
                        if (itemId == item.id) {
                            deck.set(item, slot);
                            break;
                        }
                    }
                } else if (type == 1) {
                    for (int i = 0; i < learnedSkills.size; i++) {
                        Item item = (Item) learnedSkills.get(i);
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

            // Flags are read for the saved count into the 200-entry table.
            for (int i = 0; i < flagCount; i++) {
                flags[i] = dis.readShort();
            }

            byte maxLayers;
            // A first byte of 0 leaves miniMapRevealed as it was.
            if ((maxLayers = dis.readByte()) > 0) {
                miniMapRevealed = new boolean[maxLayers][][];
                for (int layer = 0; layer < maxLayers; layer++) {
                    byte maxRows;
                    if ((maxRows = dis.readByte()) > 0) {
                        miniMapRevealed[layer] = new boolean[maxRows][];
                        for (int row = 0; row < maxRows; row++) {
                            byte maxCols;
                            if ((maxCols = dis.readByte()) > 0) {
                                miniMapRevealed[layer][row] = new boolean[maxCols];
                                for (int col = 0; col < maxCols; col++) {
                                    miniMapRevealed[layer][row][col] = dis.readBoolean();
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
            closeStore(recordStore);
        }
    }

    /**
     * True when the store exists and holds a record. A missing store throws, which gives false.
     */
    private static boolean hasSavedGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("jsctgsms", false);
            int records = store.getNumRecords();
            store.closeRecordStore();
            if (records > 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    // Maps a pixel position to a cell of the staggered diamond grid, packed as column << 16 | row
    private static int toHexIndex(int x, int y) {
        int baseX = (x / collisionTileW) * collisionTileW + collisionTileW / 2;
        int baseY = (y / collisionTileH) * collisionTileH + collisionTileH / 2;

        int dx = (x - baseX) * collisionTileH / 2;
        int dy = (y - baseY) * collisionTileW / 2;

        // Inside the diamond centred on the cell: even row 2 * (y / collisionTileH). Otherwise the point
        // belongs to the odd row offset by half a cell. Example with collisionTileW 32, collisionTileH 16: (20,10)
        // gives |32| + |32| ≤ 128, so col 0, row 0. (30,15) gives 224 > 128, so col 0, row 1.
        if (Math.abs(dx) + Math.abs(dy) <= (collisionTileW * collisionTileH) / 4) {
            return ((x / collisionTileW) << 16) | ((y / collisionTileH) * 2);
        } else {
            int adjX = x - collisionTileW / 2;
            int adjY = y - collisionTileH / 2;
            return ((adjX / collisionTileW) << 16) | ((adjY / collisionTileH) * 2 + 1);
        }
    }

    // Pixel position to tile cell, packed as column << 16 | row
    private static int toTileKey(int x, int y) {
        return ((x / tileW) << 16) | (y / tileH);
    }

    /**
     * Returns the stored value minus 1, or -1 off the map. With inMapSpace, x and y are column and
     * row; otherwise they are pixels, and layer 2 uses the collision bounds (the diamond grid when
     * fromBuffer is set). Division truncates toward zero, so x from -15 to -1 with 16 px tiles
     * still maps to column 0.
     */
    public static int getTileAt(int x, int y, int layer, boolean fromBuffer, boolean inMapSpace) {
        int key;
        int col;
        int row;

        if (inMapSpace) {
            if (x >= 0 && y >= 0 && x < mapCols && y < mapRows) {
                return mapTiles[layer][y][x] - 1;
            }
            return -1;
        }

        // Only layer 2 is bounded by collisionCols and collisionRows. When fromBuffer is set, it is looked
        // up through the diamond grid.
        if (layer == 2) {
            if (!fromBuffer) {
                key = toTileKey(x, y);
            } else {
                key = toHexIndex(x, y);
            }
            col = (key & 0xffff0000) >> 16;
            row = key & 0xffff;

            if (col >= 0 && row >= 0 && col < collisionCols && row < collisionRows) {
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
    private void sortByDepth(Player2[] arr, int count) {
        // Equal keys keep their order, since the merge takes from the first half on ties. Each
        // call allocates two new arrays.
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

            sortByDepth(first, count >> 1);
            sortByDepth(second, count - (count >> 1));
            mergeByDepth(arr, first, second, count >> 1, count - (count >> 1));
        }
    }



    /**
     * Merges two sorted halves into merged; when one half runs out, the rest of the other is
     * copied.
     */
    private void mergeByDepth(Player2[] merged, Player2[] first, Player2[] second, int firstCount, int secondCount) {
        int i = 0;
        int j = 0;
        for (int k = 0; k < firstCount + secondCount; k++) {
            if (i < firstCount && j < secondCount && notDeeperThan(first[i], second[j])) {
                merged[k] = first[i];
                i++;
            } else if (i < firstCount && j < secondCount && !notDeeperThan(first[i], second[j])) {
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

    /**
     * Compares depth * depthScale; equal values count as not deeper.
     */
    private static boolean notDeeperThan(Player2 a, Player2 b) { return a.depth * a.depthScale <= b.depth * b.depthScale; }

    // ===== Resource loader =====

    private static short readShort(byte[] data, int offset) {
        // Big-endian signed 16-bit value from two bytes.
        return (short) ((data[offset] << 8) + (data[offset + 1] & 0xFF));
    }

    private static byte readByte(byte[] data, int offset) {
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
     * Clears the first cache slot that holds this image; a null image is ignored.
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
     * The game loop: input, logic, paint and a 30 ms wait on each pass. Exceptions are printed so
     * one bad frame does not end the loop. When exiting is set, the track is released and the
     * MIDlet quits.
     */
    public final void run() {
        while (!exiting) {
            try {
                System.currentTimeMillis();
                updateState();
                tick();
                repaint();
                // serviceRepaints waits for the paint, so drawing finishes before the next update
                // begins.
                serviceRepaints();
                sleepMillis(30);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        stopTrack(musicTrack, true);
        game.quit();
    }

    /**
     * Busy-waits with yields until the time has passed, instead of sleeping.
     */
    private static void sleepMillis(int millis) {
        long start = System.currentTimeMillis();
        do {
            Thread.yield();
        } while (System.currentTimeMillis() - start < millis);
    }

    /**
     * Stops the music and, in the level, opens the pause overlay, so play does not go on while the
     * canvas is hidden.
     */
    public final void hideNotify() {
        if (!hidden || !musicPaused) {
            hidden = true;
            musicPaused = true;
            stopTrack(musicTrack, false);
        }
        if (currentState == 10 && !pauseOverlayOpen) openMenu();
    }

    /**
     * Clears the hidden state; music resumes only when the pause overlay is closed.
     */
    public final void showNotify() {
        if (hidden || musicPaused) {
            hidden = false;
            musicPaused = false;
            // Sound resumes only when pauseOverlayOpen is clear.
            if (!pauseOverlayOpen) playSound(musicTrack, musicLoops);
        }
    }

    // ===== Resource-file readers =====

    private static DataInputStream openResource(String path) {
        // Absolute path lookup through the String class.
        return new DataInputStream(path.getClass().getResourceAsStream(path));
    }

    /**
     * Opens a packed resource file, reads its offset table, and leaves the
     * stream positioned at the data of record {@code recordIndex}.
     */
    private static DataInputStream openResourceAt(String path, int recordIndex) throws Exception {
        // The file starts with an unsigned record count and a 6-byte entry per record: a 4-byte
        // end offset and a 2-byte share index. A record's data starts at the previous entry's end
        // offset, walking back past -1 ends; record 0 starts at 0. skip counts from the end of the
        // table.
        DataInputStream di = new DataInputStream(path.getClass().getResourceAsStream(path));
        resourceCount = di.readUnsignedShort();
        resourceIndex = new byte[resourceCount * 6];
        di.readFully(resourceIndex, 0, resourceCount * 6);

        int dataStart;
        // an entry may share another entry's data; -1 means it has its own
        short idx = (short) readInt(resourceIndex, recordIndex * 6 + 4, 2);
        if (idx == -1) {
            dataStart = recordIndex > 0 ? readInt(resourceIndex, (recordIndex - 1) * 6, 4) : 0;
            int i = recordIndex - 1;
            while (dataStart == -1) {
                dataStart = readInt(resourceIndex, (i--) * 6, 4);
            }
        } else {
            dataStart = idx > 0 ? readInt(resourceIndex, (idx - 1) * 6, 4) : 0;
            int i = idx - 1;
            while (dataStart == -1) {
                dataStart = readInt(resourceIndex, (i--) * 6, 4);
            }
        }
        di.skip(dataStart);
        return di;
    }

    /** Closes a store after a failed read or write; one never opened, or closed already, is left. */
    private static void closeStore(RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (Exception closeFailed) {
            // never opened, or closed already
        }
    }

    /**
     * Also drops the offset table, so resourceSize must be called before this.
     */
    private static void closeStream(DataInputStream stream) throws java.io.IOException {
        stream.close();
        resourceIndex = null;
        System.gc();
    }

    /**
     * End offset minus the previous record's end: 1850 - 1200 gives 650 bytes. It reads
     * resourceIndex, so it must run before closeStream.
     */
    private static int resourceSize(int recordIndex) {
        int start = 0;
        if (recordIndex > 0) start = readInt(resourceIndex, (recordIndex - 1) * 6, 4);
        return readInt(resourceIndex, recordIndex * 6, 4) - start;
    }

    /** Big-endian integer assembly, 1-4 bytes. */
    public static int readInt(byte[] bytes, int offset, int length) {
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
        if (type == 1) return unsigned ? stream.readUnsignedByte() : stream.readByte();
        if (type == 0) return unsigned ? stream.readUnsignedShort() : stream.readShort();
        return stream.readInt();
    }

    private static void fillScreen(Graphics g, int color) {
        g.setColor(color); g.fillRect(0, 0, 176, 208);
    }

    /**
     * Key labels are frames of image 47: frames 1 and 3 are drawn at the bottom left, frames 2 and
     * 4 at the bottom right, and frame 5 centred.
     */
    public static void drawConfirmKey(Painter painter)   { painter.drawFrame(1, loadImage(47), 0,   188, 0, 20, 20, 20); }
    private static void drawCloseKey(Painter painter)   { painter.drawFrame(2, loadImage(47), 156, 188, 0, 20, 20, 20); }
    private static void drawYesKey(Painter painter)   { painter.drawFrame(3, loadImage(47), 0,   188, 0, 20, 20, 20); }
    public static void drawCancelKey(Painter painter)   { painter.drawFrame(4, loadImage(47), 156, 188, 0, 20, 20, 20); }
    private static void drawSoundQuestion(Painter painter)   { painter.drawFrame(5, loadImage(47), 88,  104, 0, 3,  20, 20); }
    public final Painter createView(Graphics g) { return ViewFactory.create(g); }

    // ===== Input combo detector =====
    public static boolean secretCodeEntered() { return comboLevel != 0; }

    /**
     * Stores each non-zero key and counts the positions where the history equals secretCode: all
     * 10 give comboLevel 2, at least 8 give 1, fewer give 0. After ten keys, or on key 48, the
     * history starts over. Once a level is set, nothing more is recorded.
     */
    private static void recordSecretCodeKey(int keyCode) {
        if (keyCode != 0 && !secretCodeEntered()) {
            inputHistory[comboCount++] = keyCode;
            byte matches = 0;
            for (byte i = 0; i < inputHistory.length; i++) {
                if (inputHistory[i] == secretCode[i]) matches++;
            }
            // comboLevel 2 needs more than 9 matches; comboLevel 1 needs more than 7.
            if (matches > inputHistory.length - 1 && comboLevel != 2) comboLevel = 2;
            else if (matches > inputHistory.length - 3 && comboLevel != 1) comboLevel = 1;
            else comboLevel = 0;

            if (comboCount + 1 > inputHistory.length || keyCode == 48) {
                comboCount = 0;
                inputHistory = new int[secretCode.length];
            }
        }
    }

    private static void drawSecretCodeHint(Painter painter, Graphics g) {
        // Once a combo is set, recordSecretCodeKey stops advancing comboCount, so here it counts frames and
        // the hint stops when it reaches 40.
        if (comboCount < 40 && secretCodeEntered() && comboLevel > 0) {
            // Four fixed characters drawn in green at the centre, one asciiWidth apart.
            short[] chars = new short[] { 72, 105, 81, 78 };
            g.setColor(0xFF00);
            for (int i = 0; i < chars.length; i++) {
                g.drawChar((char) chars[i], 88 + i * asciiWidth, 104, 17);
            }
            comboCount++;
        }
    }

    private static void loadMixtures() {
        try {
            DataInputStream di = openResource("/Mixture.bin");
            int n = di.readUnsignedByte();
            for (int i = 0; i < n; i++) di.readByte();

            recipes = new Recipe[di.readUnsignedShort()];
            for (int i = 0; i < recipes.length; i++) {
                Recipe r = new Recipe();
                r.name = di.readUTF();
                r.chance = di.readShort();
                r.ingredient1 = di.readShort();
                r.count1 = di.readShort();
                r.ingredient2 = di.readShort();
                r.count2 = di.readShort();
                r.ingredient3 = di.readShort();
                r.count3 = di.readShort();
                recipes[i] = r;
            }
            closeStream(di);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void collectGarbage() { System.gc(); }

    private static void drawTutorialTicker(Graphics g) {
        if (tickerVisible) {
            scrollX -= 6;
            if (scrollX + font.stringWidth(tickerText) < 0) scrollX = 176;

            g.setColor(0); g.fillRect(0, scrollBoxY, 175, scrollBoxHeight);
            g.setColor(13027014); g.drawRect(0, scrollBoxY, 175, scrollBoxHeight);
            g.setColor(16777215); g.drawString(tickerText, scrollX + 2, scrollBoxY + 2, 0);
        }
    }

    // ===== Input handling for the current step; finishing step 0 with action 10 saves the game =====
    private void handleTutorialInput() {
        Player2.performedAction = -1;

        if (Player2.stepType != 2 && Player2.stepType != 3 && Player2.stepType != 4) {
            if (isKeyHeld(513)) {
                Player2.actionFlag = true; Player2.performedAction = 4;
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
                        } else if (isKeyPressed(16)) {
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

            if (Player2.expectedAction == 100) { Player2.performedAction = 100; Player2.actionFlag = true; }
        } else if (Player2.stepType == 2) {
            Player2.player.refresh();
            // Step 2 passes once deck slot 1 is empty, step 3 once slot 0 is empty, and step 4
            // once mp is below maxMp.
            if (deck.get(1) == null) { Player2.performedAction = 6; Player2.actionFlag = true; }
        } else if (Player2.stepType == 3) {
            Player2.player.refresh();
            if (deck.get(0) == null) { Player2.performedAction = 7; Player2.actionFlag = true; }
        } else if (Player2.stepType == 4) {
            Player2.player.refresh();
            if (Player2.player.mp < Player2.player.maxMp) { Player2.performedAction = 8; Player2.actionFlag = true; }
        }

        // Step done once the matching item is in the inventory
        if (Player2.stepType == 6) {
            Player2.stepBlocking = true;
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
                if (menuState == 0 && isKeyPressed(260) && menuSelection > 0) menuSelection--;
                // The selection is kept within 0 to savePointMenuItems.length - 1.
                if (menuState == 0 && isKeyPressed(2056) && menuSelection < savePointMenuItems.length - 1) menuSelection++;

                if (menuSelection == 0) {
                    if (isKeyPressed(48)) { closeSaveMenu(); menuDone = true; }
                } else if (menuSelection == 1) {
                    if (menuState == 0) {
                        if (isKeyPressed(48)) menuState = 1;
                    } else if (menuState == 1) {
                        if (saveStep == 1) {
                            if (isKeyPressed(48)) saveStep = 0;
                            else if (isKeyPressed(64)) menuState = 0;
                        } else if (saveStep == 2) {
                            if (isKeyPressed(48)) menuState = 0;
                            else if (isKeyPressed(64)) menuState = 0;
                        }
                    }
                } else {
                    if (isKeyPressed(48)) {
                        returnLevelId = 1;
                        levelId = marketLevelId;
                        stashHeroStats();
                        returnX = Player2.player.posX;
                        returnY = Player2.player.posY;
                        unloadLevelForMarket();
                        menuDone = true;
                        changeState(10, 15, null);
                    }
                }
            } else if (shopOpen) {
                handleShopScreenInput();
            }
            if (shopOpen) Player2.stepBlocking = false;
        }

        // Step that ends the sequence once the matching item is in the inventory
        if (Player2.stepType == 8) {
            Player2.stepBlocking = true; Player2.performedAction = 14;
            if (shopOpen) handleShopScreenInput();

            for (int idx = 0; idx < itemTypes.length; idx++) {
                int matchId = -1;
                if (itemTypes[idx].name.equals("粗纸符_良")) matchId = itemTypes[idx].id;
                if (inventory.indexOf(matchId) != -1 && matchId != -1) {
                    Player2.performedAction = 14; Player2.actionFlag = true; Player2.stepBlocking = false;
                    playAllowed = true; tickerVisible = false;
                    Player2.tutorialState = 1;
                    Player2.performedAction = -2;
                    Player2.expectedAction = -2;
                    Player2.stepType = -2;
                    Player2.actionFlag = false; Player2.stepBlocking = false;
                }
            }
        }

        // Transition handling
        if (Player2.performedAction == -1) return;
        if (Player2.performedAction != Player2.expectedAction || tickerHideTimer != 0 || Player2.actionFlag) {
            if (Player2.performedAction == Player2.expectedAction && tickerHideTimer == 0 && Player2.actionFlag) {
                Player2.tutorialState = 1; playAllowed = true; Player2.actionFlag = false;
            }
            return;
        }

        if (Player2.stepType != 0 || Player2.performedAction != 10) {
            Player2.tutorialState = 1; playAllowed = true; Player2.actionFlag = false;
            return;
        }

        // Save-sequence path
        actors[6].setMode(8, true);
        soundOn = true;
        levelId = 6; entryX = -1; entryY = -1;
        playerZ = Player2.player.posZ;
        playerBaseY = Player2.player.baseY;
        playerHp = Player2.player.hp;
        playerMp = Player2.player.mp;
        attackStat = Player2.player.attack;
        defenseStat = Player2.player.defense;
        playerAgility = Player2.player.agility;
        luckStat = Player2.player.luck;
        gold = Player2.player.money;
        level = Player2.player.level;
        exp = Player2.player.exp;

        if (!getInstance().loadRequested) {
            saveTicks = 0; saveStep = 0; menuSelection = 0; menuState = 0; menuDone = false;
            Player2.player.setAction(0);

            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("jsctgsms", true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(levelId);
                dos.writeInt(Player2.player.posX);
                dos.writeInt(Player2.player.depth);
                dos.writeInt(Player2.player.posZ);
                dos.writeInt(Player2.player.baseY);
                dos.writeInt(Player2.player.hp);
                dos.writeInt(Player2.player.mp);
                dos.writeInt(Player2.player.level);
                dos.writeInt(Player2.player.exp);
                dos.writeShort(Player2.player.attack);
                dos.writeShort(Player2.player.defense);
                dos.writeShort(Player2.player.agility);
                dos.writeShort(Player2.player.luck);
                dos.writeInt(Player2.player.money);
                dos.writeShort(inventory.count);
                for (int i = 0; i < inventory.count; i++) {
                    Item2 it = inventory.items[i];
                    dos.writeShort(it.id);
                    dos.writeByte(it.count);
                }
                dos.writeShort(equipSlots.count);
                for (int i = 0; i < equipSlots.count; i++) dos.writeShort(equipSlots.items[i].id);

                dos.writeShort(learnedSkills.size);
                for (int i = 0; i < learnedSkills.size; i++) {
                    Item skill = (Item) learnedSkills.get(i);
                    dos.writeShort(skill.id);
                    dos.writeByte(skill.level);
                }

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

                if (miniMapRevealed != null) {
                    dos.writeByte(miniMapRevealed.length);
                    for (int i = 0; i < miniMapRevealed.length; i++) {
                        if (miniMapRevealed[i] == null) {
                            dos.writeByte(0);
                        } else {
                            dos.writeByte(miniMapRevealed[i].length);
                            for (int j = 0; j < miniMapRevealed[i].length; j++) {
                                if (miniMapRevealed[i][j] == null) {
                                    dos.writeByte(0);
                                } else {
                                    dos.writeByte(miniMapRevealed[i][j].length);
                                    for (int k = 0; k < miniMapRevealed[i][j].length; k++) {
                                        dos.writeBoolean(miniMapRevealed[i][j][k]);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    dos.writeByte(0);
                }

                byte[] payload = baos.toByteArray();
                if (rs.getNumRecords() > 0) {
                    rs.setRecord(1, payload, 0, payload.length);
                } else {
                    rs.addRecord(payload, 0, payload.length);
                }
                rs.closeRecordStore();
                dos.close();
            } catch (Exception e) {
                ErrorLog.log(e, "!!!save ");
                closeStore(rs);
            }
        }

        Player2.tutorialState = 1;
        playAllowed = true; Player2.actionFlag = false; tickerVisible = false;
        getInstance().changeState(10, 15, null);
    }


	
	
	

    

    
	
		
	
	  
	  
	  
    

	
	private static boolean tryCompose(Item2 r) {
		boolean ingredient1 = false;
		boolean ingredient2 = false;
		boolean ingredient31 = false;
		int index = -1;
        // This early return leaves recipePromptOpen, useCharmPromptOpen, composeStep, useCharm and choice
        // untouched. Every later exit clears all five and sets choice to 0.
        if (Player2.player.money < r.price) {
           	getInstance().showMessage("金钱不足", true, false);
        	return false;
        }
        
    	for (int i = 0; i < recipes.length; i++) { // Check if item can be composed
    		if (r.name.equals(recipes[i].name)) {	    			
	    		if (recipes[i].ingredient1 != -1) {
		    		if (recipes[i].count1 > inventory.countOf(itemTypes[recipes[i].ingredient1])) {
						 getInstance().showMessage("数量不足！无法合成！", true, false);
						recipePromptOpen = false;
						useCharmPromptOpen = false;
						composeStep = false;
						useCharm = false;
						choice = (byte) 0;
						return false;
		    		}
	    			ingredient1 = true;
	    		}
	    		
	    		if (recipes[i].ingredient2 != -1) {
					if (recipes[i].count2 > inventory.countOf(itemTypes[recipes[i].ingredient2])) {
						 getInstance().showMessage("数量不足！无法合成！", true, false);
						recipePromptOpen = false;
						useCharmPromptOpen = false;
						composeStep = false;
						useCharm = false;
						choice = (byte) 0;
						return false;
		    		}
					
	    			ingredient2 = true;
	    		}

	    		// An ingredient3 of -1 or 146 skips the quantity check and counts as satisfied;
	    		// the charm (146) is removed only when it is used (useCharm). Menu result 1 grants
	    		// item 146 five at a time.
	    		if (recipes[i].ingredient3 != -1 && recipes[i].ingredient3 != 146) {
					if (recipes[i].count3 > inventory.countOf(itemTypes[recipes[i].ingredient3])) {
						 getInstance().showMessage("数量不足！无法合成！", true, false);
						recipePromptOpen = false;
						useCharmPromptOpen = false;
						composeStep = false;
						useCharm = false;
						choice = (byte) 0;
						return false;
		    		}
					
	    			ingredient31 = true;
	    		}
	    		
	    		if (recipes[i].ingredient3 == -1 || recipes[i].ingredient3 == 146) {
	    			ingredient31 = true;
	    		}
	    		
	    		// In mode 8 composing always succeeds; an equipped first ingredient gives its slot to
	    		// the result, as in the other successful paths.
	    		if (ingredient1 && ingredient2 && ingredient31 && Player2.mode == 8) {
	            	Player2.player.money -= r.price;
	            	for (int j = 0; j < recipes[i].count1; j++) {
	            		if (equipSlots.idIfHeld(itemTypes[recipes[i].ingredient1]) == recipes[i].ingredient1) { // Unequip
	            			equipSlots.find(recipes[i].ingredient1).equipped = false;
	            			Player2.player.refreshStats(Player2.player.level);
	            			index = equipSlots.indexOf(recipes[i].ingredient1);
	            		}
	            		inventory.remove(itemTypes[recipes[i].ingredient1]);
	            	}
	            	for (int j = 0; j < recipes[i].count2; j++) {
	            		inventory.remove(itemTypes[recipes[i].ingredient2]);
	            	}
	            	for (int j = 0; (useCharm || recipes[i].ingredient3 != 146) && j < recipes[i].count3; j++) {
	            		inventory.remove(itemTypes[recipes[i].ingredient3]);
	            	}
	            	getInstance().showMessage("合成成功", true, false);
	            	inventory.add(r);
	            	if (index > -1) {
	            		equipSlots.set(r, index);
	            		r.equipped = true;
	            		inventory.find(r.id).equipped = true;
	            	}
					recipePromptOpen = false;
					useCharmPromptOpen = false;
					composeStep = false;
					useCharm = false;
					choice = (byte) 0;
					return true;
	    		}
	    		
	    		// While useCharm is false, success needs a roll no greater than
	    		// recipes[i].chance. Once it is set, the else branch succeeds without a roll.
	    		if (!useCharm) {
	    			// Check if required ingredients are met
	    			if (ingredient1 && ingredient2 && ingredient31 && RandomUtil.range(0, 100) <= recipes[i].chance) { // Chance of success
		            	Player2.player.money -= r.price;
		            	for (int j = 0; j < recipes[i].count1; j++) {
		            		if (equipSlots.idIfHeld(itemTypes[recipes[i].ingredient1]) == recipes[i].ingredient1) { // Unequip
		            			equipSlots.find(recipes[i].ingredient1).equipped = false;
		            			
		                		Player2.player.atk -= equipSlots.find(recipes[i].ingredient1).powerBonus;
			            		Player2.player.def -= equipSlots.find(recipes[i].ingredient1).defenseBonus;
			            		Player2.player.atkBonus -= equipSlots.find(recipes[i].ingredient1).powerBonus;
			            		Player2.player.defBonus -= equipSlots.find(recipes[i].ingredient1).defenseBonus;
			            		Player2.player.refreshStats(Player2.player.level);
		            			index = equipSlots.indexOf(recipes[i].ingredient1);
		            		}
		            		inventory.remove(itemTypes[recipes[i].ingredient1]);
		            	}
		            	for (int j = 0; j < recipes[i].count2; j++) {
		            		inventory.remove(itemTypes[recipes[i].ingredient2]);
		            	}
		            	for (int j = 0; (useCharm || recipes[i].ingredient3 != 146) && j < recipes[i].count3; j++) {
		            		inventory.remove(itemTypes[recipes[i].ingredient3]);
		            	}
		            	
		            	getInstance().showMessage("合成成功", true, false);
		            	inventory.add(r);
		            	if (index > -1) {
		            		equipSlots.set(r, index); // Equip if already had
		            		r.equipped = true;
		            		inventory.find(r.id).equipped = true;
		            	}
						recipePromptOpen = false;
						useCharmPromptOpen = false;
						composeStep = false;
						useCharm = false;
						choice = (byte) 0;
						return true;
	    			}
	    			// Failure: gold and materials are consumed anyway
	            	Player2.player.money -= r.price;
	            	for (int j = 0; j < recipes[i].count1; j++) {
	            		if (equipSlots.idIfHeld(itemTypes[recipes[i].ingredient1]) == recipes[i].ingredient1) { // Unequip
	            			equipSlots.find(recipes[i].ingredient1).equipped = false;
	                		Player2.player.atk -= equipSlots.find(recipes[i].ingredient1).powerBonus;
		            		Player2.player.def -= equipSlots.find(recipes[i].ingredient1).defenseBonus;
		            		Player2.player.atkBonus -= equipSlots.find(recipes[i].ingredient1).powerBonus;
		            		Player2.player.defBonus -= equipSlots.find(recipes[i].ingredient1).defenseBonus;
		            		Player2.player.refreshStats(Player2.player.level);
	            		}
	            		inventory.remove(itemTypes[recipes[i].ingredient1]);
	            	}
	            	for (int j = 0; j < recipes[i].count2; j++) {
	            		inventory.remove(itemTypes[recipes[i].ingredient2]);
	            	}
	            	for (int j = 0; (useCharm || recipes[i].ingredient3 != 146) && j < recipes[i].count3; j++) {
	            		inventory.remove(itemTypes[recipes[i].ingredient3]);
	            	}
	    		} else if (ingredient1 && ingredient2 && ingredient31) {
					// Successful crafting
	            	Player2.player.money -= r.price;
	            	for (int j = 0; j < recipes[i].count1; j++) {
	            		if (equipSlots.idIfHeld(itemTypes[recipes[i].ingredient1]) == recipes[i].ingredient1) { // Unequip
	            			equipSlots.find(recipes[i].ingredient1).equipped = false;
	                		Player2.player.atk -= equipSlots.find(recipes[i].ingredient1).powerBonus;
		            		Player2.player.def -= equipSlots.find(recipes[i].ingredient1).defenseBonus;
		            		Player2.player.atkBonus -= equipSlots.find(recipes[i].ingredient1).powerBonus;
		            		Player2.player.defBonus -= equipSlots.find(recipes[i].ingredient1).defenseBonus;
		            		Player2.player.refreshStats(Player2.player.level);
	            			index = equipSlots.indexOf(recipes[i].ingredient1);
	
	            		}
	            		inventory.remove(itemTypes[recipes[i].ingredient1]);
	            	}
	            	for (int j = 0; j < recipes[i].count2; j++) {
	            		inventory.remove(itemTypes[recipes[i].ingredient2]);
	            	}
	            	for (int j = 0; j < recipes[i].count3; j++) {
	            		inventory.remove(itemTypes[recipes[i].ingredient3]);
	            	}
	            	getInstance().showMessage("合成成功", true, false);
	            	inventory.add(r);
	            	if (index > -1) {
	            		equipSlots.set(r, index);
	            		r.equipped = true;
	            		inventory.find(r.id).equipped = true;
	            	}
					recipePromptOpen = false;
					useCharmPromptOpen = false;
					composeStep = false;
					useCharm = false;
					choice = (byte) 0;
					return true;
	            	
	    		}
			}
		} 
	    		
		recipePromptOpen = false;
		useCharmPromptOpen = false;
		composeStep = false;
		useCharm = false;
		choice = (byte) 0;
    	getInstance().showMessage("合成失败！", true, false);
    	return false;
	}
	

	public static void showTutorialTicker(String text) {
		scrollX = 176;
 		tickerVisible = true;
 		playAllowed = false;
		tickerText = text;
		clearKeys();
	}
	
	private static void hideTutorialTicker() {
		tickerVisible = false;
		playAllowed = true;
	}
	
	public static void dismissTutorialTicker() {
		hideTutorialTicker();
		tickerText = null;
	}
	
	public static void openTextScreen(String text, boolean skip, boolean loop, Image img) {
		scrollLines = TextUtil.wrap(text, font, 176, '^');
		scrollHeight = scrollLines.length * lineHeight;
		// The text starts at y 208, the bottom of the 208-high area, and scrollTextUp moves it
		// up from there.
		scrollTextY = 208;
		scrollTextDone = false;
		scrollSettled = false;
		scrollTextActive = true;
		scrollHoldTicks = 0;
		scrollBlackBackground = skip;
		scrollImage = img;
		scrollAutoClose = loop;	
	}
	
	private static void scrollTextUp() {
			// The text rises 2 pixels per call. Once its bottom (scrollTextY + scrollHeight) is
			// below 145, the step is undone and the text stays put. For example, scrollHeight 60
			// from 208 stops after 62 calls at 84, then is put back to 86.
			scrollTextY = scrollTextY - 2;
			int scrollPos;
			if ((scrollPos = scrollTextY + scrollHeight) < 170 - 25) {
				scrollSettled = true;
				scrollTextY = scrollTextY + 2;
				// Post-increment means closeText runs on the 42nd settled call, when the old value
				// 41 is first above 40. Without scrollAutoClose the text stays until something else
				// ends it.
				if (scrollAutoClose && (scrollHoldTicks++) > 40) {
					scrollTextDone = true;
					closeText();
				}
			}
	}
	
	private static void closeText() {
		scrollSettled = false;
		scrollTextActive = false;
		scrollLines = null;
		scrollTextDone = true;
		releaseImage(scrollImage);
		if (scrollImage != null) {
			releaseImageAt(0);
			scrollImage = null;
		}
		
		// returnToTitleAfterText is cleared before resetStage, so this state change happens once per set.
		if (getInstance().returnToTitleAfterText) {
			getInstance().changeState(4, 15, null); 
			getInstance().returnToTitleAfterText = false;
			resetStage();
		}
	}
	
	private static void drawScrollingText(Painter gfx, Graphics g) {
		if (scrollBlackBackground) {
			g.setColor(0); // Black background
			g.fillRect(0, 0, 176, 208);
		}
    	if (scrollImage != null) {
   	   		gfx.drawImage(scrollImage, 88, 104, 0, 3);
    	}
    	
		for (int i = 0; i < scrollLines.length; i++) {
			g.setColor(0x333333);
			g.drawString(scrollLines[i], 89, i * lineHeight + scrollTextY + 1, 17);
			g.setColor(0xFFFFFF);
 			g.drawString(scrollLines[i], 88, i * lineHeight + scrollTextY, 17);
 		}
	}
	
    private void openMenu() {
		pauseOverlayOpen = true;
		stopCurrentTrack();
		clearKeys();
    }
    
    private void closeMenu() {
		pauseOverlayOpen = false;
		playSound(musicTrack, musicLoops);
		clearKeys();
    }
	
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int fillColor, int topColor, int aligntop) {
			g.setFont(font);
			g.setColor(fillColor);
	 		g.drawString(text, x + 1, y, aligntop);
	 		g.drawString(text, x - 1, y, aligntop);
	 		g.drawString(text, x, y + 1, aligntop);
	 		g.drawString(text, x, y - 1, aligntop);
	 		g.drawString(text, x + 1, y + 1, aligntop);
	 		g.drawString(text, x - 1, y - 1, aligntop);
	 		g.drawString(text, x + 1, y - 1, aligntop);
	 		g.drawString(text, x - 1, y + 1, aligntop);
			g.setColor(topColor);
 			g.drawString(text, x, y, aligntop);
    }
	
	private void drawMenu(Painter gfx, Graphics g) {
		if ((currentState == 10) && !scrollTextActive) {
			drawGameFrame(gfx, g);
		}
		
		g.setColor(0x000000);
		g.fillRect(88 - (offerWidth >> 1), (208 - (offerMenuItems.length * (lineHeight+4))) >> 1, offerWidth, offerHeight);
				 
		g.setColor(0xffffff);
		for (int i = 0; i < offerMenuItems.length; i++) {
    		if (menuIndex == i) {
    			g.setColor(0xff0000);
 	   			g.drawString(offerMenuItems[menuIndex], 88, ((208 - (offerMenuItems.length * (lineHeight+4))) >> 1) + (menuIndex * (lineHeight + 2)), 17);
    		} else {
    			g.setColor(0xffffff);
	   			g.drawString(offerMenuItems[i], 88, ((208 - (offerMenuItems.length * (lineHeight+4))) >> 1) + (i * (lineHeight + 2)), 17);
	   		}
 		}
   		drawCloseKey(gfx);
	}
	
	private void checkStartKey() {
		if (isKeyPressed(4)) {
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = 0;
			}
 		} else if (isKeyPressed(8)) {
			menuIndex++;
			// Clamps to the last item, so an empty offerMenuItems would leave menuIndex at -1.
			if ((menuIndex+1) > offerMenuItems.length) {
				menuIndex = offerMenuItems.length - 1;
			}
		} else if (isKeyPressed(48)) {
			switch (menuIndex) {
			case 0: 
	  			dialog.show(this, menuIndex, 1, "", "购买10000元游戏币即可获得额外的2000元游戏币酬金，买的越多送得越多，2元/次。需发送短信1条，2.00元/条，不含通信费，购买成功后，获得总共12000元游戏币。"); 
	  			break;
			case 1:
	  			dialog.show(this, menuIndex, 1, "", "害怕贵重的材料合成失败？一次购买3个混天符就再送你2个，5次合成必定成功，机会难得，2元/次。需发送短信1条，2.00元/条，不含通信费，购买成功后，获得总共5个混天符。"); 
	  			break;
			case 2:
				if (upgradeBought) {
					return;
				}
	  			dialog.show(this, menuIndex, 1, "", "升级太辛苦了？立即发送短信，即可获得永久双倍经验。2元/次 ，不含通信费，需发送短信1条，2.00元/条。"); break;
			case 3:
	  			dialog.show(this, menuIndex, 1, "", "练级太麻烦？轻轻松松升1级。2.00元/次，不含通信费，付费1次升1级，需发送短信1条。"); break;
			case 4:
	  			dialog.show(this, menuIndex, 1, "", "血气全满");
				break;
			default:
				break;
			}
			handleMenuAction();
		} 
		if (isKeyPressed(0x0040)) {
			closeMenu();
			clearKeys();
		}
	}
	
	
	private static void saveFlags() {
		unnamed.RecordWriter rs = null;
		try {
			rs = new RecordWriter("jsctgsmssms");
			rs.writeBoolean(upgradeBought);
			rs.writeBoolean(bonusA);
			rs.writeBoolean(bonusB2);
			rs.writeBoolean(bonusC);
			rs.writeBoolean(bonusD2);
			rs.writeInt(bonusCount);
			rs.writeInt(bonusLevel);
			rs.writeBoolean(bonusE);
			rs.writeByte(bonusChoice);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private static void loadFlags() {
		unnamed.RecordReader rs = null;
		try {
			rs = new RecordReader("jsctgsmssms");
			upgradeBought = rs.readBoolean();
			bonusA = rs.readBoolean();
			bonusB2 = rs.readBoolean();
			bonusC = rs.readBoolean();
			bonusD2 = rs.readBoolean();
			bonusCount = rs.readInt();
			bonusLevel = rs.readInt();
			bonusE = rs.readBoolean();
			bonusChoice = rs.readByte();
		} catch (Exception e) {
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
			}
		}
	}
	
	private void handleMenuAction() {
		if (dialog.isFinished()) {
			closeMenu();
       		switch (dialog.result) {
            case 0:
    			Player2.player.money += 12000;
    			saveGame();
    			break;
    			
            case 1:
    			for (int i = 0; i < 5; i++) {
    				inventory.addItem(146);
    			}
    			break;
    			
            case 2: upgradeBought = true; break;

            case 3:
            
    			Player2.player.level += 3;
    			Player2.player.refreshStats(Player2.player.level);
		    	Player2.player.recalcStats();
				Player2.player.refresh();

				camera.show(3, Viewport.MAIN);
			    Player2.setCurrent(Player2.player);
	    		for (int i = 0; i < spawnIndex; i++) {
	    			Player2 p;
	    			if ((p = drawList[i]) != null) {
			    		if (p.animation != null) {
			    			if ((p.animation.flags & 4) != 0) {
							if (p.kind != 0) {
				                p.aggro = true;
					        	p.target = Player2.player;
						        p.following = true;
					        	if (p.kind != 67) {
						        	p.setState(6);
								} else {
									p.setState(0);
								}	 
								p.setTimer(1000);
					        }
					        }
					    }
					}
	        	}
	        	
				break;
            case 4: 
		    	Player2.player.recalcStats();
				Player2.player.refresh();
				break;
            
            case 5:
           
      	 		active = false;
			    Player2.player.setFlag(4, false);
			    Player2.player.setState(0);
		    	Player2.player.recalcStats();
				Player2.player.refresh();
				for (int i = 0; i < 10; i++) {
					inventory.addItem(17);
					inventory.addItem(20);
				}
	  			dialog.show(this, 3, 1, "", "敌人是不是太厉害了？立即发送短信，人物级别飞涨3级，拥有无人匹敌的力量。2.00元/次，不含通信费，付费1次升3级，需发送短信1条。");
	  			handleMenuAction();
	  			break;
   						
            case 6:
            	bonusE = true;
			    changeState(10, 0, null);
				break;
       		 
       		 case 7:
       		 	bonusD2 = true;
       		 	bonusLevel = 1;
       		 	break;

       		 default:
       		 	break;
       		}
    		saveFlags();
       	} else {
    		closeMenu();
       		switch (dialog.result) {
            case 1: 
    			useCharmPromptOpen = true;
    			composeStep = false;
       		 	break;
            case 3: 
			    camera.show(3, Viewport.MAIN);
			    Player2.setCurrent(Player2.player);
	    		for (int i = 0; i < spawnIndex; i++) {
	    			Player2 p;
	    			if ((p = drawList[i]) != null) {
			    		if (p.animation != null) {
			    			if ((p.animation.flags & 4) != 0) {
							if (p.kind != 0) {
				                p.aggro = true;
					        	p.target = Player2.player;
						        p.following = true;
						        	if (p.kind != 67) {
							        	p.setState(6);
									} else {
										p.setState(0);
									}	 
								p.setTimer(1000);
					        }
					        }
					    }
					}
				}
	        	
				break;
            case 5:
  				getInstance().changeState(34, 15, null);
   				active = false;
	            break;        
            case 6:
            	resetStage();
       		 	break;
            case 7:
            	bonusLevel = 0;
				break;
            default:
            	break;
       		}
       	}
	}	

}
