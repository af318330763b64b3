/*
 * Keeps shared game state in GameState and drives it through static routines for several jobs. It
 * loads palettes, image frame groups and level strings from resources, runs the per-tick update
 * and the menu-action dispatch, and steps sprite physics down the node tree. It also draws the
 * scrolling text list, the HUD, framed boxes and buttons, rolls random items, and lays out the
 * panel's hit areas. Positions in physics arrays use 1/256-pixel units, and several ints pack two
 * signed 16-bit halves or 12-bit elapsed/total timer fields. Each resource reader opens its
 * resource before reading GameState.resourceStream. drawSlot and drawHud read the layout ids and
 * rects that layoutControls stores.
 */
import javax.microedition.lcdui.Graphics;

public class GameLogic {
  
  /**
   * Appends the first count bytes of the array to the shared buffer.
   */
  public static void writeBytes(byte[] bytes, int count) {
    // Advances bufferPos by count. The caller must leave room for count bytes after bufferPos; a
    // count of 0 writes nothing.
    for (int i = 0; i < count; i++) {
      GameState.buffer[GameState.bufferPos++] = bytes[i];
    }
  }
  
  /**
   * Decodes all frames of image group "g" + group and caches them in images. data[group + 40] and
   * [group + 41] bound the group's frame indices, the second one exclusive. Failures are
   * swallowed.
   */
  public static void loadImageGroup(int group) {

    // decodeFrame returns the index after the last image it stored, so the loop below walks the
    // group's frame range one frame or variant block at a time.
    int imageIndex = GameState.data[group + 40];
    
    // The palette table from resource "p" is read once. It is marked loaded only after every row has
    // been read, so a failure leaves it to be retried on the next call.
    if (!GameState.palettesLoaded) {
      try {
        // The reads below come from GameState.resourceStream after resource "p" is opened.
        TileRenderer.openResource("p", 0L);
        
        // The palette count and each row length are unsigned bytes, so there are at most 255 rows
        // of at most 255 entries.
        int paletteCount = GameState.resourceStream.readUnsignedByte();
        GameState.palettes = new short[paletteCount][];
        for (int palette = 0; palette < paletteCount; palette++) {
          int length = GameState.resourceStream.readUnsignedByte();
          GameState.palettes[palette] = new short[length];
          // The loop starts at 1, so entry 0 of each row stays 0. A row of length 4 therefore
          // reads three shorts, six bytes.
          for (int k = 1; k < length; k++) {
            GameState.palettes[palette][k] = GameState.resourceStream.readShort();
          }
        }
        
        GameState.palettesLoaded = true;
      } catch (Exception e) {
      }
    }
    
    // Only the group's first frame is checked. The group counts as loaded if that frame exists.
    if (GameState.images[imageIndex] != null) return;
    
    try {
      // Group 3 opens resource "g3".
      TileRenderer.openResource("g" + group, 0L);
      // data[group + 41] is an exclusive bound. If an exception stops the loop after the first
      // frame was stored, that frame is non-null and later calls skip the whole group.
      while (imageIndex < GameState.data[group + 1 + 40]) {
        // Reports progress with the index of the frame about to be decoded.
        GameScreen.loadingTick(2, imageIndex);
        imageIndex = decodeFrame(imageIndex);
      }
      EntityManager.closeResource();
    } catch (Exception e) {
      return;
    }
  }
  
  /**
   * Reads one frame header (width and height as unsigned shorts, then a format byte) and the raw
   * pixel bytes. It builds the base image at index and then builds one variant image per transform
   * operation in the following slots. With two operations at index 10, images 10, 11 and 12 are
   * filled and 13 is returned. Exceptions are swallowed and index + 1 is still returned, so the
   * caller keeps advancing.
   */
  private static int decodeFrame(int index) {
    
    try {
      GameState.frameWidth = GameState.resourceStream.readUnsignedShort();
      GameState.frameHeight = GameState.resourceStream.readUnsignedShort();
      GameState.frameFormat = GameState.resourceStream.readUnsignedByte();
      
      int size = GameState.frameWidth * GameState.frameHeight;
      // Format 255 takes four bytes per pixel, so a 16x16 frame needs 1024 bytes instead of 256.
      if (GameState.frameFormat == 255) size <<= 2;
      
      // The raw bytes fill buffer[pos .. pos + size - 1], and the last index is 10433 whatever the
      // size. A 256-byte frame starts at 10178.
      int pos = 10435 - size - 1;
      
      // Read raw frame data.
      InputHandler.readBlock(pos, size, GameState.buffer);
      // Cleared for every frame before the image is prepared.
      GameState.frameFlag = false;
      
      // framePos and frameData keep the untransformed bytes so that each operation below can start
      // from the original frame rather than from the previous variant.
      GameState.framePos = pos;
      for (int i = 0; i < size; i++) {
        GameState.frameData[i] = GameState.buffer[i + GameState.framePos];
      }
      
      // createImage reads buffer from offset 0 for bufferSize bytes, so it depends on what
      // prepareImage leaves at the start of the buffer.
      InputHandler.prepareImage(pos);
      GameState.images[index] = EntityManager.createImage(GameState.buffer, 0, GameState.bufferSize);
      
      // readByte is signed and only the low four bits count, so a byte of 0x23 gives three
      // variants and 0 gives none.
      int count = GameState.resourceStream.readByte();
      if ((count & 15) > 0) {
        
        // All operation codes are read before any variant is built, so the stream stays at the
        // next frame's header when this frame is done.
        int[] operations = new int[count & 15];
        for (int k = 0; k < operations.length; k++) {
          operations[k] = GameState.resourceStream.readByte();
        }
        
        for (int k = 0; k < operations.length; k++) {
          
          int op = operations[k];

          // Restore the untransformed frame before each operation.
          for (int i = 0; i < GameState.frameSize; i++) {
            GameState.buffer[i + GameState.framePos] = GameState.frameData[i];
          }
          
          // Codes 1, 3, 6 and 7 mirror with different flag pairs, and 2, 4 and 5 rotate. Any other
          // code leaves the restored frame as it is but still produces a variant image.
          switch (op) {
            case 1:
              InputHandler.mirrorImage(true, false);
              break;
            case 2:
              EntityManager.rotateImage(true, true);
              break;
            case 3:
              InputHandler.mirrorImage(false, true);
              break;
            case 4:
              EntityManager.rotateImage(true, false);
              break;
            case 5:
              EntityManager.rotateImage(false, true);
              break;
            case 6:
              InputHandler.mirrorImage(false, false);
              break;
            case 7:
              InputHandler.mirrorImage(true, true);
              break;
          }
          
          InputHandler.prepareImage(GameState.framePos);
          
          // Variant k goes into the slot after the current index, and index then moves on, so
          // variants follow the base image in consecutive slots.
          GameState.images[index + 1] = EntityManager.createImage(GameState.buffer, 0, GameState.bufferSize);
          // frameOps[i] holds the operation that produced image i + 1. In the two-operation
          // example, frameOps[10] and [11] get the codes.
          GameState.frameOps[index] = operations[k];
          
          index++;
        }
        
        // Marks the last variant's slot with 15. In the example this is frameOps[12]. Frames
        // without operations leave frameOps untouched.
        GameState.frameOps[index] = 15;
      }
      
    } catch (Exception e) {
    }
    
    // One past the last image written, which is the next frame's index.
    return index + 1;
  }
  
  /**
   * Reads the level's strings once. data[level + 30] and [level + 31] bound their indices,
   * and a non-null first string means the range is already loaded.
   */
  public static void loadStrings(int level) {
    
    // data[level + 30] is the level's first string index.
    if (GameState.strings[GameState.data[level + 30]] != null) return;
    
    try {
      // Reading starts at the level's byte offset inside resource "l".
      TileRenderer.openResource("l", GameState.stringBlockOffsets[level + 0]);
      for (int i = GameState.data[level + 30]; i < GameState.data[level + 1 + 30]; i++) {
        // readUTF reads a two-byte length followed by modified UTF-8 bytes, as DataInput defines
        // it.
        GameState.strings[i] = GameState.resourceStream.readUTF();
      }
      EntityManager.closeResource();
    } catch (Exception e) {
      return;
    }
  }
  
  /**
   * Runs once per frame and returns false only when an exit was requested. In that case it first
   * hands the top menu id to changeState. While paused, it only performs the one-time reset
   * guarded by pauseLocked.
   */
  public static boolean tick() {
    
    if (GameState.paused) {
      // pauseLocked makes the reset below run once per pause, and pauseFlag holds it off entirely.
      if (!GameState.pauseLocked && !GameState.pauseFlag) {
        // Sends a synthetic key press whose code is data[17] minus 50.
        GameState.canvas.keyPressed(GameState.data[17] - 50);
        TileRenderer.resetDisplay();
        // The node tree is rebuilt, so an open menu stack closes with it; the pause's end builds
        // the screen again.
        GameState.stackActive = false;
        GameLogic2.initWorld();
        GameState.pauseLocked = true;
      }
      GameState.updated = true;
      return true;
    }
    
    if (GameState.exitRequested) {
      // The id of the top menu on the stack, or 0 when the stack is inactive or empty. The same
      // expression appears in the normal path and in handleAction.
      int selectedID = GameState.stackActive && GameState.stackTop >= 0 ? GameState.stack[GameState.stackTop] : 0;
      TileRenderer.changeState(selectedID, 1, 1);
      return false;
    }
    
    int selectedID = GameState.stackActive && GameState.stackTop >= 0 ? GameState.stack[GameState.stackTop] : 0;
    
    // timerA packs the elapsed count in bits 12 to 23 and the total in bits 0 to 11. It clears
    // once elapsed * 100 / total equals 100; a total of 400 with 400 elapsed gives 100.
    if (GameState.timerA != 0) {
      GameState.timerA = TileRenderer.addToBitField(GameState.timerA, GameState.tickCount);
      if (((GameState.timerA >> 12) & 0xfff) * 100 / (GameState.timerA & 0xfff) == 100) {
        GameState.timerA = 0;
      }
    }
    if (GameState.timerB != 0) {
      GameState.timerB = TileRenderer.addToBitField(GameState.timerB, GameState.tickCount);
      if (((GameState.timerB >> 12) & 0xfff) * 100 / (GameState.timerB & 0xfff) == 100) {
        GameState.timerB = 0;
      }
    }
    
    // While menu 6 is on top, node 0 is made visible every tick.
    switch (selectedID) {
      case 6:
        EntityManager.setVisible(0, true);
        break;
    }
    
    // Advances the watched node, the root node 0 and the dialog node by the same tick count.
    InputHandler.animate(GameState.watchNode, GameState.tickCount);
    InputHandler.animate(0, GameState.tickCount);
    InputHandler.animate(GameState.dialogId, GameState.tickCount);
    
    GameState.updated = true;
    return true;
  }
  
