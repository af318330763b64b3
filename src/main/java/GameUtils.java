/*
 * Gathers static helpers for a MIDP game whose state lives entirely in the static fields of
 * GameState. The helpers cover chunk writing with a CRC, record and resource reading, node state
 * changes and directional hit tracing, wrapped and tiled drawing, menu building, the per-frame
 * screen switch, and the taps that move items between panel stacks in GameState.slots. Screen
 * changes flow through updateFrame, which tears down the old screen while screenId still names it
 * and then runs the new screen's setup. Several methods share packed layouts: 11 ints per panel in
 * slots, four shorts per rectangle in slotRects, fixed offsets in saveData, and animation ints
 * whose bits 12 to 23 are divided by bits 0 to 11 to give a percent.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameUtils {

    /**
     * Stores value big-endian in buffer[offset] on, so 0x01020304 becomes 01 02 03 04. The
     * first shift is signed and the others unsigned, which gives the same bytes after the casts.
     */
    public static void putInt(int offset, int value)
    {
        GameState.outBuffer[offset] = (byte)(value >> 24);
        GameState.outBuffer[offset + 1] = (byte)(value >>> 16);
        GameState.outBuffer[offset + 2] = (byte)(value >>> 8);
        GameState.outBuffer[offset + 3] = (byte)value;
    }

    /**
     * Writes a length-tagged block: the length as an int, the 4 bytes of tag, length
     * bytes from GameState.outBuffer, then a CRC. The CRC covers the tag and the payload but not the
     * length. It is seeded with all ones here and written complemented, so the reset must come
     * before both updates. tag needs at least 4 bytes and outBuffer at least length.
     */
    public static void writeChunk(byte[] tag, int length)
    {
        GameState.crc = -1;
        GameLogic2.writeInt(length);
        GameLogic.writeBytes(tag, 4);
        GameLogic.writeBytes(GameState.outBuffer, length);
        TileRenderer.updateCrc32(tag, 4);
        TileRenderer.updateCrc32(GameState.outBuffer, length);
        GameLogic2.writeInt(~GameState.crc);
    }

    /**
     * Passes spriteIndex through GameScreen.findIndex with 0 to pick the slot in GameState.images,
     * and calls getHeight on that image directly, so it must be loaded. drawFrame, drawTiles,
     * drawUnit and drawArrows all size tiles through this.
     */
    public static int getSpriteHeight(int spriteIndex)
    {
        spriteIndex = GameScreen.findIndex(spriteIndex, 0);
        return GameState.images[spriteIndex].getHeight();
    }

    /**
     * Returns the first record of the named store, or null when the store does not exist or any
     * step of the read throws; the store is never created here. The close sits in its own try so
     * it still runs after a failed getRecord, and a failed close does not change the result.
     */
    public static byte[] readRecord(String storeName)
    {
        RecordStore recStore = null;
        byte[] record = null;

        try
        {
            // Passing false makes openRecordStore throw instead of creating an empty store, and
            // the catch turns that into a null result.
            recStore = RecordStore.openRecordStore(storeName, false);

            // Record IDs in a RecordStore start at 1, so this reads the first record the store was
            // given; a store with no record 1 throws and yields null.
            record = recStore.getRecord(1);
        }
        catch(Exception ex) {}

        try
        {
            if(recStore != null)
            {
                recStore.closeRecordStore();
            }
        }
        catch(Exception ex) {}
        return record;
    }

    /**
     * Returns a new array of size bytes filled from resource index of the file named "b" plus
     * resType, for example "b1" for type 1. Any exception is swallowed, so a short or missing
     * resource leaves the unread bytes as zero, and a throw before closeResource skips that call.
     */
    public static byte[] readResource(int resType, int index, int size, byte bytes[])
    {
        byte data[] = new byte[size];
        try
        {
            TileRenderer.openResource("b" + resType, index);
            // Reads from offset 0 of the opened resource straight into data; updateFrame loads its
            // 204-byte layout table this way through readShorts.
            InputHandler.readBlock(0, size, data);
            EntityManager.closeResource();
        }
        catch(Exception e) {}
        return data;
    }

    /**
     * Reads size bytes through readResource and pairs them into size / 2 shorts, high byte first.
     * size must be even, because the loop reads bytes[i + 1] for every even i below size.
     */
    public static short[] readShorts(int resType, int index, int size, short shorts[])
    {
        short values[] = new short[size >> 1];
        byte bytes[] = readResource(1, index, size, null);
        for(int i = 0; i < size; i += 2)
            values[i >> 1] = (short)(((bytes[i] & 0xff) << 8) + (bytes[i + 1] & 0xff));

        return values;
    }

    /**
     * updateFrame calls this at the start of every screen switch, so input pending from the old
     * screen is dropped along with whatever GameScreen.resetInput clears.
     */
    public static void clearInput()
    {
        GameState.inputPending = false;
        GameScreen.resetInput();
    }

    /**
     * Counts the children listed for menu id that are present and not of kind 2. data[id + 538]
     * gives an offset into the block at data[500], where the entry holds a type, then at + 2 a
     * child count, then the child ids from + 3. Only types 0 and 5 are counted; any other type
     * returns 0. A child id of -1 marks an empty place and is skipped.
     */
    private static int countChildren(int id)
    {
        short start = GameState.data[id + 538];
        short type = GameState.data[500 + start];
        if (type != 5 && type != 0) return 0;
        int count = 0;
        // The bound adds 3 because the ids begin three entries past start: with start 10 and
        // data[512] = 3 the loop reads data[513], data[514] and data[515].
        for (int i = 3; i < GameState.data[500 + (start + 2)] + 3; i++) {
            short childId = GameState.data[500 + (start + i)];
            // Each child's item record is four shorts at 545 + childId * 4, the same records
            // layoutMenuItems reads; a value of 2 in the third short, at + 2, drops the child from
            // the count.
            if (childId != -1 && GameState.data[545 + ((childId << 2) + 2)] != 2) {
                count++;
            }
        }
        return count;
    }

    /**
     * Changes back to the state on top of the stack, or to state 0 when stackActive is off or the
     * stack is empty, then pops one entry and reloads the menu record. currentData is read from
     * dataStack at the top after the decrement, so stackTop must be at least 1 on entry; with
     * stackTop 2 the state comes from stack[2] and currentData from dataStack[1].
     */
    public static void popState()
    {
        TileRenderer.changeState(GameState.stackActive && GameState.stackTop >= 0 ? GameState.stack[GameState.stackTop] : 0, 1, 0);
        GameState.stackTop--;
        GameState.currentData = GameState.dataStack[GameState.stackTop];
        TileRenderer.loadMenuRecord();
    }

    /**
     * Grows an int array to twice its length, keeping a's values at the front and zeros after, so
     * a four-slot array gives eight slots. A null argument gives a fresh eight-slot array, and an
     * empty array gives a new empty array, since zero doubled stays zero.
     */
    public static int[] doubleArray(int a[])
    {
        int ret[];
        int i;
        if(a != null)
        {
            ret = new int[a.length << 1];
            for(i = 0; i < a.length; i++)
                ret[i] = a[i];

        } else
        {
            ret = new int[8];
        }
        return ret;
    }

    /**
     * Searches the children of nodeIndex, depth first, for the target that a move from (x, y)
     * along (dirX, dirY) scores highest on, and returns that score, or best unchanged. Children
     * that carry every bit of mask are targets; others are containers whose own children are
     * searched with the point moved into their local space. Each better target is written to
     * GameState.hitNode, which is left alone when nothing beats best. A starting best of -1 lets
     * any score of zero or more win.
     */
    public static int traceCollision(int nodeIndex, int x, int y, int dirX, int dirY, int mask, int best)
    {
        Node node = GameState.nodes[GameLogic2.toNodeIndex(nodeIndex)];
        for(int n = 0; n < node.childCount; n++)
        {
            Node child = GameState.nodes[GameLogic2.toNodeIndex(node.children[n])];
            // The node in excludedNode and hidden children, state 4 or 5 through isHidden, are
            // neither scored nor searched, so their whole subtrees are skipped.
            if(child.id == GameState.excludedNode || isHidden(child.id))
                continue;
            int cx = child.x;
            int cy = child.y;
            int cw = child.width;
            int ch = child.height;
            int x2 = cx + cw;
            int midX = cx + (cw >> 1);
            int midY = cy + (ch >> 1);
            // A child missing even one bit of mask is searched as a container instead of scored;
            // one with all mask bits set is scored and not searched further.
            if((child.flags & mask) != mask)
            {
                // Descend into the child, shifting the point into its local space.
                EntityManager.prepareNode(child.id);
                int ox = 0;
                int oy = 0;
                // The offset follows the larger of |dirX| and |dirY|, so only one axis is shifted;
                // a tie counts as horizontal, so (3, -3) takes offsetRight.
                if((dirY < 0 ? -dirY : dirY) > (dirX < 0 ? -dirX : dirX))
                {
                    if(dirY > 0) {
                        oy = GameState.offsetDown;
                    } else {
                        oy = GameState.offsetUp;
                    }
                } else if(dirX > 0) {
                    ox = GameState.offsetRight;
                } else {
                    ox = GameState.offsetLeft;
                }
                // best is passed down and returned, so the score to beat carries across the whole
                // subtree and on into later siblings.
                best = traceCollision(child.id, x - cx + ox, y - cy + oy, dirX, dirY, mask, best);
            } else
            {
                int px = x - midX;
                int py = y - midY;
                // A point exactly at the child's centre has no direction to it and is never
                // scored.
                if(px != 0 || py != 0)
                {
                    // Pick the quadrant of the point relative to the child's diagonals.
                    int ex = x2 - midX;
                    int ey = cy - midY;
                    // ex is the box's half width and ey minus its half height, so the two tests
                    // compare the point's slope with the box's two diagonals: both true puts it in
                    // the top wedge (py < 0, with y growing downward), both false the bottom
                    // wedge, below alone the left wedge, and belowMirror alone the right wedge.
                    boolean below = ex * py < ey * px;
                    boolean belowMirror = ex * py < -ey * px;
                    // A child counts only when the move heads toward it from that wedge: from
                    // above it needs dirY > 0, from below dirY < 0, from the left dirX > 0 and
                    // from the right dirX < 0.
                    boolean facing = below && belowMirror ? dirY > 0
                            : !below && !belowMirror ? dirY < 0 : below && !belowMirror ? dirX > 0 : dirX < 0;
                    if(facing) {
                        px = -px;
                        py = -py;
                        int len2 = px * px + py * py;
                        if(len2 != 0)
                        {
                            int dot = px * dirX + py * dirY;
                            // After the flip (px, py) points from the point to the centre. t is
                            // the dot product with the direction, times 256, over the squared
                            // distance, so nearer and better aligned targets score higher: 10 px
                            // left of the centre with direction (1, 0) gives 2560 / 100 = 25, and
                            // 20 px left gives 5120 / 400 = 12.
                            int t = (dot << 8) / len2;
                            // Only a strictly higher score replaces best, so on a tie the first
                            // target reached keeps hitNode.
                            if(t >= 0 && t > best)
                            {
                                best = t;
                                GameState.hitNode = child.id;
                            }
                        }
                    }
                }
            }
        }

        return best;
    }

    /**
     * Runs GameScreen.initStats on the node first, then ORs 0x7000 into its renderFlags, leaving
     * its other bits as they were; layoutMenuItems does this to the menu container when its items
     * overflow.
     */
    public static void setHighlight(int nodeIndex, int flags)
    {
        Node node = GameState.nodes[GameLogic2.toNodeIndex(nodeIndex)];
        GameScreen.initStats(node);
        node.renderFlags |= 0x7000;
    }

    /**
     * Moves node id to newState and raises event flags through GameScreen.addFlags that describe
     * the move. An id of -1, a node already in state 4, and a move to the state it already has all
     * return with nothing changed, so through this method state 4 can be entered but never left.
     * The checks that name a leaving state read node.state before the assignment near the end,
     * which must stay after them.
     */
    public static void setState(int id, int newState) {
        if (id == -1) return;

        Node node = GameState.nodes[GameLogic2.toNodeIndex(id)];
        if (node.state == 4) return;
        if (node.state == newState) {
            return;
        }

        int previousState = node.state;

        // Entering state 4 adds 2048; entering state 5 adds 524288 and leaving it adds 262144, on
        // top of any flag the transition checks below add.
        if (newState == 4) {
            GameScreen.addFlags(id, 2048);
        }

        if (newState == 5) {
            GameScreen.addFlags(id, 524288);
        } else if (node.state == 5) {
            GameScreen.addFlags(id, 262144);
        }

        // Entering state 3 refreshes the node's stats and, when physics[21] is nonzero, writes a
        // derived value into physics[36].
        if (newState == 3) {
            int idx = node.id;
            GameScreen.initStats(GameState.nodes[GameLogic2.toNodeIndex(idx)]);
            if (GameState.nodes[GameLogic2.toNodeIndex(idx)].physics[21] != 0) {
                int[] stats = node.physics;
                Node owner = GameState.nodes[GameLogic2.toNodeIndex(node.id)];
                int base = owner.physics[27];
                int result;
                // physics[21] picks how the value is made: 1 copies physics[27], 2 and 3 divide it
                // by physics[24] as an 8.8 ratio, and any other nonzero mode stores 0. Modes 2 and
                // 3 need physics[24] to be nonzero.
                switch (owner.physics[21]) {
                    case 1:
                        result = base;
                        break;
                    case 2:
                    case 3:
                        // Example: physics[27] = 128 and physics[24] = 512 give (128 << 8) / 512 =
                        // 64, a quarter in 8.8 form.
                        result = (base << 8) / owner.physics[24];
                        break;
                    default:
                        result = 0;
                        break;
                }
                stats[36] = result;
            }
        } else if (node.state != 3) {
            if (node.state == 2) {
                if (newState == 0) {
                    GameScreen.addFlags(id, 32);
                }
            } else if (node.state == 0) {
                if (newState == 1) {
                    GameScreen.addFlags(id, 4);
                } else if (newState == 2) {
                    GameScreen.addFlags(id, 16);
                }
            } else if (node.state == 1) {
                if (newState == 0) {
                    GameScreen.addFlags(id, 8);
                } else if (newState == 2) {
                    GameScreen.addFlags(id, 16);
                }
            }
        }

        // InputHandler is told on every move into state 2, whatever the state before.
        if (newState == 2) {
            InputHandler.notifyNodeState(node.id);
        }

        node.state = newState;

        // For nodes GameLogic.isActive accepts, the old and new states are left in stateChange[0]
        // and [1] before flag 1048576 is added, so they hold the pair for this move.
        if (GameLogic.isActive(id)) {
            GameState.stateChange[0] = previousState;
            GameState.stateChange[1] = newState;
            GameScreen.addFlags(id, 1048576);
        }
    }

    // Blends stats[0] and stats[2] by the tween step.
    public static int interpolateX(int nodeIndex)
    {
        // Returns 0 when the node has no physics array. step scales tweenStep from sixteenths to
        // 256ths, so tweenStep 16 returns physics[0] alone and 0 returns physics[2] alone. The
        // shift by 16 removes the 8 bits of the weight and divides by a further 256: physics[0] =
        // 2560, physics[2] = 0 and tweenStep 8 give 2560 * 128 >> 16 = 5. The long arithmetic
        // keeps the products from overflowing an int.
        Node node = GameState.nodes[GameLogic2.toNodeIndex(nodeIndex)];
        if(node.physics == null)
            return 0;
        long step = ((long) GameState.tweenStep << 8) / 16L;
        return (int)(node.physics[0] * step + node.physics[2] * (256L - step) >> 16);
    }

    // Blends stats[1] and stats[3] by the tween step.
    public static int interpolateY(int nodeIndex)
    {
        // Same blend as interpolateX on the y pair, with the same extra divide by 256 and the same
        // 0 for a node without physics.
        Node node = GameState.nodes[GameLogic2.toNodeIndex(nodeIndex)];
        if(node.physics == null)
            return 0;
        long step = ((long) GameState.tweenStep << 8) / 16L;
        return (int)(node.physics[1] * step + node.physics[3] * (256L - step) >> 16);
    }

    /**
     * Reports true only for a state of 4 or 5 from GameLogic2.getNodeState; traceCollision skips
     * children this reports.
     */
    public static boolean isHidden(int nodeIndex)
    {
        int level = GameLogic2.getNodeState(nodeIndex);
        boolean hidden = false;
        if(level == 5 || level == 4)
            hidden = true;
        return hidden;
    }

    /**
     * Returns the mode that finishLevel stores on each call.
     */
    public static int getMode()
    {
        return GameState.mode;
    }

    /**
     * Returns how far stat must move to fall inside the node's range, or 0 when it already does or
     * the node has no physics. The bounds physics[11] (lower) and physics[10] (upper) are whole
     * units, shifted left 8 to compare with the 8.8 stat. Integer.MIN_VALUE as the lower bound and
     * Integer.MAX_VALUE as the upper leave that side open.
     */
    public static int clampToBounds(Node node, int stat)
    {
        int res = 0;

        if (node.physics != null) {
            int lower = node.physics[11];
            int upper = node.physics[10];
            // Example: lower 10 is 2560 in 8.8, so a stat of 2000 returns 560; a positive result
            // pushes up and a negative one pushes down.
            if (stat < lower << 8 && lower != 0x80000000) {
                res = (lower << 8) - stat;
            }

            // The upper test runs second, so if both sides fail, which needs lower above upper,
            // the upper correction is returned.
            if (stat > upper << 8 && upper != 0x7fffffff) {
                res = (upper << 8) - stat;
            }
        }

        return res;
    }

    /**
     * Pages the text view forward: selectedLine moves to the last line whose offset is still
     * within pageHeight of the current line and not past lastLine, or by one line when even the
     * next line is farther, and a scroll of length 500 toward it starts. Returns false, with
     * nothing changed, when every remaining line fits on the current page.
     */
    public static boolean advanceSelection(int unused)
    {
        int next = GameState.selectedLine + 1;
        while (next < GameState.lineCount) {
            if (GameState.lineOffsets[next] - GameState.lineOffsets[GameState.selectedLine] <= GameState.pageHeight
                    && next <= GameState.lastLine) {
                next++;
                continue;
            }

            // Stepping back gives the last line that passed; when that is the current line the
            // move is forced one line on, so a line taller than the page still advances.
            next--;
            if (GameState.selectedLine != next) {
                GameState.selectedLine = next;
            } else {
                GameState.selectedLine = GameState.selectedLine + 1;
            }

            // scrollPos holds the position shifted left 10, so the target offset is shifted the
            // same way and the scroll covers the difference.
            GameLogic.startScroll((GameState.lineOffsets[GameState.selectedLine] << 10) - GameState.scrollPos, 500);
            return true;
        }

        return false;
    }

    /**
     * Intersects the given rectangle with the clip held in clipX to clipH and applies the
     * result. right and bottom hold edges, not sizes, until the call. An empty
     * intersection becomes zero width or height rather than negative.
     */
    private static void setClipToArea(int x, int y, int width, int height)
    {
        int left = GameState.clipX < x ? x : GameState.clipX;
        int top = GameState.clipY < y ? y : GameState.clipY;
        int right;
        int bottom;

        // Example: a clip of (0, 0, 176, 220) and an area of (10, 200, 50, 40) give left 10, top
        // 200, right 60 and bottom 220, so the clip set is (10, 200, 50, 20).
        if(GameState.clipX + GameState.clipW > x + width)
            right = x + width;
        else
            right = GameState.clipX + GameState.clipW;
        if(GameState.clipY + GameState.clipH > y + height)
            bottom = y + height;
        else
            bottom = GameState.clipY + GameState.clipH;

        if(right < left)
            right = left;
        if(bottom < top)
            bottom = top;

        TileRenderer.setClipRect(left, top, right - left, bottom - top);
    }

    /**
     * Draws text with the pen and outlineColor chosen by textStyle, and restores the pen
     * afterwards. Styles 1 to 7 also set 0x400 in the font passed on. Other nonzero styles keep
     * the pen and set outlineColor to 0, and style 0 changes neither colour nor the font.
     * outlineColor is not restored.
     */
    public static void drawColoredText(int font, String text, int x, int y, int anchor)
    {
        int pen = GameState.graphics.getColor();
        int drawFont = font;
        if(GameState.textStyle != 0)
        {
            int color;
            int outline;
            switch(GameState.textStyle)
            {
                case 1:
                    color = 2509568;
                    outline = 14743935;
                    drawFont = font | 0x400;
                    break;

                case 2:
                    color = 4269580;
                    outline = 14743935;
                    drawFont = font | 0x400;
                    break;

                case 3:
                    color = 16777215;
                    outline = 4269580;
                    drawFont = font | 0x400;
                    break;

                case 4:
                    color = 4269580;
                    outline = 16777215;
                    drawFont = font | 0x400;
                    break;

                case 5:
                    color = 36038;
                    outline = 16777215;
                    drawFont = font | 0x400;
                    break;

                case 6:
                    color = 4656788;
                    outline = 11271678;
                    drawFont = font | 0x400;
                    break;

                case 7:
                    color = 16777215;
                    outline = 36038;
                    drawFont = font | 0x400;
                    break;

                default:
                    outline = 0;
                    color = pen;
                    break;
            }
            GameState.graphics.setColor(color);
            GameState.outlineColor = outline;
        }
        TileRenderer.drawText(drawFont, text, x, y, anchor);
        GameState.graphics.setColor(pen);
    }

    /**
     * Subtracts two points packed as x in the high 16 bits and y in the low 16, one component at a
     * time, and repacks the result with each half wrapped to 16 bits. Example: (5, 3) minus (7, 1)
     * gives x -2 and y 2, which packs to 0xFFFE0002. updateFrame builds cursorPos in the same
     * x-high layout.
     */
    public static int subtractPacked(int a, int b)
    {
        int ax = GameLogic.toSignedShort(a >> 16);
        int bx = GameLogic.toSignedShort(b >> 16);
        int ay = GameLogic.toSignedShort(a & 0xffff);
        int by = GameLogic.toSignedShort(b & 0xffff);
        return (toUnsigned16(ax - bx) << 16 & 0xffff0000) | (toUnsigned16(ay - by) & 0xffff);
    }

    public static int min(int a, int b)
    {
        return a >= b ? b : a;
    }

    /**
     * Maps a value into 0 to 65535: -2 becomes 65534 and 70000 becomes 4464, so a difference wraps
     * instead of spilling into the other half.
     */
    private static int toUnsigned16(int v)
    {
        return v >= 0 ? v & 0xffff : (v + 65536) & 0xffff;
    }

    /**
     * Even-odd test: walks each edge from the previous vertex to the current one, starting with
     * the edge that closes the polygon, and flips the result for each edge that crosses the
     * vertical line through x below the point. Fewer than three vertices, or arrays of different
     * lengths, return false.
     */
    public static boolean isPointInPolygon(int x, int y, int xPoints[], int yPoints[])
    {
        boolean res = false;
        if(xPoints.length < 3 || xPoints.length != yPoints.length)
            return false;
        int count = xPoints.length;
        int x2 = xPoints[count - 1];
        int y2 = yPoints[count - 1];
        for(int i = 0; i < count; i++)
        {
            int x1 = xPoints[i];
            int y1 = yPoints[i];
            int lowx;
            int lowy;
            int highx;
            int highy;
            // Ordering the ends by x keeps highx - lowx non-negative, so the cross-multiplied
            // slope test below keeps its direction without any division.
            if(x1 > x2)
            {
                lowx = x2;
                lowy = y2;
                highx = x1;
                highy = y1;
            } else
            {
                lowx = x1;
                lowy = y1;
                highx = x2;
                highy = y2;
            }
            // The first test takes an edge only when x lies in its x-range, open at the low end
            // and closed at the high end, so a vertex at exactly x is not counted twice for one
            // crossing and vertical edges are never taken; the second holds when y is smaller than
            // the edge's y at x. Example: square (0,0), (10,0), (10,10), (0,10) and point (5,5):
            // only the edges along y = 0 and y = 10 pass the first test, only y = 10 passes the
            // second, and one flip gives true.
            if((x1 < x) == (x <= x2) && (y - lowy) * (highx - lowx) < (highy - lowy) * (x - lowx))
                res = !res;
            x2 = x1;
            y2 = y1;
        }

        return res;
    }

    /**
     * Passes 0 and true in place of off and centered, so it draws centred with a line step of just
     * the font height.
     */
    public static int drawWrapped(int font, String text, int x, int y, int w, int off, boolean centered)
    {
        return drawWrappedCentered(font, text, x, y, w, 0, true, true);
    }

    /**
     * Passes mode 0, so no animated markers are drawn beside the lines; buildMenu calls this with
     * draw false only to measure a header.
     */
    public static int drawWrappedCentered(int font, String text, int x, int y, int w, int off, boolean centered, boolean draw)
    {
        return drawWrappedText(font, text, x, y, w, off, centered, draw, 0);
    }

    /**
     * Draws, or with draw false only measures, text wrapped to w px. Returns the line count times
     * the line step, which is the font height plus off. Each line skips one leading space or
     * newline and stops at the next newline. It is then cut back to its last space, or by one
     * character when there is none, until getTextWidth fits w. With fontsEnabled off, font 0 is
     * used.
     */
    public static int drawWrappedText(int font, String text, int x, int y, int w, int off, boolean centered, boolean draw, int mode)
    {
        int lines = 0;
        int start = 0;
        // The line step uses the height of the requested font, read before the fontsEnabled check
        // swaps the font to 0, so spacing stays the same when fonts are switched off.
        int fontHeight = GameScreen.getHeightById(font);
        int length = text.length();
        off += fontHeight;
        if(!GameState.fontsEnabled)
            font = 0;
        while(start < length)
        {
            // Each pass starts with the whole rest of the text, and end is then moved in as the
            // line is trimmed.
            int end = text.length();
            String line = text.substring(start, end);
            // Only one leading space or newline is dropped per line, so a line starting with two
            // spaces keeps the second.
            if(line.length() > 0 && (line.charAt(0) == ' ' || line.charAt(0) == '\n'))
            {
                line = line.substring(1);
                start++;
            }
            int newline = line.indexOf('\n');
            if(line.length() > 0 && newline >= 0)
            {
                line = line.substring(0, newline);
                end = start + newline;
            }
            // Cut the line back to the last space that fits the width.
            while(line.length() > 0 && end > start && EntityManager.getTextWidth(font, line) > w)
            {
                int cut = -1;
                for(int i = line.length() - 1; i >= 0; i--)
                {
                    if(line.charAt(i) == ' ' || line.charAt(i) == '\n')
                    {
                        cut = i;
                        break;
                    }
                }

                // Example: the line "hello world foo" is too wide and its last space is at 11, so
                // end moves back by 15 - 11 = 4 to that space and the line becomes "hello world";
                // if that fits, the loop stops.
                if(cut == -1)
                {
                    // A line with no space loses one character per pass, so a long word is split
                    // where its front first fits.
                    end--;
                    line = line.substring(0, line.length() - 1);
                } else
                {
                    end -= line.length() - cut;
                    line = line.substring(0, cut);
                }
            }

            // With draw false nothing is drawn but lines are still counted, so the returned height
            // can be found before drawing.
            if(draw)
            {
                if(centered)
                {
                    drawColoredText(font, line, x + (w >> 1),
                            y + lines * off, Graphics.TOP | Graphics.HCENTER);
                    // Mode 1 adds an animated tile, frames 41 to 44 stepping every 64 ticks, on
                    // each side of a centred line, 5 px inside its ends and at the line's vertical
                    // middle.
                    if(mode == 1) {
                        int width = EntityManager.getTextWidth(font, line);
                        int leftX = x + (w >> 1) - (width >> 1) + 5;
                        int rightX = x + (w >> 1) + (width >> 1) - 5;
                        int markY = y + lines * off + (off >> 1);
                        TileRenderer.drawRotatedTile(41 + (GameState.ticks >> 6) % 4, leftX, markY, Graphics.HCENTER | Graphics.VCENTER, 0);
                        TileRenderer.drawRotatedTile(41 + (GameState.ticks >> 6) % 4, rightX, markY, Graphics.HCENTER | Graphics.VCENTER, 0);
                    }
                } else
                {
                    drawColoredText(font, line, x, y + lines * off, Graphics.TOP | Graphics.LEFT);
                }
            }
            // start advances by the kept text only; the space or newline at the cut is skipped at
            // the top of the next pass.
            start += line.length();
            lines++;
        }
        // Example: three lines of a 12 px font with off 2 return 3 * 14 = 42.
        return lines * off;
    }

    /**
     * Draws a framed box: the border tile at the four corners in rotations 0, 1, 3 and 2, the bg
     * tile repeated along the edges between the corners, and, when fg is not -1 and the box is
     * taller than two corners, the fg tile across the inside. saveClip runs once before the
     * clipped bands, and InputHandler.restoreClip before each later band and again at the end.
     */
    public static void drawFrame(int x, int y, int width, int height, int border, int bg, int fg)
    {
        int cellWidth = GameLogic2.getItemWidth(border);
        int cellHeight = getSpriteHeight(border);
        TileRenderer.drawRotatedTile(border, x, y, Graphics.TOP | Graphics.LEFT, 0);
        TileRenderer.drawRotatedTile(border, x + width, y, Graphics.TOP | Graphics.RIGHT, 1);
        TileRenderer.drawRotatedTile(border, x, y + height, Graphics.BOTTOM | Graphics.LEFT, 3);
        TileRenderer.drawRotatedTile(border, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT, 2);
        GameLogic2.saveClip();
        // The top and bottom runs are clipped between the corners, so a bg tile that overhangs a
        // corner is cut: with x 0, width 100 and 8 px corners the clip spans x 8 to 92.
        setClipToArea(x + cellWidth, y, width - (cellWidth << 1), height);
        for(int curX = x + cellWidth; curX < x + width - cellWidth; curX += GameLogic2.getItemWidth(bg))
        {
            TileRenderer.drawRotatedTile(bg, curX, y, Graphics.TOP | Graphics.LEFT, 0);
            TileRenderer.drawRotatedTile(bg, curX, y + height, Graphics.BOTTOM | Graphics.LEFT, 2);
        }

        InputHandler.restoreClip();
        setClipToArea(x, y + cellHeight, width, height - (cellHeight << 1));
        // The side runs advance by bg's height and are clipped between the top and bottom corners,
        // with bg turned by rotation 3 on the left and 1 on the right.
        for(int curY = y + cellHeight; curY < y + height - cellHeight; curY += getSpriteHeight(bg))
        {
            TileRenderer.drawRotatedTile(bg, x, curY, Graphics.TOP | Graphics.LEFT, 3);
            TileRenderer.drawRotatedTile(bg, x + width, curY, Graphics.TOP | Graphics.RIGHT, 1);
        }

        // The fill loops run a full width and height past the inner area and leave the clip to cut
        // the overdraw.
        if(fg != -1 && height > cellHeight << 1)
        {
            InputHandler.restoreClip();
            setClipToArea(x + cellWidth, y + cellHeight, width - (cellWidth << 1), height - (cellHeight << 1));
            for(int curY = y + cellHeight; curY < y + cellHeight + height; curY += getSpriteHeight(bg))
            {
                for(int curX = x + cellWidth; curX < x + cellWidth + width; curX += GameLogic2.getItemWidth(bg))
                    TileRenderer.drawRotatedTile(fg, curX, curY, Graphics.TOP | Graphics.LEFT, 0);

            }

        }
        InputHandler.restoreClip();
    }

    /**
     * Fills the rectangle with unrotated copies of tile; drawTiledTransformed passes a rotation
     * through instead.
     */
    public static void drawTiled(int tile, int x, int y, int width, int height)
    {
        drawTiles(tile, x, y, width, height, 0, 0);
    }

    public static void drawTiledTransformed(int tile, int x, int y, int width, int height, int rotation)
    {
        drawTiles(tile, x, y, width, height, rotation, 0);
    }

    /**
     * Fills the rectangle with tile from its top-left corner, clipped to the rectangle, then sets
     * the clip back to the one stored before. Columns advance by the tile width minus border. The
     * tile's width and height must be positive or the loops never end.
     */
    private static void drawTiles(int tile, int x, int y, int width, int height, int rotation, int unused)
    {
        int oldClipX = GameState.clipX;
        int oldClipY = GameState.clipY;
        int oldClipW = GameState.clipW;
        int oldClipH = GameState.clipH;
        int border = GameLogic.toSignedShort(0);
        TileRenderer.setClipRect(x, y, width, height);
        int cellWidth = GameLogic2.getItemWidth(tile);
        int cellHeight = getSpriteHeight(tile);
        int curX = x;
        do
        {
            if(curX >= x + width)
                break;
            int curY = y;
            do
            {
                if(curY >= y + height)
                    break;
                TileRenderer.drawRotatedTile(tile, curX, curY, Graphics.TOP | Graphics.LEFT, rotation);
                curY += cellHeight;
            } while(true);
            curX += cellWidth - border;
        } while(true);
        TileRenderer.setClipRect(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * Counts delayTimer down by elapsed, stopping at 0, and from then on copies pendingValue into
     * activeValue on every call. Example: a timer of 100 and two calls of 60 leave 40 and then 0,
     * and the copy happens on the second call; a timer already at 0 copies every time.
     */
    public static void tickDelay(int elapsed)
    {
        if(GameState.delayTimer > 0)
        {
            GameState.delayTimer -= elapsed;
            if(GameState.delayTimer < 0)
                GameState.delayTimer = 0;
        }
        if(GameState.delayTimer == 0)
            GameState.activeValue = GameState.pendingValue;
    }

    /**
     * Pops the front of the fixed 10-slot queue. All ten slots shift whatever queueCount is, and
     * the freed last slot gets -500, the empty marker, with an extra of 0. Returns -1 when the
     * queue is empty, which cannot be told apart from a queued -1.
     */
    public static int dequeueValue()
    {
        if(GameState.queueCount != 0)
        {
            int value = GameState.queueIds[0];
            // Ids and weights shift together, so each weight stays beside its id.
            for(int i = 1; i < 10; i++)
            {
                GameState.queueIds[i - 1] = GameState.queueIds[i];
                GameState.queueWeights[i - 1] = GameState.queueWeights[i];
            }

            GameState.queueIds[9] = -500;
            GameState.queueWeights[9] = 0;
            GameState.queueCount--;
            return value;
        } else
        {
            return -1;
        }
    }

    /**
     * Clears slot index by setting its four shorts at index * 4 to -500, so slot 3 covers entries
     * 12 to 15; findHitSlot treats -500 in the first short as an empty slot.
     */
    public static void resetSlot(int index)
    {
        index <<= 2;
        for(int i = 0; i < 4; i++)
            GameState.slotRects[index + i] = -500;

    }

    /**
     * Reads short offset of slot slotIndex; drawGrid reads offsets 0 to 3 as x, y, width and
     * height.
     */
    public static short getSlotValue(int slotIndex, int offset)
    {
        slotIndex <<= 2;
        return GameState.slotRects[slotIndex + offset];
    }

    /**
     * Returns the index of the slot whose rectangle contains the cursor, or -1. Slots are tried
     * from 24 down to 0, so where rectangles overlap the higher index wins, and slots cleared by
     * resetSlot are skipped.
     */
    public static int findHitSlot(int cursorX, int cursorY)
    {
        for(int i = 24; i >= 0; i--)
        {
            int idx = i << 2;
            if(GameState.slotRects[idx] == -500)
                continue;
            if(GameScreen.isInside(cursorX, cursorY, GameState.slotRects[idx], GameState.slotRects[idx + 1], GameState.slotRects[idx + 2], GameState.slotRects[idx + 3]))
                return i;
        }

        return -1;
    }

    /**
     * Pushes value onto the stack of panel panelIndex, whose ints begin at panelIndex * 11: + 2
     * holds the count and entries start at + 3. Returns false and stores nothing once the count is
     * 10. Example: panel 2 with count 4 writes slots[29] and the count becomes 5. handleCellSelect
     * reads the top back at + 3 + count - 1.
     */
    public static boolean addEntry(int panelIndex, int value)
    {
        panelIndex *= 11;
        if(GameState.slots[panelIndex + 2] < 10)
        {
            GameState.slots[panelIndex + 3 + GameState.slots[panelIndex + 2]] = value;
            GameState.slots[panelIndex + 2]++;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Sets the flag byte at saveData[340 + flag]; checkLevelAdvance sets flag 3 this way, which is
     * byte 343.
     */
    public static void markFlag(int flag)
    {
        GameState.saveData[flag + 340] = 1;
    }

    /**
     * Rebuilds saveData with defaults and saves it, allocating saveSize bytes only when none exist
     * yet. Offsets used elsewhere in this class: 9 is the index of the first level not yet passed,
     * 10 + 4 * level holds each of 25 best scores, 135 + 4 * level and 235 + 4 * level hold the
     * panel 12 and 13 entries kept after a level, 335 is the bonus bit mask, 339 switches the
     * label of menu item 1, and flags start at 340.
     */
    public static void resetGameState()
    {
        if(GameState.saveData == null)
            GameState.saveData = new byte[GameState.saveSize];
        // Every byte is zeroed first, so offsets not written below default to 0.
        for(int i = 0; i < GameState.saveData.length; i++)
            GameState.saveData[i] = 0;

        GameLogic.storeInt(0, 0);
        GameLogic.storeInt(4, 0);
        GameState.saveData[8] = 1;
        GameState.saveData[9] = 0;
        for(int i = 0; i < 25; i++)
            GameLogic.storeInt(10 + i * 4, 0);

        GameState.saveData[110] = 1;
        GameState.saveData[111] = 0;
        GameState.saveData[112] = 0;
        GameState.saveData[113] = 1;
        GameState.saveData[114] = 0;
        GameState.saveData[115] = 0;
        GameState.saveData[116] = 1;
        GameState.saveData[117] = 1;
        GameState.saveData[118] = 0;
        GameState.saveData[119] = 0;
        GameState.saveData[120] = 0;
        GameState.saveData[121] = 0;
        GameState.saveData[122] = 0;
        GameState.saveData[123] = 0;
        for(int i = 0; i < 10; i++)
            GameState.saveData[i + 124] = -1;

        // Both runs of 25 ints end by offset 334, just below the bonus mask at 335.
        for(int i = 0; i < 25; i++)
        {
            GameLogic.storeInt(135 + (i << 2), 0);
            GameLogic.storeInt(235 + (i << 2), 0);
        }

        GameLogic2.saveProgress();
    }

    /**
     * Returns a cost for an item or for a value whose top four bits are 3. An item costs 20 for
     * each even step and 10 for each odd step of the level in bits 24 to 27, plus 10 when bit 20
     * is set: level 3 gives 20 + 10 + 20 = 50, or 60 with bit 20. A top-bits-3 value costs 3, 2, 4
     * or 0 for low bits 1, 2, 3 or 0, and anything else costs 0.
     */
    public static int computeStatCost(int src)
    {
        if(EntityManager.isItem(src))
        {
            int total = 0;
            int level = (src >> 24 & 0xff) & 0xf;
            for(int i = 0; i < level; i++)
                if(i % 2 == 0)
                    total += 20;
                else
                    total += 10;

            if((src >> 20 & 0xff & 0x1) != 0)
                total += 10;
            return total;
        } else
        if(src >> 28 == 3)
            if((src & 0x3) == 1)
                return 3;
            else
            if((src & 0x3) == 2)
                return 2;
            else
            if((src & 0x3) == 3)
                return 4;
            else
                return 0;
        else
            return 0;
    }

    /**
     * Draws the marker for the given unit. Field 0 holds a status in bits 6 to 10 and a type in
     * bits 25 to 29. Status 5 draws nothing and status 4 only a cost tile. Status 3 draws only a
     * base tile, and only on screen 2 for types other than 21. Other statuses draw a round gauge
     * with five pips; then 0 and 1 add an icon, and 2 adds an animation or effect.
     */
    public static void drawUnit(int unit, int left, int top, boolean flag)
    {
        if(GameLogic2.isNodeHidden(unit))
            return;
        if((GameLogic2.getFieldValue(unit, 0) >> 6 & 0xff & 0x1f) == 5)
            return;
        int type = GameLogic2.getFieldValue(unit, 0) >> 25 & 0x1f;
        int x = left;
        int y = top;
        // The flagged layout draws 9 px right and 10 px down from left and top, the other 3 px
        // left and 23 px down; every later piece is placed from this x and y.
        if(flag)
        {
            x += 9;
            y += 10;
        } else
        {
            x -= 3;
            y += 23;
        }
        if((GameLogic2.getFieldValue(unit, 0) >> 6 & 0xff & 0x1f) == 4)
        {
            int tile = 225;
            int cost;
            // Tile 225 is used for a cost up to 20, 226 for 21 to 35 and 227 above 35; computeCost
            // is called once and kept in cost.
            if((cost = GameScreen.computeCost(unit)) > 20 && cost <= 35)
                tile++;
            else if(cost > 35)
                tile += 2;
            TileRenderer.drawRotatedTile(tile, x, (y + 10) - (getSpriteHeight(tile) >> 2), Graphics.HCENTER | Graphics.VCENTER, 0);
            return;
        }
        if((GameLogic2.getFieldValue(unit, 0) >> 6 & 0xff & 0x1f) == 3 && GameState.screenId == 2 && type != 21)
            TileRenderer.drawRotatedTile(282, x, y + 12, Graphics.BOTTOM | Graphics.HCENTER, 0);
        int miniX = x;
        int miniY = y;
        int color = 16777215;
        int effect = 0;
        boolean blinkAllowed = true;
        // For types 7, 9, 10 and 16 with bit 0 of field 12 clear, the gauge flashes in colour
        // 36038 on alternate periods, and the low-percent blink below is turned off.
        if(type == 9 || type == 16 || type == 10 || type == 7)
        {
            if((GameLogic2.getFieldValue(unit, 12) & 1) == 0)
            {
                int processValue;
                if(type != 9 && type != 16)
                {
                    int progress;
                    // Types 7 and 10 use the share of field 10 still left, counted against 10000
                    // and capped at 100, so field 10 of 2500 gives 25 done and 75 left; types 9
                    // and 16 use field 13 against 10000 directly.
                    if((progress = GameLogic2.getFieldValue(unit, 10) * 100 / 10000) > 100)
                        progress = 100;
                    processValue = 100 - progress;
                } else
                {
                    processValue = GameLogic2.getFieldValue(unit, 13) * 100 / 10000;
                }
                // The value is rounded down to a multiple of 20 and each step of 20 adds 80 ticks:
                // 75 becomes 60, so period is 100 + 240 = 340 and the flash turns on and off every
                // 340 ticks.
                int period = 100 + processValue / 20 * 20 * 400 / 100;
                if(GameState.ticks / period % 2 == 0)
                {
                    effect = 2;
                    color = 36038;
                }
                blinkAllowed = false;
            }
        }
        // Below 20 percent the gauge blinks on the 256-tick halves where (ticks >> 8) is even,
        // unless the type branch above has claimed the gauge.
        if(GameLogic.getPercent(unit) < 20 && blinkAllowed && (GameState.ticks >> 8) % 2 == 0)
            effect = 1;
        if((GameLogic2.getFieldValue(unit, 0) >> 6 & 0xff & 0x1f) != 3)
        {
            if(flag)
                miniY++;
            if(effect == 1)
            {
                // During the blink the fill turns to 14483456 for the part of each 512-tick cycle
                // where (ticks >> 2) % 128 is above 32, and stays white otherwise.
                if((GameState.ticks >> 2) % 128 > 32)
                    color = 14483456;
                GameState.graphics.setColor(color);
            }
            GameState.graphics.setColor(color);
            // The gauge is an 18 by 21 ellipse filled and then outlined, its box starting 9 px
            // left of and 10 px above miniX and miniY; miniY is one lower in the flagged layout.
            GameState.graphics.fillArc(miniX - 9, miniY - 10, 18, 21, 0, 360);
            GameState.graphics.setColor(11271678);
            GameState.graphics.drawArc(miniX - 9, miniY - 10, 18, 21, 0, 360);
            int percent = GameLogic.getPercent(unit);
            TileRenderer.drawRotatedTile(222, x - 6, y - 7, Graphics.HCENTER | Graphics.VCENTER, 0);
            // Each pip has a threshold, at 0, 20, 40, 60 and 80; it shows once percent reaches the
            // threshold and blinks while percent is still below threshold + 5.
            for(int pip = 0; pip < 5; pip++)
            {
                int threshold = pip * 20;
                int dx = 0;
                int dy = 0;
                switch(pip)
                {
                    case 0:
                        dx = -6;
                        dy = -7;
                        break;

                    case 1:
                        dx = -8;
                        dy = -4;
                        break;

                    case 2:
                        dx = -9;
                        dy = 0;
                        break;

                    case 3:
                        dx = -8;
                        dy = 4;
                        break;

                    case 4:
                        dx = -6;
                        dy = 7;
                        break;

                    default:
                        break;
                }
                if(percent >= threshold)
                {
                    boolean visible = true;
                    if(percent < threshold + 5 && (GameState.ticks >> 8) % 2 == 0)
                        visible = false;
                    if(visible)
                        TileRenderer.drawRotatedTile(222, x + dx, y + dy, Graphics.HCENTER | Graphics.VCENTER, 0);
                }
            }
        }
        // After the gauge, status 0 adds icon 224 and status 1 icon 223; any status other than 0,
        // 1 or 2 ends with the gauge alone.
        if((GameLogic2.getFieldValue(unit, 0) >> 6 & 0xff & 0x1f) == 0)
        {
            TileRenderer.drawRotatedTile(224, x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
            return;
        }
        if((GameLogic2.getFieldValue(unit, 0) >> 6 & 0xff & 0x1f) == 1)
        {
            TileRenderer.drawRotatedTile(223, x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
            return;
        }
        if((GameLogic2.getFieldValue(unit, 0) >> 6 & 0xff & 0x1f) == 2)
        {
            // Type 3 in status 2 cycles tiles 218 to 221, one frame per 1024 of animTime.
            if(type == 3)
            {
                int ani = GameState.animTime;
                if(GameState.screenId == 2)
                    ani = GameState.animTime;
                ani = 218 + (ani >> 10) % 4;
                TileRenderer.drawRotatedTile(ani, x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
                return;
            }
            int firstEffect = GameLogic2.getFieldValue(unit, 7);
            int secondEffect = GameLogic2.getFieldValue(unit, 8);
            int selector = GameLogic2.getFieldValue(unit, 9);
            // The high half of field 9 picks the icon: 0 draws the item in field 7, anything else
            // the item in field 8, both 5 px below the centre.
            if(GameLogic.toSignedShort(selector >> 16) == 0)
            {
                GameLogic2.drawItemIcon(firstEffect, x, y + 5);
                return;
            }
            GameLogic2.drawItemIcon(secondEffect, x, y + 5);
        }
    }

    /**
     * Builds the items of menu into menuObject and sets menuX to menuHeight to their bounding box
     * plus padding. Item records are four shorts at 545 + item * 4: the type, a value passed to
     * addCheckBox, the field countChildren checks, and a string index. Item 11 is left out on screen
     * 1. When the content is taller than the container, the container gets the 0x7000 render bits
     * and properties 14 and 17.
     */
    private static void layoutMenuItems(int menu) {
        int bottom = 0;

        // Only count positions are fetched through findChildAt, and item 11 is also skipped on
        // screen 1 in every branch below.
        int count = countChildren(menu);
        int maxHeight = EntityManager.getHeight(GameState.menuObject);
        // The box starts as a zero-size point at (88, 110), the centre of the 176 by 220 area
        // buildMenu works in, and each placed item widens it. Menu 0 returns with the box still at
        // that point.
        GameState.menuX = 88;
        GameState.menuY = 110;
        GameState.menuWidth = 0;
        GameState.menuHeight = 0;

        // Menu 0 makes two passes: the first finds the widest label, so the second can give every
        // button that same width.
        if (menu == 0) {
            GameState.inputText = "";
            int maxWidth = 0;
            int y = 0;
            for (int n = 0; n < count; n++) {

                int item = GameLogic2.findChildAt(menu, n);
                short label = GameState.data[545 + ((item << 2) + 3)];
                if (item != 11 || GameState.screenId != 1) {
                    // Item 1 shows strings[73] instead of its own label once saveData[339] is
                    // above 0, and its width is measured from that text.
                    int width = item == 1 && GameState.saveData[339] > 0 ? EntityManager.getTextWidth(1024, GameState.strings[73]) + 5 : EntityManager.getTextWidth(1024, GameState.strings[label]) + 5;

                    if (width > maxWidth) {
                        maxWidth = width;
                    }
                }
            }

            for (int n = 0; n < count; n++) {
                int item = GameLogic2.findChildAt(menu, n);
                short label = GameState.data[545 + ((item << 2) + 3)];
                if (item != 11 || GameState.screenId != 1) {
                    String text = GameState.strings[label];
                    if (item == 1 && GameState.saveData[339] > 0) {
                        text = GameState.strings[73];
                    }

                    int button = GameLogic.addCenteredText(text, 2, GameState.menuObject, 88, y, 17, true, maxWidth);
                    GameLogic.setValueAt(button, 1, item);
                    // selectNode is called on item 1's button in menu 0, whatever its position in
                    // the list.
                    if (item == 1) {
                        GameLogic2.selectNode(button);
                    }

                    // Each button takes the font height plus 10, so with a 12 px font rows sit at
                    // y 0, 22, 44 and so on.
                    y += GameScreen.getHeightById(1024) + 6 + 4;

                }
            }

            // When the rows run more than one pixel past the container's height, the container
            // gets the 0x7000 render bits and properties 14 and 17, the same properties buildMenu
            // then sets for every menu.
            if (y > maxHeight + 1) {
                setHighlight(GameState.menuObject, 28672);
                GameScreen.updateBounds(GameState.menuObject, 0);
                EntityManager.setProperty(GameState.menuObject, 14, 10240);
                EntityManager.setProperty(GameState.menuObject, 17, 64);
            }

            return;

        } else if (menu == 1) {
            // Menu 1 also makes two passes: the first sums the row heights and finds the widest
            // checkbox label, the second places each item by its type (4 a checkbox, 5 an option
            // item, anything else a text button) and grows the box around it.
            int y = 27 + GameScreen.getHeightById(1024);
            int sliderWidth = 0;
            int total = 0;

            for (int n = 0; n < count; n++) {
                int item = GameLogic2.findChildAt(menu, n);
                short type = GameState.data[545 + (item << 2)];
                short label = GameState.data[545 + ((item << 2) + 3)];
                if (item != 11 || GameState.screenId != 1) {
                    if (type == 4) {
                        int width = EntityManager.getTextWidth(1024, GameState.strings[label]) + 12 + 11 - 11;
                        sliderWidth = width > sliderWidth ? width : sliderWidth;
                    }

                    total += GameScreen.getHeightById(1024) + 7 + 3;
                }
            }

            if (total < maxHeight) {
                // When everything fits, the block is centred on y 110: with a 12 px font and three
                // items total is 66 and y becomes 110 - ((66 - 25) >> 1) = 90; otherwise the first
                // item starts at 27 plus the font height.
                y = 110 - (total - (GameScreen.getHeightById(1024) + 13) >> 1);
            }

            boolean focused = false;

            for (int n = 0; n < count; n++) {
                int item = GameLogic2.findChildAt(menu, n);
                short type = GameState.data[545 + (item << 2)];
                short label = GameState.data[545 + ((item << 2) + 3)];
                if (item != 11 || GameState.screenId != 1) {
                    int obj;
                    if (type == 4) {
                        int itemHeight = GameScreen.getHeightById(1024) + 7;
                        // Checkboxes all start at 88 - sliderWidth / 2, so their left edges line
                        // up and the widest one is centred.
                        obj = EntityManager.addCheckBox(GameState.menuObject, GameState.data[545 + ((item << 2) + 1)], GameState.strings[label], 88 - (sliderWidth >> 1), y, itemHeight);
                        GameLogic.setValueAt(obj, 1, item);
                        y += itemHeight + 3;
                    } else if (type == 5) {
                        int itemHeight = GameScreen.getHeightById(1024) + 2 + 11;
                        obj = InputHandler.addOptionItem(GameState.menuObject, GameState.strings[label], 46, y, itemHeight);
                        y += itemHeight + 3;
                    } else {
                        int itemHeight = GameScreen.getHeightById(1024) + 7;
                        obj = GameLogic.addTextButton(GameState.strings[label], 2, GameState.menuObject, 88, y, Graphics.TOP | Graphics.HCENTER, true);
                        y += itemHeight + 3;
                        GameLogic.setValueAt(obj, 1, item);
                    }

                    // The item's box is its width centred on 88 and widened by 11, and its height
                    // plus 27 starting 13 above its top; menuX to menuHeight grow to the union of
                    // these boxes.
                    int itemLeft = 88 - (GameLogic.getWidth(obj) >> 1) - 5;
                    int itemTop = EntityManager.getAbsoluteY(obj, 0) - 13;
                    int itemWidth = GameLogic.getWidth(obj) + 11;
                    int itemHeight = EntityManager.getHeight(obj) + 27;
                    int itemRight = itemLeft + itemWidth;
                    int itemBottom = itemTop + itemHeight;
                    if (itemLeft < GameState.menuX) {
                        GameState.menuX = itemLeft;
                    }

                    if (itemTop < GameState.menuY) {
                        GameState.menuY = itemTop;
                    }

                    if (itemRight > GameState.menuX + GameState.menuWidth) {
                        GameState.menuWidth = itemRight - GameState.menuX;
                    }

                    if (itemBottom > GameState.menuY + GameState.menuHeight) {
                        GameState.menuHeight = itemBottom - GameState.menuY;
                    }

                    // Only the first item created gets focus; for a checkbox or option item it
                    // goes to the item's first child when there is one, otherwise to the item
                    // itself.
                    if (!focused && obj != -1) {
                        focused = true;
                        if (type != 4 && type != 5) {
                            GameLogic2.selectNode(obj);
                        } else {
                            // Sliders and options take focus on their first child.
                            int target = -1;
                            int firstChild = GameState.nodes[GameLogic2.toNodeIndex(obj)].childCount > 0 ? GameState.nodes[GameLogic2.toNodeIndex(obj)].children
                                    [0] : -1;

                            if (0 < GameState.nodes[GameLogic2.toNodeIndex(obj)].childCount) {
                                target = firstChild;
                            }

                            if (target == -1) {
                                target = obj;
                            }

                            GameLogic2.selectNode(target);
                        }
                    }
                }
            }

            int titleWidth;
            // If the title in font 1025, plus 11, is wider than the box, the box widens to it and
            // moves left by half the extra: width 100 and title 120 move menuX 10 left.
            if ((titleWidth = EntityManager.getTextWidth(1025, GameState.strings[GameState.cellData]) + 11) > GameState.menuWidth) {
                GameState.menuX -= titleWidth
                        - GameState.menuWidth
                        >> 1;
                GameState.menuWidth = titleWidth;
            }

            if (y > maxHeight) {
                setHighlight(GameState.menuObject, 28672);
                GameScreen.updateBounds(GameState.menuObject, 0);
                EntityManager.setProperty(GameState.menuObject, 14, 10240);
                EntityManager.setProperty(GameState.menuObject, 17, 64);
            }

            return;
        } else if (InputHandler.getMenuType(menu) != 1 && InputHandler.getMenuType(menu) != 4) {
            int maxWidth = 0;
            int total = 0;

            for (int n = 0; n < count; n++) {
                int item = GameLogic2.findChildAt(menu, n);
                short type = GameState.data[545 + (item << 2)];
                short label = GameState.data[545 + ((item << 2) + 3)];
                if (item != 11 || GameState.screenId != 1) {
                    if (type != 4 && type != 5) {
                        int width;
                        maxWidth = (width = EntityManager.getTextWidth(1024, GameState.strings[label])) > maxWidth ? width : maxWidth;
                    }

                    total += GameScreen.getHeightById(1024) + 6 + 6;
                }
            }

            maxWidth += 5;
            bottom = 27 + GameScreen.getHeightById(1024);
            if (total < maxHeight) {
                // Centring here subtracts three font heights: a 12 px font and four items give
                // total 96 and bottom = 110 - ((96 - 36) >> 1) = 80.
                bottom = 110 - (total - (GameScreen.getHeightById(1024) + (GameScreen.getHeightById(1024) << 1)) >> 1);
            }

            boolean focused = false;

            for (int n = 0; n < count; n++) {
                int item = GameLogic2.findChildAt(menu, n);
                short type = GameState.data[545 + (item << 2)];
                short label = GameState.data[545 + ((item << 2) + 3)];
                if (item != 11 || GameState.screenId != 1) {
                    int itemHeight = GameScreen.getHeightById(1024) + 6;
                    int obj;
                    if (type == 4) {
                        obj = EntityManager.addCheckBox(GameState.menuObject, GameState.data[545 + ((item << 2) + 1)], GameState.strings[label], 88, bottom, itemHeight);
                    } else if (type == 5) {
                        itemHeight = GameScreen.getHeightById(1024) + 2 + 11;
                        obj = InputHandler.addOptionItem(GameState.menuObject, GameState.strings[label], 88, bottom, itemHeight);
                    } else {
                        obj = GameLogic.addCenteredText(GameState.strings[label], 2, GameState.menuObject, 88, bottom, 17, true, maxWidth);
                    }

                    // Every object, whatever its type, carries its item number as value 1.
                    GameLogic.setValueAt(obj, 1, item);
                    if (!focused && obj != -1) {
                        focused = true;
                        GameLogic2.selectNode(obj);
                    }

                    // bottom advances by each row's height plus 6, so option items, at font height
                    // plus 13, push later rows further than other rows do.
                    bottom += itemHeight + 6;
                    int itemLeft = GameLogic2.getAbsoluteX(obj, 0) - 5;
                    int itemTop = EntityManager.getAbsoluteY(obj, 0) - 13;
                    int itemWidth = GameLogic.getWidth(obj) + 11;
                    int boxHeight = EntityManager.getHeight(obj) + 27;
                    int itemRight = itemLeft + itemWidth;
                    int itemBottom = itemTop + boxHeight;
                    if (itemLeft < GameState.menuX) {
                        GameState.menuX = itemLeft;
                    }

                    if (itemTop < GameState.menuY) {
                        GameState.menuY = itemTop;
                    }

                    if (itemRight > GameState.menuX + GameState.menuWidth) {
                        GameState.menuWidth = itemRight - GameState.menuX;
                    }

                    if (itemBottom > GameState.menuY + GameState.menuHeight) {
                        GameState.menuHeight = itemBottom - GameState.menuY;
                    }
                }
            }

            int titleWidth;
            if ((titleWidth = EntityManager.getTextWidth(1025, GameState.strings[GameState.cellData]) + 11) > GameState.menuWidth) {
                GameState.menuX -= titleWidth
                        - GameState.menuWidth
                        >> 1;
                GameState.menuWidth = titleWidth;
            }
        }

        // Only the third branch reaches this with bottom set; menus 0 and 1 have already returned,
        // and when no branch ran bottom is still 0.
        if (bottom > maxHeight + 6) {
            setHighlight(GameState.menuObject, 28672);
            GameScreen.updateBounds(GameState.menuObject, 0);
            EntityManager.setProperty(GameState.menuObject, 14, 10240);
            EntityManager.setProperty(GameState.menuObject, 17, 64);
        }
    }

    /**
     * The 11 matches the padding layoutMenuItems adds to each item's width.
     */
    public static int getButtonWidth(String s)
    {
        return EntityManager.getTextWidth(1024, s) + 11;
    }

    /**
     * Runs the action queued in pendingAction and then clears it to -1, codes not listed included.
     * 84 and 83 are the actions buildMenu attaches with the left and right key labels when the
     * display is blocked, and 3 does the same as 83.
     */
    public static void handleAction()
    {
        switch(GameState.pendingAction)
        {
            case 83:
            case 3:
                GameScreen.handleBack();
                break;

            case 84:
                TileRenderer.refreshCursor();
                break;

            // 75 and 76 hide the confirmation and push menus of type 1 and 4, the types buildMenu
            // shows as a text box.
            case 75:
                GameState.confirmVisible = false;
                TileRenderer.pushMenu(1);
                break;

            case 76:
                GameState.confirmVisible = false;
                TileRenderer.pushMenu(4);
                break;
        }
        GameState.pendingAction = -1;
    }

    /**
     * Sets bit 2, value 4, of dialog value (0, 4), reading the value first so its other bits are
     * kept; buildMenu calls this after showing the left key on type 0 and 5 menus.
     */
    public static void setFlagBit(int id, boolean val)
    {
        InputHandler.setDialogValue(0, 4, GameLogic.getDialogValue(0, 4) | 4);
    }

    /**
     * Redraws the scrolling text screen: a gradient background, the list in the pen and outline
     * colours of text style 1 starting at scrollPos >> 10, and arrows for the directions that can
     * still scroll.
     */
    public static void refreshDisplay()
    {
        GameLogic2.drawGradient(40703, 16777215);
        GameState.graphics.setColor(2509568);
        GameState.outlineColor = 14743935;
        GameLogic.drawScrollList(GameState.listSource, GameState.listStart, GameState.listExtent, GameState.scrollPos >> 10);
        // Down is allowed while scrollPos is below the last line's offset shifted left 10, the
        // same test updateScreen and updateFrame use; with no lines, down is never allowed.
        EntityManager.drawScrollArrows(GameState.scrollPos > 0, GameState.lineCount > 0 && GameState.scrollPos < GameState.lineOffsets[GameState.lineCount - 1] << 10);
    }

    /**
     * Does nothing while menuAnim runs. Otherwise it pages forward while there is more text below,
     * and once the end is reached on screen 2 it clears the selection and moves on through
     * checkLevelAdvance.
     */
    public static void updateScreen()
    {
        if(GameState.menuAnim != 0)
            return;
        if(GameState.lineCount > 0 && GameState.scrollPos < GameState.lineOffsets[GameState.lineCount - 1] << 10)
            advanceSelection(1);
        else
        if(GameState.screenId == 2)
        {
            GameLogic2.clearSelection();
            checkLevelAdvance();
        }
    }

    /**
     * True only when transitions are not locked and a popup or menu is open.
     */
    public static boolean canContinue()
    {
        if(!GameState.transitionLocked && (GameState.popupOpen || GameState.menuOpen))
            return true;
        else
            return false;
    }

    /**
     * Creates the container for menu id, fills it (items for types 0 and 5, a title and scrolling
     * text box for types 1 and 4), makes it scroll, and sets up the soft keys. Menu 0 gets a
     * shorter container placed below a centred title; every other id fills the 176 by 220 area.
     */
    public static void buildMenu(int id)
    {
        GameLogic2.initWorld();
        if(id == 0)
        {
            int rowHeight = GameScreen.getHeightById(1024) + 6 + 4;
            int rows = countChildren(id) + 1;
            int titleHeight = GameScreen.getHeightById(1025);
            // Example: a 12 px font gives 22 px rows, four items plus one give 5 rows, and a 14 px
            // title puts middleY at 110 - 55 + 14 = 69. The container then starts at 86 and is 220
            // - 69 - 35 = 116 tall.
            int middleY = 110 - (rows * rowHeight >> 1) + titleHeight;
            // middleY is kept at least two title heights from the top.
            if(middleY - (titleHeight << 1) < 0)
                middleY = titleHeight << 1;
            int containerHeight = 220 - middleY - 17 - 18;
            GameState.menuTop = middleY;
            GameState.menuObject = TileRenderer.createObject(1, 0, 0, middleY + 17, 176, containerHeight, true);
        } else
        {
            GameState.menuObject = TileRenderer.createObject(1, 0, 0, 0, 176, 220, true);
        }
        if(InputHandler.getMenuType(id) == 0 || InputHandler.getMenuType(id) == 5) {
            layoutMenuItems(id);
        } else if(InputHandler.getMenuType(id) == 1 || InputHandler.getMenuType(id) == 4) {
            int padding = 22;
            GameState.menuX = 22;
            GameState.menuY = 40;
            GameState.menuWidth = 132;
            GameState.menuHeight = 165;
            // Types 1 and 4 use a fixed 132 by 165 box at (22, 40), widened to the title plus 22
            // and centred on 88 when it needs more room, and set to the full 176 width at x 0 if
            // centring would push it past the left edge.
            if(EntityManager.getTextWidth(1025, GameState.strings[GameState.cellData]) + padding > GameState.menuWidth)
            {
                GameState.menuWidth = EntityManager.getTextWidth(1025, GameState.strings[GameState.cellData]) + padding;
                GameState.menuX = 88 - (GameState.menuWidth >> 1);
            }
            if(GameState.menuX < 0)
            {
                GameState.menuX = 0;
                GameState.menuWidth = 176;
            }
            // The title is measured with draw false, and the text box takes the space below it, 5
            // px in from the left, 11 narrower than the box and 13 shorter than what is left.
            int headerHeight = drawWrappedCentered(1025, GameState.strings[GameState.cellData], 0, 0,
                    GameState.menuWidth, 0, true, false);
            int textX = GameState.menuX + 5;
            int textY = GameState.menuY + headerHeight;
            int textWidth = GameState.menuWidth - 11;
            int boxHeight = GameState.menuHeight - headerHeight - 13;
            String text = GameState.description;
            // For id 3 placeholder 1 of the description is filled with strings[21].
            if(id == 3)
                text = GameScreen.replacePlaceholder(text, GameState.strings[21], 1);
            InputHandler.showTextBox(0, text, textX, textY, textWidth, boxHeight, 0, 0, 8, true);
            GameScreen.setCursor(-1, true);
        }
        GameScreen.updateBounds(GameState.menuObject, 0);
        EntityManager.setProperty(GameState.menuObject, 14, 10240);
        EntityManager.setProperty(GameState.menuObject, 17, 64);
        // leftSoftKey is cleared when getRightKeyLabelId gives -1 or id is 2, and rightSoftKey
        // when getLeftKeyLabelId gives -1.
        if(GameLogic.getRightKeyLabelId() != -1 && id != 2)
            GameLogic.getRightKeyLabelId();
        else
            GameState.leftSoftKey = -1;
        if(GameScreen.getLeftKeyLabelId() == -1)
            GameState.rightSoftKey = -1;
        TileRenderer.resetDisplay();
        // While TileRenderer.isBlocked holds, both labels use dialog style 2 with actions 84 and
        // 83; otherwise the right key uses style 3 with 83, and the left key, with action 89 and
        // setFlagBit, is shown only for type 0 and 5 menus.
        if(TileRenderer.isBlocked())
        {
            if(GameScreen.getLeftKeyLabelId() != -1)
            {
                GameState.leftKeyLabel = GameState.strings[GameScreen.getLeftKeyLabelId()];
                GameScreen.showDialog(true, 2, 84);
            }
            if(GameLogic.getRightKeyLabelId() != -1)
            {
                GameState.rightKeyLabel = GameState.strings[GameLogic.getRightKeyLabelId()];
                GameScreen.showDialog(false, 2, 83);
            }
        } else
        {
            if(GameLogic.getRightKeyLabelId() != -1)
            {
                GameState.rightKeyLabel = GameState.strings[GameLogic.getRightKeyLabelId()];
                GameScreen.showDialog(false, 3, 83);
            }
            if(GameScreen.getLeftKeyLabelId() != -1 && (InputHandler.getMenuType(id) == 0 || InputHandler.getMenuType(id) == 5))
            {
                GameState.leftKeyLabel = GameState.strings[GameScreen.getLeftKeyLabelId()];
                GameScreen.showDialog(true, 3, 89);
                setFlagBit(0, false);
            }
        }
        GameState.repaintMode = 1;
    }

    /**
     * Runs one frame. It advances the loading animation, then either performs a pending screen
     * switch once loading is done and returns, or ticks the current screen and the menu and popup
     * animations and animates InputHandler. Returns false only when exiting, and otherwise sets
     * needsRepaint and returns true.
     */
    public static boolean updateFrame()
    {
        if(GameState.loadAnim > 0)
        {
            // The animation ints hold a count in bits 12 to 23 and a duration in bits 0 to 11, and
            // the percent is their ratio: 150 over 300 gives 50. The duration part must be
            // nonzero.
            GameState.loadAnim = TileRenderer.addToBitField(GameState.loadAnim, GameState.frameDelta);
            GameState.loadProgress = ((GameState.loadAnim >> 12 & 0xfff) * 100) / (GameState.loadAnim & 0xfff);
            // Loading ends once the percent reaches 100, which lets a pending switch run in this
            // same call.
            if(GameState.loadProgress >= 100)
                GameState.loadAnim = 0;
        }
        // The switch waits while loadAnim runs, then tears down the old screen while screenId
        // still holds its id, so releaseResources and leaveScreen receive the id of the screen
        // being left.
        if(GameState.nextScreen != 0 && GameState.loadAnim == 0)
        {
            int next = GameState.nextScreen;
            GameState.switching = true;
            GameState.menuOpen = false;
            GameState.popupOpen = false;
            GameState.titleBusy = false;
            clearInput();
            InputHandler.showTextBox(1024, "", -100, -100, 50, 50, 0, 0, 15, true);
            GameScreen.setCursor(0, true);
            GameState.textBoxHidden = true;
            GameState.menuDirty = false;
            GameScreen.resetCounters();
            // Popups go with the screen that showed them.
            GameLogic2.resetSlots();
            GameLogic2.releaseResources(GameState.screenId);
            TileRenderer.leaveScreen(GameState.screenId);
            GameState.screenId = next;
            TileRenderer.resetDisplay();
            GameScreen.setCursor(0, true);
            switch(GameState.screenId)
            {
                case 1:
                    GameState.titleTick = 0;
                    GameState.titleStep = 0;
                    GameState.titlePhase = 0;
                    GameState.selectedUnit = -1;
                    GameState.titleFrame = 0;
                    GameState.titleFade = 0;
                    GameState.titleDelay = 0;
                    GameState.titleReady = false;
                    GameScreen.setCursor(0, true);
                    GameState.titleHover = -1;
                    GameState.titlePrevHover = -1;
                    GameState.titleBlink = 0;
                    GameState.closeMenusPending = false;
                    GameState.titleLocked = false;
                    GameState.titleCursor = 0;
                    TileRenderer.recenterView();
                    TileRenderer.restoreSelection();
                    GameState.selectionCount = 0;
                    GameState.selectionIndex = -1;
                    GameState.linkUp = -1;
                    GameState.linkDown = -1;
                    GameState.linkLeft = -1;
                    GameState.linkRight = -1;
                    GameState.titleBusy = false;
                    GameState.titleScrollX = 0;
                    GameState.titleScrollY = 0;
                    GameLogic.resetResults();
                    break;

                case 15:
                    showTextScreen();
                    break;

                // Screen 2 clears gameReady first and sets it again only after every table below
                // is loaded.
                case 2:
                    GameState.gameReady = false;
                    GameScreen.resetAll();
                    GameLogic.computeLayoutY();
                    GameState.gameSpeed = 75;
                    GameState.arrowDirection = 0;
                    GameState.dragging = false;
                    GameState.markedCell = -1;
                    GameState.markedTarget = -1;
                    GameState.dragCell = -1;
                    GameState.dropCell = -1;
                    GameState.showHints = true;
                    GameState.selectedCell = -1;
                    GameState.cellBusy = false;
                    GameState.selectionIndex = -1;
                    GameState.selectionCount = 0;
                    GameState.selectionTimer = 0;
                    GameState.comboCount = 0;
                    GameState.gameOver = false;
                    GameState.levelFailed = false;
                    GameState.orderCount = 0;
                    GameState.servedCount = 0;
                    GameState.missedCount = 0;
                    GameState.bonusCount = 0;
                    GameState.dragActive = false;
                    GameState.dropActive = false;
                    GameState.penaltyCount = 0;
                    GameState.levelWon = false;
                    for(int i = 0; i < 3; i++)
                        GameState.ratings[i] = 0;

                    GameState.slideBase = 0;
                    GameState.slideOffset = 0;
                    GameState.slideAnim = 0;
                    GameState.timeUp = false;
                    GameState.stageTime = 0;
                    GameState.backgroundColor = 5767278;
                    GameState.boostActive = false;
                    GameState.score = 0;
                    GameState.lastTime = GameState.time;
                    GameState.pendingItem = 0;
                    GameState.heldItem = 0;
                    GameState.animTime = 0;
                    // min(155, 176) >> 1 and min(155, 220) >> 1 are both 77 and cancel, so originX
                    // is 88 + 8 = 96 and originY is 110 + 16 = 126, and cursorPos packs them as 96
                    // << 16 | 126, the x-high layout subtractPacked reads.
                    int originX = 88 - (min(155, 176) >> 1) + (min(155, 176) >> 1) + 8;
                    int originY = 110 - (min(155, 220) >> 1) + (min(155, 220) >> 1) + 16;
                    GameState.cursorPos = (originX << 16 & 0xffff0000) | (originY & 0xffff);
                    GameState.customerTimer = 300;
                    GameState.gamePaused = false;
                    GameState.orderSlots = new int[4];
                    GameState.orderTimers = new int[4];
                    TileRenderer.updateLayout();
                    // 165 ints are 15 panels of 11, the block addEntry and handleCellSelect index
                    // as panel * 11; every int starts at -1.
                    GameState.slots = new int[165];
                    for(int i = 0; i < GameState.slots.length; i++)
                        GameState.slots[i] = -1;

                    GameState.layoutData = null;
                    // 204 bytes give 102 big-endian shorts. Clearing layoutData first drops the
                    // old table's reference before the new one is read.
                    GameState.layoutData = readShorts(1, 0, 204, null);
                    // The first event comes after 12000 plus nextRandom() % 7000, which lies in
                    // 12000 to 18999 when nextRandom is not negative.
                    GameState.eventTimer = 12000 + GameLogic2.nextRandom() % 7000;
                    GameLogic.resetQueue();
                    GameState.dragFrom = -1;
                    GameState.recipeHeader = InputHandler.readInts(1, 561, 656, null);
                    // The header's first four ints size the offset table as h0 + h1 + 2 * h2 + 2 *
                    // h3 entries. Each offset points to a count followed by count entries of five
                    // ints, so the next record starts 5 * count + 1 later: offsets[0] is 4, just
                    // past the header, and with a count of 2 there offsets[1] is 4 + 10 + 1 = 15.
                    GameState.recipeOffsets = new int[GameState.recipeHeader[0] + GameState.recipeHeader[1] + 2 * GameState.recipeHeader[2] + 2 * GameState.recipeHeader[3]];
                    for(int i = 0; i < GameState.recipeOffsets.length; i++)
                        if(i == 0)
                            GameState.recipeOffsets[i] = 4;
                        else
                            GameState.recipeOffsets[i] = GameState.recipeOffsets[i - 1] + 5 * GameState.recipeHeader[GameState.recipeOffsets[i - 1]] + 1;

                    GameState.gameReady = true;
                    break;

                default:
                    break;
            }
            EntityManager.enterState(GameState.screenId);
            // Entering screen 2 records currentLevel + 1 in recentOptions[2] before the options
            // are saved.
            if(GameState.screenId == 2)
                GameState.recentOptions[2] = (byte)(GameState.currentLevel + 1);
            GameLogic2.saveRecentOptions();
            GameState.nextScreen = 0;
            TileRenderer.clearFlags();
            GameLogic2.resetState();
            GameState.lastTime = GameState.time;
            GameState.switching = false;
            // A switch frame returns here, so neither a screen tick nor InputHandler.animate runs
            // in it.
            if(GameState.exiting)
                return false;
            else
                return GameState.needsRepaint = true;
        }
        // Screen ticks and the menu and popup animations run only when no loading animation is
        // active.
        if(GameState.loadAnim <= 0)
        {
            switch(GameState.screenId)
            {
                case 1:
                    TileRenderer.tickItemTimers(GameState.frameDelta);
                    tickDelay(GameState.frameDelta);
                    if(GameState.titleFade != 0)
                    {
                        GameState.titleFade = TileRenderer.addToBitField(GameState.titleFade, GameState.frameDelta);
                        if(((GameState.titleFade >> 12 & 0xfff) * 100) / (GameState.titleFade & 0xfff) == 100)
                            GameState.titleFade = 0;
                    }
                    if(GameState.closeMenusPending)
                    {
                        GameState.closeMenusPending = false;
                        GameScreen.closeMenus();
                    }
                    break;

                case 15:
                    GameLogic.handleScrollKeys();
                    // The arrows are refreshed only when the can-scroll-down result changes, not
                    // every frame.
                    boolean moreBelow = GameState.lineCount > 0 && GameState.scrollPos < GameState.lineOffsets[GameState.lineCount - 1] << 10;
                    if(moreBelow != GameState.canScrollDown)
                    {
                        GameState.canScrollDown = GameState.lineCount > 0 && GameState.scrollPos < GameState.lineOffsets[GameState.lineCount - 1] << 10;
                        InputHandler.updateScrollArrows();
                    }
                    break;

                case 2:
                    TileRenderer.updateGame();
                    break;

                case 8:
                case 9:
                case 10:
                case 11:
                    GameScreen.drawBars();
                    // Screens 8 to 11 draw their bars each frame and run panelAnim until it
                    // reaches 100.
                    if(GameState.panelAnim != 0)
                    {
                        GameState.panelAnim = TileRenderer.addToBitField(GameState.panelAnim, GameState.frameDelta);
                        if(((GameState.panelAnim >> 12 & 0xfff) * 100) / (GameState.panelAnim & 0xfff) >= 100)
                            GameState.panelAnim = 0;
                    }
                    break;

                default:
                    break;
            }
            if(GameState.menuOpen && GameState.menuAnim != 0)
            {
                GameState.menuAnim = TileRenderer.addToBitField(GameState.menuAnim, GameState.frameDelta);
                if(((GameState.menuAnim >> 12 & 0xfff) * 100) / (GameState.menuAnim & 0xfff) == 100)
                    GameState.menuAnim = 0;
            }
            if(GameState.popupOpen)
            {
                if(GameState.menuAnim != 0)
                {
                    GameState.menuAnim = TileRenderer.addToBitField(GameState.menuAnim, GameState.frameDelta);
                    if(((GameState.menuAnim >> 12 & 0xfff) * 100) / (GameState.menuAnim & 0xfff) == 100)
                    {
                        GameState.menuAnim = 0;
                        // When a chained popup's menu animation finishes, popupAnim is started so
                        // the popup's own animation runs in the frames after.
                        if(GameState.popupChained)
                            GameState.popupAnim = 16777516;
                    }
                }
                if(GameState.popupAnim != 0)
                {
                    GameState.popupAnim = TileRenderer.addToBitField(GameState.popupAnim, GameState.frameDelta);
                    if(((GameState.popupAnim >> 12 & 0xfff) * 100) / (GameState.popupAnim & 0xfff) == 100)
                        GameState.popupAnim = 0;
                }
            }
        }
        InputHandler.animate(0, GameState.frameDelta);
        if(GameState.exiting)
            return false;
        else
            return GameState.needsRepaint = true;
    }

    /**
     * Stores the text box settings in textBoxParams and textBoxTexts, with style 15 fixed, then
     * shows the box, sets the cursor to -1 and clears textBoxHidden, unless font is -1, in which
     * case the settings are only stored.
     */
    public static void openTextBox(int font, String text, int x, int y, int width, int height, int marginX, int marginY, int unused)
    {
        GameState.textBoxParams[0] = font;
        GameState.textBoxParams[1] = x;
        GameState.textBoxParams[2] = y;
        GameState.textBoxParams[3] = width;
        GameState.textBoxParams[4] = height;
        GameState.textBoxParams[5] = marginX;
        GameState.textBoxParams[6] = marginY;
        GameState.textBoxParams[7] = 15;
        GameState.textBoxTexts[0] = text;
        if(GameState.textBoxParams[0] != -1)
        {
            InputHandler.showTextBox(GameState.textBoxParams[0], GameState.textBoxTexts[0], GameState.textBoxParams[1], GameState.textBoxParams[2], GameState.textBoxParams[3], GameState.textBoxParams[4], GameState.textBoxParams[5], GameState.textBoxParams[6], GameState.textBoxParams[7], true);
            GameScreen.setCursor(-1, true);
            GameState.textBoxHidden = false;
        }
    }

    /**
     * Resets the world and display, then shows two dialog keys in style 1, the right one with
     * action 15 and the left with 49.
     */
    public static void showStartMenu()
    {
        GameLogic2.initWorld();
        TileRenderer.resetDisplay();
        GameScreen.showDialog(false, 1, 15);
        GameScreen.showDialog(true, 1, 49);
    }

    /**
     * Labels each of the 25 slots that is the marked cell or appears in the queue with its place
     * in the order: the marked cell is 1 and queue entry q is base + q, where base is 2 when a
     * cell is marked and 1 otherwise. A slot with one label shows the number beside tile 55; a
     * slot with two joins them through the placeholders of strings[25].
     */
    public static void drawGrid()
    {
        GameState.graphics.setColor(13369344);
        GameState.outlineColor = 16776960;
        int base = 1;
        if(GameState.markedCell != -1)
            base = 2;
        int first = 0;
        int second = 0;
        for(int slot = 0; slot < 25; slot++)
        {
            boolean found = false;
            short slotX = getSlotValue(slot, 0);
            short slotY = getSlotValue(slot, 1);
            short slotW = getSlotValue(slot, 2);
            short slotH = getSlotValue(slot, 3);
            int centerX = slotX + (slotW >> 1);
            int centerY = slotY + (slotH >> 1);
            int count = 0;
            // q = -1 checks the marked cell before the queue. Example: with a cell marked and
            // queueIds 5, 7, 5, slot 5 gets 2 and 4 and slot 7 gets 3. A third hit on a slot would
            // replace its second label; handleCellSelect refuses a tap that would give a cell a
            // third.
            for(int q = -1; q < GameState.queueCount; q++)
                if(q == -1)
                {
                    if(GameState.markedCell != -1 && slot == GameState.markedCell)
                    {
                        if(count == 0)
                            first = 1;
                        else
                            second = 1;
                        count++;
                        found = true;
                    }
                } else
                if(GameState.queueIds[q] == slot)
                {
                    if(count == 0)
                        first = base + q;
                    else
                        second = base + q;
                    count++;
                    found = true;
                }

            if(found)
            {
                // Labels use text style 7, and the style is set back to 0 after each slot so later
                // text is drawn plain.
                GameState.textStyle = 7;
                if(count == 1)
                {
                    TileRenderer.drawRotatedTile(55, centerX, centerY, Graphics.VCENTER | Graphics.RIGHT, 0);
                    drawColoredText(0, "" + first, centerX, centerY - (GameScreen.getHeightById(0) >> 1), Graphics.TOP | Graphics.LEFT);
                } else
                {
                    String label = GameState.strings[25];
                    label = GameScreen.replacePlaceholder(label, "" + first, 1);
                    label = GameScreen.replacePlaceholder(label, "" + second, 2);
                    int width;
                    // A two-number label that would run past x 176 is moved left by half its
                    // width.
                    if((width = EntityManager.getTextWidth(0, label)) + centerX > 176)
                        centerX -= width / 2;
                    TileRenderer.drawRotatedTile(55, centerX, centerY, Graphics.VCENTER | Graphics.RIGHT, 0);
                    drawColoredText(0, label, centerX, centerY - (GameScreen.getHeightById(0) >> 1), Graphics.TOP | Graphics.LEFT);
                }
                GameState.textStyle = 0;
            }
        }

    }

    /**
     * Once saveData[9] reaches 25, with every level passed, and flag 3 is not yet set, the flag is
     * set and saved and screen 1 opens; every other case, including later calls, opens screen 8.
     */
    public static void checkLevelAdvance()
    {
        if(GameState.saveData[9] == 25 && !GameLogic.isFlagSet(3))
        {
            markFlag(3);
            GameLogic2.saveProgress();
            EntityManager.openScreen(1);
        } else
        {
            EntityManager.openScreen(8);
        }
    }

    /**
     * Applies a tap on cell to the panel or unit it belongs to, mostly by swapping heldItem with a
     * panel stack. Panel p's cell is slots[p * 11 + 1], and its top entry is at p * 11 + 3 +
     * count - 1. A top of 0 means the stack is empty. Picking up pushes a 0 entry and moves the
     * old top into the hand.
     */
    public static void handleCellSelect(int cell)
    {
        GameState.selectedCell = cell;
        // setPacked runs for every tap, before any of the early returns.
        GameLogic2.setPacked(EntityManager.getSlotPacked(cell));
        // Nothing happens while 10 taps are queued.
        if(GameState.queueCount == 10)
            return;
        int queued = 0;
        for(int n = 0; n < GameState.queueCount; n++)
            if(GameState.queueIds[n] == cell)
                queued++;

        // A cell may be marked or queued at most twice; a further tap on it is ignored.
        if(queued + (cell == GameState.markedCell ? 1 : 0) >= 2)
            return;
        // Panels 0 to 2: panel 0 takes its level from levels[0], panels 1 and 2 from getItemLevel.
        // A level of 0 or less ignores the tap.
        if(cell == GameState.slots[1] || cell == GameState.slots[12] || cell == GameState.slots[23])
        {
            int panel = 0;
            int layout = 0;
            byte level = 0;
            if(cell == GameState.slots[1])
            {
                panel = 0;
                layout = 1;
                level = GameState.levels[0];
            } else
            if(cell == GameState.slots[12])
            {
                panel = 1;
                layout = 2;
                level = InputHandler.getItemLevel(1);
            } else
            if(cell == GameState.slots[23])
            {
                panel = 2;
                layout = 3;
                level = InputHandler.getItemLevel(2);
            }
            if(level <= 0)
                return;
            int top;
            // For panel 1 with count 3, top is slots[11 + 3 + 2] = slots[16].
            if((top = GameState.slots[panel * 11 + 3 + GameState.slots[panel * 11 + 2] - 1]) == 0)
            {
                GameLogic2.showChoiceMenu(layout, GameState.heldItem, 0);
                return;
            }
            // With an empty hand the top is lifted and a 0 pushed in its place; with an item in
            // hand the item is pushed and the old top taken. A held value isItem rejects does
            // nothing, and a full stack does nothing because addEntry refuses.
            if(GameState.heldItem == 0)
            {
                if(addEntry(panel, 0))
                {
                    GameState.heldItem = top;
                    InputHandler.commitCell(cell, 0);
                    return;
                }
            } else
            if(EntityManager.isItem(GameState.heldItem) && addEntry(panel, GameState.heldItem))
            {
                GameState.heldItem = top;
                InputHandler.commitCell(cell, 0);
            }
            return;
        }
        // Panels 3 to 5: an empty stack takes an item from the hand, except an unflagged odd-stage
        // one. A non-empty stack gives its top to an empty hand or, with an item in hand, tries to
        // merge the two through TileRenderer.mergeIds or offers a choice through showChoiceMenu.
        if(cell == GameState.slots[34] || cell == GameState.slots[45] || cell == GameState.slots[56])
        {
            int panel = 0;
            int layout = 0;
            int mergeLayout = 0;
            byte level = 0;
            if(cell == GameState.slots[34])
            {
                panel = 3;
                layout = 4;
                mergeLayout = 7;
                level = InputHandler.getItemLevel(3);
            } else
            if(cell == GameState.slots[45])
            {
                panel = 4;
                layout = 5;
                mergeLayout = 8;
                level = InputHandler.getItemLevel(4);
            } else
            if(cell == GameState.slots[56])
            {
                panel = 5;
                layout = 6;
                mergeLayout = 9;
                level = InputHandler.getItemLevel(5);
            }
            if(level <= 0)
                return;
            int top;
            if((top = GameState.slots[panel * 11 + 3 + GameState.slots[panel * 11 + 2] - 1]) == 0)
            {
                if(EntityManager.isItem(GameState.heldItem))
                {
                    // An unflagged item (bit 20 clear) with an odd stage in bits 24 to 27 is not
                    // stacked on panels 3 to 5; it goes to showChoiceMenu.
                    if((GameState.heldItem >> 20 & 1) == 0 && (GameState.heldItem >> 24 & 0xf) % 2 == 1)
                    {
                        GameLogic2.showChoiceMenu(layout, GameState.heldItem, 0);
                        return;
                    }
                    if(addEntry(panel, GameState.heldItem))
                    {
                        GameState.heldItem = 0;
                        InputHandler.commitCell(cell, 0);
                        return;
                    }
                }
            } else
            if(GameState.heldItem == 0)
            {
                if(addEntry(panel, 0))
                {
                    GameState.heldItem = top;
                    InputHandler.commitCell(cell, 0);
                    return;
                }
            } else
            if(EntityManager.isItem(GameState.heldItem))
            {
                // An unflagged odd-stage held item is only offered as a merge with the top, and
                // only when the top is combinable; it is not stacked here.
                boolean topCombinable = InputHandler.isCombinable(top);
                if((GameState.heldItem >> 20 & 1) == 0 && (GameState.heldItem >> 24 & 0xf) % 2 == 1)
                {
                    int merged = TileRenderer.mergeIds(top, GameState.heldItem);
                    if(topCombinable && merged != -1)
                        GameLogic2.showChoiceMenu(layout, merged, 0);
                    return;
                }
                boolean heldCombinable = InputHandler.isCombinable(GameState.heldItem);
                if(topCombinable || heldCombinable)
                {
                    // When both are combinable the choice goes to mergeLayout with both ids; when
                    // only one is, its merge with the other is pushed and committed with code 118,
                    // and the hand keeps what it held.
                    if(topCombinable && heldCombinable)
                    {
                        GameLogic2.showChoiceMenu(mergeLayout, top, GameState.heldItem);
                        return;
                    }
                    if(topCombinable)
                    {
                        int merged;
                        if((merged = TileRenderer.mergeIds(top, GameState.heldItem)) != -1)
                        {
                            addEntry(panel, merged);
                            InputHandler.commitCell(cell, 118);
                        }
                        return;
                    }
                    int merged;
                    if(heldCombinable && (merged = TileRenderer.mergeIds(GameState.heldItem, top)) != -1)
                    {
                        addEntry(panel, merged);
                        InputHandler.commitCell(cell, 118);
                    }
                }
            }
            return;
        }
        // Panels 7 and 8 take their level from getItemLevel of the panel's int 10, slots[87] or
        // slots[98].
        if(cell == GameState.slots[78] || cell == GameState.slots[89])
        {
            int panel = 7;
            int layout = 14;
            int extra = 0;
            if(cell == GameState.slots[78])
            {
                panel = 7;
                layout = 14;
            } else
            if(cell == GameState.slots[89])
            {
                panel = 8;
                layout = 15;
                extra = 4;
            }
            byte level;
            if((level = InputHandler.getItemLevel(GameState.slots[panel * 11 + 10])) <= 0)
                return;
            int top;
            if((top = GameState.slots[panel * 11 + 3 + GameState.slots[panel * 11 + 2] - 1]) == 0)
            {
                if(EntityManager.isItem(GameState.heldItem))
                {
                    // Panels 7 and 8 take an unflagged even-stage item only at level 1, retagged
                    // by withLevel with 1 or 5; at other levels it goes to showChoiceMenu. Flagged
                    // items are stacked as they are.
                    if((GameState.heldItem >> 20 & 1) == 0 && (GameState.heldItem >> 24 & 0xf) % 2 == 0)
                    {
                        if(level != 1)
                        {
                            GameLogic2.showChoiceMenu(layout, GameState.heldItem, 0);
                            return;
                        }
                        if(addEntry(panel, InputHandler.withLevel(GameState.heldItem, extra + 1)))
                        {
                            GameState.heldItem = 0;
                            InputHandler.commitCell(cell, 0);
                            return;
                        }
                    } else
                    if((GameState.heldItem >> 20 & 1) != 0 && addEntry(panel, GameState.heldItem))
                    {
                        GameState.heldItem = 0;
                        InputHandler.commitCell(cell, 0);
                        return;
                    }
                }
            } else
            if(EntityManager.isItem(GameState.heldItem))
            {
                // With a non-empty top, only a flagged item is swapped in; an unflagged item in
                // hand does nothing.
                if((GameState.heldItem >> 20 & 1) != 0 && addEntry(panel, GameState.heldItem))
                {
                    GameState.heldItem = top;
                    InputHandler.commitCell(cell, 0);
                    return;
                }
            } else
            if(GameState.heldItem == 0 && addEntry(panel, GameState.heldItem))
            {
                GameState.heldItem = top;
                InputHandler.commitCell(cell, 0);
            }
            return;
        }
        // Panel 6 (cell slots[67], count slots[68], entries from slots[69]) works with values
        // whose top four bits are 3. An empty stack at level 1 gets the fixed value 805306370
        // pushed while the hand keeps what it held; at other levels choice menu 13 opens. A
        // non-empty top goes to an empty hand, or swaps with a held top-bits-3 value; anything
        // else does nothing.
        if(cell == GameState.slots[67])
        {
            byte level;
            if((level = InputHandler.getItemLevel(6)) <= 0)
                return;
            int top;
            if((top = GameState.slots[69 + GameState.slots[68] - 1]) == 0)
            {
                if(GameState.heldItem >> 28 == 3)
                {
                    if(level != 1)
                    {
                        GameLogic2.showChoiceMenu(13, GameState.heldItem, 0);
                        return;
                    }
                    if(addEntry(6, 805306370))
                    {
                        InputHandler.commitCell(cell, 5);
                        return;
                    }
                } else
                {
                    if(level != 1)
                    {
                        GameLogic2.showChoiceMenu(13, 0, 0);
                        return;
                    }
                    if(addEntry(6, 805306370))
                    {
                        InputHandler.commitCell(cell, 0);
                        return;
                    }
                }
            } else
            if(GameState.heldItem == 0)
            {
                if(addEntry(6, 0))
                {
                    GameState.heldItem = top;
                    InputHandler.commitCell(cell, 0);
                    return;
                }
            } else
            if(GameState.heldItem >> 28 == 3 && addEntry(6, GameState.heldItem))
            {
                GameState.heldItem = top;
                InputHandler.commitCell(cell, 0);
            }
            return;
        }
        // Panel 9 (cell slots[100]) acts only with an empty hand and a non-empty top, whose low
        // six bits act as a count. The hand gets the fixed value 1073741889 and a new entry is
        // pushed: 0 when the count was 1 or less, or else the count minus one with bits 6 to 11
        // kept and bit 30 set, so a count of 5 with 3 in bits 6 to 11 pushes 0x40000000 | 3 << 6 |
        // 4.
        if(cell == GameState.slots[100])
        {
            if(InputHandler.getItemLevel(9) <= 0)
                return;
            int top;
            if((top = GameState.slots[102 + GameState.slots[101] - 1]) != 0 && GameState.heldItem == 0
                    && addEntry(9, (top & 0x3f) <= 1 ? 0 : 0x40000000 | (top & 0x3f) - 1 & 0x3f | (top >> 6 & 0x3f) << 6))
            {
                GameState.heldItem = 1073741889;
                InputHandler.commitCell(cell, 0);
            }
            return;
        }
        // Panels 12 and 13 need level 1 and 2 or more. An empty stack takes any nonzero hand. On a
        // non-empty one, two items swap unless either is combinable, in which case a choice menu
        // is shown and nothing moves; a non-item on either side swaps; an empty hand lifts the
        // top. Swaps of a held value commit with code 1989.
        if(cell == GameState.slots[133] || cell == GameState.slots[144])
        {
            int panel = 12;
            int layout = 17;
            int mergeLayout = 19;
            int minLevel = 1;
            if(cell == GameState.slots[144])
            {
                panel = 13;
                layout = 18;
                mergeLayout = 20;
                minLevel = 2;
            }
            byte level;
            if((level = InputHandler.getItemLevel(GameState.slots[panel * 11 + 10])) < minLevel)
                return;
            int top;
            if((top = GameState.slots[panel * 11 + 3 + GameState.slots[panel * 11 + 2] - 1]) == 0)
            {
                if(GameState.heldItem != 0 && addEntry(panel, GameState.heldItem))
                {
                    GameState.heldItem = 0;
                    InputHandler.commitCell(cell, 0);
                    return;
                }
            } else
            if(GameState.heldItem != 0)
            {
                if(EntityManager.isItem(top) && EntityManager.isItem(GameState.heldItem))
                {
                    boolean topCombinable = InputHandler.isCombinable(top);
                    boolean heldCombinable = InputHandler.isCombinable(GameState.heldItem);
                    if(!topCombinable && !heldCombinable)
                    {
                        if(!addEntry(panel, GameState.heldItem))
                            return;
                        GameState.heldItem = top;
                        InputHandler.commitCell(cell, 1989);
                    } else
                    if(topCombinable && heldCombinable)
                    {
                        GameLogic2.showChoiceMenu(layout, top, GameState.heldItem);
                    } else
                    {
                        if(!topCombinable)
                        {
                            int merged;
                            if(heldCombinable && (merged = TileRenderer.mergeIds(GameState.heldItem, top)) != -1)
                                GameLogic2.showChoiceMenu(mergeLayout, merged, top);
                            return;
                        }
                        int merged;
                        if((merged = TileRenderer.mergeIds(top, GameState.heldItem)) != -1)
                            GameLogic2.showChoiceMenu(mergeLayout, merged, top);
                    }
                } else
                if(addEntry(panel, GameState.heldItem))
                {
                    GameState.heldItem = top;
                    InputHandler.commitCell(cell, 1989);
                    return;
                }
            } else
            if(addEntry(panel, 0))
            {
                GameState.heldItem = top;
                InputHandler.commitCell(cell, 0);
            }
            return;
        }
        // Panel 10's cell opens choice menu 16 unless the panel's int 9, slots[119], is 1; nothing
        // is pushed or committed.
        if(cell == GameState.slots[111])
        {
            if(InputHandler.getItemLevel(10) <= 0)
                return;
            if(GameState.slots[119] != 1)
                GameLogic2.showChoiceMenu(16, 0, 0);
            return;
        }
        // Cells 18 to 20 belong to units 0 to 2 and cell 12 to unit 3, and cell 2 always empties
        // the hand; any other cell returns without committing.
        if(cell != 2)
        {
            for(int unit = 0; unit < 3; unit++)
            {
                if(unit + 18 != cell)
                    continue;
                // A hidden unit, or field 0 bit 11 or 12 set (read through the byte at >> 6),
                // blocks the tap, and nothing is committed.
                if(GameLogic2.isNodeHidden(unit) || ((GameLogic2.getFieldValue(unit, 0) >> 6 & 0xff) >> 6 & 1) != 0
                        || ((GameLogic2.getFieldValue(unit, 0) >> 6 & 0xff) >> 5 & 1) != 0)
                    return;
                // A unit in status 2 takes what is in hand when it is type 3 or its field 7 or 8
                // equals heldItem, emptying the hand.
                if((GameLogic2.getFieldValue(unit, 0) >> 6 & 0xff & 0x1f) == 2
                        && ((GameLogic2.getFieldValue(unit, 0) >> 25 & 0x1f) == 3 || GameLogic2.getFieldValue(unit, 7) == GameState.heldItem || GameLogic2.getFieldValue(unit, 8) == GameState.heldItem))
                    GameState.heldItem = 0;
                // Bits 11 and 12 are known clear by this point, so this empties a hand holding a
                // value whose top four bits are 4 for a unit in status 0, 1 or 2.
                if(((GameLogic2.getFieldValue(unit, 0) >> 6 & 0xff) >> 5 & 3) == 0 && ((GameLogic2.getFieldValue(unit, 0) >> 6 & 0xff & 0x1f) == 0
                        || (GameLogic2.getFieldValue(unit, 0) >> 6 & 0xff & 0x1f) == 1 || (GameLogic2.getFieldValue(unit, 0) >> 6 & 0xff & 0x1f) == 2)
                        && (GameState.heldItem >> 28 & 0xf) == 4)
                    GameState.heldItem = 0;
                // After the break cell is 18 to 20, not 12, so the check below returns and the tap
                // is committed only once.
                InputHandler.commitCell(cell, 0);
                break;
            }

            if(cell != 12 || GameLogic2.isNodeHidden(3))
                return;
            if((GameLogic2.getFieldValue(3, 0) >> 6 & 0xff & 0x1f) == 2 && GameLogic2.getFieldValue(3, 7) == GameState.heldItem)
                GameState.heldItem = 0;
        } else
        {
            GameState.heldItem = 0;
        }
        InputHandler.commitCell(cell, 0);
    }

    /**
     * Puts each type in a group and compares the groups: 0, 1 and 2 share group 0, and 6, 9, 10,
     * 11, 12 and 13 each stand alone, while every other value, such as 3, 4, 5, 7, 8 or 14, falls
     * in the shared group 1. So isSameType(3, 8) and isSameType(0, 2) are true and isSameType(6,
     * 9) false; -1 on either side gives false.
     */
    public static boolean isSameType(int type, int other)
    {
        int group = 1;
        int otherGroup = 1;
        if(type == -1 || other == -1)
            return false;
        if(type == 0 || type == 1 || type == 2)
            group = 0;
        else
        if(type == 6)
            group = 2;
        else
        if(type == 9)
            group = 3;
        else
        if(type == 10)
            group = 4;
        else
        if(type == 11)
            group = 5;
        else
        if(type == 12)
            group = 6;
        else
        if(type == 13)
            group = 7;
        if(other == 0 || other == 1 || other == 2)
            otherGroup = 0;
        else
        if(other == 6)
            otherGroup = 2;
        else
        if(other == 9)
            otherGroup = 3;
        else
        if(other == 10)
            otherGroup = 4;
        else
        if(other == 11)
            otherGroup = 5;
        else
        if(other == 12)
            otherGroup = 6;
        else
        if(other == 13)
            otherGroup = 7;
        if(group == otherGroup)
            return true;
        else
            return false;
    }

    /**
     * Stores state as the mode. State 2 scores the finished level, recording and unlocking when
     * the pass score is met; state 3 resets the board for a retry. markedCell is cleared whatever
     * the state.
     */
    public static void finishLevel(int state)
    {
        GameState.mode = state;
        if(state == 2)
        {
            // best is the saved score for this level, at 10 + 4 * levelIndex as resetGameState
            // lays it out.
            int best = TileRenderer.readInt(10 + 4 * GameState.levelIndex);
            boolean passed = false;
            // The high half of scoreTargets is the pass score and the low half the bonus score.
            // Reaching the bonus sets bit levelIndex in the int at 335.
            if(GameLogic.toSignedShort(GameState.scoreTargets >> 16) <= GameState.score)
            {
                if(best < GameState.score)
                    GameLogic.storeInt(10 + 4 * GameState.levelIndex, GameState.score);
                // Only passing the level saveData[9] points at unlocks the next; replaying an
                // earlier one changes neither field. currentLevel moves on too, except after index
                // 24, where it stays 24 while saveData[9] becomes 25.
                if(GameState.levelIndex == GameState.saveData[9])
                {
                    GameState.saveData[9] = (byte)(GameState.levelIndex + 1);
                    if((GameState.currentLevel = GameState.levelIndex + 1) >= 25)
                        GameState.currentLevel = GameState.levelIndex;
                }
                int mask;
                if(GameLogic.toSignedShort(GameState.scoreTargets & 0xffff) <= GameState.score && ((mask = TileRenderer.readInt(335)) >> GameState.levelIndex & 1) != 1)
                    GameLogic.storeInt(335, mask | 1 << GameState.levelIndex);
                // The score is split between the totals at 0 and 4, with the odd point going to
                // the second: 7 adds 3 and 4.
                GameLogic2.addScore(0, GameState.score / 2);
                GameLogic2.addScore(4, GameState.score - GameState.score / 2);
                passed = true;
            }
            if(passed)
            {
                EntityManager.setLevelActive(false);
                // slots[142] is panel 12's int 10, an index into levels. At level 3 the
                // first entries of panels 12 and 13 are saved for this level; a retry of the next
                // level reloads them.
                if(GameState.levels[GameState.slots[142]] == 3)
                {
                    GameLogic.storeInt(135 + 4 * GameState.levelIndex, GameState.slots[135]);
                    GameLogic.storeInt(235 + 4 * GameState.levelIndex, GameState.slots[146]);
                }
                GameLogic2.saveProgress();
                GameScreen.resetCounters();
                GameState.levelWon = true;
            }
        }
        // drawMenuState runs for every state, after the win handling and before the retry reset.
        GameScreen.drawMenuState();
        if(state == 3)
        {
            EntityManager.resetItems();
            GameLogic.resetRound();
            // Fourteen panels are reset to a count of 1 with a 0 entry, an empty top as
            // handleCellSelect reads it; entries 3 to 7 are zeroed and int 9 cleared.
            for(int n = 0; n < 14; n++)
            {
                int base = n * 11;
                GameState.slots[base + 2] = 1;
                for(int k = 0; k < 5; k++)
                    GameState.slots[base + 3 + k] = 0;

                // Int 8 gets its low half copied into its high half: 0x00030005 becomes
                // 0x00050005.
                int low = GameLogic.toSignedShort(GameState.slots[base + 8] & 0xffff);
                GameState.slots[base + 8] = low << 16 & 0xffff0000 | low & 0xffff;
                GameState.slots[base + 9] = 0;
            }

            // From the second level on, panels 12 and 13 are reloaded with what the previous level
            // stored at 135 and 235, which is 0 unless that level was passed with the levels entry
            // at 3.
            if(GameState.levelIndex > 0)
            {
                int first = TileRenderer.readInt(135 + 4 * (GameState.levelIndex - 1));
                int second = TileRenderer.readInt(235 + 4 * (GameState.levelIndex - 1));
                InputHandler.clearRecord(12);
                addEntry(12, first);
                TileRenderer.popQueue(12);
                InputHandler.clearRecord(13);
                addEntry(13, second);
                TileRenderer.popQueue(13);
            }
            GameState.pendingItem = 0;
            GameState.score = 0;
            GameState.stageTime = 0;
            GameState.timeUp = false;
            GameState.selectionIndex = -1;
            GameState.selectionCount = 0;
            GameState.stageIndex = 0;
            resetSelection();
        }
        GameState.markedCell = -1;
    }

    /**
     * Advances slideAnim by elapsed and sets slideOffset along the way: kind 1 in bits 24 to 29
     * slides from -20 to 0, any other nonzero kind from 0 to -20. At 50 percent kind 1 gives -20 +
     * 20 * 50 / 100 = -10. The animation ends only when the percent is exactly 100.
     */
    public static void updateSlide(int elapsed)
    {
        if((GameState.slideAnim >> 24 & 0x3f) != 0)
        {
            GameState.slideAnim = TileRenderer.addToBitField(GameState.slideAnim, elapsed);
            int percent = (GameState.slideAnim >> 12 & 0xfff) * 100 / (GameState.slideAnim & 0xfff);
            int from = 0;
            int to = -20;
            if((GameState.slideAnim >> 24 & 0x3f) == 1)
            {
                from = -20;
                to = 0;
            }
            GameState.slideOffset = from + ((to - from) * percent) / 100;
            if(percent == 100)
                GameState.slideAnim = 0;
        }
    }

    /**
     * Draws count arrows in the direction arrowDirection selects, animated on a four-step cycle of
     * time >> 7; sprites for count start at 112 + (count - 1) * 4. Nothing is drawn when count is
     * 0 or less.
     */
    public static void drawArrows(int count, int x, int y, int unused)
    {
        if(count > 0)
        {
            int frame;
            if((frame = (GameState.time >> 7) % 4) == 0)
            {
                // Frame 0 draws only the first sprite of the set, for example 116 for count 2.
                int tile = 112 + (count - 1 << 2);
                switch(GameState.arrowDirection)
                {
                    case 0:
                    {
                        int spread = 0;
                        // Direction 0 draws a back-to-back pair around x, spread 4 px to each side
                        // for counts 2 and 3.
                        if(count == 2 || count == 3)
                            spread = 4;
                        TileRenderer.drawRotatedTile(tile, x - spread, y, Graphics.BOTTOM | Graphics.RIGHT, 4);
                        TileRenderer.drawRotatedTile(tile, x + spread, y, Graphics.BOTTOM | Graphics.LEFT, 0);
                        return;
                    }

                    case 1:
                        TileRenderer.drawRotatedTile(tile, x + 8, y, Graphics.BOTTOM | Graphics.LEFT, 0);
                        return;

                    case 2:
                        TileRenderer.drawRotatedTile(tile, x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
                        return;

                    case 3:
                        TileRenderer.drawRotatedTile(tile, x - 8, y, Graphics.BOTTOM | Graphics.RIGHT, 4);
                        break;

                    case 4:
                        TileRenderer.drawRotatedTile(tile, x + 8, y - getSpriteHeight(tile), Graphics.BOTTOM | Graphics.LEFT, 0);
                        return;

                    case 5:
                        TileRenderer.drawRotatedTile(tile, x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
                        return;

                    case 6:
                        TileRenderer.drawRotatedTile(tile, x, y, Graphics.HCENTER | Graphics.VCENTER, 4);
                        return;

                    case 7:
                        TileRenderer.drawRotatedTile(tile, x, y - getSpriteHeight(tile), Graphics.VCENTER | Graphics.RIGHT, 4);
                        return;

                    default:
                        break;
                }
                return;
            }
            if(frame > 0)
            {
                // Frames 1 to 3 draw two sprites, tile + 1 and then tile, where tile is the base
                // plus frame - 1: count 2 at frame 2 draws 118 and 117, the second placed next to
                // the first along the arrow's direction.
                int tile = 112 + (count - 1 << 2) + (frame - 1);
                switch(GameState.arrowDirection)
                {
                    case 0:
                    {
                        int spread = 0;
                        if(count == 2 || count == 3)
                            spread = 4;
                        TileRenderer.drawRotatedTile(tile + 1, x - spread, y, Graphics.BOTTOM | Graphics.RIGHT, 4);
                        TileRenderer.drawRotatedTile(tile + 1, x + spread, y, Graphics.BOTTOM | Graphics.LEFT, 0);
                        if(count == 2)
                        {
                            TileRenderer.drawRotatedTile(tile, x - spread - GameLogic2.getItemWidth(tile + 1) / 2, y, Graphics.BOTTOM | Graphics.RIGHT, 4);
                            TileRenderer.drawRotatedTile(tile, x + spread + GameLogic2.getItemWidth(tile + 1) / 2, y, Graphics.BOTTOM | Graphics.LEFT, 0);
                        }
                        return;
                    }

                    case 1:
                        TileRenderer.drawRotatedTile(tile + 1, x + 8, y, Graphics.BOTTOM | Graphics.LEFT, 0);
                        TileRenderer.drawRotatedTile(tile, x + 8 + GameLogic2.getItemWidth(tile + 1), y, Graphics.BOTTOM | Graphics.LEFT, 0);
                        return;

                    case 2:
                        TileRenderer.drawRotatedTile(tile + 1, x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
                        TileRenderer.drawRotatedTile(tile, x, y + getSpriteHeight(tile + 1), Graphics.HCENTER | Graphics.VCENTER, 0);
                        return;

                    case 3:
                        TileRenderer.drawRotatedTile(tile + 1, x - 8, y, Graphics.BOTTOM | Graphics.RIGHT, 4);
                        TileRenderer.drawRotatedTile(tile, x - 8 - GameLogic2.getItemWidth(tile + 1), y, Graphics.BOTTOM | Graphics.RIGHT, 4);
                        break;

                    case 4:
                        TileRenderer.drawRotatedTile(tile + 1, x, y - getSpriteHeight(112), Graphics.BOTTOM | Graphics.LEFT, 0);
                        TileRenderer.drawRotatedTile(tile, x + 4, y - 3 * getSpriteHeight(112) / 2, Graphics.BOTTOM | Graphics.LEFT, 0);
                        return;

                    case 5:
                        TileRenderer.drawRotatedTile(tile + 1, x, y, Graphics.VCENTER | Graphics.LEFT, 0);
                        TileRenderer.drawRotatedTile(tile, x + 4, y + getSpriteHeight(tile + 1) / 2, Graphics.VCENTER | Graphics.LEFT, 0);
                        return;

                    case 6:
                        TileRenderer.drawRotatedTile(tile + 1, x, y, Graphics.VCENTER | Graphics.RIGHT, 4);
                        TileRenderer.drawRotatedTile(tile, x - 4, y + getSpriteHeight(tile + 1) / 2, Graphics.VCENTER | Graphics.RIGHT, 4);
                        return;

                    case 7:
                        TileRenderer.drawRotatedTile(tile + 1, x, y - getSpriteHeight(112), Graphics.VCENTER | Graphics.RIGHT, 4);
                        TileRenderer.drawRotatedTile(tile, x - 4, y - 3 * getSpriteHeight(112) / 2, Graphics.VCENTER | Graphics.RIGHT, 4);
                        return;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Drops all drag, drop and mark state, empties the hand and the queue, and clears records 0 to
     * 14; finishLevel calls this at the end of a retry.
     */
    public static void resetSelection()
    {
        GameState.dragging = false;
        GameState.dragActive = false;
        GameState.dropActive = false;
        GameState.markedCell = -1;
        GameState.markedTarget = -1;
        GameState.arrowDirection = 0;
        GameState.dragCell = -1;
        GameState.dropCell = -1;
        GameState.heldItem = 0;
        GameLogic.resetQueue();
        for(int n = 0; n < 15; n++)
            InputHandler.clearRecord(n);

    }

    /**
     * Draws a bar of two 11 px bands, the lighter colour on top and the darker below, then lines
     * at the top and one pixel outside each side, in the darker colour.
     */
    public static void drawProgressBar(int x, int y, int width)
    {
        int rowHeight = 11;
        GameState.graphics.setColor(13403444);
        GameState.graphics.fillRect(x, y, width, rowHeight);
        GameState.graphics.setColor(6434324);
        GameState.graphics.fillRect(x, y + rowHeight, width, rowHeight);
        GameState.graphics.drawLine(x - 1, y, x - 1, y + rowHeight * 2 - 1);
        GameState.graphics.drawLine(x + width, y, x + width, y + rowHeight * 2 - 1);
        GameState.graphics.drawLine(x, y, x + width, y);
    }

    /**
     * Opens the scrolling text of strings[55] in font 1024. The default width 154 is cut to 146
     * and centred, so menuX ends at (176 - 146) / 2 = 15. canScrollDown is forced true so the down
     * arrow shows until updateFrame's screen 15 tick recomputes it.
     */
    public static void showTextScreen()
    {
        GameState.menuX = 11;
        GameState.menuY = 40;
        GameState.menuWidth = 154;
        GameState.menuHeight = 165;
        int maxWidth = 146;
        if(maxWidth < GameState.menuWidth)
        {
            GameState.menuWidth = maxWidth;
            GameState.menuX = (176 - GameState.menuWidth) / 2;
        }
        openTextBox(1024, GameState.strings[55], GameState.menuX, GameState.menuY, GameState.menuWidth, GameState.menuHeight, 0, 0, 15);
        GameScreen.setCursor(-1, true);
        GameState.canScrollDown = true;
        InputHandler.updateScrollArrows();
    }

    /**
     * Menu action 13 switches to the text screen 15, the way action 7 switches to the level lists.
     */
    public static void openExtras()
    {
        EntityManager.openScreen(15);
    }
}
