/*
 * Static helpers that run the game through the shared fields of GameState. They draw sprites,
 * text, framed panels and whole screens, route key presses by screen, step screens through entry
 * and exit phases and a menu stack, and advance timers every tick. Many values are packed ints
 * read back with toSignedShort: positions and move timers keep one 16-bit half high and one low,
 * while animation fields keep a 12-bit current value above a 12-bit maximum, with a tag in the top
 * byte. updateGame is the per-tick core: it moves the cursor toward its target, ages the spawned
 * nodes through their states, spawns stage entries on schedule and ends the level once time is up
 * and no node is visible. handleInput and selectTarget give it targets, and drawScreen paints the
 * result from the same state.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TileRenderer {

    /**
     * Incremental CRC32 update over the first count bytes of data.
     */
    public static void updateCrc32(byte[] data, int count) {
        // The 256-entry table is built lazily on the first call and kept in GameState for later
        // calls. It uses the reflected CRC-32 polynomial 0xEDB88320, so each entry is the CRC
        // remainder of one byte value shifted out low bit first over eight rounds.
        if (GameState.crcTable == null) {
            GameState.crcTable = new int[256];
            for (int i = 0; i < 256; i++) {
                int val = i;
                for (int j = 0; j < 8; j++) {
                    if ((val & 1) != 0) {
                        // If the low bit is set, the shifted value is XORed with the polynomial;
                        // otherwise it is only shifted. Eight rounds handle one byte's eight bits.
                        val = 0xedb88320 ^ (val >>> 1);
                    } else {
                        val >>>= 1;
                    }
                }
                GameState.crcTable[i] = val;
            }
        }
        // Each byte is folded into the running GameState.crc: the low byte of crc XOR data picks a
        // table entry, which is XORed with crc shifted right by 8. Sign extension from the signed
        // byte only touches bits that the & 0xFF drops. No initial or final inversion is done
        // here, so the caller seeds and finishes crc. count must not exceed data.length.
        for (int i = 0; i < count; i++) {
            GameState.crc = GameState.crcTable[(GameState.crc ^ data[i]) & 0xFF] ^ (GameState.crc >>> 8);
        }
    }

    /**
     * Draws a sprite at (x, y) with the given anchor and transform;
     * transforms 1, 3, 6 and 7 swap the sprite's width and height.
     *
     * @param index     sprite index
     * @param x         x position
     * @param y         y position
     * @param anchor    draw anchor
     * @param transform sprite transform
     */
    public static void drawRotatedTile(int index, int x, int y, int anchor, int transform) {
        int width = GameLogic2.getItemWidth(index);
        int height = GameUtils.getSpriteHeight(index);
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int tmp = width;
            width = height;
            height = tmp;
        }
        // The anchor offsets use the size after any swap, so the anchor applies to the box
        // actually drawn. For example a 10x20 sprite with transform 1 is anchored as 20 wide and
        // 10 high.
        int left = x - InputHandler.getOffsetX(anchor, width);
        int top = y - InputHandler.getOffsetY(anchor, height);
        // findIndex picks the image stored for this sprite and transform. drawImage then gets
        // anchor 0, because left and top already hold the anchored corner.
        int imageIndex = GameScreen.findIndex(index, transform);
        GameState.graphics.drawImage(GameState.images[imageIndex], left, top, 0);
    }

    /**
     * The low 7 bits of font are the font id and bit 1024 asks for a one-pixel outline. Ids 0 to 2
     * are drawn by Graphics.drawString, which applies the anchor itself. Ids 3 and up are placed
     * here by anchor and drawn by GameScreen.drawText, which takes no anchor. For example font
     * 1025 is id 1 with an outline.
     */
    public static void drawText(int font, String str, int x, int y, int anchor) {
        int w, h;
        // A null string is drawn as an empty one, so the width and drawing calls below never get
        // null.
        if (str == null) {
            str = "";
        }
        // Only the ids drawn by GameScreen need the anchor turned into a top-left point by hand,
        // using the measured text width and the font height.
        if ((font & 127) >= 3) {
            w = EntityManager.getTextWidth(font, str);
            h = GameScreen.getHeightById(font);
            x -= InputHandler.getOffsetX(anchor, w);
            y -= InputHandler.getOffsetY(anchor, h);
        }
        Graphics g = GameState.graphics;
        int idx = font & 127;
        // setFont runs only when the Graphics object, GameState.fontSerial or the font index
        // changed since the last call. Code that swaps font objects must bump fontSerial, or the
        // old font stays set on the same Graphics. getFont gives null for ids other than 0, 1, 2
        // and 16.
        if (GameState.lastGraphics != g || GameState.lastFontSerial != GameState.fontSerial
                || GameState.lastFontIndex != idx) {
            GameState.lastGraphics = g;
            GameState.lastFontSerial = GameState.fontSerial;
            GameState.lastFontIndex = idx;
            g.setFont(getFont(idx));
        }
        // The caller's colour is saved. textColor is used only for the four outline copies, and
        // the caller's colour comes back before the main pass, so the centre text always uses the
        // colour that was set before this call.
        int color = GameState.graphics.getColor();
        GameState.graphics.setColor(GameState.textColor);
        // The outline draws the string four more times, one pixel left, up, right and down, under
        // the main text drawn last.
        if ((font & 1024) != 0) {
            if ((font & 127) >= 3) {
                GameScreen.drawText(font & 127, str, x - 1, y);
            } else {
                GameState.graphics.drawString(str, x - 1, y, anchor);
            }
            if ((font & 127) >= 3) {
                GameScreen.drawText(font & 127, str, x, y - 1);
            } else {
                GameState.graphics.drawString(str, x, y - 1, anchor);
            }
            if ((font & 127) >= 3) {
                GameScreen.drawText(font & 127, str, x + 1, y);
            } else {
                GameState.graphics.drawString(str, x + 1, y, anchor);
            }
            if ((font & 127) >= 3) {
                GameScreen.drawText(font & 127, str, x, y + 1);
            } else {
                GameState.graphics.drawString(str, x, y + 1, anchor);
            }
        }
        GameState.graphics.setColor(color);
        if ((font & 127) >= 3) {
            GameScreen.drawText(font & 127, str, x, y);
        } else {
            GameState.graphics.drawString(str, x, y, anchor);
        }
    }

    public static Font getFont(int index) {
        // Only the low 7 bits choose the font, so flag bits such as 1024 don't change the result.
        // Ids without a case return null.
        switch (index & 127) {
            case 0: return GameState.fontNormal;
            case 1: return GameState.fontBold;
            case 2: return GameState.fontLarge;
            case 16: return GameState.fontSymbol;
            default: return null;
        }
    }

    /**
     * The rectangle is kept in GameState.clipX/Y/W/H as well as applied, so other code can read
     * back the clip in force.
     */
    public static void setClipRect(int x, int y, int w, int h) {
        GameState.clipX = x;
        GameState.clipY = y;
        GameState.clipW = w;
        GameState.clipH = h;
        GameState.graphics.setClip(GameState.clipX, GameState.clipY, GameState.clipW, GameState.clipH);
    }

    /**
     * Opens a resource and skips it to the given offset.
     */
    public static void openResource(String name, long offset) {
        try {
            // loadingTick gets the offset cast to int, so offsets above Integer.MAX_VALUE reach it
            // wrapped. Any earlier stream is closed before the new one opens.
            GameScreen.loadingTick(4, (int) offset);
            EntityManager.closeResource();
            DataInputStream is = new DataInputStream(
                    GameState.resourceHost.getClass().getResourceAsStream("/" + name));
            // skip may move fewer bytes than asked, so the loop subtracts what each call skipped
            // until the whole offset is consumed.
            while (offset > 0) {
                offset -= is.skip(offset);
            }
            // The stream is stored only after it is positioned. If opening or skipping throws, the
            // exception is swallowed and this new stream is not stored.
            GameState.resourceStream = is;
        } catch (Exception e) {
            // ignore read errors
        }
    }

    public static void clearFlags() {
        // Both the counter and all 110 flags are reset. changeState calls this in phases 0 and 1
        // so each screen starts with no flags set.
        GameState.flagCount = 0;
        for (int i = 0; i < 110; i++) {
            GameState.flags[i] = false;
        }
    }

    public static boolean hasFlag(int flag) {
        // Same packing as containsValue: below 65536 a single flag id, otherwise a count and a
        // start in GameState.data, and true if any listed flag is set. Ids of 110 and up read as
        // unset; a single id must not be negative.
        if (flag < 65536) {
            if (flag < 110) {
                return GameState.flags[flag];
            }
        } else {
            // Example: flag 0x30005 gives count 3 and start 5, so data[5], data[6] and data[7] are
            // checked in order and the first set flag returns true.
            int count = flag >> 16;
            for (int i = 0; i < count; i++) {
                short f = GameState.data[(flag & 65535) + i];
                if (f < 110 && GameState.flags[f]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * value is tested against packed. Below 65536, packed is one value compared directly.
     * Otherwise its high half is a count and its low half a start index in GameState.data, and the
     * result is true if any of those entries equals value. handleInput uses this for key sets:
     * 0x2000b checks data[11] and data[12], and 0x20000 checks data[0] and data[1].
     */
    public static boolean containsValue(int value, int packed) {
        if (packed < 65536) {
            return value == packed;
        }
        int count = packed >> 16;
        for (int i = 0; i < count; i++) {
            if (GameState.data[(packed & 65535) + i] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles one phase of entering or leaving a screen.
     */
    public static void changeState(int screen, int phase, int sub) {
        // Phase 0 enters a screen. It clears the selection and pending inputs, applies per-screen
        // flags, builds the menu and leaves GameState.phase at 1, ready for phase 1.
        if (phase == 0) {
            GameState.selIndex = 0;
            GameState.selTarget = -1;
            GameState.pendingA = false;
            GameState.pendingB = false;
            switch (screen) {
                case 0:
                    GameState.menuOpen = false;
                    // returnPending is set only when firstEntry was already true on entry, and
                    // firstEntry is then set true either way.
                    if (GameState.firstEntry) {
                        GameState.returnPending = true;
                    }
                    GameState.firstEntry = true;
                    break;
                case 2:
                    GameState.menuOpen = false;
                    break;
                case 6:
                    break;
                default:
                    // Screens other than 0, 2 and 6 start with cooldown 100.
                    GameState.cooldown = 100;
                    break;
            }
            // The menu is built before flags are cleared, so whatever buildMenu sets in the flags
            // is wiped by clearFlags below.
            GameUtils.buildMenu(screen);
            // resetState runs only when loading is false, whatever restartPending holds.
            if (!GameState.loading) {
                if (GameState.restartPending || !GameState.loading) {
                    GameLogic2.resetState();
                }
            }
            clearFlags();
            // On screen 0 an intro flag is used once: it is cleared, and bonusFlag is set if
            // itemCounts[2] is positive.
            if (screen == 0 && GameState.introShown) {
                GameState.introShown = false;
                if (GameState.itemCounts[2] > 0) {
                    GameState.bonusFlag = true;
                }
            }
            GameState.phase = 1;
        } else if (phase == 1) {
            // Phase 1 settles a screen: tab 0, GameState.phase back to 0 and cursor 0 before any
            // rebuild below.
            InputHandler.setTab(0);
            GameState.phase = 0;
            GameScreen.setCursor(0, true);
            // Screen 2 with a nonzero sub tears down the current GameState.screenId through
            // leaveScreen and then rebuilds it. Screen ids without a case are only torn down.
            if (screen == 2 && sub != 0) {
                leaveScreen(GameState.screenId);
                switch (GameState.screenId) {
                    case 1:
                        // Screen 1 re-centres the view before reselecting selectedUnit, so the
                        // selection uses the shifted positions.
                        recenterView();
                        GameLogic.selectItem(GameState.selectedUnit);
                        break;
                    case 2:
                        // For screen 2 the order counts: computeLayoutY moves panelY, updateLayout
                        // rebuilds the slider corners from panelY, and layoutControls runs on that
                        // new layout.
                        GameLogic.computeLayoutY();
                        updateLayout();
                        GameLogic.layoutControls();
                        if (GameState.mode == 1) {
                            GameLogic2.updateButtons();
                        }
                        // selectedEntry -1 means nothing selected. Otherwise its packed slot
                        // position is split into two sign-extended 16-bit halves, high first.
                        if (GameState.selectedEntry != -1) {
                            int p = EntityManager.getSlotPacked(GameState.selectedEntry);
                            GameLogic2.setPackedValue(GameLogic.toSignedShort(p >> 16),
                                    GameLogic.toSignedShort(p & 65535));
                        }
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        updateScroll();
                        break;
                    case 14:
                        GameLogic.computeLayoutY();
                        break;
                    case 15:
                        GameUtils.showTextScreen();
                        break;
                }
            } else {
                // Without a rebuild, screens 0 and 2 open their menu. On screen 0 a first-entry
                // return also clears returnPending.
                if (screen == 0) {
                    if (GameState.firstEntry) {
                        GameState.menuOpen = true;
                        GameState.returnPending = false;
                    }
                    GameState.menuOpen = true;
                } else if (screen == 2) {
                    GameState.menuOpen = true;
                }
            }
            // Flags are cleared again at the end of phase 1, after the rebuild calls have run.
            clearFlags();
        } else if (phase == 2) {
            // Phase 2 builds a full-screen modal dialog. Any active earlier dialog first loses its
            // selection, and its node is removed before the new one is created.
            if (GameLogic.isActive(GameState.dialogId)) {
                GameLogic2.clearSelection();
            }
            // The text box covers 176 by 220 from the origin, with dialogMessage in font 1024.
            GameState.dialogDelay = 200;
            InputHandler.showTextBox(1024, GameState.dialogMessage, 0, 0, 176, 220, 11, 11, 15, true);
            GameState.dialogW = 176;
            GameState.dialogH = 220;
            GameScreen.setCursor(-1, true);
            if (GameLogic.isActive(GameState.dialogId)) {
                GameLogic2.removeNode(GameState.dialogId, false);
            }
            // With dialogW 176 and dialogH 220 these give x = 88 - 88 = 0 and y = 110 - 110 = 0,
            // so the dialog node fills the screen from its top-left corner.
            int x = 88 - GameState.dialogW / 2;
            int y = 110 - GameState.dialogH / 2;
            boolean btnStyle = true;
            // createObject takes the parent, side, bounds and value, and the returned node id
            // becomes dialogId.
            GameState.dialogId = createObject(4, 0, x, y, GameState.dialogW, GameState.dialogH, true);
            EntityManager.getTextWidth(1024, GameState.strings[0]);
            EntityManager.getTextWidth(1024, GameState.strings[1]);
            GameScreen.getHeightById(1024);
            GameScreen.getHeightById(1024);
            // The priority 2147483646 is one below Integer.MAX_VALUE, higher than almost any other
            // value a node can get.
            GameLogic2.setNodePriority(GameState.dialogId, 2147483646);
            resetDisplay();
            if (btnStyle) {
                GameScreen.showDialog(true, 3, 5);
                GameScreen.showDialog(false, 3, 6);
            } else {
                GameScreen.showDialog(true, 3, 70);
            }
            // A watch node that is still active is hidden, together with every child of root node
            // 0 except the watch node, linkA, linkB and the dialog.
            if (GameState.watchNode != -1 && GameLogic.isActive(GameState.watchNode)) {
                EntityManager.setVisible(GameState.watchNode, false);
                int childId = -1;
                // childId is fetched one step ahead. It starts at children[0], and after each
                // visit the next child is read with a modulo, so each child is visited once. For 3
                // children the visits are 0, 1, 2, and the last fetch wraps back to index 0.
                if (GameState.nodes[GameLogic2.toNodeIndex(0)].childCount > 0) {
                    childId = GameState.nodes[GameLogic2.toNodeIndex(0)].children[0];
                }
                for (int i = 0; i < GameState.nodes[GameLogic2.toNodeIndex(0)].childCount; i++) {
                    if (childId != GameState.watchNode
                            && childId != GameState.linkB
                            && childId != GameState.dialogId
                            && childId != GameState.linkA) {
                        EntityManager.setVisible(childId, false);
                    }
                    childId = GameState.nodes[GameLogic2.toNodeIndex(0)].children[
                            (i + 1) % GameState.nodes[GameLogic2.toNodeIndex(0)].childCount];
                }
            }
        } else if (phase == 3) {
            // Phase 3 only clears the selection.
            GameLogic2.clearSelection();
        } else if (phase == 4) {
            // Phase 4 rebuilds the menu, and only while linking is on.
            if (GameState.linking) {
                GameUtils.buildMenu(screen);
            }
        }
    }

    public static boolean isBlocked() {
        // The slot is the stack top while the stack is active and non-empty, else 0. data[538 +
        // slot] names a category record at data[500 + cat], whose bit 15 is read here as the
        // blocked bit. loadMenuRecord keeps the low 15 bits as cellType.
        int slot = 0;
        if (GameState.stackActive && GameState.stackTop >= 0) {
            slot = GameState.stack[GameState.stackTop];
        }
        short cat = GameState.data[538 + slot];
        return (GameState.data[500 + cat] & 0x8000) != 0;
    }

    public static void loadMenuRecord() {
        // Unlike isBlocked, this reads the stack top without a check, so stackTop must be 0 or
        // more.
        int slot = GameState.stack[GameState.stackTop];
        short cat = GameState.data[538 + slot];
        // The record at data[500 + cat] holds flags and type in word 0 and cellData in word 1.
        // Word 2 is an item count for type 0 or a text kind for type 1, and the items or the
        // string index start at word 3.
        GameState.cellType = (short) (GameState.data[500 + cat] & 0x7FFF);
        GameState.cellData = GameState.data[500 + cat + 1];
        GameState.itemCount = 0;
        GameState.topIndex = 0;
        GameScreen.setCursor(0, false);
        int lineH = GameScreen.getHeightById(1024);
        // A line height of 0 would divide by zero, so visibleRows then keeps its old value.
        if (lineH != 0) {
            // The rows fit in the 219-pixel height minus one font-0 line on top and 17 px plus one
            // line at the bottom. Example: font-0 height 12 and line height 14 give (219 - 12 -
            // 29) / 14 = 12 rows.
            GameState.visibleRows = (219 - GameScreen.getHeightById(0) - (17 + GameScreen.getHeightById(0))) / lineH;
        }
        int maxIndex = GameState.listSize;
        if (GameState.topIndex > maxIndex) {
            GameState.topIndex = maxIndex;
        }
        // topIndex was just set to 0. With listSize 0, as pushMenu leaves it, and 12 rows the test
        // is 0 <= -12, so topIndex stays 0. With listSize 20 the test is 0 <= 8, so topIndex
        // becomes 20 - 12 + 1 = 9.
        if (GameState.topIndex <= maxIndex - GameState.visibleRows) {
            GameState.topIndex = maxIndex - GameState.visibleRows + 1;
        }
        // Type 0 lists the item ids in words 3 up to 3 + count - 1. An id of -1 is skipped, and so
        // is any item whose 4-word record at data[545 + idx * 4] has 2 in its third word.
        // listItems must hold at least count entries.
        if (GameState.cellType == 0) {
            for (int i = 3; i < GameState.data[500 + cat + 2] + 3; i++) {
                short idx = GameState.data[500 + cat + i];
                if (idx != -1 && GameState.data[545 + (idx << 2) + 2] != 2) {
                    GameState.listItems[GameState.itemCount] = idx;
                    GameState.itemCount++;
                }
            }
        } else if (GameState.cellType == 1) {
            String text = "";
            int kind = GameState.data[500 + cat + 2];
            int strIndex = GameState.data[500 + cat + 3];
            switch (kind) {
                case 1:
                    text = GameState.strings[strIndex];
                    if (slot == 3) {
                        text = text + "\n\n" + GameState.strings[91];
                    }
                    break;
            }
            GameState.description = text;
            GameState.itemCount++;
        }
        // The slot's screen enters phase 0 only when neither noDetailA nor noDetailB is set.
        if (!GameState.noDetailA && !GameState.noDetailB) {
            changeState(slot, 0, 0);
        }
        if (GameState.cellType == 0) {
            GameScreen.getHeightById(1024);
            GameScreen.getHeightById(0);
        }
    }

    public static void pushMenu(int menu) {
        if (GameState.stackTop >= 0) {
            // The current top gets phase 1 before the new menu is pushed; an inactive stack
            // passes screen 0.
            changeState(GameState.stackActive && GameState.stackTop >= 0
                    ? GameState.stack[GameState.stackTop] : 0, 1, 0);
        }
        // The new menu becomes the top after the old top has had phase 1. listSize is set to 0
        // before loadMenuRecord, so its top-index clamp starts from an empty list.
        GameState.stackTop++;
        GameState.stack[GameState.stackTop] = menu;
        GameState.listSize = 0;
        loadMenuRecord();
    }

    /**
     * Rounds v to the nearest multiple of m, and a remainder of exactly half goes up. m must be
     * positive; 0 divides by zero. Example: v 7, m 5 gives remainder 2, and 4 < 5 rounds down to
     * 5; v 8 gives remainder 3 and rounds up to 10.
     */
    public static int roundToMultiple(int v, int m) {
        if (v >= 0) {
            int r = v % m;
            if (r * 2 < m) {
                return v - r;
            }
            return v - r + m;
        }
        // For negative v this finds a remainder r between 0 and m - 1, as a floor modulo would,
        // using Java's truncating division. Example: v -7, m 5: (-6) / 5 = -1, so r = -7 - 5 *
        // (-2) = 3; 6 is not below 5, so the result is -7 - 3 + 5 = -5. For v -8, r = 2 and the
        // result is -10.
        int r = v - m * ((v + 1) / m - 1);
        if (r * 2 < m) {
            return v - r;
        }
        return v - r + m;
    }

    public static int getWrappedEntry(int idx) {
        // Indices of 250 and up fold into 1 to 249: 250 gives 2 and 498 gives 1. Negative indices
        // pass through, and mapping must hold at least 250 entries.
        if (idx >= 250) {
            idx = (idx % 249) + 1;
        }
        return GameState.mapping[idx];
    }

    /**
     * Computes the current value of a stat field for an entry, applying the
     * min/max clamps and lerping the stat value table by the blend ratio.
     */
    public static int computeStat(int id) {
        // Attribute 1 is the minimum, 2 the maximum and 4 the axis switch. With no valueTable the
        // scale is 1 and the value 0, so the result is just min clamped to max.
        Node n = GameState.nodes[GameLogic2.toNodeIndex(id)];
        int min = EntityManager.getAttribute(id, 1);
        int max = EntityManager.getAttribute(id, 2);
        int scale = n.valueTable == null ? 1 : n.valueTable[24];
        boolean vertical = EntityManager.getAttribute(id, 4) != 0;
        long t = 0;
        int v;
        if (vertical) {
            if (n.valueTable == null) v = 0;
            else {
                long f = GameState.blend;
                // blend is scaled to 256ths by blend * 256 / 16, so blend 16 gives t 256 and full
                // weight on table[1] (or table[0]), and blend 0 gives full weight on table[3] (or
                // table[2]). Example: blend 8 gives t 128, and table values 100 and 300 mix to
                // (100 * 128 + 300 * 128) >> 8 = 200. Blend outside 0 to 16 pushes t past 256 or
                // below 0.
                t = (f << 8) / 16;
                v = (int) ((n.valueTable[1] * t + n.valueTable[3] * (256 - t)) >> 8);
            }
            // The division by scale rounds half up: with scale 10, 200 becomes (200 + 5) / 10 =
            // 20, and min is then added. Scale 0 in valueTable[24] would divide by zero.
            v = (v + (scale >> 1)) / scale;
            int result = v + min;
            if (result < min) return min;
            if (result > max) return max;
            return result;
        } else {
            if (n.valueTable == null) v = 0;
            else {
                long f = GameState.blend;
                t = (f << 8) / 16;
                v = (int) ((n.valueTable[0] * t + n.valueTable[2] * (256 - t)) >> 8);
            }
            v = (v + (scale >> 1)) / scale;
            int result = v + min;
            if (result < min) return min;
            if (result > max) return max;
            return result;
        }
    }

    /**
     * Writes a stat-scaled position for an entry: offsets the position by
     * (value - min) scaled by the entry's scale parameter.
     */
    public static void applyScaled(int id, int val) {
        // This writes a position along one axis from a value, using the same axis switch as
        // computeStat: (val - min) * scale >> 8. Example: val 30, min 10, scale 64 give 20 * 64 >>
        // 8 = 5. The other coordinate comes from interpolateX or interpolateY. Unlike computeStat,
        // this needs valueTable to be non-null.
        int diff = val - EntityManager.getAttribute(id, 1);
        boolean vertical = EntityManager.getAttribute(id, 4) != 0;
        Node n = GameState.nodes[GameLogic2.toNodeIndex(id)];
        int scale = n.valueTable[24];
        if (vertical) {
            GameScreen.setPosition(id, GameUtils.interpolateX(id), diff * scale >> 8);
        } else {
            GameScreen.setPosition(id, diff * scale >> 8, GameUtils.interpolateY(id));
        }
    }

    public static void clearFlagBits(int id, int mask) {
        // Only the bits set in mask are cleared; the rest of the node's flags stay.
        Node n = GameState.nodes[GameLogic2.toNodeIndex(id)];
        n.flags &= ~mask;
    }

    public static int getPriority(int id) {
        Node n = GameState.nodes[GameLogic2.toNodeIndex(id)];
        return n.priority;
    }

    /**
     * Reads an auxiliary array value on an entry if the entry has data
     * arrays attached and the index is in range.
     */
    public static int getArrayValue(int id, int idx) {
        Node n = GameState.nodes[GameLogic2.toNodeIndex(id)];
        // A node without values, or an index at or past valueCount, reads as 0 instead of failing.
        if (n.values == null || n.valueCount <= idx) {
            return 0;
        }
        return n.values[idx];
    }

    /**
     * Gets a node, sets its bounds and returns its id.
     */
    public static int createObject(int parent, int side, int x, int y, int w, int h, boolean value) {
        // The node comes from EntityManager.allocNode under the given parent and side. Bit 0x40 is
        // added to whatever flags the node already has, and the returned id is what callers such
        // as changeState store.
        Node n = EntityManager.allocNode(parent, side);
        n.x = x;
        n.y = y;
        n.width = w;
        n.height = h;
        n.flags |= 0x40;
        return n.id;
    }

    public static void addToAccumulator(int v) {
        // Adding to the total also restarts pendingTicks at 0.
        GameState.accumulated += v;
        GameState.pendingTicks = 0;
    }

    public static void clampScrollPos() {
        // scrollPos is in 1024ths of a line offset: an offset of 5 allows up to 5120. It is
        // held between 0 and the last line offset; with lineCount 0 only the lower bound applies.
        if (GameState.scrollPos < 0) {
            GameState.scrollPos = 0;
        } else {
            // scrollPos clamped to the last line offset
            if (GameState.lineCount > 0
                    && GameState.scrollPos > (GameState.lineOffsets[GameState.lineCount - 1] << 10)) {
                GameState.scrollPos = GameState.lineOffsets[GameState.lineCount - 1] << 10;
            }
        }
    }

    private static int absValue(int x) {
        if (x < 0) return -x;
        return x;
    }

    public static int addToBitField(int v, int delta) {
        // Layout: bits 0 to 11 hold the maximum, bits 12 to 23 the current value and the top byte
        // a tag. The sum is capped at max but not at 0 from below. The 0xFF000FFF mask keeps the
        // tag and max. Example: v 0x04064190 (tag 4, current 100, max 400) plus 350 caps at 400,
        // giving 0x04190190.
        int current = (v >> 12) & 0xFFF;
        int max = v & 0xFFF;
        int result = current + delta;
        if (result > max) {
            result = max;
        }
        return (v & 0xFF000FFF) | (result << 12);
    }

    public static void drawLabel(int font, String text, int x, int y, int anchor) {
        // The text goes to drawColoredText anchored at bottom centre of (x, y).
        GameUtils.drawColoredText(font, text, x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public static void drawPanel(int x, int y, int w, int h) {
        // Bottom-left corner ornament.
        drawRotatedTile(36, x, y + h, Graphics.BOTTOM | Graphics.LEFT, 0);
        // Bottom-right corner ornament, reflected.
        drawRotatedTile(36, x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT, 4);
        // Bottom border, repeated across the width.
        int border = w - 16;
        // border / 5 + 1 strip tiles are laid 5 px apart from x + 8. Example: w 100 gives border
        // 84 and 17 tiles ending near x + 88, with the right ornament covering the end.
        for (int k = 0; k < border / 5 + 1; k++) {
            drawRotatedTile(37, x + 8 + k * 5, y + h, Graphics.BOTTOM | Graphics.LEFT, 0);
        }
        // Interior fill.
        int innerX = x + 10;
        int innerW = w - 20;
        int innerY = y + 10;
        // The inner height loses 20 for the top and bottom edges and 9 more for the bottom strip.
        // Example: h 80 gives 51.
        int innerH = (h - 20) - 9;
        // The fill is drawn before the edges and corners, so those tiles overlap its border.
        // Corners come last and cover the ends of the repeated edges.
        GameState.graphics.setColor(0x6D7F59);
        GameState.graphics.fillRect(innerX, innerY, innerW, innerH);
        // Top and bottom repeated edges.
        for (int k = 0; k < innerW / 10 + 1; k++) {
            drawRotatedTile(34, innerX + k * 10, y, Graphics.TOP | Graphics.LEFT, 0);
            drawRotatedTile(34, innerX + k * 10, y + h - 9, Graphics.BOTTOM | Graphics.LEFT, 5);
        }
        // Left and right repeated edges.
        for (int k = 0; k < innerH / 10 + 1; k++) {
            drawRotatedTile(35, x, innerY + k * 10, Graphics.TOP | Graphics.LEFT, 0);
            drawRotatedTile(35, x + w, innerY + k * 10, Graphics.TOP | Graphics.RIGHT, 4);
        }
        // Top-left corner.
        drawRotatedTile(33, x, y, Graphics.TOP | Graphics.LEFT, 0);
        // Top-right corner, reflected.
        drawRotatedTile(33, x + w, y, Graphics.TOP | Graphics.RIGHT, 4);
        // Lower-right corner above the bottom border.
        drawRotatedTile(33, x + w, y + h - 9, Graphics.BOTTOM | Graphics.RIGHT, 2);
        // Lower-left corner above the bottom border.
        drawRotatedTile(33, x, y + h - 9, Graphics.BOTTOM | Graphics.LEFT, 5);
    }

    public static void tickItemTimers(int dt) {
        // There are five popup slots, four ints apart in popupSlots; word 0 of each is a
        // tag-current-max bit field, and 0 means the slot is free. Tag 4 (bits 24 to 29) advances
        // at a tenth of dt, so dt 45 adds 4.
        for (int i = 0; i < 5; i++) {
            int v = GameState.popupSlots[i << 2];
            if (v != 0) {
                int kind = (v >> 24) & 63;
                int step = dt;
                if (kind == 4) {
                    step /= 10;
                }
                int newV = addToBitField(v, step);
                int cur = (newV >> 12) & 0xFFF;
                int max = newV & 0xFFF;
                // The percent uses integer division. Example: current 390 of max 400 plus 20 caps
                // at 400, giving 100%, so the slot is cleared through GameLogic2.clearSlot instead
                // of being stored back.
                int percent = (cur * 100) / max;
                if (percent >= 100) {
                    GameLogic2.clearSlot(i);
                } else {
                    GameState.popupSlots[i << 2] = newV;
                }
            }
        }
    }

    public static void removeFromList(int id) {
        if (GameState.queueCount == 0) {
            return;
        }
        int found = -1;
        // The scan has no break, so the last of any duplicate ids is the one removed.
        for (int i = 0; i < 10; i++) {
            if (GameState.queueIds[i] == id) {
                found = i;
            }
        }
        if (found == -1) {
            return;
        }
        // Later entries shift down one place in both parallel arrays, and the freed last place
        // gets id -500 and weight 0. Example: ids 7, 3, 9 with 3 removed become 7, 9, ... with
        // -500 at the end.
        for (int i = found + 1; i < 10; i++) {
            GameState.queueIds[i - 1] = GameState.queueIds[i];
            GameState.queueWeights[i - 1] = GameState.queueWeights[i];
        }
        GameState.queueIds[9] = -500;
        GameState.queueWeights[9] = 0;
        GameState.queueCount--;
    }

    public static void setEntryValue(int idx, int field, int value) {
        // Records are 15 ints long, so field f of record idx sits at idx * 15 + f.
        GameState.entries[idx * 15 + field] = value;
    }

    /**
     * Initializes a 15-field record in the entries pool at the given index.
     */
    public static void initRecord(int idx, int id, int cost, int x, int y,
            int maxCount, int maxTime, int a, int b, int c, int d) {
        // Field 0 holds the id word, 1 cost, 2 and 3 the two coordinates, 7 and 8 the values a and
        // b, and 10 to 14 start at 0. The packed fields 4 to 6 start with the same number in both
        // 16-bit halves.
        int base = idx * 15;
        GameState.entries[base + 0] = id;
        GameState.entries[base + 1] = cost;
        GameState.entries[base + 2] = x;
        GameState.entries[base + 3] = y;
        // Field 4 holds maxCount in both halves, and fields 5 and 6 hold 2000 in both. updateGame
        // reads the high half of fields 4, 5 and 6 as countdowns for states 1, 3 and 5.
        GameState.entries[base + 4] = ((maxCount << 16) & 0xFFFF0000) | (maxCount & 0xFFFF);
        GameState.entries[base + 5] = ((2000 << 16) & 0xFFFF0000) | (2000 & 0xFFFF);
        GameState.entries[base + 6] = ((2000 << 16) & 0xFFFF0000) | 2000;
        GameState.entries[base + 7] = a;
        GameState.entries[base + 8] = b;
        // Field 9 marks empty inputs: the high half is 1 when a is 0 and the low half is 1 when b
        // is 0.
        GameState.entries[base + 9] = (((a == 0 ? 1 : 0) << 16) & 0xFFFF0000) | ((b == 0 ? 1 : 0) & 0xFFFF);
        GameState.entries[base + 10] = 0;
        GameState.entries[base + 11] = 0;
        GameState.entries[base + 12] = 0;
        GameState.entries[base + 13] = 0;
        GameState.entries[base + 14] = 0;
    }

    private static int countVisibleNodes() {
        // Only nodes 0 to 2 are counted, while updateGame ages nodes 0 to 3.
        int count = 0;
        for (int i = 0; i < 3; i++) {
            if (!GameLogic2.isNodeHidden(i)) {
                count++;
            }
        }
        return count;
    }

    public static void handleInput(int screen, int key) {
        // While lockDepth is positive every key is ignored, including the blockMode handling
        // below.
        if (GameState.lockDepth > 0) {
            return;
        }
        boolean handled;
        // While blockMode is nonzero only the 0x2000b keys act. They advance the selection until
        // scrollPos reaches the last line offset, then fall through to normal handling. Every
        // other key is swallowed.
        if (GameState.blockMode != 0) {
            if (containsValue(key, 0x2000b)) {
                if (GameState.lineCount <= 0
                        || GameState.scrollPos >= (GameState.lineOffsets[GameState.lineCount - 1] << 10)) {
                    handled = false;
                } else {
                    GameUtils.advanceSelection(1);
                    handled = true;
                }
            } else {
                handled = true;
            }
        } else {
            handled = false;
        }
        if (handled) {
            return;
        }
        // While a panel shows, only 0x2000b on screen 2 with input unlocked does anything; all
        // other keys stop here.
        // Screen 2's text box is up while focus is -1: GameScreen.setCursor(-1) follows each
        // opening and setCursor(0) closes it.
        if (GameState.screenId == 2 && GameState.focus == -1 || GameState.panelDetail) {
            // Confirm in mode 3 resets the HUD and finishes with result 1; in mode 2 it updates
            // the screen. In mode 0 with a drag under way, the drag is dropped on the slot hit at
            // (0, 0). In every other case the key stops here.
            if (GameState.screenId == 2 && containsValue(key, 0x2000b)) {
                if (GameState.inputLocked == 0) {
                    if (GameState.mode == 3) {
                        GameLogic2.resetHud();
                        GameUtils.finishLevel(1);
                        return;
                    } else if (GameState.mode == 2) {
                        GameUtils.updateScreen();
                        return;
                    } else if (GameState.mode == 0 && GameState.dragFrom >= 0) {
                        int idx = GameUtils.findHitSlot(0, 0);
                        if (idx >= 0) {
                            int slot = GameLogic2.findSlotById(idx);
                            if (slot >= 0) {
                                GameState.selectedEntry = idx;
                                GameLogic2.setPacked(EntityManager.getSlotPacked(idx));
                                // Slots are 11-int records: field 0 type, 1 occupant id, 2 queue
                                // length, 3 to 7 queue, 8 packed timer, 9 timer-active flag, 10
                                // index into levels. Dropping on the starting slot opens its
                                // level-up dialog. A slot of the same type swaps occupant ids.
                                if (GameState.dragFrom == slot) {
                                    GameScreen.showLevelUpDialog(slot,
                                            GameState.levels[GameState.slots[(slot * 11) + 10]],
                                            GameLogic.getItemCount(GameState.slots[slot * 11]));
                                } else if (GameUtils.isSameType(GameState.dragFrom, slot)) {
                                    int tmp = GameState.slots[(slot * 11) + 1];
                                    GameState.slots[(slot * 11) + 1] = GameState.slots[(GameState.dragFrom * 11) + 1];
                                    GameState.slots[(GameState.dragFrom * 11) + 1] = tmp;
                                }
                            }
                        }
                        // The drag ends after every confirm in mode 0, hit or not.
                        GameState.dragFrom = -1;
                        return;
                    }
                }
            }
            return;
        }
        switch (screen) {
            case 8:
            case 9:
            case 10:
            case 11:
                // On the level lists the 0x20000 and 0x20004 key sets move the cursor back one,
                // and 0x20002 and 0x20006 move it forward. Confirm resets the level with true.
                if (containsValue(key, 0x20000) || containsValue(key, 0x20004)) {
                    InputHandler.moveCursor(-1);
                    return;
                }
                if (containsValue(key, 0x20002) || containsValue(key, 0x20006)) {
                    InputHandler.moveCursor(1);
                    return;
                }
                if (containsValue(key, 0x2000b)) {
                    GameLogic.resetLevel(true);
                    return;
                }
                return;
            case 15:
                if (containsValue(key, 0x2000b)) {
                    EntityManager.scrollPages(1);
                    return;
                }
                return;
            case 1:
                // Any key on screen 1 clears cursorHold. With no unit selected, the key only
                // selects unit 0.
                GameState.cursorHold = 0;
                if (GameState.selectedUnit == -1) {
                    GameLogic.selectItem(0);
                    return;
                }
                if (containsValue(key, 0x20000)) {
                    // The move is computed for the current unit before stepping, and selectItem
                    // runs only when the step lands on a different unit.
                    GameScreen.computeMove(GameState.selectedUnit, 0x2);
                    int next = GameLogic2.stepSelection(1);
                    if (next != GameState.selectedUnit) {
                        GameLogic.selectItem(next);
                    }
                    return;
                }
                if (containsValue(key, 0x20002)) {
                    GameScreen.computeMove(GameState.selectedUnit, 0x0);
                    int next = GameLogic2.stepSelection(-1);
                    if (next != GameState.selectedUnit) {
                        GameLogic.selectItem(next);
                    }
                    return;
                }
                if (containsValue(key, 0x2000b)) {
                    if (GameState.selectedUnit == -1) {
                        GameLogic.selectItem(0);
                    } else if (GameState.selectedUnit == 0) {
                        GameLogic.selectItem(0);
                        GameState.choiceActive = false;
                        GameScreen.setCursor(0, true);
                        GameState.cursorMode = 0;
                        GameState.confirmPending = true;
                        restoreSelection();
                    } else {
                        GameState.confirmPending = true;
                        restoreSelection();
                    }
                    return;
                }
                return;
            case 2:
                // hoverFlag is cleared by any key on screen 2.
                GameState.hoverFlag = false;
                int centerX, centerY;
                if (GameState.menuType != 0) {
                    // A selection of 10000 or more is a choice ring: selectedEntry / 10000 gives
                    // the position (5 centre, 1 below, 2 left, 3 above, 4 right, from the hit
                    // offsets below) and % 10000 the entry. Each key set moves one step toward one
                    // side through the centre. For example 10007 with 0x20000 becomes 50007, and
                    // from 50007 it becomes 30007.
                    if (GameState.selectedEntry >= 10000) {
                        int index = GameState.selectedEntry / 10000;
                        if (containsValue(key, 0x20000)) {
                            if (index == 1) {
                                EntityManager.selectEntry((GameState.selectedEntry % 10000) + 50000);
                            } else if (index != 3) {
                                EntityManager.selectEntry((GameState.selectedEntry % 10000) + 30000);
                            }
                        } else if (containsValue(key, 0x20002)) {
                            if (index == 3) {
                                EntityManager.selectEntry((GameState.selectedEntry % 10000) + 50000);
                            } else if (index != 1) {
                                EntityManager.selectEntry((GameState.selectedEntry % 10000) + 10000);
                            }
                        } else if (containsValue(key, 0x20004)) {
                            if (index == 4) {
                                EntityManager.selectEntry((GameState.selectedEntry % 10000) + 50000);
                            } else if (index != 2) {
                                EntityManager.selectEntry((GameState.selectedEntry % 10000) + 20000);
                            }
                        } else if (containsValue(key, 0x20006)) {
                            if (index == 2) {
                                EntityManager.selectEntry((GameState.selectedEntry % 10000) + 50000);
                            } else if (index != 4) {
                                EntityManager.selectEntry((GameState.selectedEntry % 10000) + 40000);
                            }
                        } else if (containsValue(key, 0x2000b)) {
                            // Confirm hit-tests a point 11 px beyond an 18 px box around the ring
                            // centre on the chosen side, or the centre itself. Example: centre
                            // (60, 80) at position 2 tests (40, 80).
                            int cursorX = GameState.choiceCenterX;
                            int cursorY = GameState.choiceCenterY;
                            int left = cursorX - 9;
                            int top = cursorY - 9;
                            int right = cursorX + 9;
                            int bottom = cursorY + 9;
                            int hitX = 0, hitY = 0;
                            switch (index) {
                                case 1: hitX = cursorX; hitY = bottom + 11; break;
                                case 2: hitX = left - 11; hitY = cursorY; break;
                                case 3: hitX = cursorX; hitY = top - 11; break;
                                case 4: hitX = right + 11; hitY = cursorY; break;
                                case 5: hitX = cursorX; hitY = cursorY; break;
                            }
                            GameLogic2.hitTestButtons(hitX, hitY);
                        }
                    } else {
                        // A plain entry goes to the ring's position 1 by adding 10000.
                        EntityManager.selectEntry(GameState.selectedEntry + 10000);
                    }
                    return;
                } else if (GameState.selectedEntry == -1) {
                    EntityManager.selectEntry(0);
                    return;
                } else {
                    // Direction keys move the selection only when no dialog is open; confirm is
                    // checked after that either way.
                    if (GameState.dialogId == -1) {
                        if (containsValue(key, 0x20000)) {
                            GameScreen.moveSelection(2);
                        } else if (containsValue(key, 0x20002)) {
                            GameScreen.moveSelection(0);
                        } else if (containsValue(key, 0x20004)) {
                            GameScreen.moveSelection(1);
                        } else if (containsValue(key, 0x20006)) {
                            GameScreen.moveSelection(3);
                        }
                    }
                    if (containsValue(key, 0x2000b)) {
                        if (GameState.dialogId != -1) {
                            // With a dialog open, confirm uses slot 0 if node 0 is active,
                            // otherwise slot 1.
                            if (GameLogic.isActive(0)) {
                                if (!GameLogic.useSlot(0)) {
                                    return;
                                }
                            } else if (!GameLogic.useSlot(1)) {
                                return;
                            }
                        } else {
                            centerX = GameLogic2.getRectCenterX(GameState.selectedEntry);
                            centerY = EntityManager.getRectCenterY(GameState.selectedEntry);
                            GameState.hoverFlag = false;
                            if (GameState.mode == 1) {
                                // In mode 1 the press goes on if the menu is closed or a button
                                // was hit at the centre of the selected rectangle.
                                if (!GameState.menuOpen || GameLogic2.hitTestButtons(centerX, centerY)) {
                                    int idx = GameUtils.findHitSlot(centerX, centerY);
                                    if (idx == -1) {
                                        if (GameState.dragTarget == -1) {
                                            // With no cell hit and no drag target, a point inside
                                            // the four-corner slider area (built by updateLayout)
                                            // becomes a new move target, with selX and selY reset
                                            // to -1 first.
                                            if (GameUtils.isPointInPolygon(centerX, centerY, GameState.sliderX, GameState.sliderY)) {
                                                GameState.selX = -1;
                                                GameState.selY = -1;
                                                setTarget(centerX, centerY);
                                            }
                                        }
                                    } else {
                                        boolean valid = true;
                                        int sl = GameLogic2.findSlotById(idx);
                                        if (sl != -1) {
                                            int pos = GameState.slots[(sl * 11) + 10];
                                            // A slot whose level is 0 or less is refused. Slot 1
                                            // is let through when slot 2's level (its field 10 at
                                            // slots[32]) is also 0 or less, and the cell id then
                                            // becomes 0.
                                            if (GameState.levels[pos] <= 0) {
                                                valid = false;
                                                if (sl == 1) {
                                                    pos = GameState.slots[32];
                                                    if (GameState.levels[pos] <= 0) {
                                                        idx = 0;
                                                        valid = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (valid) {
                                            GameUtils.handleCellSelect(idx);
                                        } else if (GameState.dragTarget == -1) {
                                            if (GameUtils.isPointInPolygon(centerX, centerY, GameState.sliderX, GameState.sliderY)) {
                                                GameState.selX = -1;
                                                GameState.selY = -1;
                                                setTarget(centerX, centerY);
                                            }
                                        }
                                    }
                                }
                            } else if (GameState.mode == 0 && GameState.dialogId == -1) {
                                // In mode 0 cell 17 opens a dialog built from levels[13] and 4.
                                // Other cells are matched against the occupant of slots 0 to 13,
                                // skipping slot 10.
                                int idx = GameUtils.findHitSlot(centerX, centerY);
                                if (idx == 17) {
                                    GameState.selectedEntry = idx;
                                    GameLogic2.setPacked(EntityManager.getSlotPacked(idx));
                                    GameScreen.showLevelUpDialog(-1, GameState.levels[13], 4);
                                } else {
                                    for (int i = 0; i < 14; i++) {
                                        if (idx == GameState.slots[(i * 11) + 1] && i != 10) {
                                            // Slot 2 is skipped when its level and slot 1's level
                                            // (field 10 at slots[21]) are both 0.
                                            if (i == 2) {
                                                int pos = GameState.slots[(i * 11) + 10];
                                                if (GameState.levels[pos] == 0) {
                                                    pos = GameState.slots[21];
                                                    if (GameState.levels[pos] == 0) {
                                                        continue;
                                                    }
                                                }
                                            }
                                            GameState.selectedEntry = idx;
                                            GameLogic2.setPacked(EntityManager.getSlotPacked(idx));
                                            // Entries 14, 15 and 16 fold into one: a level above 1
                                            // selects 14, otherwise 15.
                                            if (GameState.selectedEntry == 15
                                                    || GameState.selectedEntry == 16
                                                    || GameState.selectedEntry == 14) {
                                                int pos = GameState.slots[(i * 11) + 10];
                                                if (GameState.levels[pos] > 1) {
                                                    GameState.selectedEntry = 14;
                                                    GameLogic2.setPacked(EntityManager.getSlotPacked(14));
                                                } else {
                                                    GameState.selectedEntry = 15;
                                                    GameLogic2.setPacked(EntityManager.getSlotPacked(15));
                                                }
                                            }
                                            // The first matching slot opens its level-up dialog
                                            // with its level and item count, and the search stops.
                                            int pos = GameState.slots[(i * 11) + 10];
                                            if (GameState.levels[pos] > 0) {
                                                GameScreen.showLevelUpDialog(i,
                                                        GameState.levels[pos],
                                                        GameLogic.getItemCount(GameState.slots[i * 11]));
                                            } else {
                                                GameScreen.showLevelUpDialog(i,
                                                        GameState.levels[pos],
                                                        GameLogic.getItemCount(GameState.slots[i * 11]));
                                            }
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return;
                }
            default:
                return;
        }
    }

    public static void drawScreen(int screenId) {
        // Screen 1 gets a gradient background; every other id gets a black fill over the whole 176
        // by 220 screen first.
        if (screenId == 1) {
            GameLogic2.drawGradient(0x9EFF, 0xFFFFFF);
        } else {
            GameState.graphics.setColor(0);
            GameState.graphics.fillRect(0, 0, 176, 220);
        }
        switch (screenId) {
            case 1:
                GameScreen.drawStatusPanel();
                break;
            case 2:
                GameState.graphics.setColor(0x654321);
                // 88 - (155 >> 1) = 11 is the left edge of the 155 px play area. The area below
                // panelY is filled with 0x654321 and the area above with 0xADD8E6.
                GameState.graphics.fillRect(88 - (GameUtils.min(155, 176) >> 1),
                        GameState.panelY, GameUtils.min(155, 176), GameUtils.min(155, 220));
                GameState.graphics.setColor(0xADD8E6);
                GameState.graphics.fillRect(88 - (GameUtils.min(155, 176) >> 1), 0,
                        GameUtils.min(155, 176), GameState.panelY);
                // The four tiled strips frame a 155 by 155 area at (11, 33): 11 + 155 + 10 = 176
                // across and 33 + 155 + 32 = 220 down.
                GameUtils.drawTiled(4, 0, 0, 11, 220);
                GameUtils.drawTiled(4, 176 - 10, 0, 10, 220);
                GameUtils.drawTiled(4, 11, 0, 155, 33);
                GameUtils.drawTiled(4, 11, 220 - 32, 155, 32);
                // Transformed tiles 0 to 3 line the left, top, right and bottom inner edges, then
                // sprite 2 is drawn at the four inner corners.
                GameUtils.drawTiledTransformed(3, -39, 33, 50, 155, 0);
                GameUtils.drawTiledTransformed(3, 11, -17, 155, 50, 1);
                GameUtils.drawTiledTransformed(3, 176 - 10, 33, 50, 155, 2);
                GameUtils.drawTiledTransformed(3, 11, 220 - 32, 155, 50, 3);
                drawRotatedTile(0x2, 13, 220 - 34, Graphics.TOP | Graphics.RIGHT, 0);
                drawRotatedTile(0x2, 13, 35, Graphics.BOTTOM | Graphics.RIGHT, 1);
                drawRotatedTile(0x2, 176 - 12, 35, Graphics.BOTTOM | Graphics.LEFT, 2);
                drawRotatedTile(0x2, 176 - 12, 220 - 34, Graphics.TOP | Graphics.LEFT, 3);
                // A one-pixel line just left of the play area runs 47 px down from panelY.
                GameState.graphics.setColor(0x622E14);
                GameState.graphics.drawLine(88 - (GameUtils.min(155, 176) >> 1) - 1,
                        GameState.panelY, 88 - (GameUtils.min(155, 176) >> 1) - 1,
                        GameState.panelY + 2 + 45);
                // Mode 0 draws the panel layer by layer, and later calls paint over earlier ones,
                // so the order sets what is on top.
                if (GameState.mode == 0) {
                    GameLogic.drawSlot(0, false, true);
                    GameLogic.drawSlot(3, false, true);
                    GameLogic.drawSlot(4, false, true);
                    GameUtils.drawProgressBar(88 - (GameUtils.min(155, 176) >> 1),
                            GameState.panelY, 89);
                    GameState.graphics.setColor(0xCC8534);
                    GameState.graphics.fillRect(88 - (GameUtils.min(155, 176) >> 1),
                            GameState.panelY + 1, 27, 47);
                    GameState.graphics.setColor(0x622E14);
                    GameState.graphics.drawLine(88 - (GameUtils.min(155, 176) >> 1) + 27,
                            GameState.panelY + 11 + 1, 88 - (GameUtils.min(155, 176) >> 1) + 27,
                            GameState.panelY + 2 + 45);
                    GameScreen.drawMenuItem(3, (byte) 0, 0, 0, 0, 0,
                            88 - (GameUtils.min(155, 176) >> 1) + 65, GameState.panelY + 22 - 7, false);
                    GameLogic.drawSlot(7, false, true);
                    GameLogic.drawSlot(6, false, true);
                    GameLogic.drawSlot(5, false, true);
                    drawSelection();
                    GameUtils.drawProgressBar(88 - (GameUtils.min(155, 176) >> 1), GameState.panelY + 47, GameUtils.min(155, 176));
                    GameLogic.drawSlot(13, false, true);
                    // The menu item is drawn with its disabled argument true whenever no drag is
                    // under way.
                    boolean disabled = GameState.dragFrom == -1;
                    GameScreen.drawMenuItem(10, GameState.levels[12], 0, 0, 0, 0,
                            GameUtils.getSlotValue(14, 0), GameUtils.getSlotValue(14, 1), disabled);
                    GameLogic.drawSlot(1, false, true);
                    GameLogic.drawSlot(10, false, true);
                    GameLogic.drawSlot(9, false, true);
                    GameLogic.drawSlot(8, false, true);
                    // The dragged slot's occupant is drawn again with its highlight argument set,
                    // after the other slots, so it is on top.
                    if (GameState.dragFrom >= 0) {
                        GameLogic.drawSlot(GameState.slots[(GameState.dragFrom * 11) + 1], true, true);
                    }
                    int dragged = GameState.dragFrom;
                    int cnt = 14;
                    // Marker tiles 41 to 44 cycle every 64 frame counts. Example: frameCounter 200
                    // gives 200 >> 6 = 3, so tile 44.
                    int step = (GameState.frameCounter >> 6) % 4;
                    int tile = 41 + step;
                    for (int i = 0; i < cnt; i++) {
                        // Each slot with a positive level, except the dragged one, gets a marker
                        // at its rectangle centre, shifted a quarter of its size by type. Example:
                        // x 40, width 16, type 1 gives 48 - 4 = 44.
                        int pos = GameState.slots[(i * 11) + 10];
                        if (GameState.levels[pos] > 0) {
                            int slot = GameState.slots[(i * 11) + 1];
                            int type = GameState.slots[i * 11];
                            if (slot != dragged) {
                                short posX = GameUtils.getSlotValue(slot, 0);
                                short posY = GameUtils.getSlotValue(slot, 1);
                                short szX = GameUtils.getSlotValue(slot, 2);
                                short szY = GameUtils.getSlotValue(slot, 3);
                                int drawX = posX + (szX >> 1);
                                int drawY = posY + (szY >> 1);
                                switch (type) {
                                    case 1:
                                        drawX -= szX >> 2;
                                        drawY -= szY >> 2;
                                        break;
                                    case 2:
                                    case 5:
                                    case 6:
                                        drawX -= szX >> 2;
                                        drawY += szY >> 2;
                                        break;
                                    case 4:
                                        drawY -= szY >> 2;
                                        break;
                                    case 9:
                                        drawY += szY >> 2;
                                        break;
                                }
                                drawRotatedTile(tile, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER, 0);
                            }
                        }
                    }
                    // The same marker follows the cursor position.
                    drawRotatedTile(tile, GameLogic.toSignedShort(GameState.cursorPos >> 16),
                            GameLogic.toSignedShort(GameState.cursorPos & 65535), Graphics.HCENTER | Graphics.VCENTER, 0);
                    GameUtils.drawFrame(0, 0, 176, 220, 0x44, 0x45, 0xFFFFFFFF);
                    // The coin count is taken as 0 when negative and put into strings[80]. The box
                    // is the text width plus 5, at least 20, centred on x 88 and ending at y 219.
                    int coin = GameLogic.getStoredInt(0) < 0 ? 0 : GameLogic.getStoredInt(0);
                    String coinStr = GameScreen.replacePlaceholder(
                            GameState.strings[80], coin + "", 1);
                    int bx = EntityManager.getTextWidth(0, coinStr);
                    bx += 5;
                    if (bx < 20) bx = 20;
                    int by = 219 - (GameScreen.getHeightById(0) + 13);
                    GameUtils.drawFrame(88 - (bx >> 1), by, bx, GameScreen.getHeightById(0) + 13,
                            13, 14, 15);
                    // textAlign is set only around this call and put back to 0, which the other
                    // drawing code here leaves in place.
                    GameState.textAlign = 5;
                    GameUtils.drawColoredText(0, coinStr, 88,
                            219 - (GameScreen.getHeightById(0) + 13 >> 1) + (GameScreen.getHeightById(0) >> 1), Graphics.BOTTOM | Graphics.HCENTER);
                    GameState.textAlign = 0;
                    if (GameState.selectedEntry != -1) {
                        EntityManager.resetEntities();
                    }
                    // The hover text is laid out twice: the first call returns the wrapped height
                    // h, and the second draws it centred at 110 - h / 2 in a 132 px column.
                    if (GameState.hoverFlag) {
                        int h = GameUtils.drawWrappedCentered(1, GameState.strings[81], 22,
                                110 - (GameScreen.getHeightById(0) >> 1), 132, 0, true, false);
                        GameState.textAlign = 6;
                        GameUtils.drawWrapped(1, GameState.strings[81], 22,
                                110 - (h >> 1), 132, 0, true);
                        GameState.textAlign = 0;
                    }
                    GameLogic.drawHighlights();
                } else if (GameState.mode == 1 || GameState.mode == 2 || GameState.mode == 3) {
                    GameLogic.drawHud();
                }
                InputHandler.render();
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                GameScreen.drawLevelList();
                break;
            case 15:
                GameLogic2.drawGradient(0x9EFF, 0xFFFFFF);
                // The frame is enlarged by one header line of font 1024 plus 13 px above the view,
                // for the title.
                int lineH = GameScreen.getHeightById(1024) + 13;
                GameUtils.drawFrame(GameState.viewX - 5, GameState.viewY - lineH,
                        GameState.viewWidth + 10, GameState.viewHeight + lineH + 6,
                        0x0D, 0x0E, 15);
                GameState.textAlign = 4;
                // In drawText's packing, 1024 + 1 is font id 1 with bit 1024 set.
                GameUtils.drawColoredText(1024 + 1, GameState.strings[54],
                        88, GameState.viewY - (lineH - 6), Graphics.TOP | Graphics.HCENTER);
                GameState.textAlign = 0;
                GameLogic.drawScrollList(GameState.listId, GameState.listX,
                        GameState.listY, GameState.scrollPos >> 10);
                // The first scroll button is enabled above scrollPos 0, the second below the final
                // line offset scaled by 1024.
                EntityManager.drawScrollArrows(GameState.scrollPos > 0,
                        GameState.lineCount > 0
                        && GameState.scrollPos < (GameState.lineOffsets[GameState.lineCount - 1] << 10));
                break;
        }
        // The text panel is overlaid on screen 2 while the text box is open (focus -1) and input
        // is not locked. With scrolling, the panel grows 14 px above and 28 px in total for the
        // arrows.
        if (GameState.lockDepth == 0 && GameState.screenId == 2 && GameState.focus == -1) {
            int px = GameState.viewX;
            int py = GameState.viewY;
            int fillW = GameState.viewWidth;
            int fillH = GameState.viewHeight + 5;
            if (GameLogic.canScroll()) {
                py -= 14;
                fillH += 28;
            }
            drawPanel(px, py, fillW, fillH);
            GameState.graphics.setColor(0xFFFFFF);
            GameState.textColor = 0xE0F97F;
            GameLogic.drawScrollList(GameState.listId, GameState.listX,
                    GameState.listY, GameState.scrollPos >> 10);
            EntityManager.drawScrollArrows(GameState.scrollPos > 0,
                    GameState.lineCount > 0
                    && GameState.scrollPos < (GameState.lineOffsets[GameState.lineCount - 1] << 10));
        }
        // The detail panel draws the same text box, plus a marker above it whose height follows a
        // progress bit field.
        if (GameState.panelDetail) {
            int px = GameState.viewX;
            int py = GameState.viewY;
            int fillW = GameState.viewWidth;
            int fillH = GameState.viewHeight + 5;
            if (GameLogic.canScroll()) {
                py -= 14;
                fillH += 28;
            }
            drawPanel(px, py, fillW, fillH);
            GameState.graphics.setColor(0xFFFFFF);
            GameState.textColor = 0xE0F97F;
            GameLogic.drawScrollList(GameState.listId, GameState.listX,
                    GameState.listY, GameState.scrollPos >> 10);
            EntityManager.drawScrollArrows(GameState.scrollPos > 0,
                    GameState.lineCount > 0
                    && GameState.scrollPos < (GameState.lineOffsets[GameState.lineCount - 1] << 10));
            int offY = 0;
            if (GameState.barValue != 0) {
                // frac is current over max in 16.16 fixed point; computeRatio maps it, and offY
                // takes 25 px scaled by the result. Example: a ratio of 32768 gives 25 - 12 = 13.
                long frac = ((((GameState.barValue >> 12) & 0xFFF) << 16) / (GameState.barValue & 0xFFF));
                int ratio = GameLogic.computeRatio((int) frac);
                offY = 25 - (ratio * 25 >> 16);
            }
            // The marker shows only while barVisible is set and input is unlocked.
            if (GameState.barVisible) {
                if (GameState.inputLocked == 0) {
                    drawRotatedTile(0x2E, px, py - offY, Graphics.HCENTER | Graphics.VCENTER, 0);
                }
            }
        }
    }

    public static void leaveScreen(int screen) {
        // Each screen has its own teardown, and endScreen follows for every id, including ids
        // without a case.
        switch (screen) {
            case 1:
                restoreSelection();
                break;
            case 2:
                GameScreen.drawMenuState();
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                GameUtils.showStartMenu();
                break;
            case 15:
                InputHandler.resetList();
                break;
        }
        EntityManager.endScreen();
    }

    public static int popQueue(int slot) {
        int base = slot * 11;
        // The queue is fields 3 to 7. The front is read, the next four shift forward, and field 7
        // keeps its old value. The length in field 2 drops by one but never below 1. Example:
        // queue 4, 8 with length 2 returns 4 and leaves 8 at the front with length 1.
        int front = GameState.slots[base + 3];
        for (int k = 0; k < 4; k++) {
            GameState.slots[base + 3 + k] = GameState.slots[base + 3 + k + 1];
        }
        GameState.slots[base + 2]--;
        if (GameState.slots[base + 2] < 1) {
            GameState.slots[base + 2] = 1;
        }
        return front;
    }

    private static boolean isLastStage() {
        // stages[3] is the number of stage records, so this is true once every stage has been
        // spawned.
        if (GameState.stageIndex == GameState.stages[3]) {
            return true;
        }
        return false;
    }

    public static int readInt(int offset) {
        int v = 0;
        for (int i = 0; i < 4; i++) {
            // Big-endian: bytes 00 00 01 02 give 258. offset + 3 must lie inside saveData.
            v |= (GameState.saveData[offset + i] & 255) << 8 * (3 - i);
        }
        return v;
    }

    public static int buildEncodedId(int base, int delta) {
        // Bits 24 to 27 give the length, and the low bits hold 3-bit groups. Only odd lengths are
        // extended. Example: length 1 (0x01000005) with delta 3 adds 2 << 3, giving 0x01000015,
        // and the added 1 << 24 makes the length 2 (0x02000015). Even lengths return -1.
        int len = (base >> 24) & 15;
        if (len % 2 == 1) {
            int v = base + ((delta - 1) << len * 3);
            return v + 16777216;
        }
        return -1;
    }

    public static int mergeIds(int a, int b) {
        // Only an item a can take b's groups, and the combined length may not exceed 6 groups of 3
        // bits.
        if (EntityManager.isItem(a)) {
            int la = (a >> 24) & 15;
            int lb = (b >> 24) & 15;
            if (la + lb > 6) {
                return -1;
            }
            // b's groups go above a's. b's bits 21 to 23 and bit 20 are then added onto the
            // result, and b's length is added to a's. The shift binds after + and -, so pos + 1 -
            // 1 << 21 is pos << 21. Example: a 0x02000011 and b 0x01000003 give 0x020000D1, then
            // 0x030000D1.
            int v = a + ((b & ((1 << lb * 3) - 1)) << la * 3);
            int pos = (b >> 21) & 7;
            v += pos + 1 - 1 << 21;
            if ((b >> 20 & 1) != 0) {
                v += 0x100000;
            }
            v += lb << 24;
            return v;
        } else {
            return -1;
        }
    }

    public static void drawItemSlots(int packed, int x, int y) {
        drawItemSlotsScaled(packed, x, y, 100);
    }

    public static void drawItemSlotsScaled(int packed, int x, int y, int scale) {
        // Up to six layers stack upward from (x, y). Odd layers pick a tile from 318, 358 or 398
        // using that layer's 1-based field. Even layers pick a block of 8 from 326, 366 or 406
        // using their own field, and a column from the odd layer below. Example: fields 3 and 2
        // give tiles 320 and 334 + 2 = 336.
        int layers = (packed >> 24) & 15;
        if (layers >= 1) {
            int base0 = 318;
            int tile0 = base0 + EntityManager.getSlotField(packed, 1) - 1;
            drawRotatedTile(tile0, x, y, Graphics.BOTTOM | Graphics.HCENTER, 0);
            if (layers >= 2) {
                int base1 = 326;
                base1 += 8 * (EntityManager.getSlotField(packed, 2) - 1);
                int tile1 = base1 + (tile0 - base0);
                drawRotatedTile(tile1, x, y - 1, Graphics.BOTTOM | Graphics.HCENTER, 0);
                if (layers >= 3) {
                    int base2 = 358;
                    tile0 = base2 + EntityManager.getSlotField(packed, 3) - 1;
                    drawRotatedTile(tile0, x, y - 4, Graphics.BOTTOM | Graphics.HCENTER, 0);
                    if (layers >= 4) {
                        int base3 = 366;
                        base3 += 8 * (EntityManager.getSlotField(packed, 4) - 1);
                        int tile3 = base3 + (tile0 - base2);
                        drawRotatedTile(tile3, x, y - 5, Graphics.BOTTOM | Graphics.HCENTER, 0);
                        if (layers >= 5) {
                            int base4 = 398;
                            tile0 = base4 + EntityManager.getSlotField(packed, 5) - 1;
                            drawRotatedTile(tile0, x, y - 7, Graphics.BOTTOM | Graphics.HCENTER, 0);
                            if (layers >= 6) {
                                int base5 = 406;
                                base5 += 8 * (EntityManager.getSlotField(packed, 6) - 1);
                                int tile5 = base5 + (tile0 - base4);
                                drawRotatedTile(tile5, x, y - 9, Graphics.BOTTOM | Graphics.HCENTER, 0);
                                // When bit 20 is set, an extra tile 272 plus bits 21 to 23 is
                                // drawn on top. This happens only for 2, 4 or 6 or more layers, at
                                // y - 4, y - 7 or y - 10.
                                if ((packed >> 20 & 1) != 0) {
                                    int extraTile = 272;
                                    extraTile = extraTile + ((packed >> 21) & 7) + 1 - 1;
                                    drawRotatedTile(extraTile, x, y - 10, Graphics.BOTTOM | Graphics.HCENTER, 0);
                                }
                            }
                        } else if ((packed >> 20 & 1) != 0) {
                            int extraTile = 272;
                            extraTile = extraTile + ((packed >> 21) & 7) + 1 - 1;
                            drawRotatedTile(extraTile, x, y - 7, Graphics.BOTTOM | Graphics.HCENTER, 0);
                        }
                    }
                } else if ((packed >> 20 & 1) != 0) {
                    int extraTile = 272;
                    extraTile = extraTile + ((packed >> 21) & 7) + 1 - 1;
                    drawRotatedTile(extraTile, x, y - 4, Graphics.BOTTOM | Graphics.HCENTER, 0);
                }
            }
        }
    }

    public static void drawIcon(int packed, int x, int y) {
        // Only a top nibble of 3 is drawn. The shift keeps the sign, so negative words give a
        // negative nibble and are skipped.
        if ((packed >> 28) != 3) {
            return;
        }
        int tile;
        // The low two bits pick tiles 315, 316 or 317 for 1 to 3, and 0 falls back to 315.
        if ((packed & 3) == 1) {
            tile = 315;
        } else if ((packed & 3) == 2) {
            tile = 316;
        } else if ((packed & 3) == 3) {
            tile = 317;
        } else {
            tile = 315;
        }
        drawRotatedTile(tile, x, y, Graphics.BOTTOM | Graphics.HCENTER, 0);
    }

    public static void setFlagEnabled(int flag, boolean on) {
        // Turning on acquires resource 8 from GameScreen and turning off releases it; the flag
        // number is passed through.
        if (on) {
            GameScreen.acquireResource(8);
        } else {
            GameScreen.releaseResource(8);
        }
    }

    public static int sumStats(int type, int count) {
        // Type 0 sums to 0. Any count other than 5 becomes 3. Rows are 8 wide, starting with type
        // 1. Example: type 2 with count 4 sums statTable[8] to statTable[10].
        if (type == 0) {
            return 0;
        }
        if (count != 5) {
            count = 3;
        }
        int i, sum;
        for (i = 0, sum = 0; i < count; i++) {
            sum += GameState.statTable[8 * (type - 1) + i];
        }
        return sum;
    }

    /**
     * First frame of animation anim within class type, counted from the class base: the frames
     * of the class's earlier animations come first, each as many as getLevelValue gives.
     */
    public static int getFrameBase(int type, int anim) {
        int base = 0;
        for (int i = 0; i < anim; i++) {
            base += GameLogic2.getLevelValue(type, i);
        }
        return base;
    }

    private static int spawnEntity(int itemId, int scriptId, int a, int b) {
        int free = -1;
        // The first hidden node among 0 to 2 takes the new entry. With none free, -1 goes back and
        // updateGame retries on a later tick.
        for (int i = 0; i < 3; i++) {
            if (GameLogic2.isNodeHidden(i)) {
                free = i;
                break;
            }
        }
        if (free == -1) return -1;
        int scriptType = (scriptId != 0) ? 1 : 0;
        // The id word gets 1 in bits 25 and up, the script flag in bits 20 to 24 and a 6-bit
        // serial from spawnCounter in bits 14 to 19. updateGame reads the type from bits 25 to 29,
        // the state from bits 6 to 13 and the serial from bits 14 to 19, so a new entry starts in
        // state 0.
        int script = 0 | (1 << 25);
        script |= (scriptType & 0x1F) << 20;
        script |= (GameState.spawnCounter++ & 0x3F) << 14;
        int total = 1;
        int rand = GameLogic2.lookupTable(total, 8);
        // A table value above 1000 is a packed range, low end in the high half, and a value is
        // drawn from it. Example: 0x000A0014 gives 10 plus nextRandom() % 11.
        if (rand > 1000) {
            int lo = GameLogic.toSignedShort(rand >> 16);
            int hi = GameLogic.toSignedShort(rand & 0xffff);
            int span = hi - lo;
            if (span == 0) rand = lo;
            else rand = lo + (GameLogic2.nextRandom() % (span + 1));
        }
        // The coordinates come from table entries 0 and 1. Example: entries 50 and 3 give holdRaw
        // 500, a first coordinate of 60 * 500 / 100 = 300 and a second of 500.
        int holdRaw = GameLogic2.lookupTable(total, 0) * 10;
        initRecord(free, script, rand,
                (20 * GameLogic2.lookupTable(total, 1)) * holdRaw / 100,
                GameLogic2.lookupTable(total, 0) * 10,
                GameLogic2.lookupTable(total, 2), 2000, a, b, 0, 0);
        return free;
    }

    public static void setCappedValue(int id, int pct) {
        // Adds pct percent of the field-3 maximum to field 2, capped at the maximum, without band
        // rounding.
        setScaledValue(id, pct, false);
    }

    public static void setScaledValue(int id, int pct, boolean roundToBand) {
        int cur = GameLogic2.getFieldValue(id, 2);
        int max = GameLogic2.getFieldValue(id, 3);
        // The raw value is the current field-2 value plus pct percent of the field-3 maximum,
        // capped at that maximum.
        int raw = cur + ((max * pct) / 100);
        if (raw > max) {
            raw = max;
        }
        // A value that is not exactly on a 20% band is raised to just under the next band.
        // Example: 30 of 200 plus 10% is 50, which is 25%. That rounds up to the 40% band, and the
        // value becomes 39 * 200 / 100 = 78.
        if (roundToBand) {
            int rawPct = (raw * 100) / max;
            int floor = (rawPct / 20) * 20;
            if (rawPct > floor) {
                floor += 20;
                raw = ((floor - 1) * max) / 100;
                if (raw > max) {
                    raw = max;
                }
            }
        }
        setEntryValue(id, 2, raw);
    }

    public static void refreshCursor() {
        int slotId = 0;
        if (GameState.stackActive && GameState.stackTop >= 0) {
            slotId = GameState.stack[GameState.stackTop];
        }
        // When the record for the current menu is blocked, repaint mode 0 is set.
        if (TileRenderer.isBlocked()) {
            InputHandler.setRepaintMode(0);
        }
    }

    public static void resetDisplay() {
        // Link nodes exist only while linking; they are destroyed and their ids set to -1.
        if (GameState.linking) {
            GameLogic.destroyIfActive(GameState.linkA);
            GameLogic.destroyIfActive(GameState.linkB);
            GameState.linkA = -1;
            GameState.linkB = -1;
        }
        // Soft keys are reset only when no layout is active, and both slot pairs are cleared after
        // that.
        if (GameState.activeLayout == null) {
            GameScreen.resetSoftKeys();
        }
        GameLogic2.clearSlotPair(true);
        GameLogic2.clearSlotPair(false);
    }

    public static void drawHudIcons() {
        if (!EntityManager.isSlotEmpty(0)) {
            int v = 0;
            // Bit 4 of dialog value 4 wins over bit 2, giving style 5 or 2, and otherwise style 0.
            // Each icon is 16 by 16 at its packed HUD position.
            if ((GameLogic.getDialogValue(0, 4) & 4) != 0) {
                v = 5;
            } else if ((GameLogic.getDialogValue(0, 4) & 2) != 0) {
                v = 2;
            }
            int px = GameLogic.toSignedShort(GameState.hudPosA >> 16);
            int py = GameLogic.toSignedShort(GameState.hudPosA & 65535);
            GameScreen.drawSlot(0, px, py, 16, 16, v);
        }
        if (!EntityManager.isSlotEmpty(1)) {
            int v = 0;
            if ((GameLogic.getDialogValue(1, 4) & 4) != 0) {
                v = 5;
            } else if ((GameLogic.getDialogValue(1, 4) & 2) != 0) {
                v = 2;
            }
            int px = GameLogic.toSignedShort(GameState.hudPosB >> 16);
            int py = GameLogic.toSignedShort(GameState.hudPosB & 65535);
            GameScreen.drawSlot(1, px, py, 16, 16, v);
        }
    }

    public static void drawBox(int x, int y, int w, int h) {
        int bx = GameState.viewX;
        int by = GameState.viewY;
        int bw = GameState.viewWidth;
        int bh = GameState.viewHeight;
        // With scrolling, the frame grows 15 px on each side for the arrows. The colour is left
        // black afterwards.
        if (GameLogic.canScroll()) {
            bx -= 15;
            bw += 30;
        }
        GameUtils.drawFrame(bx, by, bw, bh, 0x0D, 0x0E, 15);
        GameState.textColor = 0xFFFFFF;
        GameLogic.drawScrollList(GameState.listId, GameState.listX,
                GameState.listY, GameState.scrollPos >> 10);
        EntityManager.drawScrollArrows(GameState.scrollPos > 0,
                GameState.lineCount > 0
                && GameState.scrollPos < (GameState.lineOffsets[GameState.lineCount - 1] << 10));
        GameState.graphics.setColor(0);
    }

    public static void updateScroll() {
        GameScreen.drawBars();
        // The offset sits 5 below scrollBase, never under 0.
        GameState.scrollOffset = GameState.scrollBase - 5;
        if (GameState.scrollOffset < 0) {
            GameState.scrollOffset = 0;
        }
    }

    /**
     * Moves the text scroll by delta at once: a scroll of delta over no time, already applied.
     */
    public static void scrollBy(int delta) {
        GameLogic.startScroll(delta, 0);
        // scrollPos is in 1024ths of a line offset and is not clamped here; clampScrollPos does
        // that.
        GameState.scrollPos += delta;
    }

    public static void recenterView() {
        GameState.shakeX = 0;
        GameState.shakeY = 0;
        GameLogic2.setRect(0, 88, 110, 24, 20);
        // The delta moves centerPos to (88, 110). posA and posB shift by it, and each half is
        // re-masked to 16 bits. The shift binds after +, so the sum is shifted, not dx alone.
        // Example: centre (100, 110) and posA (50, 60) give dx -12 and posA (38, 60).
        int dx = 88 - GameLogic.toSignedShort(GameState.centerPos >> 16);
        int dy = 110 - GameLogic.toSignedShort(GameState.centerPos & 65535);
        GameState.posA = ((GameLogic.toSignedShort(GameState.posA >> 16) + dx << 16) & 0xFFFF0000)
                | ((GameLogic.toSignedShort(GameState.posA & 65535) + dy) & 0xFFFF);
        GameState.posB = ((GameLogic.toSignedShort(GameState.posB >> 16) + dx << 16) & 0xFFFF0000)
                | ((GameLogic.toSignedShort(GameState.posB & 65535) + dy) & 0xFFFF);
        GameState.centerPos = 5767278;
    }

    public static void restoreSelection() {
        // The world is rebuilt and the display reset before the dialog shows, so the dialog sits
        // over a fresh layout.
        GameLogic2.initWorld();
        resetDisplay();
        GameScreen.showDialog(false, 0x1, 0x2F);
        // A confirmed pick makes selectedUnit current. Otherwise the choice is dropped and the
        // cursor goes to 0.
        if (GameState.selectedUnit != -1 && GameState.confirmPending) {
            GameState.restoreId = GameState.selectedUnit;
            // Only units 0 to 3 read a new restoreValue from saveData[8 + unit]; higher units
            // reuse the previous one.
            if (GameState.selectedUnit <= 3) {
                GameState.restoreValue = GameState.saveData[8 + GameState.selectedUnit];
            }
            EntityManager.setCurrent(GameState.restoreId, GameState.restoreValue);
        } else {
            GameState.choiceActive = false;
            GameScreen.setCursor(0, true);
        }
    }

    public static void updateLayout() {
        // The cursor's horizontal place is kept as a percent of the old slider width, and its
        // vertical place as an offset from the old top, so it can be mapped onto the rebuilt
        // slider below.
        int oldW = GameState.sliderX[2] - GameState.sliderX[1];
        int oldPct = 0;
        if (oldW > 0) {
            oldPct = ((GameLogic.toSignedShort(GameState.cursorPos >> 16) - GameState.sliderX[0]) * 100) / oldW;
        }
        int oldDY = GameLogic.toSignedShort(GameState.cursorPos & 65535) - GameState.sliderY[0];
        // The slider is a four-corner area between x 43 (11 + 27 + 5) and x 161 (11 + 155 - 5),
        // and between panelY + 27 and panelY + 47. Its corners run top-left, bottom-left,
        // bottom-right, top-right.
        GameState.sliderX[0] = 88 - (GameUtils.min(155, 176) >> 1) + 27 + 5;
        GameState.sliderY[0] = GameState.panelY + 22 + 5;
        GameState.sliderX[1] = 88 - (GameUtils.min(155, 176) >> 1) + 27 + 5;
        GameState.sliderY[1] = GameState.panelY + 47;
        GameState.sliderX[2] = 88 - (GameUtils.min(155, 176) >> 1) + GameUtils.min(155, 176) - 5;
        GameState.sliderY[2] = GameState.panelY + 47;
        GameState.sliderX[3] = 88 - (GameUtils.min(155, 176) >> 1) + GameUtils.min(155, 176) - 5;
        GameState.sliderY[3] = GameState.panelY + 22 + 5;
        // A dirty layout drops both cached tables so they are read again below.
        if (GameState.layoutDirty) {
            if (GameState.sliderTableA != null) {
                GameState.sliderTableA = null;
            }
            if (GameState.directionOffsets != null) {
                GameState.directionOffsets = null;
            }
        }
        if (GameState.sliderTableA == null) {
            GameState.sliderTableA = InputHandler.readInts(1, 353, 144, null);
            for (int i = 0; i < GameState.sliderTableA.length; i++) {
                // Shifting left 8 then right 10 keeps the low 24 bits with their sign and divides
                // by 4. Example: 400 becomes 100.
                GameState.sliderTableA[i] = GameState.sliderTableA[i] << 8 >> 10;
            }
        }
        if (GameState.directionOffsets == null) {
            GameState.directionOffsets = InputHandler.readInts(1, 497, 64, null);
            for (int i = 0; i < GameState.directionOffsets.length; i++) {
                GameState.directionOffsets[i] = GameState.directionOffsets[i] << 8 >> 10;
            }
        }
        int dx = 88 - GameLogic.toSignedShort(GameState.centerPos >> 16);
        int dy = 110 - GameLogic.toSignedShort(GameState.centerPos & 65535);
        int px = GameLogic.toSignedShort(GameState.cursorPos >> 16);
        int py = GameLogic.toSignedShort(GameState.cursorPos & 65535);
        // With an old width, the cursor keeps its percent and offset. Example: 50% on the new 118
        // px width puts x at 43 + 59 = 102. Without one, it shifts by the recentring delta, and
        // both move points take that delta too.
        if (oldW > 0) {
            int nx = GameState.sliderX[1] + (oldPct * (GameState.sliderX[2] - GameState.sliderX[1])) / 100;
            int ny = GameState.sliderY[0] + oldDY;
            GameState.cursorPos = ((nx << 16) & 0xFFFF0000) | (ny & 0xFFFF);
        } else {
            GameState.cursorPos = ((px + dx << 16) & 0xFFFF0000) | ((py + dy) & 0xFFFF);
        }
        GameState.moveTarget = ((GameLogic.toSignedShort(GameState.moveTarget >> 16) + dx << 16) & 0xFFFF0000)
                | ((GameLogic.toSignedShort(GameState.moveTarget & 65535) + dy) & 0xFFFF);
        GameState.moveStart = ((GameLogic.toSignedShort(GameState.moveStart >> 16) + dx << 16) & 0xFFFF0000)
                | ((GameLogic.toSignedShort(GameState.moveStart & 65535) + dy) & 0xFFFF);
        // choiceCenterX and choiceCenterY (menu centre) move by the same recentring delta; centerPos is then reset to the
        // packed centre.
        GameState.choiceCenterX += dx;
        GameState.choiceCenterY += dy;
        GameState.centerPos = 5767278;
    }

    public static void drawSelection() {
        if (GameState.mode == 0) {
            // In mode 0 sprite 89 marks the cursor itself.
            drawRotatedTile(89, GameLogic.toSignedShort(GameState.cursorPos >> 16),
                    GameLogic.toSignedShort(GameState.cursorPos & 65535), Graphics.HCENTER | Graphics.VCENTER, 0);
        }
        byte arrowCount = GameState.levels[13];
        // selDir 4 or 7 draws the arrows under the sprites; other directions draw them last, on
        // top.
        boolean arrowsFirst = (GameState.selDir == 4 || GameState.selDir == 7);
        int cx = GameLogic.toSignedShort(GameState.cursorPos >> 16);
        int cy = GameLogic.toSignedShort(GameState.cursorPos & 65535);
        // directionOffsets holds an x, y offset pair for each direction.
        int ox = GameState.directionOffsets[GameState.selDir * 2];
        int oy = GameState.directionOffsets[GameState.selDir * 2 + 1];
        int itemOx = ox, itemOy = oy - 2;
        if (arrowsFirst) {
            GameUtils.drawArrows(arrowCount, GameLogic.toSignedShort(GameState.cursorPos >> 16),
                    GameLogic.toSignedShort(GameState.cursorPos & 65535), 17);
        }
        // For selDir 5 or 1, sprite 0x97 and the held item are drawn before drawSprites, so the
        // other sprites go over them. Otherwise they go over the other sprites.
        boolean spritesOnTop = (GameState.selDir == 5 || GameState.selDir == 1);
        if (spritesOnTop) {
            drawRotatedTile(0x97, cx + ox, cy + oy, Graphics.BOTTOM | Graphics.HCENTER, 0);
            // The held item is drawn by its kind: an item as stacked layers, top nibble 3 as a
            // single icon, and nibble 4 through GameScreen.drawIcons.
            if (EntityManager.isItem(GameState.pendingItem)) {
                drawItemSlots(GameState.pendingItem, cx + itemOx, cy + itemOy);
            } else if (GameState.pendingItem >> 28 == 3) {
                drawIcon(GameState.pendingItem, cx + itemOx, cy + itemOy - 1);
            } else if ((GameState.pendingItem >> 28 & 15) == 4) {
                GameScreen.drawIcons(GameState.pendingItem, cx + itemOx, cy + itemOy - 1);
            }
            GameScreen.drawSprites();
        } else {
            GameScreen.drawSprites();
            drawRotatedTile(0x97, cx + ox, cy + oy, Graphics.BOTTOM | Graphics.HCENTER, 0);
            if (EntityManager.isItem(GameState.pendingItem)) {
                drawItemSlots(GameState.pendingItem, cx + itemOx, cy + itemOy);
            } else if (GameState.pendingItem >> 28 == 3) {
                drawIcon(GameState.pendingItem, cx + itemOx, cy + itemOy - 1);
            } else if ((GameState.pendingItem >> 28 & 15) == 4) {
                GameScreen.drawIcons(GameState.pendingItem, cx + itemOx, cy + itemOy - 1);
            }
        }
        if (!arrowsFirst) {
            GameUtils.drawArrows(arrowCount, GameLogic.toSignedShort(GameState.cursorPos >> 16),
                    GameLogic.toSignedShort(GameState.cursorPos & 65535), 17);
        }
    }

    /**
     * Paints the node tree from the root node 0 over what is already drawn.
     */
    public static void drawNodeTree() {
        GameScreen.drawUnitTree(GameState.nodes[GameLogic2.toNodeIndex(0)]);
    }

    public static void setTarget(int x, int y) {
        GameState.moving = true;
        // moveStart keeps the start point and moveTarget the destination; updateGame interpolates from
        // the first toward the second.
        GameState.moveStart = GameState.cursorPos;
        GameState.moveTarget = ((x << 16) & 0xFFFF0000) | (y & 0xFFFF);
        int diff = GameUtils.subtractPacked(GameState.moveTarget, GameState.moveStart);
        int dx = GameLogic.toSignedShort(diff >> 16);
        int dy = GameLogic.toSignedShort(diff & 65535);
        int adx = absValue(dx);
        int ady = absValue(dy);
        int dist = 0;
        // The longer axis decides the direction, and ties go vertical: left 1, right 3, up 2, down
        // 0. Example: from (40, 50) to (100, 70), dx 60 beats dy 20, so selDir is 3 and the
        // distance is 60.
        if (adx == 0 && ady == 0) {
            dist = 0;
        } else if (adx > ady) {
            dist = adx;
            if (dx < 0) {
                GameState.selDir = 1;
            } else {
                GameState.selDir = 3;
            }
        } else {
            dist = ady;
            if (dy < 0) {
                GameState.selDir = 2;
            } else {
                GameState.selDir = 0;
            }
        }
        int duration;
        // Duration is distance * 1000 / speed. Example: 60 px at speed 120 takes 500, and at boost
        // speed 150 it takes 400. A zero distance still gets 1, so the move ends on the next tick.
        if (dist == 0) {
            duration = 1;
        } else {
            int spd = GameState.moveSpeed;
            if (GameState.boostActive) {
                spd = 150;
            }
            duration = 1000 * dist / spd;
        }
        // Remaining time goes in the high half and total time in the low half, both starting at
        // duration. Both are read back as signed 16 bits, so duration must stay below 32768.
        GameState.moveTime = ((duration << 16) & 0xFFFF0000) | (duration & 0xFFFF);
    }

    private static void selectTarget(int id, int step) {
        // slots[1], slots[12] and slots[23] are the occupants of slots 0 to 2. Matching any of
        // them moves the cursor to a point in that occupant's rectangle, and only when levels at
        // the slot number is nonzero. Ids 3 and 4 sit 18 and 36 px lower. This branch is checked
        // before the fixed ids below.
        if (id == GameState.slots[1] || id == GameState.slots[12] || id == GameState.slots[23]) {
            int slot = GameLogic2.findSlotById(id);
            int levelIndex = 0;
            int ox = 0, oy = 0;
            switch (slot) {
                case 0: levelIndex = 0; break;
                case 1: levelIndex = 1; break;
                case 2: levelIndex = 2; break;
            }
            switch (id) {
                case 0:
                    ox -= 7;
                    oy += 6;
                    break;
                case 3:
                    ox -= 7;
                    oy += 6;
                    break;
                case 4:
                    ox -= 7;
                    oy += 6;
                    break;
            }
            if (id == 3) {
                oy += 18;
            } else if (id == 4) {
                oy += 36;
            }
            if (GameState.levels[levelIndex] != 0) {
                GameState.dragTarget = id;
                GameState.dragStep = step;
                setTarget(GameUtils.getSlotValue(id, 0) + 9 + ox, GameUtils.getSlotValue(id, 1) + 18 + oy);
            }
        } else if (id == 1 || id == 5 || id == 6 || id == 8 || id == 9) {
            int ox = 0, oy = 0;
            switch (id) {
                case 1:
                    ox = GameUtils.getSlotValue(id, 0) + 8;
                    oy = GameUtils.getSlotValue(id, 1) + 14 + 2;
                    break;
                case 5:
                    ox = GameUtils.getSlotValue(id, 0) + 8 + 25;
                    oy = GameUtils.getSlotValue(id, 1) + 14 + 2;
                    break;
                case 6:
                    ox = GameUtils.getSlotValue(id, 0) + 8 + 15;
                    oy = GameUtils.getSlotValue(id, 1) + 14 + 2;
                    break;
                case 8:
                    ox = GameUtils.getSlotValue(id, 0) + 8;
                    oy = GameUtils.getSlotValue(id, 1) + 17 + 2;
                    break;
                case 9:
                    ox = GameUtils.getSlotValue(id, 0) + 8;
                    oy = GameUtils.getSlotValue(id, 1) + 17 + 2;
                    break;
            }
            GameState.dragTarget = id;
            GameState.dragStep = step;
            setTarget(ox, oy);
        } else if (id == GameState.slots[67]) {
            GameState.dragTarget = id;
            GameState.dragStep = step;
            setTarget(GameUtils.getSlotValue(id, 0) + 8 + 25,
                    GameUtils.getSlotValue(id, 1) + 16 + 10);
        } else if (id == GameState.slots[100]) {
            GameState.dragTarget = id;
            GameState.dragStep = step;
            setTarget(GameUtils.getSlotValue(id, 0) + 8,
                    GameUtils.getSlotValue(id, 1) + 17 + 2);
        } else if (id == GameState.slots[133]) {
            GameState.dragTarget = id;
            GameState.dragStep = step;
            int sx = 88 - (GameUtils.min(155, 176) >> 1) + 5 - 2;
            int sy = GameState.panelY + 47 - 5;
            setTarget(sx + 6 + 26, sy + 6 + 10 + 5);
        } else if (id == GameState.slots[144]) {
            GameState.dragTarget = id;
            GameState.dragStep = step;
            int sx = 88 - (GameUtils.min(155, 176) >> 1) + 5;
            int sy = GameState.panelY + 47 - 5;
            setTarget(sx + 7 + 6 + 18, sy + 3 + 10 + 5);
        } else if (id == 2) {
            GameState.dragTarget = id;
            GameState.dragStep = step;
            int sx = 88 - (GameUtils.min(155, 176) >> 1) + 65;
            int sy = GameState.panelY + 22 - 7;
            setTarget(sx + 6, sy + 7 + 2);
        } else {
            // Ids 18 to 20 sit 27 px apart above the panel. Id 18 works out to (42, panelY + 28),
            // id 19 to x 69 and id 20 to x 96.
            for (int i = 0; i < 3; i++) {
                if (i + 18 == id) {
                    int sx = 0, sy = 0;
                    switch (i) {
                        case 0:
                            sx = 88 - (GameUtils.min(155, 176) >> 1) + 7 + 13;
                            sy = GameState.panelY - 16 - 7 - 7;
                            break;
                        case 1:
                            sx = 88 - (GameUtils.min(155, 176) >> 1) + 7 + 13 + 27;
                            sy = GameState.panelY - 16 - 7 - 7;
                            break;
                        case 2:
                            sx = 88 - (GameUtils.min(155, 176) >> 1) + 7 + 13 + 27 + 27;
                            sy = GameState.panelY - 16 - 7 - 7;
                            break;
                    }
                    if (i == 3) {
                        sx = 88 - (GameUtils.min(155, 176) >> 1) + GameUtils.min(155, 176) - 10 - 10;
                        sy = GameState.panelY + 47 - 3 - 22;
                    }
                    sx = sx + 4;
                    int ox = sx - 9;
                    sy += 10;
                    int oy = sy + 21;
                    GameState.dragTarget = id;
                    GameState.dragStep = step;
                    setTarget(ox + 9 + 7, oy + 27);
                }
            }
            // Id 12 targets (148, panelY + 55) near the panel's right side.
            if (12 == id) {
                int sx = 88 - (GameUtils.min(155, 176) >> 1) + GameUtils.min(155, 176) - 10 - 10;
                int sy = GameState.panelY + 47 - 3 - 22;
                int ox = sx + 9;
                int oy = sy + 21;
                GameState.dragTarget = id;
                GameState.dragStep = step;
                setTarget(ox - 7, oy + 12);
            }
        }
    }

    public static void updateGame() {
        int dt = GameState.nowTick - GameState.lastTick;
        // Under 10 ms nothing runs and lastTick stays, so the elapsed time builds up until a later
        // tick reaches 10 ms.
        if (dt < 10) {
            return;
        }
        GameUtils.updateSlide(dt);
        // In mode 1, dialog 88 is shown in slot 0 while any target exists and the slot is empty,
        // and slot 0's pair is cleared once no target is left.
        if (GameState.mode == 1) {
            if (GameScreen.hasAnyTarget()) {
                if (EntityManager.isSlotEmpty(0)) {
                    GameScreen.showDialog(true, 1, 88);
                }
            } else {
                if (!EntityManager.isSlotEmpty(0)) {
                    GameLogic2.clearSlotPair(true);
                }
            }
        }
        // Both animations run until current reaches max and are then set to 0. addToBitField caps
        // current at max, so 100% means current equals max. Example: spawnAnim max 300 ends after
        // 300 ms in total.
        if (GameState.bonusAnim != 0) {
            GameState.bonusAnim = addToBitField(GameState.bonusAnim, dt);
            int current = (GameState.bonusAnim >> 12) & 0xFFF;
            int max = GameState.bonusAnim & 0xFFF;
            if ((current * 100) / max == 100) {
                GameState.bonusAnim = 0;
            }
        }
        if (GameState.spawnAnim != 0) {
            GameState.spawnAnim = addToBitField(GameState.spawnAnim, dt);
            int current = (GameState.spawnAnim >> 12) & 0xFFF;
            int max = GameState.spawnAnim & 0xFFF;
            if ((current * 100) / max == 100) {
                GameState.spawnAnim = 0;
            }
        }
        tickItemTimers(dt);
        GameUtils.tickDelay(dt);
        // Everything from here on runs only in mode 1 when not paused.
        if (!GameState.paused && GameState.mode == 1) {
            GameLogic2.updateButtons();
            // slots[109], [108] and [102] are slot 9's level index, timer flag and queue front.
            // When slot 9 has a level, an idle timer and an empty queue front, one entry is added
            // and the flag is set, so it fires once until the flag clears.
            if (InputHandler.getItemLevel(GameState.slots[109]) > 0 && GameState.slots[108] == 0
                    && GameState.slots[102] == 0) {
                // The value is put into two 6-bit fields under priority bit 30. Example: level 2
                // gives 4 | 4 << 6 = 260, so 0x40000104.
                int il = 3 + InputHandler.getItemLevel(GameState.slots[109]) - 1;
                int build = il & 63;
                build |= (build << 6);
                int prio = 0x40000000 | build;
                GameUtils.addEntry(9, prio);
                GameState.slots[108] = 1;
                GameScreen.updateRowFlags(9);
            }
            // animA and moveHold keep elapsed time in the high half and a limit in the low half.
            // Elapsed time grows by dt, stops at the limit and turns the flag off. moveHold = 1000
            // below is elapsed 0 with a 1000 ms limit.
            if (GameState.animAActive) {
                int v = GameLogic.toSignedShort(GameState.animA >> 16);
                int max = GameLogic.toSignedShort(GameState.animA & 65535);
                v += dt;
                if (v >= max) {
                    v = max;
                    GameState.animAActive = false;
                }
                GameState.animA = ((v << 16) & 0xFFFF0000) | (GameLogic.toSignedShort(GameState.animA & 65535) & 0xFFFF);
            }
            if (GameState.moveHoldActive) {
                int v = GameLogic.toSignedShort(GameState.moveHold >> 16);
                int max = GameLogic.toSignedShort(GameState.moveHold & 65535);
                v += dt;
                if (v >= max) {
                    v = max;
                    GameState.moveHoldActive = false;
                }
                GameState.moveHold = ((v << 16) & 0xFFFF0000) | (GameLogic.toSignedShort(GameState.moveHold & 65535) & 0xFFFF);
            }
            // Each slot with an active timer (field 9) counts down the high half of field 8 to 0.
            // Boost empties every timer but slot 10's at once. When a timer reaches 0 its flag is
            // cleared and the slot reset.
            for (int i = 0; i < 14; i++) {
                if (GameState.slots[(i * 11) + 9] == 1) {
                    int v = GameState.slots[(i * 11) + 8];
                    int m = GameLogic.toSignedShort(v >> 16);
                    int s = m - dt;
                    if (s < 0) s = 0;
                    if (GameState.boostActive) {
                        if (i != 10) s = 0;
                    }
                    v = ((s << 16) & 0xFFFF0000) | (GameLogic.toSignedShort(v & 65535) & 0xFFFF);
                    GameState.slots[(i * 11) + 8] = v;
                    if (s == 0) {
                        GameState.slots[(i * 11) + 9] = 0;
                        EntityManager.resetSlot(i);
                    }
                }
            }
            // Movement waits while moveHold runs.
            if (GameState.moving && !GameState.moveHoldActive) {
                GameState.idleTime = 0;
                int t = GameLogic.toSignedShort(GameState.moveTime >> 16);
                int s = t - dt;
                if (s < 0) s = 0;
                GameState.moveTime = ((s << 16) & 0xFFFF0000) | (GameLogic.toSignedShort(GameState.moveTime & 65535) & 0xFFFF);
                // On arrival the cursor snaps to the target, faces direction 0 and reports the
                // reached cell.
                if (s == 0) {
                    GameState.moving = false;
                    GameState.cursorPos = GameState.moveTarget;
                    GameState.selDir = 0;
                    InputHandler.reachQueuedCell();
                } else {
                    int diff = GameUtils.subtractPacked(GameState.moveTarget, GameState.moveStart);
                    int tot = GameLogic.toSignedShort(GameState.moveTime & 65535);
                    int rel = tot - s;
                    // Linear interpolation from moveStart toward moveTarget by elapsed over total time.
                    // Example: x 40, difference 60, total 400 and 100 left give 40 + 60 * 300 /
                    // 400 = 85.
                    int nx = GameLogic.toSignedShort(GameState.moveStart >> 16)
                            + (GameLogic.toSignedShort(diff >> 16) * rel / tot);
                    int ny = GameLogic.toSignedShort(GameState.moveStart & 65535)
                            + (GameLogic.toSignedShort(diff & 65535) * rel / tot);
                    GameState.cursorPos = ((nx << 16) & 0xFFFF0000) | (ny & 0xFFFF);
                }
            }
            // Nodes 0 to 3 age if visible. The type is bits 25 to 29 of field 0. The state is bits
            // 6 to 13 cut to the low 5 bits. The 20% bands before and after ageing are kept for
            // the type 2 check below.
            for (int i = 0; i < 4; i++) {
                if (!GameLogic2.isNodeHidden(i)) {
                    int type = GameLogic2.getFieldValue(i, 0);
                    type = (type >> 25) & 31;
                    int before = GameLogic.getPercent(i) / 20;
                    EntityManager.ageUnit(i, dt);
                    int after = GameLogic.getPercent(i) / 20;
                    // At 0% a node switches to state 5 and starts moveHold unless it is already in
                    // state 5 or is of type 3. Node 3 is cleared instead while in state 0.
                    if (GameLogic.getPercent(i) == 0) {
                        int state = GameLogic2.getFieldValue(i, 0);
                        state = (state >> 6) & 255;
                        state = state & 31;
                        if (state != 5 && type != 3) {
                            if (i != 3) {
                                GameUtils.resetSelection();
                                GameState.moveHold = 1000;
                                GameState.moveHoldActive = true;
                                InputHandler.setSlotState(i, 5);
                            } else {
                                state = GameLogic2.getFieldValue(i, 0);
                                state = (state >> 6) & 255;
                                state = state & 31;
                                if (state != 0) {
                                    GameUtils.resetSelection();
                                    GameState.moveHold = 1000;
                                    GameState.moveHoldActive = true;
                                    InputHandler.setSlotState(i, 5);
                                } else {
                                    GameLogic.clearSlotRow(i);
                                }
                            }
                        }
                    }
                    int state = GameLogic2.getFieldValue(i, 0);
                    state = (state >> 6) & 255;
                    state = state & 31;
                    // State 1 waits for the high half of field 4 to reach 0, then moves to state 2
                    // and starts the node's effect.
                    if (state == 1) {
                        int wait = GameLogic2.getFieldValue(i, 4);
                        wait = GameLogic.toSignedShort(wait >> 16);
                        if (wait == 0) {
                            InputHandler.setSlotState(i, 2);
                            EntityManager.startEffect(i);
                        }
                    }
                    state = GameLogic2.getFieldValue(i, 0);
                    state = (state >> 6) & 255;
                    state = state & 31;
                    // State 3 resolves when the high half of field 5 reaches 0. Type 21 pays its
                    // cost with a rising popup and is cleared. Type 18 counts rounds. Other types
                    // go to state 4.
                    if (state == 3) {
                        int res = GameLogic2.getFieldValue(i, 5);
                        res = GameLogic.toSignedShort(res >> 16);
                        if (res == 0) {
                            if (type == 21) {
                                int cost = GameScreen.computeCost(i);
                                int costX = GameLogic2.getRectCenterX(13);
                                int costY = EntityManager.getRectCenterY(13);
                                // The popup starts at the centre of node 13's rectangle and ends
                                // 25 px higher, shifted across by nextRandom() % 10, over 1500 ms.
                                int rx = costX + (GameLogic2.nextRandom() % 10);
                                int ry = costY - 25;
                                GameScreen.addProgress(cost);
                                InputHandler.showPopup(
                                        GameScreen.replacePlaceholder(GameState.strings[80], cost + "", 1),
                                        1, costX, costY, rx, ry, 1500, 1);
                                GameState.goldEarned += GameScreen.computeCost(i);
                                GameLogic.clearSlotRow(i);
                            } else if (type == 18) {
                                // Type 18 adds both stat costs to field 13 and counts rounds in
                                // field 14. After the third round it goes to state 4; otherwise it
                                // is reset to state 1 with a new roll in field 7.
                                int a1 = GameUtils.computeStatCost(GameLogic2.getFieldValue(i, 7));
                                int a2 = GameUtils.computeStatCost(GameLogic2.getFieldValue(i, 8));
                                setEntryValue(i, 13, GameLogic2.getFieldValue(i, 13) + a1 + a2);
                                setEntryValue(i, 14, GameLogic2.getFieldValue(i, 14) + 1);
                                if (GameLogic2.getFieldValue(i, 14) == 3) {
                                    InputHandler.setSlotState(i, 4);
                                    GameScreen.updateEquipStats(i, 8);
                                } else {
                                    GameLogic.resetItemStats(i);
                                    InputHandler.setSlotState(i, 1);
                                    GameScreen.updateEquipStats(i, 4);
                                    setEntryValue(i, 9, 1);
                                    setEntryValue(i, 7, GameLogic.rollLoot(i));
                                }
                            } else {
                                InputHandler.setSlotState(i, 4);
                                GameScreen.updateEquipStats(i, 8);
                                // For types 10 and 7, the first node among 0 to 2 whose serial
                                // (bits 14 to 19) equals field 13 has bits 5 and 6 of its state
                                // cleared.
                                if (type == 10 || type == 7) {
                                    int killType = GameLogic2.getFieldValue(i, 13);
                                    for (int j = 0; j < 3; j++) {
                                        int serial = GameLogic2.getFieldValue(j, 0);
                                        serial = (serial >> 14) & 63;
                                        if (serial == killType) {
                                            int fullState = GameLogic2.getFieldValue(j, 0);
                                            fullState = (fullState >> 6) & 255;
                                            // -97 is ~96, so the mask clears bits 5 and 6.
                                            // Example: 0x62 becomes 0x02.
                                            InputHandler.setSlotState(j, fullState & -97);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    state = GameLogic2.getFieldValue(i, 0);
                    state = (state >> 6) & 255;
                    state = state & 31;
                    // State 5 ends when the high half of field 6 reaches 0: the node is cleared,
                    // and the negative reward goes to progress, goldTotal and the accumulator.
                    if (state == 5) {
                        int loss = GameLogic2.getFieldValue(i, 6);
                        loss = GameLogic.toSignedShort(loss >> 16);
                        if (loss == 0) {
                            // The division truncates toward zero. The same amount goes to
                            // progress, goldTotal and the bonus.
                            int reward = -GameScreen.roundUp100(GameScreen.computeCost(i) * 10) / 100;
                            GameScreen.addProgress(reward);
                            GameState.goldTotal += reward;
                            GameLogic.clearSlotRow(i);
                            TileRenderer.addToAccumulator(reward);
                        }
                    }
                    // When a type 2 node drops from the 20-39% band to below 20%, neighbours i - 1
                    // and i + 1 within 0 to 2 are checked. A neighbour qualifies when bits 5 and 6
                    // of its state are clear and its low 5 bits are 0, 1 or 2.
                    if (type == 2) {
                        if (before == 1 && after == 0) {
                            int left = i - 1;
                            int right = i + 1;
                            boolean leftOk, rightOk;
                            if (left >= 0
                                    && (((GameLogic2.getFieldValue(left, 0) >> 6) & 255) >> 5 & 3) == 0
                                    && (((GameLogic2.getFieldValue(left, 0) >> 6) & 255 & 31) == 0
                                    || ((GameLogic2.getFieldValue(left, 0) >> 6) & 255 & 31) == 1
                                    || ((GameLogic2.getFieldValue(left, 0) >> 6) & 255 & 31) == 2)) {
                                leftOk = true;
                            } else {
                                leftOk = false;
                            }
                            if (right < 3
                                    && (((GameLogic2.getFieldValue(right, 0) >> 6) & 255) >> 5 & 3) == 0
                                    && (((GameLogic2.getFieldValue(right, 0) >> 6) & 255 & 31) == 0
                                    || ((GameLogic2.getFieldValue(right, 0) >> 6) & 255 & 31) == 1
                                    || ((GameLogic2.getFieldValue(right, 0) >> 6) & 255 & 31) == 2)) {
                                rightOk = true;
                            } else {
                                rightOk = false;
                            }
                            // When both qualify, nextRandom() % 100 above 50 picks the left one.
                            // The chosen neighbour goes to state 5.
                            if (leftOk && rightOk) {
                                int r = GameLogic2.nextRandom();
                                if (r % 100 > 50) {
                                    InputHandler.setSlotState(left, 5);
                                } else {
                                    InputHandler.setSlotState(right, 5);
                                }
                            } else if (leftOk) {
                                InputHandler.setSlotState(left, 5);
                            } else if (rightOk) {
                                InputHandler.setSlotState(right, 5);
                            }
                            // Any chosen neighbour also starts the 1000 ms move hold and sets this
                            // node back to 60% through setCappedValue.
                            if (leftOk || rightOk) {
                                GameUtils.resetSelection();
                                GameState.moveHold = 1000;
                                GameState.moveHoldActive = true;
                                setCappedValue(i, 60);
                                GameScreen.updateEquipStats(i, 6);
                            }
                        }
                    }
                }
            }
            // Only one queued target is taken at a time. queueBusy stays set until other code
            // clears it, and idle time builds up only while nothing is busy or queued.
            if (!GameState.queueBusy) {
                if (GameState.queueCount != 0) {
                    GameState.queueBusy = true;
                    int id = GameState.queueIds[0];
                    int p = GameState.queueWeights[0];
                    GameUtils.dequeueValue();
                    selectTarget(id, p);
                } else {
                    // With nothing queued, the hand that the keys plan with is the one the cursor
                    // carries.
                    GameState.heldItem = GameState.pendingItem;
                    GameState.idleTime += dt;
                }
            } else {
                GameState.idleTime = 0;
            }
            // stageTime is in milliseconds, and stage records are 5 ints from stages[4]: id,
            // script, spawn second and two roll arguments. A record spawns once stageTime reaches
            // its second times 1000, before the stage limit. Example: second 12 spawns at 12000.
            GameState.stageTime += dt;
            if (GameState.stageIndex < GameState.stages[3]
                    && GameState.stageTime / 1000 < GameState.stageLimit
                    && GameState.stageTime >= GameState.stages[4 + 5 * GameState.stageIndex + 2] * 1000) {
                int itemId = GameState.stages[4 + 5 * GameState.stageIndex];
                int rollArg1 = GameState.stages[4 + 5 * GameState.stageIndex + 3];
                int rollArg2 = GameState.stages[4 + 5 * GameState.stageIndex + 4];
                int p1 = GameLogic.rollItem(rollArg1);
                int p2 = GameLogic.rollItem(rollArg2);
                // If both rolls give 0, a generated item replaces the first, so the entry never
                // spawns with both inputs empty.
                if (p1 == 0 && p2 == 0) {
                    p1 = GameLogic.generateItem(1);
                }
                int slot = spawnEntity(itemId, GameState.stages[4 + 5 * GameState.stageIndex + 1], p1, p2);
                // stageIndex moves on only when a node was free, so a full board retries this
                // record on later ticks. spawnAnim keeps the slot in its top byte with a 300 ms
                // max.
                if (slot != -1) {
                    GameState.spawnAnim = (slot << 24) | 300;
                    GameState.stageIndex++;
                    // Spawning id 5 while item 10 has a level removes that item, pops slot 10's
                    // queue on each side of adding entry 10, and sets slot 10's timer flag
                    // (slots[119]).
                    if (itemId == 5) {
                        if (InputHandler.getItemLevel(10) > 0) {
                            InputHandler.removeItem(10);
                            popQueue(10);
                            GameUtils.addEntry(10, 1);
                            popQueue(10);
                            GameState.slots[119] = 1;
                            GameScreen.updateRowFlags(10);
                        }
                    }
                }
            }
            // boostTime counts down by dt and turns boost off at 0 or below.
            if (GameState.boostActive) {
                GameState.boostTime -= dt;
                if (GameState.boostTime <= 0) {
                    GameState.boostActive = false;
                }
            }
            // After the last stage, an empty board pushes stageTime to the limit, so the end check
            // below passes on this same tick.
            if (isLastStage() && (countVisibleNodes() == 0)) {
                GameState.stageTime = GameState.stageLimit * 1000;
            }
            // Before the limit, a level on slot 11's item (slots[131]) fires events every 12000 ms
            // plus nextRandom() % 7000.
            if (GameState.stageTime / 1000 < GameState.stageLimit) {
                if (InputHandler.getItemLevel(GameState.slots[131]) != 0) {
                    GameState.eventTimer -= dt;
                    if (GameState.eventTimer <= 0) {
                        InputHandler.triggerEvent();
                        GameState.eventTimer = 12000 + (GameLogic2.nextRandom() % 7000);
                    }
                }
            }
            // The level ends when time is up, no node 0 to 2 is visible, nothing is held, node 3
            // is hidden and the input queue is empty.
            if (GameState.stageTime / 1000 >= GameState.stageLimit && (countVisibleNodes() == 0)) {
                if (GameState.pendingItem == 0 && GameLogic2.isNodeHidden(3)
                        && InputHandler.isQueueEmpty()) {
                    // Item 12 at level 1 or 2 also charges the queue fronts of slots 12 and 13
                    // (slots[135] and slots[146]).
                    int lvl = InputHandler.getItemLevel(12);
                    if (lvl > 0 && lvl < 3) {
                        int stat1 = GameState.slots[135];
                        int stat2 = GameState.slots[146];
                        if (stat1 != 0) {
                            int cost = -GameUtils.computeStatCost(stat1);
                            GameScreen.addProgress(cost);
                            GameState.goldTotal += cost;
                        }
                        if (stat2 != 0) {
                            int cost = -GameUtils.computeStatCost(stat2);
                            GameScreen.addProgress(cost);
                            GameState.goldTotal += cost;
                        }
                    }
                    // Slots 0 to 11 stop any running timer by popping their queue, and each
                    // nonzero queue front is charged before finishLevel(2).
                    for (int slot = 0; slot < 14; slot++) {
                        if (slot != 12 && slot != 13) {
                            if (GameState.slots[(slot * 11) + 9] == 1) {
                                GameState.slots[(slot * 11) + 9] = 0;
                                popQueue(slot);
                            }
                            int stat = GameState.slots[(slot * 11) + 3];
                            if (stat != 0) {
                                int cost = -GameUtils.computeStatCost(stat);
                                GameScreen.addProgress(cost);
                                GameState.goldTotal += cost;
                            }
                        }
                    }
                    GameUtils.finishLevel(2);
                }
            }
        }
        // lastTick moves only after a tick of 10 ms or more has run.
        GameState.lastTick = GameState.nowTick;
    }

    public static void updateBonus() {
        // The last three inputs are kept oldest first. A nonzero input repeated three times in a
        // row starts or extends boost.
        GameState.bonusHistory[0] = GameState.bonusHistory[1];
        GameState.bonusHistory[1] = GameState.bonusHistory[2];
        GameState.bonusHistory[2] = GameState.bonusInput;
        int def = 20000;
        // Screens 3 and 5 use 8000 ms; every other screen uses 20000.
        if (GameState.screenId == 3 || GameState.screenId == 5) {
            def = 8000;
        }
        if (GameState.bonusInput != 0) {
            if (GameState.bonusHistory[0] == GameState.bonusHistory[1]) {
                if (GameState.bonusHistory[1] == GameState.bonusHistory[2]) {
                    if (GameState.boostActive) {
                        // An active boost gains 33% of the full time but never goes past it.
                        // Example: 15000 plus 6600 is capped at 20000.
                        GameState.boostTime += def * 33 / 100;
                        if (GameState.boostTime > def) {
                            GameState.boostTime = def;
                        }
                    } else {
                        GameState.boostActive = true;
                        GameState.boostTime = def;
                    }
                }
            }
        }
    }

    public static void refreshSlot(int slot) {
        switch (slot) {
            case 0:
            case 1:
            case 2: {
                // Each slot's level is read through its field 10. Slots 0 to 2 use bonus table 1,
                // slots 3 to 5 table 2, and slots 6 to 10 tables 4 to 8. Other slots are left
                // alone.
                int p = GameState.slots[(slot * 11) + 10];
                int level = GameState.levels[p];
                EntityManager.setStatValue(slot, GameScreen.getBonus(1, level));
                break;
            }
            case 3:
            case 4:
            case 5: {
                int p = GameState.slots[(slot * 11) + 10];
                int level = GameState.levels[p];
                EntityManager.setStatValue(slot, GameScreen.getBonus(2, level));
                break;
            }
            case 6: {
                int p = GameState.slots[(slot * 11) + 10];
                int level = GameState.levels[p];
                EntityManager.setStatValue(slot, GameScreen.getBonus(4, level));
                break;
            }
            case 7: {
                int p = GameState.slots[(slot * 11) + 10];
                int level = GameState.levels[p];
                EntityManager.setStatValue(slot, GameScreen.getBonus(5, level));
                break;
            }
            case 8: {
                int p = GameState.slots[(slot * 11) + 10];
                int level = GameState.levels[p];
                EntityManager.setStatValue(slot, GameScreen.getBonus(6, level));
                break;
            }
            case 9: {
                int p = GameState.slots[(slot * 11) + 10];
                int level = GameState.levels[p];
                EntityManager.setStatValue(slot, GameScreen.getBonus(7, level));
                break;
            }
            case 10: {
                int p = GameState.slots[(slot * 11) + 10];
                int level = GameState.levels[p];
                EntityManager.setStatValue(slot, GameScreen.getBonus(8, level));
                break;
            }
            default:
                break;
        }
    }

    public static void startTilt(boolean on) {
        int target = 0;
        if (!on) {
            target = -20;
        }
        // pct is how far tiltCurrent is from the target, as a share of 20.
        int diff = target - GameState.tiltCurrent;
        if (diff < 0) diff = -diff;
        int pct = (diff * 100) / 20;
        // The tag in the top byte is 1 for on and 2 for off, and the max is 0xC8 (200). The
        // current value starts at (100 - pct) * 2, so the animation skips the part already
        // covered. Example: on with tiltCurrent -10 gives pct 50 and current 100.
        GameState.tiltState = (on ? 1 : 2) << 24 | 0xC8;
        GameState.tiltState = GameState.tiltState & 0xFF000FFF | (100 - pct) * 20 * 10 / 100 << 12;
    }

    public static int mapPosition(int v) {
        // While bonusAnim runs, v starts 165 lower and slides back as the ratio from computeRatio
        // grows. A ratio past 65536 is mirrored back down. Example: ratio 32768 gives v - 165 + 82
        // = v - 83, and 65536 gives v.
        if (GameState.bonusAnim != 0) {
            int base = v - 165;
            int frac = ((GameState.bonusAnim >> 12) & 0xFFF) << 16;
            frac = frac / (GameState.bonusAnim & 0xFFF);
            int ratio = GameLogic.computeRatio(frac);
            if (ratio > 65536) {
                // The mirror turns 65536 + d into 65536 - d. Example: 70000 becomes 61072, giving
                // v - 165 + 153 = v - 12.
                ratio -= 2 * (ratio - 65536);
            }
            base += ratio * 165 >> 16;
            return base;
        }
        return v;
    }
}
