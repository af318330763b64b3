import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EntityManager {

    // 从空闲栈取一个节点，挂到父节点的子列表末尾
    // 参数: value — values[0], parent — 父节点 ID（-1 为根）
    // 返回值: 新节点
    public static Node allocNode(int value, int parent) {
        // Takes the top of freeIds, so freeCount must be positive. The root (parent -1) always
        // gets id 0; other nodes get the next slotCount that maps to no slot.
        int slot = GameState.freeIds[GameState.freeCount - 1];
        GameState.freeCount--;
        Node node = GameState.nodes[slot];
        node.removed = false;
        if (parent == -1) {
            node.id = 0;
        } else {
            while (GameLogic2.toNodeIndex(++GameState.slotCount) != -1) {
            }
            node.id = GameState.slotCount;
        }
        // The map entry must be set before toNodeIndex(node.id) is used below.
        GameScreen.setSlotValue(node.id, slot);
        node.parent = parent;
        node.values = null;
        node.valueCount = 0;
        node.keyBinding = null;
        // values was just dropped, so this always allocates a fresh array.
        if (node.values == null || node.valueCount >= node.values.length) {
            node.values = GameUtils.doubleArray(node.values);
        }
        node.values[node.valueCount] = value;
        node.valueCount++;
        node.kind = 0;
        node.name = null;
        node.priority = 0;
        node.height = 0;
        node.width = 0;
        node.y = 0;
        node.x = 0;
        node.state = 0;
        // 831 sets bits 0 to 5 and the input bits 0x100 and 0x200.
        node.flags = 831;
        node.timestamp = -1;
        node.physics = null;
        node.timeout = 0;
        node.children = null;
        node.childCount = 0;
        node.attributes = new int[24];
        GameState.liveCount++;
        GameUtils.setState(node.id, 0);
        // New children go to the end of the parent's list.
        if (parent != -1) {
            Node par = GameState.nodes[GameLogic2.toNodeIndex(parent)];
            if (par.children == null || par.childCount >= par.children.length) {
                par.children = GameUtils.doubleArray(par.children);
            }
            par.children[par.childCount] = node.id;
            par.childCount++;
        }
        GameScreen.addFlags(node.id, 1024);
        return node;
    }

    // 关闭当前打开的资源流
    public static void closeResource() {
        // A failing close is ignored and the stream is dropped anyway, so a second call does nothing.
        if (GameState.resourceStream != null) {
            try {
                GameState.resourceStream.close();
            } catch (Exception e) {
            }
            GameState.resourceStream = null;
        }
    }

    // 由内存中的 PNG 字节生成图像
    public static Image createImage(byte[] data, int off, int len) {
        return Image.createImage(data, off, len);
    }

    /**
     * Copies the frame in frameData into buffer at framePos without transposing: h reverses each
     * row, v the row order, both turn it by 180 degrees. Width and height stay as they are.
     */
    public static void rotateImage(boolean h, boolean v) {
        GameState.frameFlag = false;
        int w = GameState.frameWidth;
        int ht = GameState.frameHeight;
        int in = 0;
        for (int j = 0; j < ht; j++) {
            int row = v ? ht - 1 - j : j;
            for (int k = 0; k < w; k++) {
                int col = h ? w - 1 - k : k;
                GameState.buffer[GameState.framePos + row * w + col] = GameState.frameData[in];
                in++;
            }
        }
    }

    // 获取指定槽位矩形的中心 Y 坐标
    public static short getRectCenterY(int idx) {
        int k = idx << 2;
        // h >> 1 rounds down: y 10, h 21 gives 20.
        return (short) (GameState.slotRects[k + 1] + (GameState.slotRects[k + 3] >> 1));
    }

    // 槽位矩形中心，x 在高 16 位，y 在低 16 位
    public static int getSlotPacked(int idx) {
        return GameLogic2.getRectCenterX(idx) << 16 & 0xFFFF0000 | getRectCenterY(idx) & 0xFFFF;
    }

    // 沿父链累加节点的 Y 偏移，返回总值
    public static int getAbsoluteY(int id, int base) {
        while (id != -1) {
            Node node = GameState.nodes[GameLogic2.toNodeIndex(id)];
            int extra = 0;
            // The root, with no parent, adds only its own y.
            if (node.parent != -1) {
                extra = GameLogic.resolveOffset(node.typeId, GameUtils.interpolateY(node.parent));
            }
            id = node.parent;
            base = base + node.y + extra;
        }
        return base;
    }

    // 节点属性 k（24 个 int）
    public static int getAttribute(int id, int k) {
        return GameState.nodes[GameLogic2.toNodeIndex(id)].attributes[k];
    }

    // 设置节点物理参数 k（physics 须已存在）
    public static void setProperty(int id, int k, int value) {
        GameState.nodes[GameLogic2.toNodeIndex(id)].physics[k] = value;
    }

    /**
     * Returns the height of an entity.
     */
    public static int getHeight(int id) {
        // -1 means no entity and gives height 0.
        if (id == -1) return 0;
        return GameState.nodes[GameLogic2.toNodeIndex(id)].height;
    }

    // 设置节点文字
    public static void setText(int id, String text) {
        GameState.nodes[GameLogic2.toNodeIndex(id)].name = text;
    }

    // 显示或隐藏节点（标志位 1 决定是否绘制）
    public static void setVisible(int id, boolean on) {
        Node node = GameState.nodes[GameLogic2.toNodeIndex(id)];
        if (on) {
            node.flags |= 1;
        } else {
            node.flags &= ~1;
        }
    }

    /**
     * How far pos (8 fractional bits) lies outside the node's x bounds, physics[9] the minimum and
     * physics[8] the maximum, in whole units: a minimum of 10 with pos 2000 gives 2560 - 2000 = 560.
     * 0 inside the bounds or without physics. With both sides broken the maximum wins.
     */
    public static int getOvershootX(Node node, int pos) {
        int d = 0;
        if (node.physics != null) {
            int min = node.physics[9];
            int max = node.physics[8];
            // Shifting loses the markers (Integer.MIN_VALUE << 8 is 0), so they are tested first.
            if (pos < min << 8 && min != Integer.MIN_VALUE) {
                d = (min << 8) - pos;
            }
            if (pos > max << 8 && max != Integer.MAX_VALUE) {
                d = (max << 8) - pos;
            }
        }
        return d;
    }

    /**
     * Only a kind 1 node in mode 2 answers. Vertical ones (attribute 4) need |dy| > |dx|, the
     * others |dx| > |dy|; ties never match. Integer.MIN_VALUE means no answer; delta is read only
     * in mode 2, and id -1 gives -1.
     */
    public static int lookupValue(int id, int mode, int[] delta) {
        if (id == -1) {
            return -1;
        }
        int result = Integer.MIN_VALUE;
        switch (GameState.nodes[GameLogic2.toNodeIndex(id)].kind) {
            case 1: {
                boolean vertical = getAttribute(id, 4) != 0;
                if (mode == 2) {
                    int dx = delta[0] < 0 ? -delta[0] : delta[0];
                    int dy = delta[1] < 0 ? -delta[1] : delta[1];
                    if (vertical ? dx < dy : dx > dy) {
                        result = id;
                    }
                }
                break;
            }
            default:
                break;
        }
        return result;
    }

    /**
     * Bounding box of the node's children, left in childMinX, childMinY, childMaxX and childMaxY for
     * updateBounds and handleScreen. The node's own origin is always inside.
     */
    public static void measureChildren(int id) {
        Node node = GameState.nodes[GameLogic2.toNodeIndex(id)];
        GameState.childMinX = 0;
        GameState.childMinY = 0;
        GameState.childMaxX = 0;
        GameState.childMaxY = 0;
        for (int i = 0; i < node.childCount; i++) {
            Node c = GameState.nodes[GameLogic2.toNodeIndex(node.children[i])];
            if (c.y < GameState.childMinY) GameState.childMinY = c.y;
            if (c.y + c.height > GameState.childMaxY) GameState.childMaxY = c.y + c.height;
            if (c.x < GameState.childMinX) GameState.childMinX = c.x;
            if (c.x + c.width > GameState.childMaxX) GameState.childMaxX = c.x + c.width;
        }
    }

    // 进入子节点前，把其滚动位置记为四个方向的偏移
    public static void prepareNode(int id) {
        // Children draw shifted by the node's scroll, so a point moves the other way to reach them.
        GameState.offsetLeft = GameState.offsetRight = -GameUtils.interpolateX(id);
        GameState.offsetUp = GameState.offsetDown = -GameUtils.interpolateY(id);
    }

    // 打包物品第 k 个 3 位字段（按 1 起算）
    public static int getSlotField(int packed, int k) {
        // Fields hold value - 1: packed 0x0200001A gives 3 for field 1 and 4 for field 2.
        return ((packed >> ((k - 1) * 3)) & 7) + 1;
    }

    // 高 4 位为 1 的值是物品
    public static boolean isItem(int id) {
        return (id >> 28 & 15) == 1;
    }

    // 控制槽（每个 6 个 int）首字段为 -1 表示空
    public static boolean isSlotEmpty(int i) {
        return GameState.menuIds[i * 6] == -1;
    }

    // 菜单记录类型字的最高位（0x8000）表示带框显示
    public static boolean usesFrame(int id) {
        return (GameState.data[500 + GameState.data[538 + id]] & 0x8000) != 0;
    }

    // 文字样式码对应的字体：1 为 1025，8 为 1024，5、11 及未列出的为 1，其余为 0
    public static int getStyle(int code) {
        switch (code) {
            case 1:
                return 1025;
            case 8:
                return 1024;
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 9:
            case 10:
                return 0;
            default:
                return 1;
        }
    }

    // 字符串宽度；字体号（低 7 位）3 起为位图字体
    public static int getTextWidth(int font, String str) {
        int f = font & 127;
        if (f < 3) {
            return TileRenderer.getFont(f).stringWidth(str);
        }
        int w = 0;
        for (int i = 0; i < str.length(); i++) {
            int off = GameScreen.indexOfChar(f, str.charAt(i));
            // Same advance as GameScreen.drawText.
            w += GameState.fontTable[1 + (GameState.fontTable[0 + (f - 3)] + off)];
        }
        return w;
    }

    // 滚动动画是否仍在进行
    public static boolean isBusy() {
        // Strict: the scroll counts as done on the tick where start + duration equals the time.
        return GameState.scrollStartTime + GameState.scrollDuration > GameState.currentTime;
    }

    // 请求切换到指定界面，由 GameUtils.updateFrame 执行
    public static void openScreen(int screen) {
        GameState.nextScreen = screen;
    }

    // 新界面的初始化：进入游戏界面时当前关卡取自所选关卡
    public static void enterState(int screen) {
        // Play (screen 2) is where a soft key opens the in-game menu 2 over the game; every other
        // screen opens menu 0 (GameScreen.resetInput), whose back soft key at the bottom exits.
        GameState.inMenu = screen == 2;
        // Screen 1 offers entry 0 alone (recenterView lays out rect 0): the other rects are unused.
        if (screen == 1) {
            for (int i = 1; i < 25; i++) {
                GameUtils.resetSlot(i);
            }
        }
        // Level lists (screens 8..11): on screen 8 the levels up to and including
        // saveData[9] are open; the rows are laid out, the soft keys bound (right: back to screen
        // 1) and the panel animation starts.
        if (screen >= 8 && screen <= 11) {
            GameState.slotVisible = new boolean[25];
            if (screen == 8) {
                for (int i = 0; i < 25; i++) {
                    GameState.slotVisible[i] = i <= GameState.saveData[9];
                }
            }
            TileRenderer.updateScroll();
            GameUtils.showStartMenu();
            GameState.panelAnim = 16777816;
        }
        if (screen == 2) {
            GameState.currentLevel = GameState.levelSelect;
            GameState.levelIndex = GameState.currentLevel;
            // Each of the 14 record levels is the one bought (saveData[110 + k]), capped by the
            // level the type reaches at this level index; record 13 has no type.
            int[] types = {1, 1, 1, 2, 2, 2, 4, 5, 6, 7, 8, 9, 10, -1};
            for (int k = 0; k < 14; k++) {
                GameState.levels[k] = (byte) Math.min(GameLogic.findLevelFor(types[k], GameState.currentLevel), GameState.saveData[110 + k]);
            }
            // stages[1] is the level's length in seconds, stages[2] the pass score (high half)
            // and the bonus score (low half).
            GameState.stageLimit = GameState.stages[1];
            GameState.scoreTargets = GameState.stages[2];
            // Level 0 with the intro starts in mode 3, which resets every record.
            if (GameState.currentLevel == 0 && GameState.introShown) {
                GameUtils.finishLevel(3);
            } else {
                GameUtils.finishLevel(0);
            }
            setRecord(0, 1, 0, GameScreen.getBonus(1, GameState.levels[0]), 0);
            setRecord(1, 1, 3, GameScreen.getBonus(1, GameState.levels[1]), 1);
            setRecord(3, 2, 1, GameScreen.getBonus(2, GameState.levels[3]), 3);
            setRecord(4, 2, 5, GameScreen.getBonus(2, GameState.levels[4]), 4);
            setRecord(2, 1, 4, GameScreen.getBonus(1, GameState.levels[2]), 2);
            setRecord(5, 2, 6, GameScreen.getBonus(2, GameState.levels[5]), 5);
            setRecord(6, 4, 7, GameScreen.getBonus(4, GameState.levels[6]), 6);
            setRecord(7, 5, 8, GameScreen.getBonus(5, GameState.levels[7]), 7);
            setRecord(8, 6, 9, GameScreen.getBonus(6, GameState.levels[8]), 8);
            setRecord(9, 7, 10, GameScreen.getBonus(7, GameState.levels[9]), 9);
            setRecord(10, 8, 11, GameScreen.getBonus(8, GameState.levels[10]), 10);
            setRecord(11, 9, 13, 0, 11);
            setRecord(12, 10, 15, 0, 12);
            setRecord(13, 10, 16, 0, 12);
            // Cells 12 and 18 to 20 get their rects only in play (GameLogic2.updateButtons, for
            // units 3 and 0 to 2); 21 to 24 never do. Until then they have none (-500).
            GameUtils.resetSlot(12);
            for (int i = 18; i < 25; i++) {
                GameUtils.resetSlot(i);
            }
            // Rects, then the default cells of the records with the saved overrides.
            GameLogic.layoutControls();
            // Records 12 and 13 get back the entries saved at the end of the previous level.
            if (GameState.levelIndex > 0) {
                int first = TileRenderer.readInt(135 + 4 * (GameState.levelIndex - 1));
                int second = TileRenderer.readInt(235 + 4 * (GameState.levelIndex - 1));
                InputHandler.clearRecord(12);
                GameUtils.addEntry(12, first);
                TileRenderer.popQueue(12);
                InputHandler.clearRecord(13);
                GameUtils.addEntry(13, second);
                TileRenderer.popQueue(13);
            }
            setSpeed(GameState.levels[13]);
            GameState.cursorMode = 0;
            GameLogic2.setPacked(getSlotPacked(0));
        }
    }

    // levels[13] 0..4 sets the cursor speed 50..150 in steps of 25; other values keep the speed.
    public static void setSpeed(int level) {
        GameState.levels[13] = (byte) level;
        switch (level) {
            case 0:
                GameState.moveSpeed = 50;
                break;
            case 1:
                GameState.moveSpeed = 75;
                break;
            case 2:
                GameState.moveSpeed = 100;
                break;
            case 3:
                GameState.moveSpeed = 125;
                break;
            case 4:
                GameState.moveSpeed = 150;
                break;
        }
    }

    // Record i of slots (11 ints): 0 type, 1 cell, 2 queue length 1, 3..7 queue, 8 the duration in
    // both halves, 9 inactive, 10 index into levels.
    public static void setRecord(int i, int type, int cell, int duration, int level) {
        int base = i * 11;
        GameState.slots[base] = type;
        GameState.slots[base + 1] = cell;
        GameState.slots[base + 2] = 1;
        for (int k = 0; k < 5; k++) {
            GameState.slots[base + 3 + k] = 0;
        }
        GameState.slots[base + 8] = (duration << 16 & 0xFFFF0000) | (duration & 0xFFFF);
        GameState.slots[base + 9] = 0;
        GameState.slots[base + 10] = level;
    }

    // Action 1 (new game, or continue once saved): the menu stack closes and the screen that
    // screenState names opens again.
    public static void restartGame() {
        GameState.exitRequested = true;
        openScreen(GameState.screenState);
    }

    // 界面收尾：移除根节点下的全部子节点
    public static void endScreen() {
        // removeNode takes the child out of the list, so children[0] is always the next one.
        while (GameState.nodes[GameLogic2.toNodeIndex(0)].childCount > 0) {
            GameLogic2.removeNode(GameState.nodes[GameLogic2.toNodeIndex(0)].children[0], false);
        }
    }

    /**
     * Check box row of a menu: a text node of the label's width plus 20, and a check box (kind 3)
     * over all of it whose attribute 0 is the toggle and attribute 1 its state.
     */
    public static int addCheckBox(int parent, int option, String label, int x, int y, int height) {
        int width = getTextWidth(1024, label) + 12 + 8;
        int widget = TileRenderer.createObject(8, parent, x, y, width, height, true);
        setText(widget, label);
        int box = TileRenderer.createObject(9, widget, 0, 0, width, height, true);
        Node node = GameState.nodes[GameLogic2.toNodeIndex(box)];
        node.kind = 3;
        node.attributes[0] = option;
        int checked = 0;
        // A negative option leaves the box unchecked without reading toggles.
        if (option >= 0) {
            checked = GameState.toggles[option] != 0 ? 1 : 0;
        }
        node.attributes[1] = checked;
        GameLogic.applyFlags(box, 128, true);
        return widget;
    }

    /**
     * Ages unit n by dt. Field 2 counts down to 0, except in states 3 and 4, for type 3, for type
     * 19 while gameType is 2, or while another of units 0 to 2 is of type 6. Field 0 holds the type
     * in bits 25-29, the state byte in bits 6-13 (low 5 bits the state, bits 5-6 a flag pair), a
     * rank in bits 14-19 and a type in bits 20-24.
     */
    public static void ageUnit(int n, int dt) {
        int left = GameLogic2.getFieldValue(n, 2) - dt;
        int type = GameLogic2.getFieldValue(n, 0) >> 25 & 31;
        if (left < 0) {
            left = 0;
        }
        boolean ages = true;
        int state = GameLogic2.getFieldValue(n, 0) >> 6 & 255 & 31;
        if (state == 4 || state == 3) {
            ages = false;
        }
        if (GameState.gameType == 2 && type == 19) {
            ages = false;
        }
        for (int i = 0; i < 3; i++) {
            if (i != n && (GameLogic2.getFieldValue(i, 0) >> 25 & 31) == 6) {
                ages = false;
            }
        }
        if (type == 3) {
            ages = false;
        }
        // With the flag pair set, field 10 counts up even while field 2 stands. At 6000 the flags
        // are cleared, field 10 starts again at 0, and the rest is skipped.
        if (((GameLogic2.getFieldValue(n, 0) >> 6 & 255) >> 5 & 3) != 0) {
            if (ages) {
                TileRenderer.setEntryValue(n, 2, left);
            }
            TileRenderer.setEntryValue(n, 10, GameLogic2.getFieldValue(n, 10) + dt);
            if (GameLogic2.getFieldValue(n, 10) >= 6000) {
                InputHandler.setSlotState(n, GameLogic2.getFieldValue(n, 0) >> 6 & 255 & ~0x60);
                TileRenderer.setEntryValue(n, 10, 0);
            }
            return;
        }
        if (ages) {
            TileRenderer.setEntryValue(n, 2, left);
            TileRenderer.setEntryValue(n, 10, GameLogic2.getFieldValue(n, 10) + dt);
        }
        // States 1, 3 and 5 count down the high half of field 4, 5 or 6, floored at 0; the low half
        // is kept.
        state = GameLogic2.getFieldValue(n, 0) >> 6 & 255 & 31;
        if (state == 1 || state == 3 || state == 5) {
            int f = state == 1 ? 4 : state == 3 ? 5 : 6;
            int v = GameLogic2.getFieldValue(n, f);
            int t = GameLogic.toSignedShort(v >> 16) - dt;
            if (t < 0) {
                t = 0;
            }
            TileRenderer.setEntryValue(n, f, (t << 16 & 0xFFFF0000) | (GameLogic.toSignedShort(v & 0xFFFF) & 0xFFFF));
        }
        // A kind in bits 24-29 of field 11 marks a running progress word, cleared at 100%. Its
        // low 12 bits must not be 0.
        int p = GameLogic2.getFieldValue(n, 11);
        if ((p >> 24 & 63) != 0) {
            p = TileRenderer.addToBitField(p, dt);
            if ((p >> 12 & 0xFFF) * 100 / (p & 0xFFF) == 100) {
                p = 0;
            }
            TileRenderer.setEntryValue(n, 11, p);
        }
        // Type 8 hands field 7 and its type, when field 13 runs out, to the first lower-ranked
        // type 8 unit among 0 to 2 that has no flags, state 0 to 2 and bits 20-24 clear, and is
        // then cleared. Without such a unit field 13 stays, and the hand-over is tried again.
        if (type == 8) {
            int c = GameLogic2.getFieldValue(n, 13);
            if (c > 0) {
                int rest = c - dt;
                if (rest <= 0) {
                    int rank = GameLogic2.getFieldValue(n, 0) >> 14 & 63;
                    for (int j = 0; j < 3; j++) {
                        int f0 = GameLogic2.getFieldValue(j, 0);
                        int s = f0 >> 6 & 255 & 31;
                        if (j != n && !GameLogic2.isNodeHidden(j) && (f0 >> 14 & 63) < rank && (f0 >> 25 & 31) == 8
                                && ((f0 >> 6 & 255) >> 5 & 3) == 0 && (s == 0 || s == 1 || s == 2)
                                && (f0 >> 20 & 31) == 0) {
                            TileRenderer.setEntryValue(j, 8, GameLogic2.getFieldValue(n, 7));
                            // 0xFE0FFFFF clears bits 20-24 before this unit's type goes there.
                            TileRenderer.setEntryValue(j, 0, f0 & 0xFE0FFFFF | (GameLogic2.getFieldValue(n, 0) >> 25 & 31) << 20);
                            // Keeps field 9's high half and clears its low half.
                            TileRenderer.setEntryValue(j, 9, GameLogic.toSignedShort(GameLogic2.getFieldValue(j, 9) >> 16) << 16 & 0xFFFF0000);
                            GameLogic.clearSlotRow(n);
                            GameScreen.updateEquipStats(j, 7);
                            return;
                        }
                    }
                    return;
                }
                TileRenderer.setEntryValue(n, 13, rest);
            }
            return;
        }
        if (type == 9 || type == 16) {
            int c = GameLogic2.getFieldValue(n, 13);
            if (c > 0) {
                int rest = c - dt;
                if (rest <= 0) {
                    rest = 0;
                }
                TileRenderer.setEntryValue(n, 13, rest);
            }
        }
    }

    // 单位进入状态 2 时开始其效果计时
    public static void startEffect(int i) {
        GameScreen.updateEquipStats(i, 0);
    }

    // 记录 slot 的时长（字段 8 低 16 位），剩余时间（高 16 位）保留
    public static void setStatValue(int slot, int v) {
        int k = slot * 11 + 8;
        GameState.slots[k] = (GameState.slots[k] & 0xFFFF0000) | (v & 0xFFFF);
    }

    // 记录计时结束：0 到 10 号取出队首，10 号先恢复就绪
    public static void resetSlot(int i) {
        if (i == 10) {
            // Field 2 becomes 1, or 2 while field 9 is 1.
            GameState.slots[i * 11 + 2] = 1;
            if (GameState.slots[i * 11 + 9] == 1) {
                GameState.slots[i * 11 + 2] = 2;
            }
        }
        if (i >= 0 && i <= 10) {
            TileRenderer.popQueue(i);
        }
    }

    // 15 条记录的字段 2 复位为 1（字段 9 为 1 时为 2）
    public static void resetSelection() {
        for (int i = 0; i < 15; i++) {
            int k = i * 11;
            GameState.slots[k + 2] = 1;
            if (GameState.slots[k + 9] == 1) {
                GameState.slots[k + 2] = 2;
            }
        }
    }

    // 清除等待中的移动目标
    public static void reset() {
        GameState.dragTarget = -1;
        GameState.dragStep = -1;
    }

    // 清空单位 0 到 2
    public static void resetItems() {
        for (int i = 0; i < 3; i++) {
            GameLogic.clearSlotRow(i);
        }
    }

    // 光标立即到达目标位置
    public static void resetEntities() {
        GameState.packedValue = GameState.packedTarget;
        GameState.packedTimer = 0;
    }

    // 关卡是否进行中
    public static void setLevelActive(boolean active) {
        GameState.levelActive = active;
    }

    // 选中条目；10000 以上为方向选单（万位为方向），不移动光标
    public static void selectEntry(int entry) {
        GameState.selectedEntry = entry;
        if (entry < 10000) {
            int p = getSlotPacked(entry);
            GameLogic2.pushPacked(GameLogic.toSignedShort(p >> 16), GameLogic.toSignedShort(p & 65535));
        }
    }

    // 选择界面确认第 id 项，value 为其保存值
    public static void setCurrent(int id, int value) {
        // Entry id of the selection screen is game type id + 2: its level list is screen 8 + id,
        // titled like the entry.
        GameState.restoreValue = value;
        GameState.gameType = id + 2;
        openScreen(8 + id);
    }

    // 软键节点与按键列表（个数 << 16 | 表偏移，同 containsValue）绑定，记在 keyBinding
    public static void bindKeys(int id, int keys, int mode) {
        Node node = GameState.nodes[GameLogic2.toNodeIndex(id)];
        node.keyBinding = new int[] {keys, mode};
    }

    // 上下滚动箭头，画在面板右缘
    public static void drawScrollArrows(boolean up, boolean down) {
        int x = GameState.viewX + GameState.viewWidth - 5;
        if (up) {
            TileRenderer.drawRotatedTile(0x30, x, InputHandler.oscillate(GameState.viewY + 8, 3, GameState.frameCount >> 7, 6), Graphics.BOTTOM | Graphics.RIGHT, 0x03);
        }
        if (down) {
            TileRenderer.drawRotatedTile(0x30, x, GameState.viewY + GameState.viewHeight - 8 - InputHandler.oscillate(0, 3, GameState.frameCount >> 7, 6), Graphics.TOP | Graphics.RIGHT, 0x01);
        }
    }

    // 在光标所在矩形外画框
    public static void drawCursor() {
        // While a radial menu is open the entry holds its cell plus a multiple of 10000.
        int k = GameState.selectedEntry % 10000 << 2;
        GameState.graphics.setColor(0xffffff);
        GameState.graphics.drawRect(GameState.slotRects[k], GameState.slotRects[k + 1], GameState.slotRects[k + 2], GameState.slotRects[k + 3]);
    }

    /**
     * The radial choice menu of GameLogic2.showChoiceMenu (menuType 1-20, 0 none) around choiceCenterX,
     * choiceCenterY: the centre box (sprite 84), an arrow (85) toward each choice that is set
     * (choiceValues 0 below, 1 left, 2 above, 3 right) and the choice's icon beyond it. The
     * centre shows sprite 86, or the item in hand and sprite 88 in the put-down menus (10-12, and
     * 13 with a badge in hand).
     */
    public static void drawChoiceMenu() {
        int type = GameState.menuType;
        if (type < 1 || type > 20) {
            return;
        }
        // Menus 7-9, 17 and 18 offer merges of two items, 19 and 20 the two items themselves;
        // their choices are item codes. The others (1-6, 10-16) show item codes and badges only.
        boolean merge = type >= 7 && type <= 9 || type == 17 || type == 18;
        boolean pair = type == 19 || type == 20;
        int x = GameState.choiceCenterX;
        int y = GameState.choiceCenterY;
        TileRenderer.drawRotatedTile(84, x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
        if (pair) {
            TileRenderer.drawRotatedTile(86, x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
        }
        int left = x - 9;
        int top = y - 9;
        int right = x + 9;
        int bottom = y + 9;
        if (GameState.choiceValues[0] != 0) {
            TileRenderer.drawRotatedTile(85, left, bottom - 2, Graphics.TOP | Graphics.LEFT, 3);
        }
        if (GameState.choiceValues[1] != 0) {
            TileRenderer.drawRotatedTile(85, left + 2, top, Graphics.TOP | Graphics.RIGHT, 0);
        }
        if (GameState.choiceValues[2] != 0) {
            TileRenderer.drawRotatedTile(85, left, top + 2, Graphics.BOTTOM | Graphics.LEFT, 1);
        }
        if (GameState.choiceValues[3] != 0) {
            TileRenderer.drawRotatedTile(85, right - 2, top, Graphics.TOP | Graphics.LEFT, 2);
        }
        if (type == 10 || type == 11 || type == 12 || type == 13 && GameState.heldItem >> 28 == 3) {
            GameLogic2.drawItemIcon(GameState.heldItem, x, y + 5);
            TileRenderer.drawRotatedTile(88, x + 7, y + 5, Graphics.HCENTER | Graphics.VCENTER, 0);
        } else if (!pair) {
            TileRenderer.drawRotatedTile(86, x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
        }
        for (int i = 0; i < 4; i++) {
            int value = GameState.choiceValues[i];
            if (value != 0) {
                int iconX = i == 1 ? left - 9 : i == 3 ? right + 9 : (left + right) >> 1;
                int iconY = i == 0 ? bottom + 9 + 5 : i == 2 ? top - 9 + 5 : ((top + bottom) >> 1) + 5;
                if (merge || pair) {
                    TileRenderer.drawItemSlots(value, iconX, iconY);
                    // Choice 2 (above) of a merge menu and choice 3 (right) of a pair menu get sprite 87.
                    if (i == (merge ? 2 : 3)) {
                        TileRenderer.drawRotatedTile(87, iconX + 4, iconY, Graphics.HCENTER | Graphics.VCENTER, 0);
                    }
                } else if (value >= 1000) {
                    InputHandler.drawCursor(iconX, iconY, value);
                }
            }
        }
    }

    // 矩形 14 到 16；levels[12] 大于 2 时换成另一种布局
    public static void layoutEntities() {
        int left = 88 - (GameUtils.min(155, 176) >> 1);
        if (GameState.levels[12] <= 2) {
            GameLogic2.setRect(15, left + 5 - 2, 47 + GameState.panelY - 5 + 6, 12, 10);
            GameLogic2.setRect(16, left + 5 + 7, 47 + GameState.panelY - 5 + 3, 12, 10);
            GameLogic2.setRect(14, left + 5, 47 + GameState.panelY - 5, 20, 13);
        } else {
            GameLogic2.setRect(15, left, 47 + GameState.panelY - 3, 13, 18);
            GameLogic2.setRect(16, left + 13, 47 + GameState.panelY - 3, 13, 18);
            GameLogic2.setRect(14, left, 47 + GameState.panelY - 3, 27, 18);
        }
    }

    // 文本界面确认键：向下翻 pages 页，不超过最后一行（scrollPos 带 10 位小数）
    public static void scrollPages(int pages) {
        if (GameState.lineCount > 0) {
            int room = (GameState.lineOffsets[GameState.lineCount - 1] << 10) - GameState.scrollPos;
            int step = (pages * GameState.visibleHeight) << 10;
            TileRenderer.scrollBy(step < room ? step : room);
        }
    }
}