  /**
   * Dispatches on the action's type. Type 1 pushes the menu named by value, type 4 flips setting
   * value between 0 and 1 and reapplies settings, and types 2 and 3 run per-action code only when
   * isActionEnabled allows it. Only one type block can match, because type is a single value.
   */
  public static void handleAction(int actionId, int source) {
    
    // Each action has four shorts in data starting at 545. Only the first two, type and
    // value, are read, so action 3 reads indices 557 and 558.
    short type = GameState.data[545 + (actionId << 2)];
    short value = GameState.data[545 + ((actionId << 2) + 1)];
    
    if (type == 1) {
      // For type 1, value is the id of the menu pushed.
      TileRenderer.pushMenu(value);
    }
    
    if (type == 4) {
      // 1 - x turns 0 into 1 and 1 into 0.
      GameState.toggles[value] = (byte)(1 - GameState.toggles[value]);
      GameLogic2.applySettings();
    }
    
    if (type == 2 && InputHandler.isActionEnabled(actionId)) {
      
      // Only sets the flag. The next tick calls changeState with the top menu and returns false.
      if (actionId == 6) GameState.exitRequested = true;
      
      if (actionId == 5) {
        // Action 5 passes false to the MIDlet's destroyApp.
        GameState.midlet.destroyApp(false);
      }
      
      if (actionId == 8) GameUtils.popState();
      
      // Action 9 re-dispatches the selected entry as an action with source 1 before closing.
      // Action 10 below closes without running it. Both clear pauseFlag and report selectedIndex,
      // even -1, to changeState.
      if (actionId == 9) {
        if (GameState.selectedIndex != -1) {
          handleAction(GameState.selectedIndex, 1);
          GameState.pauseFlag = false;
          GameScreen.setCursor(GameState.dialogFlag, false);
        } else {
          GameState.pauseFlag = false;
        }
        
        int selectedID = GameState.stackActive && GameState.stackTop >= 0 ? GameState.stack[GameState.stackTop] : 0;
        
        TileRenderer.changeState(selectedID, 3, GameState.selectedIndex);
      }
      
      if (actionId == 10) {
        GameState.pauseFlag = false;
        
        if (GameState.selectedIndex != -1) {
          GameScreen.setCursor(GameState.dialogFlag, false);
        }
        
        int selectedID = GameState.stackActive && GameState.stackTop >= 0 ? GameState.stack[GameState.stackTop] : 0;
        
        TileRenderer.changeState(selectedID, 3, GameState.selectedIndex);
      }
    }
    
    if (type == 3 && InputHandler.isActionEnabled(actionId)) {
      
      // Action 1 restarts the game and returns at once, so no later check in this call runs.
      if (actionId == 1) {
        GameState.screenState = 1;
        GameState.inGame = false;
        EntityManager.restartGame();
        return;
      }
      
      // Picks the screen to open from gameType: 2 opens 8, 3 opens 9, 4 opens 10, 5 opens 11, and
      // any other type except 1 opens 1. Type 1 only sets menuFlag.
      if (actionId == 7) {
        GameState.exitRequested = true;
        
        if (GameState.gameType == 1) GameState.menuFlag = true;
        else if (GameState.gameType == 2) EntityManager.openScreen(8);
        else if (GameState.gameType == 4) EntityManager.openScreen(10);
        else if (GameState.gameType == 3) EntityManager.openScreen(9);
        else if (GameState.gameType == 5) EntityManager.openScreen(11);
        else EntityManager.openScreen(1);
        
        return;
      }
      
      if (actionId == 11) {
        // closeSpecialMenu acts only when gameType is 8, and exitRequested is set in either case.
        closeSpecialMenu();
        GameState.exitRequested = true;
      }
      
      if (actionId == 13) {
        GameUtils.openExtras();
      }
    }
  }
  
  /**
   * Returns the string index of the right soft key's label, or -1 for no label.
   */
  public static int getRightKeyLabelId() {
    
    // Checks run in priority order: inactive beats pause, and pause beats a selection. stackTop
    // must be above 0, not merely 0 or more, to give 4.
    if (!GameState.stackActive) return -1;
    
    if (GameState.pauseFlag) return 1;
    
    if (GameState.stackTop > 0) return 4;
    
    // Reached only with stackTop at 0 or below, where menuOpen picks between labels 7 and 6.
    if (GameState.menuOpen) return 7;
    
    return 6;
  }
  
  /**
   * Keeps a node and its ancestors inside the bounds of their parents.
   */
  public static void constrainSprites(int node) {
    
    // Walks from node up through its parents until a node whose parent is -1. After each step node
    // becomes the parent's id, so every ancestor pair is checked in turn.
    Node current;
    for (; (current = GameState.nodes[GameLogic2.toNodeIndex(node)]).parent != -1; node = current.parent) {
      
      Node parentNode = GameState.nodes[GameLogic2.toNodeIndex(current.parent)];
      // Stops at the first ancestor without physics, and ancestors above it are left alone.
      if (parentNode.physics == null) return;
      
      // Parent physics[0] and [1] are in 1/256-pixel units, and >> 8 gives whole pixels before the
      // resolve calls may replace them.
      int offsetX = GameScreen.resolveValue(current.id, parentNode.physics[0] >> 8);
      int offsetY = resolveOffset(current.id, parentNode.physics[1] >> 8);
      
      // Each setPosition call supplies one axis and passes Integer.MIN_VALUE for the other. With x
      // 10, width 30, offset 5 and parent width 40, the right edge reaches 45 > 40, so the parent
      // gets x = 40 - 30 - 10 = 0.
      if (current.x + offsetX < 0) {
        GameScreen.setPosition(current.parent, -current.x, Integer.MIN_VALUE);
      } else if (current.x + current.width + offsetX > parentNode.width) {
        GameScreen.setPosition(current.parent, parentNode.width - current.width - current.x, Integer.MIN_VALUE);
      }
      
      if (current.y + offsetY < 0) {
        GameScreen.setPosition(current.parent, Integer.MIN_VALUE, -current.y);
      } else if (current.y + current.height + offsetY > parentNode.height) {
        GameScreen.setPosition(current.parent, Integer.MIN_VALUE, parentNode.height - current.height - current.y);
      }
    }
  }
  
  public static int getFlag(int id) {
    // Attribute 3 of the entity.
    return EntityManager.getAttribute(id, 3);
  }
  
  public static void applyFlags(int id, int flags, boolean set) {
    // true adds the bits and false clears them, so other bits keep their values.
    if (set) {
      GameScreen.addFlags(id, flags);
    } else {
      TileRenderer.clearFlagBits(id, flags);
    }
  }
  
  /**
   * Returns the width of an entity.
   */
  public static int getWidth(int id) {
    
    // An id of -1 gives 0 without any node lookup.
    if (id == -1) return 0;
    
    return GameState.nodes[GameLogic2.toNodeIndex(id)].width;
  }
  
  /**
   * Resolves an offset of a setting.
   */
  public static int resolveOffset(int setting, int offset) {
    
    int value;
    // lookupValue signals "no value" with Integer.MIN_VALUE, and the caller's offset is used then.
    if ((value = EntityManager.lookupValue(setting, 1, null)) != Integer.MIN_VALUE) {
      return value;
    }
    
    return offset;
  }
  
  public static String getName(int id) {
    return GameState.nodes[GameLogic2.toNodeIndex(id)].name;
  }
  
  /**
   * Sets the value at this position, growing the value list as needed.
   */
  public static void setValueAt(int node, int index, int value) {
    
    // With valueCount 2 and index 4, entries 2, 3 and 4 are zeroed, valueCount becomes 5, and then
    // entry 4 is set. An index below valueCount is written directly.
    if (GameState.nodes[GameLogic2.toNodeIndex(node)].valueCount <= index) {
      for (int i = GameState.nodes[GameLogic2.toNodeIndex(node)].valueCount; i <= index; i++) {
        
        // The array is doubled when it is null or full, before each zero is appended.
        if (GameState.nodes[GameLogic2.toNodeIndex(node)].values == null || GameState.nodes[GameLogic2.toNodeIndex(node)].valueCount >= GameState.nodes[GameLogic2.toNodeIndex(node)].values.length) {
          GameState.nodes[GameLogic2.toNodeIndex(node)].values = GameUtils.doubleArray(GameState.nodes[GameLogic2.toNodeIndex(node)].values);
        }
        
        GameState.nodes[GameLogic2.toNodeIndex(node)].values[GameState.nodes[GameLogic2.toNodeIndex(node)].valueCount] = 0;
        GameState.nodes[GameLogic2.toNodeIndex(node)].valueCount++;
      }
    }
    
    GameState.nodes[GameLogic2.toNodeIndex(node)].values[index] = value;
  }
  
  /**
   * Creates a text entity and returns its id.
   */
  public static int createTextItem(int type, int level, String text, int x, int y, int width, int height) {
    
    // The final true argument is passed to createObject for every text item.
    int id = TileRenderer.createObject(type, level, x, y, width, height, true);
    
    EntityManager.setText(id, text);
    // addTextButton clears bit 0x80 again when its center argument is false.
    GameScreen.addFlags(id, 0x80);
    GameScreen.addFlags(id, 0x800);
    GameScreen.addFlags(id, 0x1000);
    
    return id;
  }
  
  /**
   * Checks if an entity with a specified id is active.
   */
  public static boolean isActive(int id) {
    
    // toNodeIndex returns -1 for ids without a slot. A slot that holds a different id also counts
    // as inactive.
    if (GameLogic2.toNodeIndex(id) != -1) {
      if (GameState.nodes[GameLogic2.toNodeIndex(id)].id == id) return true;
      else return false;
    } else return false;
  }
  
