/*
 * Holds every static the game shares and runs its frame loop on gameThread, whose body is run().
 * The constructor fills midlet, canvas and resourceHost and builds the Worker; run() first calls
 * startUp(), which loads the tables, allocates the pools and reads the save records. Each frame
 * then goes: clock update, draining the key queue, GameUtils.updateFrame, GameLogic.tick,
 * fixed-step physics, the idle unit, a synchronous repaint, and a wait of up to 40 ms. Key
 * callbacks arrive on another thread and meet the loop only through keyQueue and its lock and the
 * held-key flags. shutdown() sets exiting and wakes the loop.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// The game's canvas: it holds every static field of the game and runs the frame loop on gameThread.
public class GameState extends Canvas implements Runnable {

    // The thread that runs the canvas; wake() ends its wait between two frames.
    public static Worker gameThread;
    /**
     * Set by the constructor, which casts the owner, so the constructor throws ClassCastException
     * for a MIDlet of any other class.
     */
    public static AppMidlet midlet;
    /**
     * The one canvas instance, stored by the constructor.
     */
    public static GameState canvas;
    public static boolean paused;
    /**
     * Set by shutdown; it ends the frame loop, and it also ends the wait while workerPaused is
     * set.
     */
    public static boolean exiting;

    /**
     * rotateImage writes frameWidth * frameHeight bytes into it starting at framePos; startUp
     * sizes it one byte larger than frameData.
     */
    public static byte[] buffer;
    public static int bufferPos;
    /**
     * Main short table read by loadTables; usesFrame reads data[500 + data[538 + id]], and startUp
     * sizes images and strings from data[49] and data[34].
     */
    public static short[] data;
    public static boolean palettesLoaded;
    /**
     * closeResource closes it and sets it to null, so a null value means no stream is open.
     */
    public static DataInputStream resourceStream;
    public static short[][] palettes;
    public static Image[] images;
    /**
     * Together with frameHeight, the size of the frame held in frameData; rotateImage reads those
     * bytes row by row in order.
     */
    public static int frameWidth;
    public static int frameHeight;
    public static int frameFormat;
    public static boolean frameFlag;
    public static int framePos;
    public static byte[] frameData;
    public static int bufferSize;
    public static int frameSize;
    public static int[] frameOps;
    public static String[] strings;
    public static int[] stringBlockOffsets;
    public static boolean pauseLocked;
    public static boolean pauseFlag;
    public static boolean updated;
    /**
     * Set by restartGame; run() clears it, together with stackActive, on the frame where
     * GameLogic.tick returns false.
     */
    public static boolean exitRequested;
    public static int timerA;
    public static int tickCount;
    public static int timerB;
    /**
     * One byte per option (14); addCheckBox shows option k as checked when toggles[k] is non-zero.
     */
    public static byte[] toggles;
    public static int selectedIndex;
    public static int levelBase;
    public static int dialogFlag;
    public static int screenState;
    public static boolean inGame;
    /**
     * setCurrent stores entry id + 2 here; ageUnit stops type 19 units from ageing while it is 2.
     */
    public static int gameType;
    public static boolean menuFlag;
    public static boolean stackActive;
    public static boolean menuOpen;
    /**
     * Pool of 250 Node objects built once in startUp; allocNode reuses them and resets their
     * fields, so a node id reaches its object through GameLogic2.toNodeIndex.
     */
    public static Node[] nodes;
    public static int scrollStart;
    /**
     * Fixed point with 10 fractional bits: scrollPages shifts lineOffsets left by 10 before
     * comparing with it.
     */
    public static int scrollPos;
    /**
     * isBusy reports a running scroll while scrollStartTime + scrollDuration is still greater than
     * currentTime.
     */
    public static int scrollStartTime;
    public static int currentTime;
    public static int scrollDuration;
    public static int scrollTarget;
    public static int scrollElapsed;
    public static int scrollFlags;
    public static int lineCount;
    /**
     * scrollPages treats the entry at lineCount - 1 as the furthest scroll position, so it needs
     * lineCount entries.
     */
    public static int[] lineOffsets;
    public static boolean textVisible;
    /**
     * Replaced at the start of every paint call with the Graphics that paint received.
     */
    public static Graphics graphics;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int textAreaHeight;
    public static int frameOuter;
    public static int frameInner;
    public static int selectedLine;
    public static int visibleHeight;
    public static int contentHeight;
    public static int textItemCount;
    public static short[] textItems;
    public static String text;
    public static int imageItemCount;
    public static int[] imageItems;
    public static int lineWidth;
    public static int textStyle;
    public static int resultScore;
    public static int resultBonus;
    public static int resultCount;
    public static int[] entries;
    public static int roundScore;
    public static int roundBonus;
    public static int roundCount;
    public static int queueCount;
    public static int[] queueIds;
    public static int[] queueWeights;
    public static int mode;
    // Node search mode of GameLogic2's selection moves (0 walks up the parents); not the game phase in mode.
    public static int scrollMode;
    /**
     * saveSize (344) bytes; startUp drops a record of any other length. enterState opens the
     * levels up to saveData[9] and caps record k by saveData[110 + k].
     */
    public static byte[] saveData;
    public static int[] slotColors;
    public static int[] slotTypes;
    public static int elapsedTime;
    public static int highlightMode;
    /**
     * Six ints per control slot; isSlotEmpty reads -1 in the first one as an empty slot.
     */
    public static int[] menuIds;
    public static boolean levelActive;
    public static int overlayId;
    public static boolean levelReset;
    public static int panelId;
    public static int popupId;
    public static boolean scrollLocked;
    public static boolean modeChanged;
    public static int selectedUnit;
    public static int selectionTimer;
    public static boolean selectionChanged;
    public static int slotAnimation;
    public static int panelY;
    /**
     * Eleven ints per record, laid out as in setRecord; resetSelection walks 15 records, so at
     * least 165 ints are needed.
     */
    public static int[] slots;
    /**
     * One byte per record (14): levels[12] picks the layout in layoutEntities, and levels[13]
     * holds the cursor speed step that setSpeed applies.
     */
    public static byte[] levels;
    public static int energy;
    public static int energyRange;
    public static int timerState;
    public static boolean timerVisible;
    public static int timeLeft;
    public static int bounceSlot;
    /**
     * Four shorts per rect (x, y, width, height), with rect i starting at index i << 2;
     * getRectCenterY and drawCursor index it this way.
     */
    public static short[] slotRects;
    public static boolean layoutDirty;
    public static int cursorPos;
    /**
     * Incremented once per updateClock; drawScrollArrows uses frameCount >> 7 as the phase of the
     * arrows' bob.
     */
    public static int frameCount;
    public static int lastInput;
    /**
     * The last smoothed step, never negative; run() adds it to physicsTime.
     */
    public static int frameDelta;
    public static boolean frameSkipped;
    public static int elapsedBase;
    public static int startTime;
    public static int[] counters;
    public static boolean needsRepaint;
    public static int idleTime;
    public static byte[] recentOptions;
    /**
     * False while a frame runs and true while the loop waits for the next one.
     */
    public static boolean workerDone;
    /**
     * startUp sets it at its end, and paint draws nothing while it is false; the teardown after
     * the loop clears it again.
     */
    public static boolean running;
    /**
     * While set, the loop keeps waiting in 40 ms steps and runs no frames until exiting is set.
     */
    public static boolean workerPaused;
    public static int selectedNode;
    public static int[] touchPos;
    /**
     * Stack of free pool indices with its top at freeCount - 1; allocNode pops from the top and
     * needs freeCount > 0.
     */
    public static int[] freeIds;
    public static int freeCount;
    /**
     * allocNode increments it for each node it hands out.
     */
    public static int liveCount;
    public static int activeCount;
    public static int[] mapping;
    /**
     * The id most recently given to a non-root node; allocNode only ever increments it, skipping
     * ids that already map to a node.
     */
    public static int slotCount;
    public static int initFlag;
    public static int lastState;
    public static int cursorTarget;
    public static Random random;
    public static int savedClipX;
    public static int clipX;
    public static int savedClipY;
    public static int clipY;
    public static int savedClipW;
    public static int clipW;
    public static int savedClipH;
    public static int clipH;
    public static int[] popupSlots;
    public static String[] popupTexts;
    /**
     * Current cursor position with x in the high 16 bits and y in the low 16, the same packing as
     * getSlotPacked; resetEntities copies packedTarget here and zeroes packedTimer so the cursor
     * arrives at once.
     */
    public static int packedValue;
    public static int packedTarget;
    public static int packedTimer;
    public static Image tileA;
    public static Image tileB;
    public static Image tileD;
    public static Image tileC;
    public static Image tileE;
    public static Image tileF;
    public static byte[] cacheBuf;
    public static int levelSelect;
    public static int levelId;
    public static int[] tableData;
    public static int[] levelCosts;
    public static byte[] levelData;
    public static int[] statTable;
    public static String dialogText1;
    public static String dialogText2;
    public static int pendingId;
    public static int dragNode;
    public static boolean needsRefresh;
    public static boolean usePanel;
    public static boolean busy;
    public static boolean hasSelection;
    public static int selIndex;
    public static int[] selectionMap;
    public static boolean started;
    public static int lastCount;
    public static boolean dirtyScreen;
    public static boolean showHint;
    public static int fontFlag;
    public static int hintBaseY;
    // Bounds of a node's children (EntityManager.measureChildren).
    public static int childMinX;
    public static int childMinY;
    public static int childMaxX;
    public static int childMaxY;
    public static int barRatio;
    public static int rectX;
    public static int rectY;
    public static int rectW;
    public static int rectH;
    public static int textColor;
    public static int listId;
    public static int listX;
    public static int listY;
    public static int listOffset;
    public static int pageIndex;
    public static int[] pageEnds;
    public static int gameTicks;
    public static boolean resumed;
    public static int menuType;
    public static int startLevel;
    /**
     * Four radial menu choices, one per direction, where 0 means no choice; outside the merge and
     * pair menus only values of 1000 and up get an icon.
     */
    public static int[] choiceValues;
    public static int roundNumber;
    public static int turnIndex;
    public static int phase;
    public static int[] scoreTable;
    public static int[] bonusTable;
    public static int[] partySlots;
    public static boolean cursorActive;
    public static boolean eventActive;
    public static boolean eventQueued;
    public static boolean effectActive;
    public static boolean effectQueued;
    public static int turnCount;
    public static int moveCount;
    public static boolean levelComplete;
    public static int scrollX;
    public static int scrollY;
    public static boolean dataLoaded;
    public static int frameCounter;
    public static int choiceCenterX;
    public static int choiceCenterY;
    public static int stageType;
    public static int cursorIndex;
    public static int[] baseItems;
    public static int[] unitFlags;
    public static Font fontNormal;
    public static Font fontBold;
    public static Font fontLarge;
    public static Font fontSymbol;
    /**
     * Bitmap font data for font numbers 3 and up: getTextWidth reads a start offset at index f - 3
     * and an advance at 1 + start + char offset.
     */
    public static byte[] fontTable;
    public static long lastTickTime;
    public static int lastUpdateFrame;
    public static boolean modalOpen;
    public static boolean backRequested;
    /**
     * Index of the top menu in stack, whose eight entries are created in startUp; paint draws
     * stack[stackTop] only while stackActive is set and stackTop >= 0.
     */
    public static int stackTop;
    public static boolean inMenu;
    public static int pendingScreen;
    public static boolean introShown;
    public static boolean needsRedraw;
    public static int lastSelection;
    public static boolean dirty;
    public static int queuedScreen;
    public static boolean hasSave;
    public static boolean flagMode;
    public static int bestTarget;
    public static int savedFocus;
    public static int focus;
    public static int textAlign;
    public static int[] refCounts;
    public static int[] stateFlags;
    public static int[] stateValues;
    public static int stateCounter;
    public static int pendingBuy;
    public static boolean softKeysReset;
    public static String leftKeyLabel;
    public static String rightKeyLabel;
    public static int leftKeyPos;
    public static int leftKeyAnchor;
    public static int leftKeyNode;
    public static int rightKeyPos;
    public static int rightKeyAnchor;
    public static int rightKeyNode;
    public static int dialogId;
    public static int screenId;
    public static int curLevel;
    public static int maxLevel;
    public static int[] costTable;
    public static int menuColor;
    public static int scrollOffset;
    public static boolean[] slotVisible;
    public static int[] slotMax;
    public static int countValue;
    public static int chId;
    public static int slotA;
    public static int slotB;
    public static int slotC;
    public static int slotD;
    public static boolean hasAnimation;
    public static int viewPos;
    public static int[] blockStarts;
    public static boolean useBlocks;
    public static int blockMode;
    public static int[] blockCounts;
    public static int hideMode;
    public static int modeA;
    public static int activeCell;
    public static int progress;
    public static int scoreTargets;
    public static int playerLevel;
    public static int menuExtra;
    public static boolean isLastTurn;
    public static boolean flashMsg;
    public static int[] slotLevels;
    public static boolean hasExtraIcon;
    public static int statPacked;
    public static int animTick;
    public static int panelMode;
    /**
     * Values of 10000 and up belong to an open radial menu; drawCursor and selectEntry use entry %
     * 10000 as the cell, and selectEntry moves the cursor only for values below 10000.
     */
    public static int selectedEntry;
    public static byte[] outBuffer;
    public static int crc;
    public static boolean inputPending;
    public static int[] stack;
    public static int currentData;
    public static int[] dataStack;
    public static int excludedNode;
    /**
     * prepareNode sets all four offsets to the negated scroll of a node: offsetDown and offsetUp
     * from its y, offsetLeft and offsetRight from its x.
     */
    public static int offsetDown;
    public static int offsetUp;
    public static int offsetRight;
    public static int offsetLeft;
    public static int hitNode;
    public static int[] stateChange;
    public static int tweenStep;
    public static int pageHeight;
    public static int lastLine;
    public static int outlineColor;
    public static boolean fontsEnabled;
    public static int ticks;
    public static int delayTimer;
    public static int activeValue;
    public static int pendingValue;
    public static int saveSize;
    public static int animTime;
    public static int menuObject;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static String inputText;
    public static int pendingAction;
    public static boolean confirmVisible;
    public static int listSource;
    public static int listStart;
    public static int listExtent;
    public static int menuAnim;
    public static boolean transitionLocked;
    public static boolean popupOpen;
    public static int menuTop;
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static int repaintMode;
    public static int loadAnim;
    public static int loadProgress;
    /**
     * Written by openScreen; GameUtils.updateFrame performs the switch.
     */
    public static int nextScreen;
    /**
     * paint draws nothing while it is set.
     */
    public static boolean switching;
    public static boolean titleBusy;
    public static boolean textBoxHidden;
    public static boolean menuDirty;
    public static int titleTick;
    public static int titleStep;
    public static int titlePhase;
    public static int titleFrame;
    public static int titleFade;
    public static int titleDelay;
    public static boolean titleReady;
    public static int titleHover;
    public static int titlePrevHover;
    public static int titleBlink;
    public static boolean closeMenusPending;
    public static boolean titleLocked;
    public static int titleCursor;
    public static int selectionCount;
    public static int selectionIndex;
    public static int linkUp;
    public static int linkDown;
    public static int linkLeft;
    public static int linkRight;
    public static int titleScrollX;
    public static int titleScrollY;
    public static boolean gameReady;
    public static int gameSpeed;
    public static int arrowDirection;
    public static boolean dragging;
    public static int markedCell;
    public static int markedTarget;
    public static int dragCell;
    public static int dropCell;
    public static boolean showHints;
    public static int selectedCell;
    public static boolean cellBusy;
    public static int comboCount;
    public static boolean gameOver;
    public static boolean levelFailed;
    public static int orderCount;
    public static int servedCount;
    public static int missedCount;
    public static int bonusCount;
    public static boolean dragActive;
    public static boolean dropActive;
    public static int penaltyCount;
    public static boolean levelWon;
    public static int[] ratings;
    public static int slideBase;
    public static int slideOffset;
    public static int slideAnim;
    public static boolean timeUp;
    public static int backgroundColor;
    public static int score;
    public static int lastTime;
    /**
     * The smoothed clock in milliseconds since startTime; updateClock moves it and copies it into
     * currentTime and the other tick fields.
     */
    public static int time;
    /**
     * The top four bits give the item's class: isItem tests for 1, and drawChoiceMenu shows the
     * held item in menu 13 only when they are 3.
     */
    public static int heldItem;
    public static int customerTimer;
    public static boolean gamePaused;
    public static int[] orderSlots;
    public static int[] orderTimers;
    public static short[] layoutData;
    public static int[] recipeHeader;
    public static int[] recipeOffsets;
    public static int currentLevel;
    public static boolean canScrollDown;
    public static int panelAnim;
    public static boolean popupChained;
    public static int popupAnim;
    public static int[] textBoxParams;
    public static String[] textBoxTexts;
    public static int levelIndex;
    public static int[] crcTable;
    public static Graphics lastGraphics;
    public static boolean lastFontSerial;
    public static boolean fontSerial;
    public static int lastFontIndex;
    public static Object resourceHost;
    public static int flagCount;
    /**
     * Held-key flags indexed by key code + 50 (110 entries); startUp creates them, so key events
     * that arrive earlier set no flag.
     */
    public static boolean[] flags;
    public static int selTarget;
    public static boolean pendingA;
    public static boolean pendingB;
    public static boolean firstEntry;
    public static boolean returnPending;
    public static int cooldown;
    public static boolean loading;
    public static boolean restartPending;
    public static int[] itemCounts;
    public static boolean bonusFlag;
    public static int dialogDelay;
    public static String dialogMessage;
    public static int dialogW;
    public static int dialogH;
    public static int watchNode;
    public static int linkB;
    public static int linkA;
    public static boolean linking;
    public static short cellType;
    public static int cellData;
    public static int itemCount;
    public static int topIndex;
    public static int visibleRows;
    public static int listSize;
    public static int[] listItems;
    public static String description;
    public static boolean noDetailA;
    public static boolean noDetailB;
    public static int blend;
    public static int accumulated;
    public static int pendingTicks;
    public static int lockDepth;
    public static boolean panelDetail;
    public static int inputLocked;
    public static int dragFrom;
    public static int cursorHold;
    public static boolean choiceActive;
    public static int cursorMode;
    public static boolean confirmPending;
    public static boolean hoverFlag;
    /**
     * -1 when no move target is pending; reset() sets it and dragStep to -1.
     */
    public static int dragTarget;
    public static int[] sliderX;
    public static int[] sliderY;
    public static int selX;
    public static int selY;
    public static int barValue;
    public static boolean barVisible;
    public static int stageIndex;
    public static int[] stages;
    public static int spawnCounter;
    public static short[] activeLayout;
    public static int hudPosA;
    public static int hudPosB;
    public static int scrollBase;
    public static int shakeX;
    public static int shakeY;
    public static int centerPos;
    public static int posA;
    public static int posB;
    public static int restoreId;
    public static int restoreValue;
    public static int[] sliderTableA;
    public static int[] directionOffsets;
    public static int moveTarget;
    public static int moveStart;
    public static int selDir;
    public static int pendingItem;
    public static boolean moving;
    /**
     * 50, 75, 100, 125 or 150 after setSpeed with steps 0 to 4.
     */
    public static int moveSpeed;
    public static boolean boostActive;
    public static int moveTime;
    public static int dragStep;
    public static int nowTick;
    public static int lastTick;
    public static int bonusAnim;
    public static int spawnAnim;
    public static boolean animAActive;
    public static int animA;
    public static boolean moveHoldActive;
    public static int moveHold;
    public static int goldEarned;
    public static int goldTotal;
    public static boolean queueBusy;
    public static int stageTime;
    public static int stageLimit;
    public static int boostTime;
    public static int eventTimer;
    public static int[] bonusHistory;
    public static int bonusInput;
    public static int tiltCurrent;
    public static int tiltState;

    // Frame clock: the last four wall-clock samples smooth the step.
    static int[] timeSamples = new int[4];
    /**
     * Counts stored samples up to 4; with fewer than two samples the average step is 0.
     */
    static int sampleCount;
    /**
     * Time left over below one 16-unit physics step; it carries into the next frame so that no
     * time is lost.
     */
    static int physicsTime;
    // Key codes + 50 that the canvas received and the frame loop has not handled yet.
    static int[] keyQueue = new int[16];
    /**
     * Number of keys waiting at the front of keyQueue; both threads change it only while holding
     * keyQueue's lock.
     */
    static int keyCount;

    /**
     * The Worker is built here around this canvas but is not started here, and fields that depend
     * on tables or on the screen stay unset until startUp.
     */
    public GameState(MIDlet owner) {
        midlet = (AppMidlet) owner;
        canvas = this;
        resourceHost = this;
        exiting = false;
        running = false;
        setFullScreenMode(true);
        // Worker's run calls this canvas's run, so the whole game runs on this thread.
        gameThread = new Worker(this);
    }

    // Loads the read-only tables from resource "b1" (offsets after the recipe table at 561..1216).
    // resourceHost must be set first, because every read goes through TileRenderer.openResource.
    public static void loadTables() {
        // Main table: 0..17 key codes + 50, 30..34 string block bounds, 40..49 image group bounds,
        // 54..499 frame of each sprite id, 500..537 menu records, 538..544 menu starts,
        // 545.. four shorts per action (type, value, 2 = disabled, label).
        data = GameUtils.readShorts(1, 1217, 1810, null);
        // Byte offset of each string block in "l".
        stringBlockOffsets = InputHandler.readInts(1, 3027, 16, null);
        // Bitmap font 3: advances, offsets, chars, height and glyph sprites.
        fontTable = GameUtils.readResource(1, 3043, 20, null);
        // Three ints per type level: bonus, cost (also the xp threshold), value.
        costTable = InputHandler.readInts(1, 3063, 648, null);
        // Eight base stats per type, type 1 first.
        statTable = InputHandler.readInts(1, 3711, 512, null);
        // Row count, column count, then the rows, level 1 first.
        tableData = InputHandler.readInts(1, 4223, 908, null);
        // Per-class counts that sumPrices adds after 230.
        levelCosts = InputHandler.readInts(1, 5131, 124, null);
        // Eight bytes per level, level 1 first.
        levelData = GameUtils.readResource(1, 5255, 248, null);
        // [3] stage count, then five ints per stage: item, script, start second, two roll arguments.
        stages = InputHandler.readInts(1, 5503, 76, null);
        // The four colours and types that new items roll from.
        slotColors = InputHandler.readInts(1, 5591, 16, null);
        slotTypes = InputHandler.readInts(1, 5607, 16, null);
        // The four base items and unit flags of the choice menu.
        baseItems = InputHandler.readInts(1, 5623, 16, null);
        unitFlags = InputHandler.readInts(1, 5639, 16, null);
        // Two ints per level list row: the maximum level, then an unused word.
        slotMax = InputHandler.readInts(1, 5655, 200, null);
        // Start of the sprite draw list per block mode, and the lists: a count, then five ints
        // per entry (sprite, x, y, anchor, flags).
        blockStarts = InputHandler.readInts(1, 5855, 4, null);
        // Read with 20 entries, as the existing note on blockStarts describes.
        blockCounts = InputHandler.readInts(1, 5859, 20, null);
    }

    // Fonts, tables and work arrays, the save record and "ropt", then the first screen.
    static void startUp() {
        // The cast keeps the low 32 bits of the wall clock; because int subtraction wraps, the
        // elapsed time in updateClock is still correct after the truncation.
        startTime = (int) System.currentTimeMillis();
        fontNormal = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        fontSymbol = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Must come before the allocations below, which take their sizes from data[49] and
        // data[34].
        loadTables();
        // The pool stays fixed at 250 nodes; allocNode reuses these objects and never creates new
        // ones.
        nodes = new Node[250];
        for (int i = 0; i < 250; i++) {
            nodes[i] = new Node();
        }
        freeIds = new int[250];
        mapping = new int[250];
        buffer = new byte[10435];
        outBuffer = new byte[4092];
        frameData = new byte[10434];
        // Indexed by image number, so it needs data[49] + 1 entries to include index data[49].
        images = new Image[data[49] + 1];
        frameOps = new int[data[49] + 1];
        strings = new String[data[34]];
        // 110 entries cover key codes -50 through 59 after the +50 shift in keyPressed and
        // keyReleased.
        flags = new boolean[110];
        // 14 entries each for toggles and levels, one for each of records 0 to 13 in enterState.
        toggles = new byte[14];
        levels = new byte[14];
        refCounts = new int[9];
        counters = new int[4];
        stateFlags = new int[4];
        slotLevels = new int[4];
        ratings = new int[3];
        bonusHistory = new int[3];
        stateChange = new int[2];
        touchPos = new int[2];
        sliderX = new int[4];
        sliderY = new int[4];
        slotVisible = new boolean[25];
        itemCounts = new int[3];
        stack = new int[8];
        dataStack = new int[8];
        listItems = new int[8];
        queueIds = new int[10];
        queueWeights = new int[10];
        // Node ids that name no node yet (-1): 0 would be the root node.
        overlayId = pendingId = dialogId = menuObject = watchNode = dragNode = -1;
        // The text box that GameUtils.openTextBox keeps: font, x, y, width, height, margins, style.
        textBoxParams = new int[8];
        textBoxTexts = new String[1];
        // Accepted only if the record has exactly three bytes; anything else, or no record at all,
        // gives three zero bytes.
        recentOptions = GameUtils.readRecord("ropt");
        if (recentOptions == null || recentOptions.length != 3) {
            recentOptions = new byte[3];
        }
        // -1: no screen is queued.
        queuedScreen = -1;
        // Nothing stores a selection for the pause dialog to replay (GameLogic actions 9 and 10).
        selectedIndex = -1;
        // The soft keys' labels and icons sit in the bottom corners (x << 16 | y, Graphics anchor).
        leftKeyPos = 220;
        leftKeyAnchor = Graphics.LEFT | Graphics.BOTTOM;
        rightKeyPos = 176 << 16 | 220;
        rightKeyAnchor = Graphics.RIGHT | Graphics.BOTTOM;
        pendingScreen = -1;
        // Must be set before the length check below, which compares the save record with it.
        saveSize = 344;
        saveData = GameUtils.readRecord(GameLogic2.saveRecordName());
        // A record of another length is dropped and rebuilt.
        if (saveData != null && saveData.length != saveSize) {
            saveData = null;
        }
        if (saveData == null) {
            // Rebuilds the default state when no usable save record exists.
            GameUtils.resetGameState();
        }
        // The state is reset first and the game entered afterwards; running becomes true only
        // after both, so paint cannot draw a half-built screen.
        GameLogic2.resetState();
        GameLogic2.enterGame();
        running = true;
    }

    /**
     * Body of gameThread: start-up once, then one frame per pass until exiting is set or
     * updateFrame returns false.
     */
    public void run() {
        startUp();
        while (!exiting) {
            // Set again on every pass, so paint works for every frame drawn from the loop.
            running = true;
            workerDone = false;
            // The clock advances before the key handlers run, so they see this frame's currentTime
            // and frameDelta.
            updateClock();
            // Keys that arrive while the queue is being drained are handled in the same frame,
            // because keyCount is read again on every pass.
            while (keyCount > 0) {
                int key;
                synchronized (keyQueue) {
                    key = keyQueue[0];
                    keyCount--;
                    // Takes the head and moves the rest down one place, so keys are handled in the
                    // order they were pressed.
                    System.arraycopy(keyQueue, 1, keyQueue, 0, keyCount);
                }
                // Runs outside the lock, so keyPressed is never held up while a key is being
                // handled.
                InputHandler.handleKey(key);
            }
            // A false result ends the loop and goes straight to the teardown, skipping this
            // frame's tick and paint.
            if (!GameUtils.updateFrame()) {
                break;
            }
            // tick() is false once it has acted on exitRequested (actions 1, 6, 7, 11): the request
            // is spent and the menu stack closes over the screen.
            if (!GameLogic.tick()) {
                exitRequested = false;
                stackActive = false;
            }
            // Fixed-step physics every 16 time units.
            physicsTime += frameDelta;
            // For example, frameDelta 40 with 0 carried over gives two steps on the root node and
            // leaves 8 for the next frame.
            while (physicsTime >= 16) {
                GameLogic.updateSprite(nodes[GameLogic2.toNodeIndex(0)]);
                physicsTime -= 16;
            }
            GameScreen.updateIdleUnit();
            // serviceRepaints waits until paint has finished, so each frame has been drawn before
            // workerDone is set.
            repaint();
            serviceRepaints();
            workerDone = true;
            // The wait uses the thread object's monitor, which Worker.wake notifies; a wake ends
            // the 40 ms wait early.
            synchronized (gameThread) {
                try {
                    do {
                        // Waits 40 ms per pass; the loop repeats only while workerPaused is set
                        // and exiting is not.
                        gameThread.wait(40);
                    } while (workerPaused && !exiting);
                } catch (InterruptedException e) {
                }
            }
        }
        // Teardown once the loop has ended: the level's resources go and the progress is saved.
        running = false;
        // The game is left before the progress is saved.
        GameLogic2.leaveGame();
        GameLogic2.saveProgress();
    }

    // As GameLoop.updateFrameTimer does: frameCount, the smoothed time and its step.
    static void updateClock() {
        // The step is smoothed: time first moves by the average step of the last samples, then by
        // a quarter of the gap to the real elapsed time. For example, time 100, elapsed 160 and an
        // average of 40 give 140, then 140 + (20 >> 2) = 145, so the delta is 45.
        frameCount++;
        int elapsed = (int) System.currentTimeMillis() - startTime;
        int step = elapsed - time;
        // Drops the oldest sample so that timeSamples[3] always holds the newest.
        for (int k = 0; k < 3; k++) {
            timeSamples[k] = timeSamples[k + 1];
        }
        timeSamples[3] = elapsed;
        if (sampleCount < 4) {
            sampleCount++;
        }
        // timeSamples[4 - sampleCount] is the oldest sample stored; with samples 0, 40, 80 and 120
        // the average step is 120 / 3 = 40.
        int avgStep = sampleCount > 1 ? (elapsed - timeSamples[4 - sampleCount]) / (sampleCount - 1) : 0;
        int before = time;
        time += avgStep;
        // Subtraction binds tighter than the shift, so this is (elapsed - time) >> 2.
        time += elapsed - time >> 2;
        int delta = time - before;
        // A clock jump of more than two seconds counts as a normal step.
        if (step < -2000 || step > 2000) {
            delta = 10;
        }
        // Smoothing can pass the real time and give a negative delta, which is clamped to 0.
        if (delta < 0) {
            delta = 0;
        }
        // frameDelta and tickCount always hold the same step.
        frameDelta = tickCount = delta;
        // Every frame clock shares the smoothed time.
        animTick = ticks = nowTick = currentTime = time;
    }

    /**
     * Called on the UI thread; it reads state that the frame loop writes, and serviceRepaints
     * keeps the two from overlapping within a frame.
     */
    public void paint(Graphics g) {
        graphics = g;
        // Nothing is drawn before start-up ends or while updateFrame switches screens.
        if (nodes == null || !running || switching) {
            return;
        }
        // Each paint starts with the whole screen as the clip that setClipToArea and restoreClip work from.
        TileRenderer.setClipRect(0, 0, 176, 220);
        // An open menu covers the screen; GameLogic2.handleScreen also draws the node tree.
        if (stackActive && stackTop >= 0) {
            GameLogic2.handleScreen(stack[stackTop]);
        } else {
            TileRenderer.drawScreen(screenId);
            InputHandler.render();
            InputHandler.drawPopups();
        }
    }

    // Held keys set flags (read by TileRenderer.hasFlag); the frame loop hands each key, + 50 as
    // the tables store it, to InputHandler.handleKey.
    public void keyPressed(int key) {
        // Canvas key codes can be negative, and the shift turns them into indexes: for example, a
        // code of -7 becomes 43.
        key += 50;
        // Codes outside 0 to 109 after the shift set no flag but are still queued below.
        if (key >= 0 && key < 110 && flags != null) {
            flags[key] = true;
        }
        synchronized (keyQueue) {
            // A full queue of 16 drops the press, but the held flag above is still set.
            if (keyCount < keyQueue.length) {
                keyQueue[keyCount++] = key;
            }
        }
    }

    protected void keyReleased(int key) {
        // A release only clears the held flag; nothing is queued.
        key += 50;
        if (key >= 0 && key < 110 && flags != null) {
            flags[key] = false;
        }
    }

    // Public so that AppMidlet.pauseApp can call it: each pause runs the pause path of
    // GameLogic.tick once more.
    public void hideNotify() {
        // Clears pauseLocked so that, as the comment above says, the pause path can run again.
        pauseLocked = false;
    }

    // Ends the frame loop and waits for gameThread, unless it is the caller.
    public static void shutdown() {
        // exiting also breaks the paused wait in run(), so the loop reaches its teardown.
        exiting = true;
        gameThread.wake();
        // A thread joining itself would only stall for the full timeout, so the join is skipped on
        // gameThread.
        if (Thread.currentThread() != gameThread) {
            try {
                // Waits at most two seconds for the teardown (leaveGame and saveProgress) to
                // finish.
                gameThread.join(2000);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * A Thread subclass, so the loop can wait on the thread object itself and wake can notify that
     * same monitor.
     */
    static class Worker extends Thread {
        Worker(Runnable body) {
            super(body);
        }

        /**
         * Synchronized because notifyAll needs the caller to hold the monitor that run() waits on.
         */
        synchronized void wake() {
            notifyAll();
        }
    }
}
