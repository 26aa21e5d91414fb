package unnamed;

import game.Main;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// 游戏核心画布类
// 处理游戏主循环、输入响应、界面绘制与状态逻辑管理。
public final class GameCanvas extends BaseCanvas implements Runnable
{

    public Main main;
    public boolean paused;
    public boolean exitRequested;
    public boolean loadRequested;
    public boolean newGameRequested;
    public boolean reviveOffered;
    public static boolean resumedStage = false;
    public static Font font;
    public static final int FONT_WIDTH;
    public static final int FONT_HEIGHT;
    public static final int LINE_SPACING;
    private Object args[];
    public static int frameCounter;
    public int subIndex;
    public boolean initialized;
    public boolean started;
    public boolean visible;
    public int stateTimer = 0;
    public int stepSize = 1;
    public static int tick;
    public static final int[] KEY_TABLE;
    public int dialogIndex;
    public static final int[] COLOR_TABLE;
    public int menuIndex;
    public static boolean focusActive;
    public static int scrollX;
    public static int focusTimer;
    public static int scrollY;
    public static int focusStep;
    public static boolean playerControl;
    public Sprite focusTarget;
    public static int focusFrame;
    public static Effect[] effects;
    public static boolean stageCleared;
    public boolean busy;
    public int menuScroll;
    public static boolean cutscene;
    public static Sprite focusSprite;
    public static short[] saveData;
    public static boolean musicEnabled;
    public static int musicId;
    public static int musicLoop;
    public static int stageTime;
    public static int actorCount;
    public static int mapWidth;
    public static short[] spriteIds;
    public static int[] mapData;
    public static int[] tileData;
    public static short[] layerData;
    public static int layerCount;
    public static short[] triggerData;
    public static Actor cameraTarget;
    public static boolean scripting;
    public static Image[] tileImages;
    public static SpriteData[] spriteData;
    public static int spriteCount;
    public static int[] spawnPoints;
    public static Actor[] actors;
    public static Actor[] drawList;
    public static int drawCount;
    public static int activeCount;
    public static int spawnIndex;
    public static int pendingSpawns;
    public static boolean bossFight;
    public static boolean hudVisible;
    public static final int FRAME_DELAY;
    public static boolean dialogOpen;
    public static boolean enemiesEnabled;
    public static int wave;
    public static int waveTimer;
    public static Camera camera;
    public static Actor cameraAnchor;
    public static boolean cameraMoved;
    public static boolean[][][] visitedRooms;
    public static int stage;
    public static int roomX;
    public static int roomY;
    public static int roomIndex;
    public static boolean saveIdle;
    public static int saveState;
    public static int blinkTimer;
    public static boolean hintsShown;
    public static boolean controlsEnabled;
    public static String[] textLines;
    public static int textHeight;
    public static int textY;
    public static boolean textClosed;
    public static boolean textScrolling;
    public static int textOffset;
    public static boolean textAutoClose;
    public static Image textBackground;
    public static boolean promptDisabled;
    public static int bossPhase;
    public static boolean unlockPromptShown;
    public static byte promptCount;
    public SmsBilling billing;

    // 绘制主菜单
    private void paintMainMenu(Painter painter, Graphics graphics)
    {
        clearScreen(graphics, 0);
        graphics.setColor(16711680);
        painter.drawImage(getImage(2), 0, 0, 0, 0);
        painter.drawFrame(menuIndex, getImage(3), 88, 180, 0, 17, 83, 24);
        drawSoftKeys(painter);
        drawMenuHints(painter, graphics);
    }

    // 主菜单按键处理
    private void updateMainMenu()
    {
        // Up and down keep menuIndex within 0..6, one entry per case below; down is checked before
        // confirm, so a frame with both only moves the cursor.
        if (BaseCanvas.isKeyPressed(4) && menuIndex > 0)
        {
            menuIndex--;
        }
        if (BaseCanvas.isKeyPressed(8))
        {
            if (menuIndex + 1 < 7)
            {
                menuIndex++;
            }
        }
        else if (BaseCanvas.isKeyPressed(48))
        {
            switch (menuIndex)
            {
                case 0: // 新游戏
                    saveData[0] = 1;
                    newGameRequested = true;
                    resumedStage = false;
                    // New game marks the save slot and requests a reset; initGame then starts from
                    // stage 6 regardless of any saved progress.
                    changeState(10, 15, null);
                    break;
                case 1: // 继续游戏
                    // Without a save, continue still enters the game, using whatever stage is
                    // already set.
                    if (hasSavedGame())
                    {
                        loadRequested = true;
                    }
                    // Stages 4, 6 and 7 are flagged as resumed so later code can tell a continued
                    // stage from a fresh one.
                    if (stage == 6 || stage == 7 || stage == 4)
                    {
                        resumedStage = true;
                    }
                    changeState(10, 15, null);
                    break;
                case 2:
                    // The Integer passed here becomes args[0], the state that updateSound returns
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
                    // Exit is requested before the platform request, so the game still quits if
                    // that request throws.
                    exitRequested = true;
                    try
                    {
                        ((MIDlet) main).platformRequest(" ");
                        break;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        break;
                    }
                case 6:
                    exitRequested = true;
                    break;
                default:
                    break;
            }
        }
        // Runs on every frame, whether or not a menu key was handled.
        processKey(BaseCanvas.lastKey);
    }