  /**
   * Updates a single sprite and then its children.
   */
  public static void updateSprite(Node node) {
    
    // Nodes without a physics array skip straight to their children.
    if (node.physics != null) {
      
      // Positions, velocities and forces below are in 1/256-pixel units. Bounds (8 to 11), anchors
      // (25, 26) and home (30, 31) are whole pixels.
      int posX = node.physics[0];
      int posY = node.physics[1];
      int inputBaseX = node.physics[6];
      int inputBaseY = node.physics[7];
      int inputPrevX = node.physics[4];
      int inputPrevY = node.physics[5];
      int minX = node.physics[9];
      int maxX = node.physics[8];
      int minY = node.physics[11];
      int maxY = node.physics[10];
      int lastX = node.physics[2];
      int lastY = node.physics[3];
      int targetX = node.physics[28];
      int targetY = node.physics[29];
      int weightX = node.physics[12];
      int weightY = node.physics[13];
      int inputWeightX = node.physics[14];
      int inputWeightY = node.physics[15];
      int frictionX = node.physics[16];
      int frictionY = node.physics[17];
      int frictionScale = node.physics[18];
      int snapWeightX = node.physics[22];
      int snapWeightY = node.physics[23];
      int binding = node.physics[27];
      
      // Home is stored in pixels and shifted into 1/256 units so it can be compared with posX.
      int homeX = node.physics[30] << 8;
      int homeY = node.physics[31] << 8;
      
      // Flag 0x100 enables the x overshoot input and 0x200 enables the y overshoot input. A
      // disabled axis gets 0.
      boolean inputYEnabled = (node.flags & 0x200) != 0;
      boolean inputXEnabled = (node.flags & 0x100) != 0;
      
      int oldX = posX;
      int oldY = posY;
      
      // The drag delta since the previous input, which is weighted by weightX and weightY.
      int moveX = inputBaseX - inputPrevX;
      int moveY = inputBaseY - inputPrevY;
      
      int inputX = EntityManager.getOvershootX(node, posX);
      int inputY = GameUtils.clampToBounds(node, posY);
      if (!inputYEnabled) inputY = 0;
      if (!inputXEnabled) inputX = 0;
      
      // Velocity is the change since the last stored position, and the new oldX becomes physics[2]
      // at the end.
      int velX = posX - lastX;
      int velY = posY - lastY;
      
      // Each force is a weight times a displacement. The sum is shifted right by 8 below, so a
      // weight of 256 passes a displacement through unchanged.
      long forceInputY = inputWeightY * inputY;
      long forceMoveY = weightY * moveY;
      long forceInputX = inputWeightX * inputX;
      long forceMoveX = weightX * moveX;
      
      // Mode 1 snaps to a child found under the anchor, mode 2 snaps x to a grid, and mode 3 snaps
      // y to a grid.
      int mode = node.physics[21];
      boolean snapping = mode != 0;
      
      int snapX = 0, snapY = 0;
      
      if (snapping) {
        
        int anchorY = node.physics[26];
        int anchorX = node.physics[25];
        
        // Where the sprite would stop if it slid freely.
        long slideX = velX - (long) (velX == 0 ? 0 : velX < 0 ? -1 : 1) * frictionX;
        long slideY = velY - (long) (velY == 0 ? 0 : velY < 0 ? -1 : 1) * frictionY;
        // Half of slide squared over friction, signed like the velocity. velX 1024 with frictionX
        // 256 gives slide 768 and stop 2304 >> 1 = 1152. Snapping nodes need nonzero friction on
        // both axes, because both divisions run.
        long stopX = (velX == 0 ? 0 : velX < 0 ? -1 : 1) * (slideX * slideX / frictionX) >> 1;
        long stopY = (velY == 0 ? 0 : velY < 0 ? -1 : 1) * (slideY * slideY / frictionY) >> 1;
        
        int pullX = 0, pullY = 0;
        
        // A fixed bias towards home of physics[32] or [33] pixels, signed towards home, or 0 when
        // exactly at home.
        if (posX - homeX > 0) pullX = -node.physics[32] << 8;
        if (posX - homeX < 0) pullX = node.physics[32] << 8;
        if (posY - homeY > 0) pullY = -node.physics[33] << 8;
        if (posY - homeY < 0) pullY = node.physics[33] << 8;
        
        if (mode == 1) {
          
          // The predicted stop point, measured back from the anchor, in 1/256 units.
          int stopPosX = (anchorX << 8) - (int) stopX;
          int stopPosY = (anchorY << 8) - (int) stopY;
          int wallFlags = node.physics[24];
          
          // Children are looked up both at the predicted stop point and at the anchor, in whole
          // pixels with the pull added. Only when both lookups return the same child is it bound
          // and snapped to.
          int hitStop = GameScreen.findNearestChild(node.id, pullX + stopPosX >> 8, pullY + stopPosY >> 8, wallFlags);
          int hitHere = GameScreen.findNearestChild(node.id, (pullX >> 8) + anchorX, (pullY >> 8) + anchorY, wallFlags);
          
          if (hitStop != -1 && hitHere != -1 && hitStop == hitHere) {
            
            Node target = GameState.nodes[GameLogic2.toNodeIndex(hitStop)];
            
            // On a new binding, the touch coordinate is set to the child and flag 0x10000 is
            // raised, once per change.
            if (binding != hitHere) {
              GameLogic2.setTouchCoord(0, hitStop);
              node.physics[27] = hitStop;
              GameScreen.addFlags(node.id, 0x10000);
              binding = hitHere;
            }
            
            // Only states 0 and 1 get a snap offset. Other states keep the binding update but are
            // not pulled.
            if (node.state == 0 || node.state == 1) {
              
              int slotX = target.x + (posX >> 8);
              int slotY = target.y + (posY >> 8);
              
              // The bits match the Graphics anchor values HCENTER 1, RIGHT 8, VCENTER 2 and BOTTOM
              // 32, choosing which point of the target to align with.
              if ((wallFlags & 1) != 0) slotX += target.width >> 1;
              if ((wallFlags & 8) != 0) slotX += target.width;
              if ((wallFlags & 2) != 0) slotY += target.height >> 1;
              if ((wallFlags & 32) != 0) slotY += target.height;
              
              // The pixel gap converted to 1/256 units.
              snapX = (anchorX - slotX) << 8;
              snapY = (anchorY - slotY) << 8;
            }
          }
        }
        
        if (mode == 2 || mode == 3) {
          
          int grid = node.physics[24];
          if (mode == 2) {
            // tileX is the grid point nearest the predicted stop and tileX2 the one nearest the
            // current position. Both are clamped to the pixel range physics[9]..[8].
            int tileX = TileRenderer.roundToMultiple(-pullX + posX + (int) stopX, grid);
            int tileX2 = TileRenderer.roundToMultiple(-pullX + posX, grid);
            if ((tileX >> 8) < minX) tileX = minX << 8;
            if ((tileX2 >> 8) < minX) tileX2 = minX << 8;
            if ((tileX >> 8) > maxX) tileX = maxX << 8;
            if ((tileX2 >> 8) > maxX) tileX2 = maxX << 8;
            // (tileX + 128) >> 8 rounds to the nearest pixel. The touch coordinate is the rounded
            // cell number: grid 5120 and tileX 10240 give (10240 + 2560) / 5120 = 2.
            if (binding != (tileX + 128) >> 8) {
              GameLogic2.setTouchCoord(0, (tileX + grid / 2) / grid);
              GameScreen.addFlags(node.id, 0x10000);
              binding = (tileX + 128) >> 8;
            }
            // Snapping starts only once the predicted and current grid points agree, so a sprite
            // still gliding across cells is not held back.
            if ((tileX == tileX2) && (node.state == 0 || node.state == 1)) {
              snapX = tileX - posX;
            }
          }
          
          if (mode == 3) {
            int tileY = TileRenderer.roundToMultiple(-pullY + posY + (int) stopY, grid);
            int tileY2 = TileRenderer.roundToMultiple(-pullY + posY, grid);
            if ((tileY >> 8) < minY) tileY = minY << 8;
            if ((tileY2 >> 8) < minY) tileY2 = minY << 8;
            if ((tileY >> 8) > maxY) tileY = maxY << 8;
            if ((tileY2 >> 8) > maxY) tileY2 = maxY << 8;
            // Unlike the x axis, the binding and the touch coordinate truncate rather than round.
            if (binding != tileY >> 8) {
              GameLogic2.setTouchCoord(0, tileY / grid);
              GameScreen.addFlags(node.id, 0x10000);
              binding = tileY >> 8;
            }
            if ((tileY == tileY2) && (node.state == 0 || node.state == 1)) {
              snapY = tileY - posY;
            }
          }
        }
      }
      
      int toTargetX = 0, toTargetY = 0;
      // The arithmetic shift gives 0 for differences of 0 to 255, which clears the target.
      // toTargetX keeps its value, so the pull still applies this tick.
      if (targetX != Integer.MIN_VALUE && (toTargetX = targetX - posX) >> 8 == 0) {
        node.physics[28] = Integer.MIN_VALUE;
      }
      if (targetY != Integer.MIN_VALUE && (toTargetY = targetY - posY) >> 8 == 0) {
        node.physics[29] = Integer.MIN_VALUE;
      }
      
      // An explicit target overrides snapping on its axis.
      if (toTargetX != 0) snapX = 0;
      if (toTargetY != 0) snapY = 0;
      
      long forceSnapX = snapWeightX * snapX;
      long forceSnapY = snapWeightY * snapY;
      long forceTargetX = snapWeightX * toTargetX;
      long forceTargetY = snapWeightY * toTargetY;
      
      // The shift returns the weighted sum to 1/256 units. A weight of 128 on a move of 512
      // contributes 256, one pixel.
      int forceX = (int) (forceMoveX + forceInputX + forceSnapX + forceTargetX >> 8);
      int forceY = (int) (forceMoveY + forceInputY + forceSnapY + forceTargetY >> 8);
      
      // Force and, below, velocity are limited to 35 times physics[19] or [20] in either
      // direction.
      int terminalXForce = 35 * node.physics[19];
      int terminalYForce = 35 * node.physics[20];
      
      forceX = forceX < -terminalXForce ? -terminalXForce : forceX > terminalXForce ? terminalXForce : forceX;
      forceY = forceY < -terminalYForce ? -terminalYForce : forceY > terminalYForce ? terminalYForce : forceY;
      
      int newVelX = velX + forceX;
      int newVelY = velY + forceY;
      
      int dragX = frictionX;
      int dragY = frictionY;
      
      // Friction is multiplied by physics[18] while the axis has overshoot input or drag movement.
      if (inputX != 0 || moveX != 0) dragX = frictionX * frictionScale;
      if (inputY != 0 || moveY != 0) dragY = frictionY * frictionScale;
      
      // The brake opposes the velocity but is capped at its size, so it can stop the sprite and
      // never reverses it. newVel 100 against drag 300 ends at 0.
      int brakeX = dragX * -(newVelX == 0 ? 0 : newVelX < 0 ? -1 : 1);
      int brakeY = dragY * -(newVelY == 0 ? 0 : newVelY < 0 ? -1 : 1);
      
      if (Math.abs(brakeX) > Math.abs(newVelX)) brakeX = -newVelX;
      if (Math.abs(brakeY) > Math.abs(newVelY)) brakeY = -newVelY;
      
      newVelX += brakeX;
      newVelY += brakeY;
      
      // Weighted average of the forces, used to damp overshooting.
      int averageY = (int) ((forceTargetY + forceSnapY + forceInputY + forceMoveY)
          / ((inputY != 0 ? inputWeightY : 0) + weightY + (snapY != 0 ? snapWeightY : 0) + (toTargetY != 0 ? snapWeightY : 0)));
      
      // The distance the step would cover: velocity plus half the force.
      int spanY = newVelY + (forceY >> 1);
      int spanAbsY;
      if (forceY != 0
          && (spanY == 0 ? 0 : spanY < 0 ? -1 : 1) == (averageY == 0 ? 0 : averageY < 0 ? -1 : 1)
          && Math.abs(averageY) < Math.abs(spanY)
          && (spanAbsY = Math.abs(spanY)) > 0) {
        // Both values are scaled by |average| / |span| and halved. average 100, span 400 and force
        // 200 give (20000 >> 8 = 78) << 8 = 19968, / 400 = 49, >> 1 = 24.
        forceY = (int) (((long) (int) ((long) Math.abs(averageY) * forceY >> 8) << 8) / spanAbsY) >> 1;
        newVelY = (int) (((long) (int) ((long) Math.abs(averageY) * newVelY >> 8) << 8) / spanAbsY) >> 1;
      }
      
      int averageX = (int) ((forceTargetX + forceSnapX + forceInputX + forceMoveX)
          / ((inputX != 0 ? inputWeightX : 0) + weightX + (snapX != 0 ? snapWeightX : 0) + (toTargetX != 0 ? snapWeightX : 0)));
      
      int spanX = newVelX + (forceX >> 1);
      int spanAbsX;
      if (forceX != 0
          && (spanX == 0 ? 0 : spanX < 0 ? -1 : 1) == (averageX == 0 ? 0 : averageX < 0 ? -1 : 1)
          && Math.abs(averageX) < Math.abs(spanX)
          && (spanAbsX = Math.abs(spanX)) > 0) {
        forceX = (int) (((long) (int) ((long) Math.abs(averageX) * forceX >> 8) << 8) / spanAbsX) >> 1;
        newVelX = (int) (((long) (int) ((long) Math.abs(averageX) * newVelX >> 8) << 8) / spanAbsX) >> 1;
      }
      
      int clampedX = newVelX < -terminalXForce ? -terminalXForce : newVelX > terminalXForce ? terminalXForce : newVelX;
      int clampedY = newVelY < -terminalYForce ? -terminalYForce : newVelY > terminalYForce ? terminalYForce : newVelY;
      
      // Velocity plus half the force, so the move is the average of the old and new speeds.
      int stepX = clampedX + (forceX >> 1);
      int stepY = clampedY + (forceY >> 1);
      
      // The step taken is kept in physics[34] and [35].
      node.physics[34] = stepX;
      node.physics[35] = stepY;
      
      // The position before this step becomes the last position, from which next tick's velocity
      // is derived.
      node.physics[2] = oldX;
      node.physics[3] = oldY;
      node.physics[6] = inputBaseX;
      node.physics[7] = inputBaseY;
      
      node.physics[0] = posX + stepX;
      node.physics[1] = posY + stepY;
      
      // Keeps any binding change made above. The touch call and flag are only raised when the
      // value changes.
      node.physics[27] = binding;
    }
    
    // Children are updated after their parent, depth first, recursing once per tree level.
    for (int i = 0; i < node.childCount; i++) {
      updateSprite(GameState.nodes[GameLogic2.toNodeIndex(node.children[i])]);
    }
  }
  
  public static void startScroll(int target, int duration) {
    // The scroll restarts from the current position and time, with elapsed reset to 0.
    GameState.scrollStart = GameState.scrollPos;
    GameState.scrollStartTime = GameState.currentTime;
    
    GameState.scrollDuration = duration;
    GameState.scrollTarget = target;
    GameState.scrollElapsed = 0;
  }
  
  public static void handleScrollKeys() {
    // Scroll keys only act while bit 1 of scrollFlags is set.
    if ((GameState.scrollFlags & 1) == 0) {
      return;
    } else {
      if (TileRenderer.hasFlag(131085) && !EntityManager.isBusy() && GameState.scrollPos > 0) {
        // Moves 48 units per tick counted, so a tick count of 2 scrolls 96. Upward moves need
        // scrollPos above 0.
        TileRenderer.scrollBy(-GameState.tickCount * 48);
      }
      // The lower bound is the last line offset times 1024, the same bound canScroll uses.
      if (TileRenderer.hasFlag(131087) && !EntityManager.isBusy() && GameState.lineCount > 0 && GameState.scrollPos < GameState.lineOffsets[GameState.lineCount - 1] << 10) {
        TileRenderer.scrollBy(GameState.tickCount * 48);
      }
    }
  }
  
