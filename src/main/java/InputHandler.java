import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Resource reading, PNG building, record saving, soft-key slots, queued cell actions and the
 * small helpers the other classes share; all state lives in GameState.
 */
public class InputHandler {

    /**
     * Reads exactly length bytes from resourceStream into data at off; a short read is repeated
     * for the rest.
     */
    public static void readBlock(int off, int length, byte[] data) throws IOException {
        int n;
        while (length > 0) {
            n = GameState.resourceStream.read(data, off, length);
            off += n;
            length -= n;
        }
    }

    /**
     * Turns the raw indexed frame at buffer[pos] (frameWidth x frameHeight bytes, palette group
     * frameFormat) into an 8-bit indexed PNG written from buffer[0]; bufferSize is its length.
     * Chunk payloads are built in outBuffer, so it must hold 4092 bytes. Returns the index just
     * past the last pixel byte read.
     */
    public static int prepareImage(int pos) {
        GameState.bufferPos = 0;
        // PNG signature
        byte[] signature = new byte[8];
        signature[0] = (byte) -119;
        signature[1] = (byte) 80;
        signature[2] = (byte) 78;
        signature[3] = (byte) 71;
        signature[4] = (byte) 13;
        signature[5] = (byte) 10;
        signature[6] = (byte) 26;
        signature[7] = (byte) 10;
        GameLogic.writeBytes(signature, 8);
        // A transposed frame (frameFlag) is written with width and height swapped.
        int imageWidth = GameState.frameFlag ? GameState.frameHeight : GameState.frameWidth;
        int imageHeight = GameState.frameFlag ? GameState.frameWidth : GameState.frameHeight;
        short[] palette = GameState.palettes[GameState.frameFormat];
        // IHDR: width, height, bit depth 8, colour type 3 (indexed), methods 0
        GameUtils.putInt(0, imageWidth);
        GameUtils.putInt(4, imageHeight);
        GameState.outBuffer[8] = (byte) 8;
        GameState.outBuffer[9] = (byte) 3;
        GameState.outBuffer[10] = (byte) 0;
        GameState.outBuffer[11] = (byte) 0;
        GameState.outBuffer[12] = (byte) 0;
        GameUtils.writeChunk(new byte[] {73, 72, 68, 82}, 13);
        // PLTE: RGB565 entries widened to 8 bits per channel
        for (int n = 1; n < palette.length; n++) {
            int color = palette[n];
            int v = (color >> 11) & 0x1f;
            GameState.outBuffer[n * 3] = (byte) ((v << 3) + (v >> 2));
            v = (color >> 5) & 0x3f;
            GameState.outBuffer[(n * 3) + 1] = (byte) ((v << 2) + (v >> 4));
            v = color & 0x1f;
            GameState.outBuffer[(n * 3) + 2] = (byte) ((v << 3) + (v >> 2));
        }
        GameUtils.writeChunk(new byte[] {80, 76, 84, 69}, (palette.length * 3) + 3);
        // tRNS: index 0 is transparent
        GameUtils.writeChunk(new byte[] {116, 82, 78, 83}, 1);
        byte[] idat = new byte[] {73, 68, 65, 84};
        int idx = pos;
        // zlib header 0x78 0xDA
        GameState.outBuffer[0] = (byte) 120;
        GameState.outBuffer[1] = (byte) -38;
        GameUtils.writeChunk(idat, 2);
        // stored deflate blocks of at most 4087 bytes, a zero filter byte before each row;
        // a and b form the Adler-32 sum
        int a = 1;
        int b = 0;
        int total = (imageWidth + 1) * imageHeight;
        int rowPos = 0;
        do {
            int len = total > 4087 ? 4087 : total;
            total -= len;
            for (int p = 0; p < len; p++) {
                int rb = 0;
                if (rowPos++ % (imageWidth + 1) != 0) {
                    rb = GameState.buffer[idx++];
                }
                GameState.outBuffer[p + 5] = (byte) rb;
                if (rb < 0) {
                    a += 256;
                }
                a += rb;
                b += a;
                a = a % 65521;
                b = b % 65521;
            }
            // BFINAL only on the last block
            GameState.outBuffer[0] = (byte) (total == 0 ? 1 : 0);
            // LEN little-endian, then NLEN
            GameState.outBuffer[1] = (byte) len;
            GameState.outBuffer[2] = (byte) (len >>> 8);
            GameState.outBuffer[3] = (byte) (65535 - len);
            GameState.outBuffer[4] = (byte) ((65535 - len) >>> 8);
            GameUtils.writeChunk(idat, len + 5);
        } while (total > 0);
        // Adler-32 closes the zlib stream
        GameUtils.putInt(0, (b << 16) + a);
        GameUtils.writeChunk(idat, 4);
        // IEND
        GameUtils.writeChunk(new byte[] {73, 69, 78, 68}, 0);
        GameState.bufferSize = GameState.bufferPos;
        return idx;
    }

    /**
     * Writes the frame in frameData transposed into buffer at framePos (frameHeight rows of
     * frameWidth become frameWidth rows of frameHeight). h reverses each written row, v the row
     * order, both do both.
     */
    public static void mirrorImage(boolean h, boolean v) {
        GameState.frameFlag = true;
        int step = GameState.frameHeight;
        int next = -GameState.frameWidth * GameState.frameHeight + 1;
        int out = GameState.framePos;
        int in = 0;
        if (h && v) {
            step = -GameState.frameHeight;
            next = GameState.frameWidth * GameState.frameHeight - 1;
            out += GameState.frameWidth * GameState.frameHeight - 1;
        } else if (h) {
            next = -GameState.frameHeight * GameState.frameWidth - 1;
            out += GameState.frameHeight - 1;
        } else if (v) {
            next = GameState.frameHeight * GameState.frameWidth + 1;
            step = -GameState.frameHeight;
            out += GameState.frameHeight * (GameState.frameWidth - 1);
        }
        for (int j = 0; j < GameState.frameHeight; j++) {
            for (int k = 0; k < GameState.frameWidth; k++) {
                GameState.buffer[out] = GameState.frameData[in];
                out += step;
                in++;
            }
            out += next;
        }
    }

