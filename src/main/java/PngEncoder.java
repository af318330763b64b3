/*
 * Builds an 8-bit palette-indexed PNG inside the shared GameState.outBuf and also holds many
 * static game helpers that all work through GameState fields: string loading and text layout, menu
 * rebuilding, painting and updating the component tree, event dispatch for menu, popup and shop
 * actions, item drawing, and the per-frame screen driver. encodePng stages each chunk's payload in
 * GameState.header before handing it to Canvas.writeChunk, while updateCrc keeps a running CRC-32
 * in GameState.crc and writeInt appends big-endian words at outPos. tick runs physics in fixed
 * steps of 16 frameDelta units and leaves the remainder for getInterpolatedValue. updateFrame
 * decays the transition timer, switches screens once it ends, and otherwise runs per-screen
 * updates before updateTimers. Several timers are packed ints whose bits 12 to 23 divided by bits
 * 0 to 11 give their progress, read as a percentage or as a 16.16 fraction.
 */
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

public class PngEncoder {

    /**
     * Folds the first len bytes of buf into the running CRC-32 in GameState.crc, one table lookup
     * per byte. The caller supplies the starting value and any final inversion, since this method
     * sets neither. The 256-entry table is built on the first call and kept in GameState.crcTable,
     * so later calls only run the byte loop. len must not exceed buf.length.
     */
    public static void updateCrc(byte buf[], int len) {
        if (GameState.crcTable == null) {
            GameState.crcTable = new int[256];
            // Each table entry is n pushed through eight rounds of the bit-reflected CRC-32 step:
            // shift right, and XOR in the reflected polynomial whenever the bit shifted out was 1.
            // Entry 0 stays 0 because no bit is ever set.
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    if ((c & 1) != 0) {
                        c = 0xedb88320 ^ (c >>> 1);
                    } else {
                        c = c >>> 1;
                    }
                }
                GameState.crcTable[n] = c;
            }
        }
        for (int n = 0; n < len; n++) {
            // The table index is the low byte of crc XOR the data byte. buf[n] is sign-extended to
            // int, but the mask after the XOR keeps the index in 0 to 255, so a byte of -1 acts as
            // 0xFF. The unsigned shift >>> 8 brings zeros into the top byte, which the reflected
            // algorithm needs; a signed shift would copy the top bit down.
            GameState.crc = GameState.crcTable[(GameState.crc ^ buf[n]) & 0xff] ^ (GameState.crc >>> 8);
        }
    }

    /**
     * Appends value to outBuf at outPos in big-endian order and advances outPos by 4, so
     * 0x01020304 becomes the bytes 1, 2, 3, 4. outBuf needs four free bytes from outPos. Mixing >>
     * and >>> makes no difference here, because each byte cast keeps only the low 8 bits of the
     * shifted value.
     */
    public static void writeInt(int value) {
        GameState.outBuf[GameState.outPos++] = (byte) (value >> 24);
        GameState.outBuf[GameState.outPos++] = (byte) (value >>> 16);
        GameState.outBuf[GameState.outPos++] = (byte) (value >>> 8);
        GameState.outBuf[GameState.outPos++] = (byte) value;
    }

    /**
     * Writes a complete 8-bit indexed PNG into outBuf from position 0. It reads one palette index
     * byte per pixel from outBuf, starting at pixelStart, and returns the index just past the last
     * pixel byte read. outEnd marks the end of the PNG. Input and output share outBuf, so written
     * bytes must never overtake unread pixels. Each block's pixels are copied into header before
     * its chunk is written.
     */
    public static int encodePng(int pixelStart) {
        // Resetting outPos puts the signature at outBuf[0], so the outEnd stored at the end is
        // counted from the PNG's first byte. The 8-byte signature is staged in a local array and
        // written with Canvas.writeBytes, while every chunk payload below is staged in
        // GameState.header instead.
        GameState.outPos = 0;
        // PNG signature
        byte[] header = new byte[8];
        header[0] = (byte) -119;
        header[1] = (byte) 80;
        header[2] = (byte) 78;
        header[3] = (byte) 71;
        header[4] = (byte) 13;
        header[5] = (byte) 10;
        header[6] = (byte) 26;
        header[7] = (byte) 10;
        Canvas.writeBytes(header, 8);
        // With flipped set, the PNG's width is GameState.height and its height is GameState.width.
        // Pixels are still read as plain rows of imageWidth bytes, so the indices in outBuf must
        // already be laid out for the swapped size.
        int imageWidth = GameState.flipped ? GameState.height : GameState.width;
        int imageHeight = GameState.flipped ? GameState.width : GameState.height;
        int palette = GameState.paletteIndex;
        DrawUtil.writeIntAt(0, imageWidth);
        DrawUtil.writeIntAt(4, imageHeight);
        // Bytes 8 to 12 of the IHDR payload follow the width and height written at offsets 0 and
        // 4: bit depth 8, colour type 3 (palette indices), then compression, filter and interlace
        // methods 0. Together they make the 13 bytes passed to writeChunk.
        GameState.header[8] = (byte) 8;
        GameState.header[9] = (byte) 3;
        GameState.header[10] = (byte) 0;
        GameState.header[11] = (byte) 0;
        GameState.header[12] = (byte) 0;
        Canvas.writeChunk(GameState.ihdrType, 13);
        // RGB565 palette entries expanded to 8 bits per channel
        for (int n = 1; n < GameState.palettes[palette].length; n++) {
            int color = GameState.palettes[palette][n];
            // Each channel's low bits are filled from its own top bits, so the full range maps
            // onto 0 to 255. Red 31 gives (31 << 3) + (31 >> 2) = 248 + 7 = 255, green 63 gives
            // 252 + 3 = 255, and 0 stays 0. Entry n lands at header[3n] to header[3n + 2].
            int v = (color >> 11) & 0x1f;
            GameState.header[n * 3] = (byte) ((v << 3) + (v >> 2));
            v = (color >> 5) & 0x3f;
            GameState.header[(n * 3) + 1] = (byte) ((v << 2) + (v >> 4));
            v = color & 0x1f;
            GameState.header[(n * 3) + 2] = (byte) ((v << 3) + (v >> 2));
        }
        Canvas.writeChunk(GameState.paletteType, (GameState.palettes[palette].length * 3) + 3);
        // A one-byte transparency chunk. For indexed images PNG applies its entries in order from
        // palette index 0, so only index 0 gets an alpha value and all other indices stay opaque.
        Canvas.writeChunk(GameState.transType, 1);
        int pixelPos = pixelStart;
        GameState.remaining = pixelPos - GameState.dataStart;
        GameState.header[0] = (byte) 120;
        GameState.header[1] = (byte) -38;
        // Every piece of the zlib stream goes out under the chunk type zlibHeader: these two
        // header bytes, each stored block, and the 4-byte Adler-32 trailer. A PNG decoder joins
        // the payloads of consecutive IDAT chunks into one stream, so this split is allowed when
        // that type is IDAT.
        Canvas.writeChunk(GameState.zlibHeader, 2);
        // stored deflate blocks, each row prefixed with a zero filter byte; a and b form the Adler-32 sum
        int a = 1;
        int b = 0;
        // Each row is one filter byte (0, no filter) followed by imageWidth indices. A 3 x 2 image
        // gives total 8, with filter bytes at stream positions 0 and 4. Adler-32 starts with a = 1
        // and b = 0.
        int total = (imageWidth + 1) * imageHeight;
        int rowPos = 0;
        do {
            // Blocks hold at most 4087 bytes, so a chunk payload is at most 4092 bytes: the 5-byte
            // stored-block header plus the data, all staged in GameState.header, which must be at
            // least that long. A 100 x 60 image has 6060 stream bytes and goes out as blocks of
            // 4087 and 1973.
            int len = total > 4087 ? 4087 : total;
            total -= len;
            for (int p = 0; p < len; p++) {
                int dataByte = 0;
                // rowPos counts stream positions across all blocks, so a row split between two
                // blocks still has its filter byte in the right place. Positions divisible by
                // imageWidth + 1 get 0, and every other position consumes the next pixel byte from
                // outBuf.
                if (rowPos++ % (imageWidth + 1) != 0) {
                    dataByte = GameState.outBuf[pixelPos++];
                }
                GameState.header[p + 5] = (byte) dataByte;
                // Java bytes are signed, so indices 128 to 255 read as negative. Adding 256 first
                // makes the checksum use the unsigned value: index 200 reads as -56 and adds 256 -
                // 56 = 200 to a. The byte written to header is not affected.
                if (dataByte < 0) {
                    a += 256;
                }
                a += dataByte;
                b += a;
                // Reducing both sums modulo 65521 after every byte keeps them far from int
                // overflow: a stays below 65521, and b stays below twice that before its own
                // reduction.
                a = a % 65521;
                b = b % 65521;
            }
            // The first stored-block header byte holds BFINAL in bit 0 with block type 00 (stored)
            // above it. Only the last block, the one that empties total, carries 1.
            if (total == 0) {
                GameState.header[0] = (byte) 1;
            } else {
                GameState.header[0] = (byte) 0;
            }
            // LEN goes out low byte first, followed by NLEN, its ones' complement, as the deflate
            // stored-block format requires. For len 4087 (0x0FF7) the bytes are F7 0F, then 65535
            // - 4087 = 61448 (0xF008) as 08 F0.
            GameState.header[1] = (byte) len;
            GameState.header[2] = (byte) (len >>> 8);
            GameState.header[3] = (byte) (65535 - len);
            GameState.header[4] = (byte) ((65535 - len) >>> 8);
            Canvas.writeChunk(GameState.zlibHeader, len + 5);
        } while (total > 0);
        // The zlib trailer is the Adler-32 value b * 65536 + a over all uncompressed stream bytes,
        // filter bytes included. It is placed in header by DrawUtil.writeIntAt and sent as a
        // 4-byte data chunk.
        DrawUtil.writeIntAt(0, (b << 16) + a);
        Canvas.writeChunk(GameState.zlibHeader, 4);
        // An empty chunk of type endType closes the image.
        Canvas.writeChunk(GameState.endType, 0);
        GameState.outEnd = GameState.outPos;
        return pixelPos;
    }

    /**
     * Width of frame 0 of image imageId.
     */
    public static int getImageWidth(int imageId) {
        int index = GameEngine.getImageIndex(imageId, 0);
        return GameState.images[index].getWidth();
    }

    /**
     * Keeps the top 4 bits of each RGB channel and copies them into the low 4 bits, so each
     * channel snaps to a multiple of 17: 0x8A3FF0 becomes 0x8833FF. The mask also drops any bits
     * above the 24 colour bits before Graphics.setColor.
     */
    public static void setDrawColor(int color) {
        color = (color & 0xf0f0f0) + ((color & 0xf0f0f0) >> 4);
        GameState.graphics.setColor(color);
    }

    /**
     * Returns half of value when bit 0 of flags is set, value itself when only bit 3 (8) is set,
     * and 0 otherwise. Bit 0 wins when both are present, so flags 9 with value 10 gives 5. The
     * halving is an arithmetic shift, so negative values round toward negative infinity: -5 gives
     * -3.
     */
    public static int scaleForFlags(int flags, int value) {
        if ((flags & 1) != 0) {
            return value >> 1;
        }
        if ((flags & 8) != 0) {
            return value;
        }
        return 0;
    }

    /**
     * Restarts frame timing. The frame, lag and delta counters, elapsedTime, the skipped flag, the
     * first four keyRepeat entries, the last input time and idleTime go to zero, and a repaint is
     * requested. lastFrameTime becomes the current clock minus startTime, with the millisecond
     * clock truncated to int first. updateFrame calls this after every screen switch.
     */
    public static void resetState() {
        GameState.frameCount = 0;
        GameState.frameLag = 0;
        GameState.frameDelta = 0;
        GameState.elapsedTime = 0;
        GameState.frameSkipped = false;
        GameState.lastFrameTime = ((int) System.currentTimeMillis()) - GameState.startTime;
        for (int n = 0; n < 4; n++) {
            GameState.keyRepeat[n] = 0;
        }
        GameState.lastInputTime = 0L;
        GameState.needsRepaint = true;
        GameState.idleTime = 0;
    }

    /**
     * Writes the whole options byte array to the record named "ropt". resetSlot and updateFrame
     * call it right after changing options[4], so the stored copy stays in step.
     */
    public static void saveOptions() {
        DrawUtil.saveRecord("ropt", GameState.options);
    }

    /**
     * Fills data from off for length bytes out of GameState.resourceStream. It loops because
     * InputStream.read may return fewer bytes than asked for; each pass moves off forward and
     * length down by the count read. A length of 0 reads nothing.
     */
    public static void readFully(int off, int length, byte[] data) throws IOException {
        int n;
        while (length > 0) {
            n = GameState.resourceStream.read(data, off, length);
            off += n;
            length -= n;
        }
    }

    /**
     * data[33 + block] and data[34 + block] give the first and the end (exclusive)
     * string index of this block. The strings are read as UTF from resource
     * stringFiles[block]. A non-null first string means the block is already loaded.
     */
    public static void loadStrings(int block) {
        if (GameState.strings[GameState.data[33 + block]] != null) {
            return;
        }
        try {
            GameLogic.openResource("l", GameState.stringFiles[block]);
            for (int n = GameState.data[33 + block]; n < GameState.data[34 + block]; n++) {
                GameState.strings[n] = GameState.resourceStream.readUTF();
            }
            // This save runs only when every string of the block has been read, because any
            // exception jumps straight to the catch. Strings read before a failure stay filled, so
            // a block whose first string loaded is treated as loaded on the next call.
            GameLoop.saveOptions();
        } catch (Exception e) {
            // strings that fail to load stay null
        }
    }

    /**
     * Replaces only the first "%index" in str with value; str comes back unchanged when it is
     * absent. ("%1:%2", "05", 1) gives "05:%2".
     */
    public static String replacePlaceholder(String str, String value, int index) {
        String placeholder = "%" + index;
        int i = str.indexOf(placeholder);
        if (i == -1) {
            return str;
        }
        return str.substring(0, i) + value +
                str.substring(i + placeholder.length(), str.length());
    }

    /**
     * Clearing modalShown also lets layoutText resume its periodic repaints, which it skips only
     * while modalActive and modalShown are both true. GameLogic.navigateBack runs afterwards.
     */
    public static void dismissModal() {
        GameState.modalShown = false;
        GameLogic.navigateBack();
    }

    /**
     * Rebuilds the menu on top of menuStack from the short table GameState.data. data[543 + menu]
     * gives menuBase, and the record at data[503 + menuBase] holds the type (bit 15 cleared), a
     * parameter, and type-specific fields from offset 2. Type 0 gathers item entries into
     * menuItems, and type 1 sets menuText as a single item. menuScroll is reset and then clamped
     * so menuCursor lies inside a window of menuVisibleRows rows.
     */
    public static void setupMenu() {
        int menu = GameState.menuStack[GameState.menuDepth];
        short menuBase = GameState.data[menu + 543];
        GameState.menuType = (short) (GameState.data[503 + menuBase] & ~0x8000);
        GameState.menuParam = GameState.data[503 + (menuBase + 1)];
        GameState.menuItemCount = 0;
        GameState.menuScroll = 0;
        Canvas.clearArea(0, false);
        // menuVisibleRows is the space left in a 159-pixel-tall area after one font-0 line, a
        // 14-pixel margin and another font-0 line, divided by the font-1024 row height. With
        // heights 10 and 12 it is (159 - 10 - 24) / 12 = 10. A zero row height skips the division
        // and keeps the previous value.
        int rowHeight = GameEngine.getFontHeight(1024);
        if (rowHeight != 0) {
            GameState.menuVisibleRows = (159 - GameEngine.getFontHeight(0) - (14 + GameEngine.getFontHeight(0))) / rowHeight;
        }
        // menuScroll was just reset to 0, so the first check only matters for a negative cursor.
        // The second check scrolls just far enough that the cursor becomes the last visible row:
        // cursor 12 with 10 rows gives scroll 3, showing rows 3 to 12.
        if (GameState.menuScroll > GameState.menuCursor) {
            GameState.menuScroll = GameState.menuCursor;
        }
        if (GameState.menuScroll <= GameState.menuCursor - GameState.menuVisibleRows) {
            GameState.menuScroll = (GameState.menuCursor - GameState.menuVisibleRows) + 1;
        }
        if (GameState.menuType == 0) {
            // Entries sit from offset 3 onward, and data[503 + menuBase + 2] counts them. Entries
            // of -1 are skipped, as are entries whose four-short record at data[550 + entry * 4]
            // has 2 in its third field. The rest are packed into menuItems in order.
            for (int n = 3; n < GameState.data[503 + (menuBase + 2)] + 3; n++) {
                short entry = GameState.data[503 + (menuBase + n)];
                if (entry != -1 && GameState.data[550 + ((entry << 2) + 2)] != 2) {
                    GameState.menuItems[GameState.menuItemCount] = entry;
                    GameState.menuItemCount++;
                }
            }
        } else if (GameState.menuType == 1) {
            String info = "";
            short textKind = GameState.data[503 + (menuBase + 2)];
            short stringId = GameState.data[503 + (menuBase + 3)];
            // Only text kind 1 yields text, taken from strings[stringId], and menu 3 also appends
            // strings[93] after a blank line. Any other kind leaves menuText empty, and the page
            // still counts as one item.
            switch (textKind) {
                case 1:
                    info = GameState.strings[stringId];
                    if (menu == 3) {
                        info = info + "\n\n" + GameState.strings[93];
                    }
                    break;
                default:
                    break;
            }
            GameState.menuText = info;
            GameState.menuItemCount++;
        }
        // showLevelSelect is told about the menu with second argument 0 when it is built, unless
        // menuOverlay or menuSilent is set. popState passes 1 for the menu being left.
        if (!GameState.menuOverlay && !GameState.menuSilent) {
            GameLoop.showLevelSelect(menu, 0, 0);
        }
        if (GameState.menuType == 0) {
            GameEngine.getFontHeight(1024);
            GameEngine.getFontHeight(0);
        }
    }

    /**
     * Passes action to GameLoop.triggerAction with second argument 1. handleEvent makes the same
     * call directly for events 5 and 6, with actions 10 and 11.
     */
    public static void runAction(int action) {
        if (Canvas.isScrolling()) {
        }
        GameLoop.triggerAction(action, 1);
    }

    /**
     * Notifies GameLoop.showLevelSelect for the menu being left, then drops one level and restores that
     * level's cursor. menuDepth must be at least 1 on entry, or menuCursorStack is read at -1.
     */
    public static void popState() {
        // The menu being left is the top of menuStack, or 0 when no menu is active or menuDepth is
        // negative. getItemKind and drawItem compute the current menu the same way.
        GameLoop.showLevelSelect((!GameState.menuActive || GameState.menuDepth < 0) ? 0 : GameState.menuStack[GameState.menuDepth], 1, 0);
        GameState.menuDepth--;
        GameState.menuCursor = GameState.menuCursorStack[GameState.menuDepth];
        // setupMenu rebuilds from the new top entry and re-clamps menuScroll around the restored
        // cursor.
        setupMenu();
    }

    /**
     * Walks from node up through its ancestors, stopping at a node with no parent (-1) or at a
     * parent without motion. For each moving parent it takes the child's step from the parent's
     * motion with the low 8 bits dropped. When that step would push the child past an edge of the
     * parent, it passes the parent the offset that puts the child exactly on that edge, with
     * Integer.MIN_VALUE for the axis it leaves alone. Then it moves one level up.
     */
    public static void layoutChildren(int node) {
        while (true) {
            ComponentNode child = GameState.nodes[GameLoop.resolveSlot(node)];
            if (child.parent == -1) {
                return;
            }
            ComponentNode parentNode = GameState.nodes[GameLoop.resolveSlot(child.parent)];
            if (parentNode.motion == null) {
                return;
            }
            int dx = Canvas.computeClampDelta(child.id, parentNode.motion[0] >> 8);
            int dy = GameLoop.chooseValue(child.id, parentNode.motion[1] >> 8);
            // Left edge: child.x 5 with dx -8 would reach -3, so -5 is passed. Right edge: child.x
            // 80 and width 30 in a parent 100 wide, with dx 5, would end at 115, so 100 - 30 - 80
            // = -10 is passed. The vertical checks below follow the same pattern.
            if (child.x + dx < 0) {
                GameScreen.setClampedPosition(child.parent, -child.x, Integer.MIN_VALUE);
            } else if ((child.x + child.width) + dx > parentNode.width) {
                GameScreen.setClampedPosition(child.parent, (parentNode.width - child.width) - child.x, Integer.MIN_VALUE);
            }
            if (child.y + dy < 0) {
                GameScreen.setClampedPosition(child.parent, Integer.MIN_VALUE, -child.y);
            } else if ((child.y + child.height) + dy > parentNode.height) {
                GameScreen.setClampedPosition(child.parent, Integer.MIN_VALUE, (parentNode.height - child.height) - child.y);
            }
            node = child.parent;
        }
    }

    public static void resetEvents() {
        GameState.eventCount = 0;
    }

    /**
     * Fills the preallocated event object at index eventCount with sink as target, source, state 1
     * and time lastFrameTime, then advances eventCount. The objects are reused, not created, so
     * events must have a slot at eventCount. resetEvents rewinds the count, and the next call
     * overwrites slot 0.
     */
    public static void recordEvent(int source, int sink, int eventType) {
        GameState.events[GameState.eventCount].target = sink;
        GameState.events[GameState.eventCount].source = source;
        GameState.events[GameState.eventCount].state = 1;
        GameState.events[GameState.eventCount].time = GameState.lastFrameTime;
        GameState.eventCount++;
    }

    /**
     * Sets the given bits on the node behind handle, resolved through GameLoop.resolveSlot. Bits
     * already set stay set, so this never clears anything.
     */
    public static void setComponentFlag(int handle, int flags) {
        ComponentNode node = GameState.nodes[GameLoop.resolveSlot(handle)];
        node.flags |= flags;
    }

    /**
     * After Canvas.clearComponentFlags runs on the node, bits 12 to 14 of its state (0x7000) are
     * set.
     */
    public static void setComponentStyle(int handle, int style) {
        ComponentNode node = GameState.nodes[GameLoop.resolveSlot(handle)];
        Canvas.clearComponentFlags(node);
        node.state |= 0x7000;
    }

    /**
     * Blends motion[1] and motion[3] by how far tickAccumulator has got through the current
     * 16-unit step. The weight is accumulator * 256 / 16, which runs from 0 to 240 while the
     * accumulator stays below 16. The result is (motion[1] * weight + motion[3] * (256 - weight))
     * >> 16, computed in long to avoid overflow. With accumulator 8 the weight is 128, so
     * motion[1] = 65536 and motion[3] = 0 give 128. A node without motion gives 0.
     */
    public static int getInterpolatedValue(int handle) {
        ComponentNode node = GameState.nodes[GameLoop.resolveSlot(handle)];
        if (node.motion == null) {
            return 0;
        }
        long weight = (((long) GameState.tickAccumulator) << 8) / 16L;
        return (int) (((((long) node.motion[1]) * weight) + (((long) node.motion[3]) * (256L - weight))) >> 16);
    }

    /**
     * Draws a node whose flag bit 0 is set, then its subtree. With flag 0x40, a frame is drawn in
     * pass 0 before the children and in pass 1 after them, through drawBadge for kind 0 and
     * GameEngine.drawWidgetFrame otherwise. Children are painted with the clip narrowed to the
     * overlap of the current clip and the node's rectangle. They are visited for q from childCount
     * - 1 down to 0, each resolved by GameLoop.findBestDirection.
     */
    public static void paintComponent(ComponentNode self) {
        if ((self.flags & 1) != 0) {
            // The clip in force on entry is saved because each recursive call narrows the clip
            // again. Restoring it after the children means the pass-1 frame and the siblings drawn
            // later use the outer clip.
            int savedX = GameState.clipX;
            int savedY = GameState.clipY;
            int savedW = GameState.clipWidth;
            int savedH = GameState.clipHeight;
            int nodeX = GameLogic.getRecordValue(self.id, 0);
            int nodeY = Canvas.getClipValue(self.id, 0);
            if ((self.flags & 0x40) != 0) {
                if (self.kind != 0) {
                    GameEngine.drawWidgetFrame(self.id, 0, nodeX, nodeY, self.width, self.height);
                } else {
                    drawBadge(self.id, self.style, 0, nodeX, nodeY, self.width, self.height);
                }
            }
            // The clip rectangle is one pixel wider and taller than the node and is intersected
            // with the current clip. A node at x 10 with width 20 spans 10 to 31, so under a clip
            // from 0 to 25 the new clip starts at 10 with width 15.
            int spanW = self.width + 1;
            int spanH = self.height + 1;
            int clipLeft = GameState.clipX;
            int clipTop = GameState.clipY;
            int clipRight = clipLeft + GameState.clipWidth;
            int clipBottom = clipTop + GameState.clipHeight;
            int left = nodeX;
            int top = nodeY;
            int right = nodeX + spanW;
            int bottom = nodeY + spanH;
            if (nodeX < clipLeft) {
                left = clipLeft;
            }
            if (right > clipRight) {
                right = clipRight;
            }
            if (nodeY < clipTop) {
                top = clipTop;
            }
            if (bottom > clipBottom) {
                bottom = clipBottom;
            }
            DrawUtil.clipRect(left, top, right - left, bottom - top);
            for (int q = self.childCount - 1; q >= 0; q--) {
                paintComponent(GameState.nodes[GameLoop.findBestDirection(self, q)]);
            }
            DrawUtil.clipRect(savedX, savedY, savedW, savedH);
            if ((self.flags & 0x40) != 0) {
                if (self.kind != 0) {
                    GameEngine.drawWidgetFrame(self.id, 1, nodeX, nodeY, self.width, self.height);
                    return;
                }
                drawBadge(self.id, self.style, 1, nodeX, nodeY, self.width, self.height);
            }
        }
    }

    /**
     * Per-frame refresh of the tree below self. A disabled node skips itself and its whole
     * subtree. Kind 1 nodes go to GameScreen.updateUnitState. Kind 3 nodes mirror an option: stat
     * 0 names an index into options, with -1 meaning none, and the node's flag state follows
     * whether that option byte is non-zero. Children are then visited in index order through
     * GameLoop.findBestDirection.
     */
    private static void updateComponent(ComponentNode self) {
        if (self.disabled) {
            return;
        }
        int handle = self.id;
        ComponentNode node = GameState.nodes[GameLoop.resolveSlot(handle)];
        switch (node.kind) {
            case 1:
                GameScreen.updateUnitState(handle);
                break;
            case 3:
                int option = GameScreen.getStatValue(handle, 0);
                if (option != -1) {
                    DrawUtil.setFlagState(handle, GameState.options[option] != 0);
                }
                break;
            default:
                break;
        }
        for (int i = 0; i < self.childCount; i++) {
            updateComponent(GameState.nodes[GameLoop.findBestDirection(self, i)]);
        }
    }

    /**
     * Allocates a node of the given kind under parent, sets its rectangle, and sets flag 0x40 so
     * paintComponent draws its frame passes once bit 0 is also set. Returns the new node's id.
     */
    public static int createComponent(int parent, int kind, int x, int y, int width, int height, boolean flag) {
        ComponentNode node = GameEngine.allocateNode(parent, kind);
        node.x = x;
        node.y = y;
        node.width = width;
        node.height = height;
        node.flags |= 0x40;
        return node.id;
    }

    /**
     * Fixed-step update. frameDelta is added to tickAccumulator, and for every full 16 units
     * physics and entity stats run once on the root and 16 is removed. Accumulator 10 with delta
     * 25 gives 35, which runs two steps and leaves 3 for getInterpolatedValue's blend. The work
     * after the loop runs exactly once however many steps ran, and lastDelta keeps the delta read
     * on entry.
     */
    public static void tick() {
        int delta = GameState.frameDelta;
        GameState.tickAccumulator += GameState.frameDelta;
        while (GameState.tickAccumulator >= 16) {
            // In input mode 1 the focus falls back to node 0 whenever the focused slot is no
            // longer active; this is checked before each fixed step.
            if (GameState.inputMode == 1 && !Canvas.isSlotActive(GameState.focusedNode)) {
                GameState.focusedNode = 0;
            }
            GameLogic.updatePhysics(GameState.nodes[0]);
            GameScreen.updateEntityStats(GameState.nodes[0]);
            GameState.tickAccumulator -= 16;
        }
        updateComponent(GameState.nodes[0]);
        GameLoop.expireIdleUnits();
        GameState.lastDelta = delta;
    }

    /**
     * Lays text out to width maxWidth in font font and writes the result into GameState tables.
     * wordEntries holds either six shorts per text run (start, length, x, y, width, height) or one
     * negative short per style tag. imageEntries holds four shorts per image (id, x, y, height),
     * and lineOffsets holds the top y of each line. With save set, the arguments are also kept in
     * the saved fields. centered starts the text centred.
     */
    public static void layoutText(int textId, int font, String text, int maxWidth, int visibleHeight, boolean save, boolean centered) {
        GameState.textPage = 0;
        GameState.lineCount = 0;
        GameState.textScroll = 0;
        GameEngine.startScroll(0, 0);
        int timer = (int) System.currentTimeMillis();
        // layoutReady stays false from here until the tables are complete at the end, so any
        // repaint served during the layout runs while it is false.
        GameState.layoutReady = false;
        if (save) {
            GameState.savedTextId = textId;
            GameState.savedFont = font;
            GameState.savedWidth = maxWidth;
            GameState.savedHeight = visibleHeight;
            GameState.savedText = text;
            GameState.savedCentered = centered;
        }
        GameState.textId = textId;
        GameState.currentText = null;
        GameState.currentText = text;
        GameState.visibleHeight = visibleHeight;
        GameState.wordEntryCount = 0;
        GameState.scrollLineLimit = 0;
        GameState.textMaxWidth = 0;
        GameState.textSelection = -1;
        int wordPos = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        // lineHeight and spaceWidth always follow the current font, and font tags change all three
        // values. rowHeight is the tallest item on the line being built.
        int lineHeight = GameEngine.getFontHeight(font);
        int spaceWidth = GameLogic.measureText(font, " ");
        int rowHeight = 0;
        int align = centered ? 2 : 0;
        GameState.lineOffsets[0] = 0;
        int lineIndex = 1;
        int cursorX = 0;
        // rightEdge is where the current segment must end. A floating image narrows the lines
        // beside it: floatLeft and floatRight bound those lines, and floatBottom is the y below
        // which full width returns, with -1 meaning no float.
        int rightEdge = maxWidth;
        int imagePos = 0;
        int floatLeft = 0;
        int floatRight = maxWidth;
        int floatBottom = -1;
        int vAlignImage = 0;
        int hAlignImage = 0;
        // hAlignWord, hAlignImage, vAlignWord and vAlignImage index the first word or image entry
        // not yet shifted horizontally or centred vertically. Each segment or line shifts its
        // entries in place once it ends, and then the markers move past them.
        int wordWidth = 0;
        int vAlignWord = 0;
        int alignChanged = 0;
        int hAlignWord = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int nextAlign = align;
        int length = text.length();
        while (pos < length) {
            // keep the screen responsive during long layouts
            if ((!GameState.modalActive || !GameState.modalShown) && (int) (System.currentTimeMillis() - timer) > 250) {
                GameState.layoutInProgress = true;
                GameScreen.serviceRepaint();
                timer = (int) System.currentTimeMillis();
            }
            char ch = text.charAt(pos);
            pos++;
            int lineBreak = 0;
            int forcedBreak = 0;
            switch (ch) {
                case '\n':
                    // A newline below a floating image first lowers lineY so that the rowHeight
                    // added at the break lands exactly on floatBottom. lineY 20, floatBottom 50
                    // and rowHeight 12 move lineY to 38, and the next line starts at 50. Clearing
                    // floatBottom then makes the break restore full width.
                    if (lineY < floatBottom - rowHeight) {
                        lineY = floatBottom - rowHeight;
                    }
                    floatBottom = -1;
                    lineBreak = 1;
                    forcedBreak = 1;
                    break;
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c': {
                    // tag with a numeric argument terminated by ':'
                    int tagStart = pos - 1;
                    int tagValue = 0;
                    // The tag is followed by decimal digits and ':', so the tag then "12:" gives
                    // 12. The text must contain that ':' or charAt runs past the end. pos is left
                    // just past the ':'.
                    for (; text.charAt(pos) != ':'; pos++) {
                        tagValue = tagValue * 10 + (text.charAt(pos) - 48);
                    }
                    pos++;
                    if (ch != '\u0019' && ch != '\u001c') {
                        if (ch == '\u001b') {
                            GameState.wordEntries[wordPos++] = (short) -(tagValue + 1 + 16383);
                            break;
                        }
                        GameState.wordEntries[wordPos++] = (short) -(tagValue + 1);
                        // Font change: getStyleFont turns the tag value into the font used for
                        // measuring from here on.
                        spaceWidth = GameLogic.measureText(font = getStyleFont(tagValue), " ");
                        lineHeight = GameEngine.getFontHeight(font);
                        // If nothing has been placed on this segment yet, the row height restarts
                        // from the new font's height, so a font change at the start of a line can
                        // make the row shorter as well as taller.
                        if (cursorX == lineStartX) {
                            rowHeight = lineHeight;
                        }
                        break;
                    }
                    // Canvas.getItemSize packs the image width into the high 16 bits and the
                    // height into the low 16.
                    int size = Canvas.getItemSize(tagValue);
                    int imageWidth = size >> 16 & 0xffff;
                    int imageHeight = size & 0xffff;
                    if (ch == '\u0019') {
                        itemX = cursorX;
                        // An inline image that would overrun rightEdge is moved to the next line
                        // by rereading its tag from tagStart, but only when it fits within
                        // maxWidth. An image wider than a full line is placed anyway, since a new
                        // line would not fit it either. With maxWidth 100 and cursorX 80, a
                        // 30-wide image wraps and a 120-wide one stays.
                        if ((cursorX += imageWidth) > rightEdge && maxWidth >= imageWidth) {
                            pos = tagStart;
                            lineBreak = 1;
                            cursorX -= imageWidth;
                            break;
                        }
                        GameState.imageEntries[imagePos++] = (short) tagValue;
                        GameState.imageEntries[imagePos++] = (short) itemX;
                        GameState.imageEntries[imagePos++] = (short) lineY;
                        GameState.imageEntries[imagePos++] = (short) imageHeight;
                        if (rowHeight < imageHeight) {
                            rowHeight = imageHeight;
                        }
                        lineEndX = cursorX;
                        if (pos == length) {
                            lineBreak = 1;
                        }
                        break;
                    }
                    // A floating image is placed only at the very start of a line. Anywhere else,
                    // the code below ends the line and rereads the tag from tagStart so that it
                    // starts the next line.
                    if (cursorX == 0) {
                        switch (align) {
                            // Left float: the image sits at x 0 and the text starts to its right.
                            // Right float: the image sits against maxWidth, and the right margins
                            // shrink to its left edge. Centred: the image takes a row of its own
                            // height, the line is broken, and an extra line offset is added every
                            // lineHeight pixels inside it, so lineHeight 10 and image height 35
                            // add lineY + 10, + 20 and + 30.
                            case 0:
                                itemX = 0;
                                floatLeft = imageWidth;
                                cursorX = imageWidth;
                                break;
                            case 1: {
                                int edge = maxWidth - imageWidth;
                                itemX = edge;
                                floatRight = edge;
                                rightEdge = edge;
                                break;
                            }
                            case 2:
                                itemX = (maxWidth - imageWidth) / 2;
                                rowHeight = imageHeight;
                                lineBreak = 1;
                                forcedBreak = 1;
                                for (int offset = lineHeight; offset < imageHeight; offset += lineHeight) {
                                    GameState.lineOffsets[lineIndex] = (short) (lineY + offset);
                                    lineIndex++;
                                }
                                break;
                            default:
                                break;
                        }
                        lineStartX = cursorX;
                        // floatBottom is two pixels below the image, and lines start beside the
                        // image until lineY passes it.
                        floatBottom = lineY + imageHeight + 2;
                        GameState.imageEntries[imagePos++] = (short) tagValue;
                        GameState.imageEntries[imagePos++] = (short) itemX;
                        GameState.imageEntries[imagePos++] = (short) lineY;
                        GameState.imageEntries[imagePos++] = (short) imageHeight;
                        // Both markers move past the floating image's entry, so line alignment
                        // never shifts it and row centring never moves it.
                        vAlignImage = imagePos;
                        hAlignImage = imagePos;
                        break;
                    }
                    lineBreak = 1;
                    forcedBreak = 1;
                    pos = tagStart;
                    break;
                }
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    // A change of alignment is recorded in nextAlign. It takes effect in the
                    // alignment step after this character, which first aligns the segment built so
                    // far with the old alignment.
                    alignChanged = 1;
                    nextAlign = ch - 20;
                    // Leaving centre alignment in mid-line ends the line first. Leaving right
                    // alignment for left does so only when centered is set.
                    if (centered && align == 1 && nextAlign == 0 && cursorX > lineStartX) {
                        lineBreak = 1;
                    }
                    if (align == 2 && nextAlign != 2 && cursorX > lineStartX) {
                        lineBreak = 1;
                    }
                    break;
                case ' ':
                    // A space counts once, and only after something is already on the current
                    // segment. Leading spaces are dropped, and a run of spaces collapses to one
                    // spaceWidth.
                    if (cursorX > lineStartX) {
                        cursorX += spaceWidth;
                    }
                    for (; pos < length && text.charAt(pos) == ' '; pos++) {
                    }
                    break;
                default: {
                    pos--;
                    int wordStart = pos;
                    // A word entry may hold several words. The scan measures from wordStart to
                    // each break character and keeps going past spaces while the text still fits,
                    // with lastFit marking the end of the longest fitting run. So "ab cd", when it
                    // fits, becomes one entry.
                    int lastFit = -1;
                    int available = rightEdge - cursorX;
                    int wrapAfter = 0;
                    int fullWidth = floatRight - floatLeft;
                    for (; pos <= length; pos++) {
                        int c = pos == length ? -1 : (int) text.charAt(pos);
                        // Break characters are space, newline, tab, the tag codes 19 to 28, and -1
                        // for the end of the text. The width is measured only at these points.
                        if (c == 32 || c == 10 || c == 9 || c >= 19 && c <= 28 || c == -1) {
                            int measured = GameLogic.measureText(font, text.substring(wordStart, pos));
                            if (measured > available) {
                                if (lastFit >= 0) {
                                    pos = lastFit;
                                    // When the overflow comes after a space and the part beyond
                                    // the last fit (measured - wordWidth) is narrower than a full
                                    // line, wrapAfter ends the line right after the fitted part is
                                    // placed.
                                    if (c == 32 && measured - wordWidth < fullWidth) {
                                        wrapAfter = 1;
                                    }
                                    break;
                                }
                                // Nothing fitted. If this line is narrower than a full line,
                                // because text is already on it or a float sits beside it, and the
                                // word would fit a full line, the word moves whole to the next
                                // line: this line ends with pos back at wordStart.
                                if (available < fullWidth && measured < fullWidth) {
                                    pos = wordStart;
                                    lineBreak = 1;
                                    break;
                                }
                                // the word alone is too wide: split it where it stops fitting
                                pos = wordStart + 1;
                                int partial = GameLogic.measureText(font, text.substring(wordStart, pos));
                                int fitted = partial;
                                // Characters are added one by one until the prefix reaches
                                // available. fitted keeps the last width below that, and pos is
                                // stepped back to that prefix's end. If not even one character
                                // fits, the word goes to the next line when that character is
                                // narrower than a full line. Otherwise that single character is
                                // placed anyway, so the layout always moves forward.
                                for (; partial < available; partial = GameLogic.measureText(font, text.substring(wordStart, pos))) {
                                    pos++;
                                    fitted = partial;
                                }
                                wordWidth = fitted;
                                if (wordStart == --pos) {
                                    if (partial < fullWidth) {
                                        lineBreak = 1;
                                        break;
                                    }
                                    pos++;
                                    wordWidth = GameLogic.measureText(font, text.substring(wordStart, pos));
                                }
                                break;
                            }
                            lastFit = pos;
                            wordWidth = measured;
                            // When the run ends at a newline, tag or end of text rather than a
                            // space, trailing spaces are trimmed from it and its width is measured
                            // again. pos is left on the break character so the next pass handles
                            // it.
                            if (c != 32) {
                                for (; text.charAt(pos - 1) == ' '; pos--) {
                                }
                                wordWidth = pos > wordStart ? GameLogic.measureText(font, text.substring(wordStart, pos)) : 0;
                                break;
                            }
                        }
                    }
                    // Each placed run adds six shorts: start, length, x, top y, width and height.
                    // lineEndX follows the right end of the last placed item, so the alignment
                    // step knows how much room is left.
                    if (lineBreak == 0) {
                        itemX = cursorX;
                        lineEndX = cursorX += wordWidth;
                        GameState.wordEntries[wordPos++] = (short) wordStart;
                        GameState.wordEntries[wordPos++] = (short) (pos - wordStart);
                        GameState.wordEntries[wordPos++] = (short) itemX;
                        GameState.wordEntries[wordPos++] = (short) lineY;
                        GameState.wordEntries[wordPos++] = (short) wordWidth;
                        GameState.wordEntries[wordPos++] = (short) lineHeight;
                        if (wrapAfter != 0) {
                            lineBreak = 1;
                        }
                        if (rowHeight < lineHeight) {
                            rowHeight = lineHeight;
                        }
                    }
                    break;
                }
            }
            // Reaching the end of the text always closes the last line, so that line is aligned
            // and its offset recorded.
            if (pos == length) {
                lineBreak = 1;
            }
            if (alignChanged != 0 || lineBreak != 0) {
                if (GameState.textMaxWidth < cursorX) {
                    GameState.textMaxWidth = cursorX;
                }
                // Non-left segments shift every entry placed since the hAlign markers. Right
                // alignment shifts by the whole free space, rightEdge - lineEndX, and centring by
                // half of it rounded up; rightEdge 100 and lineEndX 70 give 30 or 15. Word entries
                // are recognised by a non-negative first short and skipped six at a time, while
                // tag entries are single negative shorts.
                if (align != 0) {
                    int shift = rightEdge - lineEndX;
                    if (align == 2) {
                        shift = (shift + 1) / 2;
                    }
                    while (hAlignWord < wordPos) {
                        if (GameState.wordEntries[hAlignWord] >= 0) {
                            GameState.wordEntries[hAlignWord + 2] += shift;
                            hAlignWord += 6;
                            continue;
                        }
                        hAlignWord++;
                    }
                    for (; hAlignImage < imagePos; hAlignImage += 4) {
                        GameState.imageEntries[hAlignImage + 1] += shift;
                    }
                    // After a right-aligned segment, rightEdge becomes the left end of the shifted
                    // text (lineStartX + shift), so any text that follows on the same line has to
                    // fit to its left. textMaxWidth takes the old rightEdge, counting the line as
                    // full.
                    if (align == 1) {
                        GameState.textMaxWidth = rightEdge;
                        cursorX = lineStartX;
                        rightEdge = lineStartX + shift;
                    } else if (nextAlign == 1) {
                        cursorX = lineEndX;
                    } else {
                        cursorX = lineStartX;
                        rightEdge -= lineEndX;
                    }
                } else {
                    // Left-aligned entries need no shift, so the markers just move past them.
                    hAlignWord = wordPos;
                    hAlignImage = imagePos;
                }
                lineStartX = cursorX;
                alignChanged = 0;
                align = nextAlign;
            }
            if (lineBreak != 0) {
                // center every entry of the finished line vertically
                while (vAlignWord < wordPos) {
                    if (GameState.wordEntries[vAlignWord] >= 0) {
                        // Each entry moves down by half the spare height of the finished row, so
                        // rowHeight 20 and an entry 12 high give 4. This covers every segment of
                        // the line, because the vAlign markers move only here.
                        GameState.wordEntries[vAlignWord + 3] += (rowHeight - GameState.wordEntries[vAlignWord + 5]) / 2;
                        vAlignWord += 6;
                        continue;
                    }
                    vAlignWord++;
                }
                for (; vAlignImage < imagePos; vAlignImage += 4) {
                    GameState.imageEntries[vAlignImage + 2] += (rowHeight - GameState.imageEntries[vAlignImage + 3]) / 2;
                }
                // The next line starts rowHeight lower. Once lineY is below floatBottom the
                // margins return to full width; otherwise the line starts beside the float at
                // floatLeft and ends at floatRight.
                lineY += rowHeight;
                rowHeight = lineHeight;
                if (lineY > floatBottom) {
                    cursorX = 0;
                    rightEdge = maxWidth;
                    floatLeft = 0;
                    floatRight = maxWidth;
                } else {
                    cursorX = floatLeft;
                    rightEdge = floatRight;
                }
                lineStartX = cursorX;
                lineEndX = cursorX;
                // Every finished line records its top, so lineOffsets[k] is where line k starts
                // and lineOffsets[lineCount - 1] is the total height.
                GameState.lineOffsets[lineIndex] = (short) lineY;
                lineIndex++;
            }
        }
        // If a floating image reaches below the last line, empty lines of lineHeight are added
        // until lineY passes floatBottom, so textHeight and the offsets cover the image. lineY 40,
        // floatBottom 55 and lineHeight 10 add offsets 50 and 60.
        while (lineY <= floatBottom) {
            lineY += lineHeight;
            GameState.lineOffsets[lineIndex] = (short) lineY;
            lineIndex++;
        }
        GameState.textHeight = lineY;
        GameState.wordEntryCount = wordPos;
        GameState.imageEntryCount = imagePos;
        GameState.lineCount = lineIndex;
        // Finds the first line offset from which the remaining text fits in visibleHeight pixels.
        // lineOffsets[scrollLineLimit - 1] is then the furthest scroll offset, and the limit is 1
        // (offset 0) when everything fits. Readers compare it with textScroll, which carries 10
        // fraction bits.
        while (lineIndex > 1) {
            lineIndex--;
            // With offsets 0, 10, 20, 30, 40 and visibleHeight 25, the spans from 30 (10) and from
            // 20 (20) fit, but the span from 10 (30) does not. lineIndex therefore goes back to 3,
            // and the furthest scroll offset is lineOffsets[2] = 20.
            if (GameState.lineOffsets[GameState.lineCount - 1] - GameState.lineOffsets[lineIndex - 1] > visibleHeight) {
                lineIndex++;
                break;
            }
        }
        GameState.scrollLineLimit = lineIndex;
        GameState.layoutReady = true;
        GameState.layoutInProgress = false;
    }

    /**
     * Even-odd crossing test. Each edge from the previous vertex to the current one toggles inside
     * when the vertical line through x crosses it and the point's y is less than the edge's y at
     * x. The test (curX < x) == (x <= prevX) holds only for x in the half-open span between the
     * edge's end x values, so vertical edges never count and a shared vertex is counted once.
     * Fewer than three vertices, or arrays of different lengths, give false. For the square (0,0),
     * (10,0), (10,10), (0,10), the point (5,5) toggles only on the edge at y 10, which gives true.
     */
    public static boolean pointInPolygon(int x, int y, int[] xs, int[] ys) {
        boolean inside = false;
        if (xs.length >= 3 && xs.length == ys.length) {
            int count = xs.length;
            int prevX = xs[count - 1];
            int prevY = ys[count - 1];
            for (int k = 0; k < count; k++) {
                int curX = xs[k];
                int curY = ys[k];
                int lowX;
                int lowY;
                int highX;
                int highY;
                if (curX > prevX) {
                    lowX = prevX;
                    lowY = prevY;
                    highX = curX;
                    highY = curY;
                } else {
                    lowX = curX;
                    lowY = curY;
                    highX = prevX;
                    highY = prevY;
                }
                if ((curX < x) == (x <= prevX) && (y - lowY) * (highX - lowX) < (highY - lowY) * (x - lowX)) {
                    inside = !inside;
                }
                prevX = curX;
                prevY = curY;
            }
            return inside;
        }
        return false;
    }

    /**
     * Returns base plus (sinTable[(phase % 6) * 60] * 3) >> 14. The table is stepped through six
     * entries 60 apart, so phase 7 gives the same result as phase 1.
     */
    public static int computeOffset(int base, int amplitude, int phase, int period) {
        return base + ((GameState.sinTable[((phase % 6) * 360) / 6] * 3) >> 14);
    }

    /**
     * Shows timeLeft, in seconds, as two-digit minutes and seconds through the format strings[24],
     * with %1 replaced by minutes and %2 by seconds; 125 gives "02" and "05". Negative times show
     * as 00 and 00, and 100 minutes or more print three digits. The text is drawn outlined,
     * centred at x 64 with its top at y.
     */
    public static void drawTime(int timeLeft, int alpha, int y, int player_slot) {
        String format = GameState.strings[24];
        if (timeLeft < 0) {
            timeLeft = 0;
        }
        int minutes = timeLeft / 60;
        String minutesStr = "" + minutes;
        if (minutes < 10) {
            minutesStr = "0" + minutesStr;
        }
        int seconds = timeLeft % 60;
        String secondsStr = "" + seconds;
        if (seconds < 10) {
            secondsStr = "0" + secondsStr;
        }
        GameLogic.drawOutlinedText(0, replacePlaceholder(replacePlaceholder(format, minutesStr, 1), secondsStr, 2), 64, y, Graphics.TOP | Graphics.HCENTER, 4269580, 3);
    }

    /**
     * Decays the five meters stored at every fourth int of meters, skipping zero meters as idle.
     * Bits 24 to 29 give the kind, and kind 4 decays at a tenth of dt. When the decayed value's
     * bits 12 to 23 reach at least 100% of bits 0 to 11, GameEngine.getCellValue(n) is called and
     * the stored meter is left as it was. Otherwise the decayed value is stored, so 0x032 over
     * 0x064, which is 50%, is kept. Bits 0 to 11 must not be 0.
     */
    public static void decayMeters(int dt) {
        int n = 0;
        while (n < 5) {
            int meter = GameState.meters[n << 2];
            if (meter != 0) {
                int kind = (meter >> 24) & 0x3f;
                int step = dt;
                if (kind == 4) {
                    step /= 10;
                }
                int decayed = Canvas.decayValue(meter, step);
                if ((((decayed >> 12) & 0xfff) * 100) / (decayed & 0xfff) >= 100) {
                    GameEngine.getCellValue(n);
                } else {
                    GameState.meters[n << 2] = decayed;
                }
            }
            n++;
        }
    }

    /**
     * Clears options[4] and saves. updateFrame calls this before each screen switch and afterwards
     * stores levelIndex + 1 there only when the new screen is 2.
     */
    public static void resetSlot() {
        GameState.options[4] = (byte) 0;
        saveOptions();
    }

    /**
     * Removes id from the 10-slot marker list by shifting later entries down and padding slot 9
     * with -500 and 0. With duplicates, only the last match is removed. Nothing happens when
     * markerCount is 0 or id is absent.
     */
    public static void removeEntry(int id) {
        if (GameState.markerCount != 0) {
            int index = -1;
            for (int n = 0; n < 10; n++) {
                if (GameState.markerIds[n] == id) {
                    index = n;
                }
            }
            if (index != -1) {
                for (int n2 = index + 1; n2 < 10; n2++) {
                    GameState.markerIds[n2 - 1] = GameState.markerIds[n2];
                    GameState.markerValues[n2 - 1] = GameState.markerValues[n2];
                }
                GameState.markerIds[9] = -500;
                GameState.markerValues[9] = 0;
                GameState.markerCount--;
            }
        }
    }

    /**
     * Each rectangle takes four shorts at i * 4: x, y, width and height. Values outside the short
     * range are truncated. drawDebugRects treats x -500 as no rectangle.
     */
    public static void setRect(int i, int x, int y, int width, int height) {
        int base = i << 2;
        GameState.rects[base] = (short) x;
        GameState.rects[base + 1] = (short) y;
        GameState.rects[base + 2] = (short) width;
        GameState.rects[base + 3] = (short) height;
    }

    /**
     * The centre y is y plus half the height rounded down, so y 10 and height 5 give 12.
     */
    public static short getRectCenterY(int i) {
        int base = i << 2;
        return (short) (GameState.rects[base + 1] + (GameState.rects[base + 3] >> 1));
    }

    public static void releaseAll() {
        for (int n = 0; n < 3; n++) {
            DrawUtil.releaseSlot(n);
        }
    }

    /**
     * Counts how many of slots 0 to 2 are not empty according to Canvas.isSlotEmpty, giving 0 to
     * 3.
     */
    public static int countAvailable() {
        int count = 0;
        for (int n = 0; n < 3; n++) {
            if (!Canvas.isSlotEmpty(n)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Fills record i, eleven ints at i * 11: kind, owner, 1, five zeros, position, 0 and
     * upgradeIndex. updateFrame sizes records at 165 ints, or fifteen records, and fills them with
     * -1 for screen 2. Field 10 indexes upgradeLevels.
     */
    public static void setRecord(int i, int kind, int owner, int position, int upgradeIndex) {
        int base = i * 11;
        GameState.records[base] = kind;
        GameState.records[base + 1] = owner;
        GameState.records[base + 2] = 1;
        for (int n = 0; n < 5; n++) {
            GameState.records[base + 3 + n] = 0;
        }
        // Both 16-bit halves end up holding the low 16 bits of position, so 0x12345 becomes
        // 0x23452345.
        GameState.records[base + 8] = ((position << 16) & ~0xffff) | (position & 0xffff);
        GameState.records[base + 9] = 0;
        GameState.records[base + 10] = upgradeIndex;
    }

    /**
     * levelTable is read in rows of three shorts, and the row for level i of type starts at 3 *
     * (mapIdToOffset(type) + i - 1). Column 1 is the point threshold, and column 0 is the cost
     * that handleEvent charges. Scanning from the top level down, the first level whose threshold
     * points reaches is returned, or 0 when none is reached. Type 2 starts at row 4, so its level
     * 1 threshold is levelTable[13].
     */
    public static int findLevelIndex(int type, int points) {
        for (int i = GameLogic.getSlotCount(type); i > 0; i--) {
            if (points >= GameState.levelTable[(3 * (mapIdToOffset(type) + (i - 1))) + 1]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Gives the first levelTable row of each type. Ids not listed, such as 3 and 13, share row 0
     * with id 1, and -1 is the row set handleEvent uses for the base.
     */
    public static int mapIdToOffset(int id) {
        switch (id) {
            case -1:
                return 26;
            case 1:
                return 0;
            case 2:
                return 4;
            case 4:
                return 16;
            case 5:
                return 8;
            case 6:
                return 12;
            case 7:
                return 22;
            case 8:
                return 30;
            case 9:
                return 33;
            case 10:
                return 19;
            case 11:
                return 34;
            case 12:
                return 38;
            case 14:
                return 42;
            case 15:
                return 46;
            case 16:
                return 50;
            default:
                return 0;
        }
    }

    /**
     * Reads the 3-bit field for the 1-based index from packed, at bits 3 * (index - 1), and adds
     * 1, giving 1 to 8. Packed 0b101010 at index 2 reads 5 and returns 6.
     */
    public static int extractLevel(int packed, int index) {
        return ((packed >> ((index - 1) * 3)) & 7) + 1;
    }

    public static void setOption(int id, boolean enable) {
        if (enable) {
            Canvas.setOptionOn(8);
            return;
        }
        Canvas.setOptionOff(8);
    }

    /**
     * Duration per unit is 200, or 400 for kind 12 on timer 2. It is multiplied by the larger of
     * the two bonus values, at least 1. Results up to 400 are doubled, so 200 becomes 400 while
     * 600 stays 600. The result is stored in slot field 11 with timer + 1 in the top byte.
     */
    public static void setItemDuration(int source, int timer) {
        int unitDuration = 200;
        int firstBonus = 1;
        int secondBonus = 1;
        if (timer < 8) {
            // The source's slot field 0 holds two 5-bit kinds, at bits 25 to 29 and 20 to 24, and
            // GameLogic.getLevelBonusValue turns each into a bonus for this timer. Timer 8 fixes
            // the first bonus at 3 and timer 9 at 5, and any higher timer keeps both at 1.
            firstBonus = GameLogic.getLevelBonusValue((Canvas.getSlotKind(source, 0) >> 25) & 0x1f, timer);
            secondBonus = GameLogic.getLevelBonusValue((Canvas.getSlotKind(source, 0) >> 20) & 0x1f, timer);
            if (((Canvas.getSlotKind(source, 0) >> 25) & 0x1f) == 12 && timer == 2) {
                unitDuration = 400;
            }
        } else if (timer == 8) {
            firstBonus = 3;
        } else if (timer == 9) {
            firstBonus = 5;
        }
        int multiplier = 1 > (firstBonus > secondBonus ? firstBonus : secondBonus) ? 1 : (firstBonus > secondBonus ? firstBonus : secondBonus);
        int duration = unitDuration * multiplier;
        if (duration <= 400) {
            duration <<= 1;
        }
        // Timer 2 with a duration of 400 stores (3 << 24) | 400, which is 0x03000190.
        DrawUtil.setItemSlot(source, 11, (1 + timer) << 24 | duration);
    }

    /**
     * Maps an item type to the object id that drawItem passes to DrawUtil.drawObject, with 23 for
     * unlisted types. Type 83 depends on the current menu: 24 when the top menu is 0 or no menu is
     * active, and 22 otherwise.
     */
    public static int getItemKind(int item) {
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
                if ((GameState.menuActive && GameState.menuDepth >= 0 ? GameState.menuStack[GameState.menuDepth] : 0) == 0) {
                    return 24;
                }
                return 22;
            default:
                return 23;
        }
    }

    /**
     * Dispatches a UI event while inputEnabled is set. event[0] is its type and flags the phase.
     * Phase 1 handles only type 7, phase 64 runs the action for each type, many of which do
     * nothing, and any other flags value is ignored.
     */
    public static void handleEvent(int id, int[] event, int flags) {
        if (!GameState.inputEnabled) {
            return;
        }
        int type = event[0];
        if (flags == 1) {
            switch (type) {
                case 7:
                    if (GameEngine.isFlagSet(131084)) {
                        int limit = GameScreen.getStatValue(id, 3);
                        int high = GameScreen.getStatValue(id, 2);
                        int low = GameScreen.getStatValue(id, 1);
                        // When stat 3 is at or below stat 1 the cursor goes to stat 2, otherwise
                        // to stat 1. This runs only while GameEngine.isFlagSet(131084) holds.
                        if (limit <= low) {
                            GameLogic.setCursor(id, high);
                            return;
                        }
                        GameLogic.setCursor(id, low);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (flags == 64) {
            // Every phase-64 event cancels a pending scrollTarget, which updateTimers would
            // otherwise keep servicing through GameLogic.updateScroll.
            GameState.scrollTarget = -1;
            switch (type) {
                case 2:
                    // Action 15 also ends the tutorial before it is run.
                    if (event[1] == 15) {
                        GameState.tutorialActive = false;
                    }
                    runAction(event[1]);
                    return;
                case 5:
                    GameLoop.triggerAction(10, 1);
                    return;
                case 6:
                    GameLoop.triggerAction(11, 1);
                    return;
                case 10:
                    if (GameState.menuOverlay) {
                        // Only while menuOverlay is set is the key code data[18] - 20 fed to the
                        // canvas as a key press.
                        GameState.canvas.keyPressed(GameState.data[18] - 20);
                    }
                    return;
                case 11:
                    dismissModal();
                    return;
                case 15:
                    GameLogic.setFlags(1);
                    return;
                case 16:
                    dismissModal();
                    return;
                case 20:
                    GameEngine.advanceSelection(3);
                    return;
                case 21:
                    return;
                case 23:
                    GameEngine.resetSelections();
                    return;
                case 24: {
                    // Buying, on screen 2 only. With no selected record the base level rises by
                    // one, up to maxBaseLevel; otherwise the selected record's upgrade slot rises
                    // by one, up to GameLogic.getSlotCount for its kind. The cost is column 0 of
                    // the new level's row, so base level 2 going to 3 charges levelTable[3 * (26 +
                    // 2)] = levelTable[84]. The gold is taken with a negative addGold and added to
                    // spentGold, and selections reset either way.
                    int bought = 0;
                    short cost = 0;
                    if (GameState.screen == 2) {
                        if (GameState.selectedRecord == -1) {
                            int current = GameState.baseLevel + 1;
                            if (current <= GameState.maxBaseLevel) {
                                GameEngine.selectFromIndex(current);
                                bought = 1;
                                cost = GameState.levelTable[3 * (mapIdToOffset(-1) + (current - 1))];
                                GameState.highlightRecord = -1;
                                GameState.highlightTimer = 0;
                            }
                        } else {
                            int total = GameLogic.getSlotCount(GameState.records[GameState.selectedRecord * 11]);
                            if (total > 0) {
                                int upgradeSlot = GameState.records[GameState.selectedRecord * 11 + 10];
                                int current = GameState.upgradeLevels[upgradeSlot] + 1;
                                if (current <= total) {
                                    int target = GameState.records[GameState.selectedRecord * 11 + 10];
                                    GameState.upgradeLevels[target] = (byte) current;
                                    GameLoop.clearSlots();
                                    GameLoop.resetSlotState(GameState.selectedRecord);
                                    bought = 1;
                                    cost = GameState.levelTable[3 * (mapIdToOffset(GameState.records[GameState.selectedRecord * 11]) + (current - 1))];
                                    GameState.highlightRecord = GameState.selectedRecord;
                                    GameState.highlightTimer = 16777616;
                                }
                            }
                        }
                    }
                    if (bought != 0) {
                        GameScreen.addGold(0, cost * -1);
                        GameState.spentGold += cost;
                    }
                    GameEngine.resetSelections();
                    return;
                }
                case 25: {
                    // Selling, on screen 2 only, lowers the base level or the selected record's
                    // upgrade slot by one, but not below 0. For an upgrade, the refund is the row
                    // of the level being left, the same row that buying it charged, so going from
                    // 3 to 2 refunds row offset + 2. After a sale the selection is cleared and
                    // Canvas.clearAll runs.
                    int sold = 0;
                    short cost = 0;
                    if (GameState.screen == 2) {
                        if (GameState.selectedRecord == -1) {
                            int next = GameState.baseLevel - 1;
                            if (next >= 0) {
                                GameEngine.selectFromIndex(next);
                                sold = 1;
                                cost = GameState.levelTable[3 * (mapIdToOffset(-1) + (GameState.baseLevel - 1))];
                            }
                        } else {
                            int total = GameLogic.getSlotCount(GameState.records[GameState.selectedRecord * 11]);
                            if (total > 0) {
                                int upgradeSlot = GameState.records[GameState.selectedRecord * 11 + 10];
                                int next = GameState.upgradeLevels[upgradeSlot] - 1;
                                if (next >= 0) {
                                    int target = GameState.records[GameState.selectedRecord * 11 + 10];
                                    GameState.upgradeLevels[target] = (byte) next;
                                    GameLoop.clearSlots();
                                    GameLoop.resetSlotState(GameState.selectedRecord);
                                    sold = 1;
                                    cost = GameState.levelTable[3 * (mapIdToOffset(GameState.records[GameState.selectedRecord * 11]) + next)];
                                }
                            }
                        }
                    }
                    if (sold != 0) {
                        GameScreen.addGold(0, cost);
                        GameLoop.clearSelection(true);
                        Canvas.clearAll();
                    }
                    GameEngine.resetSelections();
                    return;
                }
                case 27:
                    return;
                case 28:
                    return;
                case 29:
                    // Pending input is reset and the selection advanced only when no popup timer
                    // is running on screen 2; otherwise the event has no effect.
                    if (GameState.popupTimer == 0 && GameState.screen == 2) {
                        GameLoop.resetPending();
                        GameEngine.advanceSelection(1);
                        return;
                    }
                    break;
                case 30:
                    GameLoop.resetPending();
                    GameEngine.advanceSelection(1);
                    return;
                case 34:
                    DrawUtil.resetScreen();
                    return;
                case 35:
                    resetInput();
                    DrawUtil.refreshScreen();
                    return;
                case 37:
                    return;
                case 38:
                    resetInput();
                    return;
                case 39: {
                    String message = GameState.strings[84];
                    // Any open popup is closed first, so the message in strings[84] replaces it
                    // instead of stacking; it shows as popup type 4 with one button.
                    if (GameState.popupVisible) {
                        Canvas.closePopup(true);
                    }
                    GameState.popupVisible = true;
                    GameState.popupText = message;
                    GameState.popupType = 4;
                    GameState.popupButtons = 1;
                    GameEngine.showPopup();
                    return;
                }
                case 44:
                    GameEngine.applyOption(GameState.selectedOption, GameState.optionValues[8 + GameState.selectedOption]);
                    return;
                case 45:
                case 80:
                    // Acts only with option 0 selected: levelIndex comes from optionValues[9],
                    // capped at 24, and flags 8 are set. Case 46 does the same with continueGame
                    // cleared and flags 2.
                    if (GameState.selectedOption == 0) {
                        GameState.levelIndex = GameState.optionValues[9];
                        if (GameState.levelIndex >= 25) {
                            GameState.levelIndex = 24;
                        }
                        GameLogic.setFlags(8);
                    }
                    return;
                case 46:
                    if (GameState.selectedOption == 0) {
                        GameState.continueGame = false;
                        GameState.levelIndex = GameState.optionValues[9];
                        if (GameState.levelIndex >= 25) {
                            GameState.levelIndex = 24;
                        }
                        GameLogic.setFlags(2);
                    }
                    return;
                case 47:
                    dismissModal();
                    return;
                case 49:
                    GameLoop.showStats();
                    return;
                case 50:
                    return;
                case 51:
                    return;
                case 52:
                    return;
                case 53:
                    return;
                case 55:
                case 71:
                case 72: {
                    int choice = event[1];
                    // event[1] picks the popup choice. 1 just closes, 2 closes and requests quit,
                    // 3 closes and finishes the action, 4 closes and restarts the current screen,
                    // and 5 calls closePopup with false. Any other choice does nothing.
                    if (choice == 1) {
                        Canvas.closePopup(true);
                        break;
                    }
                    if (choice == 2) {
                        Canvas.closePopup(true);
                        GameState.quitRequested = true;
                        break;
                    }
                    if (choice == 3) {
                        Canvas.closePopup(true);
                        GameEngine.finishAction();
                        break;
                    }
                    if (choice == 4) {
                        Canvas.closePopup(true);
                        DrawUtil.restartScreen(GameState.screen);
                        break;
                    }
                    if (choice == 5) {
                        Canvas.closePopup(false);
                    }
                    return;
                }
                case 56:
                case 57:
                    GameState.refreshRequested = true;
                    return;
                case 58:
                case 78:
                case 79:
                    GameState.refreshRequested = true;
                    GameEngine.finishAction();
                    return;
                case 61:
                    return;
                case 62:
                    if (GameEngine.isScrolling()) {
                        return;
                    }
                    break;
                case 65:
                    GameLogic.setFlags(8);
                    return;
                case 66:
                    GameLogic.setFlags(10);
                    return;
                case 70:
                    GameEngine.resetHistory();
                    return;
                case 73:
                    GameState.quitRequested = true;
                    return;
                case 74:
                    return;
                case 75:
                    GameLogic.setFlagsOn(75);
                    return;
                case 76:
                    GameLogic.setFlagsOn(76);
                    return;
                case 77:
                    GameLogic.setFlagsOn(77);
                    break;
                case 82:
                    GameState.refreshRequested = true;
                    return;
                case 83:
                    GameLogic.showHelpScreen();
                    return;
                case 84:
                    GameEngine.openMenu();
                    return;
                case 85:
                    GameLogic.setFlags(1);
                    return;
                case 88:
                    // The selection is confirmed only while GameLogic reports busy and no actions
                    // are pending.
                    if (GameLogic.isBusy() && GameState.pendingActions == 0) {
                        GameLoop.confirmSelection();
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws one menu item: values[0] is its type and values[1] a style. pass 0 is the main pass
     * and 1 a second pass. Nothing is drawn while overlays are up or rendering is paused. The
     * result is always true, except for type 80, which returns drawButton's result.
     */
    public static boolean drawItem(int item, int[] values, int pass, int x, int y, int width, int height) {
        if (GameState.overlayCount == 0 && !GameState.renderPaused) {
            // state is the item's visual state from GameEngine.getOrientation, and several
            // branches below draw differently for states 1 and 2.
            int state = GameEngine.getOrientation(item);
            int type = values[0];
            if (pass == 0) {
                // slotState decides which drawing applies. State 3 draws only type 9 and state 1
                // only type 7, so other types in those states draw nothing; the large switch
                // handles state 0.
                int slotState = DrawUtil.getSlotState(item);
                if (slotState == 3) {
                    switch (type) {
                        case 9: {
                            int halfHeight = height >> 1;
                            DrawUtil.drawSprite(18, x, y + halfHeight, Graphics.VCENTER | Graphics.LEFT, 0);
                            if (GameLogic.isHorizontal(item)) {
                                DrawUtil.drawSprite(17, x + 6, y + halfHeight, Graphics.HCENTER | Graphics.VCENTER, 0);
                            }
                            return true;
                        }
                        default:
                            break;
                    }
                } else if (slotState == 1) {
                    switch (type) {
                        case 7: {
                            int w = DrawUtil.getSpriteWidth(item);
                            int centerY = y + (height >> 1);
                            DrawUtil.drawSprite(20, x + (width >> 1), centerY, Graphics.HCENTER | Graphics.VCENTER, 0);
                            // Sprite 20 is centred in the item, and sprite 19 is placed nine
                            // eighths of the sprite width from x, so width 16 gives x + 18.
                            DrawUtil.drawSprite(19, x + w * 9 / 8, centerY, Graphics.HCENTER | Graphics.VCENTER, 0);
                            return true;
                        }
                        default:
                            break;
                    }
                } else if (slotState == 0) {
                    switch (type) {
                        case 2:
                        case 10:
                        case 11:
                        case 55: {
                            int drawX = x;
                            int drawY = y;
                            int pack = GameEngine.getNodeValue(item, 3);
                            if (pack != 0) {
                                // animated entry: easing mode in the top bits, progress as 16.16 fraction
                                int easing = (pack >> 24) & 0x3f;
                                // t is the progress as a 16.16 fraction, bits 12 to 23 over bits 0
                                // to 11, so 50 over 100 gives 32768, one half. Bits 0 to 11 must
                                // not be 0.
                                int t = (((pack >> 12) & 0xfff) << 16) / (pack & 0xfff);
                                int nx = x;
                                int ny = y;
                                switch (easing) {
                                    case 1: {
                                        // Easings 1 and 2 slide in from three item widths to the
                                        // left or right, and easing 4 from three heights below.
                                        // The position is the start plus the eased fraction of the
                                        // distance, so a curve value of 65536 lands exactly on x
                                        // or y.
                                        int from = x - width * 3;
                                        nx = from + (GameLoop.computeEaseCurve(t) * (nx - from) >> 16);
                                        break;
                                    }
                                    case 2: {
                                        int from = x + width * 3;
                                        nx = from + (GameLoop.computeEaseCurve(t) * (nx - from) >> 16);
                                        break;
                                    }
                                    case 3: {
                                        int pivotX = GameLogic.toUnsigned16(0);
                                        int pivotY = GameLogic.toUnsigned16(0);
                                        int start = -30;
                                        if (y < pivotY) {
                                            start = 30;
                                        }
                                        int angle = (90 + (t * (start - 90) >> 16) + 360) % 360;
                                        int radius = 0;
                                        int offset = GameState.sinTable[(angle + 90) % 360] * radius >> 14 << 16
                                                & ~0xffff | GameState.sinTable[angle] * radius >> 14 & 0xffff;
                                        int dy = GameLogic.toUnsigned16(offset & 0xffff);
                                        nx = pivotX + GameLogic.toUnsigned16(offset >> 16) - (width >> 1);
                                        ny = pivotY - dy - (height >> 1);
                                        break;
                                    }
                                    case 4: {
                                        int from = y + height * 3;
                                        ny = from + (GameLoop.computeEaseCurve(t) * (ny - from) >> 16);
                                        break;
                                    }
                                    case 5:
                                        // Easing 5 keeps the item at x 1000, far outside the 128 x
                                        // 160 area used for hint clipping below, until t reaches
                                        // 1.0, so it appears only at the end. Easings 6 and 7 move
                                        // linearly from the rest position toward three heights
                                        // below or three widths to the left as t grows.
                                        if (t >> 16 < 1) {
                                            nx = 1000;
                                        }
                                        break;
                                    case 6:
                                        ny += t * (y + height * 3 - ny) >> 16;
                                        break;
                                    case 7:
                                        nx += t * (x - width * 3 - nx) >> 16;
                                        break;
                                    default:
                                        break;
                                }
                                // The position is packed into two 16-bit halves and read back
                                // through GameLogic.toUnsigned16, so only the low 16 bits of nx
                                // and ny survive.
                                int packed = nx << 16 & ~0xffff | ny & 0xffff;
                                drawX = GameLogic.toUnsigned16(packed >> 16);
                                drawY = GameLogic.toUnsigned16(packed & 0xffff);
                            }
                            String name = GameEngine.getNodeName(item);
                            // A type 55 item with an empty name is drawn as object 25 instead of a
                            // labelled box.
                            if (type == 55 && name.equals("")) {
                                DrawUtil.drawObject(25, drawX, drawY, width, height, state);
                            } else {
                                GameLogic.clipRect(1);
                                // Style 15 adds a frame with a 10-pixel margin around the item
                                // that also covers a label band above it, labelHeight = 10 + the
                                // font height. hintText is centred in that band.
                                if (values[1] == 15) {
                                    int labelHeight = 10 + GameEngine.getFontHeight(1024);
                                    Canvas.drawFrame(drawX - 10, drawY - labelHeight - 10, width + 20, height + 20 + labelHeight, 13, 14, 15);
                                    GameLogic.drawText(0, GameState.hintText, drawX + (width >> 1), drawY - labelHeight, Graphics.TOP | Graphics.HCENTER);
                                }
                                GameState.graphics.setColor(13039360);
                                // States 1 and 2 get the second fill colour, and every other state
                                // the first. The box is then outlined in colour 0, and the name is
                                // centred at y + (height - font height) / 2.
                                if (state != 5 && (state == 2 || state == 1)) {
                                    GameState.graphics.setColor(16765440);
                                }
                                GameState.graphics.fillRect(drawX, drawY, width, height);
                                GameState.graphics.setColor(0);
                                GameState.graphics.drawRect(drawX, drawY, width, height);
                                Canvas.drawString(1024, name, drawX + width / 2, drawY + (height - GameEngine.getFontHeight(1024)) / 2, Graphics.TOP | Graphics.HCENTER);
                                if (GameState.showHints) {
                                    GameLogic.saveClip();
                                    // The clip is widened to the whole 128 x 160 area so that the
                                    // hint sprite drawn below the item is not cut off by the
                                    // item's clip; the saved clip is restored afterwards.
                                    DrawUtil.clipRect(0, 0, 128, 160);
                                    if (state == 1 && GameLogic.getMode() == 1) {
                                        DrawUtil.drawSprite(50, drawX, drawY + height, Graphics.HCENTER | Graphics.VCENTER, 4);
                                    }
                                    GameLogic.restoreClip();
                                }
                            }
                            return true;
                        }
                        case 4:
                            DrawUtil.drawBackground();
                            return true;
                        case 5:
                        case 6:
                        case 71:
                        case 72:
                            DrawUtil.drawObject(getItemKind(type), x, y, width, height, state);
                            return true;
                        case 8:
                            break;
                        case 15:
                        case 73:
                        case 74:
                        case 83:
                        case 84:
                            // Menus that GameLoop.isTextOnly accepts get only the item's name
                            // along the bottom edge, and all others get the object from
                            // getItemKind.
                            if (GameLoop.isTextOnly(GameState.menuActive && GameState.menuDepth >= 0 ? GameState.menuStack[GameState.menuDepth] : 0)) {
                                GameLogic.drawText(1024, GameEngine.getNodeName(item), x + (width >> 1), y + height - GameEngine.getFontHeight(1024) + 1, Graphics.TOP | Graphics.HCENTER);
                            } else {
                                DrawUtil.drawObject(getItemKind(type), x, y, width, height, state);
                            }
                            return true;
                        case 16:
                            // State 2 shifts both sprites one pixel right and one pixel down.
                            if (state == 2) {
                                x++;
                                y++;
                            }
                            DrawUtil.drawSprite(63, x + (width >> 1), y + (height >> 1), Graphics.HCENTER | Graphics.VCENTER, 0);
                            DrawUtil.drawSprite(65, x + (width >> 1), y + (height >> 1), Graphics.HCENTER | Graphics.VCENTER, 0);
                            return true;
                        case 20:
                        case 21:
                        case 30:
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                        case 49:
                        case 52:
                        case 85:
                            DrawUtil.drawObject(27, x, y, width, height, state);
                            return true;
                        case 22:
                            drawStatusBox(x, y, width, height);
                            return true;
                        case 23:
                        case 27:
                        case 53:
                        case 57:
                        case 68:
                            DrawUtil.drawObject(24, x, y, width, height, state);
                            return true;
                        case 24:
                        case 50:
                        case 58:
                            DrawUtil.drawObject(23, x, y, width, height, state);
                            return true;
                        case 26:
                            // The text box is drawn scrolled by textScroll >> 10, which drops its
                            // 10 fraction bits. drawCursorArrows gets true first while textScroll
                            // is above 0, and second while textScroll is below the furthest offset
                            // lineOffsets[scrollLineLimit - 1], shifted to the same scale.
                            GameScreen.drawBoardTiles(GameState.textBoxFont, GameState.textBoxColor, GameState.textBoxAlign, GameState.textScroll >> 10);
                            GameScreen.drawCursorArrows(GameState.textScroll > 0, GameState.scrollLineLimit > 0 && GameState.textScroll < GameState.lineOffsets[GameState.scrollLineLimit - 1] << 10);
                            return true;
                        case 28:
                            return true;
                        case 39:
                        case 61:
                        case 69:
                            DrawUtil.drawObject(25, x, y, width, height, state);
                            return true;
                        case 47:
                            DrawUtil.drawObject(26, x, y, width, height, state);
                            return true;
                        case 51:
                            DrawUtil.drawObject(29, x, y, width, height, state);
                            return true;
                        case 54:
                            GameLogic.drawHud();
                            return true;
                        case 56:
                            return true;
                        case 62:
                        case 65:
                        case 66:
                            return true;
                        case 70:
                        case 81:
                        case 89:
                            DrawUtil.drawObject(25, x, y, width, height, state);
                            return true;
                        case 75:
                            DrawUtil.drawObject(31, x, y, width, height, state);
                            return true;
                        case 76:
                            DrawUtil.drawObject(32, x, y, width, height, state);
                            return true;
                        case 77:
                            DrawUtil.drawObject(30, x, y, width, height, state);
                            return true;
                        case 78:
                            GameEngine.drawButton(x, y, width, height, GameState.strings[50], state, true);
                            return true;
                        case 79:
                            GameEngine.drawButton(x, y, width, height, GameState.strings[52], state, true);
                            return true;
                        case 80:
                            return GameEngine.drawButton(x, y, width, height, GameState.strings[49], state, false);
                        case 82:
                            DrawUtil.drawObject(24, x, y, width, height, state);
                            break;
                        default:
                            return true;
                    }
                    // Only types 8 and 82 reach this label step. Style 1 puts the name
                    // left-aligned 13 pixels in and centred vertically; any other style centres it
                    // at the top, 2 pixels left of the middle.
                    GameLogic.clipRect(1);
                    if (values[1] == 1) {
                        Canvas.drawString(1024, GameEngine.getNodeName(item), x + 1 + 12, y + (height - GameEngine.getFontHeight(1024)) / 2, Graphics.TOP | Graphics.LEFT);
                    } else {
                        Canvas.drawString(1024, GameEngine.getNodeName(item), x + (width >> 1) - 2, y, Graphics.TOP | Graphics.HCENTER);
                    }
                    return true;
                }
            } else if (pass == 1 && DrawUtil.getSlotState(item) == 0) {
                switch (type) {
                    case 8:
                        if (state == 1 && GameLogic.getMode() == 1) {
                            DrawUtil.drawSprite(50, x, y + height / 2, Graphics.TOP | Graphics.RIGHT, 4);
                        }
                        return true;
                    case 22:
                        return true;
                    default:
                        break;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Advances the packed timers in node value 3 of every child of self by dt, doing nothing for
     * -1 or an inactive slot. A timer that reaches 100% is stored as 0, which drawItem treats as
     * no animation and draws at rest. Afterwards a pending scrollTarget is serviced and any
     * pendingAction is finished. updateFrame calls this for node 0 on every frame that does not
     * switch screen.
     */
    public static void updateTimers(int self, int dt) {
        if (self == -1) {
            return;
        }
        if (!Canvas.isSlotActive(self)) {
            return;
        }
        int cur = GameState.nodes[GameLoop.resolveSlot(self)].childCount > 0 ? GameState.nodes[GameLoop.resolveSlot(self)].children[0] : -1;
        int count = 0;
        while (count < GameState.nodes[GameLoop.resolveSlot(self)].childCount) {
            int val = GameEngine.getNodeValue(cur, 3);
            if (val != 0) {
                val = Canvas.decayValue(val, dt);
                if ((((val >> 12) & 0xfff) * 100) / (val & 0xfff) >= 100) {
                    val = 0;
                }
                Canvas.setNodeValue(cur, 3, val);
            }
            // The modulo wraps the lookup after the last child back to children[0], so the index
            // never passes the end. The node is resolved again on each access.
            cur = GameState.nodes[GameLoop.resolveSlot(self)].children[(count + 1) % GameState.nodes[GameLoop.resolveSlot(self)].childCount];
            count++;
        }
        if (GameState.scrollTarget != -1) {
            GameLogic.updateScroll();
        }
        if (GameState.pendingAction != -1) {
            finishPending();
        }
    }

    /**
     * Slots are six ints each, with the kind in field 0, and -1 marks an empty slot.
     */
    public static boolean isEmptySlot(int i) {
        return GameState.slots[i * 6] == -1;
    }

    /**
     * Stores one field of slot idx. Writing field 2 of a kind 2 or kind 3 slot also copies the
     * value into node value 1 of the node whose handle is in field 5.
     */
    public static void setSlotField(int idx, int field, int value) {
        GameState.slots[(idx * 6) + field] = value;
        int kind;
        if (field == 2 && ((kind = GameState.slots[idx * 6]) == 2 || kind == 3)) {
            Canvas.setNodeValue(GameState.slots[(idx * 6) + 5], 1, value);
        }
    }

    /**
     * Draws the text box frame, 15 pixels wider on each side while GameEngine reports scrolling,
     * then the scrolled text and arrows as drawItem's case 26 does. textColor is set to white
     * (0xFFFFFF) first, and the graphics colour is left at 0.
     */
    private static void drawStatusBox(int x, int y, int width, int height) {
        int boxX = GameState.textBoxX;
        int boxY = GameState.textBoxY;
        int boxW = GameState.textBoxWidth;
        int boxH = GameState.textBoxHeight;
        if (GameEngine.isScrolling()) {
            boxX -= 15;
            boxW += 30;
        }
        Canvas.drawFrame(boxX, boxY, boxW, boxH, 13, 14, 15);
        GameState.textColor = 16777215;
        GameScreen.drawBoardTiles(GameState.textBoxFont, GameState.textBoxColor, GameState.textBoxAlign, GameState.textScroll >> 10);
        GameScreen.drawCursorArrows(GameState.textScroll > 0, GameState.scrollLineLimit > 0 && GameState.textScroll < GameState.lineOffsets[GameState.scrollLineLimit - 1] << 10);
        GameState.graphics.setColor(0);
    }

    /**
     * Hides the popup, stops its timer and clears area 0 with true. handleEvent's cases 35 and 38
     * use it.
     */
    public static void resetInput() {
        GameState.popupActive = false;
        GameState.popupTimer = 0;
        Canvas.clearArea(0, true);
    }

    /**
     * Only pending action 1 has an effect, confirming the action. Any other value is simply
     * consumed, because pendingAction always ends at -1.
     */
    public static void finishPending() {
        switch (GameState.pendingAction) {
            case 1:
                GameState.actionConfirmed = true;
                break;
            default:
                break;
        }
        GameState.pendingAction = -1;
    }

    /**
     * Per-frame driver. While transitionTimer runs it decays. Once it has finished and nextScreen
     * is set, the old screen is torn down, the new one is set up, and the frame returns there.
     * When no transition is running, each screen's own update and the banner and popup timers run,
     * followed by updateTimers on node 0. The result is false when quit is requested, and
     * otherwise true with frameReady set.
     */
    public static boolean updateFrame() {
        if (GameState.transitionTimer > 0) {
            GameState.transitionTimer = Canvas.decayValue(GameState.transitionTimer, GameState.frameDelta);
            // Progress in percent is bits 12 to 23 over bits 0 to 11. At 100 or more the timer is
            // cleared, which also lets a waiting screen switch happen in this same frame.
            GameState.transitionProgress = (((GameState.transitionTimer >> 12) & 0xfff) * 100) / (GameState.transitionTimer & 0xfff);
            if (GameState.transitionProgress >= 100) {
                GameState.transitionTimer = 0;
            }
        }
        // A switch waits until the transition has ended. The switching frame skips the per-screen
        // updates and updateTimers.
        if (GameState.nextScreen != 0 && GameState.transitionTimer == 0) {
            int newScreen = GameState.nextScreen;
            GameState.screenChanging = true;
            GameState.bannerActive = false;
            GameState.popupActive = false;
            GameState.dragActive = false;
            GameLogic.clearBuffers();
            GameLogic.setTextArea(1024, "", -100, -100, 50, 50, 0, 0, 15, true);
            Canvas.clearArea(0, true);
            GameState.screenReset = true;
            GameState.renderPaused = false;
            // options[4] is cleared before the old screen's assets are released and the screen is
            // unloaded; only then does screen change to newScreen.
            resetSlot();
            GameEngine.releaseScreenAssets(GameState.screen);
            GameScreen.unloadScreen(GameState.screen);
            GameState.screen = newScreen;
            GameLoop.resetSessionState();
            Canvas.clearArea(0, true);
            switch (GameState.screen) {
                case 1:
                    GameState.menuScrollX = 0;
                    GameState.menuScrollY = 0;
                    GameState.menuScrollSpeed = 0;
                    GameState.selectedOption = -1;
                    GameState.menuAnimStep = 0;
                    GameState.menuAnimTimer = 0;
                    GameState.optionState = 0;
                    GameState.optionChanged = false;
                    Canvas.clearArea(0, true);
                    GameState.previewResource = -1;
                    GameState.previewIndex = -1;
                    GameState.previewFrame = 0;
                    GameState.refreshRequested = false;
                    GameState.previewLoaded = false;
                    GameState.dragState = 0;
                    GameLoop.resetInputState();
                    GameState.highlightTimer = 0;
                    GameState.highlightRecord = -1;
                    GameState.heldResource = -1;
                    GameState.heldShadow = -1;
                    GameState.heldIcon = -1;
                    GameState.heldLabel = -1;
                    GameState.dragActive = false;
                    GameState.dragOffsetX = 0;
                    GameState.dragOffsetY = 0;
                    GameLogic.resetStats();
                    break;
                case 2:
                    GameState.levelReady = false;
                    GameLogic.resetSession();
                    GameScreen.clearSlotsForLevel();
                    GameState.spawnDelay = 75;
                    GameState.waveIndex = 0;
                    GameState.waveActive = false;
                    GameState.targetFrom = -1;
                    GameState.targetTo = -1;
                    GameState.pathStart = -1;
                    GameState.pathEnd = -1;
                    GameState.autoAdvance = true;
                    GameState.cursorCell = -1;
                    GameState.cursorLocked = false;
                    GameState.highlightRecord = -1;
                    GameState.highlightTimer = 0;
                    GameState.highlightPhase = 0;
                    GameState.comboCount = 0;
                    GameState.bossActive = false;
                    GameState.gameOver = false;
                    GameState.score = 0;
                    GameState.kills = 0;
                    GameState.losses = 0;
                    GameState.bonus = 0;
                    GameState.victory = false;
                    GameState.defeat = false;
                    GameState.spentGold = 0;
                    GameState.gamePaused = false;
                    for (int i = 0; i < 3; i++) {
                        GameState.playerStats[i] = 0;
                    }
                    GameState.damageDealt = 0;
                    GameState.damageTaken = 0;
                    GameState.unitsLost = 0;
                    GameState.alertShown = false;
                    GameState.pendingActions = 0;
                    GameState.resourceState = 4194384;
                    GameState.shakeActive = false;
                    GameState.shakeTimer = 0;
                    GameState.levelStartTime = GameState.elapsedTime;
                    GameState.cursorVelocityX = 0;
                    GameState.cursorVelocityY = 0;
                    GameState.cursorTimer = 0;
                    // x goes in the high half and y in the low half. The two getBoxSize terms
                    // cancel in each, so the start is x 72 and y 96, which is (72 << 16) | 96.
                    GameState.cursorPosition = 64 - (DrawUtil.getBoxSize(155, 128) >> 1) + (DrawUtil.getBoxSize(155, 128) >> 1) + 8 << 16 & ~0xffff
                            | 80 - (DrawUtil.getBoxSize(155, 160) >> 1) + (DrawUtil.getBoxSize(155, 160) >> 1) + 16 & 0xffff;
                    GameState.energy = 300;
                    GameState.energyLow = false;
                    GameState.teamScores = new int[4];
                    GameState.teamCounts = new int[4];
                    GameLogic.initObjects();
                    GameState.records = new int[165];
                    for (int i = 0; i < GameState.records.length; i++) {
                        GameState.records[i] = -1;
                    }
                    GameState.levelTable = null;
                    GameState.levelTable = GameEngine.readShortArray(1, 0, 204, null);
                    // The first event time lies between 12000 and 18999 when nextPositiveRandom is
                    // non-negative.
                    GameState.eventTime = 12000 + GameEngine.nextPositiveRandom() % 7000;
                    GameEngine.resetSlots();
                    GameState.hoverRecord = -1;
                    GameEngine.refreshPlacements();
                    GameState.scriptHeader = GameScreen.loadIntResource(1, 561, 656, null);
                    // scriptOffsets gets one entry per item counted by the header's four counts,
                    // with the last two counts doubled. Offsets start at 4, and each next one
                    // skips a count int plus five ints per counted item, so offset 4 with
                    // scriptHeader[4] = 2 gives 4 + 10 + 1 = 15.
                    GameState.scriptOffsets = new int[GameState.scriptHeader[0] + GameState.scriptHeader[1] + 2 * GameState.scriptHeader[2] + 2 * GameState.scriptHeader[3]];
                    for (int i = 0; i < GameState.scriptOffsets.length; i++) {
                        if (i == 0) {
                            GameState.scriptOffsets[i] = 4;
                        } else {
                            GameState.scriptOffsets[i] = GameState.scriptOffsets[i - 1] + 5 * GameState.scriptHeader[GameState.scriptOffsets[i - 1]] + 1;
                        }
                    }
                    GameState.levelReady = true;
                    break;
                case 15:
                    GameScreen.showTitleScreen();
                    break;
                default:
                    break;
            }
            GameEngine.setDifficulty(GameState.screen);
            // Only screen 2 stores levelIndex + 1 in options[4]; the save below runs for every
            // screen.
            if (GameState.screen == 2) {
                GameState.options[4] = (byte) (GameState.levelIndex + 1);
            }
            saveOptions();
            GameState.nextScreen = 0;
            GameEngine.clearFlags();
            // resetState restarts the frame clock after the setup, however long it took, and
            // zeroes elapsedTime, so the levelStartTime set just after is 0.
            resetState();
            GameState.levelStartTime = GameState.elapsedTime;
            GameState.screenChanging = false;
            if (GameState.quitRequested) {
                return false;
            }
            GameState.frameReady = true;
            return true;
        }
        if (GameState.transitionTimer <= 0) {
            switch (GameState.screen) {
                case 1:
                    decayMeters(GameState.frameDelta);
                    GameScreen.updateMenu(GameState.frameDelta);
                    if (GameState.menuAnimTimer != 0) {
                        GameState.menuAnimTimer = Canvas.decayValue(GameState.menuAnimTimer, GameState.frameDelta);
                        if ((((GameState.menuAnimTimer >> 12) & 0xfff) * 100) / (GameState.menuAnimTimer & 0xfff) == 100) {
                            GameState.menuAnimTimer = 0;
                        }
                    }
                    if (GameState.refreshRequested) {
                        GameState.refreshRequested = false;
                        clearSelection();
                    }
                    break;
                case 2:
                    GameScreen.updateGame();
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                    GameScreen.updateList();
                    if (GameState.listTimer != 0) {
                        GameState.listTimer = Canvas.decayValue(GameState.listTimer, GameState.frameDelta);
                        if ((((GameState.listTimer >> 12) & 0xfff) * 100) / (GameState.listTimer & 0xfff) >= 100) {
                            GameState.listTimer = 0;
                        }
                    }
                    break;
                case 15:
                    // canScrollDown is recomputed with the same test drawItem passes as its second
                    // arrow flag, and refreshScrollButtons runs only when the value changes.
                    if ((GameState.scrollLineLimit > 0 && GameState.textScroll < GameState.lineOffsets[GameState.scrollLineLimit - 1] << 10) != GameState.canScrollDown) {
                        GameState.canScrollDown = GameState.scrollLineLimit > 0 && GameState.textScroll < GameState.lineOffsets[GameState.scrollLineLimit - 1] << 10;
                        refreshScrollButtons();
                    }
                    break;
                default:
                    break;
            }
            if (GameState.bannerActive && GameState.popupTimer != 0) {
                GameState.popupTimer = Canvas.decayValue(GameState.popupTimer, GameState.frameDelta);
                if ((((GameState.popupTimer >> 12) & 0xfff) * 100) / (GameState.popupTimer & 0xfff) == 100) {
                    GameState.popupTimer = 0;
                }
            }
            if (GameState.popupActive) {
                if (GameState.popupTimer != 0) {
                    GameState.popupTimer = Canvas.decayValue(GameState.popupTimer, GameState.frameDelta);
                    if ((((GameState.popupTimer >> 12) & 0xfff) * 100) / (GameState.popupTimer & 0xfff) == 100) {
                        GameState.popupTimer = 0;
                        // When the popup timer finishes on a repeating popup, a fade timer starts
                        // and decays in later frames until it reaches 100.
                        if (GameState.popupRepeat) {
                            GameState.popupFade = 16777516;
                        }
                    }
                }
                if (GameState.popupFade != 0) {
                    GameState.popupFade = Canvas.decayValue(GameState.popupFade, GameState.frameDelta);
                    if ((((GameState.popupFade >> 12) & 0xfff) * 100) / (GameState.popupFade & 0xfff) == 100) {
                        GameState.popupFade = 0;
                    }
                }
            }
        }
        // updateTimers runs on node 0 on every frame that did not switch screen, even while a
        // transition runs.
        updateTimers(0, GameState.frameDelta);
        if (GameState.quitRequested) {
            return false;
        }
        GameState.frameReady = true;
        return true;
    }

    /**
     * Maps a style tag value from layoutText to a font id. 1 gives 1025, 8 gives 1024, 5 and 11
     * give 1, and 2, 3, 4, 6, 7, 9 and 10 give 0; any other value gives 1.
     */
    public static int getStyleFont(int style) {
        if (style == 1) {
            return 1025;
        }
        if (style == 2) {
            return 0;
        }
        if (style == 3) {
            return 0;
        }
        if (style == 4) {
            return 0;
        }
        if (style == 5) {
            return 1;
        }
        if (style == 6) {
            return 0;
        }
        if (style == 7) {
            return 0;
        }
        if (style == 8) {
            return 1024;
        }
        if (style == 9) {
            return 0;
        }
        if (style == 10) {
            return 0;
        }
        if (style == 11) {
            return 1;
        }
        return 1;
    }

    /**
     * visibleRows is the largest count up to 5 with (rows + 2) * 19 within 128 pixels; 5 needs
     * 133, so it settles at 4, which needs 114. listScroll puts levelIndex three rows down when
     * possible, so levelIndex 10 gives 7 and levelIndex 2 gives 0.
     */
    public static void recalcLayout() {
        GameState.visibleRows = 5;
        while (128 < (GameState.visibleRows + 2) * 19) {
            GameState.visibleRows--;
        }
        GameScreen.updateList();
        if ((GameState.listScroll = GameState.levelIndex - 3) < 0) {
            GameState.listScroll = 0;
        }
    }

    /**
     * Ends a selection. The preview resource is released, and every child of node 0 except the
     * held resource and its shadow is enabled again with node flag 128 set. Session, enabled and
     * focus state are reset, and the four held handles are released and then set to -1.
     * updateFrame calls this on screen 1 when refreshRequested is set.
     */
    public static void clearSelection() {
        GameEngine.releaseFreeResource(GameState.previewResource);
        GameState.previewResource = -1;
        int count = 0;
        // Children are walked with the same wrap-around lookup as in updateTimers, so the last
        // step reads children[0] instead of passing the end.
        int child = GameState.nodes[GameLoop.resolveSlot(0)].childCount > 0 ? GameState.nodes[GameLoop.resolveSlot(0)].children[0] : -1;
        while (count < GameState.nodes[GameLoop.resolveSlot(0)].childCount) {
            if (child != GameState.heldResource && child != GameState.heldShadow) {
                DrawUtil.setNodeEnabled(child, true);
                GameLogic.setNodeFlag(child, 128, true);
            }
            count++;
            child = GameState.nodes[GameLoop.resolveSlot(0)].children[count % GameState.nodes[GameLoop.resolveSlot(0)].childCount];
        }
        GameLoop.resetSessionState();
        GameLoop.updateEnabled(false, 1, 47);
        GameLogic.resetFocus(0);
        GameEngine.releaseFreeResource(GameState.heldResource);
        GameEngine.releaseFreeResource(GameState.heldShadow);
        GameEngine.releaseFreeResource(GameState.heldIcon);
        GameEngine.releaseFreeResource(GameState.heldLabel);
        GameState.heldResource = -1;
        GameState.heldShadow = -1;
        GameState.heldIcon = -1;
        GameState.heldLabel = -1;
        GameState.dragActive = false;
        GameState.dragState = 0;
        Canvas.clearArea(0, true);
    }

    /**
     * Moves the cursor to x from Canvas.getSlotIcon(slot) and to the centre y of the slot's rect,
     * 5 pixels lower for slots 0 to 3, then makes the slot the selected option with a fresh option
     * state. A slot of -1 selects nothing.
     */
    public static void selectItem(int slot) {
        if (slot == -1) {
            return;
        }
        DrawUtil.drawCursor(Canvas.getSlotIcon(slot), getRectCenterY(slot) + (slot <= 3 ? 5 : 0));
        GameState.selectedOption = slot;
        GameState.optionState = 0;
        GameState.optionChanged = false;
        Canvas.clearArea(0, true);
    }

    /**
     * While hoverRecord is set, outlines each of the 25 rects whose slot Canvas.matchesRange
     * accepts for hoverRecord, skipping rects with x -500.
     */
    public static void drawDebugRects() {
        if (GameState.hoverRecord >= 0) {
            GameState.graphics.setColor(-8926);
            for (int n = 0; n < 25; n++) {
                int base = n << 2;
                if (Canvas.matchesRange(GameState.hoverRecord, DrawUtil.getSlotIndex(n)) && GameState.rects[base] != -500) {
                    GameState.graphics.drawRect(GameState.rects[base], GameState.rects[base + 1], GameState.rects[base + 2], GameState.rects[base + 3]);
                }
            }
            GameState.graphics.setColor(-16777216);
        }
    }

    /**
     * The drop chance is 15 plus 5 percent per level of upgradeLevels[12], so level 2 gives 25, or
     * 100 when the item's kind in bits 25 to 29 is 1; level 0 does nothing. The candidates are
     * field 3 of records 12 and 13 (records[135] and [146]), each kept only when
     * GameScreen.isPlayerSide accepts it and bits 24 to 27 are even. Level 1 looks only at the
     * first; higher levels pick between both at even odds when both qualify. A successful roll
     * stores the target in the item's field 7.
     */
    public static void tryDrop(int item) {
        byte level = GameState.upgradeLevels[12];
        if (level > 0) {
            int chance = 15 + (level * 5);
            if (((Canvas.getSlotKind(item, 0) >> 25) & 0x1f) == 1) {
                chance = 100;
            }
            if (level == 1) {
                int target = GameState.records[135];
                if (!GameScreen.isPlayerSide(target) || ((target >> 24) & 0xf) % 2 != 0) {
                    target = 0;
                }
                if (target != 0 && GameEngine.nextPositiveRandom() % 100 < chance) {
                    DrawUtil.setItemSlot(item, 7, target);
                    return;
                }
                return;
            }
            int first = GameState.records[135];
            int second = GameState.records[146];
            if (!GameScreen.isPlayerSide(first) || ((first >> 24) & 0xf) % 2 != 0) {
                first = 0;
            }
            if (!GameScreen.isPlayerSide(second) || ((second >> 24) & 0xf) % 2 != 0) {
                second = 0;
            }
            if (first != 0 && second != 0) {
                int chosen = first;
                if (GameEngine.nextPositiveRandom() % 100 < 50) {
                    chosen = second;
                }
                if (GameEngine.nextPositiveRandom() % 100 < chance) {
                    DrawUtil.setItemSlot(item, 7, chosen);
                    return;
                }
                return;
            }
            if (first != 0) {
                if (GameEngine.nextPositiveRandom() % 100 < chance) {
                    DrawUtil.setItemSlot(item, 7, first);
                    return;
                }
            } else if (second != 0 && GameEngine.nextPositiveRandom() % 100 < chance) {
                DrawUtil.setItemSlot(item, 7, second);
                return;
            }
        }
    }

    /**
     * Makes cell the cursor cell and moves the cursor to its target position, unpacked as x from
     * the high half and y from the low half.
     */
    public static void setCursorCell(int cell) {
        GameState.cursorCell = cell;
        int position = GameLogic.getTargetPosition(cell);
        DrawUtil.drawCursor(GameLogic.toUnsigned16(position >> 16), GameLogic.toUnsigned16(position & 0xffff));
    }

    /**
     * Builds a 25-cell mask of reachable cells for cursorMode and moves the cursor to
     * GameLoop.findBestTarget from the current cell in direction dir. Mode 0 always allows cells
     * 2, 11 and 16. It allows exactly one of cells 14 and 15, depending on whether record 12's
     * upgrade (records[142], field 10) is above 1. It allows cell 4 only while the upgrades of
     * records 2 and 1 (records[32] and [21]) are both 0. Any mode other than 0 or 1 allows
     * nothing.
     */
    public static void updateEnabled(int dir) {
        if (GameState.cursorCell == -1) {
            return;
        }
        boolean[] enabled = new boolean[25];
        for (int n = 0; n < enabled.length; n++) {
            enabled[n] = false;
            if (GameState.cursorMode == 0) {
                if (n == 2 || n == 16 || n == 11) {
                    enabled[n] = true;
                }
                if (n == 15) {
                    int upgrade = GameState.records[142];
                    if (GameState.upgradeLevels[upgrade] > 1) {
                        enabled[n] = true;
                    }
                }
                if (n == 14) {
                    int upgrade = GameState.records[142];
                    if (GameState.upgradeLevels[upgrade] <= 1) {
                        enabled[n] = true;
                    }
                }
                if (n == 4) {
                    int first = GameState.records[32];
                    if (GameState.upgradeLevels[first] == 0) {
                        int second = GameState.records[21];
                        if (GameState.upgradeLevels[second] == 0) {
                            enabled[n] = true;
                        }
                    }
                }
            } else if (GameState.cursorMode == 1) {
                // Mode 1 always allows cells 13, 14 and 17. Cells 18 and 19 need slot n - 18 to be
                // empty or to hold kind 5 in bits 6 to 10, and cell 12 needs slot 3 to be empty.
                // Every other cell needs a record from DrawUtil.getSlotIndex whose upgrade level
                // is still 0.
                if (n != 13 && n != 14 && n != 17) {
                    if (n >= 18 && n < 20) {
                        int slot = n - 18;
                        if (Canvas.isSlotEmpty(slot) || (((Canvas.getSlotKind(slot, 0) >> 6) & 0xff) & 0x1f) == 5) {
                            enabled[n] = true;
                        }
                    } else if (n == 12) {
                        if (Canvas.isSlotEmpty(3)) {
                            enabled[n] = true;
                        }
                    } else {
                        int idx = DrawUtil.getSlotIndex(n);
                        if (idx != -1) {
                            int upgrade = GameState.records[idx * 11 + 10];
                            if (GameState.upgradeLevels[upgrade] == 0) {
                                enabled[n] = true;
                            }
                        }
                    }
                } else {
                    enabled[n] = true;
                }
            }
        }
        setCursorCell(GameLoop.findBestTarget(GameState.cursorCell, dir, enabled));
    }

    /**
     * Draws the rank frame sprite 129 + rank - 1 with the pip sprite 133 + rank - 1 centred along
     * its bottom. It then draws a unit icon (mode 0, for units other than 1 on the player side) or
     * a rank badge (mode 1) at x + 9, y + 16. Finally it draws rank - 1 marks of sprite 47, five
     * pixels apart and centred on x + 9, so rank 3 gives two marks at x + 4 and x + 9.
     */
    public static void drawBadge(byte rank, int mode, int unit, int value, int badge, int x, int y) {
        int frameSprite = 129 + (rank - 1);
        DrawUtil.drawSprite(frameSprite, x, y, Graphics.TOP | Graphics.LEFT, 0);
        int pipSprite = 133 + (rank - 1);
        int pipY = y + GameLoop.getFontHeight(frameSprite);
        pipY -= 2;
        DrawUtil.drawSprite(pipSprite, x + getImageWidth(frameSprite) / 2, pipY, Graphics.BOTTOM | Graphics.HCENTER, 0);
        if (mode == 0) {
            if (unit != 1 && GameScreen.isPlayerSide(unit)) {
                GameScreen.drawUnitIcon(unit, x + 9, y + 16);
            }
        } else if (mode == 1) {
            Canvas.drawRankBadge(x + 9, y + 16, badge);
        }
        int rowY = y + GameLoop.getFontHeight(frameSprite);
        int centerX = x + 9;
        if (rank > 1) {
            int startX = centerX - (rank - 1) * 5 / 2;
            for (int m = 0; m < rank - 1; m++) {
                DrawUtil.drawSprite(47, startX + m * 5, rowY, Graphics.BOTTOM | Graphics.LEFT, 0);
            }
        }
        GameState.graphics.setColor(0);
    }

    /**
     * Resets the list and session state, and when canScrollDown is false calls
     * GameLoop.updateEnabled with true, 1 and 85. updateFrame calls this on screen 15 each time
     * canScrollDown changes.
     */
    public static void refreshScrollButtons() {
        GameLogic.clearList();
        GameLoop.resetSessionState();
        if (!GameState.canScrollDown) {
            GameLoop.updateEnabled(true, 1, 85);
            return;
        }
        GameLogic.clearList();
        GameLoop.resetSessionState();
    }
}
