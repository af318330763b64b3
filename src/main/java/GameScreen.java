/*
 * Static helpers that read and write the shared GameState to run a node-based screen. They cover
 * drawing the node tree with nested clipping, a menu state stack with back handling, directional
 * focus among 25 navigation cells, bitmap-font text, sprite blocks, menu items and the level-up
 * dialog. Most methods take a node id and reach its Node through GameLogic2.toNodeIndex rather
 * than using the id as an index into nodes. A node's physics array must be allocated by initStats,
 * which updateBounds calls, before setPosition, getStepX or findNearestChild read it.
 * acquireResource and releaseResource form a counted pair per image group, and showDialog is how
 * several screens here create their soft-key nodes.
 */
import javax.microedition.lcdui.Graphics;

public class GameScreen {

	/**
	 * Scans frameOps from data[base + 54] up to the sentinel 15. Returns the position just
	 * after the first entry equal to code, or the sentinel's position when none matches. Code 0
	 * returns the start without scanning.
	 */
	public static final int findIndex(int base, int code) {
		int index = GameState.data[base + 54];
		if (code == 0) return index;
		while (GameState.frameOps[index] != 15) {
			int v = GameState.frameOps[index];
			index++;
			if (v == code) return index;
		}
		return index;
	}

	public static final int getHeightById(int id) {
		// Only the low 7 bits choose the entry: 1024 reads fontNormal and 0x401 reads fontBold. From 3 up,
		// the height comes from fontTable[t + 1].
		int t = id & 127;
		if (t < 3) {
			switch (t) {
			case 0: return GameState.fontNormal.getHeight();
			case 1: return GameState.fontBold.getHeight();
			case 2: return GameState.fontLarge.getHeight();
			case 16: return GameState.fontSymbol.getHeight();
			default: return -1;
			}
		}
		return GameState.fontTable[4 + (t - 3)];
	}

	/**
	 * Rate-limited tick run between loading steps: it polls input and, unless loadStep is 5, may
	 * run a full update and clears the tile flags.
	 */
	public static final void loadingTick(int loadStep, int progress) {
		long now = System.currentTimeMillis();
		// A negative delta, from the clock moving backwards, does not take the early return below,
		// so the tick runs and lastTickTime is set again.
		long delta = now - GameState.lastTickTime;
		// at most one update every 50 ms
		if (delta >= 0 && delta < 50) return;
		if (!GameState.running) return;
		InputHandler.update();
		// Load step 5 skips the periodic full update and the flag clear.
		if (loadStep != 5) {
			// run a full update when more than 50 frames have passed since the last one
			if ((GameState.frameCount - GameState.lastUpdateFrame) > 50) {
				// With lastUpdateFrame 100, frameCount 151 gives 51 > 50, so waitForIdle runs and
				// lastUpdateFrame becomes 151; at frameCount 150 it is skipped.
				GameLogic2.waitForIdle();
				GameState.lastUpdateFrame = GameState.frameCount;
			}
			TileRenderer.clearFlags();
		}
		// The clock is read again instead of reusing now, so the 50 ms gap counts from the end of
		// this tick's work. The early returns leave lastTickTime unchanged.
		GameState.lastTickTime = System.currentTimeMillis();
	}

	/**
	 * Replaces only the first occurrence of "%" followed by index. For example ("Lv %1", "3", 1)
	 * gives "Lv 3". When the marker is absent, s comes back unchanged, so callers can chain
	 * several replacements safely.
	 */
	public static final String replacePlaceholder(String s, String value, int index) {
		String needle = "%" + index;
		int pos = s.indexOf(needle);
		if (pos == -1) return s;
		return s.substring(0, pos) + value + s.substring(pos + needle.length(), s.length());
	}

	/**
	 * With a modal open, only string set 1 loads and no state is touched. Otherwise the back flag
	 * and stack depth reset first. In play (inMenu) the pending menu is pushed once, or the in-game
	 * menu 2. Elsewhere the main menu 0 is pushed, followed by any queued one.
	 */
	public static final void resetInput() {
		if (GameState.modalOpen) {
			GameLogic.loadStrings(1);
			return;
		}
		GameState.backRequested = false;
		// Emptying the stack before the pushes below makes the pushed menu the bottom entry, which
		// handleBack then refuses to pop.
		GameState.stackTop = -1;
		if (GameState.inMenu) {
			if (GameState.pendingScreen != -1) {
				TileRenderer.pushMenu(GameState.pendingScreen);
				GameState.pendingScreen = -1;
			} else {
				TileRenderer.pushMenu(2);
			}
			return;
		}
		GameLogic.loadStrings(2);
		// This block runs only on the first arrival at the main menu, since introShown stays true
		// afterwards.
		if (!GameState.introShown) {
			GameState.needsRedraw = true;
			GameState.lastSelection = -1;
			GameState.dirty = false;
			GameState.introShown = true;
		}
		TileRenderer.pushMenu(0);
		// The queued menu is pushed after menu 0, so it sits on top with the main menu beneath it.
		// It is cleared so it opens only once.
		if (GameState.queuedScreen != -1) {
			TileRenderer.pushMenu(GameState.queuedScreen);
			GameState.queuedScreen = -1;
		}
	}

	public static final void handleBack() {
		// Pops while states are stacked. At the bottom, the main menu sends action 5 and play raises
		// backRequested, which resetInput clears.
		if (GameState.stackTop > 0) {
			// Popping happens only while stackTop is above 0. With stackTop 0, the single
			// remaining state stays in place and the bottom case below applies.
			GameUtils.popState();
			return;
		}
		if (!GameState.inMenu) {
			GameLogic.handleAction(5, 1);
		} else {
			GameState.backRequested = true;
		}
	}

	/**
	 * The checks run in order of precedence: with no save the result is -1 even while a modal is
	 * open, and an open modal wins over flagMode.
	 */
	public static final int getLeftKeyLabelId() {
		if (!GameState.hasSave) return -1;
		if (GameState.modalOpen) return 0x58;
		if (GameState.flagMode) return 0;
		return 3;
	}

	public static final void setSlotValue(int slot, int value) {
		int idx = slot;
		// Slots of 250 and up fold back into 1..249. For example 250 maps to 250 % 249 + 1 = 2,
		// 300 to 52 and 498 to 1, while 249 and below are used as given.
		if (slot >= 250) {
			idx = slot % 249 + 1;
		}
		GameState.mapping[idx] = value;
	}

	/**
	 * Returns the chosen node id, or -1. The result is always read from GameState.bestTarget,
	 * which is reset to -1 first. Any scoreMode other than 0 or 1 therefore returns -1.
	 */
	public static final int selectTarget(int unit, int targetX, int targetY, int dirX, int dirY, int flags, int scoreMode) {
		GameState.bestTarget = -1;
		switch (scoreMode) {
		case 0:
			// Mode 0 hands the search to traceCollision with Integer.MIN_VALUE as the last
			// argument. Its outcome is whatever that call leaves in bestTarget.
			GameUtils.traceCollision(unit, targetX, targetY, dirX, dirY, flags, 0x80000000);
			break;
		case 1:
			int bestDist = 0x7fffffff;
			int bestId = -1;
			int cx = GameLogic2.getAbsoluteX(unit, 0);
			int cy = EntityManager.getAbsoluteY(unit, 0);
			// targetX and targetY arrive relative to unit and are turned into absolute coordinates
			// here. Candidate centres are then compared against this absolute point.
			targetX += cx;
			targetY += cy;
			// The axis with the larger absolute direction component is searched; a tie such as
			// dirX 3, dirY -3 goes vertical. Only distance along that axis is scored.
			boolean horiz = (dirX < 0 ? -dirX : dirX) > (dirY < 0 ? -dirY : dirY);
			int scanned = 0;
			int id = GameState.nodes[0].id;
			while (scanned < 250) {
				if (!GameState.nodes[scanned].removed && id != unit
						&& (GameState.nodes[GameLogic2.toNodeIndex(id)].flags & flags) == flags) {
					int dist;
					if (horiz) {
						int tcx = GameLogic2.getAbsoluteX(id, 0) + (GameLogic.getWidth(id) >> 1);
						// A candidate must lie past the target point in the direction's sign. With
						// dirX 1 and targetX 100, a centre at 130 scores 30 and a centre at 90 is
						// skipped.
						if ((dirX <= 0 || tcx > targetX) && (dirX >= 0 || tcx < targetX)) {
							dist = targetX - tcx;
							int ad = dist < 0 ? -dist : dist;
							// The strict comparison keeps the earliest-scanned node when two
							// candidates are equally close.
							if (ad < bestDist) { bestId = id; bestDist = ad; }
						}
					} else {
						int tcy = EntityManager.getAbsoluteY(id, 0) + (EntityManager.getHeight(id) >> 1);
						if ((dirY <= 0 || tcy > targetY) && (dirY >= 0 || tcy < targetY)) {
							dist = targetY - tcy;
							int ad = dist < 0 ? -dist : dist;
							if (ad < bestDist) { bestId = id; bestDist = ad; }
						}
					}
				}
				scanned++;
				// The modulo keeps the read in range on the final pass, when scanned reaches 250
				// and the loop is about to end.
				id = GameState.nodes[scanned % 250].id;
			}
			GameState.bestTarget = bestId;
			break;
		default:
			break;
		}
		return GameState.bestTarget;
	}

	/**
	 * Draws one node's built-in look at an absolute box. Phase 0 is drawn before the node's
	 * children and phase 1 after them, as drawUnitTree calls it. Kind 1 is a grey box with a white
	 * fill, kind 2 a text label and kind 3 a box that shows a cross when checked.
	 */
	private static final void drawCell(int unit, int phase, int x, int y, int w, int h) {
		// When drawNode reports that it drew the cell, the built-in look below is skipped.
		if (InputHandler.drawNode(unit, GameState.nodes[GameLogic2.toNodeIndex(unit)].values, phase, x, y, w, h)) {
			return;
		}

		Node node = GameState.nodes[GameLogic2.toNodeIndex(unit)];
		switch (node.kind) {
		case 1:
			GameState.graphics.setColor(0x00aaaaaa);
			GameState.graphics.fillRect(x, y, w, h);
			GameState.graphics.setColor(0x00ffffff);
			int fillW = 0;
			switch (GameState.nodes[GameLogic2.toNodeIndex(unit)].kind) {
			case 1:
				int fillFrom = 0;
				switch (fillFrom) {
				case 0:
					// attribute 4 selects the vertical extent instead of the horizontal one
					boolean vert = EntityManager.getAttribute(unit, 4) != 0;
					int raw = vert ? GameUtils.interpolateY(unit) : GameUtils.interpolateX(unit);
					int capacity = vert ? GameState.nodes[GameLogic2.toNodeIndex(unit)].height
							: GameState.nodes[GameLogic2.toNodeIndex(unit)].width;
					// The fill is clamped to 0..capacity. With a capacity of 30, a raw value of 40
					// fills 30 and -5 fills 0.
					fillW = raw < 0 ? 0 : (raw > capacity ? capacity : raw);
					break;
				case 1:
					fillW = EntityManager.getAttribute(unit, 3);
					break;
				default:
					fillW = 0;
					break;
				}
				break;
			case 2:
				fillW = 0;
				break;
			case 3:
				fillW = 0;
				break;
			default:
				break;
			}
			GameState.graphics.fillRect(x, y, fillW, h);
			break;
		case 2:
			// Text is drawn only in phase 0, so the second pass after the children does not draw
			// it again.
			if (phase == 0) {
				TileRenderer.drawText(EntityManager.getAttribute(unit, 0), GameLogic.getName(unit), x, y, Graphics.TOP | Graphics.LEFT);
			}
			break;
		case 3:
			GameState.graphics.setColor(0);
			GameState.graphics.fillRect(x, y, w, h);
			GameState.graphics.setColor(0x00ffffff);
			// In MIDP, drawRect(x, y, w, h) covers w + 1 by h + 1 pixels. This is why drawUnitTree
			// widens its clip box by one on each axis.
			GameState.graphics.drawRect(x, y, w, h);
			if (InputHandler.isChecked(unit)) {
				GameState.graphics.drawLine(x, y, x + w, y + h);
				GameState.graphics.drawLine(x + w, y, x, y + h);
			}
			break;
		}
	}