    /**
     * Advances the packed timers (value 3) of the children of node id by dt and clears those
     * that are full, then runs a pending action. -1 or a node that is gone does nothing.
     */
    public static void animate(int id, int dt) {
        if (id == -1) {
            return;
        }
        if (!GameLogic.isActive(id)) {
            return;
        }
        Node node = GameState.nodes[GameLogic2.toNodeIndex(id)];
        int cur = node.childCount > 0 ? node.children[0] : -1;
        int count = 0;
        while (count < node.childCount) {
            int val = TileRenderer.getArrayValue(cur, 3);
            if (val != 0) {
                val = TileRenderer.addToBitField(val, dt);
                if ((((val >> 12) & 0xfff) * 100) / (val & 0xfff) >= 100) {
                    val = 0;
                }
                GameLogic.setValueAt(cur, 3, val);
            }
            cur = node.children[(count + 1) % node.childCount];
            count++;
        }
        if (GameState.pendingAction != -1) {
            GameUtils.handleAction();
        }
    }

    /**
     * Writes bytes as record 1 of the named store, creating the store and the record when
     * missing. Failures are ignored.
     */
    public static void saveRecord(String name, byte[] bytes) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads size bytes at index of resource "b" + resType as big-endian ints.
     */
    public static int[] readInts(int resType, int index, int size, int[] ints) {
        int[] v = new int[size >> 2];
        byte[] bytes = GameUtils.readResource(resType, index, size, null);
        for (int i = 0; i < size; i += 4) {
            v[i >> 2] = ((bytes[i] & 0xff) << 24) | ((bytes[i + 1] & 0xff) << 16)
                    | ((bytes[i + 2] & 0xff) << 8) | (bytes[i + 3] & 0xff);
        }
        return v;
    }