    // 关于界面
    private static void initAbout()
    {
        openTextScreen(new StringBuffer().append("\u5173\u4e8e^")
                .append("\u5f00\u53d1\u516c\u53f8:^\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4^\u5b98\u65b9\u7f51\u7ad9:^www.studio.example^")
                .toString(), false, false, null);
    }

    private static void releaseAbout()
    {
        closeText();
        System.gc();
    }

    private void handleAboutKeys()
    {
        if (BaseCanvas.isKeyPressed(64))
        {
            changeState(4, 2, null);
        }
    }

    // 文字滚动结束后返回
    private void tickAbout()
    {
        // Leaves automatically once the text has finished scrolling; key 64 in handleAboutKeys
        // leaves early.
        if (!textScrolling)
        {
            changeState(4, 2, null);
        }
    }

    private void paintAbout(Painter painter, Graphics graphics)
    {
        clearScreen(graphics, 0);
        drawTextPanel(painter, graphics);
        drawOverlay(painter);
    }

    // 帮助界面
    private static void initHelp()
    {
        openTextScreen("-\u5e2e\u52a9-^-\u6e38\u620f\u4e2d-^2.4.6.8\u952e:\u63a7\u5236\u4eba\u7269\u79fb\u52a8^\u786e\u8ba4\u952e.5\u952e:\u653b\u51fb^1.3.7.9\u952e:\u5feb\u6377\u952e^*.#\u952e:\u5207\u6362\u5feb\u6377\u680f^\u5de6\u53f3\u8f6f\u952e:\u83dc\u5355\u53ca\u6682\u505c^^-\u83dc\u5355\u754c\u9762-^2.4.6.8\u952e:\u9009\u62e9^\u786e\u8ba4\u952e.5\u952e:\u786e\u8ba4^\u5de6\u53f3\u8f6f\u952e:\u786e\u8ba4\u53ca\u8fd4\u56de",
                false, false, null);
    }

    private static void releaseHelp()
    {
        closeText();
        System.gc();
    }

    private void handleHelpKeys()
    {
        if (BaseCanvas.isKeyPressed(64))
        {
            changeState(4, 2, null);
        }
    }

    private void tickHelp()
    {
        if (!textScrolling)
        {
            changeState(4, 2, null);
        }
    }

    private void paintHelp(Painter painter, Graphics graphics)
    {
        clearScreen(graphics, 0);
        drawOverlay(painter);
    }

    // 音乐开关界面，args[0] 为返回的状态
    private void updateSound()
    {
        // args[0] must hold an Integer state id; any other value fails the cast.
        if (BaseCanvas.isKeyPressed(64))
        {
            changeState(((Integer) args[0]).intValue(), 2, null);
            return;
        }
        if (BaseCanvas.isKeyPressed(48))
        {
            musicEnabled = !musicEnabled;
            if (musicEnabled)
            {
                // Turning music back on restarts the current musicId with its stored loop setting.
                playMusic(musicId, musicLoop);
                return;
            }
            stopMusic();
        }
    }

    private void paintSound(Painter painter, Graphics graphics)
    {
        clearScreen(graphics, 0);
        graphics.setColor(13421823);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(7027339);
        if (musicEnabled)
        {
            graphics.drawString("\u5173\u95ed\u97f3\u4e50", 88, 104, 17);
        }
        else
        {
            graphics.drawString("\u6253\u5f00\u97f3\u4e50", 88, 104, 17);
        }
        drawSoftKeys(painter);
        drawOverlay(painter);
    }