	/**
	 * ORs bits into the node's flags. Bits already set stay set, and nothing here clears them.
	 */
	public static final void addFlags(int unit, int bits) {
		Node node = GameState.nodes[GameLogic2.toNodeIndex(unit)];
		node.flags = node.flags | bits;
	}

	/**
	 * Allocates a node's 37-int physics block once; a node that already has one keeps it
	 * unchanged. Entries not assigned below, such as 24 to 27, 30, 31 and 34 to 36, stay 0 from
	 * Java array initialisation.
	 */
	public static final void initStats(Node node) {
		if (node.physics != null) {
			return;
		}
		node.physics = new int[37];
		node.physics[0] = node.physics[1] = 0;
		node.physics[2] = node.physics[3] = 0;
		node.physics[4] = node.physics[5] = 0;
		node.physics[6] = node.physics[7] = 0;
		// Slots 9 and 11 are the minimum and 8 and 10 the maximum that setPosition clamps to.
		// Starting them at Integer.MIN_VALUE and MAX_VALUE means no clamping until updateBounds
		// narrows them.
		node.physics[11] = node.physics[9] = 0x80000000;
		node.physics[10] = node.physics[8] = 0x7fffffff;
		node.physics[29] = node.physics[28] = 0x80000000;
		node.physics[13] = node.physics[12] = 0x400;
		node.physics[33] = node.physics[32] = 0;
		node.physics[15] = node.physics[14] = 0x100;
		node.physics[17] = node.physics[16] = 0x100;
		node.physics[18] = 0x100;
		node.physics[20] = node.physics[19] = 0x400;
		node.physics[21] = 0;
		node.physics[23] = node.physics[22] = 0x100;
	}

	/**
	 * Applies setState to the node and then, depth first, to each child in order. The same mask
	 * reaches the whole subtree, and recursion depth equals tree depth.
	 */
	public static final void setFlagsRecursive(int unit, int mask) {
		Node node = GameState.nodes[GameLogic2.toNodeIndex(unit)];
		GameUtils.setState(unit, mask);
		for (int i = 0; i < node.childCount; i++) {
			setFlagsRecursive(node.children[i], mask);
		}
	}

	/**
	 * Returns the id of the child whose probe point is closest by squared distance to (targetX,
	 * targetY), or -1 if the node has no children. Child positions are shifted by the parent's
	 * scroll, or by the child's own value from resolveValue when it has one.
	 */
	public static final int findNearestChild(int unit, int targetX, int targetY, int edgeFlags) {
		Node node = GameState.nodes[GameLogic2.toNodeIndex(unit)];
		// physics[0] and [1] hold 24.8 fixed-point scroll, so shifting right by 8 keeps the
		// whole-pixel part. The node's physics must already exist.
		int scrollX = node.physics[0] >> 8;
		int scrollY = node.physics[1] >> 8;
		long bestDist = 0x7fffffff;
		int best = -1;
		for (int i = 0; i < node.childCount; i++) {
			Node child = GameState.nodes[GameLogic2.toNodeIndex(node.children[i])];
			int ax = child.x + resolveValue(child.id, scrollX);
			int ay = child.y + GameLogic.resolveOffset(child.id, scrollY);
			// snap the probe to the edge/corner selected by flags
			if ((edgeFlags & 1) != 0) {
				ax += child.width >> 1;
			}
			// Offsets add up, so bits 1 and 8 together move the probe one and a half widths to the
			// right. Bits 2 and 0x20 together do the same vertically.
			if ((edgeFlags & 8) != 0) {
				ax += child.width;
			}
			if ((edgeFlags & 2) != 0) {
				ay += child.height >> 1;
			}
			if ((edgeFlags & 0x20) != 0) {
				ay += child.height;
			}
			// The arithmetic is done in long because squaring, for example a 50000-pixel gap,
			// would exceed the int range.
			long dx = ax - targetX;
			long dy = ay - targetY;
			long dist = dx * dx + dy * dy;
			// bestDist starts at Integer.MAX_VALUE, so a child more than about 46341 pixels away
			// is never chosen. On equal distances, the earlier child wins.
			if (dist < bestDist) {
				bestDist = dist;
				best = child.id;
			}
		}
		return best;
	}

	/**
	 * lookupValue returns Integer.MIN_VALUE to mean "no value". In that case the caller's default
	 * is used; a lookup of 12 returns 12.
	 */
	public static final int resolveValue(int unit, int defaultValue) {
		int v = EntityManager.lookupValue(unit, 0, null);
		return (v != 0x80000000) ? v : defaultValue;
	}

	/**
	 * Drops a node's arrays and resets the counts that go with them, so a later initStats will
	 * allocate fresh physics.
	 */
	public static final void clearUnit(Node node) {
		if (node.children != null) node.children = null;
		if (node.values != null) {
			node.values = null;
			node.valueCount = 0;
		}
		if (node.maskData != null) {
			node.maskData = null;
			node.maskLen = 0;
		}
		if (node.attributes != null) node.attributes = null;
		if (node.physics != null) node.physics = null;
		if (node.keyBinding != null) node.keyBinding = null;
		// removed is the marker that the 250-node scans in selectTarget and updateIdleUnit test in
		// order to skip this node.
		node.removed = true;
	}

	/**
	 * Draws a node and its subtree only when flag bit 1 is set; a clear bit hides the whole
	 * subtree. Flag 0x40 draws the node itself before and after its children.
	 */
	public static final void drawUnitTree(Node node) {
		if ((node.flags & 1) == 0) {
			return;
		}
		// save the clip rect, intersect with the cell's box, restore at the end
		int savedX = GameState.clipX;
		int savedY = GameState.clipY;
		int savedW = GameState.clipW;
		int savedH = GameState.clipH;
		int absX = GameLogic2.getAbsoluteX(node.id, 0);
		int absY = EntityManager.getAbsoluteY(node.id, 0);
		// Phase 0 is drawn beneath the children. Kind 0 is left entirely to InputHandler.drawNode.
		if ((node.flags & 0x40) != 0) {
			if (node.kind != 0) {
				drawCell(node.id, 0, absX, absY, node.width, node.height);
			} else {
				InputHandler.drawNode(node.id, node.values, 0, absX, absY, node.width, node.height);
			}
		}
		// The box is one pixel larger per axis so that the clip includes the right and bottom
		// border drawn by drawRect.
		int boxW = node.width + 1;
		int boxH = node.height + 1;
		int clipLeft = GameState.clipX;
		int clipTop = GameState.clipY;
		int clipRight = clipLeft + GameState.clipW;
		int clipBottom = clipTop + GameState.clipH;
		int left = absX;
		int top = absY;
		int right = absX + boxW;
		int bottom = absY + boxH;
		// The box is intersected with the current clip. With clip 0,0,176,208 and a node at x 170
		// with width 20, right is 191 and is clamped to 176, giving a clip width of 6.
		if (absX < clipLeft) {
			left = clipLeft;
		}
		if (right > clipRight) {
			right = clipRight;
		}
		if (absY < clipTop) {
			top = clipTop;
		}
		if (bottom > clipBottom) {
			bottom = clipBottom;
		}
		TileRenderer.setClipRect(left, top, right - left, bottom - top);
		// Children are drawn from last to first, so lower-index children end up painted over
		// higher ones.
		for (int i = node.childCount - 1; i >= 0; i--) {
			drawUnitTree(GameState.nodes[InputHandler.childIndex(node, i)]);
		}
		// The parent's clip is restored before phase 1, so phase 1 draws over the children but is
		// not limited to the node's own box.
		TileRenderer.setClipRect(savedX, savedY, savedW, savedH);
		if ((node.flags & 0x40) != 0) {
			if (node.kind != 0) {
				drawCell(node.id, 1, absX, absY, node.width, node.height);
			} else {
				InputHandler.drawNode(node.id, node.values, 1, absX, absY, node.width, node.height);
			}
		}
	}

	/**
	 * Removes at most one expired node per call: the first by index order that is not removed and
	 * has a timestamp other than -1.
	 */
	public static final void updateIdleUnit() {
		for (int i = 0; i < 250; i++) {
			Node node = GameState.nodes[i];
			// Timestamp -1 never expires and -2 expires at once. Otherwise a node stamped at frame
			// 100 with timeout 30 is removed from frame 130 on.
			if (!node.removed && node.timestamp != -1
					&& ((GameState.frameCount - node.timestamp >= node.timeout) || (node.timestamp == -2))) {
				GameLogic2.removeNode(node.id, false);
				// Returning right after the removal stops the scan before removeNode's changes can
				// affect later entries in this pass.
				return;
			}
		}
	}

	/**
	 * Sets a node's scroll position in whole pixels, clamped to the bounds in physics 8 to 11.
	 * Integer.MIN_VALUE for x or y leaves that axis unchanged. The node's physics must already
	 * exist.
	 */
	public static final void setPosition(int unit, int x, int y) {
		Node node = GameState.nodes[GameLogic2.toNodeIndex(unit)];
		// Coordinates are stored in 24.8 fixed point.
		if (x != 0x80000000) {
			if (x < node.physics[9]) {
				x = node.physics[9];
			}
			if (x > node.physics[8]) {
				x = node.physics[8];
			}
			// Both slot 0, which findNearestChild reads, and slot 2 receive the same shifted
			// value.
			node.physics[2] = node.physics[0] = x << 8;
			// Slots 28 and 29 go back to the Integer.MIN_VALUE they hold after initStats.
			node.physics[28] = 0x80000000;
		}
		if (y != 0x80000000) {
			if (y < node.physics[11]) {
				y = node.physics[11];
			}
			if (y > node.physics[10]) {
				y = node.physics[10];
			}
			node.physics[3] = node.physics[1] = y << 8;
			node.physics[29] = 0x80000000;
		}
	}

	/**
	 * Returns physics slot 34, which initStats leaves at 0. The node's physics must already exist.
	 */
	public static final int getStepX(int unit) {
		return GameState.nodes[GameLogic2.toNodeIndex(unit)].physics[34];
	}

