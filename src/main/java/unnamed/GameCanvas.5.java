package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas
        extends BaseCanvas
        implements Runnable {
    public boolean primaryFlag;
    public boolean secondaryFlag;
    public boolean tertiaryFlag;
    public boolean quaternaryFlag;
    /**
     * These are MIDP constants 0, 0 and 8: system face, plain style, small size.
     */
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int charWidth;
    public static final int lineHeight;
    public static final int digitWidth;
    public static int scrollX;
    public static int frameTick;
    public static int cursorIndex;
    public static final String[] menuItems2;
    public static ItemBag equipment2;
    public static ItemBag activeBag;
    public static int selectedIndex;
    public static int scrollOffset;
    public static boolean listActive;
    public static int nameScrollX;
    public static ItemDeck deck;
    public final int[] emptyIds = new int[0];
    public boolean needsRefresh;
    public static int phase;
    public static int deckSlot;
    public static int deckPage;
    public static boolean confirmed;
    public static Item2[] itemTypes;
    public static Item[] magicList;
    public static ItemDeck equipment;
    public static short[] flags;
    public static Player[] players;
    public static boolean soundOn;
    public static int savedX;
    public static int savedY;
    public static ItemBag inventory;
    public static int cursorPos;
    public static boolean confirmOpen;

    /**
     * This requires activeBag to be set by an open method. closeList and resetEquipState set it to
     * null.
     */
    private void paintEquipList(Painter painter, Graphics g) {
        // frameTick cycles 0..5, and it is shared by every list screen. With the % 4 < 2 test
        // below, ticks 0, 1, 4 and 5 show the first cursor image and ticks 2 and 3 show the
        // second.
        if (frameTick++ > 4)
            frameTick = 0;
        fillScreen(g, 0);
        drawBackground(painter, g);
        Item2[] inv = activeBag.items;
        int off = activeBag.offset;
        int cnt = activeBag.size;
        int cursor = activeBag.cursor;
        int vis = activeBag.visibleCount;
        int y = 50;
        for (int j = 0; j < vis; j++) {
            int idx = off + j;
            if (idx >= cnt)
                break;
            // Rows are 40 pixels apart starting at y 50. With 3 visible rows they sit at 50, 90
            // and 130.
            int rowY = y + j * 40;
            inv[idx].drawIcon(painter, 18, rowY, 26);
            if (cursor == idx) {
                if (frameTick % 4 < 2) {
                }
                g.drawImage(loadImage(37), 16, rowY, 0);
                g.setColor(10921727);
                // The detail panel has a fixed position, so it covers the same area whichever row
                // holds the cursor.
                g.fillRect(58, 50, 100, 120);
                g.setColor(8218074);
                g.drawRect(58, 50, 100, 120);
                g.setColor(13421823);
                g.drawRect(59, 51, 98, 118);
                if (inv[idx].disabled)
                    g.setColor(6684672);
                else
                    g.setColor(16750848);
                g.drawString(inv[idx].name, 63, 54, 20);
                g.setColor(0);
                g.drawString("防", 68, 72, 0);
                painter.drawDigits(loadImage(44), String.valueOf(inv[idx].defenseBonus), "0123456789/", 73 + charWidth, 76, digitWidth, 7, 20, 0, 0);
                g.drawString("体", 68, 92, 0);
                painter.drawDigits(loadImage(44), String.valueOf(inv[idx].hpBonus), "0123456789/", 73 + charWidth, 96, digitWidth, 7, 20, 0, 0);
                g.drawString("力", 68, 114, 0);
                painter.drawDigits(loadImage(44), String.valueOf(inv[idx].powerBonus), "0123456789/", 73 + charWidth, 118, digitWidth, 7, 20, 0, 0);
                g.drawString("持有", 68, 142, 0);
                // The value is shifted one extra charWidth because this label has two characters.
                painter.drawDigits(loadImage(44), "" + inv[idx].count, "0123456789/", 73 + 2 * charWidth, 146, digitWidth, 7, 20, 0, 0);
                // the description line scrolls leftwards across the bottom bar
                scrollX -= 3;
                g.drawImage(loadImage(32), 88, 208, 33);
                int typeIndex = inv[idx].typeId;
                // typeId must be a valid index into itemTypes.
                Item2 type = itemTypes[typeIndex];
                StringBuffer sb = new StringBuffer();
                if (inv[idx].hpBonus > 0)
                    sb.append("体+").append(inv[idx].hpBonus).append(",");
                if (inv[idx].powerBonus > 0)
                    sb.append("力+").append(inv[idx].powerBonus).append(",");
                if (inv[idx].defenseBonus > 0)
                    sb.append("防+").append(inv[idx].defenseBonus).append(",");
                // Bonuses are listed only when positive. For example, hpBonus 5, powerBonus 0,
                // defenseBonus 2 and level 3 give "体+5,防+2,3级可装备," followed by the type's
                // description.
                sb.append(type.level).append("级可装备,").append(type.description);
                g.setColor(16750848);
                g.drawString(sb.toString(), scrollX, 181, 0);
                // Once the whole string has scrolled past the left edge, it restarts at x 176. The
                // check runs after drawing, so one frame may draw it fully off-screen.
                if (scrollX + font.stringWidth(sb.toString()) < 0)
                    scrollX = 176;
            }
        }
        if (cnt > vis)
            drawScrollBar(g, 163, 50, 5, vis * 40 - 14, off, vis, cnt);
        if (cnt <= 0) {
            // The shift binds after the subtraction, so this is (208 - lineHeight) / 2. With
            // lineHeight 16 that puts the first line at y 96 and the next line at (212 + 16) >> 1
            // = 114, centered in the 208-pixel area above the bottom bar.
            drawOutlinedText(g, "没有装备", 88, 208 - lineHeight >> 1, 0, 16777215, 17);
            drawOutlinedText(g, "(按返回键回到上一层)", 88, 212 + lineHeight >> 1, 0, 16777215, 17);
        }
        drawBuildIconA(painter);
        drawBuildIconD(painter);
    }

    private void handleEquipInput() {
        if (activeBag.isEmpty()) {
            scrollX = 176;
            return;
        }
        if (BaseCanvas.isKeyPressed(64)) {
            openStatus();
        } else {
            if (!BaseCanvas.isKeyPressed(48))
                return;
            // The item is removed only when useEquipment reports success. openStatus() runs before
            // the removal, and the selected item is read again for remove().
            if (activeBag.size > 0 && useEquipment(activeBag.selectedItem())) {
                openStatus();
                activeBag.remove(activeBag.selectedItem());
            }
        }
        // Keys are cleared only after key 64 or 48 was handled. Any other key returns early at the
        // check above and leaves the key state untouched.
        BaseCanvas.clearKeys();
    }

    private static void openEquipMenu() {
        activeBag = inventory.openBag(2);
        activeBag.setup(0, 3, 36);
        scrollX = 176;
    }

    private void openPromptMenu() {
        changeState(25, 4, null);
    }

    private void openInfoDialog() {
        changeState(22, 6, null);
    }

    private void paintEquipListAlt(Painter painter, Graphics g) {
        fillScreen(g, 0);
        if (frameTick++ > 4)
            frameTick = 0;
        drawBackground(painter, g);
        Item2[] inv = activeBag.items;
        int off = activeBag.offset;
        int cnt = activeBag.size;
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
                if (inv[idx].disabled)
                    g.setColor(6684672);
                else
                    g.setColor(16750848);
                g.drawString(inv[idx].name, 63, 54, 20);
                g.setColor(0);
                g.drawString("防", 68, 72, 0);
                painter.drawDigits(loadImage(44), String.valueOf(inv[idx].defenseBonus), "0123456789/", 73 + charWidth, 76, digitWidth, 7, 20, 0, 0);
                g.drawString("体", 68, 92, 0);
                painter.drawDigits(loadImage(44), String.valueOf(inv[idx].hpBonus), "0123456789/", 73 + charWidth, 96, digitWidth, 7, 20, 0, 0);
                g.drawString("力", 68, 114, 0);
                painter.drawDigits(loadImage(44), String.valueOf(inv[idx].powerBonus), "0123456789/", 73 + charWidth, 118, digitWidth, 7, 20, 0, 0);
                g.drawString("持有", 68, 142, 0);
                painter.drawDigits(loadImage(44), "" + inv[idx].count, "0123456789/", 73 + 2 * charWidth, 146, digitWidth, 7, 20, 0, 0);
                scrollX -= 3;
                g.drawImage(loadImage(32), 88, 208, 33);
                int typeIndex = inv[idx].typeId;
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
        drawBuildIconA(painter);
        drawBuildIconD(painter);
    }

    private void handleEquipAltInput() {
        if (activeBag.isEmpty()) {
            scrollX = 176;
            return;
        }
        if (BaseCanvas.isKeyPressed(64)) {
            openInfoDialog();
        } else {
            if (!BaseCanvas.isKeyPressed(48))
                return;
            if (activeBag.size > 0 && useEquipment(activeBag.selectedItem())) {
                openInfoDialog();
                activeBag.remove(activeBag.selectedItem());
            }
        }
        BaseCanvas.clearKeys();
    }

    private static void openAltEquipMenu() {
        activeBag = inventory.openBag(1);
        activeBag.setup(0, 3, 36);
        scrollX = 176;
    }

    private void openEquipPrompt() {
        changeState(27, 4, null);
    }

    private void openAltInfoDialog() {
        changeState(22, 6, null);
    }

    private void paintEquipListWide(Painter painter, Graphics g) {
        fillScreen(g, 0);
        if (frameTick++ > 4)
            frameTick = 0;
        drawBackground(painter, g);
        Item2[] inv = activeBag.items;
        int off = activeBag.offset;
        int cnt = activeBag.size;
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
                if (inv[idx].disabled)
                    g.setColor(6684672);
                else
                    g.setColor(16750848);
                g.drawString(inv[idx].name, 63, 54, 20);
                g.setColor(0);
                g.drawString("防", 68, 72, 0);
                painter.drawDigits(loadImage(44), String.valueOf(inv[idx].defenseBonus), "0123456789/", 73 + charWidth, 76, digitWidth, 7, 20, 0, 0);
                g.drawString("体", 68, 92, 0);
                painter.drawDigits(loadImage(44), String.valueOf(inv[idx].hpBonus), "0123456789/", 73 + charWidth, 96, digitWidth, 7, 20, 0, 0);
                g.drawString("力", 68, 114, 0);
                painter.drawDigits(loadImage(44), String.valueOf(inv[idx].powerBonus), "0123456789/", 73 + charWidth, 118, digitWidth, 7, 20, 0, 0);
                g.drawString("持有", 68, 142, 0);
                painter.drawDigits(loadImage(44), "" + inv[idx].count, "0123456789/", 73 + 2 * charWidth, 146, digitWidth, 7, 20, 0, 0);
                scrollX -= 3;
                g.drawImage(loadImage(32), 88, 208, 33);
                int typeIndex = inv[idx].typeId;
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
        drawBuildIconA(painter);
        drawBuildIconD(painter);
    }

    private void handleWideEquipInput() {
        if (activeBag.isEmpty()) {
            scrollX = 88;
            return;
        }
        if (BaseCanvas.isKeyPressed(64)) {
            openAltInfoDialog();
        } else {
            if (!BaseCanvas.isKeyPressed(48))
                return;
            if (activeBag.size > 0 && useEquipment(activeBag.selectedItem())) {
                openAltInfoDialog();
                activeBag.remove(activeBag.selectedItem());
            }
        }
        BaseCanvas.clearKeys();
    }

    private static void openUseList() {
        activeBag = inventory.selectBag(4, 3);
        activeBag.setup(0, 3, 36);
        activeBag.interactive = true;
        confirmOpen = false;
    }

    private void openConfirmMenu() {
        changeState(30, 4, null);
    }

    /**
     * activeBag is set to null before the state changes, so any later paint of a list screen needs
     * a fresh open call first.
     */
    private void closeList() {
        activeBag = null;
        changeState(20, 2, null);
    }

    private void paintUseConfirm(Painter painter, Graphics g) {
        fillScreen(g, 0);
        drawBackground(painter, g);
        if (frameTick++ > 4)
            frameTick = 0;
        Item2[] inv = activeBag.items;
        int off = activeBag.offset;
        int cnt = activeBag.size;
        int cursor = activeBag.cursor;
        int vis = activeBag.visibleCount;
        int y = 50;
        for (int j = 0; j < vis; j++) {
            int idx = off + j;
            if (idx >= cnt)
                break;

            int rowY = y + j * 40;
            // This places the row text near the top of the 40-pixel row. With lineHeight 16, (40 -
            // 16 + 3) / 4 = 6, so the text is at rowY + 6.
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
            painter.drawDigits(loadImage(44), String.valueOf(inv[idx].count), "0123456789/", 149, textY + 6, digitWidth, 7, 24, 0, 0);
            // The scrolling description and the blinking cursor are shown only for the cursor row,
            // and only while the bag is interactive.
            if (cursor == idx && activeBag.interactive) {
                scrollX -= 3;
                // Here the wrap is checked before drawing. The string is never drawn once it is
                // fully off the left edge.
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
        if (confirmOpen && activeBag.getStatus() != 3) {
            // The box is 2 * lineHeight + 4 tall and is centered in 208 pixels. With lineHeight 16
            // it is 36 tall with its top at y 86. The text below starts 4 pixels inside the box.
            drawSlider(g, 30, 208 - (2 * lineHeight + 4) >> 1, 116, 2 * lineHeight + 4, 6241470);
            g.setColor(16750848);
            // This centers the text on the 176-pixel width, assuming every character is charWidth
            // wide. With 4 characters and charWidth 12, x = (176 - 48) >> 1 = 64.
            g.drawString("是否使用", 176 - "是否使用".length() * charWidth >> 1, (208 - (2 * lineHeight + 4) >> 1) + 4, 0);
        } else if (confirmOpen && activeBag.getStatus() == 3) {
            drawSlider(g, 30, 208 - (2 * lineHeight + 4) >> 1, 116, 2 * lineHeight + 4, 6241470);
            g.setColor(16711680);
            g.drawString("不能使用", 176 - "不能使用".length() * charWidth >> 1, (208 - (2 * lineHeight + 4) >> 1) + 4, 0);
        }
        drawBuildIconA(painter);
        drawBuildIconD(painter);
    }

    private void handleUseInput() {
        // The whole handler does nothing until the bag is marked interactive. initEquipState
        // leaves it false.
        if (activeBag.interactive) {
            if (activeBag.isEmpty()) {
                scrollX = 88;
                return;
            }
            if (BaseCanvas.isKeyPressed(48)) {
                // Using an item takes two presses of key 48. The first press only opens the
                // confirm box. The second press uses the item, or dismisses the box when the
                // status is 3.
                if (!confirmOpen) {
                    confirmOpen = true;
                    return;
                }
                if (confirmOpen && activeBag.getStatus() != 3) {
                    // After a use, the bag is reselected with the same arguments as openUseList so
                    // the list shows the new counts, and the status goes back to 0. If the bag is
                    // locked, nothing here runs: confirmOpen stays true and keys are not cleared.
                    if (activeBag != null && !activeBag.isLocked()) {
                        useEquipment(activeBag.selectedItem());
                        activeBag = inventory.selectBag(4, 3);
                        activeBag.setup(0, 3, 36);
                        activeBag.interactive = true;
                        activeBag.setStatus(0);
                        confirmOpen = false;
                        BaseCanvas.clearKeys();
                        return;
                    }
                } else if (confirmOpen && activeBag.getStatus() == 3) {
                    confirmOpen = false;
                    BaseCanvas.clearKeys();
                    return;
                }
            } else {
                if (BaseCanvas.isKeyPressed(64)) {
                    // While the confirm box is open, this key only closes the box. It takes a
                    // second press to leave the list.
                    if (confirmOpen) {
                        confirmOpen = false;
                        return;
                    }
                    confirmOpen = false;
                    // These resets must come before closeList(), because closeList() sets
                    // activeBag to null.
                    activeBag.interactive = true;
                    activeBag.cursor = 0;
                    closeList();
                    return;
                }
                if (BaseCanvas.isKeyPressed(1)) {
                    if (cursorIndex > 0) {
                        cursorIndex--;
                        onSubMenuSelect(cursorIndex);
                        return;
                    }
                } else if (BaseCanvas.isKeyPressed(2) &&
                        cursorIndex + 1 < menuItems2.length) {
                    cursorIndex++;
                    onSubMenuSelect(cursorIndex);
                }
            }
        }
    }

    private static void resetSelection() {
        selectedIndex = 0;
        scrollOffset = 0;
        listActive = true;
        nameScrollX = 0;
    }

    private void openSkillMenu() {
        changeState(28, 4, null);
    }

    private void returnToMain() {
        changeState(20, 2, null);
    }

    private void paintSkillGrid(Painter painter, Graphics g) {
        fillScreen(g, 0);
        if (frameTick++ > 4)
            frameTick = 0;
        drawBackground(painter, g);

        for (int h = 0; h < 3; h++) {
            // These are the three header sprites, 59 pixels apart, at x 10, 69 and 128.
            painter.drawSprite(h, loadImage(25), 10 + h * 59, 30, 0, 0, 37, 19);
        }
        int n = equipment.size;
        int y = 50;
        for (int j = 0; j < 3; j++) {
            int i = scrollOffset + j;
            if (i >= n)
                break;
            Item q = (Item) equipment.get(i);
            int rowY = y + j * 40;
            int textY = rowY + (40 - lineHeight + 3) / 4;
            q.draw(painter, 12, rowY + 1);
            // iconId is used as a 1-based frame number, so iconId 1 draws frame 0.
            painter.drawSprite(q.iconId - 1, loadImage(33), 70, rowY + 1, 0, 0, 26, 26);
            painter.drawDigits(loadImage(44), String.valueOf(q.count), "0123456789/", 136, textY + 6, digitWidth, 7, 0, 0, 0);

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
        // The view always shows 3 rows. The scroll bar height 106 equals 3 * 40 - 14, as in the
        // bag lists.
        if (n > 3)
            drawScrollBar(g, 159, 50, 5, 106, scrollOffset, 3, n);

        drawBuildIconA(painter);
        drawBuildIconD(painter);
    }

    private void handleSkillInput() {
        if (listActive)
            if (BaseCanvas.isKeyPressed(4)) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                    if (selectedIndex < scrollOffset)
                        scrollOffset--;
                }
                // Each move restarts the name scroll at x 88, not at 176.
                nameScrollX = 88;
                return;
            } else if (BaseCanvas.isKeyPressed(8)) {
                // With an empty list, size - 1 is -1, so the selection never moves.
                if (selectedIndex < equipment.size - 1) {
                    selectedIndex++;
                    // These keep scrollOffset <= selectedIndex <= scrollOffset + 2 for the 3-row
                    // window. For example, moving from 3 to 4 with offset 1 pushes the offset to
                    // 2.
                    if (selectedIndex > scrollOffset + 3 - 1)
                        scrollOffset++;
                }
                nameScrollX = 88;
                return;
            } else if (BaseCanvas.isKeyPressed(64)) {
                returnToMain();
                // listActive is set back to true after leaving, so the next visit starts active.
                listActive = true;
                nameScrollX = 88;
                return;
            } else if (BaseCanvas.isKeyPressed(1)) {
                // cursorIndex stays within 0..menuItems2.length - 1. Each change immediately calls
                // onSubMenuSelect with the new index.
                if (cursorIndex > 0) {
                    cursorIndex--;
                    onSubMenuSelect(cursorIndex);
                }
            } else if (BaseCanvas.isKeyPressed(2) &&
                    cursorIndex + 1 < menuItems2.length) {
                cursorIndex++;
                onSubMenuSelect(cursorIndex);
            }
    }

    private void initEquipState() {
        phase = 0;
        cursorPos = 0;
        confirmed = false;
        needsRefresh = true;
        activeBag = inventory.openBag(4);
        activeBag.setup(0, 3, 38);
        // With interactive false, handleUseInput ignores all keys and paintUseConfirm shows no
        // description.
        activeBag.interactive = false;
        selectedIndex = 0;
        scrollOffset = 0;
    }

    private void openStatusMenu() {
        deckSlot = 0;
        changeState(31, 4, null);
    }

    private void resetEquipState() {
        activeBag = null;
        needsRefresh = true;
        phase = 0;
        confirmed = false;
        changeState(20, 6, null);
    }

    /**
     * This is a linear search using equals(). Null entries are skipped, the first match wins when
     * there are duplicates, and it returns -1 when nothing matches.
     */
    private static int indexOfItem(Object keyItem) {
        for (int i = 0; i < deck.size; i++) {
            Object q = deck.get(i);
            if (q != null && q.equals(keyItem))
                return i;
        }
        return -1;
    }

}
