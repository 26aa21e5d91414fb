package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Main game canvas for a 176x208 screen. It keeps the trade/compose menus in static state, and
 * "lives" selects the sub-screen: 0 is the top menu, 1 and 2 are item lists, and 3 is the compose
 * list.
 */
public final class GameCanvas extends BaseCanvas implements Runnable {
    public boolean dirty2;
    public boolean loaded;
    public boolean active;
    public static Font font;
    public static final int ASCII_WIDTH;
    public static final int DIGIT_WIDTH;
    public static final int LINE_HEIGHT;
    public static final int NUMBER_WIDTH;
    public static final int GAP;
    public static final int rowHeight;
    public static boolean actionPending;
    public static int gameTick;
    public static int lives;
    public static int hpMax;
    public static int coins;
    public static boolean inGame;
    public ItemBag bag;
    public static int score;
    private static boolean inCraft;
    public static Item[] items;
    public int phase2;
    public int[] slots = new int[4];
    public static boolean menuFlag;
    public String message;
    public boolean ended;
    public int animIndex;
    public static ItemBag equipment2;
    public static ItemBag activeBag;
    public static int selectedIndex;
    public static int scrollOffset;
    public static int nameScrollX;
    public static Item2[] itemTypes;
    public static ItemDeck equipment;
    public static final int MAX_LEVEL;
    public static ItemBag inventory;
    public static ItemBag shopBag;
    public static boolean offerHeld;
    public static boolean composing;
    public static boolean composeStep;
    public static boolean composeReady;
    public static boolean resultFlag;
    public static boolean needsRefresh2;
    public static boolean hasCharm;
    public static byte choice;
    public static Recipe[] recipes;
    private static int blinkTick;
    public Dialog dialog;
    