	/**
	 * Derives a node's scroll bounds from the extent of its children.
	 */
	public static final void updateBounds(int unit, int unused) {
		// measureChildren must run first, because it fills the childMin and childMax fields read
		// on the next lines.
		EntityManager.measureChildren(unit);
		int h = EntityManager.getHeight(unit);
		int w = GameLogic.getWidth(unit);
		int highY = -GameState.childMinY;
		int lowY = h - GameState.childMaxY;
		int highX = -GameState.childMinX;
		int lowX = w - GameState.childMaxX;
		// Take a width of 100 with children spanning 0 to 250: lowX is -150, so minX is -150 and
		// maxX is 0. The content can scroll up to 150 pixels left and never right.
		int maxX = highX > 0 ? highX : 0;
		int maxY = highY > 0 ? highY : 0;
		int minX = lowX < 0 ? lowX : 0;
		int minY = lowY < 0 ? lowY : 0;
		Node node = GameState.nodes[GameLogic2.toNodeIndex(unit)];
		// initStats makes sure physics exists before the bounds are written; it does not touch an
		// existing block.
		initStats(node);
		node.physics[8] = maxX;
		node.physics[10] = maxY;
		node.physics[9] = minX;
		node.physics[11] = minY;
	}

	/**
	 * focus always changes. savedFocus changes only when alsoSave is true, as resetAll and
	 * closeMenus request.
	 */
	public static final void setCursor(int value, boolean alsoSave) {
		if (alsoSave) {
			GameState.savedFocus = value;
		}
		GameState.focus = value;
	}

	/**
	 * Returns the position of ch within a font's character list. It returns 0 when ch is missing,
	 * so an unknown character is drawn as the font's first glyph.
	 */
	public static final int indexOfChar(int fontOffset, char ch) {
		int value = 0;
		// The index arithmetic reduces to fontTable[fontOffset + 1] - fontTable[fontOffset]. That
		// is the number of characters, which are stored from fontTable[4 + fontTable[fontOffset]].
		for (int i = 0; i < GameState.fontTable[3 + (fontOffset + 1 - 3)] - GameState.fontTable[3 + (fontOffset - 3)]; i++) {
			if (GameState.fontTable[4 + (GameState.fontTable[3 + (fontOffset - 3)] + i)] == ch) {
				value = i;
				break;
			}
		}
		// A match at position 0 and no match give the same result.
		return value;
	}

	/**
	 * Draws str glyph by glyph from tables in fontTable, advancing x by each character's width.
	 * fontOffset must be at least 3, because entries down to fontTable[fontOffset - 3] are read.
	 */
	public static final void drawText(int fontOffset, String str, int x, int y) {
		for (int i = 0; i < str.length(); i++) {
			int off = indexOfChar(fontOffset, str.charAt(i));
			// The glyph table starts from fontTable[fontOffset + 5]. The byte is signed and tile
			// glyph - 1 is drawn, so only values from 1 to 127 produce a tile.
			byte glyph = GameState.fontTable[9 + (GameState.fontTable[8 + (fontOffset - 3)] + off)];
			if (glyph > 0) {
				TileRenderer.drawRotatedTile(glyph - 1,
					x + GameState.fontTable[2 + (GameState.fontTable[1 + (fontOffset - 3)] + off)],
					y + GameState.fontTable[3 + (GameState.fontTable[2 + (fontOffset - 3)] + off)],
					Graphics.TOP | Graphics.LEFT, 0);
			}
			// The advance comes from the table starting at fontTable[fontOffset - 3]. It applies
			// even when no tile was drawn, so a blank glyph still takes up space.
			x += GameState.fontTable[1 + (GameState.fontTable[0 + (fontOffset - 3)] + off)];
		}
	}

	public static final void setTextAlign(int align) {
		GameState.textAlign = align;
	}

	/**
	 * Both edges are inclusive: with ox 10 and w 5, x from 10 to 15 is inside, which is w + 1
	 * pixels.
	 */
	public static final boolean isInside(int x, int y, int ox, int oy, int w, int h) {
		if (ox <= x && x <= ox + w && oy <= y && y <= oy + h) {
			return true;
		}
		return false;
	}

	/**
	 * The result comes from drawWrappedCentered at origin 0,0 with a fixed width of 154.
	 * addProgress halves it to centre a popup vertically.
	 */
	public static final int measureText(int fontOffset, String str, int maxWidth, int flags) {
		return GameUtils.drawWrappedCentered(fontOffset, str, 0, 0, 154, 0, false, false);
	}

	/**
	 * Rounds a positive value up to the next multiple of 100: 250 gives 300, while 300 and 0 are
	 * returned as is. Java's remainder keeps the sign, so -50 stays -50.
	 */
	public static final int roundUp100(int value) {
		int result = value;
		if (value % 100 > 0) {
			result = (value / 100 + 1) * 100;
		}
		return result;
	}

	/**
	 * Reference-counts an image group. The group is loaded only on the move from 0 to 1 holders,
	 * and a negative index is ignored.
	 */
	public static final void acquireResource(int idx) {
		if (idx < 0) {
			return;
		}
		if (GameState.refCounts[idx] == 0) {
			GameLogic.loadImageGroup(idx);
		}
		// Each acquire must be matched by a releaseResource, or the group's images are never
		// dropped.
		GameState.refCounts[idx] = GameState.refCounts[idx] + 1;
	}

	/**
	 * Releasing an index that is not held is ignored, so the count never goes negative. At zero,
	 * the index's blobs are the resources from data[idx + 40] up to but not including
	 * data[idx + 41].
	 */
	public static final void releaseResource(int idx) {
		if (idx < 0) return;
		if (GameState.refCounts[idx] == 0) return;
		GameState.refCounts[idx] = GameState.refCounts[idx] - 1;
		if (GameState.refCounts[idx] != 0) return;
		// drop the blobs; they are loaded again on the next acquire
		for (int i = GameState.data[idx + 40]; i < GameState.data[40 + (idx + 1)]; i++) {
			GameState.images[i] = null;
		}
	}

	/**
	 * Zeroes entry 2 of recentOptions and then persists the whole array.
	 */
	public static final void resetCounters() {
		GameState.recentOptions[2] = 0;
		GameLogic2.saveRecentOptions();
	}

	/**
	 * Starts the tiered directional search of findBestTarget from unit with no cell excluded.
	 */
	public static final int computeMove(int unit, int dir) {
		boolean[] excluded = new boolean[25];
		for (int i = 0; i < excluded.length; i++) {
			excluded[i] = false;
		}
		return findBestTarget(unit, dir, excluded);
	}

	// Candidates ahead in the given direction start at tier 3; mostly aligned ones drop to 2,
	// those within 12 of the axis to 1. Lower tier wins, then shorter distance.
	private static final int findBestTarget(int unit, int direction, boolean[] excluded) {
		// Directions 0, 4 and 7 take +y and 2, 5 and 6 take -y; then 1, 4 and 5 take -x and 3, 6
		// and 7 take +x. Any other value leaves both at 0, nothing counts as aligned and unit is
		// returned.
		int dx = 0, dy = 0;
		switch (direction) {
		case 0:
		case 4:
		case 7: dy = 1; break;
		case 2:
		case 5:
		case 6: dy = -1; break;
		}
		switch (direction) {
		case 1:
		case 4:
		case 5: dx = -1; break;
		case 3:
		case 6:
		case 7: dx = 1; break;
		}

		// A diagonal has dx set, so it is searched as horizontal and its dy plays no part.
		boolean horizontal = dx != 0;
		boolean vertical = !horizontal;

		short px = GameLogic2.getRectCenterX(unit);
		short py = EntityManager.getRectCenterY(unit);
		int best = unit;
		int bestDist = 999999;
		int bestTier = 999999;

		for (int i = 0; i < 25; i++) {
			// The starting cell is never chosen. Even after best moves on, its own offset is 0 and
			// fails the aligned test.
			if (best == i) continue;
			if (excluded[i]) continue;
			// A -500 in the first int of a cell's four-int slotRects entry takes that cell out of
			// navigation.
			if (GameState.slotRects[i << 2] == -500) continue;

			short cx = GameLogic2.getRectCenterX(i);
			short cy = EntityManager.getRectCenterY(i);
			int dxi = cx - px;
			int dyi = cy - py;

			String why = "";
			int adx = dxi < 0 ? -dxi : dxi;
			int ady = dyi < 0 ? -dyi : dyi;
			int dist = dxi * dxi + dyi * dyi;
			int tier = 3;

			// A cell must be strictly ahead on the searched axis; cells level with the start, such
			// as dxi 0 when moving horizontally, are dropped.
			boolean aligned = (horizontal && dx * dxi > 0) || (vertical && dy * dyi > 0);
			if (aligned) {
				why += "a";
				// The candidate is compared at tiers 3, 2 and 1 in turn, and beating the best at
				// any of them is enough. It is then stored with its final, lowest tier.
				boolean betterTier = tier < bestTier || (tier == bestTier && dist < bestDist);
				boolean tighten = (horizontal && ady <= adx) || (vertical && adx <= ady);
				if (tighten) {
					tier--;
					betterTier |= tier < bestTier || (tier == bestTier && dist < bestDist);
					why += "b";
					boolean tight = (horizontal && ady < 12) || (vertical && adx < 12);
					if (tight) {
						tier--;
						betterTier |= tier < bestTier || (tier == bestTier && dist < bestDist);
						why += "c";
					}
				}
				// Moving right from (50,50): a cell at (80,55) is ahead, with ady 5 <= 30 and 5 <
				// 12, so it is tier 1. A cell at (70,90) stays tier 3 and loses even though it is
				// nearer.
				if (betterTier) {
					bestTier = tier;
					bestDist = dist;
					best = i;
					why += "d";
				}
			}
		}
		return best;
	}

	/**
	 * Clears the first four stateFlags and all of stateValues, resets the entity, input and queue
	 * modules, and sets mode 3.
	 */
	public static final void resetTables() {
		for (int i = 0; i < 4; i++) {
			GameState.stateFlags[i] = 0;
		}
		EntityManager.reset();
		InputHandler.reset();
		EntityManager.resetSelection();
		GameLogic.setMode(3);
		for (int i = 0; i < GameState.stateValues.length; i++) {
			GameState.stateValues[i] = 0;
		}
		GameLogic.resetQueue();
		GameState.stateCounter = 0;
	}

	/**
	 * Rewrites slot 8 of the unit's 11-int record. Both 16-bit halves become the low 16 bits of
	 * toSignedShort's result, so a result of 5 gives 0x00050005.
	 */
	public static final void updateRowFlags(int unit) {
		int base = unit * 11;
		GameState.slots[base + 8] = ((GameLogic.toSignedShort(GameState.slots[base + 8] & 0xffff) << 16) & ~0xffff)
				| (GameLogic.toSignedShort(GameState.slots[base + 8] & 0xffff) & 0x0000ffff);
	}

	/**
	 * Gives the first row in costTable, in rows of three ints, for a unit type. Types not listed,
	 * such as 0, 3 or 13, give 0 and so share type 1's rows.
	 */
	public static final int getIndexOffset(int unitType) {
		switch(unitType) {
		case -1:return 0x1A;
		case  1:return 0x00;
		case  2:return 0x04;
		case  4:return 0x10;
		case  5:return 0x08;
		case  6:return 0x0C;
		case  7:return 0x16;
		case  8:return 0x1E;
		case  9:return 0x21;
		case 10:return 0x13;
		case 11:return 0x22;
		case 12:return 0x26;
		case 14:return 0x2A;
		case 15:return 0x2E;
		case 16:return 0x32;
		}
		return 0;
	}