    // 游戏结束界面
    private static void initGameOver()
    {
        playMusic(2, -1);
    }

    private void updateGameOver()
    {
        if (BaseCanvas.isKeyPressed(112))
        {
            changeState(4, 15, null);
        }
    }

    private void paintGameOver(Painter painter, Graphics graphics)
    {
        clearScreen(graphics, 0);
        drawOutlinedString(graphics, "\u6e38\u620f\u7ed3\u675f", 88, 104, 16711680, 16777215, 17);
        drawOverlay(painter);
    }

    private void updateNotice()
    {
        if (BaseCanvas.isKeyPressed(64))
        {
            nextScreen();
        }
    }

    private void paintNotice(Painter painter, Graphics graphics)
    {
        clearScreen(graphics, 0);
        drawNotice(painter, graphics);
        drawOverlay(painter);
    }

    private void openSubScreen()
    {
        changeState(37, 4, null);
    }

    private void nextScreen()
    {
        changeState(20, 0, null);
    }

    // 进入关卡时的初始化
    private void initGame()
    {
        stageCleared = false;
        controlsEnabled = true;
        enemiesEnabled = true;
        saveIdle = true;
        hudVisible = true;
        playerControl = true;
        textClosed = true;
        scripting = false;
        cameraTarget = null;
        dialogOpen = false;
        wave = 1;
        waveTimer = 0;
        bossFight = false;
        if (hintsShown)
        {
            hintsShown = true;
        }
        else
        {
            hintsShown = false;
        }
        if (focusActive)
        {
            focusActive = true;
        }
        else
        {
            focusActive = false;
        }
        cutscene = false;
        scripting = false;
        saveIdle = true;
        // The load runs before the new-game block, so a new game overrides any loaded position and
        // stage.
        if (loadRequested)
        {
            loadGame();
        }
        if (newGameRequested)
        {
            visitedRooms = (boolean[][][]) null;
            roomIndex = -1;
            roomX = -1;
            roomY = -1;
            stage = 6;
            visitedRooms = (boolean[][][]) null;
            resetProgress();
        }
        // Sprite data for every id in spriteIds has to be loaded before actors are spawned and
        // built; images are loaded after them.
        initStage();
        loadStage(stage);
        loadMap();
        loadTiles();
        for (int i = 0; i < spriteIds.length; i++)
        {
            loadSpriteData(spriteIds[i]);
        }
        spawnActors(0, stage);
        buildActors();
        for (int i = 0; i < spriteIds.length; i++)
        {
            loadSpriteImages(spriteIds[i]);
        }
        initEffects();
        drawCount = 0;
        activeCount = 0;
        // Every built actor starts active and is registered for drawing, so activeCount ends equal
        // to actorCount.
        for (int i = 0; i < actorCount; i++)
        {
            actors[i].init(i);
            actors[i].reset();
            registerActor(i);
            activeCount++;
        }
        // This switches the state to 32, so the stage opens on the focus sequence with player
        // control off.
        setFocus(Actor.player);
        // The final true snaps the camera to the anchor instead of easing towards it; Y uses
        // groundY here but y in updateGame.
        camera.followX(cameraAnchor.x, 0, 0, true);
        camera.followY(cameraAnchor.groundY, 0, 0, true);
        cameraMoved = camera.update();
        // These extra sprites and images are preloaded here; releaseGame frees images 22, 35 and
        // 44 again.
        loadSpriteData(31);
        loadSpriteData(22);
        loadSpriteData(23);
        getImage(22);
        getImage(35);
        getImage(44);
        // One update before the first paint fills the draw list order and the camera position.
        updateGame();
        // The request flags are cleared only after setup, so a later re-entry neither reloads nor
        // resets.
        newGameRequested = false;
        loadRequested = false;
    }

    // 离开关卡时释放资源
    private static void releaseGame()
    {
        releaseMap();
        releaseTiles();
        releaseLayers();
        releaseTriggers();
        releaseEffects();
        releaseSpriteData();
        releaseSpawns();
        releaseTileImages();
        releaseImage(22);
        releaseImage(35);
        releaseImage(44);
        System.gc();
    }

