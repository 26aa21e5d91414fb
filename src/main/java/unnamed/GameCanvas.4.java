package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends BaseCanvas implements Runnable {
    public boolean active;
    public boolean loaded;
    public boolean dirty;
    public static Font font;
    public static final int charWidth;
    public static final int asciiWidth;
    public static final int lineHeight;
    public static final int glyphWidth;
    public static final int digitWidth;
    public static final int gap;
    private int phase3;
    public static int marqueeX;
    public static boolean actionPending;
    public static int timer;
    public static int counter;
    public static Item[] items;
    public int phase2;
    public String message;
    public boolean messageAutoHide;
    public boolean messageVisible;
    public boolean messageClosable;
    public int messageTimer;
    public int messageX;
    public int animIndex;
    public static final String[] menuItems;
    public static final int menuX;
    public static final int menuY;
    public static final int menuGap;
    public static int menuCursor2;
    public static boolean busy;
    public static int frameTick;
    public static int cursorIndex;
    public static final String[] menuItems2;
    public boolean hasSlot1 = false;
    public boolean hasSlot0 = false;
    public boolean hasSlot2 = false;
    public static ItemBag equipment2;
    public static ItemBag activeBag;
    public static int selectedIndex;
    public static int scrollOffset;
    public static int nameScrollX;
    public final int[] emptyIds = new int[0];
    public static int pageIndex;
    public static ItemDeck equipment;
    public static int subState;
    public static ItemBag inventory;
    public static final int[][] slotPositions;
    public static boolean confirmOpen;
    public static boolean offerHeld;
    public static boolean hasCharm;

    private void drawItemList(final Painter painter, final Graphics graphics) {
        graphics.setColor(13421823);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(loadImage(30), 88, 10, 17);
        switch (phase2) {
            case 0: {
                for (int i = 0; i < 3; ++i) {
                    painter.drawFrame(i, loadImage(25), 10 + i * 59, 30, 0, 0, 37, 19);
                }
                int length = items.length;
                int index;
                // At most three rows are drawn from scrollOffset on. An empty item list draws
                // none.
                for (int row = 0; row < 3 && (index = scrollOffset + row) < length; ++row) {
                    Item item = items[index];
                    int top;
                    // Rows are 40 px tall starting at y 50. If lineHeight were 13, text would sit
                    // (40 - 13 + 3) / 4 = 7 px below the row top.
                    int textTop = (top = 50 + row * 40) + (40 - lineHeight + 3) / 4;
                    item.drawIcon(painter, 12, top + 1);
                    // an owned copy replaces the shop entry and shows its current level
                    for (int k = 0; k < equipment.size; ++k) {
                        if (item.id == ((Item) equipment.elementAt(k)).id) {
                            item = (Item) equipment.elementAt(k);
                            painter.drawFrame(item.level - 1, loadImage(33), 70, top + 1, 0, 0, 26, 26);
                            painter.drawBitmapText(loadImage(44), String.valueOf(item.value), "0123456789/", 136, textTop + 6, digitWidth, 7, 0, 0, 0);
                        }
                    }
                    painter.drawBitmapText(loadImage(44), String.valueOf(item.value), "0123456789/",
                            123 + (54 - String.valueOf(item.value).length() * digitWidth) / 2, textTop + 6, digitWidth, 7, 0, 0, 0);
                    if (selectedIndex == index && actionPending) {
                        // scrolling name of the selected entry
                        nameScrollX -= 3;
                        if (nameScrollX + font.stringWidth(item.name) < 0) {
                            nameScrollX = 176;
                        }
                        graphics.drawImage(loadImage(32), 88, 208, 33);
                        graphics.setColor(16750848);
                        graphics.drawString(item.name, nameScrollX, 181, 0);
                        // The highlight alternates two images, two frames each.
                        if (frameTick % 4 < 2) {
                            graphics.drawImage(loadImage(36), 10, top + 1, 0);
                        } else {
                            graphics.drawImage(loadImage(37), 10, top + 1, 0);
                        }
                    }
                    if (offerHeld) {
                        // ">>" binds looser than "-", so this is (208 - boxHeight) >> 1, which
                        // centres a two-line box vertically.
                        drawSlider(graphics, 30, 208 - (2 * lineHeight + 4) >> 1, 116, 2 * lineHeight + 4, 6241470);
                        graphics.setColor(16750848);
                        // selectedIndex must index items. An owned copy in equipment replaces the
                        // shop entry, as in the row loop.
                        Item selected = items[selectedIndex];
                        for (int k = 0; k < equipment.size; ++k) {
                            if (selected.id == ((Item) equipment.elementAt(k)).id) {
                                selected = (Item) equipment.elementAt(k);
                            }
                        }
                        if (equipment.indexOf(selected) == -1) {
                            // Level 9 is the cap, so no buy or upgrade is offered at or above it.
                            if (selected.level < 9 && Player2.player.money >= selected.price) {
                                graphics.setColor(16750848);
                                // The text measured is "是否升级", not "是否购买". Both are four
                                // characters, so the centred x is the same.
                                graphics.drawString("是否购买", 176 - "是否升级".length() * charWidth >> 1, (208 - (2 * lineHeight + 4) >> 1) + 4, 0);
                            } else if (Player2.player.money < selected.price) {
                                graphics.setColor(16711680);
                                graphics.drawString("现金不够！", 176 - "现金不够！".length() * charWidth >> 1, (208 - (2 * lineHeight + 4) >> 1) + 4, 0);
                            }
                        } else if (selected.level < 9 && Player2.player.money >= selected.price) {
                            graphics.setColor(16750848);
                            graphics.drawString("是否升级", 176 - "是否升级".length() * charWidth >> 1, (208 - (2 * lineHeight + 4) >> 1) + 4, 0);
                            graphics.setColor(16777215);
                            // The width mixes four-character glyphs with ASCII digits, e.g. 2 *
                            // charWidth + 3 * asciiWidth for a price of 150. The whole difference
                            // from 176 is halved.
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
                // The scroll bar shows a window of 3 out of length and is only needed when the
                // list overflows.
                if (length > 3) {
                    drawScrollBar(graphics, 159, 50, 5, 106, scrollOffset, 3, length);
                }
                painter.drawImage(loadImage(29), 59, 270, 0, 0);
                painter.drawImage(loadImage(9), 79, 259, 0, 0);
                painter.drawBitmapText(loadImage(44), String.valueOf(Player2.player.money), "0123456789/", 80 + (gap << 1), 283, digitWidth, 7, 36, 0, 0);
                drawBuildIconA(painter);
                drawBuildIconD(painter);
                break;
            }
            default: {
                break;
            }
        }
    }

    public final void showMessage(final String message, final boolean messageClosable,
                                  final boolean messageAutoHide) {
        this.messageClosable = messageClosable;
        this.messageVisible = true;
        this.message = message;
        // Restarting the timer gives every new message the full display time.
        this.messageTimer = 0;
        this.messageAutoHide = messageAutoHide;
        // The box is the text width plus 2 px padding each side and is centred on the 176 px
        // screen. drawMessage must use the same width.
        this.messageX = 176 - (font.stringWidth(this.message) + 4) >> 1;
        // In phase 10 the box sits at a fixed y of 69. Elsewhere it is centred vertically: with
        // lineHeight 16, (208 - 20) >> 1 = 94.
        if (this.phase3 == 10) {
            this.animIndex = 69;
            return;
        }
        this.animIndex = 208 - (lineHeight + 4) >> 1;
    }

    private void clearMessage() {
        this.message = null;
    }

    private void hideMessage() {
        this.messageVisible = false;
        this.clearMessage();
    }

    private void updateFade() {
        if (this.messageAutoHide) {
            ++this.messageTimer;
            // An auto-hide message disappears on the 31st update after it is shown.
            if (this.messageTimer > 30) {
                this.hideMessage();
            }
        }
    }

    private void handleMessageInput() {
        // Auto-hide messages cannot be dismissed by key. Keys are cleared so the same press is not
        // also handled by the screen behind.
        if (this.messageClosable && !this.messageAutoHide && BaseCanvas.isKeyPressed(16)) {
            this.hideMessage();
            BaseCanvas.clearKeys();
        }
    }

    private void drawMessage(final Painter painter, final Graphics graphics) {
        // message is null after hiding, so this check must come before stringWidth.
        if (!this.messageVisible) {
            return;
        }
        int n = font.stringWidth(this.message) + 4;
        int n2 = lineHeight + 4;
        graphics.setColor(1118992);
        graphics.fillRect(this.messageX, this.animIndex, n, n2);
        graphics.setColor(16777215);
        graphics.drawRect(this.messageX, this.animIndex, n, n2);
        graphics.setColor(16777215);
        graphics.drawString(this.message, this.messageX + 2, this.animIndex + 2, 0);
        if (this.messageClosable) {
            drawBuildIconA(painter);
            drawBuildIconB(painter);
        }
    }

    private static void openMainMenu() {
        busy = true;
        menuCursor2 = 0;
        frameTick = 0;
    }

    private void openBuyMenu() {
        hasCharm = false;
        cursorIndex = 0;
        changeState(20, 4, null);
    }

    private void closeMainMenu() {
        busy = false;
        changeState(10, 2, null);
    }

    private void drawMainMenu(final Painter painter, final Graphics graphics) {
        graphics.setColor(13421823);
        graphics.fillRect(0, 0, 176, 208);
        for (int i = 0; i < menuItems.length; ++i) {
            // The 115 px menu image is split evenly between entries, e.g. 5 entries give 23 px
            // strips.
            painter.drawRegion(loadImage(8), 0, i * 115 / menuItems.length, 71, 115 / menuItems.length, 0, 52, 25 + i * (115 / menuItems.length) + 10, 0);
            if (i == menuCursor2) {
                painter.drawImage(loadImage(21), 32, 25 + i * (115 / menuItems.length) + 15, 0, 0);
            }
        }
        drawBuildIconA(painter);
        drawBuildIconD(painter);
    }

    private void updateCharacter() {
        // Only one key is handled per frame, in this priority order. The cursor stays within
        // 0..menuItems.length-1.
        if (BaseCanvas.isKeyPressed(4)) {
            if (menuCursor2 > 0) {
                --menuCursor2;
            }
        } else if (BaseCanvas.isKeyPressed(8)) {
            if (menuCursor2 + 1 < menuItems.length) {
                ++menuCursor2;
            }
        } else if (BaseCanvas.isKeyPressed(48)) {
            switch (menuCursor2) {
                case 0: {
                    closeMainMenu();
                    break;
                }
                case 1: {
                    closeMainMenu();
                    // The main menu is closed and bitmaps released before the state change, which
                    // loads the new screen.
                    releaseAllBitmaps();
                    changeState(4, 15, null);
                    break;
                }
                case 2: {
                    openSkills();
                    break;
                }
                case 3: {
                    openStory();
                    break;
                }
                case 4: {
                    changeState(7, 4, new Integer[]{new Integer(20)});
                    break;
                }
                case 5: {
                    // hasCharm is set before enterScreen, and openBuyMenu clears it again.
                    hasCharm = true;
                    enterScreen(inventory);
                    break;
                }
            }
        } else if (BaseCanvas.isKeyPressed(64)) {
            closeMainMenu();
        }
    }

    private void initInventory() {
        cursorIndex = 0;
        loadImage(52);
        loadImage(44);
        loadImage(45);
        loadImage(22);
        preloadImages(emptyIds);
    }

    private void openInventory() {
        changeState(20, 4, null);
    }

    private void loadMenuResources() {
        releaseImageAt(52);
        releaseImageAt(44);
        releaseImageAt(45);
        releaseImageAt(22);
        releaseImageAt(22);
        unloadImages(emptyIds);
        loadState(16);
        loadState(15);
        loadState(11);
        loadState(39);
        loadState(9);
        loadState(16);
        loadState(15);
        loadState(11);
        loadState(39);
        loadState(9);
        loadState(14);
        loadState(20);
        loadState(38);
        loadState(5);
        loadState(52);
    }

    private void onSubMenuSelect(final int cursorIndex) {
        switch (cursorIndex) {
            case 0: {
                this.openSkills();
                break;
            }
            case 1: {
                this.openSkillMenu();
                break;
            }
            case 2: {
                this.openConfirmMenu();
                break;
            }
            case 3: {
                this.openStatusMenu();
                break;
            }
        }
    }

    private void drawSubMenu(final Painter painter, final Graphics graphics) {
        drawBackground(painter, graphics);
        for (int i = 0; i < slotPositions.length; ++i) {
            painter.drawImage(loadImage(11), slotPositions[i][0], slotPositions[i][1], 0, 0);
            // Each slot takes an equal share of the 69 px frame strip, 23 px for three slots.
            painter.drawFrame(i, loadImage(39), 122, slotPositions[i][1] + 2, 0, 0, 23, 69 / slotPositions.length);
            painter.drawImage(loadImage(9), 147, slotPositions[i][1], 0, 0);
        }
        drawBuildIconD(painter);
    }

    private void updateSkill() {
        if (BaseCanvas.isKeyPressed(1)) {
            // The screen only switches when the cursor actually moves, so pressing at either end
            // does nothing.
            if (cursorIndex > 0) {
                --cursorIndex;
                onSubMenuSelect(cursorIndex);
            }
        } else if (BaseCanvas.isKeyPressed(2)) {
            if (cursorIndex + 1 < menuItems2.length) {
                ++cursorIndex;
                onSubMenuSelect(cursorIndex);
            }
        } else if (BaseCanvas.isKeyPressed(64)) {
            openInventory();
        }
    }

    private void resetEquipState2() {
        ItemBag bag = inventory.getEquipmentBag();
        // The slot flags are cleared here because drawStatus only sets them.
        this.hasSlot1 = false;
        this.hasSlot0 = false;
        this.hasSlot2 = false;
        cursorIndex = 0;
        bag.setup(0, 3, 36);
        bag.active = true;
        confirmOpen = false;
    }

    private void openSkills() {
        changeState(22, 6, null);
    }

    private void openEquip() {
        changeState(20, 2, null);
    }

    private void drawStatus(final Painter painter, final Graphics graphics) {
        // frameTick cycles through 0..5. The cursor therefore shows image 36 on 0, 1, 4 and 5 and
        // image 37 on 2 and 3.
        if (frameTick++ > 4) {
            frameTick = 0;
        }
        fillScreen(graphics, 0);
        drawBackground(painter, graphics);
        for (int i = 0; i < slotPositions.length; ++i) {
            painter.drawImage(loadImage(11), slotPositions[i][0], slotPositions[i][1], 0, 0);
            painter.drawFrame(i, loadImage(39), slotPositions[i][0] + 32 + 2, slotPositions[i][1] + 2, 0, 0, 23, 69 / slotPositions.length);
            painter.drawImage(loadImage(9), slotPositions[i][0] + 32 + 4 + 23, slotPositions[i][1], 0, 0);
        }
        painter.drawBitmapText(loadImage(52), "等级", "力防灵体躲闪暴击护武经验气血等级金", 15, 140, glyphWidth, 11, 20, 0, 0);
        graphics.setColor(7027339);
        painter.drawBitmapText(loadImage(44), String.valueOf(Player2.player.level), "0123456789/", 20 + glyphWidth * 2, 142, digitWidth, 7, 20, 0, 0);
        painter.drawBitmapText(loadImage(52), "力", "力防灵体躲闪暴击护武经验气血等级金", 20, 153, glyphWidth, 11, 20, 0, 0);
        painter.drawBitmapText(loadImage(44), String.valueOf(Player2.player.strength), "0123456789/", 20 + glyphWidth + 2, 155, digitWidth, 7, 20, 0, 0);
        painter.drawBitmapText(loadImage(52), "血", "力防灵体躲闪暴击护武经验气血等级金", 70, 153, glyphWidth, 11, 20, 0, 0);
        painter.drawBitmapText(loadImage(44), String.valueOf(Player2.player.hp), "0123456789/", 70 + glyphWidth + 2, 155, digitWidth, 7, 20, 0, 0);
        painter.drawBitmapText(loadImage(52), "防", "力防灵体躲闪暴击护武经验气血等级金", 120, 153, glyphWidth, 11, 20, 0, 0);
        painter.drawBitmapText(loadImage(44), String.valueOf(Player2.player.defense), "0123456789/", 120 + glyphWidth + 2, 155, digitWidth, 7, 20, 0, 0);
        painter.drawBitmapText(loadImage(52), "气", "力防灵体躲闪暴击护武经验气血等级金", 40, 176, glyphWidth, 11, 20, 0, 0);
        painter.drawBitmapText(loadImage(44), String.valueOf(Player2.player.energy), "0123456789/", 40 + glyphWidth + 2, 178, digitWidth, 7, 20, 0, 0);
        painter.drawBitmapText(loadImage(52), "体", "力防灵体躲闪暴击护武经验气血等级金", 100, 176, glyphWidth, 11, 20, 0, 0);
        painter.drawBitmapText(loadImage(44), String.valueOf(Player2.player.stamina), "0123456789/", 100 + glyphWidth + 2, 178, digitWidth, 7, 20, 0, 0);
        ItemBag bag;
        final Item2[] bagItems = (bag = inventory.getEquipmentBag()).items;
        final int count = bag.count;
        final int slot = equipment2.cursor;
        // Item type 0, 1 or 2 selects slot row 0, 1 or 2. Names in every row start from slot 0's
        // x, so the text column lines up.
        for (int j = 0; j < count; ++j) {
            graphics.setColor(16777215);
            if (bagItems[j].equipped) {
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
        // The hasSlot flags are only ever set here, never cleared. resetEquipState2 is what lets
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
        drawBuildIconA(painter);
        drawBuildIconD(painter);
    }

    private void updateEquip() {
        // Confirm and back wait until equipment2 is idle, but moving between sub-screens does not.
        if (!equipment2.isBusy()) {
            if (BaseCanvas.isKeyPressed(48)) {
                switch (equipment2.cursor) {
                    case 0: {
                        openItemShop();
                        break;
                    }
                    case 1: {
                        openEquipPrompt();
                        break;
                    }
                    case 2: {
                        openPromptMenu();
                        break;
                    }
                }
                // Keys are cleared so the confirm press is not processed again by the screen just
                // opened.
                BaseCanvas.clearKeys();
            } else if (BaseCanvas.isKeyPressed(64)) {
                // Leaving deactivates the bag and resets its cursor, so the next visit starts at
                // slot 0.
                equipment2.active = false;
                equipment2.cursor = 0;
                openEquip();
            }
        }
        if (BaseCanvas.isKeyPressed(1)) {
            if (cursorIndex > 0) {
                --cursorIndex;
                onSubMenuSelect(cursorIndex);
            }
        } else if (BaseCanvas.isKeyPressed(2)) {
            if (cursorIndex + 1 < menuItems2.length) {
                ++cursorIndex;
                onSubMenuSelect(cursorIndex);
            }
        }
    }

    private static boolean equipItem(final Item2 item, final int slot) {
        final Item2 current = equipment2.items[slot];
        // On any false return, the player, the slot and the inventory are left untouched.
        if (Player2.player.level < item.requiredLevel) {
            getGame().showMessage("需要等级" + item.requiredLevel, true, false);
            return false;
        }
        // A slot counts as occupied when its id is above -1. The already-equipped check only runs
        // for an occupied slot.
        if (current.id > -1) {
            if (equipment2.indexOf(item.id) > -1) {
                getGame().showMessage("已经装备", true, false);
                return false;
            }
            // the item in the slot goes back to the inventory
            current.equipped = false;
            inventory.add(current);
            Player2.player.equipAttack -= current.attack;
            Player2.player.equipDefense -= current.defense;
        }
        item.equipped = true;
        equipment2.put(item, slot);
        Player2.player.updateStats(Player2.player.level);
        return true;
    }

    public static boolean useEquipment(Item2 item) {
        // Equipment always goes into the slot under equipment2's cursor.
        if (item.isEquipment()) {
            return equipItem(item, equipment2.cursor);
        }
        // Type 4 is consumed: its gains are applied, stats are recomputed at level plus
        // boostLevel, and the item leaves the inventory. Other non-equipment types do nothing but
        // still return true.
        if (item.type == 4) {
            Player2.player.changeHp(item.hpGain);
            Player2.player.changeEnergy(item.energyGain);
            Player2.player.boostAttack += item.attack;
            Player2.player.boostAgility += item.agility;
            Player2.player.boostLevel += item.levelBoost;
            Player2.player.updateStats(Player2.player.level + Player2.player.boostLevel);
            inventory.remove(item);
        }
        return true;
    }

    public static boolean learnSkill(Item skill) {
        // Both checks run before anything is changed, so a refused skill costs nothing.
        if (Player2.player.level < skill.requiredLevel) {
            getGame().showMessage("等级不足", false, true);
            return false;
        }
        if (Player2.player.energy < skill.energyCost) {
            getGame().showMessage("气力不足", false, true);
            return false;
        }
        Player2.player.energy -= skill.energyCost;
        // Energy is paid before the HP change. The HP change is damageRate percent of attackPower,
        // so damageRate 50 with attackPower 40 gives 20.
        Player2.player.changeHp(skill.damageRate * Player2.player.attackPower / 100);
        Player2.player.changeEnergy(skill.bonus);
        // tasks is a flat array with six ints per task. Slot 3 holds a skill id and slot 4 must be
        // 1. Only the first matching task is completed.
        for (int task = 0; task < Player2.player.tasks.length / 6; ++task) {
            if (Player2.player.tasks[task * 6 + 3] == skill.id && Player2.player.tasks[task * 6 + 4] == 1) {
                Player2.player.completeTask(task);
                break;
            }
        }
        for (int hit = 0; hit < skill.effectCount; ++hit) {
            int offset = 0;
            // The effect variant offset is 0 for levels up to 3, 2 for levels 4 to 6 and 1 above
            // 6, so it does not rise with level.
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
            // Skill id 6 spawns no effects, so for it the loop only spends effectCount iterations.
            if (skill.id != 6) {
                Player2 effect;
                (effect = spawnEffect(skill.effectType + offset, skill.effectParam)).owner = Player2.player;
                effect.facing = effect.owner.facing;
                effect.start();
            }
        }
        return true;
    }

    private static void resetActiveBag() {
        activeBag = inventory.subBag(0);
        activeBag.setup(0, 3, 36);
        // The marquee starts at x 176, just off the right edge of the screen.
        marqueeX = 176;
    }

    private void openItemShop() {
        changeState(24, 4, null);
    }

    private void openStatus() {
        changeState(22, 6, null);
    }
}