	/**
	 * Draws small sprites only for items whose top four bits equal 4. Bits 6 to 11 pick a layout
	 * and the low six bits how many of its places are filled.
	 */
	public static final void drawIcons(int item, int x, int y) {
		if (((item>>28)&0xf) != 4) return;

		// An item of 0x40000000 | (3 << 6) | 2 uses layout 3 with a value of 2, drawing at (x - 2,
		// y - 4) and (x + 2, y - 4). Layouts other than 1 and 3 to 6 draw nothing, and layout 1
		// draws only for a value of exactly 1.
		int membersLeft = item&0x3f;
		switch ((item>>6)&0x3f) {
		case 1:
			if (membersLeft == 1) drawSprite(x, y - 4, 0x64);
			break;
		case 3:
			if (membersLeft >= 1) drawSprite(x - 2, y - 4, 0x64);
			if (membersLeft >= 2) drawSprite(x + 2, y - 4, 0x64);
			if (membersLeft >= 3) drawSprite(x, y, 0x64);
			break;
		case 4:
			if (membersLeft >= 1) drawSprite(x - 2, y - 4, 0x55);
			if (membersLeft >= 2) drawSprite(x + 2, y - 4, 0x55);
			if (membersLeft >= 3) drawSprite(x - 2, y, 0x64);
			if (membersLeft >= 4) drawSprite(x + 2, y, 0x64);
			break;
		case 5:
			if (membersLeft >= 1) drawSprite(x - 2, y - 4, 0x46);
			if (membersLeft >= 2) drawSprite(x + 2, y - 4, 0x46);
			if (membersLeft >= 3) drawSprite(x, y - 4, 0x46);
			if (membersLeft >= 4) drawSprite(x - 2, y, 0x64);
			if (membersLeft >= 5) drawSprite(x + 2, y, 0x64);
			break;
		case 6:
			if (membersLeft >= 1) drawSprite(x - 2, y - 4, 0x46);
			if (membersLeft >= 2) drawSprite(x + 2, y - 4, 0x46);
			if (membersLeft >= 3) drawSprite(x, y - 4, 0x46);
			if (membersLeft >= 4) drawSprite(x - 2, y, 0x55);
			if (membersLeft >= 5) drawSprite(x + 2, y, 0x55);
			if (membersLeft >= 6) drawSprite(x, y, 0x55);
			break;
		}
	}