  /**
   * Draws the visible part of the laid-out text runs, and then the image items, clipped to the
   * text area. Drawing stops at the selected line. Style and colour changes are embedded as
   * negative entries. The clip rectangle and colour are restored at the end.
   */
  public static void drawScrollList(int color, int left, int top, int scroll) {
    if (GameState.textVisible == false) return;
    int prevColor = GameState.graphics.getColor();
    int style = color;
    int k = 0;
    int x = GameState.viewX;
    int y = GameState.viewY;
    int width = GameState.viewWidth;
    int height = GameState.viewHeight;
    int endx = x + width;
    int endy = y + height;
    int areaTop = top - 1;
    // The area bottom is its top plus textAreaHeight, minus twice the frame inset, plus 2.
    int areaBottom = (areaTop + GameState.textAreaHeight - ((GameState.frameOuter - GameState.frameInner) << 1) + 2);
    int clipx = x < 0 ? 0 : x;
    int clipy = areaTop > y ? areaTop : y;
    // The clip is limited to the 176-pixel width also used by the full-screen clip elsewhere in
    // this class.
    int clipendx = 176 < endx ? 176 : endx;
    int clipendy = areaBottom < endy ? areaBottom : endy;
    TileRenderer.setClipRect(clipx, clipy, clipendx - clipx, clipendy - clipy);
    
    int scrollV = scroll;
    // With no selected line, visibleHeight + 1 lies past any line that passes the visibility test,
    // so nothing is cut.
    int scrollSelect = GameState.selectedLine >= 0 ? GameState.lineOffsets[GameState.selectedLine] : GameState.visibleHeight + 1;
    final int scrollLimit = GameState.contentHeight - GameState.visibleHeight;
    // Scrolling past the end is pulled back only when content is taller than the view.
    if (scrollLimit > 0 && scroll > scrollLimit) scrollV = scrollLimit;
    
    while (k < GameState.textItemCount) {
      
      // Negative entries switch the font or the colour.
      if (GameState.textItems[k] < 0) {
        // Entries encode -(code + 1). Codes below 16383 select a style, with 0 meaning the
        // caller's color. Higher codes select a colour: -16385 gives code 16384, minus 16383 is 1,
        // which is red.
        int code = -GameState.textItems[k] - 1;
        if (code < 16383) style = code == 0 ? color : EntityManager.getStyle(code);
        else {
          code -= 16383;
          GameState.graphics.setColor(code == 0 ? prevColor : code == 1 ? 0xff0000 : code == 2 ? 0xff00 : code == 3 ? 255 : code == 8 ? 0x264b00 : code == 9 ? 0x41260c : code == 10 ? 0xffffff : code == 11 ? 0x264b00 : 0);
        }
        k++;
        continue;
      }
      
      // Each text run is six shorts: start, length, x, y, an unused slot and height (offset 5).
      final int lineY = GameState.textItems[k + 3] - scrollV;
      if (lineY >= scrollSelect) break;
      
      // A run is drawn while its bottom is below the top edge and its y is within visibleHeight.
      if (lineY > -GameState.textItems[k + 5] && lineY <= GameState.visibleHeight) {
        int textY = lineY + top;
        int textX = left + GameState.textItems[k + 2];
        final short start = GameState.textItems[k];
        String text = GameState.text.substring(start, start + GameState.textItems[k + 1]);
        TileRenderer.drawText(style, text, textX, textY, Graphics.TOP | Graphics.LEFT);
      } else {
        // Once a run lies below the view the loop stops. This relies on runs being stored in y
        // order.
        if (lineY >= 0) break;
      }
      k += 6;
    }
    
    int lineY;
    int i = 0;
    while (i < GameState.imageItemCount) {
      
      // Each image item is four shorts: kind, x, y and height.
      lineY = GameState.imageItems[i + 2] - scrollV;
      if (lineY >= scrollSelect) break;
      
      if (lineY >= -GameState.imageItems[i + 3] && lineY < GameState.visibleHeight) {
        
        int itemX = left + GameState.imageItems[i + 1];
        int kind = GameState.imageItems[i];
        int drawY = lineY + top;
        
        switch (kind) {
          
          case 44:
          case 45:
          case 46:
          case 47:
            // Kinds 44 to 47 become menu entry variants 1 to 4.
            InputHandler.drawMenuEntry((byte) (kind - 44 + 1), 0, 0, 0, 0, itemX, drawY);
            break;
          
          case 48: case 49: case 50: case 51: case 52: case 53: case 54: case 55:
          case 56: case 57: case 58: case 59: case 60: case 61: case 62: case 63:
          case 64: case 65: case 66: case 67: case 68: case 69: case 70: case 71:
          case 72: case 73: case 74: case 75: case 76: case 77: case 78: case 79:
          case 80: case 81: case 82: case 83: case 84: case 85: case 86: case 87:
          case 88: case 89: case 90: case 91: case 92:
          {
            // Kinds 48 to 92 are mapped to a row and a variant. Kind 48 gives offset 4, row 1,
            // then 2 after the increment, and draws menu item 2, variant 1, at x 80. Kinds 69 to
            // 72 reach row 10 and draw tiles 280, 281 or 128.
            int offset = kind - 44;
            int variant = offset % 4;
            int row;
            if (kind > 68) {
              variant = (offset - 1) % 4;
              row = (offset - 1) / 4 + 2;
            } else if (kind == 68) {
              variant = 0;
              row = offset / 4 + 1;
            } else {
              row = offset / 4;
            }
            if (kind >= 81) row++;
            if (kind >= 52) row++;
            if (++row == 10) {
              int image = 280;
              if (variant == 1) {
                image = 281;
              } else if (variant == 2) {
                image = 128;
              }
              TileRenderer.drawRotatedTile(image, 88, drawY, Graphics.HCENTER | Graphics.TOP, 0);
              break;
            }
            if (row <= 10) {
              int drawX = 88;
              switch (row) {
                case 1:
                  drawX -= 9;
                  break;
                case 2:
                  drawX -= 8;
                  break;
                case 4:
                  drawX -= 8;
                  break;
                case 5:
                case 6:
                  drawX -= 8;
                  break;
                case 7:
                  drawX -= 6;
                  break;
                case 8:
                  drawX -= 10;
                  break;
                case 9:
                  drawX -= 2;
                  break;
                default:
                  break;
              }
              GameScreen.drawMenuItem(row, (byte) (variant + 1), 0, 0, 0, 0, drawX, drawY, false);
              break;
            }
            // Only kinds 89, 90 and 91 reach row 16 with variants 0 to 2, drawing tiles 215, 216
            // and 128. Rows 11 to 15 and 17 draw nothing.
            if (row == 16) {
              if (variant == 0) {
                TileRenderer.drawRotatedTile(215, 88, drawY, Graphics.HCENTER | Graphics.TOP, 0);
                break;
              }
              if (variant == 1) {
                TileRenderer.drawRotatedTile(216, 88, drawY, Graphics.HCENTER | Graphics.TOP, 0);
                break;
              }
              if (variant == 2) {
                TileRenderer.drawRotatedTile(128, 88, drawY, Graphics.HCENTER | Graphics.TOP, 0);
              }
            }
            break;
          }
          
          case 93:
          case 94:
          case 95:
          case 96:
            // Kinds 93 to 96 map to tiles 108 to 111, centred at x 88.
            TileRenderer.drawRotatedTile(108 + (kind - 93), 88, drawY, Graphics.HCENTER | Graphics.TOP, 0);
            break;
          
          case 144:
          case 145:
          case 146:
          case 147:
          case 148:
          case 149:
            TileRenderer.drawRotatedTile(76, itemX, drawY, Graphics.TOP | Graphics.LEFT, 0);
            break;
          
          case 4096:
            GameState.graphics.setColor(0x745537);
            // Two 2-pixel rules separated by a 1-pixel gap, lineWidth long.
            GameState.graphics.fillRect(itemX, drawY, GameState.lineWidth, 2);
            GameState.graphics.fillRect(itemX, drawY + 2 + 1, GameState.lineWidth, 2);
            break;
        }
      } else {
        if (lineY >= 0) break;
      }
      i += 4;
    }
    TileRenderer.setClipRect(x, y, width, height);
    GameState.graphics.setColor(prevColor);
  }
  
  public static int toSignedShort(int number) {
    // Sign-extends the low 16 bits. 0xffff gives -1 and 0x8000 gives -32768; the high half is
    // ignored.
    int k = number & 0xffff;
    if ((k & 0x8000) != 0) k -= 0x10000;
    return k;
  }
  
  /**
   * Maps a 16.16 progress value (0 to 65536) to a curve that starts at 0 and ends at 65536 but
   * rises above 65536 on the way. xpos 32768 gives t = 128, cross 32768, so (128 * 432) + 16384 =
   * 71680.
   */
  public static int computeRatio(int xpos) {
    // t runs from 0 to 256, so cross = 2 * t * (256 - t) and vanishes at both ends.
    int cross = 2 * (xpos >> 8) * ((65536 - xpos) >> 8);
    int t = (xpos >> 8);
    return (cross >> 8) * 432 + (t * t);
  }
  
  /**
   * Draws a tiled frame sized to text, text width + 8 by font height + 4, and centres the text in
   * it. anchor uses Graphics bits: 13 masks HCENTER|LEFT|RIGHT and 50 masks VCENTER|TOP|BOTTOM.
   */
  public static void drawFramedBox(int z, String text, int x, int y, int anchor, int color, int style) {
    
    int boxX = x;
    int boxY = y;
    
    int width = EntityManager.getTextWidth(0, text) + 8;
    int textHeight = GameScreen.getHeightById(0);
    int height = textHeight + 4;
    
    if ((anchor & 13) == 1) {
      boxX = (x - (width) / 2);
    } else if ((anchor & 13) == 8) {
      boxX = (x - (width));
    }
    
    if ((anchor & 50) == 2) {
      boxY = (y - (height) / 2);
    } else if ((anchor & 50) == 32) {
      boxY = (y - (height));
    }
    
    // Corner tiles: 56 on the top and 60 on the bottom, with transform 4 on the right-hand
    // corners.
    TileRenderer.drawRotatedTile(56, boxX, boxY, Graphics.TOP | Graphics.LEFT, 0);
    TileRenderer.drawRotatedTile(56, boxX + width, boxY, Graphics.TOP | Graphics.RIGHT, 4);
    TileRenderer.drawRotatedTile(60, boxX, boxY + height, Graphics.BOTTOM | Graphics.LEFT, 0);
    TileRenderer.drawRotatedTile(60, boxX + width, boxY + height, Graphics.BOTTOM | Graphics.RIGHT, 4);
    // The edges are tiled every 4 pixels under clips that exclude the 4-pixel corners, so the last
    // tile is cut off rather than overdrawn.
    TileRenderer.setClipRect(boxX + 4, boxY, width - 8, height);
    
    for (int i = (boxX + 4); i < (boxX + width - 4); i += 4) {
      TileRenderer.drawRotatedTile(57, i, boxY, Graphics.TOP | Graphics.LEFT, 0);
      TileRenderer.drawRotatedTile(61, i, boxY + height, Graphics.BOTTOM | Graphics.LEFT, 0);
    }
    
    TileRenderer.setClipRect(boxX, boxY + 4, width, height - 8);
    
    for (int i = (boxY + 4); i < (boxY + height - 4); i += 4) {
      TileRenderer.drawRotatedTile(58, boxX, i, Graphics.TOP | Graphics.LEFT, 0);
      TileRenderer.drawRotatedTile(58, boxX + width, i, Graphics.TOP | Graphics.RIGHT, 4);
    }
    
    TileRenderer.setClipRect(boxX + 4, boxY + 4, width - 8, height - 8);
    
    // The interior fill of tile 59 is also confined to the inner clip.
    for (int i = (boxY + 4); i < (boxY + 4 + height); i += 4) {
      for (int k = (boxX + 4); k < (x + 4 + width); k += 4) {
        TileRenderer.drawRotatedTile(59, k, i, Graphics.TOP | Graphics.LEFT, 0);
      }
    }
    
    // Restores the full 176 x 220 clip.
    TileRenderer.setClipRect(0, 0, 176, 220);
    
    GameState.graphics.setColor(color);
    GameState.textStyle = style;
    // Putting the text's bottom at boxY + (height + textHeight)/2 centres it. textHeight 12 and
    // height 16 place it from boxY + 2 to boxY + 14.
    GameUtils.drawColoredText(0, text, boxX + width / 2, boxY + (height + textHeight) / 2, Graphics.HCENTER | Graphics.BOTTOM);
    // Resets the text style to 0 once the text is drawn.
    GameState.textStyle = 0;
  }
  