    // 关卡每帧逻辑
    private void updateGame()
    {
        // After more than two prompts the stage 4 prompt stops, and the frame goes on to update
        // actors again.
        if (promptCount > 2)
        {
            promptDisabled = true;
        }
        // 第 4 关且未关闭提示时弹出短信计费
        if (stage == 4 && !promptDisabled)
        {
            unlockPromptShown = true;
            // This branch returns, so while it applies no actors move and the camera stays still.
            billing.request(this, 6, 3, "",
                    "\u4ee4\u4eba\u6367\u8179\u4e0d\u6b62\u7684\u590d\u4ec7\u4e4b\u65c5\uff0c\u4e50\u7ffb\u5929\u7684\u7cbe\u5f69\u5bf9\u767d\u5c3d\u5728\u63a5\u4e0b\u6765\u7684\u6e38\u620f\u91cc\u9762\uff0c\u60f3\u770b\u960e\u738b\u53d8\u732a\u5934\uff0c\u4f5b\u7237\u6ee1\u8857\u8dd1\u5417\uff1f\u73b0\u5728\u53d1\u90013\u6761\u77ed\u4fe1\uff0c\u5c31\u80fd\u611f\u53d7\u54c8\u54c8\u5927\u7b11\u4e4b\u65c5\u30026\u5143/\u6b21\u3002\u9700\u53d1\u9001\u77ed\u4fe13\u6761\uff0c2\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002");
            waitForBilling();
            return;
        }
        if (bossPhase == 2)
        {
            // There is no return here: after the wait the rest of the frame still runs.
            billing.request(this, 7, 1, "",
                    "\u960e\u738b\u662f\u4e0d\u6b7b\u8eab\uff0c\u60f3\u8981\u5f7b\u5e95\u6253\u8d25\uff0c\u8981\u795e\u4ed9\u6c34\u534f\u52a9\uff0c\u73b0\u5728\u8d2d\u4e70\u8fd8\u80fd\u5f973\u4e2a\u6df7\u5929\u7b26\u548c\u5927\u7ea210\u74f6\uff0c2\u5143/\u6b21\u3002\u4e0d\u542b\u901a\u4fe1\u8d39\uff0c\u9700\u53d1\u9001\u77ed\u4fe11\u6761\uff0c2\u5143/\u6761\u3002\u8d2d\u4e70\u6210\u529f\u540e\u624d\u80fd\u6253\u7834\u960e\u738b\u4e0d\u6b7b\u8eab\u3002");
            waitForBilling();
        }
        if (reviveOffered)
        {
            billing.request(this, 5, 1, "",
                    "\u7acb\u523b\u590d\u6d3b\u6295\u5165\u6218\u6597\uff0c2.00\u5143/\u6b21\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff0c\u8d2d\u4e70\u540e\u7acb\u523b\u590d\u6d3b\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u518d\u6b21\u590d\u6d3b\u9700\u91cd\u65b0\u53d1\u9001\u77ed\u4fe1\u3002");
            waitForBilling();
            return;
        }
        // 将待生成的角色移入活动区
        if (pendingSpawns > 0)
        {
            // actors is split into an active prefix [0, activeCount) followed by spawn candidates
            // from spawnIndex; each spawn is swapped to the end of the prefix and its slot is set
            // to the new position.
            for (int i = 0; i < pendingSpawns; i++)
            {
                int index = i + activeCount;
                swapActors(actors, index, spawnIndex);
                actors[index].slot = index;
                actors[spawnIndex].activate();
                registerActor(index);
                spawnIndex++;
            }
            activeCount += pendingSpawns;
            pendingSpawns = 0;
        }
        for (int i = 0; i < activeCount; i++)
        {
            actors[i].update();
        }
        for (int i = 0; i < activeCount; i++)
        {
            Actor actor = actors[i];
            // Flag 64 marks an actor for removal after all updates have run for this frame.
            if (actor.hasFlag(64))
            {
                removeActor(actor.slot);
            }
        }
        // Sorting happens once per frame, after updates and removals, so the draw order matches
        // the new positions.
        sortActors(drawList, drawCount);
        // A set cameraTarget takes over from cameraAnchor until it is cleared back to null.
        if (cameraTarget != null)
        {
            camera.followX(cameraTarget.x, cameraTarget.viewOffsetX, cameraTarget.viewMarginX, false);
            camera.followY(cameraTarget.y, cameraTarget.viewOffsetY, cameraTarget.viewMarginY, false);
        }
        else
        {
            camera.followX(cameraAnchor.x, cameraAnchor.viewOffsetX, cameraAnchor.viewMarginX, false);
            camera.followY(cameraAnchor.y, cameraAnchor.viewOffsetY, cameraAnchor.viewMarginY, false);
        }
        cameraMoved = camera.update();
    }