	private static void drawSprite(int x, int y, int alpha) {
		TileRenderer.drawRotatedTile(150, x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
	}

	/**
	 * Stores entry 11 for idx from level and two 5-bit fields of field 0, at bits 25 to 29 and 20
	 * to 24.
	 */
	public static final void updateEquipStats(int idx, int level) {
		int group = 200;
		int stat3Dec = 1;
		int stat4Dec = 1;
		if(level<8) {
			stat3Dec = GameLogic2.getLevelValue((GameLogic2.getFieldValue(idx,0)>>25)&31, level);
			stat4Dec = GameLogic2.getLevelValue((GameLogic2.getFieldValue(idx,0)>>20)&31, level);
			group = 200;
			if(((GameLogic2.getFieldValue(idx,0)>>25)&31) == 12 && level == 2) group = 400;
		} else {
			// Level 8 sets the first value to 3 and level 9 to 5, with the second left at 1.
			// Levels of 10 and up keep both at 1.
			if(level==8)      stat3Dec=3;
			else if(level==9) stat3Dec=5;
		}
		int best = stat3Dec>stat4Dec?stat3Dec:stat4Dec;
		// best is at least 1. With group 200, a best of 1 gives 200, which is doubled to 400; a
		// best of 3 gives 600, which stays.
		int heal = group * (1>best?1:best);
		if(heal<=400) heal=heal<<1;
		// The top byte holds level + 1 and the rest holds heal, so level 2 with heal 400 stores
		// 0x03000000 | 400.
		TileRenderer.setEntryValue(idx, 11, ((level+1)<<24) | heal);
	}

	/**
	 * Sums the stat costs of fields 7 and 8. Type 3 then costs 0 and type 18 takes field 13
	 * instead. Finally a share of field 1 is added that grows with getPercent.
	 */
	public static final int computeCost(int idx) {
		int cost = GameUtils.computeStatCost(GameLogic2.getFieldValue(idx,7)) + GameUtils.computeStatCost(GameLogic2.getFieldValue(idx,8));
		int unitType = (GameLogic2.getFieldValue(idx,0)>>25)&31;
		switch(unitType) {
		case  3: cost = 0;break;
		case 18: cost = GameLogic2.getFieldValue(idx,13);break;
		}
		int hp = GameLogic.getPercent(idx);
		// The multiplier is percent / 20 + 1. A percent of 45 gives 3, and capping 100 to 99 keeps
		// the top value at 5 instead of 6.
		if(hp==100) hp=99;
		cost += (hp/20+1)*GameLogic2.getFieldValue(idx,1);
		return cost;
	}

	/**
	 * Records the pending purchase index, clears dirty and drops any pending input.
	 */
	public static final void setBuyIndex(int index) {
		GameState.pendingBuy = index;
		GameState.dirty = false;
		GameUtils.clearInput();
	}

	/**
	 * Replaces menuIds with a new 12-entry array in which every entry is -1, and blanks both
	 * soft-key labels.
	 */
	public static final void resetSoftKeys() {
		GameState.menuIds=null;
		GameState.softKeysReset=true;
		GameState.leftKeyLabel="";
		GameState.rightKeyLabel="";
		GameState.menuIds=new int[12];
		for(int i=0;i<GameState.menuIds.length;i++) GameState.menuIds[i]=-1;
	}

	/**
	 * leftKey true fills dialog slot 0 from the A values, false fills slot 1 from the B values. Types
	 * 2 and 3 add a label or an icon node, kept in front by the maximum priority. Other types only
	 * set entries 0, 1 and 4.
	 */
	public static final void showDialog(boolean leftKey, int type, int index) {
		if(leftKey) {
			InputHandler.setDialogValue(0, 0, type);
			InputHandler.setDialogValue(0, 1, index);
			InputHandler.setDialogValue(0, 4, 0x00);
			if(type==2) {
				EntityManager.getTextWidth(1024, GameState.leftKeyLabel);
				int height = getHeightById(1024);
				// The key position packs x in the high 16 bits and y in the low 16 bits, each read
				// back as a signed short.
				int left= GameLogic.toSignedShort(GameState.leftKeyPos>>16);
				int top = GameLogic.toSignedShort(GameState.leftKeyPos&0xffff);
				int labelId=GameLogic.addTextButton(GameState.leftKeyLabel, index, 0, left,top, GameState.leftKeyAnchor, false);
				// The maximum priority keeps the soft-key node in front of nodes created later by
				// other code.
				GameLogic2.setNodePriority(labelId, Integer.MAX_VALUE);
				EntityManager.bindKeys(labelId,196616,1);
				// Entry 5 and leftKeyNode both keep the new node's id for later lookups.
				InputHandler.setDialogValue(0,5,labelId);
				GameState.leftKeyNode=labelId;
			} else if(type==3) {
				int iconId = GameLogic2.addIconItem(index, 0, GameLogic.toSignedShort(GameState.leftKeyPos>>16), GameLogic.toSignedShort(GameState.leftKeyPos&0xffff), GameState.leftKeyAnchor, false);
				GameLogic2.setNodePriority(iconId, Integer.MAX_VALUE);
				// An icon for index 0x59 is still created and registered in entry 5, but it gets
				// no key binding.
				if(index != 0x59)
				EntityManager.bindKeys(iconId,196616,1);
				InputHandler.setDialogValue(0,5,iconId);
				GameState.leftKeyNode=iconId;
			}
		} else {
			InputHandler.setDialogValue(1, 0, type);
			InputHandler.setDialogValue(1, 1, index);
			InputHandler.setDialogValue(1, 4, 0x00);
			if(type==2) {
				EntityManager.getTextWidth(1024, GameState.leftKeyLabel);
				int height = getHeightById(1024);
				int left = GameLogic.toSignedShort(GameState.rightKeyPos>>16);
				int top  = GameLogic.toSignedShort(GameState.rightKeyPos&0xffff);
				int labelId=GameLogic.addTextButton(GameState.rightKeyLabel, index, 0, left,top, GameState.rightKeyAnchor, false);
				GameLogic2.setNodePriority(labelId, Integer.MAX_VALUE);
				EntityManager.bindKeys(labelId,43,1);
				InputHandler.setDialogValue(1,5,labelId);
				GameState.rightKeyNode=labelId;
			} else if(type==3) {
				int iconId = GameLogic2.addIconItem(index, 0, GameLogic.toSignedShort(GameState.rightKeyPos>>16), GameLogic.toSignedShort(GameState.rightKeyPos&0xffff), GameState.rightKeyAnchor, false);
				GameLogic2.setNodePriority(iconId, Integer.MAX_VALUE);
				EntityManager.bindKeys(iconId,43,1);
				InputHandler.setDialogValue(1,5,iconId);
				GameState.rightKeyNode=iconId;
			}
		}
	}

	/**
	 * Draws a dialog slot. When dialog value 1 is 16 or 'X', it draws tile 63 with overlay 65 or
	 * 64. Otherwise, unless value 0 is 2 or 3, it draws a 16x16 slot icon at col, row.
	 */
	public static final void drawSlot(int unit,int col,int row,int tileHeight,int event,int focus) {
		int enemyValue = GameLogic.getDialogValue(unit,1);
		int thisValue  = GameLogic.getDialogValue(unit,0);
		switch(enemyValue) {
		case 16:
		case 'X':
			if(focus==2) {
				col++;
				row++;
			}
			// The tiles land at (col + 8, row + 9). Focus 2 moves them one pixel right and down,
			// to (col + 9, row + 10).
			int baseY = row+16-14;
			int baseX = col+8-7;
			int overlayTile;
			switch(enemyValue) {
			default:
			case 16:  overlayTile=65;break;
			case 'X': overlayTile=64;break;
			}
			TileRenderer.drawRotatedTile(63,baseX+7,baseY+7, Graphics.HCENTER | Graphics.VCENTER,0);
			TileRenderer.drawRotatedTile(overlayTile,baseX+7,baseY+7, Graphics.HCENTER | Graphics.VCENTER,0);
			break;
		default:
			if(thisValue != 2) {
				if(thisValue != 3) {
					InputHandler.drawSlotIcon(InputHandler.getSlotValueOf(enemyValue),col,row,16,16,focus);
				}
			}
			break;
		}
	}

	/**
	 * Builds the level-up dialog for screens 2 and 4. On any other screen, only the old dialog's
	 * resources are released, the world is reinitialised and selectedUnit is stored.
	 */
	public static final void showLevelUpDialog(int unit, int curLevel, int maxLevel) {
		// A previous dialog is released first; dialogId is set again further down, so the next
		// call can release this one.
		if(GameState.dialogId != -1) GameLogic.releaseResources();
		GameLogic2.initWorld();
		GameState.selectedUnit=unit;

		if(GameState.screenId==2 || GameState.screenId==4){
			GameState.curLevel = curLevel;
			GameState.maxLevel = maxLevel;
			// levelLeft means a level remains, withinBase that the next level's requirement fits
			// within the selected level levelBase, and enoughHeld that the gold held pays for it.
			boolean levelLeft = (GameState.curLevel < GameState.maxLevel);
			boolean withinBase = false;
			boolean enoughHeld = false;
			if(levelLeft) {
				int type=-1;
				// A unit's type is the first int of its 11-int record in slots, and -1 means no
				// unit.
				if(unit != -1)  type = GameState.slots[unit*11];
				// Column 1 of a row is compared against levelBase, column 0 against the bonus
				// held, and getBonus returns column 2. Type 2 at level 1 reads its cost from index
				// (4 + 1) * 3 + 1 = 16.
				int cost = GameState.costTable[(getIndexOffset(type)+GameState.curLevel)*3+1];
				if(GameState.selectedUnit != -1)  type = GameState.slots[GameState.selectedUnit*11];
				int have = 0;
				// Screen 2 compares against stored int 0 and screen 4 against stored int 2.
				if((GameState.screenId==2)) have = GameLogic.getStoredInt(0);
				else if(GameState.screenId==4) have = GameLogic.getStoredInt(2);
				withinBase = (cost <= GameState.levelBase);
				if(withinBase) {
					// enoughHeld is only computed when withinBase holds, so it stays false
					// whenever the level requirement fails.
					enoughHeld = have >= GameState.costTable[(getIndexOffset(type)+curLevel)*3];
				}
			}

			int type=-1;
			if(GameState.selectedUnit != -1)  type = GameState.slots[GameState.selectedUnit*11];
			// nextLevel is capped at maxLevel, so at the maximum level the cost and text rows of
			// the top level are used.
			int nextLevel = GameState.curLevel+1;
			if(nextLevel>GameState.maxLevel) nextLevel=GameState.maxLevel;

			GameState.dialogId = TileRenderer.createObject(0x16,0,0x21,0x65,0x6e, 0x06,true);

			String sStatus = GameState.strings[0x6b];
			// %1 takes one of two strings, chosen by whether curLevel has reached maxLevel.
			if(GameState.curLevel >= GameState.maxLevel) sStatus = replacePlaceholder(sStatus, GameState.strings[0x56], 1);
			else                                         sStatus = replacePlaceholder(sStatus, GameState.strings[0x4e], 1);

			if(GameState.screenId==2) {
				int stringOffset = 0;
				switch(type) {
				// String indexes step with nextLevel; type 1 at next level 2 uses 0x94 + 1 = 0x95.
				// Type 9 always uses 0x8c, and unlisted types use 0x8d.
				case  1: stringOffset=0x94+(nextLevel-1);break;
				case  2: stringOffset=0x98+(nextLevel-1);break;
				case  4: stringOffset=0xa4+(nextLevel-1);break;
				case  5: stringOffset=0x9c+(nextLevel-1);break;
				case  6: stringOffset=0xa0+(nextLevel-1);break;
				case -1: stringOffset=0x8d+(nextLevel-1);break;
				case  7: stringOffset=0x88+(nextLevel-1);break;
				case  8: stringOffset=0x91+(nextLevel-1);break;
				case  9: stringOffset=0x8c;break;
				case 10: stringOffset=0xa7+(nextLevel-1);break;
				default: stringOffset=0x8d;break;
				}
				sStatus = replacePlaceholder(sStatus, GameState.strings[stringOffset], 2);
			}
			// Type 9 zeroes the parameter curLevel, which the completion check below reads;
			// GameState.curLevel is untouched.
			if(type == 9) {
				curLevel = 0;
			}
			boolean showCost = true;
			// The cost shown is one more than the value checked in withinBase.
			int cost = GameState.costTable[(getIndexOffset(type)+(nextLevel-1))*3+1] + 1;
			int bonus = GameState.costTable[(getIndexOffset(type)+(nextLevel-1))*3];
			// The cost text is hidden only when a level remains but its requirement does not fit
			// levelBase.
			if(!withinBase && levelLeft) showCost = false;
			String sMessage;
			if(showCost) {
				String sBonus;
				// At the maximum level, %4 is left empty and only the cost line in %5 is filled.
				if(GameState.curLevel >= GameState.maxLevel) sBonus = replacePlaceholder(sStatus, "", 4);
				else sBonus = replacePlaceholder(sStatus, replacePlaceholder(GameState.strings[0x6c], "" + bonus, 1), 4);
				sMessage = replacePlaceholder(sBonus, replacePlaceholder(GameState.strings[0x6d], "" + cost, 1), 5);
			} else {
				// When the cost is hidden, %4 takes string 0x6e with the cost and %5 is emptied.
				sMessage = replacePlaceholder(replacePlaceholder(sStatus, replacePlaceholder(GameState.strings[0x6e], "" + cost, 1), 4), "", 5);
			}

			// Display the status
			GameUtils.openTextBox(0,sMessage,0x21,0x0d,0x6e,0xab, 7, 2, 0xf);
			// The right soft key is set before the left. Both use type 1, so showDialog only
			// records the values and creates no node.
			showDialog(false,1,0x17);
			showDialog(true,1,0x18);
			// Flag bit 0 is cleared unless a level remains and enough is held.
			if(!(levelLeft && enoughHeld)) GameUtils.setFlagBit(0,false);
			if(curLevel >= maxLevel) GameLogic2.clearSlotPair(true);

			if(GameState.curLevel+1 <= GameState.maxLevel) {
				if(GameState.curLevel > 0) {
					int levelNode = TileRenderer.createObject(0x1c, GameState.dialogId, 7,3,0x60,0x28, true);
					GameLogic.setValueAt(levelNode,1, GameState.curLevel+1);
					int flag = 0;
					// flag bit 2 means not enough held and bit 1 means the requirement does not
					// fit levelBase. A unit that fits but is short of gold gets 2.
					if(!enoughHeld) flag |= 0x02;
					if(!withinBase) flag |= 0x01;
					GameLogic.setValueAt(levelNode,2,flag);
				} else {
					int levelNode = TileRenderer.createObject(0x1c, GameState.dialogId, 7,3,0x60,0x28, true);
					GameLogic.setValueAt(levelNode,1, GameState.curLevel+1);
					int flag = 0;
					if(!enoughHeld) flag |= 0x02;
					if(!withinBase) flag |= 0x01;
					GameLogic.setValueAt(levelNode,2,flag);
				}
			} else { // At max level
				// At the top level, the node shows the current level rather than the next and
				// carries no flags.
				int levelNode = TileRenderer.createObject(0x1c, GameState.dialogId, 7,3,0x60,0x28, true);
				GameLogic.setValueAt(levelNode,1, GameState.curLevel);
				GameLogic.setValueAt(levelNode,2,0);
			}
		}
	}

	/**
	 * Closes the menu state, resets its colour and puts the cursor, saved copy included, back to
	 * 0.
	 */
	public static final void resetAll() {
		GameState.menuOpen=false;
		GameState.menuColor=0x00;
		setCursor(0,true);
	}

	/**
	 * Draws the level list screen: background, a title bar centred on x 88, up to six rows
	 * starting at scrollOffset, and scroll arrows.
	 */
	public static final void drawLevelList() {
		GameLogic2.drawGradient(0x00009EFF,0x00ffffff);
		GameUtils.drawFrame(10, 10, 156, 183, 13, 14, 15);
		// Title
		int id = (GameState.screenId-8) + 0x72;
		// The title index is 0x72 on screen 8 and moves one string per screen id.
		String title = GameState.strings[id++];
		// Calculates the center of the title bar, draws a rectangle bar, and draws the title string.
		int titleWidth = EntityManager.getTextWidth(1,title)+0x15+0x5;
		// titleWidth is the text plus 26 pixels. The bar starts at 88 - titleWidth / 2 and the
		// title is right-aligned at 88 + titleWidth / 2, so both centre on x 88.
		TileRenderer.drawRotatedTile(81,88-(titleWidth>>1),13,Graphics.TOP | Graphics.LEFT,0);
		GameState.textAlign=0x04;
		GameUtils.drawColoredText(1,title,88+(titleWidth>>1),(0x17-(getHeightById(1)>>1)),Graphics.TOP | Graphics.RIGHT);
		GameState.textAlign=0x00;
		// Six rows
		for(int i=0;i<6;i++) {
			// i picks the on-screen row position, while id = scrollOffset + i picks the data row.
			id = GameState.scrollOffset+i;
			// The rows stop at the first data row that is not visible, so fewer than six can be
			// drawn.
			if(!GameState.slotVisible[id]) break;
			int rowX = GameUtils.getSlotValue(i,0);
			int rowY = GameUtils.getSlotValue(i,1);
			int rowW = GameUtils.getSlotValue(i,2);
			// Level and maximum level

			int level = 0;
			// Levels are read only on screen 8; on other screens level stays 0, so a row is marked
			// only when its slotMax entry is 0 or less.
			if(GameState.screenId==8) level = TileRenderer.readInt(0xa+id*4);
			int levelMax = GameState.slotMax[id*2];
			int fontColor = 0;
			String sName = replacePlaceholder(GameState.strings[0x86], ""+(id+1), 1);
			String sLevel=replacePlaceholder(GameState.strings[0x87], ""+(level),   1);

			// Change the font color if the row is selected
			if(id == GameState.levelBase) fontColor = 0x02;

			GameLogic.drawButton(rowX, rowY, rowW, 0x04+getHeightById(0), sName, fontColor, true);
			if(level>=levelMax) { // Mark rows that reached the maximum level
				TileRenderer.drawRotatedTile(0x2e,rowX,rowY, Graphics.HCENTER | Graphics.VCENTER,0);
			}
		}
		// Scroll arrows
		boolean showUp = false;
		boolean showDown = false;
		if(GameState.scrollOffset>0) showUp = true;
		int rowCount = 0;
		// The row count comes from save data on screen 8 only and is capped at 24.
		if(GameState.screenId==8) rowCount=GameState.saveData[9];
		if(rowCount >= 25) rowCount = 24;
		// The down arrow shows while the last visible row, scrollOffset + 5, is below rowCount.
		// Offset 0 with 10 rows shows it; offset 5 with 10 rows does not.
		if(GameState.scrollOffset+6-1 < rowCount && rowCount < 25) showDown = true;
		int y1 = EntityManager.getRectCenterY(0)-8;
		int y2 = EntityManager.getRectCenterY(5)+8;
		// Both arrows bob with frameCount >> 7; the down arrow subtracts the offset, so it moves
		// opposite to the up arrow.
		if(showUp) TileRenderer.drawRotatedTile(0x30,0xa1,InputHandler.oscillate(y1,3,GameState.frameCount>>7,6),Graphics.BOTTOM | Graphics.RIGHT, 0x03);
		if(showDown) TileRenderer.drawRotatedTile(0x30,0xa1,y2-InputHandler.oscillate(0,3,GameState.frameCount>>7,6),Graphics.TOP | Graphics.RIGHT, 0x01);
	}

	/**
	 * Lays out six row rectangles through GameLogic2.setRect, each 136 by 17 at x 25, with tops at
	 * 42, 68, 94, 120, 146 and 172.
	 */
	public static final void drawBars() {
		int x  = 25;
		int dx = 136;
		int h  = 17;
		for(int i=0;i<6;i++) {
			int y  = 50+i*26-8;
			GameLogic2.setRect(i,x,y,dx,h);
		}
	}

	/**
	 * Draws a header, the value of stored int 4 at the bottom, and for a selected unit a framed
	 * panel with a name, an optional count and an icon followed by markers.
	 */
	public static final void drawStatusPanel() {
		GameState.textAlign = 0x04;
		GameUtils.drawColoredText( 0x401,GameState.strings[0x62],88,0x00,Graphics.TOP | Graphics.HCENTER );
		String sBonus = "" + GameLogic.getStoredInt(4);
		GameUtils.drawColoredText( 0x401,replacePlaceholder(GameState.strings[0x50],sBonus,1),88,220,Graphics.BOTTOM | Graphics.HCENTER );
		GameState.textAlign = 0x00;
		int icon = 0;
		if(GameState.selectedUnit != -1) { // Unit selected
			// num is the unit's save value minus one. It sets both the icon variant and the number
			// of markers drawn.
			int num = GameState.saveData[8+GameState.selectedUnit]-1;
			String name = "";
			// Only unit 0 gets a name and an icon. Other units keep icon 0 and an empty name.
			switch(GameState.selectedUnit) {
			case 0: icon = num + 76;name=GameState.strings[0x72];break;
			default: break;
			}
			String sValue = replacePlaceholder(GameState.strings[0x50],""+GameState.countValue,1);
			int height = getHeightById(0x401);
			int y = height+70+40;
			// This works out to spriteHeight - 31, so an icon taller than 31 pixels pushes y down
			// by the excess.
			int extra = height+79-(y-GameUtils.getSpriteHeight(icon));
			if(extra > 0) y+=extra;
			GameUtils.drawFrame(14,72,149,80,13,14,15); // Background
			GameState.textAlign=0x04;
			GameUtils.drawColoredText(0x401,name,88,75,Graphics.TOP | Graphics.HCENTER); // name
			GameState.textAlign=0x00;
			GameState.graphics.setColor(0x00745537);
			int x;
			if(GameState.countValue > 0) {
				GameUtils.drawColoredText( 0x401,sValue,88,112,Graphics.TOP | Graphics.LEFT);
				int width = GameLogic2.getItemWidth(icon);
				// With a count, the icon moves left by 1.25 widths plus 3 to make room for the
				// value text at x 88. Without one, x + 3 puts the icon's centre at 88.
				x = 88-(width+(width>>2)+0x03);
			} else {
				x = 88-((GameLogic2.getItemWidth(icon)>>1)+0x03); // 3 is margin
			}
			TileRenderer.drawRotatedTile(icon, x+0x03, y, Graphics.BOTTOM | Graphics.LEFT,0); // Draw icon
			// Markers are spaced (i * 13) >> 1 apart, that is at 0, 6, 13, 19 and so on,
			// alternating steps of 6 and 7 pixels.
			for(int i=0; i < num ; i++) TileRenderer.drawRotatedTile(0x2e,x+((i*13)>>1),y, Graphics.VCENTER | Graphics.LEFT,0);
		}
	}

	/**
	 * Tears down the open menu: it destroys the chId node, makes node 0's children visible again,
	 * clears the soft keys and the four slot nodes, and resets the count and cursor.
	 */
	public static final void closeMenus() {
		GameLogic.destroyIfActive(GameState.chId);
		GameState.chId=-1;
		int id= GameState.nodes[GameLogic2.toNodeIndex(0)].childCount>0 ? GameState.nodes[GameLogic2.toNodeIndex(0)].children[0] : -1;
		// The modulo keeps the last update in range: when i reaches childCount it reads child 0
		// just before the loop ends.
		for(int i=0;i<GameState.nodes[GameLogic2.toNodeIndex(0)].childCount;i++,id=GameState.nodes[GameLogic2.toNodeIndex(0)].children[i%GameState.nodes[GameLogic2.toNodeIndex(0)].childCount]) {
			// slotA and slotB are skipped here because they are destroyed further down.
			if(id == GameState.slotA || id == GameState.slotB) continue;
			EntityManager.setVisible(id,true);
			GameLogic.applyFlags(id, 0x80,true);
		}
		TileRenderer.resetDisplay();
		showDialog(false,1,0x2f);
		GameLogic2.clearSlotPair(true);
		GameLogic.destroyIfActive(GameState.slotA);
		GameLogic.destroyIfActive(GameState.slotB);
		GameLogic.destroyIfActive(GameState.slotC);
		GameLogic.destroyIfActive(GameState.slotD);
		// The ids go back to -1 after destroyIfActive, so a later call does nothing for these
		// slots.
		GameState.slotA=-1;
		GameState.slotB=-1;
		GameState.slotC=-1;
		GameState.slotD=-1;
		GameState.hasAnimation=false;
		GameState.countValue=0;
		setCursor(0,true);
	}

	/**
	 * Reads column 2 of the level's row. Type -1 or a level of 0 or less gives 0; type 2 at level
	 * 1 reads index (4 + 0) * 3 + 2 = 14.
	 */
	public static final int getBonus(int unitType, int level) {
		if(unitType == -1 || level <= 0) return 0;
		return GameState.costTable[(getIndexOffset(unitType)+(level-1))*3+2];
	}

	/**
	 * Draws one block of 5-int sprite entries from blockCounts at the packed view position. When
	 * useBlocks is on, blockMode picks the block.
	 */
	public static final void drawSprites() {
		// viewPos packs x in the high 16 bits and y in the low 16 bits.
		int x = GameLogic.toSignedShort(GameState.viewPos>>16);
		int y = GameLogic.toSignedShort(GameState.viewPos&0xffff);
		int blockStart = GameState.blockStarts[0];
		// The index into blockStarts is a running sum of the blockCounts group sizes. Mode 0 skips
		// groups 0 and 1, and modes 2, 1 and 3 go further in that order. A blockMode outside 0 to
		// 3 keeps block 0.
		if (GameState.useBlocks) {
			if     (GameState.blockMode==0) blockStart = GameState.blockStarts[GameState.blockCounts[0]+GameState.blockCounts[1]];
			else if(GameState.blockMode==2) blockStart = GameState.blockStarts[GameState.blockCounts[0]+GameState.blockCounts[1]+GameState.blockCounts[2]];
			else if(GameState.blockMode==1) blockStart = GameState.blockStarts[GameState.blockCounts[0]+GameState.blockCounts[1]+2*GameState.blockCounts[2]];
			else if(GameState.blockMode==3) blockStart = GameState.blockStarts[GameState.blockCounts[0]+GameState.blockCounts[1]+2*GameState.blockCounts[2]+GameState.blockCounts[3]];
		} else {
			blockStart = GameState.blockStarts[0];
		}
		// each entry is 5 ints: tile, x, y, anchor, flags
		int entryCount = GameState.blockCounts[blockStart];
		for(int i = 0; i < entryCount; i++) {
			int idx = blockStart + 1 + i*5;
			// A negative tile index marks an entry that is skipped.
			if(GameState.blockCounts[idx] < 0) continue;

			// Visibility check
			int flag = GameState.blockCounts[idx+4];
			boolean draw = true;
			// Flags of 0x10000 and up use bit 16 as a visibility bit, and only on screen 2. There,
			// hideMode 0 draws the entries whose bit is clear.
			if(flag >= 0x10000) {
				boolean visible = (flag&0x10000) != 0;
				if(GameState.screenId == 2) {
					draw = GameState.hideMode == 0 ? !visible : visible;
				} else {
					draw = true;
				}
			}
			if(draw) {
				int spriteIdx      = GameState.blockCounts[idx];
				// Shifting left 8 then right 10 sign-extends the low 24 bits and divides by 4. Raw
				// 40 gives 10, and a low 24-bit -8 gives -2.
				int spriteOffsetX  = (GameState.blockCounts[idx+1]<<8)>>10;
				int spriteOffsetY  = (GameState.blockCounts[idx+2]<<8)>>10;
				int anchor;
				switch(GameState.blockCounts[idx+3]) {
				case  1:
				case  2:
				case  3:
				case  4:
				case  6:
				case  8:
				case 10:
				case 16:
				case 17:
				case 20:
				case 24:
				case 32:
				case 33:
				case 36:
				case 40: anchor = GameState.blockCounts[idx+3];break;
				default: anchor = Graphics.TOP | Graphics.LEFT;break;
				}
				int blendFlags = GameState.blockCounts[idx+4];
				if(blendFlags>=0x10000) blendFlags = (blendFlags%0x10000);
				// The y offset is subtracted, so a positive value moves the sprite up. Only a low
				// flag value of exactly 4 is passed on as transform 4.
				TileRenderer.drawRotatedTile(spriteIdx,x+spriteOffsetX,y-spriteOffsetY,anchor,(blendFlags==4)?0x4:0);
			}
		}
	}

	/**
	 * True while modeA is nonzero or a cell is active; drawMenuState then adds a left soft key.
	 */
	public static final boolean hasAnyTarget() {
		if(GameState.modeA != 0x00 || GameState.activeCell != -1) return true;
		else                                                                  return false;
	}

	public static final void drawMenuState() {
		// The node tree is rebuilt below, so an open choice menu and the menu stack close with it.
		InputHandler.closeMenu();
		GameState.stackActive=false;
		GameState.dialogId=-1;
		TileRenderer.resetDisplay();
		GameLogic2.initWorld();
		// Each mode sets its own soft keys; modes 2 and 3 also open a text box.
		switch(GameState.mode) {
		case 0:
			if(GameState.dialogId == -1) {
				showDialog(true,1,0x14);
				showDialog(false,1,0x41);
			}
			break;
		case 2:
			int progress = GameState.score;
			int rangeStart = GameLogic.toSignedShort(GameState.scoreTargets>>16);
			int rangeEnd = GameLogic.toSignedShort(GameState.scoreTargets&0xffff);
			int extra = 0;
			String s = GameState.strings[0x64] + replacePlaceholder(GameState.strings[0x50], ""+GameState.playerLevel, 1);
			// s is only measured, to size the box. A text 150 wide gives width 160, extra 26, and
			// a box 160 wide starting at x 88 - 80 = 8.
			int width = 0xa + EntityManager.getTextWidth(0,s);
			if(width>0x86) extra = width-0x86;
			GameState.menuExtra=extra;
			GameState.menuOpen=true;
			showDialog(true,1,0x23);
			showDialog(false,1,0x27);
			String s1 = GameState.strings[0x6a];
			if(progress < rangeStart) {
				s1 = replacePlaceholder(s1,GameState.strings[0x42],1);
			} else {
				s1 = replacePlaceholder(s1,GameState.strings[0x43],1);
			}
			s1 = replacePlaceholder(s1, ""+progress, 2);
			// isLastTurn compares with the low half of scoreTargets, which is the second
			// threshold.
			GameState.isLastTurn = (progress>=rangeEnd);
			setCursor(0,true);
			GameUtils.openTextBox(0,s1,0x58-((0x86+extra)>>1),0x1b, 0x86+extra, 0xa5, 0x09,0x09,0x0f);
			GameState.menuColor=0x100012c;
			break;
		case 3:
			int st = GameLogic.toSignedShort(GameState.scoreTargets>>16);
			int ed = GameLogic.toSignedShort(GameState.scoreTargets&0xffff);
			showDialog(true,1,0x1e);
			String s2 = GameState.strings[0x69];
			s2 = replacePlaceholder(s2,""+st,2);
			s2 = replacePlaceholder(s2,""+ed,3);
			// levelBase is zero-based, so it is shown plus one.
			s2 = replacePlaceholder(s2,""+(GameState.levelBase+1),1);
			GameUtils.openTextBox(0x01,s2,0x22,0x38, 0x6d, 0x61, 0x09,0x09,0x0f);
			GameState.menuColor=0x100012c;
			GameState.flashMsg=true;
			break;
		// Modes other than 0, 2 and 3 always get right key 0x10 and a left key only when
		// hasAnyTarget holds.
		default:
			showDialog(false,1,0x10);
			if(hasAnyTarget()) showDialog(true,1,0x58);
		}
	}

	/**
	 * Draws a menu item without forcing the mark.
	 */
	public static final void drawMenuItem(int kind,byte level,int mode,int item,int equip,int cursor,int x,int y,boolean showEmpty) {
		drawMenuItemImpl(kind,level,mode,item,equip, cursor,x,y,showEmpty, false);
	}

	/**
	 * Draws one menu item by kind. Most kinds draw tile base + level - 1 with level - 1 pips. In
	 * mode 0 they draw the item; in mode 1 they draw the cursor and report the matching sub-icon's
	 * position through setPackedValue.
	 */
	public static final void drawMenuItemImpl(int kind,byte level,int mode,int item,int equip, int cursor,int x,int y,boolean showEmpty, boolean forceMark) {
		boolean mark = false;
		// An empty level is drawn as level 1 with the mark when showEmpty is set, so an empty
		// entry still shows. forceMark adds the mark without changing the level.
		if((level==0 && showEmpty) || forceMark) {
			if(level == 0 && showEmpty)  level=0x01;
			mark = true;
		}
		if(kind==1) {
			if(level != 0 || showEmpty) {
				InputHandler.drawMenuEntry(level,mode,item,equip, cursor,x,y);
				if(mark) TileRenderer.drawRotatedTile(0x46,x+19,y+18, Graphics.BOTTOM | Graphics.RIGHT,0);
			}
		} else if(kind==2) {
			if(level != 0 || showEmpty) {
				TileRenderer.drawRotatedTile(0xf8+(level-0x01),x,y, Graphics.TOP | Graphics.LEFT,0 );
				// Expand the number
				int tx  = x+0x08;
				int ty  = y+0x05;
				if(level>1) {
					// The pips are centred on tx, 5 pixels apart. Level 3 gives ax = tx - 5, with
					// pips at tx - 5 and tx.
					int ax=tx-(level-1)*5/2;
					for(int j2=0;j2<level-1;j2++) TileRenderer.drawRotatedTile(0x2f,ax+j2*5,ty,Graphics.BOTTOM | Graphics.LEFT,0);
				}
				int eid = 0;
				// eid comes from the slot field that equip's bits 24 to 27 select. A zero equip
				// leaves eid 0, which matches no position.
				if(equip != 0) eid = EntityManager.getSlotField(equip, (equip>>24)&0x0f);
				// Equipment icon drawing
				int targetX = 0;
				int targetY = 0;
				for(int m=0;m<4;m++) {
					int tile = 0xfc + GameState.slotLevels[m]-1;
					int dx, dy, eid2;
					switch(m) {
					case 0:dx=2;dy=7;eid2=1;break;
					case 1:dx=6;dy=9;eid2=0;break;
					case 2:dx=10;dy=9;eid2=3;break;
					case 3:dx=13;dy=7;eid2=2;break;
					default:
						dx = 0;
						dy = 0;
						eid2 = 0;
					}
					int px = x+dx;
					int py = y+dy;
					if(mode==1) {
						// Positions 0 to 3 match eid 2, 1, 4 and 3. With no match, targetX and
						// targetY stay 0 and 0 is what gets stored.
						if(eid == eid2+1) {
							targetX=px;
							targetY=py;
						}
					}
					TileRenderer.drawRotatedTile(tile,px,py, Graphics.HCENTER | Graphics.VCENTER,0);
				}
				// The selected cell moves to the matched sub-icon, whether or not one matched.
				if(mode==1) GameLogic2.setPackedValue(targetX,targetY); // Move the selected cell
				if(mode==0x00) {
					if(item != 0 && EntityManager.isItem(item)) TileRenderer.drawItemSlots(item,x+8,y+5);
				} else if(mode==0x01) {
					InputHandler.drawCursor(x+8,y+5,cursor);
				}
				GameState.graphics.setColor(0x000000); // Black
				if(mark) TileRenderer.drawRotatedTile(0x46,x+17,y+14, Graphics.BOTTOM | Graphics.RIGHT,0);
			}
		} else if(kind==3) {
			int tile = 0x100;
			if(GameState.hasExtraIcon) {
				// The integer division runs before the & 1. A percent of 50 gives 1 and tile
				// 0x102, while 20 or 70 give an even quotient and tile 0x101.
				int percent = 100*GameLogic.toSignedShort(GameState.statPacked>>16)/GameLogic.toSignedShort(GameState.statPacked&0xffff);
				tile = 0x100 + (1 + (percent/34 & 1));
			}
			TileRenderer.drawRotatedTile(tile,x,y,Graphics.TOP | Graphics.LEFT,0);
		} else if(kind==4) {
			if(level != 0 || showEmpty) {
				TileRenderer.drawRotatedTile(0x103 + (level-1),x,y, Graphics.TOP | Graphics.LEFT,0 );
				// Expand the number
				int tx  = x+0x0b;
				int ty  = y+0x0e;
				if(level>1) {
					int ax=tx-(level-1)*5/2;
					for(int j2=0;j2<level-1;j2++) TileRenderer.drawRotatedTile(0x2f,ax+j2*5,ty,Graphics.BOTTOM | Graphics.LEFT,0);
				}
				// Draw arrows
				int targetX = 0;
				int targetY = 0;
				for(int m=0;m<3;m++) {
					// Tile 0x106 needs level 2, 0x108 needs level 3 and 0x107 is always drawn.
					// Positions are centred on each tile's own size.
					int tile = m + 0x106;
					// Show only as many as the level allows
					if(m==0 && level<2) continue;
					if(m==2 && level<3) continue;
					int dx, dy;
					switch(m) {
					case 0:dx=2;dy=1;break;
					case 1:dx=1;dy=5;break;
					case 2:dx=1;dy=10;break;
					default:
						dx = 0;
						dy = 0;
					}
					int px = x+dx+(GameLogic2.getItemWidth(tile)>>1);
					int py = y+dy+(GameUtils.getSpriteHeight(tile)>>1);
					if(mode==1) {
						// Addition binds tighter than |, so the match is against 0x30000000 | (m +
						// 1).
						if(equip == (0x30000000|m+0x01)) {
							targetX=px;
							targetY=py;
						}
					}
					TileRenderer.drawRotatedTile(tile, px, py, Graphics.HCENTER | Graphics.VCENTER,0);
				}
				if(mode==1) GameLogic2.setPackedValue(targetX,targetY); // Move the selected cell
				if(mode==0x00) {
					if(item != 0x00) GameLogic2.drawItemIcon(item, x+0x0b, y+0x0e);
				} else if(mode==0x01) {
					InputHandler.drawCursor(x+0x0b,y+0x0e,cursor);
				}
				GameState.graphics.setColor(0x000000); // Black
				if(mark) TileRenderer.drawRotatedTile(0x46,x+16,y+16, Graphics.BOTTOM | Graphics.RIGHT,0);
			}
		} else if(kind==5 || kind==6) {
			if(level != 0 || showEmpty) {
				TileRenderer.drawRotatedTile(0x10c + (level-1),x,y, Graphics.TOP | Graphics.LEFT,0 );
				// Expand the trail
				int tx  = x+0x09;
				int ty  = y+0x06;
				if(level>1) {
					int ax=tx-(level-1)*5/2;
					for(int j2=0;j2<level-1;j2++) TileRenderer.drawRotatedTile(0x2f,ax+j2*5,ty,Graphics.BOTTOM | Graphics.LEFT,0);
				}
				int heroNum = 0;
				// heroNum is bits 21 to 23 of equip plus one, and 0 when there is no equip.
				if(equip != 0) heroNum = ((equip>>21)&0x07)+1;
				int targetX = 0;
				int targetY = 0;
				for(int m2=0;m2<0x04;m2++) {
					// m runs 3, 0, 1, 2, so the fourth tile is drawn first and the rest paint over
					// it. Level n shows the first n tiles.
					int m = (m2+3)%4;
					if(m+1 > level) continue;
					int tile;
					int num2;
					// Kind 5 matches heroNum 1 to 4 and kind 6 matches 5 to 8, so the same four
					// positions serve both ranges.
					if(kind==5) {
						tile=m+0x110;
						num2 = m+0x01;
					} else {
						tile=m+0x114;
						num2 = m+0x04+0x01;
					}
					int dx, dy;
					switch(m) {
					case 0:dx=1;dy=6;break;
					case 1:dx=6;dy=8;break;
					case 2:dx=12;dy=8;break;
					case 3:dx=17;dy=5;break;
					default:
						dx = 0;
						dy = 0;
					}
					int px = x+dx;
					int py = y+dy;
					if(mode==1 && heroNum == num2) {
						targetX=px;
						targetY=py;
					}
					TileRenderer.drawRotatedTile(tile, px,py, Graphics.HCENTER | Graphics.VCENTER,0);
				}
				if(mode==1) GameLogic2.setPackedValue(targetX,targetY); // Move the selected cell
				if(mode==0x00) {
					if(item != 0 && EntityManager.isItem(item)) TileRenderer.drawItemSlots(item,x+9,y+6);
				} else if(mode==0x01) {
					InputHandler.drawCursor(x+9,y+6,cursor);
				}
				GameState.graphics.setColor(0x000000); // Black
				if(mark) TileRenderer.drawRotatedTile(0x46,x+17,y+17, Graphics.BOTTOM | Graphics.RIGHT,0);
			}
		} else if(kind==7) {
			if(level != 0 || showEmpty) {
				TileRenderer.drawRotatedTile(0x60 + (level-1),x,y, Graphics.TOP | Graphics.LEFT,0 );
				// Expand the number
				if(level>1) {
					for(int j2=0;j2<level-1;j2++) TileRenderer.drawRotatedTile(0x2f,x+j2*5,y,Graphics.TOP | Graphics.LEFT,0);
				}
				int recover = GameState.slots[100];
				if(mode==0x00) {
					if(item != 0x00) {
						// The icon is centred on half of slot recover's width entry.
						int iconX = x+(GameUtils.getSlotValue(recover,2)>>1);
						int iconY = y+9;
						TileRenderer.drawRotatedTile(0x64+2*(level-1), iconX, y+5, Graphics.TOP | Graphics.HCENTER, 0);
						TileRenderer.drawRotatedTile(0x5f, x+3, y, Graphics.TOP | Graphics.LEFT, 0);
						drawIcons(item, iconX, iconY);
					}
				} else if(mode==0x01) {
					InputHandler.drawCursor(x+(GameUtils.getSlotValue(recover,2)>>1),
						y+(GameUtils.getSlotValue(recover,3)>>1),	cursor);
				}
				if(mark) TileRenderer.drawRotatedTile(0x46,x+12,y+8, Graphics.VCENTER | Graphics.RIGHT,0);
			}
		} else if(kind==8) {
			if(level != 0x00) {
				int savedX = GameState.clipX;
				int savedY = GameState.clipY;
				int savedW = GameState.clipW;
				int savedH = GameState.clipH;
				int tile = 0x98 + (level-1);
				// The clip is inset 4 pixels on each side of the frame tile, so the animation
				// stays inside it. The frame itself is drawn unclipped afterwards.
				TileRenderer.setClipRect(x+4, y+4, GameLogic2.getItemWidth(tile)-8, GameUtils.getSpriteHeight(tile)-8);
				int dx = 0;
				int dy = 0;
				switch(level) {
				case 1: dx=0;dy=1;break;
				case 2: dx=1;dy=1;break;
				case 3: dx=1;dy=1;break;
				default: break;
				}
				if(mode==1) {
					switch(item) {
					// Each item has its own frame count of 14, 12, 15 or 11 frames, advancing
					// every 256 ticks of animTick.
					case 1: tile = 0xa3+((GameState.animTick>>8)%14);break;
					case 2: tile = 0xbc+((GameState.animTick>>8)%12);break;
					case 3: tile = 0xc8+((GameState.animTick>>8)%15);break;
					case 4: tile = 0xb1+((GameState.animTick>>8)%11);break;
					default: break;
					}
					TileRenderer.drawRotatedTile(tile, x+dx, y+dy,Graphics.TOP | Graphics.LEFT,0);
				} else {
					TileRenderer.drawRotatedTile(0x9f+((GameState.animTick>>8)%4), x+dx, y+dy,Graphics.TOP | Graphics.LEFT,0);
				}
				// The clip is restored before the frame is drawn, so the frame covers the edges of
				// the animation.
				TileRenderer.setClipRect(savedX,savedY,savedW,savedH);
				TileRenderer.drawRotatedTile(0x98 + (level-1),x,y, Graphics.TOP | Graphics.LEFT,0 );
			}
		} else if(kind==9) {
			if(level != 0x00) {
				boolean shake = false;
				// The shake needs node 3 to be shown and bits 6 to 10 of its field 0 to be zero.
				if(GameLogic2.isNodeHidden(0x03) == false
				   && ((GameLogic2.getFieldValue(0x03,0)>>6)&255&31) == 0) shake=true;
				TileRenderer.drawRotatedTile(0x5b,x,y+0x03, Graphics.TOP | Graphics.LEFT,0 ); // background
				// Each axis moves by (nextRandom() % 2) * 2 - 1, which is -1 or +1 for a
				// nonnegative random value. Only the drawings after this line are shifted.
				if(shake) { x += (GameLogic2.nextRandom()%2)*2-1; y += (GameLogic2.nextRandom()%2)*2-1; }
				TileRenderer.drawRotatedTile(0x5a,x,y, Graphics.TOP | Graphics.LEFT,0 );
				// Tile 0x5c blinks with bit 9 of animTick, showing for 512 ticks and then hiding
				// for 512.
				if(shake && ((GameState.animTick>>9)&1) == 1) {
					TileRenderer.drawRotatedTile(0x5c,x+2,y+1, Graphics.TOP | Graphics.LEFT,0);
				}
				if(mark) TileRenderer.drawRotatedTile(0x46,x+5,y+9, Graphics.VCENTER | Graphics.RIGHT,0);
			}
		} else if(kind==10 && level != 0x00) {
			if(level == 2) {
				// min(0x9b, 176) is 155 and half of it is 77, so the panel's left edge is 88 - 77
				// = 11 and arrowX is 36.
				int arrowX = 0x58 - (GameUtils.min(0x9b,176) >> 1) + 5 + 20;
				int arrowY = GameState.panelY + 0x2f - 5 + 13;
				// Panel modes 12 and 13 pass the y through TileRenderer.mapPosition, as level 1
				// does below.
				if(GameState.panelMode == 12 || GameState.panelMode == 13) arrowY = TileRenderer.mapPosition(arrowY);
				TileRenderer.drawRotatedTile(0x119,arrowX,arrowY, Graphics.BOTTOM | Graphics.RIGHT,0);
				if(mark) TileRenderer.drawRotatedTile(0x46,arrowX,arrowY, Graphics.BOTTOM | Graphics.RIGHT,0);
			} else if(level == 3) {
				GameUtils.drawTiled( 0x11c,0x58 - (GameUtils.min(0x9b,176) >> 1) + 0x0a,GameState.panelY + 0x2f - 3, 0x07,0x12);
				TileRenderer.drawRotatedTile(0x11b,0x58 - (GameUtils.min(0x9b,176) >> 1),               GameState.panelY + 0x2f - 3, Graphics.TOP | Graphics.LEFT,0); // Left
				TileRenderer.drawRotatedTile(0x11b,0x58 - (GameUtils.min(0x9b,176) >> 1)  + 0x1b,GameState.panelY + 0x2f - 3, Graphics.TOP | Graphics.RIGHT,0x4); // right
			}
			if(level >= 1) {
				if(level == 3) {
					int right = x+0xd;
					int iconY = y+18;
					// slots 0x87 and 0x92 hold the two item ids. Level 3 shows them side by side,
					// scaled when they are items.
					int id = GameState.slots[0x87];
					int iconX = (x+right)>>1;
					if (id != 0) {
						if(EntityManager.isItem(id)) TileRenderer.drawItemSlotsScaled(id,iconX,iconY,0x4b);
						else                             GameLogic2.drawItemIcon(id,iconX,iconY);
					}
				} else {
					int arrowX = x-2+0x0c;
					int arrowY = y+6+10;
					if(level == 1) {
						if(GameState.panelMode == 12 || GameState.panelMode == 13) arrowY = TileRenderer.mapPosition(arrowY);
						TileRenderer.drawRotatedTile(0x118,arrowX,arrowY, Graphics.BOTTOM | Graphics.RIGHT,0);
						if(mark) TileRenderer.drawRotatedTile(0x46,arrowX,arrowY, Graphics.BOTTOM | Graphics.RIGHT,0);
					}
					int id = GameState.slots[0x87];
					int iconX = (x-2+arrowX)>>1;
					int iconY = y+6+5;
					if(id != 0x00) GameLogic2.drawItemIcon(id,iconX,iconY);
				}
			}
			if(level >= 2) {
				if(level == 3) {
					int right = x+0xd+0x0d;
					int iconY = y+18;
					int id = GameState.slots[0x92];
					int iconX = (x+0xd+right)>>1;
					if (id != 0) {
						if(EntityManager.isItem(id)) TileRenderer.drawItemSlotsScaled(id,iconX,iconY,0x4b);
						else                             GameLogic2.drawItemIcon(id,iconX,iconY);
					}
				} else {
					int right = x+0x07+0x0c;
					int id = GameState.slots[0x92];
					int iconX = (x+0x07+right)>>1;
					if (id != 0) GameLogic2.drawItemIcon(id,iconX,y+0x03+5);
				}
			}
			// Level 3 draws its background strip before the icons and this second strip after
			// them, so the strip lies over the icons.
			if(level == 3) {
				int markX = 0x58 - (GameUtils.min(0x9b,176) >> 1) + 0x1b;
				GameUtils.drawTiled( 0x11e,0x58 - (GameUtils.min(0x9b,176) >> 1) + 0x0a,GameState.panelY + 0x2f - 3, 0x07,0x12);
				TileRenderer.drawRotatedTile(0x11d,0x58 - (GameUtils.min(0x9b,176) >> 1),               GameState.panelY + 0x2f - 3, Graphics.TOP | Graphics.LEFT,0); // Left
				TileRenderer.drawRotatedTile(0x11d,0x58 - (GameUtils.min(0x9b,176) >> 1)  + 0x1b,GameState.panelY + 0x2f - 3, Graphics.TOP | Graphics.RIGHT,0x4); // right
				if(mark) TileRenderer.drawRotatedTile(0x46,markX,GameState.panelY + 0x2f - 3, Graphics.TOP | Graphics.RIGHT,0);
			}
		}
		// The colour is reset to black for the next caller, whichever kind was drawn.
		GameState.graphics.setColor(0);
	}

	public static final void addProgress(int amount) {
		// The high half of scoreTargets is the first threshold and the low half the second. A popup
		// shows only when this step crosses a threshold: progress 8 plus 3 crosses 10. The second
		// threshold is tested first, so a jump over both shows only its message.
		if(GameState.score < GameLogic.toSignedShort(GameState.scoreTargets&0xffff)
		   && GameState.score+amount >= GameLogic.toSignedShort(GameState.scoreTargets&0xffff)) {
			GameLogic2.resetSlots();
			String s= replacePlaceholder(GameState.strings[0x4c],
			                                 GameState.strings[0x4b] + " " + GameState.strings[0x4a]
			                                 ,1);
			// The popup is centred on y 110 using half the measured text height; 3000 and 3 are
			// passed through as given.
			InputHandler.showPopup(s,0x01,0x58,0x6e-measureText(1,s,0x9a,0)/2,0,0,3000,0x03);
		} else if(GameState.score < GameLogic.toSignedShort(GameState.scoreTargets>>16)
		   && GameState.score+amount >= GameLogic.toSignedShort(GameState.scoreTargets>>16)) {
			GameLogic2.resetSlots();
			String s= replacePlaceholder(GameState.strings[0x4c],GameState.strings[0x4a],1);
			InputHandler.showPopup(s,0x01,0x58,0x6e-measureText(1,s,0x9a,0)/2,0,0,3000,0x03);
		}
		// score changes only after both checks, so the thresholds are compared with the old score.
		GameState.score += amount;
	}

	/**
	 * Moves the selected entry one step in a direction. It returns when nothing is selected.
	 */
	public static final void moveSelection(int direction) {
		if(GameState.selectedEntry == -1) return;
		// Cells are excluded by mode, then the same tiered search as computeMove runs. In
		// state 1, cells 0x12 and 0x13 follow nodes 0 and 1.
		boolean[] excluded = new boolean[0x19];
		for(int i=0;i<excluded.length;i++) {
			excluded[i] = false;
			// Mode 0 always drops cells 2, 16 and 11. It keeps exactly one of 14 and 15, depending
			// on whether the level of slot 0x8e is above 1, and drops 4 when both of its slots are
			// at level 0.
			if(GameState.mode==0) {
				if(i==0x02 || i==0x10 || i==0x0b             ) excluded[i]=true;
				if(i==15 && GameState.levels[GameState.slots[0x8e]]>1) excluded[i]=true;
				if(i==14 && GameState.levels[GameState.slots[0x8e]]<=1) excluded[i]=true;
				if(i== 4 && GameState.levels[GameState.slots[0x20]]==0
				         && GameState.levels[GameState.slots[0x15]]==0) excluded[i]=true;
			} else if(GameState.mode==1) {
				// Mode 1 always drops cells 13, 14 and 17. Any other mode excludes nothing.
				if(i==13 || i==14 || i==0x11                 ) excluded[i]=true;
				else if(i>=0x12 && i<0x14                    ) {
					if(GameLogic2.isNodeHidden(i-0x12)
					   || ((GameLogic2.getFieldValue(i-0x12, 0)>>6)&255&31) == 5) excluded[i]=true;
				}
				else if(i==0x0c                              ) {
					if(GameLogic2.isNodeHidden(3)                               ) excluded[i]=true;
				}
				else {
					// Other cells are dropped when a slot maps to them and the level in field 10
					// of its record is 0. Cells without a slot stay.
					int slotId = GameLogic2.findSlotById(i);
					if(slotId != -1) {
						if(GameState.levels[GameState.slots[slotId*11+0x0a]]==0) excluded[i]=true;
					}
				}
			}
		}
		// The result is selected even when no cell qualified, in which case findBestTarget returns
		// the current entry.
		EntityManager.selectEntry(findBestTarget(GameState.selectedEntry,direction,excluded));
	}
}