  public static void destroyIfActive(int id) {
    // -1 is rejected before isActive is asked.
    if (id != -1 && isActive(id)) {
      GameLogic2.removeNode(id, false);
    }
  }
  
  public static void resetResults() {
    GameState.resultScore = 0;
    GameState.resultBonus = 0;
    GameState.resultCount = 0;
  }
  
  public static void clearSlotRow(int index) {
    // Each row holds 15 entries, so row 2 covers entries 30 to 44, all set to -500.
    index *= 15;
    for (int i = 0; i < 15; GameState.entries[index + i++] = -500);
  }
   
  public static void resetRound() {
    GameState.roundScore = 0;
    GameState.roundBonus = 0;
    GameState.roundCount = 0;
  }
  
  /**
   * Empties the 10-entry cursor queue: -500 marks each id unused and its weight is 0.
   */
  public static void resetQueue() {
    GameState.queueCount = 0;
    for (int i = 0; i < 10; i++) {
      GameState.queueIds[i] = -500;
      GameState.queueWeights[i] = 0;
    }
  }
  
  public static void setMode(int mode) {
    GameState.mode = mode;
  }
  
  public static int findLevelFor(int id, int xp) {
    // Scans from the highest level down and returns the first level whose threshold xp reaches.
    // costTable has three ints per entry, with the threshold at +1. Id 4 checks levels 3, 2 and 1,
    // and 0 means none.
    for (int k = getItemCount(id); k > 0; k--) {
      
      int index = GameScreen.getIndexOffset(id) + (k - 1);
      if (xp >= GameState.costTable[index * 3 + 1]) return k;
    }
    
    return 0;
  }
  
  public static int getItemCount(int id) {
    int count = 0;
    
    // Ids not listed give 0, so findLevelFor returns 0 for them at once.
    switch (id) {
      case 1:
      case 2:
      case 5:
      case 6:
      case 7:
      case 11:
      case 12:
      case 14:
      case 15:
      count = 4;
      break;
      
      case 4:
      case 8:
      case 10:
      case 16:
      count = 3;
      break;
      
      case 9:
      count = 1;
      break;
      
      case -1:
      count = 4;
      break;
    }
    
    return count;
  }
  
  public static boolean isFlagSet(int index) {
    // Flags start at saveData offset 340, and only a stored 1 counts as set.
    return GameState.saveData[index + 340] == 1;
  }
  
  /**
   * Stores an int as four big-endian bytes.
   */
  public static void storeInt(int index, int data) {
    for (int k = 0; k < 4; k++) {
      // Big-endian: 0x01020304 stores 1, 2, 3 and 4 at index to index + 3.
      GameState.saveData[index + k] = (byte)(data >> (8 * (3 - k)));
    }
  }
  
  public static int getStoredInt(int id) {
    int value = 0;
    // Only ids 0 and 4 map to a stored int, and any other id gives 0.
    if (id == 0) value = TileRenderer.readInt(0);
    if (id == 4) value = TileRenderer.readInt(4);
    return value;
  }
  
  public static int generateItem(int type) {
    
    // Every item starts from 0x11000000 with a random slot colour (stored 1-based, so 1 is
    // subtracted) and a random slot type.
    int item = (0x11000000 | (GameState.slotColors[GameLogic2.nextRandom() % 4] - 1));
    item = TileRenderer.buildEncodedId(item, GameState.slotTypes[GameLogic2.nextRandom() % 4]);
    
    if (type == 0) {
      // Type 0 adds a second part with a 35% chance and a third with a further 35%, so three parts
      // occur about 12% of the time.
      if (GameLogic2.nextRandom() % 100 < 35) {
        item = TileRenderer.mergeIds(item, (0x11000000 | (GameState.slotColors[GameLogic2.nextRandom() % 4] - 1)));
        item = TileRenderer.buildEncodedId(item, GameState.slotTypes[GameLogic2.nextRandom() % 4]);
        if (GameLogic2.nextRandom() % 100 < 35) {
          item = TileRenderer.mergeIds(item, (0x11000000 | (GameState.slotColors[GameLogic2.nextRandom() % 4] - 1)));
          item = TileRenderer.buildEncodedId(item, GameState.slotTypes[GameLogic2.nextRandom() % 4]);
        }
      }
    }
    
    if (type == 4) {
      // Upgrades are drawn from 1 to 8.
      item = InputHandler.setUpgrade(item, GameLogic2.nextRandom() % 8 + 1);
    }
    
    // Types 2 and 5 always have two parts, and 3 and 6 have three. Types 5 and 6 also get an
    // upgrade. Any other type keeps the single base part.
    if (type == 2 || type == 5) {
      item = TileRenderer.mergeIds(item, (0x11000000 | (GameState.slotColors[GameLogic2.nextRandom() % 4] - 1)));
      item = TileRenderer.buildEncodedId(item, GameState.slotTypes[GameLogic2.nextRandom() % 4]);
      
      if (type == 5) {
        item = InputHandler.setUpgrade(item, GameLogic2.nextRandom() % 8 + 1);
      }
    }
    
    if (type == 3 || type == 6) {
      item = TileRenderer.mergeIds(item, (0x11000000 | (GameState.slotColors[GameLogic2.nextRandom() % 4] - 1)));
      item = TileRenderer.buildEncodedId(item, GameState.slotTypes[GameLogic2.nextRandom() % 4]);
      
      item = TileRenderer.mergeIds(item, (0x11000000 | (GameState.slotColors[GameLogic2.nextRandom() % 4] - 1)));
      item = TileRenderer.buildEncodedId(item, GameState.slotTypes[GameLogic2.nextRandom() % 4]);
      
      if (type == 6) {
        item = InputHandler.setUpgrade(item, GameLogic2.nextRandom() % 8 + 1);
      }
    }
    
    return item;
  }
  
  /**
   * Draws one item's base sprite, and its overlay sprite when present, anchored at the bottom
   * centre of x, y. Field 0 holds the class in bits 25 to 29, the overlay type in bits 20 to 24
   * and a state byte in bits 6 to 13. Field 11 holds the level in bits 24 to 29 and the
   * elapsed/total progress in its low 24 bits. Items whose state byte has low bits 4 or 5, or
   * whose level is 10, are not drawn.
   */
  private static void drawItem(int selectedItem, int x, int y) {
    
    if (GameLogic2.isNodeHidden(selectedItem)) return;
    
    int animTime = 0;
    // Only gameType 2 animates the low-percentage loop; elsewhere animTime stays 0.
    if (GameState.gameType == 2) animTime = GameState.stageTime;

    int itemClass = GameLogic2.getFieldValue(selectedItem, 0) >> 25 & 0x1f;
    
    if ((GameLogic2.getFieldValue(selectedItem, 0) >> 6 & 0xff & 0x1f) == 4) return;
    if ((GameLogic2.getFieldValue(selectedItem, 0) >> 6 & 0xff & 0x1f) == 5) return;
    
    int overlayType = GameLogic2.getFieldValue(selectedItem, 0) >> 20 & 0x1f;
    
    int timer = GameLogic2.getFieldValue(selectedItem, 11);
    int level = timer >> 24 & 0x3f;
    
    int baseTable = GameLogic2.getFieldValue(selectedItem, 0) >> 25 & 0x1f;
    int overlayTable = GameLogic2.getFieldValue(selectedItem, 0) >> 20 & 0x1f;
    
    int frames, from, to;
    
    // Bit 5 of the state byte forces frame set 5 regardless of level.
    if (((GameLogic2.getFieldValue(selectedItem, 0) >> 6 & 0xff) >> 5 & 1) != 0) {
      from = TileRenderer.getFrameBase(baseTable, 5);
      to = TileRenderer.getFrameBase(overlayTable, 5);
      frames = (from << 16) & 0xffff0000 | to & 0xffff;
    } else {
      if (level != 0) {
        
        if (level == 10) {
          frames = 0;
        } else {
          
          level--;
          
          // Progress through the level's animation in percent. 50 with 8 frames adds 4 to the
          // set's first frame.
          int frac = (timer >> 12 & 0xfff) * 100 / (timer & 0xfff);
          from = TileRenderer.getFrameBase(baseTable, level) + frac * GameLogic2.getLevelValue(baseTable, level) / 100;
          
          // Overlay tables outside the listed six use set 6 at level index 7 instead of set 7.
          if (!(overlayTable == 2 || overlayTable == 7 || overlayTable == 9 || overlayTable == 10 || overlayTable == 16 || overlayTable == 20) && level == 7) {
            to = TileRenderer.getFrameBase(overlayTable, 6) + frac * GameLogic2.getLevelValue(overlayTable, 6) / 100;
          } else {
            to = TileRenderer.getFrameBase(overlayTable, level) + frac * GameLogic2.getLevelValue(overlayTable, level) / 100;
          }
          
          // from goes into the high 16 bits and to into the low 16 bits, and both are unpacked
          // with toSignedShort below.
          frames = (from << 16) & 0xffff0000 | to & 0xffff;
        }
      } else {
        
        // Below 20%, the level-6 animation loops on stageTime / 128, but only in menuType 2.
        // Elsewhere animTime is 0 and the first frame shows.
        if (getPercent(selectedItem) < 20 && (GameLogic2.getFieldValue(selectedItem, 0) >> 6 & 0xff) != 3) {
          from = TileRenderer.getFrameBase(baseTable, 6) + (animTime >> 7) % GameLogic2.getLevelValue(baseTable, 6);
          to = TileRenderer.getFrameBase(overlayTable, 6) + (animTime >> 7) % GameLogic2.getLevelValue(overlayTable, 6);
        } else {
          
          int phase = GameLogic2.getFieldValue(selectedItem, 10) % 5000;
          from = TileRenderer.getFrameBase(baseTable, 3);
          to = TileRenderer.getFrameBase(overlayTable, 3);
          
          // Only the last 625 of every 5000 steps animate. phase = 4687 with 8 frames gives (312 <<
          // 8)/625 = 127, and 127 * 8 >> 8 is frame 3.
          if (phase > 4375) {
            from += (((phase - 4375) << 8) / 625 * GameLogic2.getLevelValue(baseTable, 3)) >> 8;
            to += (((phase - 4375) << 8) / 625 * GameLogic2.getLevelValue(overlayTable, 3)) >> 8;
          }
        }
        
        frames = (from << 16) & 0xffff0000 | to & 0xffff;
      }
    }
    
    int overlayFrame = -1;
    
    // overlayFrame stays -1 when there is no overlay type, which selects the single-sprite path
    // below.
    if (overlayType != 0) overlayFrame = GameLogic2.sumPrices(overlayType) + toSignedShort(frames & 0x0000ffff);
    
    int classBase = GameLogic2.sumPrices(itemClass);
    if ((GameLogic2.getFieldValue(selectedItem, 11) >> 24 & 0x3f) == 10) return;
    
    int baseFrame = classBase + toSignedShort(frames >> 16);
    if (overlayFrame == -1) {
      
      int dy = GameUtils.getSpriteHeight(baseFrame);
      // Class 8 is raised by half its sprite height and class 12 sits at y, while all other
      // classes are drawn 15 pixels lower.
      if (itemClass == 8) dy = -(dy >> 1);
      else if (itemClass == 12) dy = 0;
      else dy = 15;
      TileRenderer.drawRotatedTile(baseFrame, x, y + dy, Graphics.HCENTER | Graphics.BOTTOM, 0);
      
      // Bit 6 of the state byte adds marker tile 228 at x, y.
      if (((GameLogic2.getFieldValue(selectedItem, 0) >> 6 & 0xff) >> 6 & 1) != 0) {
        TileRenderer.drawRotatedTile(228, x, y, Graphics.HCENTER | Graphics.BOTTOM, 0);
      }
      
      return;
    }
    
    int baseWidth = GameLogic2.getItemWidth(baseFrame);
    int overlayWidth = GameLogic2.getItemWidth(overlayFrame);
    
    // Decides whether the overlay or the base image is drawn first.
    int overlayFirst = 0;
    
    // A wider overlay, or an overlay of type 1 on class 12, is drawn first and so sits behind the
    // base.
    if (overlayWidth >= baseWidth) overlayFirst = 1;
    else if (itemClass == 12 && overlayType == 1) overlayFirst = 1;
    
    for (int i = 0; i < 2; i++) {
      
      if (i == 0 && overlayFirst != 0 || i == 1 && overlayFirst == 0) {
        
        GameUtils.getSpriteHeight(overlayFrame);
        
        int dy;
        if (overlayType == 8) dy = -(GameUtils.getSpriteHeight(overlayFrame) >> 1);
        else dy = 15;
        
        // The overlay is shifted left by half its own width.
        TileRenderer.drawRotatedTile(overlayFrame, x - (GameLogic2.getItemWidth(overlayFrame) >> 1), y + dy, Graphics.HCENTER | Graphics.BOTTOM, 0);
        
        if (((GameLogic2.getFieldValue(selectedItem, 0) >> 6 & 0xff) >> 6 & 1) != 0) {
          TileRenderer.drawRotatedTile(228, x - (GameLogic2.getItemWidth(overlayFrame) >> 1), y, Graphics.HCENTER | Graphics.BOTTOM, 0);
        }
      }
      
      if (i == 0 && overlayFirst == 0 || i == 1 && overlayFirst != 0) {
        
        int dy = GameUtils.getSpriteHeight(baseFrame);
        if (itemClass == 8) dy = -(dy >> 1);
        else dy = 15;
        
        TileRenderer.drawRotatedTile(baseFrame, x, y + dy, Graphics.HCENTER | Graphics.BOTTOM, 0);
        if (((GameLogic2.getFieldValue(selectedItem, 0) >> 6 & 0xff) >> 6 & 1) != 0) {
          TileRenderer.drawRotatedTile(228, x, y, Graphics.HCENTER | Graphics.BOTTOM, 0);
        }
      }
    }
  }
  
