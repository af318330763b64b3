/*
 * Runs the game's frame-by-frame work on the static fields of GameState. updateFrameTimer turns
 * the wall clock into a smoothed time and a per-frame delta, and runTick spends that delta on two
 * packed animations and on the timers of the screen components. Screen changes go through
 * triggerAction in numbered steps, handleMenuItem dispatches menu rows read from tableData, and
 * directional focus moves pick among 25 placement rectangles. Two icon slots are kept as a
 * 12-entry code table plus the widget ids slotD and slotC, which showIconSlot creates and
 * resetSelections releases. The rest builds the upgrade and result panels, draws buttons, badges
 * and the level list, and resets session and level state.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static and works on GameState's static fields, so all callers share the same
 * timing, queue, slot and component state.
 */
public class GameLoop {

    /**
     * Looks up the image that GameEngine.findSlot maps the id to, with 0 as the second argument,
     * and returns its pixel height; drawResultPanel and drawButtonFull use it to place sprites by
     * their height.
     */
    public static int getItemHeight(int id) {
        return GameState.images[GameEngine.findSlot(id, 0)].getHeight();
    }

    /**
     * GameState.time advances by a smoothed step rather than the raw clock, and the step is
     * published as GameState.delta for runTick and the timers. The steps must run in this order
     * because delta briefly holds the old time.
     */
    public static void updateFrameTimer() {
        GameState.frameCount++;
        // prevTime is last frame's smoothed time, not the last raw reading, so the step computed
        // from it measures how far the clock has moved from where the smoothed time stands;
        // elapsed is also stored in GameState.elapsed for the averaging below.
        GameState.prevTime = GameState.time;
        // rawStep is the raw wall-clock step, kept apart from the smoothed delta so that a clock jump
        // can be caught below.
        int elapsed = GameState.elapsed = (int) System.currentTimeMillis() - GameState.startTime;
        int rawStep = elapsed - GameState.prevTime;
        // timeSamples is a four-entry window with the newest reading at index 3; shifting left
        // drops the oldest before the new one is stored.
        for (int k = 0; k < 3; k++)
            GameState.timeSamples[k] = GameState.timeSamples[k + 1];

        GameState.timeSamples[3] = GameState.elapsed;
        // sampleCount stops at 4, so after the first four frames the average spans the whole
        // window.
        if (GameState.sampleCount < 4)
            GameState.sampleCount++;
        // avgStep is the mean gap across the filled part of the window: newest minus oldest held
        // sample, divided by the number of gaps. Example with samples 100, 133, 166, 200 and count
        // 4: (200 - 100) / 3 = 33. With a single sample there is no gap, so the step is 0.
        if (GameState.sampleCount > 1)
            GameState.avgStep = (GameState.elapsed - GameState.timeSamples[4 - GameState.sampleCount])
                    / (GameState.sampleCount - 1);
        else
            GameState.avgStep = 0;
        // delta holds the old time here so that, after the two updates below, subtracting it
        // leaves the step taken this frame.
        GameState.delta = GameState.time;
        // Time first moves on by the average step, then closes a quarter of the remaining gap to
        // the real elapsed time (the subtraction binds before the shift). Example: time 1000 and
        // avgStep 33 give 1033; elapsed 1050 leaves a gap of 17, 17 >> 2 = 4, so time becomes 1037
        // and delta 37.
        GameState.time += GameState.avgStep;
        GameState.time += GameState.elapsed - GameState.time >> 2;
        GameState.delta = GameState.time - GameState.delta;
        // a clock jump of more than two seconds counts as a normal step
        if (rawStep < -2000 || rawStep > 2000)
            GameState.delta = 10;
        // The quarter-gap pull can move time backwards when elapsed lags the prediction; clamping
        // delta at 0 keeps the delta-driven timers and accumulated from stepping back, even though
        // time itself may have moved back.
        if (GameState.delta < 0)
            GameState.delta = 0;
        // accumulated grows only while running is set, so paused frames add nothing to it.
        if (GameState.running)
            GameState.accumulated += GameState.delta;
        // blinkOn flips once 300 ms of smoothed time have passed since the last flip; lastBlink is
        // set to the current time rather than advanced by 300, so a long frame also delays the
        // flips after it.
        if (GameState.time - GameState.lastBlink > 300) {
            GameState.blinkOn = !GameState.blinkOn;
            GameState.lastBlink = GameState.time;
        }
    }

    /**
     * Any exception from close is swallowed and the field is set to null either way, so a later
     * call finds null and does nothing.
     */
    public static void closeConnection() {
        if (GameState.connection != null) {
            try {
                GameState.connection.close();
            } catch (Exception e) {
            }
            GameState.connection = null;
        }
    }

    /**
     * Runs one tick on the current delta. A pause request or a help request cuts the tick short;
     * otherwise the two packed animations, screen 6 visibility and the timers of slotA, component
     * 0 and slotB advance. Returns false only on the help path, which also leaves frameDone unset.
     */
    public static boolean runTick() {
        if (GameState.pauseRequested) {
            // While a key is held or an action is busy nothing is sent this tick, but the frame is
            // still marked done and true is returned.
            if (GameState.keyHeld || GameState.actionBusy)
                ;
            else {
                // The key code sent is tableData[18] minus 20. keyHeld is set afterwards, so later
                // paused ticks skip this block until keyHeld is cleared.
                GameState.gameCanvas.keyPressed(GameState.tableData[18] - 20);
                resetSelections();
                GameLogic.initObjects();
                GameState.keyHeld = true;
            }
            GameState.frameDone = true;
            return true;
        }
        if (GameState.helpRequested) {
            int screen;
            // The current screen is the cursor list entry at cursorIndex when a cursor exists and
            // the index is not negative, otherwise screen 0; handleMenuItem picks the screen the
            // same way.
            if (GameState.hasCursor && GameState.cursorIndex >= 0)
                screen = GameState.cursorList[GameState.cursorIndex];
            else
                screen = 0;
            // Help runs step 1 of triggerAction for that screen with a nonzero target, so for
            // screen 2 it also preloads GameState.screenId and runs that screen's setup.
            triggerAction(screen, 1, 1);
            return false;
        }
        int screen;
        if (GameState.hasCursor && GameState.cursorIndex >= 0)
            screen = GameState.cursorList[GameState.cursorIndex];
        else
            screen = 0;
        // animA and animB pack a total in bits 0-11 and progress in bits 12-23; percent is
        // progress times 100 over total. Example: triggerAction stores 100, read as total 100 with
        // progress 0, so 0%; once the percent reaches exactly 100 the value is set to 0 and the
        // animation is no longer ticked.
        if (GameState.animA != 0) {
            GameState.animA = GameCanvas.tickAnim(GameState.animA, GameState.delta);
            int percent = (GameState.animA >> 12 & 0xfff) * 100 / (GameState.animA & 0xfff);
            if (percent == 100)
                GameState.animA = 0;
        }
        if (GameState.animB != 0) {
            GameState.animB = GameCanvas.tickAnim(GameState.animB, GameState.delta);
            int percent = (GameState.animB >> 12 & 0xfff) * 100 / (GameState.animB & 0xfff);
            if (percent == 100)
                GameState.animB = 0;
        }
        // On screen 6, each tick that gets this far makes component 0 visible.
        switch (screen) {
        case 6:
            DrawUtil.setVisible(0, true);
            break;
        }
        // slotA, component 0 and slotB have their timers advanced by the same delta, in that
        // order.
        PngEncoder.updateTimers(GameState.slotA, GameState.delta);
        PngEncoder.updateTimers(0, GameState.delta);
        PngEncoder.updateTimers(GameState.slotB, GameState.delta);
        GameState.frameDone = true;
        return true;
    }

    /**
     * step selects what to do for screen action: 0 and 1 set up selection and HUD state, 2 builds the
     * centered message box, 3 refreshes placements, and 4 sets the screen mode only while a screen
     * is active. Other values do nothing.
     */
    public static void triggerAction(int action, int step, int target) {
        // Step 0 enters a screen: selA goes back to 0 and selB to -1, and both menu flags clear.
        // The HUD is then set per action before the mode switch; any action other than 0, 2 and 6
        // starts animA at 100, which runTick reads as total 100 with no progress yet.
        if (step == 0) {
            GameState.selA = 0;
            GameState.selB = -1;
            GameState.menuDirty = false;
            GameState.menuLocked = false;
            // On screen 0 the HUD is hidden. firstVisit is set after the check, so only second and
            // later entries raise hudRestore.
            if (action == 0) {
                GameState.hudEnabled = false;
                if (GameState.firstVisit) {
                    GameState.hudEnabled = false;
                    GameState.hudRestore = true;
                }
                GameState.firstVisit = true;
            } else if (action == 6) {
                // screen 6 keeps its current state
            } else if (action == 2)
                GameState.hudEnabled = false;
            else
                GameState.animA = 100;
            DrawUtil.setScreenMode(action);
            // The condition is true exactly when suspended is false, whatever running holds.
            if (!GameState.suspended && (GameState.running || !GameState.suspended))
                PngEncoder.resetState();
            GameEngine.clearFlags();
            // The tutorial flag is consumed by the first entry to screen 0 that sees it; help is
            // requested only when itemCounts[4] is above zero, and runTick acts on that request on
            // its next tick.
            if (action == 0 && GameState.tutorialPending) {
                GameState.tutorialPending = false;
                if (GameState.itemCounts[4] > 0)
                    GameState.helpRequested = true;
            }
            // lastMode 1 marks that step 0 ran last; step 1 sets it back to 0.
            GameState.lastMode = 1;
            return;
        }
        // Step 1 finishes the entry: cursor 0, component 0 active, and for action 2 with a nonzero
        // target the screen named by GameState.screenId is preloaded and given its own setup.
        if (step == 1) {
            GameLogic.setCursor(0);
            GameState.lastMode = 0;
            GameCanvas.setActive(0, true);
            if (action == 2 && target != 0) {
                GameCanvas.preloadScreen(GameState.screenId);
                switch (GameState.screenId) {
                case 1:
                    GameLogic.updateScroll();
                    PngEncoder.selectItem(GameState.selectedEntry);
                    break;

                case 2:
                    GameScreen.setKeypadLights();
                    GameLogic.layoutMenu();
                    GameLogic.buildLayout();
                    if (GameState.mode == 1)
                        DrawUtil.showCursor();
                    // encodePosition returns x in the high 16 bits and y in the low 16; each half
                    // is sign-extended by toSigned16 and stored again through setCursorValue.
                    if (GameState.cmd != -1) {
                        int position = GameLogic.encodePosition(GameState.cmd);
                        setCursorValue(GameLogic.toSigned16(position >> 16), GameLogic.toSigned16(position & 0xffff));
                    }
                    break;

                // Screens 8 to 11 share the same layout recalculation.
                case 8:
                case 9:
                case 10:
                case 11:
                    PngEncoder.recalcLayout();
                    break;

                case 14:
                    GameScreen.setKeypadLights();
                    break;

                case 15:
                    GameScreen.showTitleScreen();
                    break;

                default:
                    break;
                }
            } else if (action == 0) {
                // Once step 0 on screen 0 has set firstVisit, this clears hudRestore; the HUD is
                // switched on in either case.
                if (GameState.firstVisit) {
                    GameState.hudEnabled = true;
                    GameState.hudRestore = false;
                }
                GameState.hudEnabled = true;
            } else if (action == 2)
                GameState.hudEnabled = true;
            GameEngine.clearFlags();
            return;
        }
        // Step 2 opens the centered message box in slotB, sets up two icon slots and hides the
        // other children of component 0.
        if (step == 2) {
            // Placements are refreshed while the old box is still shown, and animB starts at 200,
            // which is total 200 with progress 0 in runTick's packing.
            if (GameCanvas.isVisible(GameState.slotB))
                GameEngine.refreshPlacements();
            String text = GameState.message;
            GameState.animB = 200;
            // The message text is laid out over the full 128 by 160 area at origin 0,0 with font
            // 1024.
            GameLogic.layoutWindow(1024, text, 0, 0, 128, 160, 11, 11, 15, true);
            GameState.boxW = 128;
            GameState.boxH = 160;
            GameCanvas.setActive(-1, true);
            if (GameCanvas.isVisible(GameState.slotB))
                DrawUtil.releaseSprite(GameState.slotB);
            // The box is centered on (64, 80): at 128 by 160 its origin is 64 - 64 = 0 and 80 - 80
            // = 0. A visible old slotB is released before the new id replaces it.
            GameState.slotB = PngEncoder.createComponent(4, 0, 64 - GameState.boxW / 2, 80 - GameState.boxH / 2,
                    GameState.boxW, GameState.boxH, true);
            boolean twoIcons = true;
            // The widths and font heights measured here are discarded. twoIcons is fixed true, so
            // the icon slots below get item type 3 with subtypes 5 and 6.
            GameLogic.measureText(1024, GameState.strings[1]);
            GameLogic.measureText(1024, GameState.strings[2]);
            GameEngine.getFontHeight(1024);
            GameEngine.getFontHeight(1024);
            GameCanvas.setMaxValue(GameState.slotB, 0x7ffffffe);
            // When a screen is active, resetSelections frees the old slotD and slotC widgets
            // before showIconSlot creates new ones, so the exclusions below compare against the
            // new ids.
            resetSelections();
            if (twoIcons) {
                showIconSlot(true, 3, 5);
                showIconSlot(false, 3, 6);
            } else {
                showIconSlot(true, 3, 70);
            }
            // The loop visits each child of component 0 once: index counts 0 to childCount - 1 and
            // the modulo keeps the last read in range. Example with three children: it visits
            // children[0], [1] and [2], reads children[0] again as index reaches 3, and stops.
            // slotA, the message box and both icon slots are skipped, and slotA is hidden just
            // before.
            if (GameState.slotA != -1 && GameCanvas.isVisible(GameState.slotA)) {
                DrawUtil.setVisible(GameState.slotA, false);
                int index = 0;
                for (int child = GameState.components[resolveSlot(0)].childCount > 0 ? GameState.components[resolveSlot(
                        0)].children[0] : -1; index < GameState.components[resolveSlot(
                        0)].childCount; child = GameState.components[resolveSlot(
                        0)].children[(++index) % GameState.components[resolveSlot(
                        0)].childCount])
                    if (child != GameState.slotA && child != GameState.slotC && child != GameState.slotB
                            && child != GameState.slotD)
                        DrawUtil.setVisible(child, false);

            }
            return;
        }
        // Step 3 only refreshes placements; handleMenuItem uses it after items 10 and 11.
        if (step == 3) {
            GameEngine.refreshPlacements();
            return;
        }
        if (step == 4 && GameState.screenActive)
            DrawUtil.setScreenMode(action);
    }

