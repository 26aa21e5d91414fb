package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends BaseCanvas implements Runnable {
   public Main game;
   public boolean dirty2;
   public boolean exiting;
   public boolean active;
   public boolean useActive;
   public boolean needsRefresh;
   public boolean restartPending;
   public static boolean soundOn;
   public static boolean idle = false;
   /**
    * Font.getFont(0, 0, 8) is the system face in plain style at small size.
    */
   public static Font smallFont = Font.getFont(0, 0, 8);
   public static Font font;
   public static final int charWidth;
   public static final int asciiWidth;
   public static final int lineHeight;
   public static final int borderColor;
   public static final int digitWidth;
   public static final int gap;
   public static final int rowHeight;
   private int phase3;
   private int menuIndex2;
   private int nextState;
   private Object[] args;
   public static int scrollX;
   public int progress;
   public boolean paused;
   public boolean dialogOpen;
   public boolean loading;
   public int menuDepth;
   public int menuMode;
   public static int sleepTimer;
   public static final int[] frameTable;
   public int touchIndex;
   public static final int[] stepFrames;
   public int cursorIndex;
   public static boolean listActive;
   public static int deckSlot;
   public static int deckPage;
   public static int scrollOffset;
   public static int selectedIndex;
   public static boolean inGame;
   public ItemBag bag;
   public static int phase;
   private static boolean hasPendingActor;
   public static Item[] items;
   public int menuCursor;
   public int[] slots;
   public static boolean ended;
   public String message;
   public boolean messageAutoHide;
   public boolean messageVisible;
   public boolean messageClosable;
   public int messageTimer;
   public int menuIndex;
   public int menuCursor2;
   public static final String[] menuItems;
   public static final int stateMain;
   public static final int stateShop;
   public static final int stateBag;
   public static int lives;
   public static boolean busy;
   public static int frameTick;
   public static int coins;
   public static final String[] menuItems2;
   public boolean hasSlot1;
   public boolean hasSlot0;
   public boolean hasSlot2;
   public static ItemBag equipment2;
   public static ItemBag activeBag;
   public static int gameTick;
   public static int nameScrollX;
   public static boolean confirmed;
   public static int deckCursor;
   public static ItemDeck deck;
   public final int[] emptyIds;
   public boolean exitPending;
   public static int selectedSlot;
   public static int slotCount;
   public static int slotOffset;
   public static boolean slotsLocked;
   public static Item2[] itemTypes;
   public static Item[] magicList;
   public static ItemDeck equipment;
   public static short[] flags;
   public static Player[] players;
   public static boolean saveRequested;
   public static int savedX;
   public static int savedY;
   public static long lastSoundTime;
   public static boolean musicPaused;
   private static String[] strings;
   public static byte[] layerIds;
   public static int layerCount;
   public static byte[] sceneData;
   public static int actorCount;
   public static int objectCount;
   public static short[] spawnList;
   public static int[] blockIds;
   public static int[] blockOffsets;
   public static short[] blockTiles;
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
   public static int bonusTime;
   public static int actorCount2;
   public static int bonusAmount;
   public static boolean loadFlag;
   public static String notice;
   public static String[] labels;
   public static int mapWidth;
   public static int mapHeight;
   public static boolean dirty;
   public static final int bottomEdge;
   public static final int bottomAreaY;
   public static final int bottomPanelY;
   public static int levelCounter;
   public static final int panelRowHeight;
   public static final int MAX_LEVEL;
   public static final byte[] keySequence;
   public static Player2 leader;
   public static boolean retryFlag;
   public static boolean dialogShown;
   public static boolean menuReady;
   public static int difficulty;
   public static int kills;
   public static Viewport hud;
   public static Player2 player;
   public static boolean collisionFlag;
   public static int tileLimit;
   public static short[][] tileGrid;
   public static boolean[][][] blockFlags;
   public static int tileCount;
   public static int tileBase;
   public static int spawnX;
   public static int spawnY;
   public static Image infoImage;
   public static int cursorA;
   public static int cursorB;
   public static ItemBag inventory;
   public static ItemBag shopBag;
   public static int levelId;
   public static int currentStage;
   public static int viewCol;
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
   public static short[][][] mapTiles;
   public static Image[] tileImages;
   public static byte[] tilesPerRow;
   public static boolean redrawAll;
   public static int loadStep;
   public static short[] pathX;
   public static short[] pathY;
   public static byte[] tileData;
   public static byte[] attrData;
   public static byte[] extraData;
   public static Image mapImage;
   public static Graphics graphicsRef;
   public static Painter mapRenderer;
   public static int tileBufferW;
   public static int tileBufferH;
   public static int mapRows;
   public static int mapCols;
   public static int tileW;
   public static int tileH;
   public static int viewPadX;
   public static int viewPadY;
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
   public static int hexOffset;
   public static int hexStep;
   public static int menuCursor3;
   public static boolean skipPending;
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
   public static final int[][] slotPositions;
   public static final String[] menuLabels;
   public static int cursorPos;
   public static boolean confirmOpen;
   public static boolean offerHeld;
   public static boolean composing;
   public static boolean composeStep;
   public static boolean composeReady;
   public static boolean resultFlag;
   public static boolean needsRefresh2;
   public static int blinkTimer;
   public static boolean hasCharm;
   public static byte choice;
   public static Recipe[] recipes;
   public static boolean messageVisible2;
   public static boolean exitRequested;
   public static String message2;
   public static int transition;
   public static final int scrollBoxHeight;
   public static final int scrollBoxY;
   private static int blinkTick;
   public static String[] dialogLines;
   public static int scrollHeight;
   public static int dialogHeight;
   public static boolean dialogClosed;
   public static boolean dialogActive;
   public static int dialogScroll;
   public static boolean dialogSkip;
   public static Image dialogImage;
   public static boolean scrollLoop;
   public static boolean scrollVisible;
   public static String[] offerLabels;
   public static boolean upgradeBought;
   public static boolean offerPending;
   public static boolean offerAccepted;
   public static boolean offerDeclined;
   public static boolean offerClosed;
   public static int bonusLevel;
   public static boolean bonusShown;
   public static byte bonusChoice;
   public static int bonusCount;
   public Dialog dialog;
   public boolean[] dialogFlags;
   public int menuIndex4;
   public static final int offerWidth;
   public static final int offerHeight;

   public static GameCanvas getInstance() {
      return Main.canvas;
   }

   public GameCanvas(Main var1) {
      super(6, 7);
      this.menuDepth = 0;
      this.menuMode = 1;
      this.slots = new int[4];
      this.hasSlot1 = false;
      this.hasSlot0 = false;
      this.hasSlot2 = false;
      this.emptyIds = new int[0];
      this.dialogFlags = new boolean[10];
      this.game = var1;
      ((Canvas)this).setFullScreenMode(true);
      setKeyRepeat(false);
      setKeyRepeat(false);
      this.dialog = new Dialog(var1, this, this.dialogFlags);
      ((Canvas)this.dialog).setFullScreenMode(true);
      loadFlags();
      initPlayers();
      loadStrings();
      initFlags();
      loadProperties();
      releaseAllBitmaps();
      loadMagic();
      (new Thread(this)).start();
      setKeyRepeat(false);
      // The first state change enters the splash with no bar and no previous state to leave, so it
      // becomes current on the first tick.
      this.changeState(1, 4, (Object[])null);
   }

   // Bits of var2: 1 = show loading bar, 2 = leave the current state, 4 = enter the new state,
   // 8 = stop the current track, 16 = start music once loaded.
   public final void changeState(int var1, int var2, Object[] var3) {
      clearKeys();
      // Kept so finishLoading can test bit 16 once the switch completes.
      this.progress = var2;
      if((var2 & 8) != 0) {
         stopCurrentTrack();
      }

      scrollX = 0;
      this.nextState = var1;
      // Captured before phase3 changes, so loadState releases the assets of the state being left,
      // not the one being entered.
      this.menuIndex2 = this.phase3;
      this.loading = (var2 & 1) != 0;
      this.args = var3;
      // Runs before the leave and enter work so dialogOpen is already true. While assets change,
      // updateState ignores input and tick drives finishLoading.
      this.startLoading();
      if((var2 & 2) != 0) {
         this.loadState(this.menuIndex2);
      }

      if((var2 & 4) != 0) {
         this.enterState();
      }

      // Without the loading bar no loader thread runs, so progress is filled here at once and
      // finishLoading completes on the next tick.
      if(!this.loading) {
         this.menuDepth = sleepTimer;
      }

      // Set last on purpose: the loader thread and finishLoading both wait for paused, so the new
      // state never becomes current before loadState and enterState have run.
      this.paused = true;
   }

   /**
    * Keyed on nextState. States 7 and 29, and any unlisted state, need no setup.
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
            unloadStartAssets();
            break;
         case 3:
            onEnterStart();
            break;
         case 4:
            this.onEnterMenu();
            break;
         case 5:
            showHelpText();
            break;
         case 6:
            this.initShop();
            break;
         case 7:
         case 29:
            break;
         case 10:
            this.resetState();
            break;
         case 20:
            openMainMenu();
            break;
         case 21:
            this.initInventory();
            break;
         case 22:
            this.resetEquipState();
            break;
         case 24:
            initTempBag();
            break;
         case 25:
            openEquipMenu();
            break;
         case 27:
            openAltEquipMenu();
            break;
         case 28:
            resetSelection();
            break;
         case 30:
            openUseList();
            break;
         case 31:
            this.initEquipState();
            break;
         case 32:
            resetSession();
            break;
         case 33:
            resetMenuState();
            break;
         case 34:
            initShop2();
            break;
         case 36:
            this.resetState2();
            break;
         case 38:
            resetSession();
         }
      } catch (Exception var2) {
         // A failing enter handler is printed and swallowed, so the transition still completes.
         var2.printStackTrace();
      }

   }

   /**
    * Keyed on the state being left. Each case releases images held by that state, whatever the
    * helper is called.
    */
   private void loadState(int var1) {
      switch(var1) {
      case 1:
         loadSplashAssets();
         break;
      case 2:
         onLeaveStart();
         break;
      case 3:
         onLeaveMenu();
         break;
      case 4:
         onLeaveMenu2();
         break;
      case 5:
         releaseMemory();
         break;
      case 6:
         flushMemory();
         break;
      case 10:
         unloadGameAssets();
         break;
      case 20:
         loadCharacterAssets();
         break;
      case 21:
         this.loadMenuResources();
         break;
      case 22:
         loadBattleAssets();
         break;
      case 24:
         loadItemAssets();
         break;
      case 25:
         loadMapAssets();
         break;
      case 27:
         loadGameAssets();
         break;
      case 28:
         loadMenuAssets();
         break;
      case 32:
         this.openCraftMenu();
         break;
      case 36:
         clearOffers();
      }

      // Requests a collection after images are released, before enterState loads the next state's
      // images.
      System.gc();
   }

   private static void loadMenuAssets() {
      releaseImage(13);
      releaseImage(25);
      releaseImage(33);
      releaseImage(32);
   }

   private static void loadGameAssets() {
      releaseImage(38);
      releaseImage(32);
   }

   private static void loadMapAssets() {
      releaseImage(20);
      releaseImage(32);
   }

   private static void loadItemAssets() {
      releaseImage(14);
      releaseImage(32);
   }

   private static void loadBattleAssets() {
      releaseImage(14);
      releaseImage(20);
      releaseImage(38);
      releaseImage(11);
      releaseImage(39);
      releaseImage(9);
      releaseImage(52);
      releaseImage(16);
      releaseImage(15);
      releaseImage(44);
      releaseImage(36);
      releaseImage(37);
   }

   private static void loadCharacterAssets() {
      releaseImage(8);
      releaseImage(21);
      releaseImage(47);
   }

   private void updateState() {
      updateKeys();
      // Overlays are checked in priority order. The first one that matches takes all input, and
      // the state switch below is skipped.
      if(this.dirty2) {
         this.checkStartKey();
      } else if(this.dialogOpen) {
         ;
      } else if(this.messageVisible && this.messageClosable) {
         this.handleMessageInput();
      } else if(loadFlag) {
         handleResult();
      } else if(messageVisible2) {
         this.handleInput2();
      } else if(dialogShown) {
         ;
      } else if(dialogActive) {
         handleQuitConfirm();
      } else {
         // States 1 and 29, and any unlisted state, take no input.
         switch(this.phase3) {
         case 1:
            return;
         case 2:
            this.handleSkipInput();
            break;
         case 3:
            this.handleStartInput();
            break;
         case 4:
            this.updateMenu();
            break;
         case 5:
            this.checkBackKey();
            break;
         case 6:
            this.checkConfirmKey();
            break;
         case 7:
            this.toggleMusic();
            break;
         case 10:
            this.handleExitInput();
            break;
         case 20:
            this.handleMainMenuInput();
            break;
         case 21:
            this.handleInventoryInput();
            break;
         case 22:
            this.handleEquipInput();
            break;
         case 24:
            this.handleBagInput();
            break;
         case 25:
            this.handleEquipMenuInput();
            break;
         case 27:
            this.handleAltEquipInput();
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
            this.handlePanelInput();
            break;
         case 32:
            this.handleCraftInput();
            break;
         case 33:
            this.handleSaveInput();
            break;
         case 34:
            this.handleShopInput();
            break;
         case 36:
            this.handleItemListInput();
            break;
         case 37:
            this.handleBattleInput();
            break;
         default:
            return;
         }

      }
   }

   private void tick() {
      if(!this.dirty2) {
         if(this.dialogOpen) {
            this.finishLoading();
         } else if(dialogShown) {
            updateTransition();
         } else if(this.messageVisible && this.messageClosable) {
            this.updateFade();
         } else if(dialogActive) {
            updateCutscene();
         } else {
            switch(this.phase3) {
            case 1:
               this.countdownSplash();
               break;
            case 5:
               this.checkDialogDismiss();
               break;
            case 6:
               this.checkLeaveKey();
               break;
            case 10:
               // Timing: menuSub 0 counts 20 ticks and then becomes 2. The second block runs in
               // the same tick, so the counter is already 1 and 19 more ticks set skipPending, 39
               // ticks in all.
               if(menuSub == 0) {
                  ++menuCursor3;
                  if(menuCursor3 >= 20) {
                     menuSub = 2;
                     menuCursor3 = 0;
                  }
               }

               if(menuSub == 2) {
                  ++menuCursor3;
                  if(menuCursor3 >= 20) {
                     skipPending = true;
                     menuCursor3 = 0;
                     menuSub = 1;
                  }
               }

               // handlePaymentPrompts runs only when every listed flag is true and no scroll
               // dialog is active.
               if(!menuReady || !skipPending || !dirty || !exitRequested || !inGame || !dialogClosed || dialogActive) {
                  return;
               }

               this.handlePaymentPrompts();
               break;
            case 32:
               if(exitRequested) {
                  ++transition;
                  if(transition >= 10 && !Player2.locked) {
                     Player2.hero.setFlag(8, true);
                     messageVisible2 = false;
                     dismissMessage();
                     transition = 0;
                  }

                  Player2.hero.setFlag(8, false);
               }
               break;
            case 33:
               this.updateSaveTimer();
            }

            // A non-closable message fades on every tick under whatever state is running; closable
            // ones are faded in the earlier branch instead.
            if(this.messageVisible && !this.messageClosable) {
               this.updateFade();
            }
         }
      }
   }

   public final void paint(Painter var1, Graphics var2) {
      var2.setFont(font);
      // Resets any clip left by the previous frame to the full 176 x 208 screen.
      var2.setClip(0, 0, 176, 208);
      if(this.dirty2) {
         this.drawMenu(var1, var2);
      } else if(this.dialogOpen) {
         if(this.loading) {
            this.paintLoading(var2);
         }

      } else {
         if(this.messageVisible && this.messageClosable) {
            this.drawMessage(var1, var2);
         } else {
            switch(this.phase3) {
            case 1:
               this.paintSplash(var2);
               break;
            case 2:
               this.drawBuildIcons(var1, var2);
               break;
            case 3:
               this.drawSkipStart(var1, var2);
               break;
            case 4:
               this.drawStartMenu(var1, var2);
               break;
            case 5:
               this.drawHelpScreen(var1, var2);
               break;
            case 6:
               drawLoadScreen(var1, var2);
               break;
            case 7:
               this.drawMusicMenu(var1, var2);
               break;
            case 10:
               this.drawGameFrame(var1, var2);
               break;
            case 20:
               this.drawMainMenu(var1, var2);
               break;
            case 21:
               this.drawSubMenu(var1, var2);
               break;
            case 22:
               this.drawStatus(var1, var2);
               break;
            default:
               break;
            case 24:
               this.paintEquipList(var1, var2);
               break;
            case 25:
               this.paintEquipListAlt(var1, var2);
               break;
            case 27:
               this.paintEquipListWide(var1, var2);
               break;
            case 28:
               this.paintSkillGrid(var1, var2);
               break;
            case 30:
               this.paintUseConfirm(var1, var2);
               break;
            case 31:
               this.drawPanel(var1, var2);
               break;
            case 32:
               this.drawScreen(var1, var2);
               break;
            case 33:
               this.drawSaveMenu(var1, var2);
               break;
            case 34:
               drawGameOver(var1, var2);
               break;
            case 36:
               this.drawItemList(var1, var2);
               break;
            case 37:
               this.drawBattleScreen(var1, var2);
            }

            drawHud(var2);
            if(dialogActive) {
               drawScroll(var1, var2);
               if(this.phase3 == 10) {
                  // blinkTimer cycles through 1 to 10 and then 0. The label shows when the value
                  // mod 10 is under 5, which is about half the frames.
                  ++blinkTimer;
                  if(blinkTimer > 10) {
                     blinkTimer = 0;
                  }

                  if(blinkTimer % 10 < 5 && scrollVisible) {
                     // Drawn in black one pixel above the white copy to outline it. Anchor 40 is
                     // RIGHT|BOTTOM, which pins it to the bottom-right corner.
                     var2.setColor(0);
                     var2.drawString("跳过", 171, 205, 40);
                     var2.setColor(16777215);
                     var2.drawString("跳过", 171, 206, 40);
                  }
               }
            }

            if(this.messageVisible && !this.messageClosable) {
               this.drawMessage(var1, var2);
            }

            drawOverlay(var1, var2);
            drawScrollText(var2);
            if(ended) {
               // The ticker moves 6 px left per paint. Once the whole text is past the left edge
               // it restarts at x = 176, clears the text and stops.
               scrollX -= 6;
               if(scrollX + font.stringWidth(Player2.scrollText) < 0) {
                  scrollX = 176;
                  Player2.scrollText = "";
                  ended = false;
               }

               var2.setColor(0);
               var2.fillRect(0, scrollBoxY, 175, scrollBoxHeight);
               var2.setColor(13027014);
               var2.drawRect(0, scrollBoxY, 175, scrollBoxHeight);
               var2.setColor(16777215);
               var2.drawString(Player2.scrollText, 2 + scrollX, scrollBoxY + 2, 20);
            }
         }

      }
   }

   private void startLoading() {
      this.paused = false;
      this.dialogOpen = true;
      this.menuDepth = 0;
      this.menuMode = 1;
      if(this.loading) {
         (new Thread() {
            public final void run() {
               // The loop ends only when menuDepth equals sleepTimer exactly, which is why the
               // clamp below is needed; while musicPaused is set it spins without advancing.
               while(GameCanvas.this.menuDepth != GameCanvas.sleepTimer) {
                  if(!GameCanvas.musicPaused) {
                     GameCanvas.this.menuDepth += GameCanvas.this.menuMode;
                     // Since paused is only set at the end of changeState, the bar speeds up or
                     // jumps to full only after the leave and enter work has finished.
                     if(GameCanvas.this.paused) {
                        if(GameCanvas.this.menuDepth * GameCanvas.sleepTimer / GameCanvas.sleepTimer == 90) {
                           Thread.yield();
                        }

                        if(GameCanvas.this.loading) {
                           // Each step grows by 4 more than the last, so once the work is done the
                           // bar accelerates with steps of 1, 5, 9, 13 and so on.
                           GameCanvas.this.menuMode += 4;
                        } else {
                           GameCanvas.this.menuDepth = GameCanvas.sleepTimer;
                        }
                     }

                     // Growing steps overshoot 250; without this clamp menuDepth would pass
                     // sleepTimer and the loop above would never see equality.
                     if(GameCanvas.this.menuDepth > GameCanvas.sleepTimer) {
                        GameCanvas.this.menuDepth = GameCanvas.sleepTimer;
                     }

                     try {
                        if(GameCanvas.this.loading) {
                           ((Canvas)GameCanvas.this).repaint();
                           ((Canvas)GameCanvas.this).serviceRepaints();
                           Thread.sleep(1L);
                           System.gc();
                        }
                     } catch (InterruptedException var2) {
                        var2.printStackTrace();
                     }
                  }
               }

            }
         }).start();
         Thread.yield();
      }

   }

   private void finishLoading() {
      // Both conditions are required: progress is full and changeState has finished its work.
      if(this.paused && this.menuDepth >= sleepTimer) {
         this.dialogOpen = false;
         this.phase3 = this.nextState;
         this.menuDepth = sleepTimer;
         this.applyNewState();
         // Runs the new state's first tick at once. dialogOpen is now false, so tick falls through
         // to the phase3 switch.
         this.tick();
         if((this.progress & 16) != 0) {
            playSound(savedX, savedY);
         }
      }

   }

   private void paintLoading(Graphics var1) {
      fillScreen(var1, 0);
      // Scales progress to a 132 px bar. At 125 of 250 it is 66 px wide, and at 250 it fills the
      // outline.
      int var2 = this.menuDepth * 132 / sleepTimer;
      var1.setColor(16777215);
      // Anchor 17 is HCENTER|TOP, so the text is centred on x = 88, half of the 176 px width.
      var1.drawString("加载中", 88, 104, 17);
      var1.setColor(4053750);
      var1.fillRect(22, 104 + lineHeight, var2, 5);
      var1.setColor(1985199);
      var1.drawRect(21, 104 + lineHeight - 1, 132, 6);
   }

   private void onEnterSplash() {
      preloadImages(frameTable);
      this.touchIndex = 0;
   }

   private static void loadSplashAssets() {
      unloadImages(frameTable);
   }

   private void countdownSplash() {
      ++this.touchIndex;
      if(this.touchIndex > 45) {
         // After 46 ticks, leaves the splash and enters state 2 without a loading bar (flags 2|4).
         this.changeState(2, 6, (Object[])null);
      }

   }

   private void paintSplash(Graphics var1) {
      fillScreen(var1, 16777215);
      // Anchor 3 is HCENTER|VCENTER, which centres the image on the screen centre (88, 104).
      var1.drawImage(loadImage(4), 88, 104, 3);
   }

   private static void unloadStartAssets() {
      loadImage(47);
   }

   private static void onLeaveStart() {
      releaseImage(47);
   }

   private void drawBuildIcons(Painter var1, Graphics var2) {
      fillScreen(var2, 0);
      drawBuildIconE(var1);
      drawBuildIconC(var1);
      drawBuildIconD(var1);
   }

   private void handleSkipInput() {
      if(isKeyPressed(48)) {
         saveRequested = true;
         // Both keys go to state 4 with bar, leave and enter (1|2|4); they differ only in
         // saveRequested.
         this.changeState(4, 7, (Object[])null);
      } else if(isKeyPressed(64)) {
         saveRequested = false;
         this.changeState(4, 7, (Object[])null);
      }

   }

   private static void onEnterStart() {
      loadImage(47);
   }

   private static void onLeaveMenu() {
      releaseImage(47);
   }

   private void drawSkipStart(Painter var1, Graphics var2) {
      fillScreen(var2, 0);
      var2.setColor(16777215);
      var2.drawString("跳过开场", 88, 104, 17);
      drawBuildIconA(var1);
   }

   private void handleStartInput() {
      if(isKeyPressed(48)) {
         this.changeState(4, 7, (Object[])null);
      }

   }

   private void onEnterMenu() {
      this.cursorIndex = 0;
      preloadImages(stepFrames);
      playSound(0, -1);
   }

   private static void onLeaveMenu2() {
      unloadImages(stepFrames);
   }


   static {
      Font.getDefaultFont();
      font = smallFont;
      charWidth = font.charWidth('中');
      asciiWidth = font.charWidth('A');
      // When the font height equals the wide character width, 2 px are added as line spacing.
      lineHeight = charWidth == font.getHeight()?charWidth + 2:font.getHeight();
      // 187 divided by the 17 characters of the string gives 11.
      borderColor = 187 / "力防灵体躲闪暴击护武经验气血等级金".length();
      // 77 divided by the 11 characters of the string gives 7.
      digitWidth = 77 / "0123456789/".length();
      gap = charWidth;
      rowHeight = lineHeight;
      // Total progress units. paintLoading and finishLoading treat menuDepth == 250 as complete.
      sleepTimer = 250;
      frameTable = new int[]{4};
      stepFrames = new int[]{47, 2, 3};
      inGame = true;
      ended = false;
      menuItems = new String[]{"返回游戏", "返回菜单", "角色信息", "迷你地图", "设置"};
      stateMain = menuItems.length;
      // Box width for five wide characters plus 2 px; with 12 px characters this is 62.
      stateShop = charWidth * 5 + 2;
      // Height for the five menuItems rows plus 2; with lineHeight 14 this is 72.
      stateBag = lineHeight * stateMain + 2;
      frameTick = 0;
      menuItems2 = new String[]{"装备", "技能", "道具", "快捷"};
      equipment2 = new ItemBag(5);
      deck = new ItemDeck(8);
      equipment = new ItemDeck();
      flags = new short[200];
      savedX = 0;
      savedY = -1;
      bonusTime = 120;
      dirty = true;
      bottomEdge = lineHeight * 2 + 4;
      bottomAreaY = 208 - bottomEdge;
      bottomPanelY = bottomAreaY - 30;
      levelCounter = charWidth * 4 + 4;
      panelRowHeight = lineHeight + 4;
      // Equals bottomAreaY - panelRowHeight. With lineHeight 14: bottomEdge 32, bottomAreaY 176,
      // bottomPanelY 146, panelRowHeight 18, giving 158.
      MAX_LEVEL = bottomPanelY + 30 - panelRowHeight;
      keySequence = new byte[]{(byte)0, (byte)1, (byte)2, (byte)3, (byte)4, (byte)5, (byte)6, (byte)7, (byte)8, (byte)9, (byte)10, (byte)11, (byte)12, (byte)13, (byte)-1};
      menuReady = true;
      difficulty = -1;
      inventory = new ItemBag();
      shopBag = new ItemBag();
      levelId = 0;
      currentStage = 87;
      mapX = -1;
      mapY = -1;
      mapZ = -1;
      mapX2 = -1;
      mapY2 = -1;
      menuMode2 = 0;
      mapDirty = false;
      skipPending = true;
      menuItems3 = new String[]{"返回游戏", "存储", "进入鬼集"};
      // One cache slot for each ImageTable entry.
      imageCache = new Image[ImageTable.entries.length];
      secretCode = new int[]{4, 4, 8, 8, 1, 2, 1, 2, 16384, 32768};
      // Same length as secretCode.
      inputHistory = new int[secretCode.length];
      slotPositions = new int[][]{{10, 35}, {10, 70}, {10, 105}};
      menuLabels = new String[]{"道具", "技能"};
      cursorPos = 0;
      confirmOpen = false;
      offerHeld = false;
      composing = false;
      composeStep = false;
      composeReady = false;
      resultFlag = false;
      needsRefresh2 = false;
      blinkTimer = 0;
      hasCharm = false;
      choice = 0;
      exitRequested = true;
      transition = 0;
      scrollBoxHeight = lineHeight + 4;
      // Places the ticker box flush with the bottom of the 208 px screen.
      scrollBoxY = 208 - scrollBoxHeight;
      blinkTick = 0;
      dialogClosed = true;
      offerLabels = new String[]{"购买金钱", "购买混天符", "双倍经验"};
      bonusLevel = 0;
      bonusShown = false;
      bonusChoice = 0;
      bonusCount = 0;
      offerWidth = charWidth * 5 + 2;
      // One row for each of the three offerLabels plus 2 px; with lineHeight 14 this is 44.
      offerHeight = lineHeight * offerLabels.length + 2;
   }
}