  /**
   * Returns item data field 2 as a percentage of field 3.
   */
  public static int getPercent(int index) {
    int part = GameLogic2.getFieldValue(index, 2), total = GameLogic2.getFieldValue(index, 3);
    // A total of 0 gives 0 instead of dividing. 30 of 120 gives 25.
    if (total == 0) return 0;
    return part * 100 / total;
  }
  
  public static void resetItemStats(int index) {
    int itemClass = GameLogic2.getFieldValue(index, 0) >> 25 & 0x1f;
    int value = GameLogic2.getBaseStat(itemClass, 2);
    // The class's base stat goes into both 16-bit halves of field 4, and fields 5 and 6 get 2000
    // in both halves.
    TileRenderer.setEntryValue(index, 4, (value << 16) & 0xffff0000 | value & 0xffff);
    
    TileRenderer.setEntryValue(index, 5, (2000 << 16) & 0xffff0000 | 2000 & 0xffff);
    TileRenderer.setEntryValue(index, 6, (2000 << 16) & 0xffff0000 | 2000 & 0xffff);
  }
  
  /**
   * Adds a new text button anchored at the given point.
   * Returns the id of the entity.
   */
  public static int addTextButton(String text, int icon, int level, int x, int y, int anchor, boolean center) {
    
    int width = GameUtils.getButtonWidth(text);
    // The height is the font height of style 1024 plus 6 pixels of padding.
    int height = GameScreen.getHeightById(1024) + 6;
    
    // anchor follows Graphics anchor bits: BOTTOM (32) and VCENTER (2) move y up by the full or
    // half height, and RIGHT (8) and HCENTER (1) move x left.
    if ((anchor & 50) == 32) {
      y -= height;
    }
    
    if ((anchor & 13) == 8) {
      x -= width;
    }
    
    if ((anchor & 50) == 2) {
      y -= (height >> 1);
    }
    
    if ((anchor & 13) == 1) {
      x -= (width >> 1);
    }
    
    int id = createTextItem(icon, level, text, x, y, width, height);
    if (!center) TileRenderer.clearFlagBits(id, 128);
    
    return id;
  }
  
  /**
   * Adds a new text item centered horizontally on the screen.
   * Returns the id of the entity.
   */
  public static int addCenteredText(String text, int type, int level, int centerX, int y, int anchor, boolean center, int width) {
    
    // x 88 centres the item on the 176-pixel screen. The item is always created with type 2,
    // whatever type is passed.
    int x = 88 - (width >> 1);
    int height = GameScreen.getHeightById(1024) + 6;
    
    return createTextItem(2, level, text, x, y, width, height);
  }
  
  /**
   * Draws a filled, outlined button with centered text.
   */
  public static boolean drawButton(int dx, int dy, int width, int height, String text, int colour, boolean left) {
    
    GameState.textStyle = 1;
    
    int bgColor = 0xc6f700;
    
    // Colour 5 gives grey, 1 and 2 give yellow, and any other value keeps green.
    if (colour == 5) bgColor = 0x777777;
    else if (colour == 1 || colour == 2) bgColor = 0xffd200;

    GameState.graphics.setColor(bgColor);
    GameState.graphics.fillRect(dx, dy, width, height);
    
    GameState.graphics.setColor(0);
    GameState.graphics.drawRect(dx, dy, width, height);
    
    // The text is centred in the box by putting its top at half the free height.
    GameUtils.drawColoredText(1024, text, dx + (width) / 2, dy + (height - GameScreen.getHeightById(1024)) / 2, Graphics.HCENTER | Graphics.TOP);
    
    if (colour == 1 && GameState.highlightMode == 1) {
      // Colour 1 in highlight mode 1 adds tile 50 at the box's bottom-left corner.
      TileRenderer.drawRotatedTile(50, dx, dy + height, Graphics.HCENTER | Graphics.VCENTER, 4);
    }
    
    return true;
  }
  
  public static int getDialogValue(int controller, int field) {
    // menuIds holds six ints per controller.
    return GameState.menuIds[(controller * 6) + field];
  }
  
  public static boolean useSlot(int controller) {
    
    // Controllers 0 and 1 work the same way with their own entries 1 and 2. The result says
    // whether event 64 was sent, and any other controller gives false.
    if (controller == 0) {
      
      if (InputHandler.isSlotReady(0)) {
        
        int[] controls = new int[4];
        
        controls[0] = getDialogValue(0, 1);
        controls[1] = getDialogValue(0, 2);
        controls[2] = 0;
        controls[3] = 0;
        
        InputHandler.handleEvent(-1, controls, 64);
        return true;
      } else {
        return false;
      }
    }
    
    if (controller == 1) {
      
      if (InputHandler.isSlotReady(1)) {
        
        int[] controls = new int[4];
        
        controls[0] = getDialogValue(1, 1);
        controls[1] = getDialogValue(1, 2);
        controls[2] = 0;
        controls[3] = 0;
        
        InputHandler.handleEvent(-1, controls, 64);
        return true;
      } else {
        return false;
      }
    }
    
    return false;
  }
  
  public static void resetLevel(boolean menu) {
    
    // Clears levelActive, removes any overlay node and shows every child of the root before the
    // display is reset.
    GameState.levelActive = false;
    
    if (GameState.overlayId != -1) {
      GameLogic2.removeNode(GameState.overlayId, false);
    }
    GameState.overlayId = -1;
    
    int child = -1;
    
    int k = 0;
    if (GameState.nodes[GameLogic2.toNodeIndex(0)].childCount > 0) child = GameState.nodes[GameLogic2.toNodeIndex(0)].children[0];
    // k is incremented before the next child is fetched with k % childCount. The final fetch wraps
    // to children[0] and is not used, and an empty root runs no iterations.
    for (; k < GameState.nodes[GameLogic2.toNodeIndex(0)].childCount; child = GameState.nodes[GameLogic2.toNodeIndex(0)].children[k % GameState.nodes[GameLogic2.toNodeIndex(0)].childCount]) {
      EntityManager.setVisible(child, true);
      k++;
    }
    
    if (menu) {
      // Only when menu is true is the screen change announced for the current gameType.
      GameLogic2.onScreenChange(GameState.gameType);
    }
    
    TileRenderer.resetDisplay();
    GameState.levelReset = true;
  }
  
  public static void releaseResources() {
    
    // The panel node is removed and popupId is reset to -1 when a popup exists. panelId is reset
    // afterwards.
    GameLogic2.removeNode(GameState.panelId, false);
    
    if (GameState.popupId != -1) {
      GameLogic2.removeNode(GameState.popupId, false);
      GameState.popupId = -1;
    }
    
    GameState.panelId = -1;
    
    GameScreen.setCursor(0, true);
    GameLogic2.onScreenChange(GameState.gameType);
  }
  
  public static boolean canScroll() {
    if (GameState.scrollLocked) return false;
    // True while there is room to scroll down (below the last line offset times 1024) or up (above
    // 0), unless scrolling is locked.
    if (GameState.lineCount > 0 && GameState.scrollPos < GameState.lineOffsets[GameState.lineCount - 1] << 10 || GameState.scrollPos > 0) {
      return true;
    }
    return false;
  }
  
  public static void closeSpecialMenu() {
    if (GameState.gameType == 8) {
      GameState.modeChanged = true;
      EntityManager.openScreen(2);
    }
  }
  
  public static void selectItem(int id) {
    if (id == -1) return;
    
    short centerX = GameLogic2.getRectCenterX(id);
    int centerY = EntityManager.getRectCenterY(id);
    // Ids 3 and below get their centre moved 5 pixels down.
    if (id <= 3) centerY = 5 + centerY;
    
    GameLogic2.pushPacked(centerX, centerY);
    
    GameState.selectedUnit = id;
    // A new selection restarts the selection timer and clears selectionChanged.
    GameState.selectionTimer = 0;
    GameState.selectionChanged = false;
    
    GameScreen.setCursor(0, true);
  }
  