    // 绘制关卡画面
    private void paintGame(Painter painter, Graphics graphics)
    {
        System.currentTimeMillis();
        drawMap(painter, graphics);
        System.currentTimeMillis();
        drawStatusBars(painter, graphics);
        if (!textScrolling)
        {
            // Actors are hidden while text scrolls, and only the map and status bars show under
            // it.
            for (int i = 0; i < drawCount; i++)
            {
                drawList[i].paint(painter, graphics);
            }
        }
        System.currentTimeMillis();
        // Four hotkey slots, two on each side: icons at x 8 and 44, then 108 and 144, each with a
        // label 7 pixels to its left; all are hidden while the player's action is 19.
        for (int i = 0; i < 4; i++)
        {
            if (Actor.player.getAction() != 19)
            {
                if (i < 2)
                {
                    painter.drawImage(getImage(12), 8 + i * 36, 5, 0, 0);
                    painter.drawFrame(i, getImage(24), 1 + i * 36, 22, 0, 0, 6, 9);
                }
                else
                {
                    painter.drawImage(getImage(12), 108 + (i - 2) * 36, 5, 0, 0);
                    painter.drawFrame(i, getImage(24), 101 + (i - 2) * 36, 22, 0, 0, 6, 9);
                }
            }
        }
        if (Actor.player.getAction() != 19)
        {
            drawHotkeyBar(painter, graphics, 8, 5);
        }
        if (Actor.player.comboActive)
        {
            if (Actor.player.flashing)
            {
                // 黑白闪屏
                if (Actor.flashCount++ % 2 == 0)
                {
                    graphics.setColor(0);
                }
                else
                {
                    graphics.setColor(16777215);
                }
                graphics.fillRect(0, 0, 176, 208);
                if (Actor.flashCount > 5)
                {
                    Actor.player.flashing = false;
                    Actor.flashCount = 0;
                }
            }
            else
            {
                graphics.setColor(12501183);
                // The 68-pixel bar holds four 17-pixel cells, so comboProgress 0..4 fills from
                // empty to full.
                graphics.fillRect(54, 94, 68, 19);
                graphics.setColor(16711680);
                graphics.fillRect(54, 94, Actor.comboProgress * 17, 19);
                for (int i = 0; i < Actor.comboKeys.length; i++)
                {
                    painter.drawFrame(Actor.comboIcon(Actor.comboKeys[i]), getImage(51), 54 + i * 17, 94, 0, 0, 17, 19);
                }
            }
        }
        if (!saveIdle)
        {
            // saveState 0, 1 and 2 each show their own message; other values draw no box.
            if (saveState == 1)
            {
                drawMessageBox(painter, graphics, "\u662f\u5426\u4fdd\u5b58\u6e38\u620f", 16777215);
            }
            else if (saveState == 0)
            {
                drawMessageBox(painter, graphics, "\u6b63\u5728\u4fdd\u5b58\u6e38\u620f", 16777215);
            }
            else if (saveState == 2)
            {
                drawMessageBox(painter, graphics, "\u6e38\u620f\u4fdd\u5b58\u6210\u529f", 16777215);
            }
        }
        if (textScrolling || scripting)
        {
            // blinkTimer cycles 0..10; the label shows for values 0..4 and 10, so about half the
            // time.
            if (++blinkTimer > 10)
            {
                blinkTimer = 0;
            }
            if (blinkTimer % 10 < 5)
            {
                graphics.setColor(0);
                // Drawn twice one pixel apart for a shadow; anchor 40 is BOTTOM|RIGHT, pinning it
                // to the lower right corner.
                graphics.drawString("\u8df3\u8fc7", 171, 205, 40);
                graphics.setColor(16777215);
                graphics.drawString("\u8df3\u8fc7", 171, 206, 40);
            }
        }
    }

    // 关卡中的按键处理
    private void handleGameKeys()
    {
        // Game keys are ignored during dialog, cutscenes, scrolling text, pause or busy states.
        if (!dialogOpen && !cutscene && !textScrolling && !paused && !busy)
        {
            // Key 32 opens the quick menu and takes priority over pausing in the same frame.
            if (BaseCanvas.isKeyPressed(32))
            {
                openQuickMenu();
                return;
            }
            if (!scripting && BaseCanvas.isKeyPressed(64))
            {
                paused = true;
                stopMusic();
                // Clearing keys stops the same press from being read again on the next frame.
                BaseCanvas.clearKeys();
            }
            return;
        }
    }

