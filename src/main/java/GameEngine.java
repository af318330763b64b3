/*
 * Static helpers that read and write the shared fields of GameState. They transpose tile maps,
 * test packed flag lists, build and reorder a tree of ComponentNode records, move the selection
 * between nodes by direction, and draw node frames, buttons, bitmap text and cursor icons. They
 * also run eased or coasting scrolls, pack item codes, age unit records, and set up screens and
 * level modes. Methods pass nothing to each other except through GameState, so call order matters.
 * enterScreen(2) loads levelInfo and goalPacked before it calls setMode, addScore and setMode read
 * those goals, and setMode(3) and releaseScreenAssets(2) reset or drop unitData, which
 * onActionPressed and setMode index directly.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class GameEngine {
    /**
     * Copies mapHeight rows of mapWidth tiles, read in order from srcTiles[srcStart], into
     * destTiles as a transpose. Source row j becomes destination column j, and destination rows
     * are mapHeight long. reverseInRow reverses the order within each destination row, reverseRows reverses the order
     * of the destination rows, and both flags do both. For mapWidth 3 and mapHeight 2 with no
     * flags, source tiles 0..5 land at destination 0, 2, 4, 1, 3, 5, giving rows [0,3], [1,4],
     * [2,5].
     */
    public static void mirrorTileMap(final boolean reverseInRow, final boolean reverseRows) {
        // The dirty flag is raised first and in every case, even when mapWidth or mapHeight is
        // zero and the loops copy nothing.
        GameState.mapDirty = true;
        // step is the write step between neighbouring source tiles of one row. rowStep is the correction
        // after each row that moves the write position to the next destination column. With no
        // flags the inner loop advances mapWidth*mapHeight, and rowStep takes that back and adds one.
        int step = GameState.mapHeight, rowStep = -GameState.mapWidth * GameState.mapHeight + 1;
        // Both the read start and the write start are offset by srcStart, so destStart is counted
        // from it: with srcStart 10 and destStart 0 the first tile goes to destTiles[10].
        int dest = GameState.destStart + GameState.srcStart;
        int src;

        src = GameState.srcStart;
        // The starting write position per flag: with both flags it is the last cell and walks
        // backwards; with reverseInRow alone it is the end of the first destination row; with reverseRows alone it is
        // the start of the last destination row.
        if (reverseInRow && reverseRows) {
            // With both flags and a 3 by 2 map the writes go to 5, 3, 1 and then 4, 2, 0, giving
            // rows [5,2], [4,1], [3,0].
            step = -GameState.mapHeight;
            rowStep = GameState.mapWidth * GameState.mapHeight - 1;
            dest += GameState.mapWidth * GameState.mapHeight - 1;
        }
        else if (reverseInRow) {
            // Trace for mapWidth 3, mapHeight 2: dest starts at 1, the first source row is written
            // to 1, 3, 5, leaving dest at 7, and rowStep -7 brings it to 0 for the second row,
            // giving rows [3,0], [4,1], [5,2].
            rowStep = -GameState.mapHeight * GameState.mapWidth - 1;
            dest += GameState.mapHeight - 1;
        }
        else if (reverseRows) {
            // Trace for mapWidth 3, mapHeight 2: dest starts at 4, the first source row goes to 4,
            // 2, 0, leaving dest at -2, and rowStep 7 moves it to 5 for 5, 3, 1, giving rows
            // [2,5], [1,4], [0,3].
            rowStep = GameState.mapHeight * GameState.mapWidth + 1;
            step = -GameState.mapHeight;
            dest += GameState.mapHeight * (GameState.mapWidth - 1);
        }
        // src only ever increments, so the source is read as one run of mapWidth*mapHeight tiles
        // and only the write position jumps.
        for (int j = 0; j < GameState.mapHeight; ++j) {
            for (int k = 0; k < GameState.mapWidth; ++k) {
                GameState.destTiles[dest] = GameState.srcTiles[src];
                dest += step;
                ++src;
            }
            dest += rowStep;
        }
    }
    
    /**
     * Starts at table[id + 57] and, when tag is non-zero, scans tags until it finds tag or the
     * terminator tag 15. On a match it returns the index one past the matching tag. With no match
     * it returns the index of the 15, and with tag zero it returns the start unchanged.
     */
    public static int findSlot(final int id, final int tag) {
        // The value at table[id + 57] is used as the starting index into tags.
        int index = GameState.table[id + 57];
        if (tag != 0) {
            int current = GameState.tags[index];
            // When tag is non-zero, tags must hold a 15 at or after the start, because nothing
            // else ends the scan. With tags 4, 7, 15 from the start, tag 7 returns start + 2, one
            // past the 7, and tag 9 also returns start + 2, the index of the 15.
            while (current != 15) {
                ++index;
                if (current == tag) {
                    break;
                }
                current = GameState.tags[index];
            }
        }
        return index;
    }

    /**
     * Bit 7 of fontId is masked away, so 0x83 behaves like 3. Numbers 3 and up read a height from
     * fontTable[4 + (font - 3)], and 0, 1 and 2 return the heights of the three icon images.
     * Callers pass 1024, and 1024 & 0x7F is 0, so that gives iconSmall's height.
     */
    public static int getFontHeight(final int fontId) {
        int font;
        if ((font = (fontId & 0x7F)) >= 3) {
            return GameState.fontTable[4 + (font - 3)];
        }
        switch (font) {
            case 0:
                return GameState.iconSmall.getHeight();
            case 1:
                return GameState.iconMedium.getHeight();
            case 2:
                return GameState.iconLarge.getHeight();
            case 16:
                return GameState.iconHuge.getHeight();
            default:
                return -1;
        }
    }
    
    /**
     * byteCount is a byte count, so 100 yields 50 shorts. An exception is swallowed, and the shorts not
     * yet read stay zero.
     */
    public static short[] readShortArray(final int n, final int offset, final int byteCount, final short[] array) {
        // The array is sized before the read, so a failed open or a short stream still returns
        // byteCount/2 entries, with zeros where nothing was read. An odd byteCount drops its last
        // byte: 101 gives 50 shorts.
        final short[] values = new short[byteCount >> 1];
        try {
            // The shorts come from GameState.dataStream after openResource is called with the name
            // b1 and offset, and each readShort takes two bytes of it.
            GameLogic.openResource("b1", offset);
            for (int i = 0; i < byteCount >> 1; ++i) {
                values[i] = GameState.dataStream.readShort();
            }
        }
        catch (Exception ex) {}
        // closeResource sits after the try, so it runs after a full read and also after a
        // swallowed exception.
        GameLoop.closeResource();
        return values;
    }
    
    /**
     * Clears all 80 flags, the same count isFlagSet treats as valid, and resets pendingCount.
     */
    public static void clearFlags() {
        GameState.pendingCount = 0;
        for (int i = 0; i < 80; ++i) {
            GameState.flagBits[i] = false;
        }
    }
    
    /**
     * flags is either a flag number below 65536 or a packed list, with the count in the high 16 bits
     * and the start in table in the low 16. (3 << 16) | 200 tests the flags named by
     * table[200..202]. Flags 80 and above read as unset, and a negative flags indexes flagBits
     * directly and throws.
     */
    public static boolean isFlagSet(final int flags) {
        if (flags < 65536) {
            if (flags < 80) {
                return GameState.flagBits[flags];
            }
        }
        else {
            // The list form is an OR: the first listed flag that is set returns true, and a count
            // of zero returns false. Entries are shorts, and one at 80 or above is skipped rather
            // than indexed.
            for (int i = 0; i < flags >> 16; ++i) {
                final short flag;
                if ((flag = GameState.table[(flags & 0xFFFF) + i]) < 80 && GameState.flagBits[flag]) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Uses the same packed form as isFlagSet. Below 65536, range is a single value compared with value.
     * Otherwise value matches if it equals any of the range >> 16 entries starting at table[range & 0xFFFF].
     */
    public static boolean matchesInRange(final int value, final int range) {
        if (range < 65536) {
            if (value == range) {
                return true;
            }
        }
        else {
            // 65536 itself is the list form with count 1 and start 0, so it compares value with
            // table[0] only. A negative range never reaches this branch and is compared directly.
            for (int i = 0; i < range >> 16; ++i) {
                if (GameState.table[(range & 0xFFFF) + i] == value) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * table[slot + 543] gives a base, and table[503 + base] is the entry. The mask clears bit 15
     * and the short cast drops the sign-extended high bits: entry 0x8005, read as -32763, becomes
     * 0xFFFF8005, then 0xFFFF0005 after the mask, and 5 after the cast.
     */
    public static int getMaskedEntry(final int slot) {
        final short base = GameState.table[slot + 543];
        return (short)(GameState.table[503 + base] & 0xFFFF7FFF);
    }
    
    /**
     * Returns -1 while no selection is active. Otherwise landscape is tested before flipped, so a
     * flipped landscape still gives 90, and portrait without flip gives 4.
     */
    public static int getOrientation() {
        if (!GameState.selectionActive) {
            return -1;
        }
        if (GameState.landscape) {
            return 90;
        }
        if (GameState.flipped) {
            return 1;
        }
        return 4;
    }
    
    /**
     * Doubles the length and copies every old entry, so a full array of 8 becomes 16 with the
     * first 8 kept, and null yields 8. A zero-length array doubles to zero length, so callers that
     * grow on demand start from null.
     */
    public static int[] growIntArray(final int[] array) {
        int[] grown;
        if (array != null) {
            grown = new int[array.length << 1];
            for (int i = 0; i < array.length; ++i) {
                grown[i] = array[i];
            }
        }
        else {
            grown = new int[8];
        }
        return grown;
    }

    /**
     * dx, dy is a direction. They must not both be zero, because the length would then be zero and
     * the divisions for dirX and dirY would throw. Each must stay below 46341 in magnitude, or dx*dx
     * overflows.
     */
    public static void moveTowardTarget(final int dx, final int dy) {
        if (GameState.selectedId == -1) {
            return;
        }
        int lengthSquared = dx * dx + dy * dy;
        int root = 0;
        int shift = 0;
        // The square is divided by 4 per step until it is below 32768, which keeps the bit-by-bit
        // root below 182, and the root is shifted back by the same count later. For dx 300 and dy
        // 400 the square 250000 becomes 62500 and then 15625, with shift 2.
        while (lengthSquared >= 32768) {
            lengthSquared >>= 2;
            ++shift;
        }
        // integer square root, one bit at a time
        for (int k = 15; k >= 0; --k) {
            // Each bit from 15 down is kept when the root with that bit still squares to at most
            // the scaled square. 15625 gives root 125, and 125 << 2 gives length 500.
            final int candidate = root | 1 << k;
            if (candidate * candidate <= lengthSquared) {
                root |= candidate;
            }
        }
        final int length = root << shift;
        // direction as 8.8 fixed point
        final int dirX = (dx << 8) / length;
        // Continuing dx 300, dy 400: dirX = 76800 / 500 = 153 and dirY = 102400 / 500 = 204, a
        // vector of about 256, which is length 1.0 in 8.8.
        final int dirY = (dy << 8) / length;
        final ComponentNode node = GameState.nodes[GameLoop.nodeIndex(GameState.selectedId)];
        // The direction is stored in pendingOffset, and flag 2097152 is set on the selected node
        // before the message is sent.
        GameState.pendingOffset[0] = dirX;
        GameState.pendingOffset[1] = dirY;
        Canvas.addNodeFlags(node.id, 2097152);
        final int selected = GameState.selectedId;
        int handled;
        if (selected == -1) {
            handled = -1;
        }
        else {
            final int[] args;
            (args = new int[2])[0] = dirX;
            args[1] = dirY;
            // The selected node is offered message 2 with the direction first. Integer.MIN_VALUE
            // means it declined, and the geometric search below runs. Any other result is taken as
            // the id to select, and selectWidget is skipped when that is already the current id.
            handled = GameLoop.sendMessage(selected, 2, args);
        }
        if (handled != Integer.MIN_VALUE) {
            if (handled != GameState.selectedId) {
                DrawUtil.selectWidget(handled);
            }
            return;
        }
        final int start = GameState.selectedId;
        final ComponentNode origin = GameState.nodes[GameLoop.nodeIndex(start)];
        // The search starts at the centre of the selected node, in that node's own coordinates: a
        // 40 by 20 node starts at (20, 10).
        int fromX = origin.width >> 1;
        int fromY = origin.height >> 1;
        int target = -1;
        if (GameState.scrollMode == 0) {
            // In scroll mode 0 the search widens outward. Each pass searches within id, then adds
            // id's x and y so the point is in the parent's coordinates for the next pass. It stops
            // at the first hit or after the root, whose parentId is -1.
            for (int id = start; target == -1 && id != -1; id = GameState.nodes[GameLoop.nodeIndex(id)].parentId) {
                target = GameLogic.findNearestTarget(id, fromX, fromY, dirX, dirY, 128, GameState.scrollMode);
                fromX += GameState.nodes[GameLoop.nodeIndex(id)].x;
                fromY += GameState.nodes[GameLoop.nodeIndex(id)].y;
            }
        }
        else {
            // Other scroll modes search only within the selected node, with the same range of 128
            // as mode 0.
            target = GameLogic.findNearestTarget(start, fromX, fromY, dirX, dirY, 128, GameState.scrollMode);
        }
        if (target == -1) {
            // nothing found: search again from the opposite edge of the root
            final ComponentNode rootNode = GameState.nodes[GameLoop.nodeIndex(0)];
            // The restart point lies on the root edge that the movement points away from. Moving
            // right (dirX 256, dirY 0) makes backX negative, so edgeX becomes root.x. With dirY 0
            // the first projection is skipped and the second leaves edgeY at fromY, so the search
            // wraps to the left edge on the same row.
            final int backX = -dirX;
            final int backY = -dirY;
            int edgeX = fromX;
            int edgeY = fromY;
            if (GameState.scrollMode == 0) {
                if (backX < 0) {
                    edgeX = rootNode.x;
                }
                if (backX > 0) {
                    edgeX = rootNode.x + rootNode.width;
                }
                if (backY < 0) {
                    edgeY = rootNode.y;
                }
                if (backY > 0) {
                    edgeY = rootNode.y + rootNode.height;
                }
                // When both components are non-zero, the point slides along the line through
                // (fromX, fromY) in the movement direction: edgeX is solved from edgeY, then edgeY
                // is recomputed from that edgeX.
                if (dirY != 0) {
                    edgeX = (dirX * (edgeY - fromY) + fromX * dirY) / dirY;
                }
                if (dirX != 0) {
                    edgeY = (dirY * (edgeX - fromX) + fromY * dirX) / dirX;
                }
            }
            else {
                // Outside mode 0 no root bounds are used. The point is put 25600000 units away on
                // the side opposite the movement, so moving down (dirY positive) gives edgeY
                // -25600000.
                if (dirY < 0) {
                    edgeY = 25600000;
                }
                if (dirY > 0) {
                    edgeY = -25600000;
                }
                if (dirX < 0) {
                    edgeX = 25600000;
                }
                if (dirX > 0) {
                    edgeX = -25600000;
                }
            }
            // The retry searches from the root, id 0, in the same direction. If it also finds
            // nothing, the selection stays as it was.
            target = GameLogic.findNearestTarget(0, edgeX, edgeY, dirX, dirY, 128, GameState.scrollMode);
        }
        if (target != -1) {
            DrawUtil.selectWidget(target);
        }
    }

    /**
     * id is the widget id and pass the drawing pass, then come x, y, width and height. paintCustom gets the
     * first chance, and the built-in drawing runs only when it returns false.
     */
    public static void drawWidgetFrame(final int id, final int pass, final int x, final int y, final int width, final int height) {
        if (!PngEncoder.paintCustom(id, GameState.nodes[GameLoop.nodeIndex(id)].values, pass, x, y, width, height)) {
            // Built-in drawing depends on the node's kind, and kinds other than 1, 2 and 3 draw
            // nothing here.
            switch (GameState.nodes[GameLoop.nodeIndex(id)].kind) {
                case 1: {
                    // Kind 1 is a bar. The whole rectangle is filled with 0xAAAAAA, then a
                    // 0xFFFFFF strip of width fill is drawn from the left edge over the full
                    // height passed in.
                    GameState.graphics.setColor(11184810);
                    GameState.graphics.fillRect(x, y, width, height);
                    GameState.graphics.setColor(16777215);
                    final Graphics g = GameState.graphics;
                    int fill = 0;
                    // Within this branch kind is 1 and mode is 0, so fill comes from the
                    // stat-based value computed just below.
                    switch (GameState.nodes[GameLoop.nodeIndex(id)].kind) {
                        case 1: {
                            final int mode = 0;
                            int value;
                            switch (mode) {
                                case 0: {
                                    // stat 4 selects whether the fill follows the height or the width
                                    value = GameScreen.getStatValue(id, 4) == 0
                                            ? DrawUtil.getWidgetWidth(id) < 0 ? 0
                                            : DrawUtil.getWidgetWidth(id) > GameState.nodes[GameLoop.nodeIndex(id)].width ? GameState.nodes[GameLoop.nodeIndex(id)].width
                                            : DrawUtil.getWidgetWidth(id)
                                            : PngEncoder.getInterpolatedValue(id) < 0 ? 0
                                            : PngEncoder.getInterpolatedValue(id) > GameState.nodes[GameLoop.nodeIndex(id)].height ? GameState.nodes[GameLoop.nodeIndex(id)].height
                                            : PngEncoder.getInterpolatedValue(id);
                                    break;
                                }
                                case 1: {
                                    value = GameScreen.getStatValue(id, 3);
                                    break;
                                }
                                default: {
                                    value = 0;
                                    break;
                                }
                            }
                            // The value is clamped to the node's stored width or height, not to the width
                            // or height passed in. A reported 55 on a 40-wide node fills 40 pixels.
                            fill = value;
                            break;
                        }
                        case 2: {
                            fill = 0;
                            break;
                        }
                        case 3: {
                            fill = 0;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    g.fillRect(x, y, fill, height);
                    return;
                }
                case 2: {
                    if (pass == 0) {
                        // Kind 2 draws its label only on pass 0, using stat 0 of the node as the
                        // font number and anchoring the text at its top-left. Other passes draw
                        // nothing.
                        GameLogic.drawText(GameScreen.getStatValue(id, 0), getNodeName(id), x, y, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                }
                case 3: {
                    // Kind 3 is a black box with a white outline, and drawRect covers width + 1 by
                    // height + 1 pixels. When isHorizontal reports true, two diagonals cross the
                    // box.
                    GameState.graphics.setColor(0);
                    GameState.graphics.fillRect(x, y, width, height);
                    GameState.graphics.setColor(16777215);
                    GameState.graphics.drawRect(x, y, width, height);
                    if (GameLogic.isHorizontal(id)) {
                        GameState.graphics.drawLine(x, y, x + width, y + height);
                        GameState.graphics.drawLine(x + width, y, x, y + height);
                    }
                    return;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    /**
     * Walks from node id up to the root, re-placing each node within its parent's children. id and
     * every ancestor must be listed in its parent's children, or from stays -1 and children[-1]
     * throws.
     */
    public static void sortByZOrder(int id) {
        while (true) {
            final ComponentNode node;
            if ((node = GameState.nodes[GameLoop.nodeIndex(id)]).parentId == -1) {
                return;
            }
            final ComponentNode parent = GameState.nodes[GameLoop.nodeIndex(node.parentId)];
            // from is the child's current position among the parent's children.
            int from = -1;
            for (int i = 0; i < parent.childCount; ++i) {
                if (parent.children[i] == node.id) {
                    from = i;
                    break;
                }
            }
            // move the child up to just behind the first sibling with a higher z order
            int to = -1;
            // Scanning back from from, to is the first position whose earlier sibling has a higher
            // zOrder, or 0. Equal zOrder does not stop the scan, so the node moves ahead of
            // siblings with the same value. With sibling zOrders [5, 1, 1, 2] and the node at
            // index 3 (zOrder 2), to is 1 and the list becomes [5, 2, 1, 1].
            for (int i = from; i >= 0; --i) {
                if (i == 0 || GameState.nodes[GameLoop.nodeIndex(parent.children[i - 1])].zOrder > node.zOrder) {
                    to = i;
                    break;
                }
            }
            // Siblings from to up to from - 1 shift one place later to open position to, so the
            // node only ever moves toward index 0 here.
            for (int i = from; i > to; --i) {
                parent.children[i] = parent.children[i - 1];
            }
            parent.children[to] = node.id;
            if (node.parentId == -1) {
                break;
            }
            // The parent is then re-placed in its own parent's list, and the check at the top ends
            // the walk once the root is reached.
            id = node.parentId;
        }
    }
    
    /**
     * Takes the last entry of freeIds, so freeCount must be positive. A node with parent -1 always
     * gets id 0. Other nodes get the next nextId for which isNodeUsed returns -1. value becomes
     * values[0].
     */
    public static ComponentNode allocateNode(final int value, final int parentId) {
        final boolean isRoot = parentId == -1;
        // freeIds is used as a stack: the last free slot is taken and freeCount drops by one.
        final int slot = GameState.freeIds[GameState.freeCount - 1];
        --GameState.freeCount;
        final ComponentNode node;
        (node = GameState.nodes[slot]).free = false;
        if (isRoot) {
            node.id = 0;
        }
        else {
            // nextId is pre-incremented before each test, so the id given out is always above the
            // previous nextId. Used ids are skipped, and nextId only grows here.
            while (Canvas.isNodeUsed(++GameState.nextId) != -1) {}
            node.id = GameState.nextId;
        }
        // The id-to-slot entry is recorded before the nodeIndex(node.id) lookup below, which the
        // child link depends on.
        GameScreen.setLookupEntry(node.id, slot);
        node.parentId = parentId;
        node.values = null;
        node.valueCount = 0;
        node.extra = null;
        node.extraCount = 0;
        // values was just set to null, so this always takes the grow branch and gives an 8-entry
        // array. value lands at index 0 and valueCount becomes 1.
        if (node.values == null || node.valueCount >= node.values.length) {
            node.values = GameEngine.growIntArray(node.values);
        }
        node.values[node.valueCount] = value;
        ++node.valueCount;
        node.kind = 0;
        node.label = null;
        node.zOrder = 0;
        node.height = 0;
        node.width = 0;
        node.y = 0;
        node.x = 0;
        node.status = 0;
        // Every new node starts with styleFlags 831, styleColor 12520575, linkId -1 and a fresh
        // 24-entry attributes array, whatever the slot held before.
        node.styleFlags = 831;
        node.styleColor = 12520575;
        node.linkId = -1;
        node.bounds = null;
        node.timer = 0;
        node.children = null;
        node.childCount = 0;
        node.attributes = new int[24];
        ++GameState.nodeCount;
        node.level = -1;
        GameScreen.setItemState(node.id, 0);
        // A non-root node is appended at the end of its parent's children, which grow from null to
        // 8 and then double. No z-order placement happens here, so sortByZOrder must run if zOrder
        // matters.
        if (parentId != -1) {
            final ComponentNode parent = GameState.nodes[GameLoop.nodeIndex(parentId)];
            final ComponentNode child = GameState.nodes[GameLoop.nodeIndex(node.id)];
            child.parentId = parent.id;
            if (parent.children == null || parent.childCount >= parent.children.length) {
                parent.children = GameEngine.growIntArray(parent.children);
            }
            parent.children[parent.childCount] = child.id;
            ++parent.childCount;
        }
        // Flag 1024 is added last, after the node is linked into its parent.
        Canvas.addNodeFlags(node.id, 1024);
        return node;
    }

    public static int getNodeLevel(final int id) {
        // -1 is answered without a lookup, so callers may pass an absent id.
        if (id == -1) {
            return -1;
        }
        return GameState.nodes[GameLoop.nodeIndex(id)].level;
    }
    
    public static String getNodeName(final int id) {
        return GameState.nodes[GameLoop.nodeIndex(id)].label;
    }
    
    public static int getNodeValue(final int id, final int index) {
        // Returns 0 when values is null or index is at or past valueCount. A negative index passes
        // the count test and throws on the array read.
        if (GameState.nodes[GameLoop.nodeIndex(id)].values != null && GameState.nodes[GameLoop.nodeIndex(id)].valueCount > index) {
            return GameState.nodes[GameLoop.nodeIndex(id)].values[index];
        }
        return 0;
    }
    
    public static void refreshRoot() {
        // The root is painted from nodes[0] by slot, not looked up through nodeIndex.
        PngEncoder.paintComponent(GameState.nodes[0]);
    }
    
    public static boolean isSpecialType(final int id) {
        final int nodeLevel;
        // True only for levels 4 and 5. Id -1 gives level -1 and so false.
        return (nodeLevel = getNodeLevel(id)) == 5 || nodeLevel == 4;
    }
    
    /**
     * pos is in 8.8 fixed point. bounds[11] is the minimum and bounds[10] the maximum, both in whole
     * units. Returns the amount to add to pos to bring it inside, or 0 if it already is. A minimum
     * of 10 with pos 2000 gives 2560 - 2000 = 560. If both sides are violated, the maximum wins.
     */
    public static int computeClampDelta(final ComponentNode componentNode, final int pos) {
        int delta = 0;
        if (componentNode.bounds != null) {
            final int min = componentNode.bounds[11];
            final int max = componentNode.bounds[10];
            // Integer.MIN_VALUE and Integer.MAX_VALUE mean no bound. The explicit tests are needed
            // because the shift wraps: MIN_VALUE << 8 is 0 and MAX_VALUE << 8 is -256, and either
            // would otherwise act as a real bound.
            if (pos < min << 8 && min != Integer.MIN_VALUE) {
                delta = (min << 8) - pos;
            }
            // With min 10, max 5 and pos 2000, the minimum gives 560 and the maximum then replaces
            // it with 1280 - 2000 = -720.
            if (pos > max << 8 && max != Integer.MAX_VALUE) {
                delta = (max << 8) - pos;
            }
        }
        return delta;
    }
    
    public static void startScroll(final int scrollRange, final int scrollDelta) {
        // The timed scroll in updateScroll is measured from scrollAnchor, which copies scrollNow,
        // and moves from scrollBase, which copies scrollPos. scrollRange is its length in the
        // units of scrollNow and scrollDelta its total distance. Velocity is zeroed so that, once
        // the time runs out, updateScroll holds the position at base plus delta.
        GameState.scrollBase = GameState.scrollPos;
        GameState.scrollAnchor = GameState.scrollNow;
        GameState.scrollDelta = scrollDelta;
        GameState.scrollRange = scrollRange;
        GameState.scrollVel = 0;
    }
    
    public static void updateScroll() {
        // Without scrollData nothing moves, markerIndex is left alone and applyScroll is not
        // called.
        if (GameState.scrollData == null) {
            return;
        }
        // The timed branch runs while fewer than scrollRange units have passed since the anchor. A
        // scrollRange of 0 skips it, so the divisions by it below never see zero.
        if (GameState.scrollAnchor + GameState.scrollRange > GameState.scrollNow && GameState.scrollRange != 0) {
            // ease in and out around the middle of the scroll time
            final int offset = GameState.scrollNow - GameState.scrollAnchor - (GameState.scrollRange >> 1);
            final int distance = offset < 0 ? -offset : offset;
            final int remaining = (GameState.scrollRange >> 1) - distance;
            // Worked for scrollRange 100 and scrollDelta 1000, half 50. At 25 units in, offset is
            // -25, remaining 25 and eased 625/50 = 12, so progress is 50 - 12 = 38, negated and
            // raised by 50 to 12, giving base + 120. At 50 units progress is 50 (base + 500), and
            // at 75 it is 88 (base + 880).
            final int eased = remaining * remaining / (GameState.scrollRange >> 1);
            int progress = (GameState.scrollRange >> 1) - eased;
            if (offset < 0) {
                progress = -progress;
            }
            progress += GameState.scrollRange >> 1;
            GameState.scrollPos = GameState.scrollBase + progress * GameState.scrollDelta / GameState.scrollRange;
            return;
        }
        // After the timed part, a non-zero velocity coasts. scrollStep adds to scrollAcc, and each
        // whole 10 in it moves pos by the velocity, makes that the new base and scales the
        // velocity by 920/1024. From 100 the velocity goes 89, 79, 70 and so on, until its
        // magnitude drops under 10 and it becomes 0.
        if (GameState.scrollVel != 0) {
            GameState.scrollAcc += GameState.scrollStep;
            while (GameState.scrollAcc > 10) {
                GameState.scrollPos += GameState.scrollVel;
                GameState.scrollBase = GameState.scrollPos;
                GameState.scrollVel = GameState.scrollVel * 920 >> 10;
                if (GameState.scrollVel > -10 && GameState.scrollVel < 10) {
                    GameState.scrollVel = 0;
                }
                Canvas.applyScroll();
                GameState.scrollAcc -= 10;
            }
        }
        else {
            // With no velocity, pos is held at base plus delta, the end point of the last timed
            // scroll.
            GameState.scrollPos = GameState.scrollBase + GameState.scrollDelta;
        }
        Canvas.applyScroll();
        // scrollPos >> 10 is compared with markers, so markers are in units of 1024 scroll steps.
        // markerIndex becomes the i with markers[i] <= that value < markers[i + 1], which reads up
        // to markers[markerCount], so markers needs markerCount + 1 entries. When no interval
        // matches, markerIndex keeps its old value.
        for (int i = 0; i < GameState.markerCount; ++i) {
            if (GameState.markers[i] <= GameState.scrollPos >> 10 && GameState.markers[i + 1] > GameState.scrollPos >> 10) {
                GameState.markerIndex = i;
                return;
            }
        }
    }
    
    /**
     * font is a font number of 3 or more. Glyph frames are stored plus one, so 0 draws nothing but x
     * still advances by the glyph's width.
     */
    public static void drawTextString(final int font, final String text, int x, final int y) {
        for (int j = 0; j < text.length(); ++j) {
            // indexOfChar gives the glyph index for this font. With f = font - 3, fontTable[f], [1
            // + f], [2 + f] and [8 + f] give the starts of the per-glyph advance, x-offset,
            // y-offset and frame runs, each read at start + glyph after a fixed shift of 1, 2, 3
            // and 9.
            final int glyph = GameScreen.indexOfChar(font, text.charAt(j));
            final byte frame;
            if ((frame = GameState.fontTable[9 + (GameState.fontTable[8 + (font - 3)] + glyph)]) > 0) {
                DrawUtil.drawSpriteFrame(frame - 1, x + GameState.fontTable[2 + (GameState.fontTable[1 + (font - 3)] + glyph)], y + GameState.fontTable[3 + (GameState.fontTable[2 + (font - 3)] + glyph)], Graphics.TOP | Graphics.LEFT, 0);
            }
            // The advance is added for every character, drawn or not, so the string ends at x plus
            // the sum of all advances.
            x += GameState.fontTable[1 + (GameState.fontTable[0 + (font - 3)] + glyph)];
        }
    }
    
    public static int nextPositiveRandom() {
        if (GameState.random == null) {
            GameState.random = new Random();
        }
        // The Random is created on first use. Masking with Integer.MAX_VALUE clears the sign bit,
        // giving 0 to Integer.MAX_VALUE, so the % 10 in onActionPressed yields 0 to 9.
        return GameState.random.nextInt() & Integer.MAX_VALUE;
    }
    
    public static void freeResource(final int id) {
        // Only a valid id is released; -1 and ids that isValidNode rejects are ignored.
        if (id != -1 && Canvas.isValidNode(id)) {
            DrawUtil.releaseWidget(id);
        }
    }
    
    public static void resetSlots() {
        // Clears all 5 slots through clearSlot, 20 slotItems entries in total.
        for (int i = 0; i < 5; ++i) {
            GameEngine.clearSlot(i);
        }
    }

    /**
     * Each of the 5 slots owns four consecutive slotItems entries, starting at slot*4.
     */
    public static void clearSlot(final int slot) {
        for (int i = 0; i < 4; ++i) {
            GameState.slotItems[(slot << 2) + i] = 0;
        }
        GameState.slotNames[slot] = "";
    }
    
    public static void resetHistory() {
        // All 10 history entries go back to score -500 and weight 0, and the count restarts, so
        // addHistoryEntry fills from index 0 again.
        GameState.selCount = 0;
        for (int i = 0; i < 10; ++i) {
            GameState.slotScores[i] = -500;
            GameState.slotWeights[i] = 0;
        }
    }
    
    public static void addHistoryEntry(final int score, int weight) {
        // At 10 entries, further calls are dropped rather than wrapped. Score and weight share the
        // index selCount, which advances once per stored entry.
        if (GameState.selCount == 10) {
            return;
        }
        GameState.slotScores[GameState.selCount] = score;
        GameState.slotWeights[GameState.selCount++] = weight;
    }

    public static void clearEntry(final int entry) {
        // Each entry owns four slotRects ints starting at entry * 4. -500 in the first of them is
        // the empty marker that findHitIndex checks.
        final int base = entry << 2;
        for (int i = 0; i < 4; ++i) {
            GameState.slotRects[base + i] = -500;
        }
    }

    public static int findHitIndex(final int x, final int y) {
        // Entries 24 down to 0 are tested, so slotRects needs at least 100 ints, and where
        // rectangles overlap the higher entry wins. The four ints from base are passed to
        // containsPoint after x and y, and -1 means no hit.
        for (int i = 24; i >= 0; --i) {
            final int base = i << 2;
            if (GameState.slotRects[base] != -500 && GameScreen.containsPoint(x, y, GameState.slotRects[base], GameState.slotRects[base + 1], GameState.slotRects[base + 2], GameState.slotRects[base + 3])) {
                return i;
            }
        }
        return -1;
    }
    

    public static void enterScreen(final int screen) {
        // Screen 1 loads title data and clears the slots, and screen 2 builds a level from saved
        // settings and levelInfo. Screens 8 to 11 share a menu setup whose extra work depends on
        // gameStage, not on screen. Other numbers do nothing.
        switch (screen) {
            case 1: {
                GameLogic.resetSession();
                GameState.titleImage = DrawUtil.loadData(1, 204, 5, null);
                Canvas.setLayer(2);
                PngEncoder.loadStrings(4);
                GameEngine.resetSlots();
                GameState.titleState = 4194384;
                // This is GameLogic's updateScroll, not the one in this class.
                GameLogic.updateScroll();
                PngEncoder.resetSlot(0);
                return;
            }
            case 2: {
                Canvas.setLayer(9);
                PngEncoder.loadStrings(8);
                Canvas.setLayer(-1);
                Canvas.setLayer(10);
                Canvas.setLayer(4);
                Canvas.setLayer(6);
                PngEncoder.loadStrings(7);
                Canvas.setLayer(5);
                PngEncoder.loadStrings(6);
                Canvas.setLayer(11);
                final int currentLevel = GameState.currentLevel;
                // Each of the 14 levelSettings starts from configBytes[110 + i] and is passed
                // through resolveSetting with the index findLevelIndex gives for a group and the
                // current level. The groups are 1 for settings 0 to 2, 2 for 3 to 5, 4 to 10 for 6
                // to 12, and -1 for 13. The byte casts keep each result in -128 to 127.
                GameState.levelSettings[0] = GameState.configBytes[110];
                GameState.levelSettings[0] = (byte)DrawUtil.resolveSetting(PngEncoder.findLevelIndex(1, currentLevel), GameState.levelSettings[0]);
                GameState.levelSettings[1] = GameState.configBytes[111];
                GameState.levelSettings[1] = (byte)DrawUtil.resolveSetting(PngEncoder.findLevelIndex(1, currentLevel), GameState.levelSettings[1]);
                GameState.levelSettings[2] = GameState.configBytes[112];
                GameState.levelSettings[2] = (byte)DrawUtil.resolveSetting(PngEncoder.findLevelIndex(1, currentLevel), GameState.levelSettings[2]);
                GameState.levelSettings[3] = GameState.configBytes[113];
                GameState.levelSettings[3] = (byte)DrawUtil.resolveSetting(PngEncoder.findLevelIndex(2, currentLevel), GameState.levelSettings[3]);
                GameState.levelSettings[4] = GameState.configBytes[114];
                GameState.levelSettings[4] = (byte)DrawUtil.resolveSetting(PngEncoder.findLevelIndex(2, currentLevel), GameState.levelSettings[4]);
                GameState.levelSettings[5] = GameState.configBytes[115];
                GameState.levelSettings[5] = (byte)DrawUtil.resolveSetting(PngEncoder.findLevelIndex(2, currentLevel), GameState.levelSettings[5]);
                GameState.levelSettings[6] = GameState.configBytes[116];
                GameState.levelSettings[6] = (byte)DrawUtil.resolveSetting(PngEncoder.findLevelIndex(4, currentLevel), GameState.levelSettings[6]);
                GameState.levelSettings[7] = GameState.configBytes[117];
                GameState.levelSettings[7] = (byte)DrawUtil.resolveSetting(PngEncoder.findLevelIndex(5, currentLevel), GameState.levelSettings[7]);
                GameState.levelSettings[8] = GameState.configBytes[118];
                GameState.levelSettings[8] = (byte)DrawUtil.resolveSetting(PngEncoder.findLevelIndex(6, currentLevel), GameState.levelSettings[8]);
                GameState.levelSettings[9] = GameState.configBytes[119];
                GameState.levelSettings[9] = (byte)DrawUtil.resolveSetting(PngEncoder.findLevelIndex(7, currentLevel), GameState.levelSettings[9]);
                GameState.levelSettings[10] = GameState.configBytes[120];
                GameState.levelSettings[10] = (byte)DrawUtil.resolveSetting(PngEncoder.findLevelIndex(8, currentLevel), GameState.levelSettings[10]);
                GameState.levelSettings[11] = GameState.configBytes[121];
                GameState.levelSettings[11] = (byte)DrawUtil.resolveSetting(PngEncoder.findLevelIndex(9, currentLevel), GameState.levelSettings[11]);
                GameState.levelSettings[12] = GameState.configBytes[122];
                GameState.levelSettings[12] = (byte)DrawUtil.resolveSetting(PngEncoder.findLevelIndex(10, currentLevel), GameState.levelSettings[12]);
                GameState.levelSettings[13] = GameState.configBytes[123];
                GameState.levelSettings[13] = (byte)DrawUtil.resolveSetting(PngEncoder.findLevelIndex(-1, currentLevel), GameState.levelSettings[13]);
                final int level = GameState.currentLevel;
                GameState.unlockBits = 0;
                final int infoIndex = level + 7;
                // levelInfo is loaded using three configData entries from 17 + (level + 7) * 3, so
                // level 0 uses entries 38, 39 and 40.
                GameState.levelInfo = GameScreen.loadIntResource(GameState.configData[17 + infoIndex * 3], GameState.configData[17 + (infoIndex * 3 + 1)], GameState.configData[17 + (infoIndex * 3 + 2)], null);
                GameState.levelIndex = level;
                GameState.rankA = new int[4];
                GameState.rankB = new int[4];
                GameState.rankC = new int[4];
                // rankBits is split into three lists of 1-based bit positions: bits 0 to 7 fill
                // rankA, bits 8 to 13 fill rankB and bits 14 to 21 fill rankC. Each list has 4
                // places, so each group may have at most 4 bits set. With bits 0 and 2 set, rankA
                // is [1, 3, 0, 0].
                final int rankBits = GameState.levelInfo[0];
                int count = 0;
                for (int i = 0; i < 8; ++i) {
                    if ((rankBits & 1 << i + 0) != 0x0) {
                        GameState.rankA[count++] = i + 1;
                    }
                    if (count > GameState.rankA.length) {
                        break;
                    }
                }
                count = 0;
                for (int i = 0; i < 6; ++i) {
                    if ((rankBits & 1 << i + 8) != 0x0) {
                        GameState.rankB[count++] = i + 1;
                    }
                    if (count > GameState.rankB.length) {
                        break;
                    }
                }
                count = 0;
                // rankC starts as [1, 2, 3, 4], and found positions overwrite it from the front.
                // With bits 14 and 16 set it becomes [1, 3, 3, 4], and entries past the found
                // count keep their defaults.
                for (int i = 0; i < 4; ++i) {
                    GameState.rankC[i] = i + 1;
                }
                for (int i = 0; i < 8; ++i) {
                    if ((rankBits & 1 << i + 14) != 0x0) {
                        GameState.rankC[count++] = i + 1;
                    }
                    if (count > GameState.rankC.length) {
                        break;
                    }
                }
                GameState.baseA = GameState.levelInfo[1];
                // goalPacked holds two signed 16-bit scores. The high half is the pass score that
                // setMode(2) checks, and the low half is the goal that sets a bit in the word at
                // offset 335; addScore announces crossing either.
                GameState.goalPacked = GameState.levelInfo[2];
                GameState.bonusCounter = 0;
                // Bit 0 of unlockBits ends up set exactly when levelInfo[3] is positive; the loop
                // count matters for nothing else.
                for (int i = 0; i < GameState.levelInfo[3]; ++i) {
                    GameState.unlockBits |= 1;
                    GameState.unlockBits |= 1;
                }
                GameState.baseA = GameState.baseA;
                // Level 0 with hasIntro starts through setMode(3), which also resets units and
                // score. Other levels use setMode(0), which only records the mode, syncs and drops
                // any parked command.
                if (GameState.currentLevel == 0 && GameState.hasIntro) {
                    GameEngine.setMode(3);
                }
                else {
                    GameEngine.setMode(0);
                }
                GameLoop.syncState();
                Canvas.setLayer(7);
                // Bit 15 brings bit 12 with it. Then each set bit from 0 to 19 enables feature bit
                // + 1, so bit 0 enables feature 1.
                if ((GameState.unlockBits & 0x8000) != 0x0) {
                    GameState.unlockBits |= 0x1000;
                }
                for (int bit = 0; bit < 20; ++bit) {
                    if ((GameState.unlockBits & 1 << bit) != 0x0) {
                        PngEncoder.setFeatureEnabled(bit + 1, true);
                    }
                }
                GameState.panelImage = GameScreen.loadIntResource(1, 209, 44, null);
                GameState.menuData = null;
                // menuFlags and menuData are new arrays on every entry, so earlier contents are
                // not kept.
                GameState.menuFlags = new byte[1];
                GameState.menuData = new byte[8];
                GameState.menuFlags[0] = 2;
                GameState.menuData[0] = 0;
                GameState.menuData[1] = 0;
                GameState.menuData[2] = 0;
                GameState.menuData[3] = 1;
                GameState.menuData[4] = 0;
                GameState.menuData[5] = 1;
                GameState.menuData[6] = 0;
                GameState.menuData[7] = 0;
                GameLogic.buildLayout();
                // Records 0 to 10 get the upgrade cost of their group at the resolved setting,
                // with the same group per setting as the block above. Records 11 to 13 cost 0.
                PngEncoder.setRecord(0, 1, 0, GameScreen.getUpgradeCost(1, GameState.levelSettings[0]), 0);
                PngEncoder.setRecord(1, 1, 3, GameScreen.getUpgradeCost(1, GameState.levelSettings[1]), 1);
                PngEncoder.setRecord(3, 2, 1, GameScreen.getUpgradeCost(2, GameState.levelSettings[3]), 3);
                PngEncoder.setRecord(4, 2, 5, GameScreen.getUpgradeCost(2, GameState.levelSettings[4]), 4);
                PngEncoder.setRecord(2, 1, 4, GameScreen.getUpgradeCost(1, GameState.levelSettings[2]), 2);
                PngEncoder.setRecord(5, 2, 6, GameScreen.getUpgradeCost(2, GameState.levelSettings[5]), 5);
                PngEncoder.setRecord(6, 4, 7, GameScreen.getUpgradeCost(4, GameState.levelSettings[6]), 6);
                PngEncoder.setRecord(7, 5, 8, GameScreen.getUpgradeCost(5, GameState.levelSettings[7]), 7);
                PngEncoder.setRecord(8, 6, 9, GameScreen.getUpgradeCost(6, GameState.levelSettings[8]), 8);
                PngEncoder.setRecord(9, 7, 10, GameScreen.getUpgradeCost(7, GameState.levelSettings[9]), 9);
                PngEncoder.setRecord(10, 8, 11, GameScreen.getUpgradeCost(8, GameState.levelSettings[10]), 10);
                PngEncoder.setRecord(11, 9, 13, 0, 11);
                PngEncoder.setRecord(12, 10, 15, 0, 12);
                PngEncoder.setRecord(13, 10, 16, 0, 12);
                // configBytes[124] to [133] override field 1 of units 0 to 9 in their 11-int
                // records, and -1 leaves that unit's value alone.
                for (int unit = 0; unit < 10; ++unit) {
                    if (GameState.configBytes[unit + 124] != -1) {
                        GameState.unitData[unit * 11 + 1] = GameState.configBytes[unit + 124];
                    }
                }
                if (GameState.levelIndex > 0) {
                    // From level 1 on, units 12 and 13 take the values setMode(2) saved for the
                    // previous level; level 3 reads offsets 143 and 243.
                    final int saved12 = GameLogic.readInt32(135 + 4 * (GameState.levelIndex - 1));
                    final int saved13 = GameLogic.readInt32(235 + 4 * (GameState.levelIndex - 1));
                    GameLoop.markUnitReady(12);
                    Canvas.setSlotValue(12, saved12);
                    GameLogic.refreshSlot(12);
                    GameLoop.markUnitReady(13);
                    Canvas.setSlotValue(13, saved13);
                    GameLogic.refreshSlot(13);
                }
                GameEngine.setDifficulty(GameState.levelSettings[13]);
                GameState.cursorMode = 0;
                // encodePosition packs two signed 16-bit values, high and low, and toSigned16
                // restores their signs before they go to updateEdgeMargins.
                final int position = GameLogic.encodePosition(0);
                GameLoop.updateEdgeMargins(GameLogic.toSigned16(position >> 16), GameLogic.toSigned16(position & 0xFFFF));
                return;
            }
            case 8:
            case 9:
            case 10:
            case 11: {
                GameEngine.clearFlags();
                GameState.screenTicks = 0;
                GameState.selectionLocked = false;
                GameScreen.resetMenu();
                GameLogic.resetSession();
                Canvas.setLayer(3);
                PngEncoder.loadStrings(5);
                GameState.unlockFlags = new boolean[25];
                // The inner choice is on gameStage, so screens 8 to 11 all run the stage-8 work
                // whenever gameStage is 8.
                switch (GameState.gameStage) {
                    case 8: {
                        Canvas.setLayer(-1);
                        // Levels 0 through configBytes[9] inclusive are unlocked, so
                        // configBytes[9] of 2 unlocks levels 0, 1 and 2.
                        for (int level = 0; level < GameState.unlockFlags.length; ++level) {
                            GameState.unlockFlags[level] = (level <= GameState.configBytes[9]);
                        }
                        // 100 bytes from offset 253 give 50 shorts, two per level for 25 levels.
                        // The second of each pair is the score level k must reach.
                        GameState.thresholds = GameEngine.readShortArray(1, 253, 100, null);
                        int passed = 0;
                        for (int k = 0; k < 25; ++k) {
                            // Bit k is set when the best score saved at 10 + 4k meets that
                            // threshold. The whole word at 335 is rewritten, replacing the bits
                            // setMode(2) set there.
                            if (GameLogic.readInt32(10 + k * 4) >= GameState.thresholds[k * 2 + 1]) {
                                passed |= 1 << k;
                            }
                        }
                        GameEngine.writeInt32(335, passed);
                        Canvas.refreshCanvas();
                        GameState.pendingTicks = 0;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                PngEncoder.recalcLayout();
                GameState.levelSelectState = 16777816;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    public static void releaseScreenAssets(final int screen) {
        // Only screen 2 frees anything: the sprite sheets, unitData and KR_DATA become null. Code
        // that indexes unitData, such as onActionPressed and setMode, must not run before it is
        // loaded again.
        if (screen == 2) {
            GameLogic.resetSession();
            GameState.spriteSheet1 = null;
            GameState.spriteSheet2 = null;
            GameState.spriteSheet4 = null;
            GameState.spriteSheet3 = null;
            GameState.spriteSheet5 = null;
            GameState.spriteSheet6 = null;
            GameState.unitData = null;
            GameState.KR_DATA = null;
        }
    }
    
    public static void loadSaveData() {
        // The record is read only when nothing is loaded yet, under a fixed name prefix plus
        // mapId. Data whose length differs from expectedLength is discarded, and if nothing usable
        // remains, reloadMapData runs.
        if (GameState.configBytes == null) {
            GameState.configBytes = GameLogic.readRecord("CM4MainStreet_" + GameState.mapId);
        }
        if (GameState.configBytes != null && GameState.configBytes.length != GameState.expectedLength) {
            GameState.configBytes = null;
            GameState.configBytes = null;
        }
        if (GameState.configBytes == null) {
            DrawUtil.reloadMapData();
        }
    }
    
    /**
     * Writes value into configBytes[offset..offset+3] high byte first, so 0x01020304 becomes 1, 2, 3, 4.
     */
    public static void writeInt32(final int offset, final int value) {
        for (int i = 0; i < 4; ++i) {
            GameState.configBytes[offset + i] = (byte)(value >> 8 * (3 - i));
        }
    }

    /**
     * Item codes keep a field count in bits 24-27 and 3-bit fields packed upward from bit 0. This
     * appends value - 1 as the next field and adds one to the count, so value must be 1 to 8. It returns
     * -1 unless the current count is odd. With count 1 and value 4, 3 << 3 is added and the count
     * becomes 2.
     */
    public static int makeItemCode(final int code, final int value) {
        final int count;
        if ((count = ((code >> 24) & 0xF)) % 2 != 1) {
            return -1;
        }
        // Adding 16777216 raises the count in bits 24 to 27 by one, and value - 1 is shifted past
        // the count * 3 field bits already present.
        return 16777216 + (code + (value - 1 << count * 3));
    }

    /**
     * Appends other's fields above code's fields. The combined count must stay at 6 or fewer, so the 18
     * field bits stay below bit 20. other's bits 21-23 are added onto code at bit 21, its bit 20 adds 1
     * << 20, and its count adds to code's count. These are additions, so overlapping bits carry
     * upward.
     */
    public static int combineItemCode(final int code, final int other) {
        // -1 is also returned when Canvas.isValidSlot rejects code, before other is looked at.
        if (!Canvas.isValidSlot(code)) {
            return -1;
        }
        final int count = code >> 24 & 0xF;
        final int otherCount = other >> 24 & 0xF;
        if (count + otherCount > 6) {
            return -1;
        }
        // The mask (1 << otherCount*3) - 1 keeps exactly other's field bits (0x3F for two fields), shifted
        // above code's count*3 bits.
        final int merged = code + ((other & (1 << (other >> 24 & 0xF) * 3) - 1) << count * 3);
        // Adding (x + 1 - 1) << 21 puts other's bits 21 to 23 onto code at bit 21 unchanged.
        // Worked: code 0x02000005 and other 0x0200000A both have count 2. other's fields 0xA shift
        // by 6 to 0x280, giving 0x02000285, and adding 2 << 24 yields 0x04000285 with count 4.
        int result = merged + ((other >> 21 & 0x7) + 1 - 1 << 21);
        if ((other >> 20 & 0x1) != 0x0) {
            result += 1048576;
        }
        return result + (otherCount << 24);
    }

    public static int computeItemValue(final int slot) {
        // The price is the sum of the item prices of fields 7 and 8. The type in bits 25 to 29 of
        // field 0 overrides it: type 3 prices at 0 and type 18 uses field 13.
        int price = GameLoop.getItemPrice(Canvas.readSlotField(slot, 7)) + GameLoop.getItemPrice(Canvas.readSlotField(slot, 8));
        int n3;
        if ((n3 = (Canvas.readSlotField(slot, 0) >> 25 & 0x1F)) == 3) {
            price = 0;
        } else if (n3 == 18) {
            price = Canvas.readSlotField(slot, 13);
        }
        // 100 percent is read as 99, so the factor percent / 20 + 1 stays within 1 to 5. 45
        // percent gives 3 times field 1, and 100 percent gives 5, not 6.
        if ((n3 = GameLogic.getPercent(slot)) == 100) {
            n3 = 99;
        }
        return price + (n3 / 20 + 1) * Canvas.readSlotField(slot, 1);
    }

    /**
     * Ages unit by the given ticks. Field 0 packs several values: the type in bits 25-29; a state byte
     * in bits 6-13, whose low 5 bits are the sub-state and whose bits 5-6 are a flag pair; a rank
     * in bits 14-19; and a 5-bit value in bits 20-24.
     */
    public static void applyTimeDecay(final int unit, final int ticks) {
        final int field2 = Canvas.readSlotField(unit, 2);
        final int type = Canvas.readSlotField(unit, 0) >> 25 & 0x1F;
        int decayed;
        // field 2 loses ticks but stops at 0, and the result is stored only on the paths below
        // that allow counting down.
        if ((decayed = field2 - ticks) < 0) {
            decayed = 0;
        }
        boolean countsDown = true;
        // Counting down is off for sub-state 3 or 4, for type 19 while gameStage is 2, while any
        // other of units 0 to 2 has type 6, and for type 3.
        if ((Canvas.readSlotField(unit, 0) >> 6 & 0xFF & 0x1F) == 4 || (Canvas.readSlotField(unit, 0) >> 6 & 0xFF & 0x1F) == 3) {
            countsDown = false;
        }
        if (GameState.gameStage == 2 && (Canvas.readSlotField(unit, 0) >> 25 & 0x1F) == 19) {
            countsDown = false;
        }
        int otherType6 = 0;
        // Only units 0 to 2 are checked, and the unit itself is skipped.
        for (int i = 0; i < 3; ++i) {
            if (i != unit && (Canvas.readSlotField(i, 0) >> 25 & 0x1F) == 6) {
                otherType6 = 1;
            }
        }
        if (otherType6 != 0) {
            countsDown = false;
        }
        if (type == 3) {
            countsDown = false;
        }
        // With the flag pair set, field 10 gains ticks even when counting down is off. At 6000 the
        // state byte without its flag pair goes to setUnitSlotType and field 10 restarts at 0.
        // This path returns before the timers below, so they wait while the flag pair is set.
        if (((Canvas.readSlotField(unit, 0) >> 6 & 0xFF) >> 5 & 0x3) != 0x0) {
            if (countsDown) {
                DrawUtil.setUnitField(unit, 2, decayed);
            }
            DrawUtil.setUnitField(unit, 10, Canvas.readSlotField(unit, 10) + ticks);
            if (Canvas.readSlotField(unit, 10) >= 6000) {
                GameScreen.setUnitSlotType(unit, Canvas.readSlotField(unit, 0) >> 6 & 0xFF & ~0x60);
                DrawUtil.setUnitField(unit, 10, 0);
            }
            return;
        }
        // On this path field 10 advances only when counting down, unlike the flagged path above.
        if (countsDown) {
            DrawUtil.setUnitField(unit, 2, decayed);
            DrawUtil.setUnitField(unit, 10, Canvas.readSlotField(unit, 10) + ticks);
        }
        int packed;
        int timer;
        // Sub-states 1, 3 and 5 keep a timer in the high half of fields 4, 5 and 6. It drops by
        // ticks and stops at 0, and the low half is kept, so field 4 0x00320007 with 10 ticks
        // becomes 0x00280007.
        if ((Canvas.readSlotField(unit, 0) >> 6 & 0xFF & 0x1F) == 1) {
            packed = Canvas.readSlotField(unit, 4);
            if ((timer = GameLogic.toSigned16(packed >> 16) - ticks) < 0) {
                timer = 0;
            }
            DrawUtil.setUnitField(unit, 4, (timer << 16 & 0xFFFF0000) | (GameLogic.toSigned16(packed & 0xFFFF) & 0xFFFF));
        }
        if ((Canvas.readSlotField(unit, 0) >> 6 & 0xFF & 0x1F) == 3) {
            packed = Canvas.readSlotField(unit, 5);
            if ((timer = GameLogic.toSigned16(packed >> 16) - ticks) < 0) {
                timer = 0;
            }
            DrawUtil.setUnitField(unit, 5, (timer << 16 & 0xFFFF0000) | (GameLogic.toSigned16(packed & 0xFFFF) & 0xFFFF));
        }
        if ((Canvas.readSlotField(unit, 0) >> 6 & 0xFF & 0x1F) == 5) {
            packed = Canvas.readSlotField(unit, 6);
            if ((timer = GameLogic.toSigned16(packed >> 16) - ticks) < 0) {
                timer = 0;
            }
            DrawUtil.setUnitField(unit, 6, (timer << 16 & 0xFFFF0000) | (GameLogic.toSigned16(packed & 0xFFFF) & 0xFFFF));
        }
        // Field 11 has a kind in bits 24 to 29. A non-zero kind is advanced through
        // computeProgress, and the field is cleared once (bits 12 to 23) * 100 / (bits 0 to 11)
        // reaches 100, so bits 0 to 11 must not be 0.
        if (((timer = Canvas.readSlotField(unit, 11)) >> 24 & 0x3F) != 0x0) {
            packed = Canvas.computeProgress(timer, ticks);
            if (((packed >> 12 & 0xFFF) * 100 / (packed & 0xFFF)) == 100) {
                packed = 0;
            }
            DrawUtil.setUnitField(unit, 11, packed);
        }
        // A type 8 unit with field 13 positive counts it down. On expiry it looks in units 0 to 2
        // for another non-empty type 8 unit of lower rank, with the flag pair clear, sub-state 0,
        // 1 or 2 and bits 20 to 24 zero. The first such unit gets field 8 from this unit's field
        // 7, this unit's type in bits 20 to 24 and field 9's low half cleared; then this unit is
        // removed.
        if (type == 8) {
            if ((timer = Canvas.readSlotField(unit, 13)) > 0) {
                final int remaining;
                if ((remaining = timer - ticks) <= 0) {
                    final int rank = Canvas.readSlotField(unit, 0) >> 14 & 0x3F;
                    for (int j = 0; j < 3; ++j) {
                        if (j != unit && !Canvas.isSlotEmpty(j) && (Canvas.readSlotField(j, 0) >> 14 & 0x3F) < rank && (Canvas.readSlotField(j, 0) >> 25 & 0x1F) == 8
                                && ((Canvas.readSlotField(j, 0) >> 6 & 0xFF) >> 5 & 0x3) == 0x0 && ((Canvas.readSlotField(j, 0) >> 6 & 0xFF & 0x1F) == 0
                                || (Canvas.readSlotField(j, 0) >> 6 & 0xFF & 0x1F) == 1 || (Canvas.readSlotField(j, 0) >> 6 & 0xFF & 0x1F) == 2)
                                && (Canvas.readSlotField(j, 0) >> 20 & 0x1F) == 0x0) {
                            DrawUtil.setUnitField(j, 8, Canvas.readSlotField(unit, 7));
                            DrawUtil.setUnitField(j, 0, Canvas.readSlotField(j, 0) & 0xFE0FFFFF | (Canvas.readSlotField(unit, 0) >> 25 & 0x1F) << 20);
                            DrawUtil.setUnitField(j, 9, GameLogic.toSigned16(Canvas.readSlotField(j, 9) >> 16) << 16 & 0xFFFF0000);
                            DrawUtil.removeUnit(unit);
                            PngEncoder.setItemDuration(j, 7);
                            return;
                        }
                    }
                    // With no partner, field 13 keeps its old positive value, so the search
                    // repeats on every later call.
                    return;
                }
                DrawUtil.setUnitField(unit, 13, remaining);
            }
            return;
        }
        // Types 9 and 16 just count field 13 down, stopping at 0.
        if ((type == 9 || type == 16) && (timer = Canvas.readSlotField(unit, 13)) > 0) {
            int remaining;
            if ((remaining = timer - ticks) <= 0) {
                remaining = 0;
            }
            DrawUtil.setUnitField(unit, 13, remaining);
        }
    }
    
    /**
     * Plain means sub-state 0, 2 or 4. onActionPressed parks slot commands for any other sub-state.
     */
    public static boolean isPlainType(final int unit) {
        return (Canvas.readSlotField(unit, 0) >> 6 & 0xFF & 0x1F) == 0x0 || (Canvas.readSlotField(unit, 0) >> 6 & 0xFF & 0x1F) == 2 || (Canvas.readSlotField(unit, 0) >> 6 & 0xFF & 0x1F) == 0x4;
    }

    /**
     * state picks the fill colour: 5 is grey, 1 or 2 are highlighted, and anything else uses the
     * default. The text uses font 1024 (iconSmall's height), anchored TOP | HCENTER (17). The
     * method always returns true.
     */
    public static boolean drawButton(final int x, final int y, final int width, final int height, final String label, final int state, final boolean b) {
        GameState.buttonDrawn = 1;
        // The fill is 13039360 by default, 16765440 for state 1 or 2 and 7829367 for state 5, and
        // a black outline is drawn over it.
        GameState.graphics.setColor(13039360);
        if (state != 5) {
            if (state == 2 || state == 1) {
                GameState.graphics.setColor(16765440);
            }
        }
        else {
            GameState.graphics.setColor(7829367);
        }
        GameState.graphics.fillRect(x, y, width, height);
        GameState.graphics.setColor(0);
        GameState.graphics.drawRect(x, y, width, height);
        // The label is centred vertically by the font height, so a 16-high button with 10-high
        // text draws it at y + 3.
        Canvas.drawStringCentered(1024, label, x + width / 2, y + (height - getFontHeight(1024)) / 2, Graphics.TOP | Graphics.HCENTER);
        // Sprite frame 50 is drawn centred on the button's bottom-left corner, only for state 1
        // while hintState is 1.
        if (state == 1 && GameState.hintState == 1) {
            DrawUtil.drawSpriteFrame(50, x, y + height, Graphics.HCENTER | Graphics.VCENTER, 4);
        }
        return true;
    }

    public static void onActionPressed2() {
        // The current selection maps through selectionMap only when hasSelection is set and
        // selectedIndex is not negative; otherwise 0 is tested. runAction(0) follows when
        // isNoneSelected accepts the result.
        if (GameLoop.isNoneSelected(GameState.hasSelection && GameState.selectedIndex >= 0 ? GameState.selectionMap[GameState.selectedIndex] : 0)) {
            PngEncoder.runAction(0);
        }
    }
    
    public static int getCellValue(final int cell, final int field) {
        // statTable rows are 6 ints, so cell 2, field 3 reads index 15.
        return GameState.statTable[cell * 6 + field];
    }
    
    public static void refreshPlacements() {
        // The popup widget is released and the back and front widgets are shown before the root's
        // other children are made visible.
        if (Canvas.isValidNode(GameState.popupWidget)) {
            DrawUtil.releaseWidget(GameState.popupWidget);
        }
        if (GameState.backWidget != -1 && Canvas.isValidNode(GameState.backWidget)) {
            DrawUtil.setWidgetVisible(GameState.backWidget, true);
        }
        if (GameState.frontWidget != -1) {
            DrawUtil.setWidgetVisible(GameState.frontWidget, true);
        }
        int i = 0;
        // child starts as the first root child, or -1. The index wraps with % childCount, so after
        // the last child it reads children[0] rather than past the end, and the loop test stops
        // it. With no children, the loop and its modulo are skipped.
        int child = GameState.nodes[GameLoop.nodeIndex(0)].childCount > 0 ? GameState.nodes[GameLoop.nodeIndex(0)].children[0] : -1;
        while (i < GameState.nodes[GameLoop.nodeIndex(0)].childCount) {
            if (child != GameState.backWidget && child != GameState.frontWidget && child != GameState.popupWidget) {
                DrawUtil.setWidgetVisible(child, true);
            }
            ++i;
            child = GameState.nodes[GameLoop.nodeIndex(0)].children[i % GameState.nodes[GameLoop.nodeIndex(0)].childCount];
        }
        // popupWidget is reset only after the loop, which needs the old id to skip that widget.
        GameState.popupWidget = -1;
        GameState.pendingRefresh = false;
        GameLoop.resetSelections();
        // In portrait with an active selection, the mapped selection is acted on and scrollMode
        // becomes 1, so moveTowardTarget then searches only within the selected node.
        if (GameState.selectionActive && !GameState.landscape) {
            DrawUtil.onActionPressed(GameState.hasSelection && GameState.selectedIndex >= 0 ? GameState.selectionMap[GameState.selectedIndex] : 0);
            GameState.scrollMode = 1;
        }
    }
    
    public static void drawMenuPanel() {
        if (!GameState.menuBuilt) {
            return;
        }
        int i = 0;
        int child = GameState.nodes[GameLoop.nodeIndex(0)].childCount > 0 ? GameState.nodes[GameLoop.nodeIndex(0)].children[0] : -1;
        while (i < GameState.nodes[GameLoop.nodeIndex(0)].childCount) {
            // Every root child except id 0 is hidden, using the same wrapping walk as
            // refreshPlacements.
            if (child != 0) {
                DrawUtil.setWidgetVisible(child, false);
            }
            ++i;
            child = GameState.nodes[GameLoop.nodeIndex(0)].children[i % GameState.nodes[GameLoop.nodeIndex(0)].childCount];
        }
        GameLoop.resetSelections();
        // The help text window is laid out at (7, 7), 114 wide, with a height that leaves half a
        // text line plus 14 below 160. With a 10-high font that is 160 - 6 - 14 = 140.
        GameEngine.showPopupMessage(1024, GameState.helpImage, 7, 7, 114, 160 - (getFontHeight(1024) + 3) / 2 - 14, 11, 11, 15);
        // The panel is at least wide enough for strings 1 and 2 with 8 added to each, plus 12, so
        // widths 30 and 20 give 78.
        final int minWidth = GameLogic.measureText(1024, GameState.strings[1]) + 8 + (GameLogic.measureText(1024, GameState.strings[2]) + 8) + 12;
        int panelWidth;
        if ((panelWidth = GameState.panelWidth) < minWidth) {
            panelWidth = minWidth;
        }
        final int panelHeight = GameState.panelHeight + (getFontHeight(1024) + 3) / 2;
        // buttonY leaves half a line at the bottom and one line for the button. With a 10-high
        // font the line is 13 and the half is 6, so buttonY = panelHeight - 19.
        final int buttonY = panelHeight - (getFontHeight(1024) + 3) / 2 - (getFontHeight(1024) + 3);
        // The panel is created centred on (64, 80) and given layer order 2147483646, and its id is
        // kept in panelId.
        Canvas.setLayerOrder(GameState.panelId = PngEncoder.createComponent(54, 0, 64 - panelWidth / 2, 80 - panelHeight / 2, panelWidth, panelHeight, true), 2147483646);
        // With a helpId, the two soft keys carry the help and OK ids and no button is built.
        // Otherwise one 16 by 16 button is centred on the panel at buttonY and bound to okId.
        if (GameState.helpId != -1) {
            GameLoop.setSoftKey(false, 3, 72);
            PngEncoder.setSlotField(1, 2, GameState.helpId);
            GameLoop.setSoftKey(true, 3, 71);
            PngEncoder.setSlotField(0, 2, GameState.okId);
            return;
        }
        final int button;
        GameLogic.setFlags(button = GameLogic.createNamedObject(55, GameState.panelId, "", panelWidth / 2 - 8, buttonY, 16, 16), 128, false);
        Canvas.setSlotField(button, 1, GameState.okId);
        PngEncoder.recordEvent(button, 262152, 1);
    }
    
    public static void resetEverythingDisplay() {
        // Widgets are released before their ids are set to -1, and menuExtraId only when it is
        // set. Layer 0 is then shown, and the screen for the current gameStage is shown again.
        DrawUtil.releaseWidget(GameState.menuId);
        if (GameState.menuExtraId != -1) {
            DrawUtil.releaseWidget(GameState.menuExtraId);
            GameState.menuExtraId = -1;
        }
        GameState.menuId = -1;
        Canvas.setVisible(0, true);
        Canvas.showScreen(GameState.gameStage);
    }
    
    public static void showPopupMessage(final int font, final String text, final int x, final int y, final int width, final int height, final int n6, final int n7, final int n8) {
        // The arguments are kept in messageArgs and messageText, and slot 7 is always 15, whatever
        // n8 is. Layout runs only when font is not -1, and only then is messageActive cleared,
        // which lets isScrolling report true.
        GameState.messageArgs[0] = font;
        GameState.messageArgs[1] = x;
        GameState.messageArgs[2] = y;
        GameState.messageArgs[3] = width;
        GameState.messageArgs[4] = height;
        GameState.messageArgs[5] = n6;
        GameState.messageArgs[6] = n7;
        GameState.messageArgs[7] = 15;
        GameState.messageText[0] = text;
        if (GameState.messageArgs[0] != -1) {
            GameLogic.layoutWindow(GameState.messageArgs[0], GameState.messageText[0], GameState.messageArgs[1], GameState.messageArgs[2], GameState.messageArgs[3], GameState.messageArgs[4], GameState.messageArgs[5], GameState.messageArgs[6], GameState.messageArgs[7], true);
            Canvas.setVisible(-1, true);
            GameState.messageActive = false;
        }
    }
    
    public static boolean isScrolling() {
        // Markers are scaled by << 10 into scroll units. The result is true when no message is
        // active and pos is either above 0 or below the last marker. With pos 0 and markers [0,
        // 4], 0 < 4096 gives true.
        return !GameState.messageActive && ((GameState.markerCount > 0 && GameState.scrollPos < GameState.markers[GameState.markerCount - 1] << 10) || GameState.scrollPos > 0);
    }
    
    public static void processPurchase() {
        // purchaseResult starts as the chosen item, and availableGold is read from gold slot 4.
        // Only item 0 is handled, as a level in configBytes[8] that goes up to 5.
        GameState.purchaseResult = GameState.shopItem;
        GameState.purchaseStep = 0;
        GameState.availableGold = GameScreen.getGoldAmount(4);
        if (GameState.shopItem == 0) {
            final byte level = GameState.configBytes[8];
            if (level < 5) {
                final int cost = GameLoop.getLevelBonus(GameState.shopItem, level + 1);
                // When gold is short, the result is -1 and the method returns early, so
                // purchaseState is not set. Otherwise the cost is paid by adding its negative, the
                // level rises by one and upgrades are reapplied.
                if (GameState.availableGold < cost) {
                    GameState.purchaseResult = -1;
                    GameState.purchaseStep = 0;
                    return;
                }
                GameScreen.addGold(4, cost * -1);
                GameState.configBytes[8] = (byte)(level + 1);
                GameLoop.applyUpgrades();
                Canvas.refreshCanvas();
            }
        }
        // purchaseState is also set when nothing was bought, for any item other than 0 and at
        // level 5.
        GameState.purchaseState = 16777516;
    }
    
    public static void showUpgradeDialog(final int upgradeCategory, final int upgradeLevel) {
        if (GameState.menuReady) {
            PngEncoder.clearSelection();
        }
        // All root children are hidden and have flag 128 cleared before the dialog widgets are
        // added.
        int i = 0;
        int child = GameState.nodes[GameLoop.nodeIndex(0)].childCount > 0 ? GameState.nodes[GameLoop.nodeIndex(0)].children[0] : -1;
        while (i < GameState.nodes[GameLoop.nodeIndex(0)].childCount) {
            DrawUtil.setWidgetVisible(child, false);
            GameLogic.setFlags(child, 128, false);
            ++i;
            child = GameState.nodes[GameLoop.nodeIndex(0)].children[i % GameState.nodes[GameLoop.nodeIndex(0)].childCount];
        }
        if (upgradeCategory <= 3) {
            if (upgradeLevel == 0) {
                GameScreen.getTextWidth(GameState.strings[50]);
            }
            else if (upgradeLevel == 5) {
                GameScreen.getTextWidth(GameState.strings[49]);
            }
            else {
                GameScreen.getTextWidth(GameState.strings[49]);
                GameScreen.getTextWidth(GameState.strings[52]);
            }
        }
        GameState.upgradeCategory = upgradeCategory;
        GameState.upgradeLevel = upgradeLevel;
        if (upgradeCategory <= 3) {
            int height = 0;
            if (upgradeCategory <= 3) {
                height = 0 + Canvas.drawWrappedText(1025, PngEncoder.replacePlaceholder(GameState.strings[130], GameState.strings[upgradeCategory + 116], 1), 0, 0, 66, 0, true, false);
                height += 56;
                final int bonus;
                // bonus is 5 per level plus 5 for each full 5 levels, so level 3 gives 15 and
                // level 5 gives 30.
                if ((bonus = upgradeLevel * 5 + 5 * (upgradeLevel / 5)) != 0) {
                    height += Canvas.drawWrappedText(0, PngEncoder.replacePlaceholder(GameState.strings[127], PngEncoder.replacePlaceholder(GameState.strings[82], "" + bonus, 1), 1), 0, height, 66, 0, true, false);
                }
                if (upgradeLevel < 5) {
                    height += getFontHeight(0);
                }
            }
        }
        if (upgradeCategory <= 3) {
            // Level 0 gets buttonOk, level 5 gets buttonCancel, and other levels get buttonCancel
            // and buttonHint. buttonOk or buttonHint is hidden when gold slot 4 holds less than
            // the next level's cost, which is kept in costLevel.
            if (upgradeLevel == 0) {
                final int textWidth = GameScreen.getTextWidth(GameState.strings[50]);
                // Buttons are centred on x 64 at y 103, 16 high, with layer order 100.
                Canvas.setLayerOrder(GameState.buttonOk = GameLogic.createNamedObject(78, 0, "", 64 - (textWidth >> 1), 103, textWidth, 16), 100);
                final int cost = GameLoop.getLevelBonus(upgradeCategory, upgradeLevel + 1);
                if (GameScreen.getGoldAmount(4) < cost) {
                    DrawUtil.setWidgetVisible(GameState.buttonOk, false);
                }
                else {
                    GameLogic.setCursor(GameState.buttonOk);
                }
                GameState.costLevel = cost;
            }
            else if (upgradeLevel == 5) {
                final int textWidth = GameScreen.getTextWidth(GameState.strings[49]);
                Canvas.setLayerOrder(GameState.buttonCancel = GameLogic.createNamedObject(80, 0, "", 64 - (textWidth >> 1), 103, textWidth, 16), 100);
                GameLogic.setCursor(GameState.buttonCancel);
            }
            else {
                final int cancelWidth = GameScreen.getTextWidth(GameState.strings[49]);
                final int hintWidth = GameScreen.getTextWidth(GameState.strings[52]);
                // The pair is centred as one row with 3 between them. Cancel width 30 and hint
                // width 40 give rowWidth 73, so the hint spans 28 to 68 and cancel 70 to 100, with
                // a pixel lost to the halving shift.
                final int rowWidth = cancelWidth + hintWidth + 3;
                Canvas.setLayerOrder(GameState.buttonCancel = GameLogic.createNamedObject(80, 0, "", 64 + (rowWidth >> 1) - cancelWidth, 103, cancelWidth, 16), 100);
                Canvas.setLayerOrder(GameState.buttonHint = GameLogic.createNamedObject(79, 0, "", 64 - (rowWidth >> 1), 103, hintWidth, 16), 100);
                final int cost = GameLoop.getLevelBonus(upgradeCategory, upgradeLevel + 1);
                if (GameScreen.getGoldAmount(4) < cost) {
                    DrawUtil.setWidgetVisible(GameState.buttonHint, false);
                }
                GameState.costLevel = cost;
                GameLogic.setCursor(GameState.buttonCancel);
            }
            GameState.menuReady = true;
            Canvas.setVisible(-1, true);
        }
        // These run for every category, including those above 3 that add no buttons: selections
        // reset, both soft keys are set and view 0 is hidden.
        GameLoop.resetSelections();
        GameLoop.setSoftKey(false, 3, 82);
        GameLoop.setSoftKey(true, 3, 89);
        DrawUtil.setViewVisible(0, false);
    }
    
    public static void drawCursorIcons() {
        // uiState picks one of three layouts: 1 to 6 with 10 to 16, then 7 to 9 with 17 and 18,
        // then 19 and 20; 0 and other values draw nothing. All three draw cursor frame 84, corner
        // marks (frame 85) for the occupied slotIcons, and an icon for each occupied slot around
        // the cursor.
        if (GameState.uiState == 0) {
            return;
        }
        if (GameState.uiState != 1 && GameState.uiState != 10 && GameState.uiState != 2 && GameState.uiState != 11 && GameState.uiState != 3 && GameState.uiState != 12 && GameState.uiState != 4 && GameState.uiState != 5 && GameState.uiState != 6 && GameState.uiState != 14 && GameState.uiState != 15 && GameState.uiState != 13 && GameState.uiState != 16) {
            if (GameState.uiState != 7 && GameState.uiState != 8 && GameState.uiState != 9 && GameState.uiState != 17 && GameState.uiState != 18) {
                // For 19 and 20, frame 86 is drawn before the corner marks, so they are painted
                // over it, and slot 4's icon gets badge frame 87.
                if (GameState.uiState == 19 || GameState.uiState == 20) {
                    final int cursorX = GameState.cursorX;
                    final int cursorY = GameState.cursorY;
                    DrawUtil.drawSpriteFrame(84, cursorX, cursorY, Graphics.HCENTER | Graphics.VCENTER, 0);
                    DrawUtil.drawSpriteFrame(86, cursorX, cursorY, Graphics.HCENTER | Graphics.VCENTER, 0);
                    // The corners lie 9 from the cursor. Icons go below, left, above and right for
                    // slots 1 to 4, so cursor (50, 50) places them at (50, 73), (32, 55), (50, 37)
                    // and (68, 55).
                    final int left = cursorX - 9;
                    final int top = cursorY - 9;
                    final int right = cursorX + 9;
                    final int bottom = cursorY + 9;
                    if (GameState.slotIcons[0] != 0) {
                        DrawUtil.drawSpriteFrame(85, left, bottom - 2, Graphics.TOP | Graphics.LEFT, 3);
                    }
                    if (GameState.slotIcons[1] != 0) {
                        DrawUtil.drawSpriteFrame(85, left + 2, top, Graphics.TOP | Graphics.RIGHT, 0);
                    }
                    if (GameState.slotIcons[2] != 0) {
                        DrawUtil.drawSpriteFrame(85, left, top + 2, Graphics.BOTTOM | Graphics.LEFT, 1);
                    }
                    if (GameState.slotIcons[3] != 0) {
                        DrawUtil.drawSpriteFrame(85, right - 2, top, Graphics.TOP | Graphics.LEFT, 2);
                    }
                    for (int i = 1; i <= 4; ++i) {
                        if (GameState.slotIcons[i - 1] != 0) {
                            int iconX = 0;
                            int iconY = 0;
                            switch (i) {
                                case 1: {
                                    iconX = left + right >> 1;
                                    iconY = bottom + 9 + 5;
                                    break;
                                }
                                case 2: {
                                    iconX = left - 9;
                                    iconY = (top + bottom >> 1) + 5;
                                    break;
                                }
                                case 3: {
                                    iconX = left + right >> 1;
                                    iconY = top - 9 + 5;
                                    break;
                                }
                                case 4: {
                                    iconX = right + 9;
                                    iconY = (top + bottom >> 1) + 5;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            if (i == 4) {
                                GameScreen.drawUnitIconAt(GameState.slotIcons[i - 1], iconX, iconY);
                                DrawUtil.drawSpriteFrame(87, iconX + 4, iconY, Graphics.HCENTER | Graphics.VCENTER, 0);
                            }
                            else {
                                GameScreen.drawUnitIconAt(GameState.slotIcons[i - 1], iconX, iconY);
                            }
                        }
                    }
                }
                return;
            }
            final int cursorX = GameState.cursorX;
            final int cursorY = GameState.cursorY;
            DrawUtil.drawSpriteFrame(84, cursorX, cursorY, Graphics.HCENTER | Graphics.VCENTER, 0);
            final int left = cursorX - 9;
            final int top = cursorY - 9;
            final int right = cursorX + 9;
            final int bottom = cursorY + 9;
            if (GameState.slotIcons[0] != 0) {
                DrawUtil.drawSpriteFrame(85, left, bottom - 2, Graphics.TOP | Graphics.LEFT, 3);
            }
            if (GameState.slotIcons[1] != 0) {
                DrawUtil.drawSpriteFrame(85, left + 2, top, Graphics.TOP | Graphics.RIGHT, 0);
            }
            if (GameState.slotIcons[2] != 0) {
                DrawUtil.drawSpriteFrame(85, left, top + 2, Graphics.BOTTOM | Graphics.LEFT, 1);
            }
            if (GameState.slotIcons[3] != 0) {
                DrawUtil.drawSpriteFrame(85, right - 2, top, Graphics.TOP | Graphics.LEFT, 2);
            }
            // In this layout frame 86 is drawn after the corners, and the badge goes on slot 3's
            // icon.
            DrawUtil.drawSpriteFrame(86, cursorX, cursorY, Graphics.HCENTER | Graphics.VCENTER, 0);
            for (int i = 1; i <= 4; ++i) {
                if (GameState.slotIcons[i - 1] != 0) {
                    int iconX = 0;
                    int iconY = 0;
                    switch (i) {
                        case 1: {
                            iconX = left + right >> 1;
                            iconY = bottom + 9 + 5;
                            break;
                        }
                        case 2: {
                            iconX = left - 9;
                            iconY = (top + bottom >> 1) + 5;
                            break;
                        }
                        case 3: {
                            iconX = left + right >> 1;
                            iconY = top - 9 + 5;
                            break;
                        }
                        case 4: {
                            iconX = right + 9;
                            iconY = (top + bottom >> 1) + 5;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    if (i == 3) {
                        GameScreen.drawUnitIconAt(GameState.slotIcons[i - 1], iconX, iconY);
                        DrawUtil.drawSpriteFrame(87, iconX + 4, iconY, Graphics.HCENTER | Graphics.VCENTER, 0);
                    }
                    else {
                        GameScreen.drawUnitIconAt(GameState.slotIcons[i - 1], iconX, iconY);
                    }
                }
            }
            return;
        }
        final int cursorX = GameState.cursorX;
        final int cursorY = GameState.cursorY;
        DrawUtil.drawSpriteFrame(84, cursorX, cursorY, Graphics.HCENTER | Graphics.VCENTER, 0);
        final int left = cursorX - 9;
        final int top = cursorY - 9;
        final int right = cursorX + 9;
        final int bottom = cursorY + 9;
        if (GameState.slotIcons[0] != 0) {
            DrawUtil.drawSpriteFrame(85, left, bottom - 2, Graphics.TOP | Graphics.LEFT, 3);
        }
        if (GameState.slotIcons[1] != 0) {
            DrawUtil.drawSpriteFrame(85, left + 2, top, Graphics.TOP | Graphics.RIGHT, 0);
        }
        if (GameState.slotIcons[2] != 0) {
            DrawUtil.drawSpriteFrame(85, left, top + 2, Graphics.BOTTOM | Graphics.LEFT, 1);
        }
        if (GameState.slotIcons[3] != 0) {
            DrawUtil.drawSpriteFrame(85, right - 2, top, Graphics.TOP | Graphics.LEFT, 2);
        }
        // States 10, 11 and 12, and 13 when heldItem's top nibble is 3, show the held item under
        // the cursor with frame 88 instead of frame 86.
        if (GameState.uiState != 10 && GameState.uiState != 11 && GameState.uiState != 12 && (GameState.uiState != 13 || GameState.heldItem >> 28 != 3)) {
            DrawUtil.drawSpriteFrame(86, cursorX, cursorY, Graphics.HCENTER | Graphics.VCENTER, 0);
        }
        else {
            GameLogic.drawObject(GameState.heldItem, cursorX, cursorY + 5);
            DrawUtil.drawSpriteFrame(88, cursorX + 7, cursorY + 5, Graphics.HCENTER | Graphics.VCENTER, 0);
        }
        for (int i = 1; i <= 4; ++i) {
            if (GameState.slotIcons[i - 1] != 0) {
                int iconX = 0;
                int iconY = 0;
                switch (i) {
                    case 1: {
                        iconX = left + right >> 1;
                        iconY = bottom + 9 + 5;
                        break;
                    }
                    case 2: {
                        iconX = left - 9;
                        iconY = (top + bottom >> 1) + 5;
                        break;
                    }
                    case 3: {
                        iconX = left + right >> 1;
                        iconY = top - 9 + 5;
                        break;
                    }
                    case 4: {
                        iconX = right + 9;
                        iconY = (top + bottom >> 1) + 5;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Only icons of 1000 or more are drawn here: those isPlayerSide accepts as unit
                // icons, otherwise those with top nibble 3 as rank badges.
                if (GameState.slotIcons[i - 1] >= 1000) {
                    if (GameScreen.isPlayerSide(GameState.slotIcons[i - 1])) {
                        GameScreen.drawUnitIconAt(GameState.slotIcons[i - 1], iconX, iconY);
                    }
                    else if (GameState.slotIcons[i - 1] >> 28 == 3) {
                        GameLoop.drawRankBadge(GameState.slotIcons[i - 1], iconX, iconY);
                    }
                }
            }
        }
    }
    
    /**
     * cmd is the command and arg its argument. Each unit record in unitData is 11 ints. Field 3 holds
     * the stored item code, and field 9 set to 1 marks the unit busy. While a unit is busy, the
     * command is parked in pendingCmd and pendingArg2 instead of running. followUpState records
     * the outcome.
     */
    public static void onActionPressed(final int cmd, int arg) {
        final int categoryIndex;
        // Commands are routed by getItemCategory. Categories 0 to 2 go to the end of the method,
        // and 3 to 5, 7 and 8, 6, 9, and 12 and 13 each have their own block. Any other category
        // handles commands 2, 18 to 20 and 12. The category is also the unit index, so its record
        // starts at categoryIndex * 11.
        if ((categoryIndex = DrawUtil.getItemCategory(cmd)) != 0 && categoryIndex != 1 && categoryIndex != 2) {
            if (categoryIndex != 3 && categoryIndex != 4 && categoryIndex != 5) {
                if (categoryIndex != 7 && categoryIndex != 8) {
                    if (categoryIndex == 6) {
                        // Category 6: a stored item is picked up, with followUpState 14 if the
                        // hand was empty and 0 if it replaced a held item. arg 5 with nothing
                        // stored empties the hand, followUpState 15. Otherwise the unit becomes
                        // busy, followUpState 17.
                        if (GameState.unitData[categoryIndex * 11 + 9] != 1) {
                            if (GameState.unitData[categoryIndex * 11 + 3] != 0) {
                                if (GameState.heldItemCode == 0) {
                                    GameState.followUpState = 14;
                                }
                                else {
                                    GameState.followUpState = 0;
                                }
                                GameState.heldItemCode = GameState.unitData[categoryIndex * 11 + 3];
                                GameState.holdFlag = false;
                                GameLogic.refreshSlot(categoryIndex);
                                return;
                            }
                            if (arg == 5) {
                                GameLogic.refreshSlot(categoryIndex);
                                GameState.heldItemCode = 0;
                                GameState.followUpState = 15;
                                return;
                            }
                            GameState.unitData[categoryIndex * 11 + 9] = 1;
                            GameScreen.setUnitHpClamp(categoryIndex);
                            GameState.followUpState = 17;
                            return;
                        }
                        GameState.pendingCmd = cmd;
                        GameState.pendingArg2 = arg;
                        return;
                    }
                    // Category 9 puts the fixed code 1073741889 in the hand when something is
                    // stored. Its top nibble is 4, which the slot branch below treats as a special
                    // held item. With nothing stored it falls through to followUpState 0.
                    if (categoryIndex == 9) {
                        if (GameState.unitData[categoryIndex * 11 + 9] == 1) {
                            GameState.pendingCmd = cmd;
                            GameState.pendingArg2 = arg;
                            return;
                        }
                        if (GameState.unitData[categoryIndex * 11 + 3] != 0) {
                            GameState.holdFlag = false;
                            GameState.heldItemCode = 1073741889;
                            GameState.followUpState = 18;
                            GameLogic.refreshSlot(categoryIndex);
                            return;
                        }
                    }
                    else {
                        if (categoryIndex != 12 && categoryIndex != 13) {
                            // Command 2 empties the hand at a cost: the amount is minus 30 percent
                            // of the adjusted price. If adjustPrice returned 1500 it would be -15,
                            // and levelScore and totalGold would both drop by 15. timerCount is
                            // set to 300.
                            if (cmd == 2) {
                                if (GameState.heldItemCode != 0) {
                                    final int refund;
                                    GameEngine.addScore(refund = -1 * Canvas.adjustPrice(30 * GameLoop.getItemPrice(GameState.heldItemCode)) / 100);
                                    GameState.totalGold += refund;
                                    GameState.heldItemCode = 0;
                                    GameState.timerCount = 300;
                                    GameState.needRefresh = true;
                                    GameLogic.queueAction(refund);
                                }
                                GameState.followUpState = 0;
                                return;
                            }
                            // Commands 18 to 20 act on unit slots 0 to 2. An empty slot does
                            // nothing, and a slot not in sub-state 0, 2 or 4 parks the command.
                            // Otherwise followUpState is 25 unless a branch below sets 0.
                            for (int slot = 0; slot < 3; ++slot) {
                                if (slot + 18 == cmd) {
                                    if (Canvas.isSlotEmpty(slot)) {
                                        return;
                                    }
                                    if (!isPlainType(slot)) {
                                        GameState.pendingCmd = cmd;
                                        GameState.pendingArg2 = arg;
                                        return;
                                    }
                                    GameState.followUpState = 25;
                                    // A held code with top nibble 4, on a slot with a clear flag
                                    // pair in sub-state 0, 1 or 2, is used up: setUnitSprite gets
                                    // 20 times card cost 4, and field 10 restarts.
                                    if ((GameState.heldItemCode >> 28 & 0xF) == 0x4 && ((Canvas.readSlotField(slot, 0) >> 6 & 0xFF) >> 5 & 0x3) == 0x0 && ((Canvas.readSlotField(slot, 0) >> 6 & 0xFF & 0x1F) == 0x0 || (Canvas.readSlotField(slot, 0) >> 6 & 0xFF & 0x1F) == 1 || (Canvas.readSlotField(slot, 0) >> 6 & 0xFF & 0x1F) == 2)) {
                                        DrawUtil.setUnitSprite(slot, 20 * GameScreen.getCardCost(Canvas.readSlotField(slot, 0) >> 25 & 0x1F, 4), true);
                                        PngEncoder.setItemDuration(slot, 1);
                                        GameState.heldItemCode = 0;
                                        DrawUtil.setUnitField(slot, 10, 0);
                                    }
                                    else if ((Canvas.readSlotField(slot, 0) >> 6 & 0xFF & 0x1F) == 0x0) {
                                        // Sub-state 0 passes 1 to setUnitSlotType, restarts field
                                        // 10 and adds 20 times card cost 3.
                                        GameScreen.setUnitSlotType(slot, 1);
                                        PngEncoder.setItemDuration(slot, 4);
                                        DrawUtil.setUnitField(slot, 10, 0);
                                        DrawUtil.addUnitValue(slot, 20 * GameScreen.getCardCost(Canvas.readSlotField(slot, 0) >> 25 & 0x1F, 3));
                                    }
                                    else if ((Canvas.readSlotField(slot, 0) >> 6 & 0xFF & 0x1F) == 0x2) {
                                        // In sub-state 2, a type 3 unit passes 3 to
                                        // setUnitSlotType on any held item.
                                        if ((Canvas.readSlotField(slot, 0) >> 25 & 0x1F) == 0x3) {
                                            if (GameState.heldItemCode != 0) {
                                                GameState.heldItemCode = 0;
                                                GameScreen.setUnitSlotType(slot, 3);
                                                PngEncoder.setItemDuration(slot, 2);
                                            }
                                            else {
                                                GameState.followUpState = 0;
                                            }
                                        }
                                        else if (GameState.heldItemCode != 0) {
                                            // Other units need two items in order, field 7 first
                                            // and then field 8. A field 7 match sets field 9's
                                            // high half to 1, and a field 8 match, allowed only
                                            // once the high half is 1, sets the low half. From 0,
                                            // field 9 becomes 0x00010000 and adds 40, then 65537,
                                            // when setUnitSlotType(slot, 3) runs.
                                            if (Canvas.readSlotField(slot, 7) == GameState.heldItemCode && GameLogic.toSigned16(Canvas.readSlotField(slot, 9) >> 16) != 1) {
                                                if (GameState.heldItemCode >> 28 == 3) {
                                                    DrawUtil.addUnitValue(slot, 20 * GameScreen.getCardCost(Canvas.readSlotField(slot, 0) >> 25 & 0x1F, 5));
                                                    PngEncoder.setItemDuration(slot, 0);
                                                }
                                                GameState.heldItemCode = 0;
                                                DrawUtil.setUnitField(slot, 9, 0x10000 | GameLogic.toSigned16(Canvas.readSlotField(slot, 9) & 0xFFFF) & 0xFFFF);
                                                if (Canvas.readSlotField(slot, 9) == 65537) {
                                                    GameScreen.setUnitSlotType(slot, 3);
                                                    PngEncoder.setItemDuration(slot, 2);
                                                }
                                                else {
                                                    DrawUtil.addUnitValue(slot, 40);
                                                }
                                            }
                                            else if (Canvas.readSlotField(slot, 8) == GameState.heldItemCode && GameLogic.toSigned16(Canvas.readSlotField(slot, 9) & 0xFFFF) != 1 && GameLogic.toSigned16(Canvas.readSlotField(slot, 9) >> 16) == 1) {
                                                if (GameState.heldItemCode >> 28 == 3) {
                                                    DrawUtil.addUnitValue(slot, 20 * GameScreen.getCardCost(Canvas.readSlotField(slot, 0) >> 25 & 0x1F, 5));
                                                    PngEncoder.setItemDuration(slot, 0);
                                                }
                                                GameState.heldItemCode = 0;
                                                DrawUtil.setUnitField(slot, 9, GameLogic.toSigned16(Canvas.readSlotField(slot, 9) >> 16) << 16 & 0xFFFF0000 | 0x1);
                                                if (Canvas.readSlotField(slot, 9) == 65537) {
                                                    GameScreen.setUnitSlotType(slot, 3);
                                                    PngEncoder.setItemDuration(slot, 2);
                                                }
                                                else {
                                                    DrawUtil.addUnitValue(slot, 40);
                                                }
                                            }
                                            else {
                                                GameState.followUpState = 0;
                                            }
                                        }
                                        else {
                                            GameState.followUpState = 0;
                                        }
                                    }
                                    else if ((Canvas.readSlotField(slot, 0) >> 6 & 0xFF & 0x1F) == 0x4) {
                                        // Sub-state 4 pays out. showPopup gets the value text, the
                                        // slot's position, that position shifted 0 to 9 right and
                                        // 25 up, and 1500. The value is scored, totalGain gets the
                                        // base part and scoreTotal the rest, and the unit is
                                        // removed, followUpState 26.
                                        final int value = GameEngine.computeItemValue(slot);
                                        final int baseValue = (GameLogic.getPercent(slot) / 20 + 1) * Canvas.readSlotField(slot, 1);
                                        final short popupX = Canvas.readShortSlot(slot + 18);
                                        final int popupY = GameLogic.getTableValue(slot + 18, 1) + GameLogic.getTableValue(slot + 18, 3);
                                        final int targetX = popupX + GameEngine.nextPositiveRandom() % 10;
                                        Canvas.showPopup(PngEncoder.replacePlaceholder(GameState.strings[82], "" + value, 1), 1, popupX, popupY, targetX, popupY - 25, 1500, 1);
                                        GameEngine.addScore(value);
                                        GameState.totalGain += baseValue;
                                        GameState.scoreTotal += value - baseValue;
                                        DrawUtil.removeUnit(slot);
                                        GameState.followUpState = 26;
                                    }
                                    else {
                                        GameState.followUpState = 0;
                                    }
                                }
                            }
                            // Only command 12 continues. It works on slot 3 without the sub-state
                            // parking check and without any scoring.
                            if (12 != cmd) {
                                return;
                            }
                            if (Canvas.isSlotEmpty(3)) {
                                return;
                            }
                            GameState.followUpState = 25;
                            // Sub-state 0 passes 1 to setUnitSlotType. Sub-state 2 takes field 7
                            // and then field 8 items as in the slot branch and passes 3 at 65537.
                            // Other sub-states fall through to followUpState 0 below.
                            if ((Canvas.readSlotField(3, 0) >> 6 & 0xFF & 0x1F) == 0x0) {
                                GameScreen.setUnitSlotType(3, 1);
                                DrawUtil.setUnitField(3, 10, 0);
                                return;
                            }
                            if ((Canvas.readSlotField(3, 0) >> 6 & 0xFF & 0x1F) == 0x2) {
                                if (GameState.heldItemCode != 0) {
                                    if (Canvas.readSlotField(3, 7) == GameState.heldItemCode) {
                                        GameState.heldItemCode = 0;
                                        DrawUtil.setUnitField(3, 9, 0x10000 | GameLogic.toSigned16(Canvas.readSlotField(3, 9) & 0xFFFF) & 0xFFFF);
                                        if (Canvas.readSlotField(3, 9) == 65537) {
                                            GameScreen.setUnitSlotType(3, 3);
                                            return;
                                        }
                                        return;
                                    }
                                    if (Canvas.readSlotField(3, 8) == GameState.heldItemCode) {
                                        GameState.heldItemCode = 0;
                                        DrawUtil.setUnitField(3, 9, GameLogic.toSigned16(Canvas.readSlotField(3, 9) >> 16) << 16 & 0xFFFF0000 | 0x1);
                                        if (Canvas.readSlotField(3, 9) == 65537) {
                                            GameScreen.setUnitSlotType(3, 3);
                                            return;
                                        }
                                        return;
                                    }
                                    GameState.followUpState = 0;
                                    return;
                                }
                                GameState.followUpState = 0;
                                return;
                            }
                        }
                        else {
                            // Categories 12 and 13: with nothing stored, a held item is dropped,
                            // followUpState 22. A stored item goes to an empty hand with holdFlag
                            // set, followUpState 21. While holding, arg 1989 takes the stored item
                            // again and ends at followUpState 0, and arg 2000 or 3000 empties the
                            // hand, followUpState 24. Other args change nothing.
                            if (GameState.unitData[categoryIndex * 11 + 3] == 0) {
                                if (GameState.heldItemCode != 0) {
                                    GameState.heldItemCode = 0;
                                    GameLogic.refreshSlot(categoryIndex);
                                    GameState.followUpState = 22;
                                    return;
                                }
                                return;
                            }
                            if (GameState.heldItemCode == 0) {
                                GameState.followUpState = 21;
                                GameState.holdFlag = true;
                                GameState.heldItemCode = GameState.unitData[categoryIndex * 11 + 3];
                                GameLogic.refreshSlot(categoryIndex);
                                return;
                            }
                            if (arg != 1989) {
                                if (arg != 2000 && arg != 3000) {
                                    return;
                                }
                                GameState.heldItemCode = 0;
                                GameLogic.refreshSlot(categoryIndex);
                                GameState.followUpState = 24;
                                return;
                            }
                            GameState.heldItemCode = GameState.unitData[categoryIndex * 11 + 3];
                            GameState.holdFlag = true;
                            GameLogic.refreshSlot(categoryIndex);
                        }
                        GameState.followUpState = 0;
                    }
                }
                else {
                    // Categories 7 and 8: a busy unit parks the command, and a stored item is
                    // picked up, followUpState 10 if the hand was empty. A held item with bit 20
                    // clear and an even field count is used and makes the unit busy, followUpState
                    // 13. Any other held item is dropped, followUpState 11.
                    if (GameState.unitData[categoryIndex * 11 + 9] == 1) {
                        GameState.pendingCmd = cmd;
                        GameState.pendingArg2 = arg;
                        return;
                    }
                    if (GameState.unitData[categoryIndex * 11 + 3] != 0) {
                        if (GameState.heldItemCode == 0) {
                            GameState.followUpState = 10;
                        }
                        else {
                            GameState.followUpState = 0;
                        }
                        GameState.heldItemCode = GameState.unitData[categoryIndex * 11 + 3];
                        GameState.holdFlag = false;
                        GameLogic.refreshSlot(categoryIndex);
                        return;
                    }
                    if (GameState.heldItemCode != 0) {
                        if ((GameState.heldItemCode >> 20 & 0x1) == 0x0 && (GameState.heldItemCode >> 24 & 0xF) % 2 == 0) {
                            GameState.heldItemCode = 0;
                            GameState.unitData[categoryIndex * 11 + 9] = 1;
                            GameScreen.setUnitHpClamp(categoryIndex);
                            GameState.followUpState = 13;
                            return;
                        }
                        GameState.heldItemCode = 0;
                        GameLogic.refreshSlot(categoryIndex);
                        GameState.followUpState = 11;
                        return;
                    }
                }
            }
            else {
                // Categories 3 to 5: with a stored item and a held item, an arg above 50 is
                // reduced by 50. 53 puts the stored item in the hand, and other such args drop the
                // held item, followUpState 6. Args of 50 or less use the held item and make the
                // unit busy, followUpState 9.
                if (GameState.unitData[categoryIndex * 11 + 9] == 1) {
                    GameState.pendingCmd = cmd;
                    GameState.pendingArg2 = arg;
                    return;
                }
                if (GameState.unitData[categoryIndex * 11 + 3] != 0) {
                    if (GameState.heldItemCode != 0) {
                        if (arg > 50) {
                            arg -= 50;
                            if (arg == 3) {
                                GameState.heldItemCode = GameState.unitData[categoryIndex * 11 + 3];
                                GameState.holdFlag = false;
                                GameLogic.refreshSlot(categoryIndex);
                                GameState.followUpState = 0;
                                GameState.holdFlag = false;
                                return;
                            }
                            GameState.heldItemCode = 0;
                            GameLogic.refreshSlot(categoryIndex);
                            GameState.followUpState = 6;
                            return;
                        }
                        if (arg == 118) {
                            GameState.heldItemCode = 0;
                            GameLogic.refreshSlot(categoryIndex);
                            GameState.followUpState = 6;
                            return;
                        }
                        GameState.heldItemCode = 0;
                        GameState.unitData[categoryIndex * 11 + 9] = 1;
                        GameScreen.setUnitHpClamp(categoryIndex);
                        GameState.followUpState = 9;
                        return;
                    }
                    // Stored item and empty hand: the item is picked up, followUpState 7.
                    GameState.heldItemCode = GameState.unitData[categoryIndex * 11 + 3];
                    GameLogic.refreshSlot(categoryIndex);
                    GameState.followUpState = 7;
                    return;
                }
                // Nothing stored: a held item with bit 20 clear and an odd field count makes the
                // unit busy, followUpState 9. Any other held item is dropped, followUpState 8.
                if (GameState.heldItemCode != 0) {
                    if ((GameState.heldItemCode >> 20 & 0x1) == 0x0 && (GameState.heldItemCode >> 24 & 0xF) % 2 == 1) {
                        GameState.heldItemCode = 0;
                        GameState.unitData[categoryIndex * 11 + 9] = 1;
                        GameScreen.setUnitHpClamp(categoryIndex);
                        GameState.followUpState = 9;
                        return;
                    }
                    GameState.heldItemCode = 0;
                    GameLogic.refreshSlot(categoryIndex);
                    GameState.followUpState = 8;
                    return;
                }
            }
            return;
        }
        // Categories 0 to 2: a stored item is picked up, followUpState 1 if the hand was empty.
        // With nothing stored, a held item and an arg above 50 drop it, followUpState 2. Otherwise
        // the unit becomes busy, followUpState 4. A busy unit parks the command.
        if (GameState.unitData[categoryIndex * 11 + 9] != 1) {
            if (GameState.unitData[categoryIndex * 11 + 3] != 0) {
                final int item = GameState.unitData[categoryIndex * 11 + 3];
                GameLogic.refreshSlot(categoryIndex);
                if (GameState.heldItemCode == 0) {
                    GameState.followUpState = 1;
                }
                else {
                    GameState.followUpState = 0;
                }
                GameState.heldItemCode = item;
                GameState.holdFlag = false;
                return;
            }
            if (GameState.heldItemCode != 0 && arg > 50) {
                GameLogic.refreshSlot(categoryIndex);
                GameState.heldItemCode = 0;
                GameState.followUpState = 2;
                return;
            }
            GameState.unitData[categoryIndex * 11 + 9] = 1;
            GameScreen.setUnitHpClamp(categoryIndex);
            GameState.followUpState = 4;
            return;
        }
        GameState.pendingCmd = cmd;
        GameState.pendingArg2 = arg;
    }
    
    /**
     * Mode 2 scores the level and mode 3 resets it. pendingCmd is cleared for every mode, which
     * drops any command onActionPressed parked.
     */
    public static void setMode(final int mode) {
        GameState.modeCode = mode;
        if (mode == 2) {
            // best is the score saved for this level at 10 + 4 * levelIndex, the same place
            // enterScreen compares with thresholds.
            final int best = GameLogic.readInt32(10 + 4 * GameState.levelIndex);
            int passed = 0;
            // Passing needs levelScore at or above the high half of goalPacked. When this level
            // equals configBytes[9], the next level is unlocked and currentLevel moves to it,
            // except that from level 24 currentLevel stays 24.
            if (GameLogic.toSigned16(GameState.goalPacked >> 16) <= GameState.levelScore) {
                if (best < GameState.levelScore) {
                    GameEngine.writeInt32(10 + 4 * GameState.levelIndex, GameState.levelScore);
                }
                if (GameState.levelIndex == GameState.configBytes[9]) {
                    GameState.configBytes[9] = (byte)(GameState.levelIndex + 1);
                    if ((GameState.currentLevel = GameState.levelIndex + 1) >= 25) {
                        GameState.currentLevel = GameState.levelIndex;
                    }
                }
                final int levelBits;
                // Reaching the low half as well sets bit levelIndex in the word at 335, if it is
                // not set already.
                if (GameLogic.toSigned16(GameState.goalPacked & 0xFFFF) <= GameState.levelScore && ((levelBits = GameLogic.readInt32(335)) >> GameState.levelIndex & 0x1) != 1) {
                    GameEngine.writeInt32(335, levelBits | 1 << GameState.levelIndex);
                }
                // The score is split into gold: half, rounded down, to slot 0 and the rest to slot
                // 4, so 7 gives 3 and 4.
                GameScreen.addGold(0, GameState.levelScore / 2);
                GameScreen.addGold(4, GameState.levelScore - GameState.levelScore / 2);
                passed = 1;
            }
            if (passed != 0) {
                GameLoop.setLevelActive(false);
                // unitData[142] is field 10 of unit 12. When the setting it names equals 3, field
                // 3 of units 12 and 13 (indexes 135 and 146) is saved at 135 + 4 * levelIndex and
                // 235 + 4 * levelIndex. enterScreen and mode 3 read these back for the next level.
                final int settingIndex = GameState.unitData[142];
                if (GameState.levelSettings[settingIndex] == 3) {
                    GameEngine.writeInt32(135 + 4 * GameState.levelIndex, GameState.unitData[135]);
                    GameEngine.writeInt32(235 + 4 * GameState.levelIndex, GameState.unitData[146]);
                }
                Canvas.refreshCanvas();
                PngEncoder.resetEvents2();
                GameState.levelCompleted = true;
            }
        }
        // syncState runs for every mode, after scoring and before the reset.
        GameLoop.syncState();
        if (mode == 3) {
            PngEncoder.releaseAll();
            DrawUtil.resetDraw();
            // Mode 3 resets all 14 unit records: field 2 becomes 1, fields 3 to 7 become 0, field
            // 9 becomes 0 (not busy), and field 8's low half is copied into its high half, so
            // 0x00020005 becomes 0x00050005.
            for (int j = 0; j < 14; ++j) {
                final int base = j * 11;
                GameState.unitData[base + 2] = 1;
                for (int k = 0; k < 5; ++k) {
                    GameState.unitData[base + 3 + k] = 0;
                }
                final int stock = GameLogic.toSigned16(GameState.unitData[base + 8] & 0xFFFF);
                GameState.unitData[base + 8] = stock << 16 & 0xFFFF0000 | stock & 0xFFFF;
                GameState.unitData[base + 9] = 0;
            }
            // Units 12 and 13 are then restored from the previous level's saved values, as
            // enterScreen(2) does.
            if (GameState.levelIndex > 0) {
                final int saved12 = GameLogic.readInt32(135 + 4 * (GameState.levelIndex - 1));
                final int saved13 = GameLogic.readInt32(235 + 4 * (GameState.levelIndex - 1));
                GameLoop.markUnitReady(12);
                Canvas.setSlotValue(12, saved12);
                GameLogic.refreshSlot(12);
                GameLoop.markUnitReady(13);
                Canvas.setSlotValue(13, saved13);
                GameLogic.refreshSlot(13);
            }
            GameState.heldItemCode = 0;
            GameState.levelScore = 0;
            GameState.uiState = 0;
            GameState.inProgress = false;
            GameState.purchaseResult = -1;
            GameState.purchaseStep = 0;
            GameState.bonusCounter = 0;
            GameLoop.restartLevel();
        }
        GameState.pendingCmd = -1;
    }
    
    public static void setDifficulty(final int level) {
        // The level is stored in levelSettings[13] for any value, but difficultyValue changes only
        // for 0 to 4, to 50, 75, 100, 125 or 150; other values keep the old one.
        GameState.levelSettings[13] = (byte)level;
        switch (level) {
            case 0: {
                GameState.difficultyValue = 50;
                return;
            }
            case 1: {
                GameState.difficultyValue = 75;
                return;
            }
            case 2: {
                GameState.difficultyValue = 100;
                return;
            }
            case 3: {
                GameState.difficultyValue = 125;
                return;
            }
            case 4: {
                GameState.difficultyValue = 150;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    public static void updateProgressBar(final int ticks) {
        // barProgress uses the same packed layout as a unit's field 11, with kind 0 meaning there
        // is nothing to advance.
        if ((GameState.barProgress >> 24 & 0x3F) != 0x0) {
            GameState.barProgress = Canvas.computeProgress(GameState.barProgress, ticks);
            final int percent = 100 * (GameState.barProgress >> 12 & 0xFFF) / (GameState.barProgress & 0xFFF);
            final int kind = GameState.barProgress >> 24 & 0x3F;
            int start = 0;
            // Kind 1 slides barOffset from -20 to 0, and other kinds slide it from 0 to -20, so
            // kind 1 at 50 percent gives -10. At 100 percent barProgress clears, leaving barOffset
            // at the end value.
            int end = -20;
            if (kind == 1) {
                start = -20;
                end = 0;
            }
            GameState.barOffset = start + (end - start) * percent / 100;
            if (percent == 100) {
                GameState.barProgress = 0;
            }
        }
    }
    
    public static void addScore(final int points) {
        // The low-half goal is checked first, so a call that crosses both goals shows only its
        // message: with a high half of 500 and a low half of 800, going from 480 to 880 announces
        // only the low one. Each announcement clears the 5 slots and places the popup at x 64 and
        // y 80 minus half its wrapped height at width 112.
        if (GameState.levelScore < GameLogic.toSigned16(GameState.goalPacked & 0xFFFF) && GameState.levelScore + points >= GameLogic.toSigned16(GameState.goalPacked & 0xFFFF)) {
            GameEngine.resetSlots();
            final String message = PngEncoder.replacePlaceholder(GameState.strings[78], GameState.strings[77] + " " + GameState.strings[76], 1);
            Canvas.showPopup(message, 1, 64, 80 - GameLoop.measureWrappedHeight(1, message, 112, 0) / 2, 0, 0, 3000, 3);
        }
        else if (GameState.levelScore < GameLogic.toSigned16(GameState.goalPacked >> 16) && GameState.levelScore + points >= GameLogic.toSigned16(GameState.goalPacked >> 16)) {
            GameEngine.resetSlots();
            final String message = PngEncoder.replacePlaceholder(GameState.strings[78], GameState.strings[76], 1);
            Canvas.showPopup(message, 1, 64, 80 - GameLoop.measureWrappedHeight(1, message, 112, 0) / 2, 0, 0, 3000, 3);
        }
        // The score is added after the checks, so a goal is announced only on a call that takes
        // the score from below it to at or above it.
        GameState.levelScore += points;
    }
    
    /**
     * Packs dx in the high 16 bits and dy in the low 16, with 0 for unlisted index. -12 in the high
     * half gives 0xFFF40000. -10 in the low half is 0xFFF6 and needs toSigned16 to read back.
     */
    public static int getOffsetPacked(final int index) {
        int dx = 0;
        int dy = 0;
        switch (index) {
            case 0: {
                dx = 0;
                dy = 0;
                break;
            }
            case 1: {
                dx = 0;
                dy = -10;
                break;
            }
            case 3: {
                dx = 0;
                dy = 0;
                break;
            }
            case 4: {
                dx = -12;
                dy = 0;
                break;
            }
            case 5: {
                dx = 0;
                dy = -10;
                break;
            }
            case 6: {
                dx = -12;
                dy = 0;
                break;
            }
            case 8: {
                dx = 0;
                dy = -10;
                break;
            }
            case 9: {
                dx = -12;
                dy = 0;
                break;
            }
            case 11: {
                dx = 22;
                dy = 22;
                break;
            }
        }
        // dy is masked to 16 bits before the OR. Without the mask, -10 would be 0xFFFFFFF6 and
        // fill the high half that holds dx.
        return (dx << 16 & 0xFFFF0000) | (dy & 0xFFFF);
    }
}