  /**
   * Draws the HUD in a fixed order, so later calls paint over earlier ones. The order is slots,
   * then units and items, then bars, the energy text, grid and menus, the time bar or expired box,
   * the countdown and the drag highlights.
   */
  public static void drawHud() {
    
    drawSlot(11, false, false);
    
    int selectedSlot = -1;
    int slotOffset = 0;
    
    if (GameState.slotAnimation != 0) {
      // slotAnimation packs the slot in bits 24 to 29, elapsed in bits 12 to 23 and duration in
      // bits 0 to 11. (elapsed << 16) / duration is progress in 16.16.
      selectedSlot = (GameState.slotAnimation >> 24) & 0x3f;
      int elapsed = (GameState.slotAnimation >> 12) & 0xfff;
      // The offset runs from 25 to 0, with the curve's overshoot taking it briefly below 0.
      // Halfway gives 71680 * 25 >> 16 = 27, so the offset is -2.
      slotOffset = 25 - (computeRatio((elapsed << 16) / (GameState.slotAnimation & 0xfff)) * 25 >> 16);
    }
    
    int width = GameUtils.min(155, 176);
    // dx centres the panel width on x 88.
    int dx = 88 - (width >> 1);
    int dy = GameState.panelY;
    
    // Units sit 27 pixels apart starting at dx + 20, and the animated slot's item is shifted by
    // the offset.
    drawItem(2, dx + 7 + 13 + 27 + 27 + (selectedSlot == 2 ? slotOffset : 0), dy - 16 - 7 - 7 + 33);
    drawItem(1, dx + 7 + 13 + 27 + (selectedSlot == 1 ? slotOffset : 0), dy - 16 - 7 - 7 + 33);
    drawItem(0, dx + 7 + 13 + (selectedSlot == 0 ? slotOffset : 0), dy - 16 - 7 - 7 + 33);
    
    drawSlot(0, false, false);
    drawSlot(3, false, false);
    drawSlot(4, false, false);
    
    // Entries 10, 21 and 32 are field 10, the level index, of slot types 0, 1 and 2 (11 ints per
    // type).
    byte firstLevel = GameState.levels[GameState.slots[10]];
    
    byte secondLevel = GameState.levels[GameState.slots[21]];
    
    byte thirdLevel = GameState.levels[GameState.slots[32]];
    
    int best = firstLevel > secondLevel ? firstLevel : secondLevel, highest = best > thirdLevel ? best : thirdLevel;
    
    if (highest > 0) {
      
      int y = GameUtils.getSlotValue(0, 1) + GameUtils.getSlotValue(0, 3);
      y -= 12;
      
      // The banner moves up 12 pixels for each of the second and third levels that is above 0.
      if (secondLevel > 0) y -= 12;
      if (thirdLevel > 0) y -= 12;
      
      short left = GameUtils.getSlotValue(0, 0);
      int frameX = GameUtils.getSlotValue(0, 0) - 1;
      int frameWidth = GameUtils.getSlotValue(0, 2) + 2;
      
      // The caps and fill come in groups of three images per level, so highest 2 uses 140 for the
      // caps and 141 for the fill.
      int imageIndex = 137 + (highest - 1) * 3;
      
      int fillImage = 138 + (highest - 1) * 3;
      
      GameUtils.drawTiled(fillImage, frameX + GameLogic2.getItemWidth(imageIndex), y - GameUtils.getSpriteHeight(imageIndex), frameWidth - 2 * GameLogic2.getItemWidth(imageIndex), GameUtils.getSpriteHeight(imageIndex));
      
      TileRenderer.drawRotatedTile(imageIndex, frameX, y, Graphics.BOTTOM | Graphics.LEFT, 0);
      TileRenderer.drawRotatedTile(imageIndex, frameX + frameWidth, y, Graphics.BOTTOM | Graphics.RIGHT, 4);
      
      // The four colour icons are spaced by a quarter of slot 0's width plus one.
      int step = (GameUtils.getSlotValue(0, 2) + 1) >> 2;
      
      for (int k = 0; k < 4; k++) {
        TileRenderer.drawRotatedTile(240 + GameState.slotColors[k] - 1, left + step / 2 + k * step, y - 3, Graphics.HCENTER | Graphics.VCENTER, 0);
      }
    }
    
    GameUtils.drawProgressBar(dx, dy, 89);
    
    GameState.graphics.setColor(0xcc8534);
    GameState.graphics.fillRect(dx, dy + 1, 27, 47);
    
    GameState.graphics.setColor(0x622e14);
    GameState.graphics.drawLine(dx + 27, dy + 11 + 1, dx + 27, dy + 47);
    
    GameScreen.drawMenuItem(3, (byte)(0), 0, 0, 0, 0, dx + 65, dy + 22 - 7, false);
    
    // The unit of the animating slot is skipped, because its item is drawn moving instead.
    if (selectedSlot != 0) GameUtils.drawUnit(0, dx + 7 + 13, dy - 16 - 7 - 7, false);
    if (selectedSlot != 1) GameUtils.drawUnit(1, dx + 7 + 13 + 27, dy - 16 - 7 - 7, false);
    if (selectedSlot != 2) GameUtils.drawUnit(2, dx + 7 + 13 + 27 + 27, dy - 16 - 7 - 7, false);
    
    drawSlot(7, false, false);
    drawSlot(6, false, false);
    drawSlot(5, false, false);
    
    TileRenderer.drawSelection();
    
    GameUtils.drawProgressBar(dx, dy + 47, width);
    
    drawSlot(13, false, false);
    
    GameUtils.drawUnit(3, dx + width - 10 - 10, dy + 47 - 3 - 22, true);
    GameScreen.drawMenuItem(10, GameState.levels[12], 0, 0, 0, 0, GameUtils.getSlotValue(14, 0), GameUtils.getSlotValue(14, 1), false);
    
    drawSlot(1, false, false);
    drawSlot(10, false, false);
    drawSlot(9, false, false);
    drawSlot(8, false, false);
    
    int energy = GameState.energy;
    int rangeLow = toSignedShort(GameState.energyRange >> 16);
    int rangeHigh = toSignedShort(GameState.energyRange & 0x0000ffff);
    
    for (int i = 0; i < 14; i++) {
      // Fourteen tiles 13 pixels apart, 182 pixels, cover the 176-pixel bottom edge at y 220.
      TileRenderer.drawRotatedTile(62, i * 13, 220, Graphics.BOTTOM | Graphics.LEFT, 0);
    }
    
    if (rangeLow != 0 || rangeHigh != 0) {
      
      GameState.textStyle = 5;
      
      String text = GameScreen.replacePlaceholder(GameState.strings[52], GameScreen.replacePlaceholder(GameState.strings[80], "" + energy, 1), 1);
      
      int shown = rangeLow;
      // The lower bound is shown until energy reaches it, and then the upper bound.
      if (energy >= rangeLow) shown = rangeHigh;
      GameUtils.drawColoredText(0, GameScreen.replacePlaceholder(text, "" + shown, 2), 88, 214 + (GameScreen.getHeightById(0) >> 1), Graphics.HCENTER | Graphics.BOTTOM);
      GameState.textStyle = 0;
    }
    
    GameUtils.drawGrid();
    EntityManager.drawChoiceMenu();
    
    if (GameState.selectedEntry != -1) {
      EntityManager.drawCursor();
    }
    
    // stageTime is capped at stageLimit * 1000, and timerState 2 forces the cap. A stageLimit of 0
    // gives 0 >= 0 and shows the box, so ratio never divides by 0.
    int timeUsed = GameState.stageTime;
    if (timeUsed > GameState.stageLimit * 1000) timeUsed = GameState.stageLimit * 1000;
    if (GameState.timerState == 2) timeUsed = GameState.stageLimit * 1000;
    int timeLimit = GameState.stageLimit * 1000;
    
    if (timeUsed >= timeLimit) {
      drawFramedBox(0, GameState.strings[53], 11, 33, Graphics.TOP | Graphics.LEFT, 0x41260c, 0);
    } else {
      
      int anchor = Graphics.TOP | Graphics.LEFT;
      int barX = 11;
      int barY = 33;
      // With the fixed TOP | LEFT anchor none of these shifts apply, so the bar stays at (11, 33).
      if ((anchor & 0xd) == 1) barX -= 15;
      if ((anchor & 0xd) == 8) barX -= 30;
      if ((anchor & 0x32) == 2) barY -= 5;
      if ((anchor & 0x32) == 32) barY -= 10;
      
      GameState.graphics.setColor(0xffffff);
      GameState.graphics.fillRect(barX, barY, 30, 10);
      
      // ratio runs from 0 to 1024. Above 819 (80%) the bar is red, and above 614 (60%) it is light
      // yellow-green.
      int ratio = (timeUsed << 10) / timeLimit;
      int barColor = 0x50c878;
      if (ratio > 819) {
        barColor = 0xdd0000;
      } else if (ratio > 614) {
        barColor = 0xe0f97f;
      }
      GameState.graphics.setColor(barColor);
      // The fill shrinks as time passes, so ratio 512 leaves 15 of 30 pixels.
      int fill = 30 - (ratio * 30 >> 10);
      GameState.graphics.fillRect(barX, barY, fill, 10);
      GameState.graphics.setColor(0);
      GameState.graphics.drawRect(barX, barY, fill, 10);
      GameState.graphics.drawRect(barX, barY, 30, 10);
    }
    
    if (GameState.timerVisible) {
      
      // Milliseconds become zero-padded minutes and seconds, so 75000 shows as 01 and 15. Negative
      // time shows as 00 and 00.
      int seconds = GameState.timeLeft / 1000;
      String base = GameState.strings[22];
      if (seconds < 0) seconds = 0;
      
      int mins = seconds / 60;
      String minutesText = "" + mins;
      if (mins < 10) minutesText = "0" + minutesText;
      
      int secs = seconds % 60;
      String secondsText = "" + secs;
      if (secs < 10) secondsText = "0" + secondsText;
      
      // Placeholder 1 takes the minutes and placeholder 2 the seconds.
      String timeText = GameScreen.replacePlaceholder(base, minutesText, 1);
      timeText = GameScreen.replacePlaceholder(timeText, secondsText, 2);
      
      drawFramedBox(0, timeText, 88, 0, Graphics.HCENTER | Graphics.TOP, 0x41260c, 3);
    }
    
    drawHighlights();
    return;
  }
  
  /**
   * Draws one slot with its size and kind chosen by slot type. A slot that is being dragged is
   * skipped unless offscreen is set. An offscreen draw places it at minus its size, just outside
   * the top-left corner.
   */
  public static void drawSlot(int index, boolean offscreen, boolean noApply) {
    
    int slotType = GameLogic2.findSlotById(index);
    if (slotType < 0) {
      return;
    }
    
    int w = 0, h = 0;
    int kind = 1;
    
    switch (slotType) {
      case 0:
      case 1:
      case 2:
      w = 9;
      h = 9;
      kind = 1;
      break;
      
      case 3:
      case 4:
      case 5:
      w = 8;
      h = 7;
      kind = 2;
      break;
      
      case 6:
      w = 8;
      h = 8;
      kind = 4;
      break;
      
      case 7:
      w = 8;
      h = 8;
      kind = 5;
      break;
      
      case 8:
      w = 8;
      h = 8;
      kind = 6;
      break;
      
      case 9:
      w = 8;
      h = 8;
      kind = 7;
      break;
      
      case 10:
      w = 8;
      h = 8;
      kind = 8;
      break;
      
      case 11:
      w = 2;
      h = 4;
      kind = 9;
      break;
      
      case 12:
      case 13:
      w = 6;
      h = 5;
      kind = 10;
      break;
    }
    
    if (offscreen || GameState.dragFrom != slotType) {
      
      int px, py;
      
      if (offscreen) {
        px = (0 - w);
        py = (0 - h);
      } else {
        int id = GameState.slots[slotType * 11 + 1];
        px = GameUtils.getSlotValue(id, 0);
        py = GameUtils.getSlotValue(id, 1);
        
        // The bouncing slot has its y passed through mapPosition.
        if (GameState.bounceSlot == slotType) py = TileRenderer.mapPosition(py);
      }
      
      // noApply is dropped when a drag of an unrelated slot type is in progress.
      if (noApply && GameState.dragFrom != -1 && !GameUtils.isSameType(GameState.dragFrom, slotType)) noApply = false;
      
      boolean greyOut = false;
      
      // Other slots of the dragged slot's type are greyed out.
      if (GameState.dragFrom != -1 && (GameUtils.isSameType(GameState.dragFrom, slotType) && GameState.dragFrom != slotType)) greyOut = true;

      int levelIndex = GameState.slots[slotType * 11 + 10];
      // slots holds 11 ints per slot type: the layout id at 1, the level index at 10, and
      // fields 3, 4, 8 and 9 passed through.
      GameScreen.drawMenuItemImpl(kind, GameState.levels[levelIndex], GameState.slots[slotType * 11 + 9], GameState.slots[slotType * 11 + 3], GameState.slots[slotType * 11 + 3 + 1], GameState.slots[slotType * 11 + 8], px, py, noApply, greyOut);
    }
  }
  
  public static void drawHighlights() {
    if (GameState.dragFrom >= 0) {
      // setColor keeps only the low 24 bits, and -16777216 at the end restores black.
      GameState.graphics.setColor(-8926);
      // slotRects has four ints per slot for 25 slots, and an x of -500 marks a rect that is not
      // set.
      for (int i = 0; i < 25; i++) {
        int i2 = i << 2;
        if (GameUtils.isSameType(GameState.dragFrom, GameLogic2.findSlotById(i)) && GameState.slotRects[i2] != -500) {
          GameState.graphics.drawRect(GameState.slotRects[i2], GameState.slotRects[i2 + 1], GameState.slotRects[i2 + 2], GameState.slotRects[i2 + 3]);
        }
      }
      GameState.graphics.setColor(-16777216);
    }
  }
  