    /**
     * Each menu item has a four-short row in tableData starting at 550 + item * 4: the kind at
     * offset 0, a value at offset 1 and, at offset 2, a field that findEntryAt uses to skip rows.
     * Only one kind branch can run, since kind is a single value, and kinds 2 and 3 also need
     * GameScreen.tryEnterStage to accept the item.
     */
    public static void handleMenuItem(int item, int arg) {
        short kind = GameState.tableData[550 + (item << 2)];
        short value = GameState.tableData[550 + ((item << 2) + 1)];
        if (kind == 1)
            DrawUtil.playSound(value);
        if (kind == 4) {
            // 1 - count flips 0 and 1; any other count, such as 3, becomes its difference from 1
            // (here -2) after the byte cast. Value 0 also reapplies the options.
            GameState.itemCounts[value] = (byte) (1 - GameState.itemCounts[value]);
            PngEncoder.dismissModal();
            if (value == 0)
                GameScreen.applyOptions();
        }
        if (kind == 5) {
            PngEncoder.dismissModal();
        }
        if (kind == 2 && GameScreen.tryEnterStage(item)) {
            if (item == 7)
                GameState.helpRequested = true;
            if (item == 5) {
                // Item 5 calls destroyApp(false) on the midlet.
                AppMidlet appmidlet = GameState.midlet;
                appmidlet.destroyApp(false);
            }
            if (item == 9)
                PngEncoder.popState();
            // Item 10 first runs the selected target's own menu row through this method, then
            // clears actionBusy and deactivates targetSlot; with no target it only clears
            // actionBusy. Item 11 does the same without running the target. Both end with step 3
            // of triggerAction on the current screen.
            if (item == 10) {
                if (GameState.selectedTarget != -1) {
                    handleMenuItem(GameState.selectedTarget, 1);
                    GameState.actionBusy = false;
                    GameCanvas.setActive(GameState.targetSlot, false);
                } else {
                    GameState.actionBusy = false;
                }
                int screen;
                if (GameState.hasCursor && GameState.cursorIndex >= 0)
                    screen = GameState.cursorList[GameState.cursorIndex];
                else
                    screen = 0;
                triggerAction(screen, 3, GameState.selectedTarget);
            }
            if (item == 11) {
                GameState.actionBusy = false;
                if (GameState.selectedTarget != -1) {
                    GameCanvas.setActive(GameState.targetSlot, false);
                }
                int screen;
                if (GameState.hasCursor && GameState.cursorIndex >= 0)
                    screen = GameState.cursorList[GameState.cursorIndex];
                else
                    screen = 0;
                triggerAction(screen, 3, GameState.selectedTarget);
            }
        }
        if (kind == 3 && GameScreen.tryEnterStage(item)) {
            // Item 1 sets selB to 1, clears menuDirty and finishes the pending work, returning
            // before any other item check.
            if (item == 1) {
                GameState.selB = 1;
                GameState.menuDirty = false;
                PngEncoder.finishPending();
                return;
            }
            // Item 8 raises help, then picks a banner by screen: 2 gives 8, 3 gives 9, 4 gives 10,
            // 5 gives 11, and any other screen except 1 gives 1; screen 1 only sets
            // showCursorFlag.
            if (item == 8) {
                GameState.helpRequested = true;
                if (GameState.screenId == 1) {
                    GameState.showCursorFlag = true;
                    return;
                }
                if (GameState.screenId == 2) {
                    GameLogic.drawBanner(8);
                    return;
                }
                if (GameState.screenId == 4) {
                    GameLogic.drawBanner(10);
                    return;
                }
                if (GameState.screenId == 3) {
                    GameLogic.drawBanner(9);
                    return;
                }
                if (GameState.screenId == 5) {
                    GameLogic.drawBanner(11);
                    return;
                }
                GameLogic.drawBanner(1);
                return;
            }
            // Item 12 applies the palette of the current screen and raises help.
            if (item == 12) {
                DrawUtil.setPalette(GameState.screenId);
                GameState.helpRequested = true;
                return;
            }
            if (item == 14) {
                DrawUtil.clearScreen();
            }
        }
    }

    /**
     * Returns the index-th visible entry of a list kept in tableData, or -1 when there are fewer.
     * The list offset comes from tableData[543 + slot]; in the block at 503 + base, offset 2 holds
     * the entry count and entries start at offset 3. Entries equal to -1, and entries whose menu
     * row has 2 at offset 2, are skipped and not counted. Example: entries 4, -1, 7 with row 7
     * flagged 2: index 0 gives 4, index 1 gives -1.
     */
    public static int findEntryAt(int slot, int index) {
        short base = GameState.tableData[slot + 543];
        int found = 0;
        for (int j = 3; j < GameState.tableData[503 + (base + 2)] + 3; j++) {
            short entry;
            if ((entry = GameState.tableData[503 + (base + j)]) != -1
                    && GameState.tableData[550 + ((entry << 2) + 2)] != 2) {
                if (found == index)
                    return entry;
                found++;
            }
        }

        return -1;
    }

    /**
     * True only for -1; any other value, other negatives included, gives false.
     */
    public static boolean isNoneSelected(int value) {
        switch (value) {
        default:
            return false;

        case -1:
            return true;
        }
    }

    /**
     * -1 passes through unchanged; any other id is mapped to its component array index by
     * GameCanvas.resolveComponent.
     */
    public static int resolveSlot(int id) {
        if (id == -1)
            return -1;
        else
            return GameCanvas.resolveComponent(id);
    }

    /**
     * Turns the component's blended coordinate into a count of steps, adds the minimum stat and
     * clamps the sum into the min..max stat range. Stat 4 picks the axis: nonzero blends stats 1
     * and 3, zero blends stats 0 and 2. stats[24] is the step size.
     */
    public static int computeClampedPosition(int id) {
        ComponentNode node = GameState.components[resolveSlot(id)];
        int min = GameScreen.getStatValue(id, 1);
        int max = GameScreen.getStatValue(id, 2);
        int step = node.stats[24];
        int pos;
        boolean vertical = GameScreen.getStatValue(id, 4) != 0;
        if (vertical) {
            ComponentNode current;
            int raw;
            if ((current = GameState.components[resolveSlot(id)]).stats == null) {
                raw = 0;
            } else {
                // weight is quality * 256 / 16, that is quality * 16 out of 256; stats[1] gets
                // weight and stats[3] the remainder. Example: quality 8 gives weight 128, and
                // stats 40 and 20 give (40 * 128 + 20 * 128) >> 8 = 30.
                long weight = ((long) GameState.quality << 8) / 16L;
                raw = (int) (current.stats[1] * weight + current.stats[3] * (256L - weight) >> 8);
            }
            // Adding half a step rounds to the nearest step: raw 30 with step 10 gives (30 + 5) /
            // 10 = 3.
            pos = (raw + (step >> 1)) / step;
        } else {
            ComponentNode current;
            int raw;
            if ((current = GameState.components[resolveSlot(id)]).stats == null) {
                raw = 0;
            } else {
                long weight = ((long) GameState.quality << 8) / 16L;
                raw = (int) (current.stats[0] * weight + current.stats[2] * (256L - weight) >> 8);
            }
            pos = (raw + (step >> 1)) / step;
        }
        // pos + min is clamped to [min, max]. Example: min 2, max 4 and pos 3 give 5, clamped to
        // 4.
        return pos + min < min ? min : pos + min > max ? max : pos + min;
    }

    /**
     * Maps the index-th child id of the node to its component array index.
     */
    public static int resolveChild(ComponentNode node, int index) {
        return resolveSlot(node.children[index]);
    }

    /**
     * Sets the hp value on the component and then, depth first, on every descendant, resolving
     * each child id on the way down.
     */
    public static void applyToChildren(int id, int hp) {
        ComponentNode node = GameState.components[resolveSlot(id)];
        GameScreen.setUnitHp(id, hp);
        for (int i = 0; i < node.childCount; i++)
            applyToChildren(node.children[i], hp);

    }

