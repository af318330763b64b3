/*
 * Static helpers over the shared GameState fields, most of them built around a pool of 250 nodes.
 * Each node has a parent link and a child list, and nodes are recycled through a free-index stack.
 * Selection moves between nodes and is mirrored onto ancestors as node states. It can move by a
 * drag vector, first through EntityManager.lookupValue and then by a geometric search that wraps
 * around from the root. enterGame allocates the per-session arrays and calls initWorld, and
 * leaveGame releases them again, so the two must run in that order. showChoiceMenu fills
 * choiceValues, menuType and the choice centre, which hitTestButtons later reads to place a picked
 * value into a slot row and commit it.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class GameLogic2 {

    // 以大端序向输出缓冲区写入一个 4 字节整数
    public static void writeInt(int value) {
        // Big-endian: 0x01020304 is written as 01 02 03 04. bufferPos advances by 4 and needs 4 free
        // bytes.
        GameState.buffer[GameState.bufferPos++] = (byte) (value >> 24);
        // The cast to byte keeps only the low eight bits, so using >> on the first byte and >>> on
        // the others produces the same bytes.
        GameState.buffer[GameState.bufferPos++] = (byte) (value >>> 16);
        GameState.buffer[GameState.bufferPos++] = (byte) (value >>> 8);
        GameState.buffer[GameState.bufferPos++] = (byte) value;
    }

    // 按 spriteId 查 sprite 索引，返回其宽度
    // 参数 id: spriteId
    // 返回值: sprite 宽度（像素）
    public static int getItemWidth(int id) {
        // The index returned by GameScreen.findIndex(id, 0) is used directly on images, so it must
        // point at a loaded image or this line throws.
        int index = GameScreen.findIndex(id, 0);
        return GameState.images[index].getWidth();
    }

    // 重置所有游戏状态计数器和标记位
    // 参数: 无
    // 返回值: void
    public static void resetState() {
        GameState.frameCount = 0;
        GameState.lastInput = 0;
        GameState.frameDelta = 0;
        GameState.elapsedTime = 0;
        GameState.frameSkipped = false;
        // The millisecond clock is cast to int before startTime is subtracted, so only its low 32
        // bits take part; the result becomes the new base for elapsed time.
        GameState.elapsedBase = (int) System.currentTimeMillis() - GameState.startTime;
        // All four entries of counters are cleared, so counters needs at least four elements.
        for (int i = 0; i < 4; i++) {
            GameState.counters[i] = 0;
        }
        GameState.needsRepaint = true;
        GameState.idleTime = 0;
    }
    // 保存最近选项到持久化存储
    // 参数: 无
    // 返回值: void
    public static void saveRecentOptions() {
        // Record name "ropt" holds only recentOptions; saveProgress calls this before it writes
        // the per-level record.
        InputHandler.saveRecord("ropt", GameState.recentOptions);
    }
    // 停止工作线程并等待其完全暂停（忙等待）
    // 参数: 无
    // 返回值: void
    public static void waitForIdle() {
        // The handshake proceeds only when workerDone already reads true; otherwise nothing is
        // changed.
        if (!GameState.workerDone) return;
        // running and workerPaused are set before the wake call, so the woken thread sees both new
        // values as soon as it runs.
        GameState.running = false;
        GameState.workerPaused = true;
        GameState.gameThread.wake();
        // The do-while yields at least once and keeps yielding until workerDone reads true;
        // workerPaused is cleared only after that.
        do {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
        } while (!GameState.workerDone);
        GameState.workerPaused = false;
    }

    // 在 parent node 下查找第 n 个有效子节点，找不到返回 -1
    public static int findChildAt(int parentIdx, int rank) {
        // data holds the parent offset at parentIdx + 538. The child count is at parent + 2 +
        // 500 and children start at parent + 3 + 500.
        short parent = GameState.data[parentIdx + 538];
        int count = 0;
        // The upper bound is read again on every pass from the count at parent + 2 + 500, so slots
        // parent + 3 through parent + 2 + count are visited in order.
        for (int ci = 3; ci < GameState.data[(parent + 2) + 500] + 3; ci++) {
            short child;
            // Skipped: empty slots (-1) and children whose record at child * 4 + 2 + 545 equals 2.
            // rank counts from 0 among the rest. With children [-1, 7, 9] and none
            // skipped, rank 1 returns 9.
            if ((child = GameState.data[(parent + ci) + 500]) != -1 && GameState.data[(child << 2) + 2 + 545] != 2) {
                if (count == rank) {
                    return child;
                }
                count++;
            }
        }
        // Reached when fewer than rank + 1 eligible children exist, and also for any negative
        // rank, since count starts at 0 and only grows.
        return -1;
    }

    // 将逻辑 index 转换为节点数组索引（-1 表示无对应节点）
    // 参数: idx — 逻辑索引
    // 返回值: 节点数组索引或-1
    public static int toNodeIndex(int idx) {
        // -1 is passed through unchanged so callers can use it as "no node" without a lookup; any
        // other id is mapped by TileRenderer.getWrappedEntry.
        if (idx == -1) {
            return -1;
        } else {
            return TileRenderer.getWrappedEntry(idx);
        }
    }

    // 切换当前选中节点，处理先前选中和新选中的状态变化
    // 参数: id — 新选中的节点 ID（-1 取消选中）
    // 返回值: void
    public static void selectNode(int id) {
        // Deselect phase: the previous node and every ancestor up to the root are set to state 0,
        // skipping hidden ones; nodes hidden at this point keep their state.
        if (GameLogic.isActive(GameState.selectedNode) && GameState.selectedNode != -1) {
            int node = GameState.selectedNode;
            if (!GameUtils.isHidden(node)) {
                GameUtils.setState(node, 0);
            }
            // The walk ends when a parent link of -1 is reached, which initWorld gives only to the
            // root.
            int ancestor = GameState.nodes[toNodeIndex(node)].parent;
            while (ancestor != -1) {
                if (!GameUtils.isHidden(ancestor)) {
                    GameUtils.setState(ancestor, 0);
                }
                ancestor = GameState.nodes[toNodeIndex(ancestor)].parent;
            }
        }
        // Only nodes with flag 128 and no fixed state change state. selectedNode is still set to
        // id either way.
        if (id != -1 && (GameState.nodes[toNodeIndex(id)].flags & 128) != 0 && !GameUtils.isHidden(id)) {
            GameUtils.setState(id, 1);
            int ancestor = GameState.nodes[toNodeIndex(id)].parent;
            while (ancestor != -1) {
                // Ancestors are raised to state 1 only when they are currently at 0, so an
                // ancestor already in another state keeps it.
                if (getNodeState(ancestor) == 0) {
                    GameUtils.setState(ancestor, 1);
                }
                ancestor = GameState.nodes[toNodeIndex(ancestor)].parent;
            }
        }
        // selectedNode is stored even when the node was not eligible for state 1, and passing -1
        // leaves nothing selected.
        GameState.selectedNode = id;
        if (GameState.selectedNode != -1) {
            // constrainSprites runs for every non-negative selection, including the root chosen by
            // initWorld.
            GameLogic.constrainSprites(GameState.selectedNode);
        }
    }

    /**
     * 按拖拽方向把选中状态移动到相邻节点
     * 参数: x,y — 拖拽位移
     * 返回值: void
     */
    public static void dragSelection(int x, int y) {
        // Nothing to move from when no node is selected, so the drag is ignored.
        if (GameState.selectedNode == -1) {
            return;
        }
        int dist = x * x + y * y;
        int shift = 0;
        // Scale the squared length down by 4 per step until it is below 32768, so the square root
        // below stays under 182 and trial * trial cannot overflow; shift counts how many times the root
        // was halved. x * x + y * y must itself fit in an int.
        while (dist >= 32768) {
            dist >>= 2;
            shift++;
        }
        // 整数平方根
        int sqrt = 0;
        // Bitwise integer square root: each bit from 15 down to 0 is kept when the square of the
        // candidate still fits in dist. For dist 25: bits 15..3 all give squares of 64 or more and
        // are dropped, bit 2 gives 4 (16, kept), bit 1 gives 6 (36, dropped), bit 0 gives 5 (25,
        // kept), so sqrt is 5.
        for (int step = 15; step >= 0; step--) {
            int trial = sqrt | 1 << step;
            if (trial * trial <= dist) {
                sqrt |= trial;
            }
        }
        // length is the truncated drag length. For x = 3, y = 4: dist 25, sqrt 5, length 5, unitDx = 768 /
        // 5 = 153, unitDy = 1024 / 5 = 204. That is a unit vector with 8 fractional bits. A zero
        // drag (x and y both 0) makes length 0 and the division throws.
        int length = sqrt << shift;
        int unitDx = (x << 8) / length;
        int unitDy = (y << 8) / length;
        Node startNode = GameState.nodes[toNodeIndex(GameState.selectedNode)];
        // The unit vector is published in touchPos before any lookup, so callees of this method
        // can read the current drag direction from there.
        GameState.touchPos[0] = unitDx;
        GameState.touchPos[1] = unitDy;
        GameScreen.addFlags(startNode.typeId, 2097152);
        int picked;
        if (GameState.selectedNode == -1) {
            picked = -1;
        } else {
            int[] args = new int[2];
            args[0] = unitDx;
            args[1] = unitDy;
            // lookupValue is asked with key 2 and the unit vector. Integer.MIN_VALUE means it gave
            // no answer, and the geometric search below then runs.
            picked = EntityManager.lookupValue(GameState.selectedNode, 2, args);
        }
        // Any other answer is final: a different node is selected, the same node leaves things as
        // they are, and -1 passes through to selectNode and clears the selection.
        if (picked != Integer.MIN_VALUE) {
            if (picked != GameState.selectedNode) {
                selectNode(picked);
            }
            return;
        }
        int hitNode = GameState.selectedNode;
        Node cur = GameState.nodes[toNodeIndex(hitNode)];
        // The search starts from the centre of the selected node, expressed in that node's local
        // coordinates.
        int sx = cur.width >> 1;
        int sy = cur.height >> 1;
        int walker = hitNode;
        int hit = -1;
        if (GameState.scrollMode == 0) {
            // In scroll mode 0 the search climbs the tree: after each failed level, the node's x
            // and y are added so the point is expressed in its parent's space, stopping at the
            // first hit or after the root.
            while (hit == -1 && walker != -1) {
                hit = GameScreen.selectTarget(walker, sx, sy, unitDx, unitDy, 128, GameState.scrollMode);
                sx += GameState.nodes[toNodeIndex(walker)].x;
                sy += GameState.nodes[toNodeIndex(walker)].y;
                walker = GameState.nodes[toNodeIndex(walker)].parent;
            }
        } else {
            // Other scroll modes search only inside the selected node, with no climbing.
            hit = GameScreen.selectTarget(hitNode, sx, sy, unitDx, unitDy, 128, GameState.scrollMode);
        }
        // No neighbour in the drag direction: the search restarts from the root at a point on the
        // opposite side, so selection wraps around.
        if (hit == -1) {
            Node root = GameState.nodes[toNodeIndex(0)];
            int ex = -unitDx;
            int ey = -unitDy;
            int fx = sx;
            int fy = sy;
            // In mode 0 the start point is moved to the root edge facing away from the drag, then
            // placed on the drag line through (sx, sy). For a pure rightward drag (unitDx 256,
            // unitDy 0): fx becomes root.x, the unitDy step is skipped, and fy = sy * 256 / 256 =
            // sy, giving the left edge at the same height.
            if (GameState.scrollMode == 0) {
                if (ex < 0) {
                    fx = root.x;
                }
                if (ex > 0) {
                    fx = root.x + root.width;
                }
                if (ey < 0) {
                    fy = root.y;
                }
                if (ey > 0) {
                    fy = root.y + root.height;
                }
                if (unitDy != 0) {
                    fx = (unitDx * (fy - sy) + sx * unitDy) / unitDy;
                }
                if (unitDx != 0) {
                    fy = (unitDy * (fx - sx) + sy * unitDx) / unitDx;
                }
            } else {
                // Other modes use a far point at plus or minus 25600000 on the side opposite the
                // drag. A downward drag (unitDy > 0) starts from fy = -25600000, above every node.
                if (unitDy < 0) {
                    fy = 25600000;
                }
                if (unitDy > 0) {
                    fy = -25600000;
                }
                if (unitDx < 0) {
                    fx = 25600000;
                }
                if (unitDx > 0) {
                    fx = -25600000;
                }
            }
            // The wrapped search always runs from node 0 with the same direction and the same 128
            // argument as the local search.
            hit = GameScreen.selectTarget(0, fx, fy, unitDx, unitDy, 128, GameState.scrollMode);
        }
        // When even the wrapped search finds nothing, the current selection is left unchanged.
        if (hit != -1) {
            selectNode(hit);
        }
    }

    // 移除一个节点，递归移除其所有子节点，
    // 必要时重新选中祖先节点，从父节点的子列表中删除并释放节点记录。
    // 参数: id — 要移除的节点 ID；keepInParent — 为 true 时不从父节点子列表中删除
    // 返回值: void
    public static void removeNode(int id, boolean keepInParent) {
        // The node is flagged with 131072 before any of its children are removed.
        GameScreen.addFlags(id, 131072);
        Node node = GameState.nodes[toNodeIndex(id)];
        // Children are removed with keepInParent = true, so they do not compact this node's children array
        // while this loop is still indexing it.
        for (int c = 0; c < node.childCount; c++) {
            removeNode(node.children[c], true);
        }
        // Children are removed first, so a selected descendant has already moved the selection,
        // possibly onto id itself, which this check then moves further up.
        if (GameState.selectedNode == id) {
            int ancestor = GameState.selectedNode;
            // The walk climbs from the removed node to its nearest ancestor with flag 128, or
            // stops at the root 0; if the root itself is being removed, selection is simply set to
            // 0 again.
            if (ancestor != 0) {
                while ((ancestor = GameState.nodes[toNodeIndex(ancestor)].parent) != 0) {
                    if ((GameState.nodes[toNodeIndex(ancestor)].flags & 128) != 0) {
                        break;
                    }
                }
            }
            selectNode(ancestor);
        }
        // Only the top-level removal edits the parent's list. Entries after id shift left one
        // place, so sibling order is kept.
        if (node.parent != -1 && !keepInParent) {
            Node parentNode = GameState.nodes[toNodeIndex(node.parent)];
            for (int c = 0; c < parentNode.childCount; c++) {
                if (parentNode.children[c] == id) {
                    for (int k = c; k < parentNode.childCount - 1; k++) {
                        parentNode.children[k] = parentNode.children[k + 1];
                    }
                    parentNode.childCount--;
                    break;
                }
            }
        }
        // The node's pool index is pushed back onto the free stack used by initWorld; freeCount
        // grows by one for each removed node, children included.
        GameState.freeIds[GameState.freeCount] = toNodeIndex(id);
        GameState.freeCount++;
        GameScreen.setSlotValue(id, -1);
        GameScreen.clearUnit(node);
        // liveCount drops once per removed node through the recursion, so removing a node with two
        // leaf children lowers it by three.
        GameState.liveCount--;
    }

    // 设置节点的优先级，若优先级提升则触发重新排序
    // 参数: 节点 ID, 新优先级
    // 返回值: void
    public static void setNodePriority(int id, int priority) {
        Node node = GameState.nodes[toNodeIndex(id)];
        // The comparison uses the old priority before it is overwritten, so only an increase
        // triggers reorderNode; an equal or lower value is stored without reordering.
        boolean needSort = priority > node.priority;
        node.priority = priority;
        if (needSort) {
            InputHandler.reorderNode(id);
        }
    }

    // 获取节点的状态（逻辑索引版本）
    // 参数: 逻辑索引
    // 返回值: 状态值，-1 表示无效
    public static int getNodeState(int idx) {
        // -1 as an id gives -1, matching toNodeIndex; any other id reads that node's state field.
        if (idx == -1) {
            return -1;
        } else {
            return GameState.nodes[toNodeIndex(idx)].state;
        }
    }

    // 沿父链累加节点的 X 偏移，返回总值
    // 参数: id — 起始节点, base — 起始值
    // 返回值: 累加后的值
    public static int getAbsoluteX(int id, int base) {
        // Each step adds the node's own x plus, for every node except the root, a value from
        // resolveValue based on the parent's interpolated x. For a node with x 5 whose parent is
        // the root at x 0, the result is base + 5 + extra + 0.
        while (id != -1) {
            Node node = GameState.nodes[toNodeIndex(id)];
            int extra = 0;
            if (node.parent != -1) {
                extra = GameScreen.resolveValue(node.typeId, GameUtils.interpolateX(node.parent));
            }
            id = node.parent;
            base = base + node.x + extra;
        }
        return base;
    }

    // 初始化节点树（清空节点池、空闲表、根节点）
    // 参数: 无
    // 返回值: void
    public static void initWorld() {
        // All 250 pool entries are cleared, so the pool must hold at least 250 nodes.
        for (int i = 0; i < 250; i++) {
            GameScreen.clearUnit(GameState.nodes[i]);
        }
        GameState.freeCount = 0;
        // Indices are pushed from 249 down to 0, leaving freeIds[0] = 249 and freeIds[249] = 0,
        // with freeCount ending at 250.
        for (int i = 249; i >= 0; i--) {
            GameState.freeIds[GameState.freeCount] = i;
            GameState.freeCount++;
        }
        GameState.activeCount = 0;
        GameState.liveCount = 0;
        for (int i = 0; i < 250; i++) {
            // Every mapping entry is reset to -1 before any node is allocated.
            GameState.mapping[i] = -1;
        }
        GameState.slotCount = 0;
        // The root is allocated with id 0 and parent -1, which is the parent value the ancestor
        // loops in this class stop at.
        Node root = EntityManager.allocNode(0, -1);
        root.typeId = 0;
        root.y = 0;
        root.x = 0;
        root.width = 176;
        root.height = 220;
        GameLogic.applyFlags(0, 1 << 10, true);
        EntityManager.setText(0, "ROOT");
        // initFlag is 1 only for the duration of updateHandlers(-1) and is reset right after.
        GameState.initFlag = 1;
        InputHandler.updateHandlers(-1);
        GameState.initFlag = 0;
        // selectedNode is set to -1 first so that selectNode(0) skips its deselect phase and only
        // selects the root.
        GameState.selectedNode = -1;
        selectNode(0);
        // scrollMode is written to 0 after setScrollMode(1), so the field ends at 0 whatever that
        // call stored in it.
        InputHandler.setScrollMode(1);
        GameState.lastState = 0;
        GameState.cursorTarget = -1;
        GameState.scrollMode = 0;
    }

    // 把节点的 X、Y 限制在合法范围内并写入
    // 参数: 节点 ID, 目标 X 和 Y（Integer.MIN_VALUE 表示不修改）
    // 返回值: void
    public static void setNodeLimits(int id, int x, int y) {
        Node node = GameState.nodes[toNodeIndex(id)];
        if (x != Integer.MIN_VALUE) {
            // x is clamped to the range physics[9] to physics[8]; the upper bound is applied
            // second, so it wins if the two overlap. For x 300 and range 0..200, physics[28] gets
            // 200 << 8 = 51200, a value with 8 fractional bits.
            if (x < node.physics[9]) {
                x = node.physics[9];
            }
            if (x > node.physics[8]) {
                x = node.physics[8];
            }
            node.physics[28] = x << 8;
        }
        // y follows the same scheme, with bounds physics[11] and physics[10] and the result stored
        // in physics[29]; Integer.MIN_VALUE on either axis leaves that axis untouched.
        if (y != Integer.MIN_VALUE) {
            if (y < node.physics[11]) {
                y = node.physics[11];
            }
            if (y > node.physics[10]) {
                y = node.physics[10];
            }
            node.physics[29] = y << 8;
        }
    }

    // 设置触摸坐标分量
    // 参数: index 分量索引，value 值
    // 返回值: void
    public static void setTouchCoord(int index, int value) {
        GameState.touchPos[index] = value;
    }

    /**
     * 生成下一个随机数，使用 Random 类
     * 参数: 无
     * 返回值: 0 到 Integer.MAX_VALUE 之间的随机非负整数
     */
    public static int nextRandom() {
        // The generator is created on first use and then kept in GameState for every later call.
        if (GameState.random == null) {
            GameState.random = new Random();
        }
        // Masking with 0x7FFFFFFF clears the sign bit, so results lie in 0..Integer.MAX_VALUE;
        // Integer.MIN_VALUE from nextInt maps to 0.
        return GameState.random.nextInt() & 0x7FFFFFFF;
    }

    // 保存当前裁剪区（clipX、clipY、clipW、clipH）到 saved 字段，供 restoreClip 恢复
    // 参数: 无
    // 返回值: void
    public static void saveClip() {
        GameState.savedClipX = GameState.clipX;
        GameState.savedClipY = GameState.clipY;
        GameState.savedClipW = GameState.clipW;
        GameState.savedClipH = GameState.clipH;
    }

    // 分 32 段绘制从 from 到 to 的垂直渐变
    // 参数: from — 起始颜色(RGB), to — 结束颜色(RGB)
    // 返回值: void
    public static void drawGradient(int from, int to) {
        // Each colour is split into 8-bit red, green and blue channels so they can be interpolated
        // separately.
        int fr = from >> 16 & 255;
        int fg = from >> 8 & 255;
        int fb = from & 255;
        int tr = to >> 16 & 255;
        int tg = to >> 8 & 255;
        int tb = to & 255;
        for (int y = 0; y < 32; y++) {
            // 200 / 32 is 6 in integer division, so the 32 bands start at y 0, 6, 12 and so on up
            // to 186.
            int y0 = y * (200 / 32);
            // Each channel moves linearly with integer division, and alpha is forced to 255. From
            // 0 to 255 at band 16 the channel is 0 + 255 * 16 / 32 = 127. The last band, 31, stops
            // short of the target colour: 255 * 31 / 32 = 247.
            int c = 255 << 24 | (fr + (tr - fr) * y / 32 & 255) << 16 | (fg + (tg - fg) * y / 32 & 255) << 8 | fb + (tb - fb) * y / 32 & 255;
            GameState.graphics.setColor(c);
            GameState.graphics.fillRect(0, y0, 176, y0 + (200 / 32));
        }
    }

    // 重置所有 5 个槽位（调用 clearSlot）
    // 参数: 无
    // 返回值: void
    public static void resetSlots() {
        // Slots 0..4 are cleared, matching the 5 texts and 20 values enterGame allocates.
        for (int i = 0; i < 5; i++) {
            clearSlot(i);
        }
    }

    // 清空指定槽位的 4 个值和标签
    // 参数: k — 槽位索引
    // 返回值: void
    public static void clearSlot(int k) {
        for (int i = 0; i < 4; i++) {
            // Four values per slot at k << 2. Five slots fill the 20-int popupSlots.
            GameState.popupSlots[(k << 2) + i] = 0;
        }
        // The label becomes an empty string rather than null, so text lookups on a cleared slot
        // still get a String.
        GameState.popupTexts[k] = "";
    }

    // 设置打包值（高 16 位与低 16 位）
    // 参数: high — 高 16 位, low — 低 16 位
    // 返回值: void
    public static void setPackedValue(int high, int low) {
        // high fills the top 16 bits and low is masked to 16 bits, so a negative low cannot spill
        // into high. For high 2 and low 5 the result is 0x00020005 = 131077.
        setPacked(high << 16 & -65536 | low & 65535);
    }

    // 设置打包整数值，重置过渡状态
    // 参数: v — 打包的整型值
    // 返回值: void
    public static void setPacked(int v) {
        // Value and target are made equal and the timer is set to 0, so no transition is pending
        // after this call.
        GameState.packedValue = v;
        GameState.packedTarget = v;
        GameState.packedTimer = 0;
    }

    // 推送新的打包值作为过渡目标（启动过渡定时器）
    // 参数: high — 高 16 位, low — 低 16 位
    // 返回值: void
    public static void pushPacked(int high, int low) {
        // With no earlier target (0), or with a new value of zero, the value is set directly with
        // no transition.
        if (GameState.packedTarget == 0 || high == 0 && low == 0) {
            setPackedValue(high, low);
            return;
        }
        // The old target becomes the start value, so the transition always begins from the last
        // requested value. The timer is then set to 150.
        GameState.packedValue = GameState.packedTarget;
        GameState.packedTarget = high << 16 & -65536 | low & 65535;
        GameState.packedTimer = 150;
    }

    // 设置指定槽位的矩形区域（x,y,w,h）
    // 参数: idx — 槽位索引, x,y,w,h — 矩形参数
    // 返回值: void
    public static void setRect(int idx, int x, int y, int w, int h) {
        // Four shorts per slot starting at idx * 4; the 100-short slotRects that enterGame
        // allocates holds slots 0..24. Each value is cast to short, so anything outside
        // -32768..32767 wraps.
        int k = idx << 2;
        GameState.slotRects[k] = (short) x;
        GameState.slotRects[k + 1] = (short) y;
        GameState.slotRects[k + 2] = (short) w;
        GameState.slotRects[k + 3] = (short) h;
    }

    // 获取指定槽位矩形的中心 X 坐标
    // 参数: idx — 槽位索引
    // 返回值: 中心 X（x + w/2）
    public static short getRectCenterX(int idx) {
        int k = idx << 2;
        // The width is halved with a shift. For x 10 and w 18 the centre is 10 + 9 = 19.
        return (short) (GameState.slotRects[k] + (GameState.slotRects[k + 2] >> 1));
    }

    // 获取指定单位的第 j 个字段值
    // 参数: i — 单位索引, j — 字段位置
    // 返回值: 字段值（units * 15 + j）
    public static int getFieldValue(int i, int j) {
        // 15 ints per unit; the 60-int entries holds units 0..3.
        return GameState.entries[i * 15 + j];
    }

    // 检查单位首字段是否为 -500（隐藏标记）
    // 参数: i — 单位索引
    // 返回值: true 表示隐藏
    public static boolean isNodeHidden(int i) {
        // The sentinel -500 in a unit's first field marks it as hidden; the loops in this class
        // over units 0..2 and unit 3 check it before reading other fields.
        if (GameState.entries[i * 15] == -500) {
            return true;
        } else {
            return false;
        }
    }

    // 根据模式释放资源（清空缓存数组等）
    // 参数: mode — 模式编号
    // 返回值: void
    public static void releaseResources(int mode) {
        // Only mode 2 releases anything; for any other mode this does nothing. leaveGame passes
        // startLevel, which enterGame sets to 0.
        switch (mode) {
            case 2 -> {
                GameScreen.resetAll();
                GameState.tileA = null;
                GameState.tileB = null;
                GameState.tileD = null;
                GameState.tileC = null;
                GameState.tileE = null;
                GameState.tileF = null;
                GameState.slots = null;
                GameState.cacheBuf = null;
            }
        }
    }

    // 根据界面模式执行进入逻辑
    // 参数: screen — 模式编号
    // 返回值: void
    public static void onScreenChange(int screen) {
        switch (screen) {
            case 2 -> {
                // Screen 2 restores levelSelect from levelBase before the screen opens, so it
                // reopens on the level that was last set as base.
                GameState.levelSelect = GameState.levelBase;
                EntityManager.openScreen(2);
            }
            case 15 -> {
                EntityManager.openScreen(15);
            }
        }

    }

    // 按 ID 查找槽位（遍历 15 个槽位）
    // 参数: id — 目标 ID
    // 返回值: 槽位索引或-1
    public static int findSlotById(int id) {
        for (int i = 0; i < 15; i++) {
            // 11 ints per row, 15 rows. The first match wins. Needs slots allocated, which
            // releaseResources(2) undoes.
            if (GameState.slots[i * 11 + 1] == id) {
                return i;
            }
        }
        return -1;
    }

    // 将游戏进度写入持久化存储
    // 参数: 无
    // 返回值: void
    public static void saveProgress() {
        // recentOptions is saved first, then saveData under the record name of the current level.
        saveRecentOptions();
        InputHandler.saveRecord(saveRecordName(), GameState.saveData);
    }

    // 存档记录名（按 levelId 区分）
    public static String saveRecordName() {
        // levelId is appended in decimal, so each level has its own record.
        return "CM4MainStreet_" + GameState.levelId;
    }

    // 累加指定数值（上限 99999）
    // 参数: offset — 索引, value — 增加量
    // 返回值: void
    public static void addScore(int offset, int value) {
        // Only the upper bound is applied: 99990 + 20 stores 99999, while a negative value lowers
        // the total without any floor.
        int v = TileRenderer.readInt(offset);
        v += value;
        if (v > 99999) {
            v = 99999;
        }
        GameLogic.storeInt(offset, v);
    }

    // 根据 ID 的类型位画出对应的图标
    // 参数: id — 带类型的 ID, x/y — 位置
    // 返回值: void
    public static void drawItemIcon(int id, int x, int y) {
        // isItem is tested first, so an id it accepts is drawn as item slots even when its top
        // bits would match a later case. The >> 28 test is signed, so ids with the top bit set
        // never equal 3. Ids matching no case draw nothing.
        if (EntityManager.isItem(id)) {
            TileRenderer.drawItemSlots(id, x, y);
        } else if ((id >> 28) == 3) {
            TileRenderer.drawIcon(id, x, y);
        } else if ((id >> 28 & (1 << 4) - 1) == 4) {
            GameScreen.drawIcons(id, x, y);
        }
    }

    // 从 tableData 中查找数据表值
    // 参数: level — 等级, k — 数据表索引
    // 返回值: 对应数值
    public static int lookupTable(int level, int k) {
        // tableData[0] is the highest level and tableData[1] the row width, with rows starting at
        // index 2, and level counts from 1. A level above the highest falls back to 1. For width
        // 8, level 3 and column 6, the index is 2 + 8 * 2 + 6 = 24.
        if (level > GameState.tableData[0]) {
            level = 1;
        }
        return GameState.tableData[2 + GameState.tableData[1] * (level - 1) + k];
    }

    // 从 230 开始累加等级表中前 n-1 个等级的价格
    // 参数: n — 等级数
    // 返回值: 累积价格
    public static int sumPrices(int n) {
        // n of 1 or less returns 230 unchanged. For n = 3 the total is 230 + levelCosts[0] +
        // levelCosts[1].
        int total = 230;
        for (int i = 1; i < n; i++) {
            total += GameState.levelCosts[i - 1];
        }
        return total;
    }

    // 从 levelData 中查找等级数据值
    // 参数: level — 等级索引, index — 数据槽位
    // 返回值: 对应值，0 时返回 1
    public static int getLevelValue(int level, int index) {
        // Rows are 8 bytes wide and level counts from 1. Both level 0 and a stored zero give 1, so
        // the result is never 0. Bytes are signed, so a negative stored value is returned as
        // negative.
        if (level == 0) {
            return 1;
        }
        byte val = GameState.levelData[8 * (level - 1) + index];
        if (val == 0) {
            val = 1;
        }
        return val;
    }

    // 从 statTable 读取类型的基础属性
    // 参数: type — 类型（从 1 开始，0 表示无）, k — 列
    // 返回值: 属性值
    public static int getBaseStat(int type, int k) {
        // Same rows as TileRenderer.sumStats: 8 wide, type 1-based, type 0 gives 0.
        if (type == 0) {
            return 0;
        }
        return GameState.statTable[8 * (type - 1) + k];
    }

    // 使切换后的设置生效（开关 0 控制资源 8）
    // 参数: 无
    // 返回值: void
    public static void applySettings() {
        // Any nonzero value in toggles[0] enables flag 0; zero disables it.
        TileRenderer.setFlagEnabled(0, GameState.toggles[0] != 0);
    }

    // 判断单位类型是否为 0/2/4
    // 参数: i — 单位索引
    // 返回值: true 表示是
    public static boolean isBlockedType(int i) {
        // Shifting by 6, masking with 0xff and then with 0x1f keeps bits 6..10 of field 0, and
        // types 0, 2 and 4 count as blocked. A field 0 of 2 << 6 = 128 gives type 2, so the result
        // is true.
        return ((getFieldValue(i, 0) >> 6 & 0xff) & 0x1f) == 0
                || ((getFieldValue(i, 0) >> 6 & 0xff) & 0x1f) == 2
                || ((getFieldValue(i, 0) >> 6 & 0xff) & 0x1f) == 4;
    }
    // 根据对齐标志调整偏移后创建 16x16 的文本实体
    // 参数: parent — 父 ID, x,y — 位置, anchor — 对齐标志
    // 返回值: 创建的实体 ID
    public static int addIconItem(int parent, int level, int x, int y, int anchor, boolean center) {
        // The masks pick the vertical and horizontal anchor bits. BOTTOM and RIGHT shift by the full
        // 16, VCENTER and HCENTER by half (8).
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER)) == Graphics.BOTTOM) {
            y -= 16;
        }
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == Graphics.RIGHT) {
            x -= 16;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER)) == Graphics.VCENTER) {
            y -= 8;
        }
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == Graphics.HCENTER) {
            x -= 8;
        }
        // The item is a 16x16 text item with empty text at the adjusted position; level and center
        // do not take part.
        int item = GameLogic.createTextItem(parent, 0, "", x, y, 16, 16);
        // Bit 128 is cleared on the new item before it is returned.
        TileRenderer.clearFlagBits(item, 128);
        return item;
    }
    // 清除指定侧（左/右）的菜单项和对话框文本
    // 参数: left — true 表示左侧, false 右侧
    // 返回值: void
    public static void clearSlotPair(boolean left) {
        // The left pair uses menuIds 0..5 and the right pair uses 6..11.
        int base = left ? 0 : 1;
        base *= 6;
        int type = GameState.menuIds[base];
        // Types 2 and 3 keep an entity id at base + 5, which is destroyed before the whole group
        // of six is reset to -1.
        if (type == 2 || type == 3) {
            GameLogic.destroyIfActive(GameState.menuIds[base + 5]);
            GameState.menuIds[base + 5] = -1;
        }
        for (int i = 0; i < 6; i++) {
            GameState.menuIds[base + i] = -1;
        }
        if (left) {
            GameState.dialogText1 = "";
        } else {
            GameState.dialogText2 = "";
        }
    }

    // 清除当前所有选择状态，释放根节点下的其余子节点
    // 参数: 无
    // 返回值: void
    public static void clearSelection() {
        if (GameLogic.isActive(GameState.pendingId)) {
            // The pending node is removed from the tree with keepInParent false, so it is already
            // gone from the root's child list when that list is scanned below.
            GameLogic2.removeNode(GameState.pendingId, false);
        }
        if (GameState.menuObject != -1 && GameLogic.isActive(GameState.menuObject)) {
            EntityManager.setVisible(GameState.menuObject, true);
        }
        if (GameState.dragNode != -1) {
            EntityManager.setVisible(GameState.dragNode, true);
        }
        int idx = 0;
        // The first child is read before the loop so an empty root yields -1. Each pass makes the
        // current child visible unless it is the menu object, the drag node or the pending node.
        // The next index is taken modulo childCount, so the read after the last child wraps to
        // index 0 instead of running past the array.
        int child = (GameState.nodes[toNodeIndex(0)].childCount > 0) ? GameState.nodes[toNodeIndex(0)].children[idx] : -1;
        while (idx < GameState.nodes[toNodeIndex(0)].childCount) {
            if (child != GameState.menuObject && child != GameState.dragNode && child != GameState.pendingId) {
                EntityManager.setVisible(child, true);
            }
            child = GameState.nodes[toNodeIndex(0)].children[++idx % GameState.nodes[toNodeIndex(0)].childCount];
        }
        // The pending id and the refresh flag are reset only after the visibility pass, which
        // compares against pendingId.
        GameState.pendingId = -1;
        GameState.needsRefresh = false;
        TileRenderer.resetDisplay();

        // With the panel in use and not busy, the menu is rebuilt for the current selection's
        // entry from selectionMap, or for 0 when nothing is selected, and scroll mode is set to 1.
        if (GameState.usePanel && !GameState.busy) {
            GameUtils.buildMenu(GameState.hasSelection && GameState.selIndex >= 0 ? GameState.selectionMap[GameState.selIndex] : 0);
            GameState.scrollMode = 1;
        }
    }

    // 重置 HUD 显示状态
    // 参数: 无
    // 返回值: void
    public static void resetHud() {
        // Clears the started flag and lastCount and sets the cursor to 0 with true, returning the
        // display to its initial state.
        GameState.started = false;
        GameState.lastCount = 0;
        GameScreen.setCursor(0, true);
    }

    // 绘制指定界面的背景、对话框与滚动提示
    // 参数: screen — 界面编号
    // 返回值: void
    public static void handleScreen(int screen) {
        // dirtyScreen is set on every call, whichever screen is drawn.
        GameState.dirtyScreen = true;
        switch (screen) {
            // Screens 0 and 6 draw the gradient plus an optional hint. The hint is measured first
            // and drawn at hintBaseY - h, so its bottom edge sits on hintBaseY. fontFlag is 4 only
            // while the hint is drawn.
            case 0, 6 -> {
                drawGradient(40703, 0xffffff);
                if (GameState.showHint) {
                    GameState.fontFlag = 4;
                    int h = GameScreen.measureText(1025, GameState.strings[21], 154, 0);
                    GameUtils.drawWrapped(1025, GameState.strings[21], 11, GameState.hintBaseY - h, 154, 0, true);
                    GameState.fontFlag = 0;
                }
                if (GameState.menuObject != -1) {
                    // The up arrow shows once the menu content is scrolled above -1. The down
                    // arrow shows while the content span exceeds the visible height plus the
                    // scroll amount plus 3. For span 200, height 100 and y -50: 200 > 100 + 50 +
                    // 3, so down is shown.
                    EntityManager.measureChildren(GameState.menuObject);
                    int span = GameState.childMaxY - GameState.childMinY;
                    int h = EntityManager.getHeight(GameState.menuObject);
                    boolean canUp = false;
                    boolean canDown = false;
                    if (GameUtils.interpolateY(GameState.menuObject) < -1) {
                        canUp = true;
                    }
                    if (span > h - GameUtils.interpolateY(GameState.menuObject) + 3) {
                        canDown = true;
                    }
                    EntityManager.drawScrollArrows(canUp, canDown);
                }
            }
            default -> {
                drawGradient(40703, 0xffffff);
                int h = GameScreen.getHeightById(1024);
                int oy = h + 13; // vertical offset for dialog
                int yoff = 0;
                // The dialog follows the menu's scroll offset only for menu types other than 1 and
                // 4, and only when the menu object is active.
                if (InputHandler.getMenuType(screen) != 1 && InputHandler.getMenuType(screen) != 4 && GameState.menuObject != -1 && GameLogic.isActive(GameState.menuObject)) {
                    yoff = GameUtils.interpolateY(GameState.menuObject);
                }
                if (GameState.menuWidth > 0 && GameState.menuHeight > 0) {
                    int cutW = 0;
                    int cutH = 0;
                    if (GameState.barRatio != 0) {
                        // barRatio packs a numerator in bits 12..23 and a denominator in bits
                        // 0..11; cutW is the part of the bar left over after scaling by that ratio
                        // in 16.16 fixed point. For ratio 1/2 and menuWidth 100: (1 << 16) / 2 =
                        // 32768, times 100 >> 16 = 50, so cutW = 50. The low 12 bits must be
                        // nonzero whenever barRatio is nonzero.
                        cutW = GameState.menuWidth - (((GameState.barRatio >> 12 & 4095) << 16) / (GameState.barRatio & 4095) * GameState.menuWidth >> 16);
                        cutH = cutW * GameState.menuHeight / GameState.menuWidth;
                    }
                    // Widen to at least 132, moving menuX left by half the difference so the centre
                    // stays put. This writes back to GameState, so later calls find menuWidth
                    // already at 132 and do not shift again. cutW was computed from the width
                    // before widening.
                    if (GameState.menuWidth < 132) {
                        int deltaW = 132 - GameState.menuWidth;
                        GameState.menuX -= deltaW / 2;
                        GameState.menuWidth += deltaW;
                    }
                    // The box is shrunk by the cut and stays centred, with half the cut on each
                    // side. It is also extended upward by oy, which is the title height plus 13.
                    int boxX = GameState.menuX + (cutW >> 1);
                    int boxY = GameState.menuY + (cutH >> 1) + yoff - oy;
                    int boxW = GameState.menuWidth - cutW;
                    int boxH = GameState.menuHeight - cutH + oy;
                    // Three styles: a frame 5 px outside rectX/rectY/rectW/rectH when the
                    // selection uses a frame, a panel frame around the box when usePanel is set,
                    // and otherwise a white box with a border 1 px inside.
                    if (EntityManager.usesFrame(GameState.hasSelection && GameState.selIndex >= 0 ? GameState.selectionMap[GameState.selIndex] : 0)) {
                        GameUtils.drawFrame(GameState.rectX - 5, GameState.rectY - 5, GameState.rectW + 10, GameState.rectH + 10 + 1, 13, 14, 15);
                    } else if (GameState.usePanel) {
                        GameUtils.drawFrame(boxX, boxY, boxW, boxH, 13, 14, 15);
                    } else {
                        GameState.graphics.setColor(0xffffff);
                        GameState.graphics.fillRect(boxX, boxY, boxW, boxH);
                        GameState.graphics.setColor(11271678);
                        GameState.graphics.drawRect(boxX + 1, boxY + 1, boxW - 2, boxH - 2);
                    }
                    // The title is drawn only when no frame is used, horizontally centred at 88
                    // with a width of menuWidth.
                    if (!EntityManager.usesFrame(GameState.hasSelection && GameState.selIndex >= 0 ? GameState.selectionMap[GameState.selIndex] : 0)) {
                        GameState.fontFlag = 4;
                        GameState.graphics.setColor(4269580);
                        GameState.textColor = 0xffffff;
                        GameUtils.drawWrappedCentered(1025, GameState.strings[GameState.cellData], 88 - (GameState.menuWidth >> 1), GameState.menuY + yoff - GameScreen.getHeightById(1024), GameState.menuWidth, 0, true, true);
                    }
                    // Everything after this point runs only for menu types 1 and 4; other types
                    // stop here.
                    if (InputHandler.getMenuType(screen) != 1 && InputHandler.getMenuType(screen) != 4) {
                        break;
                    }
                    GameState.graphics.setColor(4269580);
                    GameState.textColor = 14743935;
                    // listOffset carries 10 fractional bits, so it is shifted down to whole pixels
                    // for drawing. The down arrow compares it, still unshifted, with the end of
                    // the previous page shifted into the same scale.
                    GameLogic.drawScrollList(GameState.listId, GameState.listX, GameState.listY, GameState.listOffset >> 10);
                    EntityManager.drawScrollArrows(GameState.listOffset > 0, GameState.pageIndex > 0 && GameState.listOffset < GameState.pageEnds[GameState.pageIndex - 1] << 10);
                }
                break;
            }
        }
        // The input layer renders after the background and dialog, so it is drawn over them.
        InputHandler.render();
        if (screen == 4) {
            EntityManager.measureChildren(GameState.menuObject);
            int span = GameState.childMaxY - GameState.childMinY;
            int textHeight = EntityManager.getHeight(GameState.menuObject);
            boolean canUp = false;
            boolean canDown = false;
            int u = GameScreen.getHeightById(1024);
            // Screen 4 shows arrows only when the span exceeds the text height minus three line
            // heights (u + 2u); up needs a scroll above -1, and down needs a scroll below span -
            // textHeight.
            if (span > textHeight - (u + (u << 1))) {
                if (GameUtils.interpolateY(GameState.menuObject) < -1) {
                    canUp = true;
                }
                if (GameUtils.interpolateY(GameState.menuObject) > span - textHeight) {
                    canDown = true;
                }
            }
            EntityManager.drawScrollArrows(canUp, canDown);
        }
        // The node tree is drawn last, on top of everything drawn before it.
        TileRenderer.drawNodeTree();
    }

    // 进入游戏，初始化各子系统状态
    // 参数: 无
    // 返回值: void
    public static void enterGame() {
        // data[599] and data[559] are set to 2 here; leaveGame sets them back to 0.
        GameState.data[599] = 2;
        GameState.data[559] = 2;
        TileRenderer.resetDisplay();
        // Arrays are allocated before clearSlot runs, so every popupTexts entry becomes "" rather
        // than null.
        GameState.slotRects = new short[100];
        GameScreen.resetSoftKeys();
        GameState.entries = new int[60];
        // Rows 0..3 are cleared, covering the four 15-int units that entries (60 ints) holds.
        for (int i = 0; i < 3; i++) {
            GameLogic.clearSlotRow(i);
        }
        GameLogic.clearSlotRow(3);
        GameState.gameTicks = 0;
        GameState.resumed = false;
        GameState.menuOpen = false;
        GameState.menuType = 0;
        GameState.startLevel = 0;
        // These arrays exist only between enterGame and leaveGame, which sets them back to null.
        GameState.choiceValues = new int[4];
        GameState.roundNumber = 1;
        GameState.turnIndex = 0;
        GameState.phase = 0;
        GameState.scoreTable = new int[10];
        GameState.bonusTable = new int[10];
        GameState.partySlots = new int[3];
        EntityManager.resetEntities();
        GameState.cursorActive = false;
        GameState.eventActive = false;
        GameState.eventQueued = false;
        GameState.effectActive = false;
        GameState.effectQueued = false;
        GameState.levelSelect = 0;
        GameState.turnCount = 0;
        GameState.moveCount = 0;
        GameState.levelComplete = false;
        InputHandler.resetInput();
        GameState.scrollX = 0;
        GameState.scrollY = 0;
        GameState.popupSlots = new int[20];
        GameState.popupTexts = new String[5];
        for (int i = 0; i < 5; i++) {
            clearSlot(i);
        }
        // loadStrings(3) and acquireResource(1) are paired with unloadStrings(3) and
        // releaseResource(1) in leaveGame.
        GameLogic.loadStrings(3);
        GameScreen.acquireResource(1);
        GameState.dataLoaded = false;
        // initWorld runs after the session arrays exist, and before the first screen opens, so
        // that screen finds a fresh node tree with only the root.
        initWorld();
        int screen = 1;
        // recentOptions[2] from 1 to 25 resumes that level, stored as value - 1. For 4, screen 2
        // opens with levelSelect 3. Zero, negative values and values above 25 all open screen 1.
        if (GameState.recentOptions[2] > 0) {
            screen = -1;
            if (GameState.recentOptions[2] >= 1 && GameState.recentOptions[2] <= 25) {
                screen = 2;
                GameState.resumed = true;
                // The level resumes from list 8 (game type 2), where checkLevelAdvance also leads.
                GameState.gameType = 2;
                GameState.levelSelect = GameState.recentOptions[2] - 1;
                GameState.levelBase = GameState.levelSelect;
            }
            if (screen == -1) {
                screen = 1;
            }
        }
        EntityManager.openScreen(screen);
        // The first time through, saveData[339] goes from 0 to 1 and is saved at once, so later
        // entries skip this step.
        if (GameState.saveData[339] == 0) {
            GameState.saveData[339] = 1;
            saveProgress();
        }
        GameState.frameCounter = 0;
    }

    // 离开游戏，释放相关资源
    // 参数: 无
    // 返回值: void
    public static void leaveGame() {
        // leaveGame assumes an earlier enterGame: popupTexts is read through its length, so it
        // must not be null.
        GameState.data[599] = 0;
        GameState.data[559] = 0;
        releaseResources(GameState.startLevel);
        GameState.popupSlots = null;
        // Each label is set to null before the array reference itself is dropped.
        for (int i = 0; i < GameState.popupTexts.length; i++) {
            GameState.popupTexts[i] = null;
        }
        GameState.popupTexts = null;
        InputHandler.closeScreen(GameState.startLevel);
        InputHandler.unloadStrings(3);
        GameScreen.releaseResource(1);
        GameState.slotRects = null;
        GameState.entries = null;
        GameState.scoreTable = null;
        GameState.bonusTable = null;
        GameState.choiceValues = null;
        GameState.partySlots = null;
    }

    // 按编号返回打包的尺寸值（高 16 位与低 16 位）
    // 参数: skill — 编号
    // 返回值: 打包值
    public static int getCursorIcon(int skill) {
        // Each code returns two 16-bit numbers, the first in the low half and the second in the
        // high half. Codes 44..47 give 18 | 19 << 16 = 1245202. Code 4096 takes its high half from
        // rectW, and any unlisted code gets 16 and 16.
        switch (skill) {
            case 44:
            case 45:
            case 46:
            case 47:
                return 18 | 19 << 16;
            case 48:
            case 49:
            case 50:
            case 51:
                return 14 | 17 << 16;
            case 52:
            case 53:
            case 54:
            case 55:
                return 16 | 16 << 16;
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
                return 17 | 17 << 16;
            case 64:
            case 65:
            case 66:
            case 67:
                return 8 | 12 << 16;
            case 68:
                return 9 | 5 << 16;
            case 69:
                return 10 | 12 << 16;
            case 70:
                return 10 | 12 << 16;
            case 71:
                return 17 | 32 << 16;
            case 93:
            case 94:
            case 95:
            case 96:
                return 21 | 18 << 16;
            case 144:
                return 27 | 33 << 16;
            case 145:
                return 27 | 33 << 16;
            case 146:
                return 27 | 33 << 16;
            case 147:
                return 27 | 33 << 16;
            case 148:
            case 149:
                return 27 | 33 << 16;
            case 4096:
                return 5 | GameState.rectW << 16;
            default:
                return 16 | 16 << 16;
        }
    }

    

    // 按方向移动所选单位
    // 参数: direction — 方向（正为方向 2，负为方向 0）
    // 返回值: 新选中的单位
    public static int stepSelection(int direction) {
        int next = GameState.selectedUnit;
        // A positive direction asks computeMove for direction code 2, and a negative one asks for
        // code 0; selectItem runs only when the unit actually changes.
        if (direction > 0) {
            if ((next = GameScreen.computeMove(GameState.selectedUnit, 2)) != GameState.selectedUnit) {
                GameLogic.selectItem(next);
            }
        } else if (direction < 0) {
            next = GameScreen.computeMove(GameState.selectedUnit, 0);
            // Stepping back from unit 1 always goes to 0. selectItem runs only on a change, and direction 0
            // returns the current unit.
            if (GameState.selectedUnit == 1) {
                next = 0;
            }
            if (next != GameState.selectedUnit) {
                GameLogic.selectItem(next);
            }
        }
        return next;
    }

    // 检测触摸点落在菜单的哪个方向按钮上并执行对应操作
    // 参数: x,y — 触摸坐标
    // 返回值: true 表示点击未被菜单选项处理
    public static boolean hitTestButtons(int x, int y) {
        // Five touch regions around the choice centre, tried in this order: 1 below, 2 left, 3
        // above, 4 right, 5 the centre. The first match wins, and 0 means the touch missed all of
        // them. Hits 1..4 read choiceValues[hit - 1], the value showChoiceMenu placed in that
        // direction.
        int x0 = GameState.choiceCenterX;
        int y0 = GameState.choiceCenterY;
        int left = x0 - 9;
        int top = y0 - 9;
        int right = x0 + 9;
        int bottom = y0 + 9;
        int hit = 0;
        if (GameScreen.isInside(x, y, left, bottom, 22, 19)) {
            hit = 1;
        } else if (GameScreen.isInside(x, y, left - 19, top, 19, 19)) {
            hit = 2;
        } else if (GameScreen.isInside(x, y, left, top - 19, 22, 19)) {
            hit = 3;
        } else if (GameScreen.isInside(x, y, right, top, 19, 19)) {
            hit = 4;
        } else if (GameScreen.isInside(x, y, left, top, 19, 19)) {
            hit = 5;
        }
        if (GameState.menuType == 1 || GameState.menuType == 2 || GameState.menuType == 3) {
            int row = 0;
            switch (GameState.menuType) {
                case 1 -> { row = 0;
                }
                case 2 -> { row = 1;
                }
                case 3 -> { row = 2;
                }
            }
            // slots holds 11 ints per row: +1 slot id, +2 entry count, +3 onward entries, +9 a
            // flag, +10 a levels index. Menu types 1..3 and 10..12 use rows 0..2.
            int slotId = GameState.slots[11 * row + 1];
            // Centre or a miss closes the menu with nothing placed; only a miss returns true, so
            // the touch can be handled elsewhere.
            if (hit == 5 || hit == 0) {
                InputHandler.closeMenu();
                return hit == 0;
            } else {
                GameUtils.addEntry(row, GameState.choiceValues[hit - 1]);
                InputHandler.commitCell(slotId, 0);
                InputHandler.closeMenu();
                return false;
            }
        } else if (GameState.menuType == 10 || GameState.menuType == 11 || GameState.menuType == 12) {
            int row = 0;
            switch (GameState.menuType) {
                case 10 -> { row = 0;
                }
                case 11 -> { row = 1;
                }
                case 12 -> { row = 2;
                }
            }
            int slotId = GameState.slots[11 * row + 1];
            // For types 10..12 the centre places the held item into the row, clears it and commits
            // with code 55; a direction places its choice value instead.
            if (hit == 0) {
                InputHandler.closeMenu();
                return true;
            } else if (hit == 5) {
                GameUtils.addEntry(row, GameState.heldItem);
                GameState.heldItem = 0;
                InputHandler.commitCell(slotId, 55);
                InputHandler.closeMenu();
                return false;
            } else {
                GameUtils.addEntry(row, GameState.choiceValues[hit - 1]);
                InputHandler.commitCell(slotId, 0);
                InputHandler.closeMenu();
                return false;
            }
        } else if (GameState.menuType == 4 || GameState.menuType == 5 || GameState.menuType == 6) {
            int row = 0;
            switch (GameState.menuType) {
                case 4 -> { row = 3;
                }
                case 5 -> { row = 4;
                }
                case 6 -> { row = 5;
                }
            }
            int slotId = GameState.slots[11 * row + 1];
            // A direction whose choice value is 0 closes the menu like a miss but returns false,
            // because hit is not 0.
            if (hit == 5 || hit == 0 || GameState.choiceValues[hit - 1] == 0) {
                InputHandler.closeMenu();
                return hit == 0;
            } else {
                GameState.heldItem = 0;
                GameUtils.addEntry(row, GameState.choiceValues[hit - 1]);
                InputHandler.commitCell(slotId, 0);
                InputHandler.closeMenu();
                return false;
            }
        } else if (GameState.menuType == 7 || GameState.menuType == 8 || GameState.menuType == 9) {
            int row = 0;
            switch (GameState.menuType) {
                case 7 -> { row = 3;
                }
                case 8 -> { row = 4;
                }
                case 9 -> { row = 5;
                }
            }
            int slotId = GameState.slots[11 * row + 1];
            // For types 7..9, showChoiceMenu leaves choice 1 at 0, so hit 1 closes the menu like a
            // miss. Hits 2 and 4 place a merged id, and every placement commits with hit + 50.
            if (hit == 5 || hit == 0 || hit == 1) {
                InputHandler.closeMenu();
                return hit != 5;
            }
            if (hit == 3) {
                // The row's last entry is at 3 + count - 1. It is read before addEntry, so heldItem
                // receives the row's previous last entry.
                int lastEntry = GameState.slots[11 * row + 3 + GameState.slots[11 * row + 2] - 1];
                GameUtils.addEntry(row, GameState.heldItem);
                GameState.heldItem = lastEntry;
            } else {
                GameState.heldItem = 0;
                GameUtils.addEntry(row, GameState.choiceValues[hit - 1]);
            }
            InputHandler.commitCell(slotId, hit + 50);
            InputHandler.closeMenu();
            return false;
        } else if (GameState.menuType == 14 || GameState.menuType == 15) {
            int row = 0;
            switch (GameState.menuType) {
                case 14 -> { row = 7;
                }
                case 15 -> { row = 8;
                }
            }
            int slotId = GameState.slots[11 * row + 1];
            if (hit == 5 || hit == 0) {
                InputHandler.closeMenu();
                return hit == 0;
            }
            // An empty direction here returns true, unlike types 4..6.
            if (GameState.choiceValues[hit - 1] == 0) {
                InputHandler.closeMenu();
                return true;
            } else {
                GameState.heldItem = 0;
                GameUtils.addEntry(row, GameState.choiceValues[hit - 1]);
                InputHandler.commitCell(slotId, 0);
                InputHandler.closeMenu();
                return false;
            }
        } else if (GameState.menuType == 13) {
            // Type 13 always works on row 6. Hits 0 and 1 close and return true, since choice 1 is
            // 0 for this menu.
            int slotId = GameState.slots[11 * 6 + 1];
            if (hit == 0 || hit == 1) {
                InputHandler.closeMenu();
                return true;
            } else if (hit == 5) {
                // Only held values tagged 3 in bits 28..31 are placed. These match the 3 << 28
                // choices built for menu 13.
                if (GameState.heldItem >> 28 == 3) {
                    GameUtils.addEntry(6, GameState.heldItem);
                    GameState.heldItem = 0;
                    InputHandler.commitCell(slotId, hit);
                }
                InputHandler.closeMenu();
                return false;
            } else {
                if (GameState.choiceValues[hit - 1] == 0) {
                    InputHandler.closeMenu();
                    return true;
                }
                GameUtils.addEntry(6, GameState.choiceValues[hit - 1]);
                InputHandler.commitCell(slotId, hit);
                InputHandler.closeMenu();
                return false;
            }
        } else if (GameState.menuType == 16) {
            if (hit == 0) {
                InputHandler.closeMenu();
                return true;
            } else if (hit == 5) {
                InputHandler.closeMenu();
                return false;
            } else {
                if (GameState.choiceValues[hit - 1] == 0) {
                    InputHandler.closeMenu();
                    return true;
                }
                // The picked value, 1..4 as set by showChoiceMenu, is matched against column 6 of
                // each unit's table row. Units are skipped when hidden or when bits 11..12 of
                // field 0 are set. The level is taken from bits 25..29 of field 0. A matching unit
                // gets column 7 times 20 through setScaledValue.
                int petId = GameState.choiceValues[hit - 1];
                for (int i = 0; i < 3; i++) {
                    if (isNodeHidden(i)) {
                        continue;
                    }
                    if (((getFieldValue(i, 0) >> 6 & 0xff) >> 5 & 3) != 0) {
                        continue;
                    }
                    int level = getFieldValue(i, 0) >> 25 & 0x1F;
                    if (lookupTable(level, 6) != petId) {
                        continue;
                    }
                    int healAmount = lookupTable(level, 7) * 20;
                    TileRenderer.setScaledValue(i, healAmount, false);
                    GameScreen.updateEquipStats(i, 2);
                }
                // Row 10 is cleared and refreshed, the picked value is added and the row refreshed
                // again, and then the flag at +9 is set to 1 before the row flags are updated.
                InputHandler.clearRecord(0xA);
                TileRenderer.refreshSlot(0xA);
                GameUtils.addEntry(0xA, petId);
                TileRenderer.refreshSlot(0xA);
                GameState.slots[11 * 0xA + 9] = 1;
                GameScreen.updateRowFlags(0xA);
                InputHandler.closeMenu();
                return false;
            }
        } else if (GameState.menuType == 19 || GameState.menuType == 20) {
            int row = 0;
            switch (GameState.menuType) {
                case 19 -> { row = 0xC;
                }
                case 20 -> { row = 0xD;
                }
            }
            int slotId = GameState.slots[11 * row + 1];
            if (hit == 0) {
                InputHandler.closeMenu();
                return true;
            } else if (hit == 5) {
                InputHandler.closeMenu();
                return false;
            } else {
                if (GameState.choiceValues[hit - 1] == 0) {
                    InputHandler.closeMenu();
                    return true;
                }
                // showChoiceMenu leaves choices 1 and 3 at 0 for types 19 and 20, so only hits 2
                // and 4 get this far. Hit 2 places the choice with code 2000, and hit 4 swaps the
                // row's last entry with the held item and commits with code 1989.
                if (hit == 2) {
                    GameUtils.addEntry(row, GameState.choiceValues[hit - 1]);
                    GameState.heldItem = 0;
                    InputHandler.commitCell(slotId, 2000);
                } else {
                    int lastEntry = GameState.slots[11 * row + 3 + GameState.slots[11 * row + 2] - 1];
                    GameUtils.addEntry(row, GameState.heldItem);
                    GameState.heldItem = lastEntry;
                    InputHandler.commitCell(slotId, 1989);
                }
                InputHandler.closeMenu();
                return false;
            }
        } else if (GameState.menuType == 17 || GameState.menuType == 18) {
            int row = 0xC;
            if (GameState.menuType == 18) {
                row = 0xD;
            }
            int slotId = GameState.slots[11 * row + 1];
            if (hit == 0) {
                InputHandler.closeMenu();
                return true;
            } else if (hit == 5) {
                InputHandler.closeMenu();
                return false;
            } else {
                if (GameState.choiceValues[hit - 1] == 0) {
                    InputHandler.closeMenu();
                    return true;
                }
                // For types 17 and 18, hits 2 and 4 hold merged ids and are placed with code 3000.
                // Hit 3 holds the plain item, so it swaps with the held item and commits with code
                // 1989.
                if (hit != 2 && hit != 4) {
                    int lastEntry = GameState.slots[11 * row + 3 + GameState.slots[11 * row + 2] - 1];
                    GameUtils.addEntry(row, GameState.heldItem);
                    GameState.heldItem = lastEntry;
                    InputHandler.commitCell(slotId, 1989);
                } else {
                    GameUtils.addEntry(row, GameState.choiceValues[hit - 1]);
                    GameState.heldItem = 0;
                    InputHandler.commitCell(slotId, 3000);
                }
                InputHandler.closeMenu();
                return false;
            }
        } else {
            // Any other menu type returns true without closing the menu.
            return true;
        }
    }

    // 刷新按钮区域：为可见单位设置矩形，隐藏不可用的按钮
    // 参数: 无
    // 返回值: void
    public static void updateButtons() {
        if (GameState.stageType == 1) {
            // slots[142] is row 12's levels index (11 * 12 + 10). State 0 resets both buttons 15
            // and 16 and clears the slot ids of rows 12 and 13 at slots[133] and slots[144]; state
            // 1 clears only row 13's.
            int stateRow = GameState.slots[142];
            byte state = GameState.levels[stateRow];
            if (state == 0) {
                GameUtils.resetSlot(0xF);
                GameState.slots[133] = -1;
                GameUtils.resetSlot(0x10);
                GameState.slots[144] = -1;
            } else if (state == 1) {
                GameUtils.resetSlot(0x10);
                GameState.slots[144] = -1;
            }
        }
        for (int i = 0; i < 3; i++) {
            // Units that are hidden or of type 5 lose their button 18 + i, and a selection resting
            // on that button is dropped.
            if (isNodeHidden(i) || ((getFieldValue(i, 0) >> 6 & 0xff) & 0x1f) == 5) {
                int id = 18 + i;
                GameUtils.resetSlot(id);
                if (GameState.selectedEntry == id) {
                    GameState.selectedEntry = -1;
                    GameState.cursorIndex = -1;
                    GameState.cursorActive = false;
                }
                continue;
            }
            int nx = 0;
            int ny = 0;
            switch (i) {
                // The three unit buttons sit 27 px apart in one row, 30 px above panelY. Each
                // rectangle is 18x21, placed 5 px left of nx and 12 px below ny.
                case 0 -> { nx = 88 - (GameUtils.min(155, 176) >> 1) + 7 + 13 - 7;
                    ny = GameState.panelY - 16 - 7 - 7;
                }
                case 1 -> { nx = 88 - (GameUtils.min(155, 176) >> 1) + 7 + 13 + 27 - 7;
                    ny = GameState.panelY - 16 - 7 - 7;
                }
                case 2 -> { nx = 88 - (GameUtils.min(155, 176) >> 1) + 7 + 13 + 27 + 27 - 7;
                    ny = GameState.panelY - 16 - 7 - 7;
                }
            }
            setRect(18 + i, nx + 4 - 9, ny + 10 + 2, 18, 21);
        }
        // Unit 3 controls button 12. When the unit is hidden the button is reset and the method
        // returns, so the rectangle below is not set.
        if (isNodeHidden(3)) {
            GameUtils.resetSlot(12);
            if (GameState.selectedEntry == 12) {
                GameState.selectedEntry = -1;
                GameState.cursorIndex = -1;
                GameState.cursorActive = false;
            }
            return;
        }
        int w = 18;
        int h = 21;
        int xx = 88 - (GameUtils.min(155, 176) >> 1) + GameUtils.min(155, 176) - 10 - 10;
        int yy = GameState.panelY + 47 - 3 - h - 1;
        setRect(12, xx, yy, w, h);
    }

    // 打开选项菜单：填充四个选项值并计算菜单中心位置
    // 参数: type — 菜单类型, item — 参数1, otherItem — 参数2
    // 返回值: void
    public static void showChoiceMenu(int type, int item, int otherItem) {
        // startTilt(false) runs first and menuOpen is set before anything else, so the menu counts
        // as open even for a type with no branch below.
        TileRenderer.startTilt(false);
        GameState.menuOpen = true;
        GameState.menuType = type;
        int slotId = 0;
        if (GameState.menuType == 1) {
            for (int i = 0; i < 4; i++) {
                // The subtraction binds tighter than |, so each choice is 0x11000000 |
                // (baseItems[i] - 1).
                GameState.choiceValues[i] = 0x11000000 | GameState.baseItems[i] - 1;
            }
            slotId = GameState.slots[1];
            int packed = InputHandler.resolveOffset(slotId);
            // resolveOffset packs an x offset in the high 16 bits and a y offset in the low 16
            // bits; toSignedShort converts each half to a signed value.
            int offX = GameLogic.toSignedShort(packed >> 16);
            int offY = GameLogic.toSignedShort(packed & 0xffff);
            GameState.choiceCenterX = GameUtils.getSlotValue(slotId, 0) + 9 + offX;
            GameState.choiceCenterY = GameUtils.getSlotValue(slotId, 1) + 22 + 3 + offY;
            // A real item id switches menu types 1..3 to 10..12. hitTestButtons then handles
            // them on the same rows 0..2.
            if (item != 0 && EntityManager.isItem(item)) {
                GameState.menuType = 10;
            }
        } else if (GameState.menuType == 2) {
            for (int i = 0; i < 4; i++) {
                GameState.choiceValues[i] = 0x11000000 | GameState.baseItems[i] - 1;
            }
            slotId = GameState.slots[12];
            int packed = InputHandler.resolveOffset(slotId);
            int offX = GameLogic.toSignedShort(packed >> 16);
            int offY = GameLogic.toSignedShort(packed & 0xffff);
            GameState.choiceCenterX = GameUtils.getSlotValue(slotId, 0) + 9 + offX;
            GameState.choiceCenterY = GameUtils.getSlotValue(slotId, 1) + 22 + 3 + offY;
            if (item != 0 && EntityManager.isItem(item)) {
                GameState.menuType = 11;
            }
        } else if (GameState.menuType == 3) {
            for (int i = 0; i < 4; i++) {
                GameState.choiceValues[i] = 0x11000000 | GameState.baseItems[i] - 1;
            }
            slotId = GameState.slots[23];
            int packed = InputHandler.resolveOffset(slotId);
            int offX = GameLogic.toSignedShort(packed >> 16);
            int offY = GameLogic.toSignedShort(packed & 0xffff);
            GameState.choiceCenterX = GameUtils.getSlotValue(slotId, 0) + 9 + offX;
            GameState.choiceCenterY = GameUtils.getSlotValue(slotId, 1) + 22 + 3 + offY;
            if (item != 0 && EntityManager.isItem(item)) {
                GameState.menuType = 12;
            }
        } else if (GameState.menuType == 4 || GameState.menuType == 5 || GameState.menuType == 6) {
            for (int i = 0; i < 4; i++) {
                GameState.choiceValues[i] = TileRenderer.buildEncodedId(item, GameState.unitFlags[i]);
            }
            int row = 0;
            switch (GameState.menuType) {
                case 4 -> { row = 3;
                }
                case 5 -> { row = 4;
                }
                case 6 -> { row = 5;
                }
            }
            slotId = GameState.slots[11 * row + 1];
            int packed = InputHandler.resolveOffset(slotId);
            int offX = GameLogic.toSignedShort(packed >> 16);
            int offY = GameLogic.toSignedShort(packed & 0xffff);
            GameState.choiceCenterX = GameUtils.getSlotValue(slotId, 0) + 8 + offX;
            GameState.choiceCenterY = GameUtils.getSlotValue(slotId, 1) + offY;
        } else if (GameState.menuType == 7 || GameState.menuType == 8 || GameState.menuType == 9) {
            // The layout is [0, merge(item, other), item, merge(other, item)], which matches the
            // hit handling for types 7..9: nothing below, merged ids left and right, the plain
            // item above.
            GameState.choiceValues[0] = 0;
            GameState.choiceValues[1] = TileRenderer.mergeIds(item, otherItem);
            GameState.choiceValues[2] = item;
            GameState.choiceValues[3] = TileRenderer.mergeIds(otherItem, item);
            int row = 0;
            switch (GameState.menuType) {
                case 7 -> { row = 3;
                }
                case 8 -> { row = 4;
                }
                case 9 -> { row = 5;
                }
            }
            slotId = GameState.slots[11 * row + 1];
            int packed = InputHandler.resolveOffset(slotId);
            int offX = GameLogic.toSignedShort(packed >> 16);
            int offY = GameLogic.toSignedShort(packed & 0xffff);
            GameState.choiceCenterX = GameUtils.getSlotValue(slotId, 0) + 8 + offX;
            GameState.choiceCenterY = GameUtils.getSlotValue(slotId, 1) + offY;
        } else if (GameState.menuType == 14 || GameState.menuType == 15) {
            // Type 15 reads items 5..8 and type 14 reads items 1..4. Level state 2 fills only
            // choices 2 and 4, state 3 fills 2..4, and any state other than 1, 2 or 3 fills all
            // four.
            int offset = GameState.menuType == 15 ? 4 : 0;
            int row = 0;
            switch (GameState.menuType) {
                case 14 -> { row = 7;
                }
                case 15 -> { row = 8;
                }
            }
            int stateRow = GameState.slots[11 * row + 10];
            int i = 0;
            byte state = GameState.levels[stateRow];
            if (state != 1) {
                if (state == 2) {
                    GameState.choiceValues[0] = 0;
                    GameState.choiceValues[1] = InputHandler.itemAt(item, 1 + offset);
                    GameState.choiceValues[2] = 0;
                    GameState.choiceValues[3] = InputHandler.itemAt(item, 2 + offset);
                } else if (state == 3) {
                    GameState.choiceValues[0] = 0;
                    GameState.choiceValues[1] = InputHandler.itemAt(item, 1 + offset);
                    GameState.choiceValues[2] = InputHandler.itemAt(item, 2 + offset);
                    GameState.choiceValues[3] = InputHandler.itemAt(item, 3 + offset);
                } else {
                    while (i < 4) {
                        GameState.choiceValues[i] = InputHandler.itemAt(item, i + 1 + offset);
                        i++;
                    }
                }
            }
            slotId = GameState.slots[11 * row + 1];
            int packed = InputHandler.resolveOffset(slotId);
            int offX = GameLogic.toSignedShort(packed >> 16);
            int offY = GameLogic.toSignedShort(packed & 0xffff);
            GameState.choiceCenterX = GameUtils.getSlotValue(slotId, 0) + 9 + offX;
            GameState.choiceCenterY = GameUtils.getSlotValue(slotId, 1) + offY;
        } else if (GameState.menuType == 13) {
            // Type 13 uses row 6's levels index. Its choices carry 3 in bits 28..31, the tag
            // hitTestButtons checks before placing a held value.
            int stateRow = GameState.slots[11 * 6 + 10];
            byte state = GameState.levels[stateRow];
            if (state != 1) {
                if (state == 2) {
                    GameState.choiceValues[0] = 0;
                    GameState.choiceValues[1] = 3 << 28 | 2;
                    GameState.choiceValues[2] = 0;
                    GameState.choiceValues[3] = 3 << 28 | 1;
                } else if (state == 3) {
                    GameState.choiceValues[0] = 0;
                    GameState.choiceValues[1] = 3 << 28 | 2;
                    GameState.choiceValues[2] = 3 << 28 | 1;
                    GameState.choiceValues[3] = 3 << 28 | 3;
                }
            }
            slotId = GameState.slots[11 * 6 + 1];
            GameState.choiceCenterX = GameUtils.getSlotValue(slotId, 0) + 11 + 10;
            GameState.choiceCenterY = GameUtils.getSlotValue(slotId, 1);
        } else if (GameState.menuType == 16) {
            // 四个选项依次为 1..4
            for (int i = 1; i <= 4; i++) {
                GameState.choiceValues[i - 1] = i;
            }
            // slots[0x6F] is 11 * 10 + 1, the slot id of row 10, the row that hitTestButtons
            // rebuilds for type 16.
            slotId = GameState.slots[0x6F];
            GameState.choiceCenterX = GameUtils.getSlotValue(slotId, 0) + 22;
            GameState.choiceCenterY = GameUtils.getSlotValue(slotId, 1) + 22;
        } else if (GameState.menuType == 19 || GameState.menuType == 20) {
            // Types 17..20 place the centre at fixed offsets from panelY instead of a slot
            // position: 15 px right of xx and 7 px below yy.
            int xx, yy;
            if (GameState.menuType == 19) {
                xx = 88 - (GameUtils.min(155, 176) >> 1) + 5 - 2;
                yy = GameState.panelY + 47 - 5 + 6;
            } else {
                xx = 88 - (GameUtils.min(155, 176) >> 1) + 5 + 7;
                yy = GameState.panelY + 47 - 5 + 3;
            }
            GameState.choiceValues[0] = 0;
            GameState.choiceValues[1] = item;
            GameState.choiceValues[2] = 0;
            GameState.choiceValues[3] = otherItem;
            GameState.choiceCenterX = xx + 15;
            GameState.choiceCenterY = yy + 7;
        } else if (GameState.menuType == 17 || GameState.menuType == 18) {
            int xx, yy;
            if (GameState.menuType == 17) {
                xx = 88 - (GameUtils.min(155, 176) >> 1) + 5 - 2;
                yy = GameState.panelY + 47 - 5 + 6;
            } else {
                xx = 88 - (GameUtils.min(155, 176) >> 1) + 5 + 7;
                yy = GameState.panelY + 47 - 5 + 3;
            }
            GameState.choiceValues[0] = 0;
            GameState.choiceValues[1] = TileRenderer.mergeIds(item, otherItem);
            GameState.choiceValues[2] = item;
            GameState.choiceValues[3] = TileRenderer.mergeIds(otherItem, item);
            GameState.choiceCenterX = xx + 15;
            GameState.choiceCenterY = yy + 7;
        }
        // 把菜单中心限制在可视区域内
        int left = GameState.choiceCenterX - 31;
        int right = left + 63;
        int top = GameState.choiceCenterY - 31;
        int bottom = top + 63;
        if (left < 5) {
            GameState.choiceCenterX = 88 - (GameUtils.min(155, 176) >> 1) + 5 + 31;
        }
        if (right > 88 - (GameUtils.min(155, 176) >> 1) + GameUtils.min(155, 176) - 5) {
            GameState.choiceCenterX = 88 - (GameUtils.min(155, 176) >> 1) + GameUtils.min(155, 176) - 5 - 31;
        }
        if (top < 5) {
            GameState.choiceCenterY = 110 - (GameUtils.min(155, 220) >> 1) + 5 + 31;
        }
        if (bottom > 110 - (GameUtils.min(155, 220) >> 1) + GameUtils.min(155, 220) - 5) {
            GameState.choiceCenterY = 110 - (GameUtils.min(155, 220) >> 1) + GameUtils.min(155, 220) - 5 - 31;
        }
        // A selected entry below 10000 becomes 50000 + entry: index 5, the menu's centre.
        if (GameState.selectedEntry != -1 && GameState.selectedEntry < 10000) {
            EntityManager.selectEntry(10000 * 5 + GameState.selectedEntry);
        }
    }

}