  /**
   * Type 0 gives 0, an existing item is kept, types 10 to 12 give the special item 0x30000000 |
   * lootType, and anything else is generated. Upgrades and slot types are then fitted to what is
   * unlocked.
   */
  public static int rollItem(int type) {
    int rolled;
    if (type == 0) rolled = 0;
    else if (EntityManager.isItem(type)) rolled = type;
    else if (type >= 10 && type <= 12) {
      
      int lootType = type - 9;
      // Entry 76 is field 10 of slot type 6 (6 * 11 + 10), whose level gates special loot.
      int id = GameState.slots[10 * 7 + 6];
      byte unlockLevel = GameState.levels[id];
      
      int required = 1;
      if (lootType == 1) required = 2;
      else if (lootType == 3) required = 3;
      
      // lootType 1 needs level 2, lootType 3 needs level 3, and lootType 2 needs level 1. Below its level a
      // lootType falls back to 2, and level 0 gives a generated item instead.
      if (unlockLevel < required) lootType = 2;
      
      if (unlockLevel == 0) rolled = generateItem(1);
      else rolled = 0x30000000 | lootType;
    } else {
      rolled = generateItem(type);
    }
    
    int item = rolled;
    if (EntityManager.isItem(rolled)) {
      
      // Bit 20 marks an upgrade whose strength, 1 to 8, sits in bits 21 to 23 plus one. Strengths
      // 1 to 4 are limited by slot type 7's level (entry 87) and 5 to 8 by slot type 8's level
      // (entry 98).
      if (((rolled >> 20) & 1) != 0) {
        
        int strength = ((rolled >> 21) & 7) + 1;
        int id = GameState.slots[21 * 4 + 3];
        
        if (strength <= 4) {
          
          byte level = GameState.levels[id];
          
          // Level 0 strips bits 20 to 23, removing the upgrade, while a lower level caps the
          // strength at that level.
          if (level == 0) item = item & ~0xe00000 & ~0x100000;
          else if (level < strength) {
            item = InputHandler.setUpgrade(item & ~0xe00000 & ~0x100000, level);
          }
        } else {
          
          id = GameState.slots[32 * 3 + 2];
          byte level = GameState.levels[id];

          // If slot type 8 is locked, the item falls back to the slot type 7 rules. A strength of
          // 6 with slot type 8 at level 1 becomes 5.
          if (level == 0) {
            
            id = GameState.slots[21 * 4 + 3];
            level = GameState.levels[id];
            
            if (level == 0) item = item & ~0xe00000 & ~0x100000;
            else if (level < strength) {
              item = InputHandler.setUpgrade(item & ~0xe00000 & ~0x100000, level);
            }
          } else if (level < strength) {
            item = InputHandler.setUpgrade(item & ~0xe00000 & ~0x100000, level + 4);
          }
        }
      }
      
      // Bits 24 to 27 give the number of slot fields.
      int slotCount = (item >> 24) & 15;
      
      // Every second slot must hold a known slot type.
      for (int i = 1; i <= (slotCount); i++) {
        
        int slotType = EntityManager.getSlotField(item, i);
        
        if (i % 2 == 1) continue;
        
        boolean known = false;
        
        for (int k = 0; k < GameState.slotTypes.length; k++) {
          
          if (GameState.slotTypes[k] != slotType) continue;
          
          known = true;
          break;
        }
        
        if (!known) {
          // Slot field i occupies bits 3 * (i - 1) upwards, so i = 2 replaces bits 3 to 5 with a
          // random known type minus one.
          item = (item & ~(7 << (3 * (i - 1)))) | ((GameState.slotTypes[GameLogic2.nextRandom() % 4] - 1) << (3 * (i - 1)));
        }
      }
      
      rolled = item;
    }
    
    return rolled;
  }
  
  public static int rollLoot(int index) {
    int chance = 40;
    // The special-loot chance is 40%, or 5% when field 14 is 0, and 0% while slot type 6 is
    // locked.
    if (GameLogic2.getFieldValue(index, 14) == 0) chance = 5;
    
    int id = GameState.slots[10 * 7 + 6];
    byte unlockLevel = GameState.levels[id];
    if (unlockLevel == 0) chance = 0;
    
    int item;
    
    if (GameLogic2.nextRandom() % 100 < chance) {
      
      id = GameState.slots[10 * 7 + 6];
      unlockLevel = GameState.levels[id];
      int lootType = 0;
      // Level 1 always gives loot type 2, level 2 gives 1 or 2 evenly, and higher levels give 1, 2
      // or 3.
      if (unlockLevel == 1) lootType = 2;
      else if (unlockLevel == 2) {
        lootType = GameLogic2.nextRandom() % 100 < 50 ? 2 : 1;
      } else lootType = GameLogic2.nextRandom() % 3 + 1;
      
      item = 0x30000000 | lootType;
    } else {
      item = generateItem(0);
      // Ordinary items get an upgrade 25% of the time. It is from 1 to the slot type 7 level or
      // from 5 to slot type 8 level + 4, chosen evenly when both are unlocked.
      if (GameLogic2.nextRandom() % 100 < 25) {
        
        int id2 = GameState.slots[21 * 4 + 3];
        byte value = GameState.levels[id2];
        int id3 = GameState.slots[32 * 3 + 2];
        byte value2 = GameState.levels[id3];
        
        if (value > 0 && value2 > 0) {
          if (GameLogic2.nextRandom() % 100 < 50) {
            item = InputHandler.setUpgrade(item, GameLogic2.nextRandom() % value + 1);
          } else {
            item = InputHandler.setUpgrade(item, GameLogic2.nextRandom() % value2 + 4 + 1);
          }
        } else if (value > 0) {
          item = InputHandler.setUpgrade(item, GameLogic2.nextRandom() % value + 1);
        } else if (value2 > 0) {
          item = InputHandler.setUpgrade(item, GameLogic2.nextRandom() % value2 + 4 + 1);
        }
      }
    }

    return item;
  }
  
  /**
   * Lays out the hit areas of the panel controls.
   */
  public static void layoutControls() {
    
    // Clears the dirty flag first, then recomputes every panel rect from panelY and the panel
    // width. It then resets each slot type's layout id before applying saved overrides.
    GameState.layoutDirty = false;

    int width = GameUtils.min(155, 176);
    // If width is 155 this is 11 + 80 + 13 = 98 plus (166 - 98) / 2 = 34, minus 9, so x is 123.
    int x = 88 - (width >> 1) + 7 + 13 + 27 + 27 + 13 + (88 - (width >> 1) + (width) - (88 - (width >> 1) + 7 + 13 + 27 + 27 + 13)) / 2 - 9;
    int y = GameState.panelY;
    
    int x2 = x;
    int y2 = y + 22 - 18 + 18;

    // Rects 0, 3 and 4 form a column 12 pixels apart, ending at y + 22.
    GameLogic2.setRect(0, x2, y2 - 18, 19, 18);
    GameLogic2.setRect(3, x2, y2 - 12 - 18, 19, 18);
    GameLogic2.setRect(4, x2, y2 - 24 - 18, 19, 18);
    
    // When levels[1] is 0 and levels[2] is not, rects 3 and 4 trade places. Rect 3 is read into
    // locals first so that its old values survive.
    if (GameState.levels[1] == 0 && GameState.levels[2] != 0) {
      
      int i = 4;
      int i2 = 3;
      
      short wx = GameUtils.getSlotValue(i2, 0);
      short wy = GameUtils.getSlotValue(i2, 1);
      short ww = GameUtils.getSlotValue(i2, 2);
      short wh = GameUtils.getSlotValue(i2, 3);
      
      GameLogic2.setRect(i2, GameUtils.getSlotValue(i, 0), GameUtils.getSlotValue(i, 1), GameUtils.getSlotValue(i, 2), GameUtils.getSlotValue(i, 3));
      GameLogic2.setRect(i, wx, wy, ww, wh);
    }
    
    GameLogic2.setRect(1, (88 - (width >> 1) + 27 + 2 * (17 * (width - 27 - 10) / 63)), (y) + 47 - 4, GameLogic2.getItemWidth(248), GameUtils.getSpriteHeight(248));
    
    GameLogic2.setRect(5, 88 - (width >> 1) + 2, (y) + 47 - 15, GameLogic2.getItemWidth(248), GameUtils.getSpriteHeight(248));
    
    GameLogic2.setRect(2, 88 - (width >> 1) + 65, (y) + 22 - 7, GameLogic2.getItemWidth(256), GameUtils.getSpriteHeight(256));
    
    int x3 = 88 - (width >> 1) + 10;
    int y3 = (y) + 20;
    
    GameLogic2.setRect(6, x3, y3, GameLogic2.getItemWidth(248), GameUtils.getSpriteHeight(248));
    
    GameLogic2.setRect(7, 88 - (width >> 1) + 2, (y) + 3, GameLogic2.getItemWidth(259), GameUtils.getSpriteHeight(259));
    
    int x4 = 88 - (width >> 1) + 27;
    int x5 = (x4) + 17 * (width - 27 - 10) / 63;
    
    GameLogic2.setRect(8, (x4), (y) + 47 - 5, GameLogic2.getItemWidth(268), GameUtils.getSpriteHeight(268));
    
    GameLogic2.setRect(9, (x5), (y) + 47 - 5, GameLogic2.getItemWidth(269), GameUtils.getSpriteHeight(269));
    
    int x6 = 88 - (width >> 1) + 27;
    x6 = (x6) + (width) - 27 - 10;
    x6 = (x6) - 12 * (width - 27 - 10) / 63;
    int y6 = (y) + 47 - 2;
    
    GameLogic2.setRect(10, x6, y6, GameLogic2.getItemWidth(99), GameUtils.getSpriteHeight(99) + 5);
    
    GameLogic2.setRect(11, 1, 1, GameLogic2.getItemWidth(154), GameUtils.getSpriteHeight(154));
    
    int d = (88 - (width >> 1) + (width) - 10);
    int dy = (y) + 47 - 3;
    
    GameLogic2.setRect(13, (d), dy, 5, 9);
    
    int cursorX = toSignedShort(GameState.cursorPos >> 16);
    int cursorY = toSignedShort(GameState.cursorPos & 0x0000ffff);
    
    // The cursor rect is 12 by 7, centred around the packed cursor position.
    GameLogic2.setRect(17, cursorX - 6, cursorY - 3, 12, 7);
    
    EntityManager.layoutEntities();
    
    (GameState.slots[1]) = 0;
    (GameState.slots[12]) = 3;
    (GameState.slots[23]) = 4;
    (GameState.slots[34]) = 1;
    (GameState.slots[45]) = 5;
    (GameState.slots[56]) = 6;
    (GameState.slots[67]) = 7;
    (GameState.slots[78]) = 8;
    (GameState.slots[89]) = 9;
    (GameState.slots[100]) = 10;
    (GameState.slots[111]) = 11;
    (GameState.slots[122]) = 13;
    (GameState.slots[133]) = 15;
    (GameState.slots[144]) = 16;
    
    // Entry t * 11 + 1 is slot type t's layout id. A saved byte other than -1 at saveData[124 + t]
    // replaces the default for the first ten types.
    for (int i = 0; i < 10; i++) {
      if (GameState.saveData[i + 124] != -1) {
        GameState.slots[i * 11 + 1] = GameState.saveData[i + 124];
      }
    }
  }
  
  /**
   * Recalculates the y position of the panel.
   */
  public static void computeLayoutY() {

    // If height is 155, addY is 15 and panelY is 110 - 77 + 52 + 15 = 100.
    int height = GameUtils.min(155, 220);
    int addY = (height - 110) / 3;
    GameState.panelY = 110 - (height >> 1) + height * 17 / 50 + addY;
  }

}