    // 顶部能量条与生命、法力条
    private static void drawStatusBars(Painter painter, Graphics graphics)
    {
        graphics.setColor(13209);
        graphics.fillRect(1, 1, 174, 3);
        painter.drawImage(getImage(35), 0, 0, 0, 0);
        graphics.setColor(52479);
        // Bars scale to their width: power over 174 pixels, HP and MP over 71, e.g. hp 50 of maxHp
        // 100 gives 35 pixels; every max value must be nonzero.
        graphics.fillRect(1, 1, Actor.player.power * 174 / Actor.player.maxPower, 3);
        graphics.setColor(16711680);
        graphics.fillRect(4, 32, Actor.player.hp * 71 / Actor.player.maxHp, 6);
        graphics.setColor(255);
        graphics.fillRect(100, 32, Actor.player.mp * 71 / Actor.player.maxMp, 6);
    }

    // 滚动条：position 为当前位置，visible 为可见量，total 为总量
    private static void drawScrollBar(Graphics graphics, int x, int y, int width, int height, int position, int visible, int total)
    {
        // Requires total > visible. E.g. height 100, visible 20, total 80: thumb is 25 tall, range
        // 60, and position 30 gives offset 75*30/60 = 37.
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
        // '^' marks forced line breaks; wrapping also breaks lines at the 176-pixel screen width.
        textLines = TextUtil.wrap(text, font, 176, '^');
        textHeight = textLines.length * FONT_HEIGHT;
        // Starting at 208, the bottom edge of the screen, so the text scrolls in from below.
        textY = 208;
        textClosed = false;
        textScrolling = true;
        textOffset = 0;
        GameCanvas.textAutoClose = autoClose;
        GameCanvas.textBackground = background;
    }

    // 屏幕居中的消息框
    private static void drawMessageBox(Painter painter, Graphics graphics, String text, int color)
    {
        int width = font.stringWidth(text) + 4;
        int height = FONT_HEIGHT + 4;
        // Shift binds looser than minus, so this is (176 - width) / 2; a 60-pixel text gives width
        // 64 and x 56.
        int x = 176 - (font.stringWidth(text) + 4) >> 1;
        int y = 208 - (FONT_HEIGHT + 4) >> 1;
        drawPanel(graphics, x, y, width, height);
        graphics.setColor(color);
        graphics.drawString(text, x + 2, y + 2, 0);
    }

    private static void skipText()
    {
        if (BaseCanvas.isKeyPressed(64))
        {
            BaseCanvas.clearKeys();
            closeText();
        }
    }

    private static void drawPanel(Graphics graphics, int x, int y, int width, int height)
    {
        graphics.setColor(1118992);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(6381914);
        graphics.drawLine(x, y, x + width, y);
        graphics.setColor(4144956);
        graphics.drawLine(x, y, x, y + height);
    }

    private static void drawStripedBar(Graphics graphics, int x, int y, int width, int height, int color)
    {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(16777215);
        // Two white lines near each end: at 1 and 3 pixels in from the left, and 2 and 4 from the
        // right.
        graphics.drawLine(x + 1, y, x + 1, y + height);
        graphics.drawLine(x + 3, y, x + 3, y + height);
        graphics.drawLine(x + width - 2, y, x + width - 2, y + height);
        graphics.drawLine(x + width - 4, y, x + width - 4, y + height);
    }

    // 三层描边外框
    private static void drawFrameBorder(Graphics graphics, int x, int y, int width, int height)
    {
        graphics.setColor(9519827);
        // Three nested rectangles outside the area, from x - 3 out to x + width + 2, each one
        // pixel further in.
        graphics.drawRect(x - 3, y - 3, width + 5, height + 5);
        graphics.setColor(15529460);
        graphics.drawRect(x - 2, y - 2, width + 3, height + 3);
        graphics.setColor(5253798);
        graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
    }

    public final void setFocus(Sprite sprite)
    {
        // The target is stored both statically for initFocus and per instance; player control
        // returns only when another state restores it.
        playerControl = false;
        focusActive = true;
        GameCanvas.focusSprite = sprite;
        focusTarget = sprite;
        changeState(32, 5, null);
    }

    private static void initFocus()
    {
        // Focus counters restart at zero each time, and its images are fetched here before the
        // first focus frame.
        focusSprite.play(0, 3, 40);
        focusTimer = 0;
        focusStep = 0;
        focusFrame = 0;
        getImage(44);
        getImage(45);
        getImage(1);
    }
}