    /**
     * Draws the current menu sub-screen, and only while actionPending is set. It also advances the
     * description marquee (hpMax) and the arrow blink counter each frame, so it has to be called
     * once per frame.
     */
    private void drawScreen(Painter painter, Graphics g) {
        if (actionPending) {
            g.setColor(0xccccff);
            g.fillRect(0, 0, 176, 208);
            switch (lives) {
                case 0:
                    Painter.drawHeader(17, 0, 6 * GameCanvas.ASCII_WIDTH, GameCanvas.LINE_HEIGHT + 4);
                    // The cursor is drawn beside one of three entries, 48 px apart (y = 56, 104,
                    // 152), following score.
                    if (score == 0) {
                        g.drawImage(loadImage(21), 42, 56, 0);
                    } else if (score == 1) {
                        g.drawImage(loadImage(21), 42, 104, 0);
                    } else  {
                        g.drawImage(loadImage(21), 42, 152, 0);
                    }
                    g.setColor(0xffffff);
                    g.drawImage(loadImage(17), 88, 56, 17);
                    g.drawImage(loadImage(10), 88, 104, 17);
                    g.drawImage(loadImage(19), 88, 152, 17);
                    this.drawBuildIconA(painter);
                    this.drawBuildIconD(painter);
                    return;
                case 1:
                case 2:
                case 3:
                    if (activeBag == null || activeBag.size == 0) {
                        if (BaseCanvas.isKeyPressed(64)) {
                            lives = 0;
                            activeBag.selected = 0;
                            activeBag.top = 0;
                        }
                        return;
                    }
                    int totalY;
                    int sel = 0;
                    int count = 0;
                    int underline = 0;
                    Item2[] items = activeBag.items;
                    int start = activeBag.top;
                    int total = activeBag.size;
                    int sel0 = activeBag.selected;
                    int display = activeBag.visibleRows;
                    int i = 0;
                    // Rows are limited both by visibleRows and by the list end, so a short final
                    // page draws fewer rows.
                    while (i < display && start + i < total) {
                        // Rows are 36 px apart starting at y = 40, so visible row 2 sits at y =
                        // 112.
                        int y = 40 + 36 * i;
                        int gold = items[start + i].price;
                        // In list 2, prices are shown at half value, rounded down by the shift
                        // (price 15 shows as 7).
                        if (lives == 2) {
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
                        // This offset places the text inside the 28 px row box. The same amount is
                        // subtracted again at the frame border below, so the border lines up with
                        // the box.
                        t += (30 - GameCanvas.LINE_HEIGHT + 3) / 4;
                        painter.drawImageText(loadImage(44), String.valueOf(gold), "0123456789/", 147, t + 4, GameCanvas.NUMBER_WIDTH, 7, 24, 0, 0);
                        if (items[start + i].equipped) {
                            g.setColor(0x660000);
                        } else {
                            g.setColor(0xffffff);
                        }
                        g.drawString(items[start + i].name, 46, t, 20);
                        if (sel0 != start + i) {
                        } else {
                            // hpMax is the x position of the scrolling description and moves 3 px
                            // left per frame. Key handlers set it back to 88, the screen centre,
                            // whenever the selection changes.
                            hpMax -= 3;
                            drawFrameBorder(g, 10, t - (30 - GameCanvas.LINE_HEIGHT + 3) / 4, 138, 28);
                            g.drawImage(loadImage(32), 88, 208, 33);
                            if (items[start + i].type != 4) {
                                StringBuffer sb = new StringBuffer();
                                if (items[start + i].hp > 0) {
                                    sb.append(new StringBuffer().append("血+").append(items[start + i].hp).append(",").toString());
                                }
                                if (items[start + i].attack > 0) {
                                    sb.append(new StringBuffer().append("力+").append(items[start + i].attack).append(",").toString());
                                }
                                if (items[start + i].defense > 0) {
                                    sb.append(new StringBuffer().append("防+").append(items[start + i].defense).append(",").toString());
                                }
                                sb.append(new StringBuffer().append(items[start + i].level).append("级可装备,").append(items[start + i].description).toString());
                                g.setColor(0xff9900);
                                g.drawString(sb.toString(), hpMax, 181, 0);
                                // Once the whole text has passed the left edge, it restarts at the
                                // right edge (x = 176). Only this branch wraps.
                                if (hpMax + font.stringWidth(sb.toString()) < 0) {
                                    hpMax = 176;
                                }
                            } else {
                                g.setColor(0xff9900);
                                g.drawString(items[start + i].description, hpMax, 181, 0);
                            }
                            sel = i;
                            painter.drawImage(loadImage(29), 59, 270, 0, 0);
                            painter.drawImage(loadImage(9), 79, 259, 0, 0);
                            painter.drawImageText(loadImage(44), String.valueOf(Player2.current.money), "0123456789/", 80 + (GameCanvas.GAP << 1), 283, GameCanvas.NUMBER_WIDTH, 7, 36, 0, 0);
                            g.setColor(0);
                            g.drawString("持有", 10, 160, 0);
                            // The held count comes from the inventory entry with the same id, and
                            // shows 0 when there is none.
                            if ((underline = inventory.indexOf(items[start + i].id)) != -1) {
                                painter.drawImageText(loadImage(44), String.valueOf(inventory.items[underline].count), "0123456789/", 10 + (GameCanvas.GAP * 3) + 2, 170, GameCanvas.NUMBER_WIDTH, 7, 36, 0, 0);
                            } else {
                                painter.drawImageText(loadImage(44), String.valueOf(0), "0123456789/", 10 + (GameCanvas.GAP * 3) + 2, 170, GameCanvas.NUMBER_WIDTH, 7, 36, 0, 0);
                            }
                        }
                        i++;
                    }
                    if (inCraft) {
                        // The quantity popup opens next to the selected row. For sel = 1 its top
                        // is 40 + 36 + 6 = 82.
                        totalY = 40 + sel * 36 + 6;
                        drawSlider(g, 60, totalY, 100, GameCanvas.rowHeight * 3 + 4, 0x52524A);
                        g.setColor(0xffffff);
                        g.drawString("合计", 66, totalY + 2, 0);
                        g.drawString("价格", 66, totalY + GameCanvas.rowHeight + 8, 0);
                        painter.drawImageText(loadImage(44), String.valueOf(gameTick), "0123456789/", 130, totalY + 4, GameCanvas.NUMBER_WIDTH, 7, 17, 0, 0);
                        int price = activeBag.getSelected().price * gameTick;
                        // In list 2 the unit price is halved before it is multiplied by the
                        // quantity in gameTick.
                        if (lives == 2) {
                            price = (activeBag.getSelected().price >> 1) * gameTick;
                        }
                        painter.drawImageText(loadImage(44), String.valueOf(price), "0123456789/", 130, totalY + GameCanvas.rowHeight + 10, GameCanvas.NUMBER_WIDTH, 7, 17, 0, 0);
                        painter.drawRegion(0, loadImage(1), 137, totalY + 4, 0, 0, 7, 4);
                        painter.drawRegion(0, loadImage(1), 137, totalY + 5 + 4, 1, 0, 7, 4);
                    }
                    if (lives == 3) {
                        if (composing) {
                            drawSlider(g, 20, (208 - ((3 << 1) * GameCanvas.LINE_HEIGHT + 4)) >> 1, 136, (2 << 1) * GameCanvas.LINE_HEIGHT + 4, 0x5F3CBE);
                            g.setColor(0xff9900);
                            Item2 item = activeBag.getSelected();
                            // The title is centred by counting characters times ASCII_WIDTH
                            // against the 176 px width. Its width is estimated, not measured with
                            // the font.
                            g.drawString(new StringBuffer().append("合成").append(item.name).append("需要").toString(), (176 - ("合成需要".length() + item.name.length()) * GameCanvas.ASCII_WIDTH) >> 1, ((208 - ((3 << 1) * GameCanvas.LINE_HEIGHT + 4)) >> 1) + 4, 0);
                            for (int r = 0; r < recipes.length; r++) {
                                if (item.name.equals(recipes[r].product)) {
                                    g.setColor(0xffffff);
                                    // Each material line shows the name, the amount held and the
                                    // amount required. It is centred by estimating the name with
                                    // ASCII_WIDTH and the count part with DIGIT_WIDTH.
                                    g.drawString(new StringBuffer().append(itemTypes[recipes[r].material1].name).append(" ").append(inventory.countOf(itemTypes[recipes[r].material1])).append(" /").append(recipes[r].amount1).toString(), (176 - new StringBuffer().append(itemTypes[recipes[r].material1].name).append(" ").toString().length() * GameCanvas.ASCII_WIDTH - new StringBuffer().append(inventory.countOf(itemTypes[recipes[r].material1])).append(" /").append(recipes[r].amount1).toString().length() * GameCanvas.DIGIT_WIDTH) >> 1, ((208 - ((2 << 1) * GameCanvas.LINE_HEIGHT + 4)) >> 1) + 4, 0);
                                    g.drawString(new StringBuffer().append(itemTypes[recipes[r].material2].name).append(" ").append(inventory.countOf(itemTypes[recipes[r].material2])).append(" /").append(recipes[r].amount2).toString(), (176 - new StringBuffer().append(itemTypes[recipes[r].material2].name).append(" ").toString().length() * GameCanvas.ASCII_WIDTH - new StringBuffer().append(inventory.countOf(itemTypes[recipes[r].material2])).append(" /").append(recipes[r].amount2).toString().length() * GameCanvas.DIGIT_WIDTH) >> 1, ((208 - ((1 << 1) * GameCanvas.LINE_HEIGHT + 4)) >> 1) + 4, 0);
                                    // The third material is drawn only when the recipe has one
                                    // (not -1) and it is not id 146.
                                    if (recipes[r].material3 != -1 && recipes[r].material3 != 146 ) {
                                        g.drawString(new StringBuffer().append(itemTypes[recipes[r].material3].name).append(" ").append(inventory.countOf(itemTypes[recipes[r].material3])).append(" /").append(recipes[r].amount3).toString(), (176 - new StringBuffer().append(itemTypes[recipes[r].material3].name).append(" ").toString().length() * GameCanvas.ASCII_WIDTH - new StringBuffer().append(inventory.countOf(itemTypes[recipes[r].material3])).append(" /").append(recipes[r].amount3).toString().length() * GameCanvas.DIGIT_WIDTH) >> 1, 108, 0);
                                    }
                                }
                            }
                        } else if (composeStep) {
                            drawSlider(g, 20, (208 - ((3 << 1) * GameCanvas.LINE_HEIGHT + 4)) >> 1, 136, (2 << 1) * GameCanvas.LINE_HEIGHT + 4, 0x5F3CBE);
                            g.setColor(0xff9900);
                            g.drawString("是否购买混天符", (176 - "是否购买混天符".length() * GameCanvas.ASCII_WIDTH) >> 1, ((208 - ((3 << 1) * GameCanvas.LINE_HEIGHT + 4)) >> 1) + 4, 0);
                            g.setColor(0xffffff);
                            // choice is 0 or 1. The selected option is drawn in red.
                            if (choice == 0) {
                                g.setColor(0xff0000);
                                g.drawString("是", 24, ((208 - ((1 << 1) * GameCanvas.LINE_HEIGHT + 4)) >> 1) + 4, 0);
                                g.setColor(0xffffff);
                                g.drawString("否", 152 - GameCanvas.ASCII_WIDTH, ((208 - ((1 << 1) * GameCanvas.LINE_HEIGHT + 4)) >> 1) + 4, 0);
                            } else {
                                g.setColor(0xffffff);
                                g.drawString("是", 24, ((208 - ((1 << 1) * GameCanvas.LINE_HEIGHT + 4)) >> 1) + 4, 0);
                                g.setColor(0xff0000);
                                g.drawString("否", 152 - GameCanvas.ASCII_WIDTH, ((208 - ((1 << 1) * GameCanvas.LINE_HEIGHT + 4)) >> 1) + 4, 0);
                            }
                        } else if (composeReady) {
                            drawSlider(g, 20, (208 - ((3 << 1) * GameCanvas.LINE_HEIGHT + 4)) >> 1, 136, (2 << 1) * GameCanvas.LINE_HEIGHT + 4, 0x5F3CBE);
                            g.setColor(0xff9900);
                            g.drawString("是否使用混天符", (176 - "是否使用混天符".length() * GameCanvas.ASCII_WIDTH) >> 1, ((208 - ((3 << 1) * GameCanvas.LINE_HEIGHT + 4)) >> 1) + 4, 0);
                            g.setColor(0xffffff);
                            if (choice == 0) {
                                g.setColor(0xff0000);
                                g.drawString("是", 24, ((208 - ((1 << 1) * GameCanvas.LINE_HEIGHT + 4)) >> 1) + 4, 0);
                                g.setColor(0xffffff);
                                g.drawString("否", 152 - GameCanvas.ASCII_WIDTH, ((208 - ((1 << 1) * GameCanvas.LINE_HEIGHT + 4)) >> 1) + 4, 0);
                            } else {
                                g.setColor(0xffffff);
                                g.drawString("是", 24, ((208 - ((1 << 1) * GameCanvas.LINE_HEIGHT + 4)) >> 1) + 4, 0);
                                g.setColor(0xff0000);
                                g.drawString("否", 152 - GameCanvas.ASCII_WIDTH, ((208 - ((1 << 1) * GameCanvas.LINE_HEIGHT + 4)) >> 1) + 4, 0);
                            }
                        }
                    }
                    if (lives == 3) {
                        // blinkTick runs from 0 to 20 and then resets. While it is in the lower
                        // half (0-9), the arrows are drawn at the screen edges; otherwise they are
                        // drawn 5 px further in, which makes them bob.
                        if (++GameCanvas.blinkTick > 20) {
                            GameCanvas.blinkTick = 0;
                        }
                        if ((GameCanvas.blinkTick % 20) < (20 >> 1)) {
                            painter.drawImage(loadImage(40), 0, 180, 3, 6);
                            painter.drawImage(loadImage(40), 176, 180, 0, 10);
                        } else {
                            painter.drawImage(loadImage(40), 5, 180, 3, 6);
                            painter.drawImage(loadImage(40), 171, 180, 0, 10);
                        }
                    }
                    this.drawBuildIconA(painter);
                    this.drawBuildIconD(painter);
                    // The scroll bar appears only when the list has more entries than visible
                    // rows.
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
     * Handles keys for the current sub-screen. Nothing is handled after "ended" is set. Key 4
     * moves up or increases and key 8 moves down or decreases; key 48 confirms and key 64 goes
     * back.
     */
    private void handleInput() {
        if (!ended) {
            switch (lives) {
                case 0:
                    // score picks the sub-screen to enter. Lists 2 and 3 reset their view to the
                    // top. hpMax = 88 restarts the marquee at the centre.
                    if (BaseCanvas.isKeyPressed(48)) {
                        if (score == 0) {
                            lives = 1;
                            activeBag = bag;
                        } else if (score == 1) {
                            lives = 2;
                            activeBag = inventory;
                            activeBag.resetView(0, 3, 40);
                        } else  {
                            lives = 3;
                            activeBag = shopBag.createList();
                            activeBag.resetView(0, 3, 40);
                        }
                        hpMax = 88;
                    } else if (BaseCanvas.isKeyPressed(4)) {
                        if (score > 0) {
                            score--;
                        }
                    } else if (BaseCanvas.isKeyPressed(8)) {
                        // three menu entries: 0, 1, 2
                        if (score < 2) {
                            score++;
                        }
                    } else if (BaseCanvas.isKeyPressed(64)) {
                        // Leaves the menu screen. The next state depends on hasCharm.
                        openCraftMenu();
                        if (hasCharm) {
                            openBuyMenu();
                        } else {
                            changeState(10, 0, null);
                        }
                    }
                    return;
                case 1:
                case 2:
                    // While inCraft is false, keys scroll the list. Pressing confirm opens the
                    // quantity picker with the quantity (gameTick) starting at 1.
                    if (!inCraft) {
                        if (activeBag.scroll()) {
                            hpMax = 88;
                        } else if (BaseCanvas.isKeyPressed(48)) {
                            coins = 0;
                            gameTick = 1;
                            inCraft = true;
                        } else if (BaseCanvas.isKeyPressed(64)) {
                            lives = 0;
                            activeBag.selected = 0;
                            activeBag.top = 0;
                        }
                    } else if (BaseCanvas.isKeyPressed(4)) {
                        // The quantity is capped at 99 when score is 0, and otherwise at the
                        // number of the selected item held. It never goes below 1.
                        if (score == 0) {
                            if (gameTick < 99) {
                                gameTick++;
                            }
                        } else if (gameTick < activeBag.getSelected().count) {
                            gameTick++;
                        }
                    } else if (BaseCanvas.isKeyPressed(8)) {
                        if (gameTick > 1) {
                            gameTick--;
                        }
                    } else if (BaseCanvas.isKeyDown(4)) {
                        coins++;
                        if (coins > 10) {
                            if (score == 0) {
                                if (gameTick < 99) {
                                    gameTick++;
                                }
                            } else if (gameTick < activeBag.getSelected().count) {
                                gameTick++;
                            }
                        }
                    } else if (BaseCanvas.isKeyDown(8)) {
                        coins++;
                        if (coins > 10) {
                            if (gameTick > 1) {
                                gameTick--;
                            }
                        }
                    } else if (BaseCanvas.isKeyReleased(12)) {
                        coins = 0;
                    } else if (BaseCanvas.isKeyPressed(48)) {
                        // When score is not 0, the total is halved after multiplying. For a price
                        // of 5 and 3 units, that is 15 >> 1 = 7.
                        int cost = activeBag.getSelected().price * gameTick;
                        if (score != 0) {
                            cost >>= 1;
                        }
                        if (score == 0) {
                            // A purchase needs the full cost in money. Otherwise the message is
                            // shown and the picker stays open.
                            if (Player2.current.money >= cost) {
                                inCraft = false;
                                Player2.current.money -= cost;
                                // One copy of the item is added per unit. After that, the
                                // inventory entry found by id 146 is removed.
                                for (int i = 0; i < gameTick; i++) {
                                    inventory.add(activeBag.getSelected().copy());
                                }
                                inventory.remove(inventory.getById(146));
                            } else {
                                showMessage("金钱不足", true, false);
                            }
                        } else {
                            inCraft = false;
                            Player2.current.money += cost;
                            // When every held unit of an equipped item is sold, its equipment slot
                            // is replaced with an empty Item2. Stats are then recomputed for the
                            // current level.
                            if (activeBag.getSelected().equipped && activeBag.getSelected().count <= gameTick) {
                                equipment2.set(new Item2(), equipment2.indexOf(activeBag.getSelected().id));
                                Player2.current.refreshStats(Player2.current.level);
                            }
                            // Units are removed one at a time, as many as the chosen quantity.
                            // activeBag then shows the inventory.
                            for (int i = 0; i < gameTick; i++) {
                                inventory.remove(activeBag.getSelected());
                                activeBag = inventory;
                            }
                        }
                    } else if (BaseCanvas.isKeyPressed(64)) {
                        inCraft = false;
                    }
                    return;
                case 3:
                    // Compose mode is a small state machine. At most one of composing,
                    // composeStep, composeReady and needsRefresh2 is set at a time, and the branch
                    // conditions rely on that. With none of them set, the list is browsed.
                    if (!composing && !composeStep && !composeReady && !needsRefresh2) {
                        if (activeBag.scrollShop()) {
                            hpMax = 88;
                        } else if (BaseCanvas.isKeyPressed(48)) {
                            composing = true;
                        } else if (BaseCanvas.isKeyPressed(64)) {
                            lives = 0;
                        }
                    } else if (composing && !composeStep && !composeReady && !needsRefresh2) {
                        // Keys 513 and 1026 move choice to 0 or 1. choice is not reset between
                        // prompts, so the last answer is preselected on the next one.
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
                            // Confirming the recipe with choice 0 moves on to the composeReady
                            // prompt. Any other answer closes it.
                            if (choice == 0) {
                                composing = false;
                                composeReady = true;
                            } else {
                                composing = false;
                            }
                        } else if (BaseCanvas.isKeyPressed(64)) {
                            composing = false;
                        }
                    } else if (!composing && composeStep && !composeReady && !needsRefresh2) {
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
                                // other answer, or back, returns to the composeReady prompt.
                                dialog.show(this, 1, 1, "", "害怕贵重的材料合成失败？一次购买3个混天符就再送你2个，5次合成必定成功，发送1条短信，2元/条，不含通信费。");
                                handleMenuAction();
                            } else {
                                composeReady = true;
                                composeStep = false;
                            }
                        } else if (BaseCanvas.isKeyPressed(64)) {
                            composeReady = true;
                            composeStep = false;
                        }
                    } else if (!composing && !composeStep && composeReady && !needsRefresh2) {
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
                                // compose with resultFlag set. Declining or going back composes
                                // with resultFlag cleared.
                                if (inventory.indexOf(146) == -1) {
                                    composeStep = true;
                                    composeReady = false;
                                } else {
                                    resultFlag = true;
                                    needsRefresh2 = true;
                                    composeReady = false;
                                }
                            } else {
                                resultFlag = false;
                                composeReady = false;
                                needsRefresh2 = true;
                            }
                        } else if (BaseCanvas.isKeyPressed(64)) {
                            resultFlag = false;
                            composeReady = false;
                            needsRefresh2 = true;
                        }
                    } else if (needsRefresh2) {
                        // tryCompose must run before the list is rebuilt. Rebuilding replaces
                        // activeBag, after which getSelected would read the new list.
                        tryCompose(activeBag.getSelected());
                        activeBag = shopBag.refreshList();
                        activeBag.resetView(0, 3, 40);
                        needsRefresh2 = false;
                    }
                    return;
            }
        }
    }
    
    /**
     * Leaves the menu screen. activeBag is cleared, so drawScreen and input must not use it until
     * a sub-screen sets it again. The quantity resets to 1.
     */
    public static void openCraftMenu() {
        inGame = true;
        actionPending = false;
        activeBag = null;
        gameTick = 1;
        releaseImageAt(1);
    }
    
    /**
     * Enters the menu screen. It clears the slots, disarms the offer confirmation, and preloads
     * images 44 and 45. Image 44 is the digit strip used for every number drawn.
     */
    private void resetState2() {
        offerHeld = false;
        inGame = false;
        actionPending = true;
        phase2 = 0;
        for (int i = 0; i < slots.length; i++) {
            slots[i] = 0;
        }
        // Loaded up front so the first frame does not load it mid-draw.
        loadImage(44);
        loadImage(45);
    }
    
    /**
     * Leaves the offer screen and drops the offer list, so items is null until it is rebuilt.
     */
    private static void clearOffers() {
        items = null;
        inGame = true;
        actionPending = false;
    }
    
    /**
     * Offer screen. A purchase needs two presses of key 48: the first arms offerHeld and the
     * second buys. Moving the selection disarms it.
     */
    private void handleOffers() {
        switch (phase2) {
            case 0:
                if (actionPending) {
                    if (BaseCanvas.isKeyPressed(4)) {
                        if (selectedIndex > 0) {
                            offerHeld = false;
                            selectedIndex--;
                            // The visible window is 3 rows, and scrollOffset keeps selectedIndex
                            // inside scrollOffset..scrollOffset+2. For example, moving down to
                            // index 3 with offset 0 sets the offset to 1.
                            if (selectedIndex < scrollOffset) {
                                scrollOffset--;
                            }
                        }
                        // Restarts the name marquee at the screen centre.
                        nameScrollX = 88;
                    } else if (BaseCanvas.isKeyPressed(8)) {
                        if (selectedIndex < items.length - 1) {
                            offerHeld = false;
                            selectedIndex++;
                            if (selectedIndex > scrollOffset + 3 - 1) {
                                scrollOffset++;
                            }
                        }
                        nameScrollX = 88;
                    } else if (BaseCanvas.isKeyPressed(64)) {
                        changeState(10, 2, null);
                    } else if (BaseCanvas.isKeyPressed(48)) {
                        if (!offerHeld) {
                            offerHeld = true;
                            return;
                        } else if (offerHeld) {
                            // Nothing happens while equipment is full, and that includes upgrades
                            // of items already owned.
                            if (equipment != null && !equipment.isFull() && items != null) {
                                Item sel = items[selectedIndex];
                                int flag = 0;
                                // If an owned item has the same id, that owned instance is charged
                                // for and upgraded, using its own price. Otherwise the offered
                                // item is added.
                                for (int i = 0; i < equipment.size; i++) {
                                    if (((Item)equipment.get(i)).id == sel.id) {
                                        sel = (Item)equipment.get(i);
                                        flag = 1;
                                    }
                                }
                                if (flag != 0) {
                                    if (Player2.current.money >= 0) {
                                        if (Player2.current.money >= sel.price) {
                                            Player2.current.money -= sel.price;
                                            sel.upgrade();
                                        }
                                    }
                                } else {
                                    if (Player2.current.money >= 0) {
                                        if (Player2.current.money >= sel.price) {
                                            Player2.current.money -= sel.price;
                                            equipment.add(sel);
                                        }
                                    }
                                }
                                offerHeld = false;
                            }
                        }
                    }
                }
                return;
        }
    }
	
}