    // Anchor offsets as Graphics uses them: RIGHT (8) the full width, HCENTER (1) half.
    public static int getOffsetX(int anchor, int w) {
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == Graphics.RIGHT) {
            return w;
        }
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == Graphics.HCENTER) {
            return w >> 1;
        }
        return 0;
    }

    // BOTTOM (32) the full height, VCENTER (2) half.
    public static int getOffsetY(int anchor, int h) {
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER)) == Graphics.BOTTOM) {
            return h;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER)) == Graphics.VCENTER) {
            return h >> 1;
        }
        return 0;
    }

    /**
     * Menu type of menu id: the first word of its record, top bit masked off.
     */
    public static int getMenuType(int id) {
        return GameState.data[500 + GameState.data[538 + id]] & ~0x8000;
    }

    /**
     * Item records whose field 2 is 2 are disabled.
     */
    public static boolean isActionEnabled(int actionId) {
        return GameState.data[545 + ((actionId << 2) + 2)] != 2;
    }

    /**
     * Each of the two soft-key slots owns six entries: 0 type, 1 action, 4 flags, 5 node.
     */
    public static void setDialogValue(int slot, int field, int value) {
        GameState.menuIds[slot * 6 + field] = value;
    }

    /**
     * A bound soft key can fire, unless GameUtils.setFlagBit disabled it (bit 4 of field 4).
     */
    public static boolean isSlotReady(int slot) {
        return GameState.menuIds[slot * 6] != -1 && (GameState.menuIds[slot * 6 + 4] & 4) == 0;
    }

    /**
     * Flag 64 events: 5 and 6 are the confirm dialog's soft keys and run actions 9 and 10; 11, 16
     * and 47 open the menu stack; 20 and 30 step a level from setup to its targets and to play,
     * 35 goes on from its result, 65 goes back to the level list, 15 and 85 to screen 1; 23 and
     * 24 close the level-up dialog and buy its next level. Any other event is queued as the
     * pending action; animate runs it.
     */
    public static void handleEvent(int id, int[] event, int flags) {
        if (flags == 64) {
            switch (event[0]) {
                case 5:
                case 6:
                    // The pause dialog's two soft keys: actions 9 and 10 end the pause, and the
                    // dialog goes. The dialog took the soft keys, so the open menu is built again,
                    // or else the screen, as when the in-game menu resumes.
                    GameLogic2.clearSlotPair(true);
                    GameLogic2.clearSlotPair(false);
                    GameLogic.handleAction(event[0] == 5 ? 9 : 10, 1);
                    GameLogic2.removeNode(GameState.dialogId, false);
                    GameState.dialogId = -1;
                    GameScreen.setCursor(0, true);
                    if (GameState.stackActive && GameState.stackTop >= 0) GameUtils.buildMenu(GameState.stack[GameState.stackTop]);
                    else TileRenderer.changeState(2, 1, 1);
                    return;
                case 11:
                case 16:
                case 47:
                    GameState.stackActive = true;
                    GameUtils.clearInput();
                    return;
                case 20:
                    // Level setup (mode 0): the round is reset and its targets show (mode 3).
                    GameUtils.finishLevel(3);
                    return;
                case 23:
                    // The level-up dialog's right soft key: its text box closes (focus 0) and the
                    // dialog goes; the soft keys of the current mode come back.
                    GameScreen.setCursor(0, true);
                    GameScreen.drawMenuState();
                    return;
                case 24: {
                    // The level-up dialog's left soft key buys on screen 2. With no record
                    // selected it raises levels[13] (and the speed), else the selected record's
                    // level byte up to its item count. The price is column 0 of the new level's
                    // costTable row; it comes off the gold total (save int 0). The bought level is
                    // saved at 110 + its record.
                    int bought = 0;
                    int cost = 0;
                    if (GameState.screenId == 2) {
                        if (GameState.selectedUnit == -1) {
                            int next = GameState.levels[13] + 1;
                            if (next <= GameState.maxLevel) {
                                EntityManager.setSpeed(next);
                                GameState.saveData[123] = (byte) next;
                                bought = 1;
                                cost = GameState.costTable[3 * (GameScreen.getIndexOffset(-1) + (next - 1))];
                                GameState.selectionIndex = -1;
                                GameState.selectionCount = 0;
                            }
                        } else {
                            int total = GameLogic.getItemCount(GameState.slots[GameState.selectedUnit * 11]);
                            if (total > 0) {
                                int pos = GameState.slots[GameState.selectedUnit * 11 + 10];
                                int next = GameState.levels[pos] + 1;
                                if (next <= total) {
                                    GameState.levels[pos] = (byte) next;
                                    GameState.saveData[110 + pos] = (byte) next;
                                    TileRenderer.refreshSlot(GameState.selectedUnit);
                                    bought = 1;
                                    cost = GameState.costTable[3 * (GameScreen.getIndexOffset(GameState.slots[GameState.selectedUnit * 11]) + (next - 1))];
                                    // Kind 1, 400 long, nothing elapsed.
                                    GameState.selectionIndex = GameState.selectedUnit;
                                    GameState.selectionCount = 16777616;
                                }
                            }
                        }
                    }
                    if (bought != 0) {
                        GameLogic2.addScore(0, -cost);
                        GameState.penaltyCount += cost;
                        GameLogic2.saveProgress();
                    }
                    GameScreen.setCursor(0, true);
                    GameScreen.drawMenuState();
                    return;
                }
                case 30:
                    // The targets shown (mode 3): play starts (mode 1), as the confirm key does.
                    GameLogic2.resetHud();
                    GameUtils.finishLevel(1);
                    return;
                case 35:
                    // The result (mode 2): the popup closes and the text pages on, or the level ends.
                    resetInput();
                    GameUtils.updateScreen();
                    return;
                case 65:
                    // Level setup's right soft key: back to the level list.
                    EntityManager.openScreen(8);
                    return;
                case 15:
                case 85:
                    // A level list's right soft key, and the text screen's once no text is left
                    // below: back to screen 1.
                    EntityManager.openScreen(1);
                    return;
            }
            GameState.pendingAction = event[0];
        }
    }

    /**
     * A key (code + 50) from the canvas. The left (0x30008 list) and right (43) soft keys fire
     * their bound slot. While the menu stack shows, up and down move the selection and confirm
     * presses the selected item; otherwise the key goes to the current screen.
     */
    public static void handleKey(int key) {
        // The pause key, which the pause path of GameLogic.tick also sends, opens the pause dialog
        // (changeState phase 2): its soft keys give events 5 and 6, actions 9 and 10 close it.
        if (key == GameState.data[17]) {
            if (!GameState.pauseFlag) {
                GameState.pauseFlag = true;
                GameState.dialogMessage = GameState.strings[19];
                TileRenderer.changeState(GameState.stackActive && GameState.stackTop >= 0 ? GameState.stack[GameState.stackTop] : 0, 2, 0);
            }
            return;
        }
        if (TileRenderer.containsValue(key, 0x30008) && GameLogic.useSlot(0)) {
            return;
        }
        if (TileRenderer.containsValue(key, 43) && GameLogic.useSlot(1)) {
            return;
        }
        if (GameState.stackActive) {
            int dir = 0;
            if (TileRenderer.containsValue(key, 0x20000)) {
                dir = -1;
            } else if (TileRenderer.containsValue(key, 0x20002)) {
                dir = 1;
            } else if (TileRenderer.containsValue(key, 0x2000b) && GameState.selectedNode > 0) {
                // Pressed (state 2) runs the item; the selection, maybe of a new menu, is lit again.
                GameUtils.setState(GameState.selectedNode, 2);
                GameUtils.setState(GameState.selectedNode, 1);
            }
            // The selection steps to the previous or next item of the same menu.
            if (dir != 0 && GameState.selectedNode > 0) {
                Node parent = GameState.nodes[GameLogic2.toNodeIndex(GameState.nodes[GameLogic2.toNodeIndex(GameState.selectedNode)].parent)];
                for (int i = 0; i < parent.childCount; i++) {
                    if (parent.children[i] == GameState.selectedNode) {
                        if (i + dir >= 0 && i + dir < parent.childCount) {
                            GameLogic2.selectNode(parent.children[i + dir]);
                        }
                        break;
                    }
                }
            }
            return;
        }
        TileRenderer.handleInput(GameState.screenId, key);
    }

    /**
     * Rank frame, pips and, in mode 0, the unit icon or, in mode 1, the badge.
     */
    public static void drawMenuEntry(byte rank, int mode, int unit, int value, int badge, int x, int y) {
        int frameSprite = 129 + (rank - 1);
        TileRenderer.drawRotatedTile(frameSprite, x, y, Graphics.TOP | Graphics.LEFT, 0);
        int pipSprite = 133 + (rank - 1);
        int pipY = y + GameUtils.getSpriteHeight(frameSprite);
        pipY -= 2;
        TileRenderer.drawRotatedTile(pipSprite, x + GameLogic2.getItemWidth(frameSprite) / 2, pipY, Graphics.BOTTOM | Graphics.HCENTER, 0);
        if (mode == 0) {
            if (unit != 1 && EntityManager.isItem(unit)) {
                TileRenderer.drawItemSlots(unit, x + 9, y + 16);
            }
        } else if (mode == 1) {
            TileRenderer.drawIcon(badge, x + 9, y + 16);
        }
        int rowY = y + GameUtils.getSpriteHeight(frameSprite);
        int centerX = x + 9;
        if (rank > 1) {
            int startX = centerX - (rank - 1) * 5 / 2;
            for (int m = 0; m < rank - 1; m++) {
                TileRenderer.drawRotatedTile(47, startX + m * 5, rowY, Graphics.BOTTOM | Graphics.LEFT, 0);
            }
        }
        GameState.graphics.setColor(0);
    }

    // Item codes draw as their stack, codes tagged 3 in bits 28-31 as a badge.
    public static void drawCursor(int x, int y, int value) {
        if (EntityManager.isItem(value)) {
            TileRenderer.drawItemSlots(value, x, y);
        } else if (value >> 28 == 3) {
            TileRenderer.drawIcon(value, x, y);
        }
    }

    // Adds an upgrade of strength 1..8 (bits 21-23 plus 1, marked by bit 20).
    public static int setUpgrade(int item, int strength) {
        return item | ((strength - 1) << 21) | 0x100000;
    }

    // An item without an upgrade can still be merged.
    public static boolean isCombinable(int item) {
        return EntityManager.isItem(item) && ((item >> 20) & 1) == 0;
    }

    // Sets the level of item to level (bits 21-23 plus 1, marked by bit 20).
    public static int withLevel(int item, int level) {
        return setUpgrade(item & ~0xe00000 & ~0x100000, level);
    }

    // Level byte of a record's field-10 index.
    public static byte getItemLevel(int index) {
        return GameState.levels[index];
    }

    /**
     * Queues cell with its step value; a full queue of 10 drops it.
     */
    public static void commitCell(int cell, int step) {
        if (GameState.queueCount == 10) {
            return;
        }
        GameState.queueIds[GameState.queueCount] = cell;
        GameState.queueWeights[GameState.queueCount++] = step;
    }

    /**
     * Empties record n: entry slots 0, one entry (the empty front), two while field 9 is 1.
     */
    public static void clearRecord(int n) {
        for (int k = 3; k < 9; k++) {
            GameState.slots[n * 11 + k] = 0;
        }
        GameState.slots[n * 11 + 2] = GameState.slots[n * 11 + 9] == 1 ? 2 : 1;
    }

    // Drops the item placed on record n (flag +9).
    public static void removeItem(int n) {
        GameState.slots[n * 11 + 9] = 0;
        GameScreen.updateRowFlags(n);
    }

    // State byte (bits 6-13 of field 0) of entry i.
    public static void setSlotState(int i, int state) {
        int v = GameLogic2.getFieldValue(i, 0);
        TileRenderer.setEntryValue(i, 0, (v & ~(0xff << 6)) | ((state & 0xff) << 6));
    }

    // Queues a random event unless one runs.
    public static void triggerEvent() {
        if (!GameState.eventActive) {
            GameState.eventQueued = true;
        }
    }

    // No cell action waits in the queue.
    public static boolean isQueueEmpty() {
        return GameState.queueCount == 0;
    }

    /**
     * The cursor arrived at the queued cell dragTarget with step dragStep. A record
     * takes its next planned entry (handleCellSelect queued it) and the hand, pendingItem, takes
     * what handAfter gives it from what the record held; cell 2 throws the hand away; units 0 to 3 are
     * served. Then the next queued cell may be taken.
     */
    public static void reachQueuedCell() {
        int id = GameState.dragTarget;
        int slot = id == -1 ? -1 : GameLogic2.findSlotById(id);
        if (slot != -1) {
            GameState.pendingItem = handAfter(slot, TileRenderer.popQueue(slot), GameState.pendingItem, GameState.dragStep);
        } else if (id == 2) {
            // The hand is thrown away for 30% of its price, rounded up to a whole 100.
            if (GameState.pendingItem != 0) {
                int refund = -GameScreen.roundUp100(30 * GameUtils.computeStatCost(GameState.pendingItem)) / 100;
                GameScreen.addProgress(refund);
                GameState.goldTotal += refund;
                TileRenderer.addToAccumulator(refund);
            }
            GameState.pendingItem = 0;
        } else if (id == 12 || id >= 18 && id <= 20) {
            serveUnit(id == 12 ? 3 : id - 18, GameState.dragStep);
        }
        EntityManager.reset();
        GameState.queueBusy = false;
    }

    // The hand after the cursor reached record r, which held stored, with hand in it and step as
    // the step, for records 0 to 9, 12 and 13 (1989 takes the stored item back, 2000,
    // 3000, 5 and steps above 50 put the hand down, 53 takes the stored item).
    static int handAfter(int r, int stored, int hand, int step) {
        switch (r) {
            case 0:
            case 1:
            case 2:
                return stored != 0 ? stored : step > 50 ? 0 : hand;
            case 3:
            case 4:
            case 5:
                return stored != 0 && (hand == 0 || step == 53) ? stored : 0;
            case 6:
                return stored != 0 ? stored : step == 5 ? 0 : hand;
            case 7:
            case 8:
                return stored;
            case 9:
                return stored != 0 ? 1073741889 : hand;
            case 12:
            case 13:
                if (stored == 0 || step == 2000 || step == 3000) {
                    return 0;
                }
                return hand == 0 || step == 1989 ? stored : hand;
            default:
                return hand;
        }
    }

    /**
     * The cursor reached unit u (cells 18 to 20 and 12). Units 0 to 2 in states
     * 1, 3 and 5 set the command aside (markedCell, markedTarget). An item with 4 in its top bits
     * heals; state 0 takes the order; in state 2 the item in hand that matches field 7, then
     * field 8, marks its half of field 9 (type 3 takes any item), and both halves send the unit to
     * state 3; state 4 pays the unit's cost and the unit leaves.
     */
    static void serveUnit(int u, int step) {
        if (GameLogic2.isNodeHidden(u)) {
            return;
        }
        int status = GameLogic2.getFieldValue(u, 0) >> 6 & 0xff;
        int state = status & 0x1f;
        int type = GameLogic2.getFieldValue(u, 0) >> 25 & 0x1f;
        int hand = GameState.pendingItem;
        if (u < 3 && state != 0 && state != 2 && state != 4) {
            GameState.markedCell = GameState.dragTarget;
            GameState.markedTarget = step;
            return;
        }
        if (u < 3 && (hand >> 28 & 0xf) == 4 && (status >> 5 & 3) == 0 && state <= 2) {
            TileRenderer.setScaledValue(u, 20 * GameLogic2.lookupTable(type, 4), true);
            GameScreen.updateEquipStats(u, 1);
            GameState.pendingItem = 0;
            TileRenderer.setEntryValue(u, 10, 0);
        } else if (state == 0) {
            setSlotState(u, 1);
            TileRenderer.setEntryValue(u, 10, 0);
            if (u < 3) {
                GameScreen.updateEquipStats(u, 4);
                TileRenderer.setCappedValue(u, 20 * GameLogic2.lookupTable(type, 3));
            }
        } else if (state == 2 && hand != 0) {
            if (u < 3 && type == 3) {
                GameState.pendingItem = 0;
                setSlotState(u, 3);
                GameScreen.updateEquipStats(u, 2);
                return;
            }
            // Unit 3 takes either item in any order.
            int done = GameLogic2.getFieldValue(u, 9);
            int half = 0;
            if (GameLogic2.getFieldValue(u, 7) == hand && (u == 3 || done >> 16 != 1)) {
                half = 0x10000;
            } else if (GameLogic2.getFieldValue(u, 8) == hand && (u == 3 || (done & 0xffff) != 1 && done >> 16 == 1)) {
                half = 1;
            }
            if (half == 0) {
                return;
            }
            if (u < 3 && hand >> 28 == 3) {
                TileRenderer.setCappedValue(u, 20 * GameLogic2.lookupTable(type, 5));
                GameScreen.updateEquipStats(u, 0);
            }
            GameState.pendingItem = 0;
            TileRenderer.setEntryValue(u, 9, done | half);
            if ((done | half) == 0x10001) {
                setSlotState(u, 3);
                if (u < 3) {
                    GameScreen.updateEquipStats(u, 2);
                }
            } else if (u < 3) {
                TileRenderer.setCappedValue(u, 40);
            }
        } else if (state == 4 && u < 3) {
            // The pay floats from the unit's cell up 25 px, up to 9 px to the right.
            int cost = GameScreen.computeCost(u);
            int x = GameUtils.getSlotValue(u + 18, 0);
            int y = GameUtils.getSlotValue(u + 18, 1) + GameUtils.getSlotValue(u + 18, 3);
            showPopup(GameScreen.replacePlaceholder(GameState.strings[80], cost + "", 1), 1, x, y, x + GameLogic2.nextRandom() % 10, y - 25, 1500, 1);
            GameScreen.addProgress(cost);
            GameState.goldEarned += cost;
            GameLogic.clearSlotRow(u);
        }
    }

    /**
     * Offset of the radial menu around slot sel, x in the high half and y in the low.
     */
    public static int resolveOffset(int sel) {
        int x = 0;
        int y = 0;
        // Menus near the edges are pushed back inside the 176 x 220 screen.
        int cx = GameUtils.getSlotValue(sel, 0) + 9;
        int cy = GameUtils.getSlotValue(sel, 1) + 22;
        if (cx - 28 < 0) {
            x = 28 - cx;
        } else if (cx + 28 > 176) {
            x = 176 - 28 - cx;
        }
        if (cy - 28 < 0) {
            y = 28 - cy;
        } else if (cy + 28 > 220) {
            y = 220 - 28 - cy;
        }
        return (x << 16) | (y & 0xffff);
    }

    /**
     * Field n of item code pending as a new one-field item code.
     */
    public static int itemAt(int pending, int n) {
        if (n > ((pending >> 24) & 15)) {
            return 0;
        }
        return 0x11000000 | (EntityManager.getSlotField(pending, n) - 1);
    }

    // Kind of sprite drawn for an item type; unlisted types get 23.
    public static int getSlotValueOf(int item) {
        switch (item) {
            case 5:
            case 70:
            case 71:
            case 85:
            case 86:
            case 87:
            case 89:
                return 25;
            case 6:
            case 23:
            case 27:
            case 53:
            case 57:
            case 72:
            case 82:
                return 24;
            case 15:
            case 39:
            case 65:
            case 66:
            case 69:
            case 73:
            case 74:
                return 22;
            case 20:
            case 21:
            case 30:
            case 35:
            case 36:
            case 37:
            case 38:
            case 49:
            case 52:
                return 27;
            case 24:
            case 50:
            case 58:
                return 23;
            case 47:
                return 26;
            case 51:
                return 29;
            case 75:
                return 31;
            case 76:
                return 32;
            case 77:
                return 30;
            case 83:
                if ((GameState.stackActive && GameState.stackTop >= 0 ? GameState.stack[GameState.stackTop] : 0) == 0) {
                    return 24;
                }
                return 22;
            default:
                return 23;
        }
    }

    // Sprite centred in the w x h cell.
    public static void drawSlotIcon(int sprite, int x, int y, int w, int h, int flags) {
        TileRenderer.drawRotatedTile(sprite, x + (w >> 1), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER, 0);
    }

    /**
     * Triangle wave around base: amplitude steps of size, period 2 * count in t.
     */
    public static int oscillate(int base, int size, int t, int count) {
        int p = t % (count << 1);
        if (p > count) {
            p = (count << 1) - p;
        }
        return base + p * size / count;
    }

    // Slot of the i-th child of node.
    public static int childIndex(Node node, int i) {
        return GameLogic2.toNodeIndex(node.children[i]);
    }

    /**
     * Draws node id, whose type array is type (type[0] its type): phase 0 beneath its children,
     * phase 1 over them. Always true, so GameScreen.drawCell never adds its own look.
     */
    public static boolean drawNode(int id, int[] type, int phase, int x, int y, int w, int h) {
        Node node = GameState.nodes[GameLogic2.toNodeIndex(id)];
        int state = node.state;
        if (phase == 0) {
            if (node.kind == 3) {
                switch (type[0]) {
                    case 9:
                        // The check box of a check box row: the box at the left edge, the tick
                        // 6 px in while checked.
                        TileRenderer.drawRotatedTile(18, x, y + (h >> 1), Graphics.VCENTER | Graphics.LEFT, 0);
                        if (isChecked(id)) {
                            TileRenderer.drawRotatedTile(17, x + 6, y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER, 0);
                        }
                        return true;
                    default:
                        break;
                }
            } else if (node.kind == 0) {
                switch (type[0]) {
                    case 2: {
                        // A text button, lit while selected or pressed (state 5 never is).
                        int drawX = x;
                        int drawY = y;
                        int pack = TileRenderer.getArrayValue(id, 3);
                        if (pack != 0) {
                            // Value 3 animates the button: the easing in bits 24-29, elapsed
                            // (bits 12-23) over total (bits 0-11) as a 16.16 fraction t. Easings 1,
                            // 2 and 4 slide in from three widths left, three widths right or three
                            // heights below, 5 keeps it off screen until t reaches 1, 6 and 7 slide
                            // it out downward and leftward.
                            int t = (((pack >> 12) & 0xfff) << 16) / (pack & 0xfff);
                            switch ((pack >> 24) & 0x3f) {
                                case 1: {
                                    int from = x - w * 3;
                                    drawX = from + (GameLogic.computeRatio(t) * (x - from) >> 16);
                                    break;
                                }
                                case 2: {
                                    int from = x + w * 3;
                                    drawX = from + (GameLogic.computeRatio(t) * (x - from) >> 16);
                                    break;
                                }
                                case 4: {
                                    int from = y + h * 3;
                                    drawY = from + (GameLogic.computeRatio(t) * (y - from) >> 16);
                                    break;
                                }
                                case 5:
                                    if (t >> 16 < 1) {
                                        drawX = 1000;
                                    }
                                    break;
                                case 6:
                                    drawY += t * (y + h * 3 - drawY) >> 16;
                                    break;
                                case 7:
                                    drawX += t * (x - w * 3 - drawX) >> 16;
                                    break;
                                default:
                                    break;
                            }
                        }
                        GameState.graphics.setColor(13039360);
                        if (state != 5 && (state == 2 || state == 1)) {
                            GameState.graphics.setColor(16765440);
                        }
                        GameState.graphics.fillRect(drawX, drawY, w, h);
                        GameState.graphics.setColor(0);
                        GameState.graphics.drawRect(drawX, drawY, w, h);
                        GameUtils.drawColoredText(1024, node.name, drawX + w / 2, drawY + (h - GameScreen.getHeightById(1024)) / 2, Graphics.TOP | Graphics.HCENTER);
                        if (GameState.showHints) {
                            // The hint mark below the selected button may leave the node's clip.
                            GameLogic2.saveClip();
                            TileRenderer.setClipRect(0, 0, 176, 220);
                            if (state == 1 && GameState.highlightMode == 1) {
                                TileRenderer.drawRotatedTile(50, drawX, drawY + h, Graphics.HCENTER | Graphics.VCENTER, 4);
                            }
                            restoreClip();
                        }
                        return true;
                    }
                    case 4:
                        // A dialog box: the background it covers, then its text box.
                        GameLogic2.drawGradient(40703, 0xffffff);
                        GameState.graphics.setColor(0);
                        GameLogic.drawScrollList(GameState.listId, GameState.listX, GameState.listY, GameState.scrollPos >> 10);
                        return true;
                    case 5:
                    case 6:
                        // Soft-key icons (GameScreen.showDialog type 3).
                        drawSlotIcon(getSlotValueOf(type[0]), x, y, w, h, state);
                        return true;
                    case 70:
                    case 89:
                        drawSlotIcon(25, x, y, w, h, state);
                        return true;
                    case 83:
                    case 84:
                        // Soft keys 83 and 84: in a blocked menu their label's text, else an icon.
                        if (TileRenderer.isBlocked()) {
                            TileRenderer.drawText(1024, node.name, x + (w >> 1), y + h - GameScreen.getHeightById(1024) + 1, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            drawSlotIcon(getSlotValueOf(type[0]), x, y, w, h, state);
                        }
                        return true;
                    case 8:
                        // The label of a check box row (EntityManager.addCheckBox), 13 px in, beside
                        // the box. Value 1 holds the row's item here, not a style.
                        GameUtils.drawColoredText(1024, node.name, x + 1 + 12, y + (h - GameScreen.getHeightById(1024)) / 2, Graphics.TOP | Graphics.LEFT);
                        return true;
                    case 22: {
                        // The level-up dialog: a frame around the open text box (15 px wider on
                        // each side while it scrolls), its text and scroll arrows.
                        int boxX = GameState.viewX;
                        int boxW = GameState.viewWidth;
                        if (GameLogic.canScroll()) {
                            boxX -= 15;
                            boxW += 30;
                        }
                        GameUtils.drawFrame(boxX, GameState.viewY, boxW, GameState.viewHeight, 13, 14, 15);
                        GameState.textColor = 0xffffff;
                        GameLogic.drawScrollList(GameState.listId, GameState.listX, GameState.listY, GameState.scrollPos >> 10);
                        EntityManager.drawScrollArrows(GameState.scrollPos > 0,
                                GameState.lineCount > 0 && GameState.scrollPos < (GameState.lineOffsets[GameState.lineCount - 1] << 10));
                        GameState.graphics.setColor(0);
                        return true;
                    }
                    default:
                        break;
                }
            }
        } else if (node.kind == 0 && type[0] == 8) {
            // Over a check box row's children: the hint mark while it is selected.
            if (state == 1 && GameState.highlightMode == 1) {
                TileRenderer.drawRotatedTile(50, x, y + h / 2, Graphics.TOP | Graphics.RIGHT, 4);
            }
        }
        return true;
    }

    // A check box is checked while the toggle of its item (value 1) is 1.
    public static boolean isChecked(int id) {
        int item = TileRenderer.getArrayValue(id, 1);
        return GameState.toggles[GameState.data[545 + ((item << 2) + 1)]] == 1;
    }

    /**
     * Option row of a menu: a text button whose check box shows its toggle.
     */
    public static int addOptionItem(int parent, String label, int x, int y, int height) {
        return GameLogic.addTextButton(label, 2, parent, x, y, Graphics.TOP | Graphics.HCENTER, true);
    }

    // A menu button pressed (state 2) runs its item's action; a check box runs its row's.
    public static void notifyNodeState(int id) {
        int item = TileRenderer.getArrayValue(id, 1);
        if (item == 0 && GameState.nodes[GameLogic2.toNodeIndex(id)].kind == 3) {
            item = TileRenderer.getArrayValue(GameState.nodes[GameLogic2.toNodeIndex(id)].parent, 1);
        }
        if (item != 0) {
            GameLogic.handleAction(item, id);
        }
    }

    // Restores the clip saved by saveClip.
    public static void restoreClip() {
        TileRenderer.setClipRect(GameState.savedClipX, GameState.savedClipY, GameState.savedClipW, GameState.savedClipH);
    }

    /**
     * Without more text below, the soft key shows action 85.
     */
    public static void updateScrollArrows() {
        GameLogic2.clearSlotPair(true);
        GameLogic2.clearSlotPair(false);
        if (!GameState.canScrollDown) {
            GameScreen.showDialog(true, 1, 85);
        }
    }

    /**
     * Lays text out in lines no wider than width - 2 * marginX inside the box, for
     * drawScrollList; '\n' breaks a line.
     */
    public static void showTextBox(int font, String text, int x, int y, int width, int height, int marginX, int marginY, int frame, boolean visible) {
        GameState.text = text;
        GameState.listId = font;
        GameState.listX = x + marginX;
        GameState.listY = y + marginY;
        GameState.viewX = x;
        GameState.viewY = y;
        GameState.viewWidth = width;
        GameState.viewHeight = height;
        GameState.visibleHeight = height - (marginY << 1);
        GameState.textAreaHeight = height;
        GameState.textVisible = visible;
        // The frame style's bit 0 lets held keys scroll the text (GameLogic.handleScrollKeys).
        GameState.scrollFlags = frame;
        GameState.selectedLine = -1;
        GameState.listOffset = 0;
        GameState.scrollPos = 0;
        int maxW = width - (marginX << 1);
        int lineH = GameScreen.getHeightById(font);
        short[] items = new short[6 * (text.length() + 1)];
        int[] offsets = new int[text.length() + 1];
        int lines = 0;
        int start = 0;
        int ly = 0;
        while (start < text.length()) {
            int end = start;
            int brk = -1;
            while (end < text.length() && text.charAt(end) != '\n') {
                if (text.charAt(end) == ' ') {
                    brk = end;
                }
                if (EntityManager.getTextWidth(font, text.substring(start, end + 1)) > maxW) {
                    break;
                }
                end++;
            }
            if (end < text.length() && text.charAt(end) != '\n' && brk > start) {
                end = brk;
            }
            if (end == start && end < text.length() && text.charAt(end) != '\n') {
                end++;
            }
            int k = lines * 6;
            items[k] = (short) start;
            items[k + 1] = (short) (end - start);
            items[k + 2] = 0;
            items[k + 3] = (short) ly;
            items[k + 4] = 0;
            items[k + 5] = (short) lineH;
            offsets[lines++] = ly;
            ly += lineH;
            start = end;
            if (start < text.length() && (text.charAt(start) == '\n' || text.charAt(start) == ' ')) {
                start++;
            }
        }
        GameState.textItems = items;
        GameState.textItemCount = lines * 6;
        GameState.lineOffsets = offsets;
        GameState.lineCount = lines;
        GameState.contentHeight = ly;
    }

    // Clears the text box of screen 15.
    public static void resetList() {
        GameState.textVisible = false;
        GameState.textItemCount = 0;
        GameState.lineCount = 0;
        GameState.scrollPos = 0;
    }

    // Level lists: moves the selection over the visible rows, six shown.
    public static void moveCursor(int dir) {
        int i = GameState.levelBase + dir;
        if (i < 0 || i >= 25 || !GameState.slotVisible[i]) {
            return;
        }
        GameState.levelBase = i;
        if (i < GameState.scrollOffset) {
            GameState.scrollOffset = i;
        }
        if (i > GameState.scrollOffset + 5) {
            GameState.scrollOffset = i - 5;
        }
    }

    // First page of the screen.
    public static void setTab(int tab) {
        GameState.pageIndex = tab;
    }

    public static void setRepaintMode(int status) {
        GameState.repaintMode = status;
    }

    /**
     * Shows text as a floating popup in the first free one of the five slots that tickItemTimers
     * runs (popupSlots, four ints each, and popupTexts): the timer word (style in bits 24 to 29,
     * elapsed in 12 to 23, duration in 0 to 11), the font, the start and the end (x high, y low).
     * It moves from (x, y) to (tx, ty) over duration ms, or stays where both are 0.
     */
    public static void showPopup(String text, int font, int x, int y, int tx, int ty, int duration, int style) {
        for (int k = 0; k < 5; k++) {
            if (GameState.popupSlots[k << 2] == 0) {
                GameState.popupSlots[k << 2] = (style << 24) | (duration > 0xfff ? 0xfff : duration);
                GameState.popupSlots[(k << 2) + 1] = font;
                GameState.popupSlots[(k << 2) + 2] = (x << 16) | (y & 0xffff);
                GameState.popupSlots[(k << 2) + 3] = tx == 0 && ty == 0 ? (x << 16) | (y & 0xffff) : (tx << 16) | (ty & 0xffff);
                GameState.popupTexts[k] = text;
                return;
            }
        }
    }

    // Draws the popups of showPopup where their time has brought them, in their style's colours,
    // over the whole screen.
    public static void drawPopups() {
        TileRenderer.setClipRect(0, 0, 176, 220);
        for (int k = 0; GameState.popupSlots != null && k < 5; k++) {
            int v = GameState.popupSlots[k << 2];
            if (v != 0) {
                int from = GameState.popupSlots[(k << 2) + 2];
                int diff = GameUtils.subtractPacked(GameState.popupSlots[(k << 2) + 3], from);
                int done = v >> 12 & 0xfff;
                int total = v & 0xfff;
                int x = GameLogic.toSignedShort(from >> 16) + GameLogic.toSignedShort(diff >> 16) * done / total;
                int y = GameLogic.toSignedShort(from & 0xffff) + GameLogic.toSignedShort(diff & 0xffff) * done / total;
                GameState.textStyle = v >> 24 & 63;
                GameUtils.drawColoredText(GameState.popupSlots[(k << 2) + 1], GameState.popupTexts[k], x, y, Graphics.TOP | Graphics.HCENTER);
                GameState.textStyle = 0;
            }
        }
    }

    // Closes the radial menu; the selected entry drops its direction index.
    public static void closeMenu() {
        GameState.menuOpen = false;
        GameState.menuType = 0;
        GameState.menuAnim = 0;
        if (GameState.selectedEntry >= 10000) {
            EntityManager.selectEntry(GameState.selectedEntry % 10000);
        }
    }

    /**
     * Raised priority: the node moves toward the front of its parent's children, which draw
     * from the last to the first.
     */
    public static void reorderNode(int id) {
        Node node = GameState.nodes[GameLogic2.toNodeIndex(id)];
        if (node.parent == -1) {
            return;
        }
        Node parent = GameState.nodes[GameLogic2.toNodeIndex(node.parent)];
        int i = 0;
        while (i < parent.childCount && parent.children[i] != id) {
            i++;
        }
        while (i > 0 && i < parent.childCount
                && GameState.nodes[GameLogic2.toNodeIndex(parent.children[i - 1])].priority < node.priority) {
            parent.children[i] = parent.children[i - 1];
            parent.children[i - 1] = id;
            i--;
        }
    }

    // Runs the update of every node under root (-1 for all).
    public static void updateHandlers(int id) {
        GameLogic.updateSprite(GameState.nodes[GameLogic2.toNodeIndex(id == -1 ? 0 : id)]);
    }

    public static void setScrollMode(int mode) {
        GameState.scrollMode = mode;
    }

    // Paints the node tree from the root.
    public static void render() {
        GameScreen.drawUnitTree(GameState.nodes[GameLogic2.toNodeIndex(0)]);
    }

    // Loading hook: lets the canvas repaint.
    public static void update() {
        GameState.canvas.repaint();
        GameState.canvas.serviceRepaints();
    }

    public static void reset() {
        GameState.queueCount = 0;
        for (int i = 0; i < 10; i++) {
            GameState.queueIds[i] = -500;
            GameState.queueWeights[i] = 0;
        }
        GameState.queueBusy = false;
    }

    public static void resetInput() {
        GameState.popupOpen = false;
        GameState.popupAnim = 0;
    }

    // Frees the images of level.
    public static void closeScreen(int level) {
        for (int i = GameState.data[level + 40]; i < GameState.data[level + 41]; i++) {
            GameState.images[i] = null;
        }
    }

    // Frees string block n.
    public static void unloadStrings(int n) {
        for (int i = GameState.data[n + 30]; i < GameState.data[n + 31]; i++) {
            GameState.strings[i] = null;
        }
    }
}