    /**
     * Only type 1 components can match, and only in mode 2, where delta holds dx and dy. A
     * vertical component matches when |dy| is strictly larger than |dx|, a horizontal one when
     * |dx| is strictly larger. A match returns the id; equal magnitudes, other modes and other
     * types give Integer.MIN_VALUE, and an id of -1 gives -1. Example: vertical with delta (3,
     * -8): 3 < 8, so the id comes back.
     */
    public static int findBestTarget(int id, int mode, int[] delta) {
        if (id == -1)
            return -1;
        int result = Integer.MIN_VALUE;
        switch (GameState.components[resolveSlot(id)].type) {
        case 1: {
            boolean vertical = GameScreen.getStatValue(id, 4) != 0;
            int found;
            if (mode == 2) {
                int dx = delta[0];
                int dy = delta[1];
                if (vertical) {
                    if ((dx < 0 ? -dx : dx) < (dy < 0 ? -dy : dy))
                        found = id;
                    else
                        found = Integer.MIN_VALUE;
                } else if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
                    found = id;
                } else {
                    found = Integer.MIN_VALUE;
                }
            } else {
                found = Integer.MIN_VALUE;
            }
            result = found;
            break;
        }
        case 2:
            result = Integer.MIN_VALUE;
            break;
        case 3:
            result = Integer.MIN_VALUE;
            break;
        default:
            break;
        }
        return result;
    }

    /**
     * An id of -1 returns -1 rather than fallback, because findBestTarget answers -1 for it, which
     * is not Integer.MIN_VALUE.
     */
    public static int chooseValue(int id, int fallback) {
        int target;
        // In mode 1 findBestTarget never matches, so fallback
        // comes back, and the null delta is never read.
        if ((target = findBestTarget(id, 1, null)) != Integer.MIN_VALUE)
            fallback = target;
        return fallback;
    }

    /**
     * Drops the node's arrays and marks it removed. xCount and yCount are zeroed only when their
     * arrays were non-null, so a count left with a null array keeps its value.
     */
    public static void resetComponent(ComponentNode node) {
        if (node.children != null)
            node.children = null;
        if (node.xs != null) {
            node.xs = null;
            node.xCount = 0;
        }
        if (node.ys != null) {
            node.ys = null;
            node.yCount = 0;
        }
        if (node.cells != null)
            node.cells = null;
        if (node.stats != null)
            node.stats = null;
        if (node.slots != null)
            node.slots = null;
        node.removed = true;
    }

    /**
     * Removes at most one unit per call: the first of the 250 component slots that is not removed,
     * has an expireTime other than -1, and either has been idle for idleLimit of smoothed time or
     * has expireTime -2. Other expired units wait for later calls.
     */
    public static void expireIdleUnits() {
        for (int i = 0; i < 250; i++) {
            ComponentNode node = GameState.components[i];
            if (!node.removed && node.expireTime != -1
                    && (GameState.time - node.expireTime >= node.idleLimit
                            || node.expireTime == -2)) {
                GameScreen.removeUnit(node.componentId, false);
                return;
            }
        }

    }

    /**
     * Returns stat 35 of the component.
     */
    public static int getLevelBonus(int id) {
        ComponentNode node = GameState.components[resolveSlot(id)];
        return node.stats[35];
    }

    /**
     * Stores four edge values in stats 8 to 11. Top and left keep only the positive parts of
     * -yOffset and -xOffset; bottom and right keep only the negative parts of the far edge minus
     * yOffsetB or zOffset. Example: xOffset -5 gives left 5, and a right edge at 120 against
     * zOffset 130 gives right -10.
     */
    public static void updateEdgeMargins(int slot, int x) {
        GameCanvas.updateBounds(slot);
        int right = GameCanvas.getX(slot);
        int bottom = GameScreen.getStackCount(slot);
        int left = -GameState.xOffset;
        int rightGap = right - GameState.zOffset;
        int top = -GameState.yOffset;
        int bottomGap = bottom - GameState.yOffsetB;
        int topClamp = top > 0 ? top : 0;
        int leftClamp = left > 0 ? left : 0;
        int bottomClamp = bottomGap < 0 ? bottomGap : 0;
        int rightClamp = rightGap < 0 ? rightGap : 0;
        ComponentNode node;
        // The values are written after GameCanvas.resetComponent runs on the node, so they replace
        // whatever that call leaves in stats 8 to 11.
        GameCanvas.resetComponent(node = GameState.components[resolveSlot(slot)]);
        node.stats[8] = topClamp;
        node.stats[10] = leftClamp;
        node.stats[9] = bottomClamp;
        node.stats[11] = rightClamp;
    }

    /**
     * True while the smoothed time is before timerStart + timerLen; with start 1000 and length 500
     * it holds up to time 1499.
     */
    public static boolean isTimerRunning() {
        if (GameState.timerStart + GameState.timerLen > GameState.time)
            return true;
        else
            return false;
    }

    /**
     * Adds the points to the total and clears pointsTemp.
     */
    public static void addPoints(int points) {
        GameState.pointsTotal += points;
        GameState.pointsTemp = 0;
    }

    /**
     * Moves selIdx forward to the last index whose tick is within window of the current one and
     * not past maxIdx, or by one when even the next index is outside. It then calls startScroll
     * with 500 and that tick shifted left 10 minus offsetBase, and returns true. If every index up
     * to count fits, selIdx stays and false is returned. Example: ticks 0, 10, 20, 50 with window
     * 25: from 0 it jumps to 2; from 2 the next gap is 30, so it steps to 3.
     */
    public static boolean advanceSelection(int direction) {
        int i = GameState.selIdx + 1;
        while (i < GameState.count) {
            if (GameState.ticks[i] - GameState.ticks[GameState.selIdx] <= GameState.window && i <= GameState.maxIdx) {
                i++;
            } else {
                int last = i - 1;
                if (GameState.selIdx != last)
                    GameState.selIdx = last;
                else
                    GameState.selIdx++;
                GameEngine.startScroll(500, (GameState.ticks[GameState.selIdx] << 10) - GameState.offsetBase);
                return true;
            }
        }
        return false;
    }

    public static int abs(int n) {
        if (n < 0)
            return -n;
        else
            return n;
    }

    /**
     * Draws through GameCanvas.drawStringAt from origin 0,0 in a 112-wide area and returns what
     * that call returns.
     */
    public static int drawText(int font, String text, int x, int y) {
        return GameCanvas.drawStringAt(font, text, 0, 0, 112, 0, false, false);
    }

    /**
     * Draws the text with its bottom edge centered on (x, y), per the MIDP BOTTOM | HCENTER
     * anchor.
     */
    public static void drawLabel(int font, String text, int x, int y, int textHeight) {
        GameCanvas.drawTextItem(font, text, x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * t runs from 0 to 65536 and is cut to 8 bits (0 to 256) before multiplying, which keeps the
     * products within int. The result weights 2t(1 - t), scaled by 432, plus t squared. Example t
     * = 32768: 2 * 128 * 128 = 32768, >> 8 is 128, times 432 is 55296, plus 128 * 128 = 16384
     * gives 71680; t = 65536 gives 65536.
     */
    public static int computeCurve(int t) {
        int cross = 2 * ((t >> 8) * (65536 - t >> 8));
        return (cross >> 8) * 432 + (t >> 8) * (t >> 8);
    }

    /**
     * Packs x into the high 16 bits and y into the low 16; masking y keeps a negative y from
     * filling the high half. Example: x 3, y -2 gives 0x0003FFFE.
     */
    public static void setCursorValue(int x, int y) {
        setPackedCoordsValue(x << 16 & ~0xffff | y & 0xffff);
    }

    /**
     * Both copies get the same value and cursorOffset restarts at 0.
     */
    public static void setPackedCoordsValue(int value) {
        GameState.cursorValue = value;
        GameState.cursorValueCopy = value;
        GameState.cursorOffset = 0;
    }

    /**
     * keyQueue is a ten-entry FIFO with keyTimes alongside it. The head is taken, the rest shift
     * down one place, the freed tail gets -500 and time 0, and keyCount drops by one. An empty
     * queue returns -1.
     */
    public static int pollKeyEvent() {
        if (GameState.keyCount != 0) {
            int key = GameState.keyQueue[0];
            for (int j = 1; j < 10; j++) {
                GameState.keyQueue[j - 1] = GameState.keyQueue[j];
                GameState.keyTimes[j - 1] = GameState.keyTimes[j];
            }

            GameState.keyQueue[9] = -500;
            GameState.keyTimes[9] = 0;
            GameState.keyCount--;
            return key;
        } else {
            return -1;
        }
    }

    /**
     * Starts a directional search from slot with a fresh visited array covering the 25 placements.
     */
    public static int findNextStep(int slot, int direction) {
        boolean visited[] = new boolean[25];
        for (int i = 0; i < visited.length; i++)
            visited[i] = false;

        return findBestDirection(slot, direction, visited);
    }

    /**
     * Direction codes give a step per axis: 0 is (0, +1), 2 is (0, -1), 1 is (-1, 0), 3 is (+1,
     * 0), 4 is (-1, +1), 5 is (-1, -1), 6 is (+1, -1) and 7 is (+1, +1). Any nonzero x step makes
     * the search horizontal, so diagonals are judged on x alone. Returns slot when no placement
     * lies on the wanted side.
     */
    public static int findBestDirection(int slot, int dir, boolean[] visited) {
        int stepX = 0;
        int stepY = 0;
        switch (dir) {
        case 0:
        case 4:
        case 7:
            stepY = 1;
            break;

        case 2:
        case 5:
        case 6:
            stepY = -1;
            break;
        }
        switch (dir) {
        case 1:
        case 4:
        case 5:
            stepX = -1;
            break;

        case 3:
        case 6:
        case 7:
            stepX = 1;
            break;
        }
        boolean horizontal = stepX != 0;
        boolean vertical = !horizontal;
        int originX = GameCanvas.getRectCenterX(slot);
        int originY = PngEncoder.getRectCenterY(slot);
        int best = slot;
        int bestDist = 999999;
        int bestRank = 999999;
        // Placements with -500 in their first field are skipped, as are visited ones and the
        // current best.
        for (int j = 0; j < 25; j++) {
            if (best == j || visited[j] || GameState.placements[j << 2] == -500)
                continue;
            int cx = GameCanvas.getRectCenterX(j);
            int cy = PngEncoder.getRectCenterY(j);
            int dx = cx - originX;
            int dy = cy - originY;
            int absDx = dx >= 0 ? dx : -1 * dx;
            int absDy = dy >= 0 ? dy : -1 * dy;
            int dist = dx * dx + dy * dy;
            // Candidates on the wanted side start at rank 3, drop to 2 when the off-axis offset is
            // no larger than the on-axis one, and to 1 when the off-axis offset is also under 12.
            // Lower rank wins and equal ranks go to the smaller squared distance; the chained
            // flags give the same result as comparing the final rank. Example moving right from
            // (50, 50): (80, 55) reaches rank 1 with distance 925 and beats (60, 80), which stays
            // at rank 3.
            int rank = 3;
            if (horizontal && stepX * dx > 0 || vertical && stepY * dy > 0) {
                boolean better = rank < bestRank || rank == bestRank && dist < bestDist;
                if (horizontal && absDy <= absDx || vertical && absDx <= absDy) {
                    rank--;
                    better |= rank < bestRank || rank == bestRank && dist < bestDist;
                    if (horizontal && absDy < 12 || vertical && absDx < 12) {
                        rank--;
                        better |= rank < bestRank || rank == bestRank && dist < bestDist;
                    }
                }
                if (better) {
                    bestRank = rank;
                    bestDist = dist;
                    best = j;
                }
            }
        }

        return best;
    }

    /**
     * unitData holds 11 ints per unit row. Field 2 becomes 1, or 2 when field 9 is 1.
     */
    public static void markUnitReady(int slot) {
        int base = slot * 11;
        GameState.unitData[base + 2] = 1;
        if (GameState.unitData[base + 9] == 1)
            GameState.unitData[base + 2] = 2;
    }

    /**
     * Acts only on screen 2. Stats 110 to 123 take the matching levels entry on reset, otherwise
     * the larger of the two, so without reset they do not go down. Stats 124 to 133 copy field 1
     * of unit rows 0 to 9, cut to a byte.
     */
    public static void updateStats(boolean reset) {
        if (GameState.screenId == 2) {
            for (int i = 0; i < 14; i++) {
                byte current = GameState.stats[i + 110];
                byte level = GameState.levels[i];
                if (reset)
                    GameState.stats[i + 110] = level;
                else
                    GameState.stats[i + 110] = current > level ? current : level;
            }

            for (int j = 0; j < 10; j++)
                GameState.stats[j + 124] = (byte) GameState.unitData[j * 11 + 1];

        }
    }

    /**
     * Draws only values whose top four bits are 3. The low two bits pick the sprite: 0 and 1 give
     * 315, 2 gives 316, 3 gives 317.
     */
    public static void drawRankBadge(int value, int x, int y) {
        int kind = value >> 28 & 0xf;
        if (kind != 3)
            return;
        int sprite = 315;
        if ((value & 3) == 1)
            sprite = 315;
        else if ((value & 3) == 2)
            sprite = 316;
        else if ((value & 3) == 3)
            sprite = 317;
        DrawUtil.drawSprite(sprite, x, y, Graphics.BOTTOM | Graphics.HCENTER, 0);
    }

    /**
     * Draws only values whose top four bits are 4. Bits 0-5 hold the icon count and bits 6-11 the
     * layout; layouts 1, 3, 4, 5 and 6 place up to six icons on rows at y - 4 and y, other layouts
     * draw nothing, and layout 1 draws only for a count of exactly 1. Example: (4 << 28) | (3 <<
     * 6) | 2 is layout 3 with two icons, at x - 2 and x + 2.
     */
    public static void drawIconRow(int encoded, int x, int y) {
        int kind = encoded >> 28 & 0xf;
        if (kind != 4)
            return;
        int count = encoded & 0x3f;
        int layout = encoded >> 6 & 0x3f;
        if (layout == 1) {
            if (count == 1)
                GameLogic.drawIcon(x, y - 4, 100);
        } else if (layout == 3) {
            if (count >= 1)
                GameLogic.drawIcon(x - 2, y - 4, 100);
            if (count >= 2)
                GameLogic.drawIcon(x + 2, y - 4, 100);
            if (count >= 3)
                GameLogic.drawIcon(x, y, 100);
        } else if (layout == 4) {
            if (count >= 1)
                GameLogic.drawIcon(x - 2, y - 4, 85);
            if (count >= 2)
                GameLogic.drawIcon(x + 2, y - 4, 85);
            if (count >= 3)
                GameLogic.drawIcon(x - 2, y, 100);
            if (count >= 4)
                GameLogic.drawIcon(x + 2, y, 100);
        } else if (layout == 5) {
            if (count >= 1)
                GameLogic.drawIcon(x - 2, y - 4, 70);
            if (count >= 2)
                GameLogic.drawIcon(x + 2, y - 4, 70);
            if (count >= 3)
                GameLogic.drawIcon(x, y - 4, 70);
            if (count >= 4)
                GameLogic.drawIcon(x - 2, y, 100);
            if (count >= 5)
                GameLogic.drawIcon(x + 2, y, 100);
        } else if (layout == 6) {
            if (count >= 1)
                GameLogic.drawIcon(x - 2, y - 4, 70);
            if (count >= 2)
                GameLogic.drawIcon(x + 2, y - 4, 70);
            if (count >= 3)
                GameLogic.drawIcon(x, y - 4, 70);
            if (count >= 4)
                GameLogic.drawIcon(x - 2, y, 85);
            if (count >= 5)
                GameLogic.drawIcon(x + 2, y, 85);
            if (count >= 6)
                GameLogic.drawIcon(x, y, 85);
        }
    }

    /**
     * Player-side values cost 20 and 10 alternately for each unit of the count in bits 24-27, plus
     * 10 when bit 20 is set: count 3 with bit 20 gives 20 + 10 + 20 + 10 = 60. Other values whose
     * top four bits are 3 map low bits 1, 2 and 3 to 3, 2 and 4; everything else gives 0.
     */
    public static int getPrice(int value) {
        if (GameScreen.isPlayerSide(value)) {
            if (GameScreen.isPlayerSide(value)) {
                int price = 0;
                int count = value >> 24 & 0xf;
                for (int k = 0; k < count; k++)
                    price += k % 2 == 0 ? 20 : 10;

                if ((value >> 20 & 1) != 0)
                    price += 10;
                return price;
            } else {
                return 0;
            }
        }
        if (value >> 28 == 3) {
            if ((value & 3) == 1)
                return 3;
            if ((value & 3) == 2)
                return 2;
            if ((value & 3) == 3)
                return 4;
        }
        return 0;
    }

    /**
     * Creates a kind 8 component under parentId, as wide as the text plus 20, and a kind 9 child
     * covering it whose node type is set to 3. The child keeps option in attribute 0 and, in
     * attribute 1, 1 when itemCounts[option] is nonzero, the same counts that handleMenuItem
     * toggles for kind 4 rows; a negative option skips the lookup and stores 0. Returns the outer
     * component.
     */
    public static int createTextWidget(int parentId, int option, String text, int x, int y, int height) {
        int width = GameLogic.measureText(1024, text) + 12 + 8;
        int widget;
        DrawUtil.setWidgetText(widget = PngEncoder.createComponent(8, parentId, x, y, width, height, true), text);
        GameCanvas.setParam(widget, 1, 1);
        int box = PngEncoder.createComponent(9, widget, 0, 0, width, height, true);
        ComponentNode node;
        (node = GameState.components[resolveSlot(box)]).type = 3;
        GameCanvas.setAttr(box, 0, option);
        int checked = 0;
        if (option >= 0)
            checked = GameState.itemCounts[option] != 0 ? 1 : 0;
        GameCanvas.setAttr(box, 1, checked);
        GameLogic.setFlags(box, 128, true);
        return widget;
    }

    /**
     * Creates a 16 by 16 named object with an empty name, its corner moved by the anchor, and
     * clears flag 128, which createTextWidget sets on its box.
     */
    private static int createIconWidget(int type, int spriteId, int x, int y, int anchor, boolean clip) {
        // anchor is read as a MIDP Graphics anchor for the 16x16 box. BOTTOM moves it up 16 and
        // VCENTER up 8; RIGHT moves it left 16 and HCENTER left 8. Mixed vertical or mixed
        // horizontal bits move nothing.
        if ((anchor & 0x32) == 32)
            y -= 16;
        if ((anchor & 0xd) == 8)
            x -= 16;
        if ((anchor & 0x32) == 2)
            y -= 8;
        if ((anchor & 0xd) == 1)
            x -= 8;
        int widget = GameLogic.createNamedObject(type, 0, "", x, y, 16, 16);
        GameLogic.clearFlags(widget, 128);
        return widget;
    }

    /**
     * Allocates the 12-entry slotCodes table as two groups of six (primary from 0, secondary from
     * 6), all set to -1, empties both strings and sets slotsDirty.
     */
    public static void resetSlots() {
        GameState.slotCodes = null;
        GameState.slotsDirty = true;
        GameState.stringA = "";
        GameState.stringB = "";
        GameState.slotCodes = new int[12];
        for (int i = 0; i < GameState.slotCodes.length; i++)
            GameState.slotCodes[i] = -1;

    }

    /**
     * When a screen is active the two icon widgets are freed and their ids set to -1 first; the
     * code table is created on first use, then both groups are cleared.
     */
    public static void resetSelections() {
        if (GameState.screenActive) {
            GameEngine.freeResource(GameState.slotD);
            GameEngine.freeResource(GameState.slotC);
            GameState.slotD = -1;
            GameState.slotC = -1;
        }
        if (GameState.slotCodes == null)
            resetSlots();
        clearSlotGroup(true);
        clearSlotGroup(false);
    }

    /**
     * Writes the item type and subtype into group 0 (primary) or 1 (secondary) and resets field 4.
     * Types 2 and 3 also create a widget at primaryPos or secondaryPos (x in the high half, y in
     * the low half), record an event on it, and keep its id in field 5 and in slotD or slotC,
     * which resetSelections frees. Other types create no widget.
     */
    public static void showIconSlot(boolean primary, int itemType, int subType) {
        if (primary) {
            PngEncoder.setSlotField(0, 0, itemType);
            PngEncoder.setSlotField(0, 1, subType);
            PngEncoder.setSlotField(0, 4, 0);
            // Type 2 makes a text sprite from stringA; the text width and font height measured
            // first are discarded.
            if (itemType == 2) {
                GameLogic.measureText(0x400, GameState.stringA);
                GameEngine.getFontHeight(0x400);
                int px = GameLogic.toSigned16(GameState.primaryPos >> 16);
                int py = GameLogic.toSigned16(GameState.primaryPos & 0xffff);
                int z = GameState.primaryZ;
                int widget;
                GameCanvas.setMaxValue(widget = DrawUtil.createSpriteWidget(GameState.stringA, subType, 0, px, py, z,
                        false), 0x7fffffff);
                PngEncoder.recordEvent(widget, 0x40008, 1);
                PngEncoder.setSlotField(0, 5, widget);
                GameState.slotD = widget;
                return;
            }
            // For type 3 the Z value is passed where createIconWidget reads its anchor, so
            // primaryZ decides how the 16 by 16 box is shifted. Subtype 89 gets no event recorded.
            if (itemType == 3) {
                int widget;
                GameCanvas.setMaxValue(widget = createIconWidget(subType, 0,
                        GameLogic.toSigned16(GameState.primaryPos >> 16),
                        GameLogic.toSigned16(GameState.primaryPos & 0xffff), GameState.primaryZ, false), 0x7fffffff);
                if (subType != 89)
                    PngEncoder.recordEvent(widget, 0x40008, 1);
                PngEncoder.setSlotField(0, 5, widget);
                GameState.slotD = widget;
                return;
            }
        } else {
            PngEncoder.setSlotField(1, 0, itemType);
            PngEncoder.setSlotField(1, 1, subType);
            PngEncoder.setSlotField(1, 4, 0);
            if (itemType == 2) {
                GameLogic.measureText(0x400, GameState.stringA);
                GameEngine.getFontHeight(0x400);
                int px = GameLogic.toSigned16(GameState.secondaryPos >> 16);
                int py = GameLogic.toSigned16(GameState.secondaryPos & 0xffff);
                int z = GameState.secondaryZ;
                int widget;
                GameCanvas.setMaxValue(widget = DrawUtil.createSpriteWidget(GameState.stringB, subType, 0, px, py, z,
                        false), 0x7fffffff);
                // Secondary widgets record event 13 rather than 0x40008 and are kept in slotC.
                PngEncoder.recordEvent(widget, 13, 1);
                PngEncoder.setSlotField(1, 5, widget);
                GameState.slotC = widget;
                return;
            }
            if (itemType == 3) {
                int widget;
                GameCanvas.setMaxValue(widget = createIconWidget(subType, 0,
                        GameLogic.toSigned16(GameState.secondaryPos >> 16),
                        GameLogic.toSigned16(GameState.secondaryPos & 0xffff), GameState.secondaryZ, false),
                        0x7fffffff);
                PngEncoder.recordEvent(widget, 13, 1);
                PngEncoder.setSlotField(1, 5, widget);
                GameState.slotC = widget;
            }
        }
    }

    /**
     * Clears one group of six codes. When the group's first entry is 2 or 3, the id in its sixth
     * entry is freed first. slotCodes must already exist, which resetSelections ensures before it
     * calls here. The group's string is then emptied.
     */
    public static void clearSlotGroup(boolean primary) {
        int side = primary ? 0 : 1;
        int base = side * 6;
        int code;
        if ((code = GameState.slotCodes[base]) == 2 || code == 3) {
            GameEngine.freeResource(GameState.slotCodes[base + 5]);
            GameState.slotCodes[base + 5] = -1;
        }
        for (int k = 0; k < 6; k++)
            GameState.slotCodes[base + k] = -1;

        if (primary)
            GameState.stringA = "";
        else
            GameState.stringB = "";
    }

    /**
     * Items 16 and 88 draw sprite 63 with overlay 65 or 64, both centered at (x + 8, y + 9), moved
     * one pixel right and down when flags is 2. Any other item draws the 16 by 16 scaled sprite
     * from PngEncoder.getItemKind, unless the cell type is 2 or 3, which draw nothing.
     */
    public static void drawUnitIcon(int cellIndex, int x, int y, int w, int h, int flags) {
        int item = GameEngine.getCellValue(cellIndex, 1);
        int cellType = GameEngine.getCellValue(cellIndex, 0);
        switch (item) {
        default: {
            if (cellType == 2)
                return;
            if (cellType == 3)
                return;
            int sprite = PngEncoder.getItemKind(item);
            DrawUtil.drawSpriteScaled(sprite, x, y, 16, 16, flags);
        }
        break;

        case 16:
        case 88:
            if (flags == 2) {
                x++;
                y++;
            }
            int top = y + 16 - 14;
            int left = x + 8 - 7;
            int overlay = 65;
            if (item == 88)
                overlay = 64;
            DrawUtil.drawSprite(63, left + 7, top + 7, Graphics.HCENTER | Graphics.VCENTER, 0);
            DrawUtil.drawSprite(overlay, left + 7, top + 7, Graphics.HCENTER | Graphics.VCENTER, 0);
            break;
        }
    }

    /**
     * Rebuilds the upgrade panel for one unit. Any open panel is closed first, and screens other
     * than 2 and 4 only record the unit. upgradeTable has three shorts per row, the cost at offset
     * 0 and the required value at offset 1; the row is getUpgradeRow(unitType) plus a level.
     */
    public static void showUpgradePanel(int unit, int level, int maxLevel) {
        if (GameState.panelId != -1)
            GameEngine.closePanel();
        GameLogic.initObjects();
        GameState.upgradeUnit = unit;
        if (GameState.screenId == 2 || GameState.screenId == 4) {
            GameState.upgradeLevel = level;
            GameState.upgradeMax = maxLevel;
            boolean upgradable = GameState.upgradeLevel < GameState.upgradeMax;
            boolean affordable = false;
            boolean unlocked = false;
            // Below the maximum level, the row for the current level gives the required value and
            // the cost. unlocked holds when the required value is at most selectedItem, and
            // affordable only when it is also unlocked and the screen's gold (amount 0 on screen
            // 2, 2 on screen 4) covers the cost. Example: required 3 with selectedItem 2 leaves it
            // locked and unaffordable.
            if (upgradable) {
                int gold = 0;
                int unitType = -1;
                if (unit != -1)
                    unitType = GameState.unitData[unit * 11];
                short required = GameState.upgradeTable[3
                        * (PngEncoder.getUpgradeRow(unitType) + (GameState.upgradeLevel + 1 - 1)) + 1];
                if (GameState.upgradeUnit != -1)
                    unitType = GameState.unitData[GameState.upgradeUnit * 11];
                if (GameState.screenId == 2)
                    gold = GameScreen.getGoldAmount(0);
                else if (GameState.screenId == 4)
                    gold = GameScreen.getGoldAmount(2);
                if ((unlocked = required <= GameState.selectedItem)
                        && gold >= GameState.upgradeTable[3 * (PngEncoder.getUpgradeRow(unitType) + (level + 1 - 1))])
                    affordable = true;
            }
            int unitType = -1;
            if (GameState.upgradeUnit != -1)
                unitType = GameState.unitData[GameState.upgradeUnit * 11];
            // nextLevel is one past the current level but no higher than the maximum, and picks
            // the row for the rank and cost shown.
            int nextLevel;
            if ((nextLevel = GameState.upgradeLevel + 1) > GameState.upgradeMax)
                nextLevel = GameState.upgradeMax;
            GameState.panelId = PngEncoder.createComponent(22, 0, 22, 71, 84, 6, true);
            String template = GameState.strings[109];
            String text;
            // Placeholder 1 of the template gets strings[88] at the maximum level, strings[80]
            // otherwise.
            if (GameState.upgradeLevel >= GameState.upgradeMax)
                text = PngEncoder.replacePlaceholder(template, GameState.strings[88], 1);
            else
                text = PngEncoder.replacePlaceholder(template, GameState.strings[80], 1);
            // On screen 2, placeholder 2 takes a name from a block of strings per unit type,
            // offset by nextLevel - 1; type 9 uses 142 at any level and unknown types use 143.
            // Example: type 1 at nextLevel 2 gives strings[151].
            if (GameState.screenId == 2) {
                int nameIndex;
                switch (unitType) {
                case -1:
                    nameIndex = 143 + (nextLevel - 1);
                    break;
                case 1:
                    nameIndex = 150 + (nextLevel - 1);
                    break;
                case 2:
                    nameIndex = 154 + (nextLevel - 1);
                    break;
                case 4:
                    nameIndex = 166 + (nextLevel - 1);
                    break;
                case 5:
                    nameIndex = 158 + (nextLevel - 1);
                    break;
                case 6:
                    nameIndex = 162 + (nextLevel - 1);
                    break;
                case 7:
                    nameIndex = 138 + (nextLevel - 1);
                    break;
                case 8:
                    nameIndex = 147 + (nextLevel - 1);
                    break;
                case 9:
                    nameIndex = 142;
                    break;
                case 10:
                    nameIndex = 169 + (nextLevel - 1);
                    break;
                default:
                    nameIndex = 143;
                    break;
                }
                text = PngEncoder.replacePlaceholder(text, GameState.strings[nameIndex], 2);
            }
            // Only unitType 9 forces level to 0 for the check further down.
            if (unitType == 9)
                level = 0;
            // The rank shown is the stored required value plus one. The cost is hidden only when
            // the panel can still upgrade but is locked: placeholder 4 then shows strings[112]
            // with the rank and placeholder 5 stays empty. Otherwise placeholder 4 shows the cost
            // line (empty at the maximum) and placeholder 5 the rank line from strings[111].
            boolean showCost = true;
            int rank = GameState.upgradeTable[3 * (PngEncoder.getUpgradeRow(unitType) + (nextLevel - 1)) + 1] + 1;
            short cost = GameState.upgradeTable[3 * (PngEncoder.getUpgradeRow(unitType) + (nextLevel - 1))];
            if (!unlocked && upgradable)
                showCost = false;
            String body;
            if (showCost) {
                String withCost;
                if (GameState.upgradeLevel >= GameState.upgradeMax)
                    withCost = PngEncoder.replacePlaceholder(text, "", 4);
                else
                    withCost = PngEncoder.replacePlaceholder(text,
                            PngEncoder.replacePlaceholder(GameState.strings[110], "" + cost, 1), 4);
                body = PngEncoder.replacePlaceholder(withCost,
                        PngEncoder.replacePlaceholder(GameState.strings[111], "" + rank, 1), 5);
            } else {
                String withRank = PngEncoder.replacePlaceholder(text,
                        PngEncoder.replacePlaceholder(GameState.strings[112], "" + rank, 1), 4);
                body = PngEncoder.replacePlaceholder(withRank, "", 5);
            }
            GameEngine.setMessageBox(0, body, 22, 10, 84, 125, 7, 2, 15);
            // Both slots get item type 1, so neither creates a widget. Component 0 is then
            // disabled when the panel cannot upgrade or cannot pay.
            showIconSlot(false, 1, 23);
            showIconSlot(true, 1, 24);
            if (!upgradable || !affordable)
                DrawUtil.setEnabled(0, false);
            // level is the argument unless unit type 9 set it to 0, so type 9 keeps its primary
            // group unless maxLevel is 0 or less.
            if (level >= maxLevel)
                clearSlotGroup(true);
            // Below the maximum, the bar (component kind 28 under the panel) shows the next level,
            // and its state has 2 for not affordable and 1 for locked: locked and unaffordable
            // give 3. At the maximum the bar shows the current level with state 0.
            if (GameState.upgradeLevel + 1 <= GameState.upgradeMax) {
                if (GameState.upgradeLevel > 0) {
                    int state = 0;
                    int bar;
                    GameCanvas.setParam(bar = PngEncoder.createComponent(28, GameState.panelId, 6, 3, 73, 40, true), 1,
                            GameState.upgradeLevel + 1);
                    if (!affordable)
                        state = 2;
                    if (!unlocked)
                        state |= 1;
                    GameCanvas.setParam(bar, 2, state);
                    return;
                }
                int bar;
                GameCanvas.setParam(bar = PngEncoder.createComponent(28, GameState.panelId, 6, 3, 73, 40, true), 1,
                        GameState.upgradeLevel + 1);
                int state = 0;
                if (!affordable)
                    state = 2;
                if (!unlocked)
                    state |= 1;
                GameCanvas.setParam(bar, 2, state);
                return;
            }
            int bar;
            GameCanvas.setParam(bar = PngEncoder.createComponent(28, GameState.panelId, 6, 3, 73, 40, true), 1,
                    GameState.upgradeLevel);
            GameCanvas.setParam(bar, 2, 0);
        }
    }

    /**
     * Clears the pending flag and color that clearCurrentSelection sets, and makes component 0
     * active again.
     */
    public static void clearPendingMessage() {
        GameState.pendingFlag = false;
        GameState.pendingColor = 0;
        GameCanvas.setActive(0, true);
    }

    /**
     * Unloads the level: two tableData entries are zeroed, the screen and its data are unloaded,
     * and the level arrays are dropped. keyQueue, keyTimes and placements are null afterwards, so
     * pollKeyEvent with a nonzero keyCount and findBestDirection need them set again before use.
     */
    public static void unloadLevel() {
        GameState.tableData[608] = 0;
        GameState.tableData[564] = 0;
        GameEngine.unloadScreen(GameState.screenId);
        GameState.levelData = null;
        // Each section is nulled before the array holding them is dropped.
        for (int i = 0; i < GameState.levelSections.length; i++)
            GameState.levelSections[i] = null;
        GameState.levelSections = null;
        GameScreen.unloadScreenData(GameState.screenId);
        DrawUtil.releaseGroup(3);
        GameCanvas.freeCache(1);
        GameState.placements = null;
        GameState.mapData = null;
        GameState.keyQueue = null;
        GameState.keyTimes = null;
        GameState.pathData = null;
        GameState.waveData = null;
    }

    /**
     * Draws the level list for screens numbered from 8: the title is strings[116 + screenId - 8],
     * then up to four rows from scrollTop, then bobbing arrows when more rows lie above or below.
     */
    public static void drawLevelList() {
        GameLogic.drawGradient(40703, 16777215);
        GameCanvas.setViewport(8, 5, 113, 133, 13, 14, 15);
        int titleIndex = GameState.screenId - 8 + 116;
        String title = GameState.strings[titleIndex];
        // The title band is the text width plus 26: sprite 81 starts at its left edge and the text
        // is right-aligned to its right edge, so the band straddles x 64. textStyle 4 is set only
        // around the title.
        int titleW = GameLogic.measureText(1, title) + 21 + 5;
        DrawUtil.drawSprite(81, 64 - (titleW >> 1), 8, Graphics.TOP | Graphics.LEFT, 0);
        GameState.textStyle = 4;
        GameCanvas.drawTextItem(1, title, 64 + (titleW >> 1), 18 - (GameEngine.getFontHeight(1) >> 1), Graphics.TOP | Graphics.RIGHT);
        GameState.textStyle = 0;
        for (int row = 0; row < 4; row++) {
            int levelIndex = GameState.scrollTop + row;
            // Rows stop at the first locked level, so no level after it is drawn.
            if (!GameState.unlockedLevels[levelIndex])
                break;
            short rowX = GameLogic.getTableValue(row, 0);
            short rowY = GameLogic.getTableValue(row, 1);
            short rowW = GameLogic.getTableValue(row, 2);
            int best = 0;
            // Best scores come from saved data at offset 10 + levelIndex * 4, and only on screen
            // 8; elsewhere best is 0. Sprite 46 marks rows whose best reaches
            // levelGoals[levelIndex * 2], and the selected level uses row style 2.
            if (GameState.screenId == 8)
                best = GameLogic.readSavedInt(10 + levelIndex * 4);
            short goal = GameState.levelGoals[levelIndex * 2];
            String label = PngEncoder.replacePlaceholder(GameState.strings[136], "" + (levelIndex + 1), 1);
            PngEncoder.replacePlaceholder(GameState.strings[137], "" + best, 1);
            int style = levelIndex == GameState.selectedItem ? 2 : 0;
            GameEngine.drawListRow(rowX, rowY, rowW, GameEngine.getFontHeight(0) + 4, label, style, true);
            if (best >= goal)
                DrawUtil.drawSprite(46, rowX, rowY, Graphics.HCENTER | Graphics.VCENTER, 0);
        }
        boolean showUp = false;
        boolean showDown = false;
        // The up arrow shows once scrollTop is past 0. last comes from stats[9] on screen 8
        // (capped at 24, 0 elsewhere), and the down arrow shows when the fourth visible index,
        // scrollTop + 3, is below it. Example: scrollTop 0 and last 6 give 3 < 6, so the down
        // arrow shows.
        if (GameState.scrollTop > 0)
            showUp = true;
        byte last = 0;
        if (GameState.screenId == 8)
            last = GameState.stats[9];
        if (last >= 25)
            last = 24;
        if (GameState.scrollTop + 4 - 1 < last && last < 25)
            showDown = true;
        // The arrows sit 8 above row 0 and 8 below row 3; computeOffset is fed time >> 7, so its
        // input changes every 128 ms.
        int top = PngEncoder.getRectCenterY(0) - 8;
        int bottom = PngEncoder.getRectCenterY(3) + 8;
        if (showUp)
            DrawUtil.drawSprite(48, 116, PngEncoder.computeOffset(top, 3, GameState.time >> 7, 6), Graphics.BOTTOM | Graphics.RIGHT, 3);
        if (showDown)
            DrawUtil.drawSprite(48, 116, bottom - PngEncoder.computeOffset(0, 3, GameState.time >> 7, 6), Graphics.TOP | Graphics.RIGHT, 1);
    }

    /**
     * Only screen 8 marks help as shown and draws banner 2.
     */
    public static void showHelpScreen() {
        if (GameState.screenId == 8) {
            GameState.helpShown = true;
            GameLogic.drawBanner(2);
        }
    }

    /**
     * Clears the object and slot state, sets the secondary slot to type 1, subtype 47, then either
     * opens the upgrade dialog for the selected entry or, with no entry or with level selection
     * off, ends level selection and reactivates component 0. Entries 0 to 3 take their level from
     * stats[8 + entry]; higher entries keep the previous chosenLevel.
     */
    public static void confirmSelection() {
        GameLogic.initObjects();
        resetSelections();
        showIconSlot(false, 1, 47);
        if (GameState.selectedEntry != -1 && GameState.levelSelectEnabled) {
            GameState.chosenEntry = GameState.selectedEntry;
            if (GameState.selectedEntry <= 3)
                GameState.chosenLevel = GameState.stats[8 + GameState.selectedEntry];
            GameEngine.showUpgradeDialog(GameState.chosenEntry, GameState.chosenLevel);
        } else {
            GameState.selectingLevel = false;
            GameCanvas.setActive(0, true);
        }
    }

    /**
     * A positive direction searches with code 2 and a negative one with code 0; from entry 1, a
     * negative move goes to 0 whatever the search found. selectItem runs only when the entry
     * changes, and direction 0 returns the current entry.
     */
    public static int cycleSelection(int direction) {
        int entry = GameState.selectedEntry;
        if (direction > 0) {
            if ((entry = findNextStep(GameState.selectedEntry, 2)) != GameState.selectedEntry)
                PngEncoder.selectItem(entry);
        } else if (direction < 0) {
            entry = findNextStep(GameState.selectedEntry, 0);
            if (GameState.selectedEntry == 1)
                entry = 0;
            if (entry != GameState.selectedEntry)
                PngEncoder.selectItem(entry);
        }
        return entry;
    }

    /**
     * Draws title strings[100] at the top and the gold line at y 160, then, for a selected entry,
     * its name, price, sprite and stars. Only entry 0 sets a sprite (76 plus stars) and a name;
     * stars is stats[8 + entry] - 1.
     */
    public static void drawResultPanel() {
        GameState.textStyle = 4;
        GameCanvas.drawTextItem(0x401, GameState.strings[100], 64, 0, Graphics.TOP | Graphics.HCENTER);
        String gold = "" + GameScreen.getGoldAmount(4);
        GameCanvas.drawTextItem(0x401, PngEncoder.replacePlaceholder(GameState.strings[82], gold, 1), 64, 160, Graphics.BOTTOM | Graphics.HCENTER);
        GameState.textStyle = 0;
        int sprite = 0;
        if (GameState.selectedEntry != -1) {
            int stars = GameState.stats[8 + GameState.selectedEntry] - 1;
            String name = "";
            switch (GameState.selectedEntry) {
            case 0:
                sprite = stars + 76;
                name = GameState.strings[116];
                break;
            }
            String price = PngEncoder.replacePlaceholder(GameState.strings[82], "" + GameState.entryPrice, 1);
            int fontH = GameEngine.getFontHeight(0x401);
            // top starts at font height + 80 and is pushed down until the sprite's top edge is at
            // least font height + 49. Example: font 12 and sprite height 60 give gap 61 - (92 -
            // 60) = 29, so top becomes 121.
            int top = fontH + 40 + 40;
            int gap;
            if ((gap = fontH + 49 - (top - getItemHeight(sprite))) > 0) {
                top += gap;
            }
            GameCanvas.setViewport(10, 42, 108, 80, 13, 14, 15);
            GameState.textStyle = 4;
            GameCanvas.drawTextItem(0x401, name, 64, 45, Graphics.TOP | Graphics.HCENTER);
            GameState.textStyle = 0;
            GameState.graphics.setColor(7623991);
            // With a price, the sprite sits left of center by its width plus a quarter plus 3.
            // Without one it is centered, since drawing at left + 3 puts its middle at 64. Stars
            // follow in steps of 6.5 pixels, rounded down: 0, 6, 13.
            int left;
            if (GameState.entryPrice > 0) {
                GameCanvas.drawTextItem(0x401, price, 64, 82, Graphics.TOP | Graphics.LEFT);
                int w = PngEncoder.getImageWidth(sprite);
                left = 64 - (w + (w >> 2) + 3);
            } else {
                left = 64 - ((PngEncoder.getImageWidth(sprite) >> 1) + 3);
            }
            DrawUtil.drawSprite(sprite, left + 3, top, Graphics.BOTTOM | Graphics.LEFT, 0);
            for (int n = 0; n < stars; n++)
                DrawUtil.drawSprite(46, (n * 13 >> 1) + left, top, Graphics.VCENTER | Graphics.LEFT, 0);

        }
    }

    public static int getLevelValue(int category, int level) {
        // Levels 1-5 read prices at five per category, times 100. Example: category 1, level 2 reads
        // prices[6]*100. Level 0, or a category above 3, gives 0.
        if (category <= 3) {
            if (level == 0)
                return 0;
            return GameState.prices[category * 5 + (level - 1)] * 100;
        }
        return 0;
    }

    /**
     * Resets the panel and slots, then builds what the current mode needs: mode 3 shows the final
     * totals, mode 2 the result box, any other nonzero mode only icon slots, and mode 0 two icon
     * slots when no panel is open.
     */
    public static void clearCurrentSelection() {
        GameState.panelId = -1;
        resetSelections();
        GameLogic.initObjects();
        if (GameState.mode != 0) {
            if (GameState.mode == 3) {
                // resultPacked holds two signed 16-bit values, high half first. The message fills
                // placeholder 2 with the total, 3 with the goal and 1 with the level number
                // selectedItem + 1; pendingFlag and pendingColor stay set until
                // clearPendingMessage.
                int total = GameLogic.toSigned16(GameState.resultPacked >> 16);
                int goal = GameLogic.toSigned16(GameState.resultPacked & 0xffff);
                showIconSlot(true, 1, 30);
                String message = PngEncoder.replacePlaceholder(GameState.strings[107], "" + total, 2);
                message = PngEncoder.replacePlaceholder(message, "" + goal, 3);
                message = PngEncoder.replacePlaceholder(message, "" + (GameState.selectedItem + 1), 1);
                GameEngine.setMessageBox(1, message, 10, 40, 109, 70, 9, 9, 15);
                GameState.pendingColor = 16777516;
                GameState.pendingFlag = true;
            } else {
                if (GameState.mode != 2) {
                    showIconSlot(false, 1, 16);
                    if (GameLogic.isBusy())
                        showIconSlot(true, 1, 88);
                    return;
                }
                int reached = GameState.needed;
                int lowGoal = GameLogic.toSigned16(GameState.resultPacked >> 16);
                int highGoal = GameLogic.toSigned16(GameState.resultPacked & 0xffff);
                // textW is how far the result line, plus 10, exceeds 98, and the box is 98 + textW
                // wide, centered on 64. Example: a width of 108 gives textW 10 and a 108-wide box
                // at x 64 - 54 = 10.
                int width = 10 + GameLogic.measureText(0, GameState.strings[102]
                        + PngEncoder.replacePlaceholder(GameState.strings[82], "" + GameState.score, 1));
                GameState.textW = width > 98 ? width - 98 : 0;
                GameState.resultShown = true;
                showIconSlot(true, 1, 35);
                showIconSlot(false, 1, 39);
                // reached below the low goal picks strings[68], otherwise strings[69]; goalReached
                // needs the high goal.
                String withResult = PngEncoder.replacePlaceholder(GameState.strings[108],
                        reached < lowGoal ? GameState.strings[68] : GameState.strings[69], 1);
                String message = PngEncoder.replacePlaceholder(withResult, "" + reached, 2);
                GameState.goalReached = reached >= highGoal;
                GameCanvas.setActive(0, true);
                GameEngine.setMessageBox(0, message, 64 - (98 + GameState.textW >> 1), 19, 98 + GameState.textW, 120, 9, 9,
                        15);
                GameState.pendingColor = 16777516;
            }
        } else if (GameState.panelId == -1) {
            showIconSlot(true, 1, 20);
            showIconSlot(false, 1, 65);
        }
    }

    /**
     * Same as drawButtonFull with marked false.
     */
    public static void drawButton(int kind, byte level, int state, int content, int highlight, int cursorArg, int x,
            int y, boolean forceShow) {
        drawButtonFull(kind, level, state, content, highlight, cursorArg, x, y, forceShow, false);
    }

    /**
     * Draws one button by kind. A level of 0 with forceShow is bumped to 1 and flagged for overlay
     * sprite 70, as is any marked button; kind 3 draws whatever the level. The drawing color is
     * reset to 0 at the end.
     */
    public static void drawButtonFull(int kind, byte level, int state, int content, int highlight, int cursorArg,
            int x, int y, boolean forceShow, boolean marked) {
        int overlay = 0;
        if (level == 0 && forceShow || marked) {
            if (level == 0 && forceShow)
                level++;
            overlay = 1;
        }
        if (kind == 1) {
            if (level != 0 || forceShow) {
                PngEncoder.drawBadge(level, state, content, highlight, cursorArg, x, y);
                if (overlay != 0)
                    DrawUtil.drawSprite(70, x + 19, y + 18, Graphics.BOTTOM | Graphics.RIGHT, 0);
            }
        } else if (kind == 2) {
            if (level != 0 || forceShow) {
                // level picks the base sprite, and level - 1 pips are centered on x + 8, 5 apart.
                // Example: level 3 gives pips at x + 3 and x + 8.
                DrawUtil.drawSprite(248 + (level - 1), x, y, Graphics.TOP | Graphics.LEFT, 0);
                int pipY = y + 5;
                int pipCenter = x + 8;
                if (level > 1) {
                    int pipX = pipCenter - (level - 1) * 5 / 2;
                    for (int n = 0; n < level - 1; n++)
                        DrawUtil.drawSprite(47, pipX + n * 5, pipY, Graphics.BOTTOM | Graphics.LEFT, 0);
                }
                int active = 0;
                if (highlight != 0)
                    active = PngEncoder.getIconIndex(highlight, highlight >> 24 & 0xf);
                int activeX = 0;
                int activeY = 0;
                // The four icons come from unitLevels. In state 1 the frame goes on the icon whose
                // type plus 1 equals the highlight's icon index, and at (0, 0) when none does.
                for (int n = 0; n < 4; n++) {
                    int sprite = 252 + GameState.unitLevels[n] - 1;
                    int dx = 0;
                    int dy = 0;
                    int iconType = 0;
                    switch (n) {
                    case 0:
                        dx = 2;
                        dy = 7;
                        iconType = 1;
                        break;
                    case 1:
                        dx = 6;
                        dy = 9;
                        iconType = 0;
                        break;
                    case 2:
                        dx = 10;
                        dy = 9;
                        iconType = 3;
                        break;
                    case 3:
                        dx = 13;
                        dy = 7;
                        iconType = 2;
                        break;
                    default:
                        break;
                    }
                    int iconX = x + dx;
                    int iconY = y + dy;
                    if (state == 1 && active == iconType + 1) {
                        activeX = iconX;
                        activeY = iconY;
                    }
                    DrawUtil.drawSprite(sprite, iconX, iconY, Graphics.HCENTER | Graphics.VCENTER, 0);
                }
                if (state == 1)
                    GameLogic.drawFrameAt(activeX, activeY);
                if (state == 0) {
                    if (content != 0 && GameScreen.isPlayerSide(content))
                        GameScreen.drawStars(content, x + 8, y + 5);
                } else if (state == 1) {
                    GameCanvas.drawCursorAt(x + 8, y + 5, cursorArg);
                }
                GameState.graphics.setColor(0);
                if (overlay != 0)
                    DrawUtil.drawSprite(70, x + 17, y + 14, Graphics.BOTTOM | Graphics.RIGHT, 0);
            }
        } else if (kind == 3) {
            int sprite = 256;
            // In progress mode the sprite follows percent bands of 34: 0-33 gives 257, 34-67 gives
            // 258, 68-101 gives 257 again; otherwise it is 256.
            if (GameState.progressMode) {
                int percent = 100 * GameLogic.toSigned16(GameState.progressPacked >> 16)
                        / GameLogic.toSigned16(GameState.progressPacked & 0xffff);
                sprite = 256 + (1 + (percent / 34 & 1));
            }
            DrawUtil.drawSprite(sprite, x, y, Graphics.TOP | Graphics.LEFT, 0);
        } else if (kind == 4) {
            if (level != 0 || forceShow) {
                DrawUtil.drawSprite(259 + (level - 1), x, y, Graphics.TOP | Graphics.LEFT, 0);
                int pipY = y + 14;
                int pipCenter = x + 11;
                if (level > 1) {
                    int pipX = pipCenter - (level - 1) * 5 / 2;
                    for (int n = 0; n < level - 1; n++)
                        DrawUtil.drawSprite(47, pipX + n * 5, pipY, Graphics.BOTTOM | Graphics.LEFT, 0);
                }
                int activeX = 0;
                int activeY = 0;
                // Icon 1 is drawn at every level, icon 0 from level 2 and icon 2 from level 3.
                // Each is centered by its own width and height, and the highlight must equal
                // 0x30000000 | (n + 1), the top-nibble-3 layout that drawRankBadge reads.
                for (int n = 0; n < 3; n++) {
                    int sprite = n + 262;
                    if ((n != 0 || level >= 2) && (n != 2 || level >= 3)) {
                        int dx = 0;
                        int dy = 0;
                        switch (n) {
                        case 0:
                            dx = 2;
                            dy = 1;
                            break;
                        case 1:
                            dx = 1;
                            dy = 5;
                            break;
                        case 2:
                            dx = 1;
                            dy = 10;
                            break;
                        default:
                            break;
                        }
                        int iconX = x + dx + (PngEncoder.getImageWidth(sprite) >> 1);
                        int iconY = y + dy + (getItemHeight(sprite) >> 1);
                        if (state == 1 && highlight == (0x30000000 | n + 1)) {
                            activeX = iconX;
                            activeY = iconY;
                        }
                        DrawUtil.drawSprite(sprite, iconX, iconY, Graphics.HCENTER | Graphics.VCENTER, 0);
                    }
                }
                if (state == 1)
                    GameLogic.drawFrameAt(activeX, activeY);
                if (state == 0) {
                    if (content != 0)
                        GameLogic.drawObject(content, x + 11, y + 14);
                } else if (state == 1) {
                    GameCanvas.drawCursorAt(x + 11, y + 14, cursorArg);
                }
                GameState.graphics.setColor(0);
                if (overlay != 0)
                    DrawUtil.drawSprite(70, x + 16, y + 16, Graphics.BOTTOM | Graphics.RIGHT, 0);
            }
        } else if (kind != 5 && kind != 6) {
            if (kind == 7) {
                if (level != 0 || forceShow) {
                    DrawUtil.drawSprite(96 + (level - 1), x, y, Graphics.TOP | Graphics.LEFT, 0);
                    if (level > 1) {
                        for (int n = 0; n < level - 1; n++)
                            DrawUtil.drawSprite(47, x + n * 5, y, Graphics.TOP | Graphics.LEFT, 0);
                    }
                    // unitData[100] is field 1 of unit row 9 and picks the table row whose width
                    // and height center the content and the cursor. Pips run from x along the top
                    // edge, 5 apart.
                    int slot = GameState.unitData[100];
                    if (state == 0) {
                        if (content != 0) {
                            int centerX = x + (GameLogic.getTableValue(slot, 2) >> 1);
                            int centerY = y + 9;
                            DrawUtil.drawSprite(100 + 2 * (level - 1), centerX, y + 5, Graphics.TOP | Graphics.HCENTER, 0);
                            DrawUtil.drawSprite(95, x + 3, y, Graphics.TOP | Graphics.LEFT, 0);
                            drawIconRow(content, centerX, centerY);
                        }
                    } else if (state == 1) {
                        GameCanvas.drawCursorAt(x + (GameLogic.getTableValue(slot, 2) >> 1),
                                y + (GameLogic.getTableValue(slot, 3) >> 1), cursorArg);
                    }
                    if (overlay != 0)
                        DrawUtil.drawSprite(70, x + 12, y + 8, Graphics.VCENTER | Graphics.RIGHT, 0);
                }
            } else if (kind == 8) {
                if (level != 0) {
                    // The clip fields are saved, drawing is limited to the frame inset by 4 and
                    // the animation is drawn; then the saved values go back to drawRegion before
                    // the frame sprite is drawn on top. State 1 plays one of four loops chosen by
                    // content (14, 12, 15 or 11 frames), other states a four-frame loop, and
                    // frames change every 256 animTicks. Any other content draws the frame sprite
                    // itself.
                    int clipX = GameState.clipX;
                    int clipY = GameState.clipY;
                    int clipW = GameState.clipW;
                    int clipH = GameState.clipH;
                    int frame = 152 + (level - 1);
                    DrawUtil.drawRegion(x + 4, y + 4, PngEncoder.getImageWidth(frame) - 8, getItemHeight(frame) - 8);
                    int dx = 0;
                    int dy = 0;
                    switch (level) {
                    case 1:
                        dx = 0;
                        dy = 1;
                        break;

                    case 2:
                        dx = 1;
                        dy = 1;
                        break;

                    case 3:
                        dx = 1;
                        dy = 1;
                        break;

                    default:
                        break;
                    }
                    if (state == 1) {
                        switch (content) {
                        case 1:
                            frame = 163 + (GameState.animTicks >> 8) % 14;
                            break;

                        case 2:
                            frame = 188 + (GameState.animTicks >> 8) % 12;
                            break;

                        case 3:
                            frame = 200 + (GameState.animTicks >> 8) % 15;
                            break;

                        case 4:
                            frame = 177 + (GameState.animTicks >> 8) % 11;
                            break;

                        default:
                            break;
                        }
                        DrawUtil.drawSprite(frame, x + dx, y + dy, Graphics.TOP | Graphics.LEFT, 0);
                    } else {
                        DrawUtil.drawSprite(159 + (GameState.animTicks >> 8) % 4, x + dx, y + dy, Graphics.TOP | Graphics.LEFT, 0);
                    }
                    DrawUtil.drawRegion(clipX, clipY, clipW, clipH);
                    DrawUtil.drawSprite(152 + (level - 1), x, y, Graphics.TOP | Graphics.LEFT, 0);
                }
            } else if (kind == 9) {
                if (level != 0) {
                    // Shake holds while component 3 is shown and bits 6-10 of its attribute 0 are
                    // zero. Each axis then moves by -1 or +1, since a random 0 or 1 shifted left,
                    // minus 1, gives those, and sprite 92 blinks every 512 animTicks.
                    boolean shake = !GameCanvas.isHidden(3) && (GameCanvas.getAttr(3, 0) >> 6 & 0xff & 0x1f) == 0;
                    DrawUtil.drawSprite(91, x, y + 3, Graphics.TOP | Graphics.LEFT, 0);
                    if (shake) {
                        x += (GameEngine.nextPositiveRandom() % 2 << 1) - 1;
                        y += (GameEngine.nextPositiveRandom() % 2 << 1) - 1;
                    }
                    DrawUtil.drawSprite(90, x, y, Graphics.TOP | Graphics.LEFT, 0);
                    if (shake && (GameState.animTicks >> 9 & 1) == 1)
                        DrawUtil.drawSprite(92, x + 2, y + 1, Graphics.TOP | Graphics.LEFT, 0);
                    if (overlay != 0)
                        DrawUtil.drawSprite(70, x + 5, y + 9, Graphics.VCENTER | Graphics.RIGHT, 0);
                }
            } else if (kind == 10 && level != 0) {
                // The stand sprites are placed from a base x that centers sprite 155's width on
                // 64, and from panelY; layoutBannerRects derives rects 14 to 16 from the same
                // base. Scenes 12 and 13 pass y through DrawUtil.adjustY.
                if (level == 2) {
                    int px = 64 - (DrawUtil.getSpriteWidth(155, 128) >> 1) + 5 + 20;
                    int py = GameState.panelY + 47 - 5 + 13;
                    if (GameState.activeScene == 12 || GameState.activeScene == 13)
                        py = DrawUtil.adjustY(py);
                    DrawUtil.drawSprite(281, px, py, Graphics.BOTTOM | Graphics.RIGHT, 0);
                    if (overlay != 0)
                        DrawUtil.drawSprite(70, px, py, Graphics.BOTTOM | Graphics.RIGHT, 0);
                } else if (level == 3) {
                    DrawUtil.drawSpriteMirrored(284, 64 - (DrawUtil.getSpriteWidth(155, 128) >> 1) + 10,
                            GameState.panelY + 47 - 3, 7, 18);
                    DrawUtil.drawSprite(283, 64 - (DrawUtil.getSpriteWidth(155, 128) >> 1), GameState.panelY + 47 - 3,
                            Graphics.TOP | Graphics.LEFT, 0);
                    DrawUtil.drawSprite(283, 64 - (DrawUtil.getSpriteWidth(155, 128) >> 1) + 27,
                            GameState.panelY + 47 - 3, Graphics.TOP | Graphics.RIGHT, 4);
                }
                if (level >= 1) {
                    if (level == 3) {
                        // The items come from unitData[135] and [146], field 3 of unit rows 12 and
                        // 13. Each is drawn at the midpoint of x and its slot edge, since the sum
                        // is shifted right: at level 3 the first is at (2x + 13) >> 1, that is x +
                        // 6.
                        int slotX = x + 13;
                        int slotY = y + 18;
                        int item = GameState.unitData[135];
                        int centerX = x + slotX >> 1;
                        if (item != 0) {
                            if (GameScreen.isPlayerSide(item))
                                GameScreen.drawUnitCard(item, centerX, slotY, 75);
                            else
                                GameLogic.drawObject(item, centerX, slotY);
                        }
                    } else {
                        int px = x - 2 + 12;
                        int py = y + 6 + 10;
                        if (level == 1) {
                            if (GameState.activeScene == 12 || GameState.activeScene == 13)
                                py = DrawUtil.adjustY(py);
                            DrawUtil.drawSprite(280, px, py, Graphics.BOTTOM | Graphics.RIGHT, 0);
                            if (overlay != 0)
                                DrawUtil.drawSprite(70, px, py, Graphics.BOTTOM | Graphics.RIGHT, 0);
                        }
                        int item = GameState.unitData[135];
                        int centerX = x - 2 + px >> 1;
                        int centerY = y + 6 + 5;
                        if (item != 0)
                            GameLogic.drawObject(item, centerX, centerY);
                    }
                }
                if (level >= 2) {
                    if (level == 3) {
                        int slotX = x + 13 + 13;
                        int slotY = y + 18;
                        int item = GameState.unitData[146];
                        int centerX = x + 13 + slotX >> 1;
                        if (item != 0) {
                            if (GameScreen.isPlayerSide(item))
                                GameScreen.drawUnitCard(item, centerX, slotY, 75);
                            else
                                GameLogic.drawObject(item, centerX, slotY);
                        }
                    } else {
                        int px = x + 7 + 12;
                        int item = GameState.unitData[146];
                        int centerX = x + 7 + px >> 1;
                        if (item != 0)
                            GameLogic.drawObject(item, centerX, y + 3 + 5);
                    }
                }
                if (level == 3) {
                    int px = 64 - (DrawUtil.getSpriteWidth(155, 128) >> 1) + 27;
                    DrawUtil.drawSpriteMirrored(286, 64 - (DrawUtil.getSpriteWidth(155, 128) >> 1) + 10,
                            GameState.panelY + 47 - 3, 7, 18);
                    DrawUtil.drawSprite(285, 64 - (DrawUtil.getSpriteWidth(155, 128) >> 1), GameState.panelY + 47 - 3,
                            Graphics.TOP | Graphics.LEFT, 0);
                    DrawUtil.drawSprite(285, 64 - (DrawUtil.getSpriteWidth(155, 128) >> 1) + 27,
                            GameState.panelY + 47 - 3, Graphics.TOP | Graphics.RIGHT, 4);
                    if (overlay != 0)
                        DrawUtil.drawSprite(70, px, GameState.panelY + 47 - 3, Graphics.TOP | Graphics.RIGHT, 0);
                }
            }
        } else if (level != 0 || forceShow) {
            DrawUtil.drawSprite(268 + (level - 1), x, y, Graphics.TOP | Graphics.LEFT, 0);
            int pipY = y + 6;
            int pipCenter = x + 9;
            if (level > 1) {
                int pipX = pipCenter - (level - 1) * 5 / 2;
                for (int n = 0; n < level - 1; n++)
                    DrawUtil.drawSprite(47, pipX + n * 5, pipY, Graphics.BOTTOM | Graphics.LEFT, 0);
            }
            int active = 0;
            if (highlight != 0)
                active = (highlight >> 21 & 7) + 1;
            int activeX = 0;
            int activeY = 0;
            // Icons are visited in slot order 3, 0, 1, 2, and a slot is drawn only while slot + 1
            // is at most level. Kind 5 uses sprites 272-275 with icon types 1-4, kind 6 sprites
            // 276-279 with types 5-8; the active type is bits 21-23 of highlight plus 1.
            for (int n = 0; n < 4; n++) {
                int slot;
                if ((slot = (n + 3) % 4) + 1 <= level) {
                    int sprite;
                    int iconType;
                    if (kind == 5) {
                        sprite = slot + 272;
                        iconType = slot + 1;
                    } else {
                        sprite = slot + 276;
                        iconType = slot + 4 + 1;
                    }
                    int dx = 0;
                    int dy = 0;
                    switch (slot) {
                    case 0:
                        dx = 1;
                        dy = 6;
                        break;
                    case 1:
                        dx = 6;
                        dy = 8;
                        break;
                    case 2:
                        dx = 12;
                        dy = 8;
                        break;
                    case 3:
                        dx = 17;
                        dy = 5;
                        break;
                    default:
                        break;
                    }
                    int iconX = x + dx;
                    int iconY = y + dy;
                    if (state == 1 && active == iconType) {
                        activeX = iconX;
                        activeY = iconY;
                    }
                    DrawUtil.drawSprite(sprite, iconX, iconY, Graphics.HCENTER | Graphics.VCENTER, 0);
                }
            }
            if (state == 1)
                GameLogic.drawFrameAt(activeX, activeY);
            if (state == 0) {
                if (content != 0 && GameScreen.isPlayerSide(content))
                    GameScreen.drawStars(content, x + 9, y + 6);
            } else if (state == 1) {
                GameCanvas.drawCursorAt(x + 9, y + 6, cursorArg);
            }
            GameState.graphics.setColor(0);
            if (overlay != 0)
                DrawUtil.drawSprite(70, x + 17, y + 17, Graphics.BOTTOM | Graphics.RIGHT, 0);
        }
        GameState.graphics.setColor(0);
    }

    /**
     * Sets rects 14, 15 and 16 from levels[12]. Up to level 2 they are a 20 by 13 area and two 12
     * by 10 parts; above that, two 13 by 18 halves side by side with a 27 by 18 rect over both,
     * matching the level 3 stand in drawButtonFull kind 10.
     */
    public static void layoutBannerRects() {
        byte bannerLevel = GameState.levels[12];

        if (bannerLevel <= 2) {
            PngEncoder.setRect(15, 64 - (DrawUtil.getSpriteWidth(155, 128) >> 1) + 5 - 2,
                    47 + GameState.panelY - 5 + 6, 12, 10);
            PngEncoder.setRect(16, 64 - (DrawUtil.getSpriteWidth(155, 128) >> 1) + 5 + 7,
                    47 + GameState.panelY - 5 + 3, 12, 10);
            PngEncoder.setRect(14, 64 - (DrawUtil.getSpriteWidth(155, 128) >> 1) + 5,
                    47 + GameState.panelY - 5, 20, 13);
        } else {
            PngEncoder.setRect(15, 64 - (DrawUtil.getSpriteWidth(155, 128) >> 1), 47 + GameState.panelY - 3, 13, 18);
            PngEncoder.setRect(16, 64 - (DrawUtil.getSpriteWidth(155, 128) >> 1) + 13, 47 + GameState.panelY - 3,
                    13, 18);
            PngEncoder.setRect(14, 64 - (DrawUtil.getSpriteWidth(155, 128) >> 1), 47 + GameState.panelY - 3, 27,
                    18);
        }
    }

    /**
     * Runs at most one pending item per call, and a screen release goes before a queued action.
     */
    public static void flushPendingActions() {
        if (GameState.pendingReleaseId != -1) {
            GameScreen.releaseScreenAssets(GameState.pendingReleaseId, GameState.pendingReleaseArg);
            GameState.pendingReleaseId = -1;
            GameState.pendingReleaseArg = -1;
        } else if (GameState.queuedAction != -1) {
            int action = GameState.queuedAction;
            int arg = GameState.queuedActionArg;
            // The queue is cleared before onActionPressed so that the handler can queue a new
            // action. The waiting and queued flags then report whether it did, and the cursor is
            // hidden when it did not.
            GameState.queuedAction = -1;
            GameState.queuedActionArg = -1;
            GameEngine.onActionPressed(action, arg);
            GameState.actionWaiting = GameState.actionQueued = GameState.queuedAction != -1;
            if (!GameState.actionQueued)
                DrawUtil.hideCursor();
        }
    }

    /**
     * Tiers 0 to 10 pop the matching queue, tier 10 first marking unit row 10 ready; other tiers
     * skip the pop. If the tier's action (field 1 of its unit row, for example unitData[23] for
     * tier 2) is the queued action and it is waiting, it fires now and the queue is cleared.
     */
    public static void releaseLevelResources(int tier) {
        switch (tier) {
        case 0: {
            GameLogic.popQueued(0);
            break;
        }
        case 1: {
            GameLogic.popQueued(1);
            break;
        }
        case 2: {
            GameLogic.popQueued(2);
            break;
        }
        case 3: {
            GameLogic.popQueued(3);
            break;
        }
        case 4: {
            GameLogic.popQueued(4);
            break;
        }
        case 5: {
            GameLogic.popQueued(5);
            break;
        }
        case 6: {
            GameLogic.popQueued(6);
            break;
        }
        case 7: {
            GameLogic.popQueued(7);
            break;
        }
        case 8: {
            GameLogic.popQueued(8);
            break;
        }
        case 9: {
            GameLogic.popQueued(9);
            break;
        }
        case 10: {
            markUnitReady(10);
            GameLogic.popQueued(10);
            break;
        }
        }
        int action = GameState.unitData[tier * 11 + 1];
        if (GameState.queuedAction == action && GameState.actionWaiting) {
            int arg = GameState.queuedActionArg;
            GameState.queuedAction = -1;
            GameState.queuedActionArg = -1;
            GameEngine.onActionPressed(action, arg);
            GameState.actionWaiting = GameState.actionQueued = false;
            DrawUtil.hideCursor();
        }
    }

    /**
     * Lanes map to upgrade cost categories: 0-2 to 1, 3-5 to 2, and 6 to 10 to 4 to 8. Each lane's
     * level is levels[field 10 of its unit row]; other lanes do nothing.
     */
    public static void upgradeUnit(int lane) {
        switch (lane) {
        case 0:
        case 1:
        case 2:
        {
            int levelIndex = GameState.unitData[lane * 11 + 10];
            GameScreen.setUnitSlotType(lane, GameScreen.getUpgradeCost(1, GameState.levels[levelIndex]));
            return;
        }

        case 3:
        case 4:
        case 5:
        {
            int levelIndex = GameState.unitData[lane * 11 + 10];
            GameScreen.setUnitSlotType(lane, GameScreen.getUpgradeCost(2, GameState.levels[levelIndex]));
            return;
        }

        case 6:
        {
            int levelIndex = GameState.unitData[lane * 11 + 10];
            GameScreen.setUnitSlotType(lane, GameScreen.getUpgradeCost(4, GameState.levels[levelIndex]));
            return;
        }

        case 7:
        {
            int levelIndex = GameState.unitData[lane * 11 + 10];
            GameScreen.setUnitSlotType(lane, GameScreen.getUpgradeCost(5, GameState.levels[levelIndex]));
            return;
        }

        case 8:
        {
            int levelIndex = GameState.unitData[lane * 11 + 10];
            GameScreen.setUnitSlotType(lane, GameScreen.getUpgradeCost(6, GameState.levels[levelIndex]));
            return;
        }

        case 9:
        {
            int levelIndex = GameState.unitData[lane * 11 + 10];
            GameScreen.setUnitSlotType(lane, GameScreen.getUpgradeCost(7, GameState.levels[levelIndex]));
            return;
        }

        case 10:
        {
            int levelIndex = GameState.unitData[lane * 11 + 10];
            GameScreen.setUnitSlotType(lane, GameScreen.getUpgradeCost(8, GameState.levels[levelIndex]));
            break;
        }
        }
    }

    /**
     * speedBar uses runTick's packing: the mode (1 for speed, 2 otherwise) from bit 24, total 200
     * in bits 0-11 and progress in bits 12-23. Progress is 200 minus twice the percent of the
     * 20-unit camera distance still left to the target (0 in speed mode, -20 otherwise). Example:
     * speed mode with cameraY -20 gives percent 100 and progress 0; cameraY 0 gives progress 200.
     */
    public static void setSpeedBar(boolean speedMode) {
        int cameraYTarget = 0;
        if (!speedMode)
            cameraYTarget = -20;
        int current = GameState.cameraY;
        int percent = (cameraYTarget - current < 0 ? -1 * (cameraYTarget - current) : cameraYTarget - current) * 100
                / 20;
        GameState.speedBar = (GameState.speedBar = (speedMode ? 1 : 2) << 24 | 0xc8) & ~0xfff000
                | (100 - percent) * 20 * 10 / 100 << 12;
    }

    /**
     * Empties the action queue and the pending release, resets the history and marks unit rows 0
     * to 14 ready.
     */
    public static void resetSessionState() {
        GameState.fastForward = false;
        GameState.actionQueued = false;
        GameState.actionWaiting = false;
        GameState.queuedAction = -1;
        GameState.queuedActionArg = -1;
        GameState.queueTimer = 0;
        GameState.pendingReleaseId = -1;
        GameState.pendingReleaseArg = -1;
        GameState.queueCount = 0;
        GameEngine.resetHistory();
        for (int i = 0; i < 15; i++)
            markUnitReady(i);

    }

    /**
     * A cmd of 10000 or more carries a cursor cell in its remainder: 10023 sets cell 23.
     */
    public static void resetLevelFlags() {
        GameState.levelStarted = false;
        GameState.levelTimer = 0;
        setSpeedBar(true);
        if (GameState.cmd >= 10000)
            PngEncoder.setCursorCell(GameState.cmd % 10000);
    }
}
