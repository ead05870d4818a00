/*
 * Runs the whole game on one full-screen canvas. The constructor starts a thread whose run loop
 * repaints about every 80 ms. Each paint calls updateScreen, which dispatches on screenState to
 * the title and splash loaders, the table-driven menus (levelInfo and levelItems), the loading
 * screen, the match or the score screen, and then updateKeyState latches input and drawSoftKeys
 * draws the labels. All fields are static and shared by these methods, the Cursor actors and the
 * platform's key and visibility callbacks. A match holds six players, two baskets and a ball, a
 * delayed event queue serviced by handleEvent, a round clock and a shot clock counted in tickTime
 * units, and per-side stats in scores. Resources come from indexed files that are read strictly
 * forward, fixed tables come from /array.bin, and settings live in a 24-byte record in a record
 * store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so this instance only supplies the paint, key and visibility callbacks.
 * The game thread started in the constructor and the platform's event callbacks both read and
 * write the same fields.
 */
public final class GameController extends FullCanvas implements Runnable {

    /**
     * These are the named screenState values. Others appear as literals: 0 is the title loader, 5
     * and 39 the score screen, 6 the tutorial exit, 9 the splash loader, and 70 to 73 the
     * Promotion menu and help.
     */
    private static final int GAMESTATE_MENU = 2;
    private static final int GAMESTATE_LOADING = 3;
    private static final int GAMESTATE_MATCH = 4;

    /**
     * Three 15-entry colour tables read from /array.bin. drawWobble uses A for replayPhase 1, B
     * for 2 and C for any other positive phase.
     */
    public static int[] colorTableA;
    public static int[] colorTableB;
    public static int[] colorTableC;
    public static GloftNBAU midlet;
    public static Display display = null;
    public static boolean running;
    /**
     * Chooses the handler in updateScreen on each frame. It starts at 0, the title loader.
     */
    public static int screenState = 0;
    public static Graphics graphics;
    /**
     * Holds the wall clock in ms halved (now * 100 / 200). The match clocks subtract tickTime
     * differences, so they count one unit per two real milliseconds.
     */
    public static long tickTime;
    /**
     * Real ms between loop iterations. paint treats a value above 3000 as a return after the
     * canvas was hidden.
     */
    public static long elapsedMs;
    /**
     * Counts loop iterations, painted or paused. Blinking text, the promotion hint and marker
     * animations take their frame from it.
     */
    public static long frameCounter;
    public static Random random = new Random();
    /**
     * While set, the loop yields instead of painting, but frameCounter still advances and the exit
     * check still runs.
     */
    static boolean paused;
    /**
     * Key bit sets, one bit per keyCodes entry. keysDown holds keys still down, keysPressed the
     * keys pressed since the previous latch, keysReleased the keys released since then, and
     * keysMerged the union of held and pressed.
     */
    public static int keysDown;
    public static int keysPressed;
    public static int keysMerged;
    public static int keysReleased;
    /**
     * Written by the key callbacks between frames. updateKeyState folds them into the bit sets
     * above and then clears them.
     */
    public static int keyMaskDown;
    public static int keyMaskUp;
    /**
     * Bit of the most recent key press, cleared by any release.
     */
    public static int keyLast;
    /**
     * Sprite sheets by slot, sized 14 in drawTitle: 0 holds the player kits, 2 comes from /a, 3
     * holds the court frames drawn at the baskets, 4 the HUD and markers, 5 the font, 6 the menu
     * widgets, 7 the menu backgrounds and 9 the map tiles. The ball draws from its own spriteId.
     */
    public static SpriteSheet[] sprites;
    /**
     * Map size in pixels, 16 per tile column or row, set when the splash loader reads the map
     * header.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Largest camera positions. scrollCamera clamps cameraX to 0..scrollMaxX and cameraY to
     * 0..scrollMaxY + 13.
     */
    public static int scrollMaxX;
    public static int scrollMaxY;
    /**
     * Camera top-left in map pixels. drawMap adds 6 to x, 10 to y and the current shake offset.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Screen shake offset. It flips between -2 and 2 on each frame while shakeTicks runs, then
     * returns to 0.
     */
    static int shakeX;
    static int shakeY;
    /**
     * Actors 0..2 are built on side A (isSideA) and 3..5 on side B. Actors 2 and 5 are left out of
     * most selection, role and layout loops.
     */
    static Cursor[] sideActors;
    static Cursor[] baskets;
    static Cursor ball;
    static Image splashImage;
    /**
     * Step counter for the frame-by-frame loaders drawTitle, drawSplash and drawLoading. Each
     * loader resets it to 0 on its final step.
     */
    static int subState;
    /**
     * Match settings: difficulty 0..2, matchType 0 for a points match and 1 for a timed one, and
     * matchLength 0..2 as the index into scoreLimits and timeLimits.
     */
    public static int difficulty = 0;
    public static int matchType = 0;
    public static int matchLength = 0;
    /**
     * Team indexes 0..29, computed as group * 5 + member. Actors 0..2 take selectedLeft and 3..5
     * take selectedRight.
     */
    public static int selectedLeft;
    public static int selectedRight;
    /**
     * Chooses kit variants, the tile palette and which half each side starts in. Mode selection in
     * the menu and the tutorial both set it to true.
     */
    public static boolean swapSides;
    public static boolean titleMusicPending = true;
    /**
     * Counts updateNavigation calls since it was last set. Resuming a match needs at least 2, so
     * the menu frame that opened the pause level cannot also close it.
     */
    public static int introStep = 0;
    /**
     * Match stats, 38 entries: 0..18 for side A and 19..37 for side B at the same offsets. Offset
     * 0 holds points, 11 counts violations of kinds 3..5, and 14..18 count those per round.
     */
    static short[] scores;
    static boolean preferPrebuilt = false;
    /**
     * Player image data from /p entry 1, read on the first match load and reused by later loads.
     * releaseGameData leaves it in place.
     */
    static byte[] cachedResource = null;
    /**
     * Argument that drawLoading receives on each frame: 0 builds a match, and 1 to 3 unload to a
     * menu level.
     */
    static int nextStateArg;
    /**
     * Team table with 8 bytes per team, read through readTeamRecord. Bytes 0 and 4 feed the menu
     * stat bars.
     */
    public static byte[] packedData;
    /**
     * Two entries per array, index 0 for side A and 1 for side B, created by initState.
     * specialsLeft starts at 3. countsB climbs to 8 through addScore and picks the HUD gauge
     * frames.
     */
    static int[] specialsLeft = null;
    static int[] countsB = null;
    /**
     * Side of the actor that raised event 0, 0 for side A and 1 for B. Event 31 reads it to choose
     * Cursor.sideMode.
     */
    public static int sideIndex = 0;
    /**
     * -1 after initState. initRound raises it to 0..3 and pins it at 4 from the fifth round on.
     */
    public static int roundIndex;
    /**
     * 12 ints from /array.bin, one x, y pair per actor, in 1/256 px.
     */
    static int[] startPositions;
    /**
     * 20 ints forming ten x, y pairs. In event 10 the first five place low-role actors and the
     * last five the others, with x mirrored as 70656 - x when facingA is set.
     */
    static int[] positionTable;
    /**
     * Both tables are indexed team * 2 + n. teamLabels[team * 2 + 1] is drawn in the HUD and on
     * the score screen, and teamNames[selectedLeft * 2 + i] is shown in the message bar for
     * controlled actor i.
     */
    static String[] teamNames;
    static String[] teamLabels;
    /**
     * Values 1 to 3 come from a menu item's arg: 2 draws random teams and 3 is a series tracked in
     * saveData. 4 is the tutorial.
     */
    static int gameMode;
    /**
     * Frames left for the blinking timing marker over the controlled actor. drawGame counts it
     * down.
     */
    static int flashTicks;
    /**
     * Tutorial hint box state. hintTicks counts the frames the same hint has shown; while a
     * dismiss key is held, the box hides once that count reaches maxHintTicks. shownHintText is
     * the string last shown, -1 at start.
     */
    static int hintTicks = 0;
    static boolean showHint = true;
    static int shownHintText = -1;
    static int maxHintTicks = 20;
    /**
     * Action text for the message bar, strings 107 + n, or -1 for none. 7 and 8 end the match, 7
     * when side A leads, and setPendingAction cannot replace them.
     */
    static int pendingAction;
    /**
     * redrawHud and redrawMessage ask for the HUD body and the message bar to be repainted.
     * leftScoreShown and rightScoreShown remember the countsB values last drawn, so the gauges can
     * change without a full HUD redraw.
     */
    static boolean redrawHud = true;
    static int leftScoreShown = -1;
    static int rightScoreShown = -1;
    static boolean redrawMessage = false;
    /**
     * Blink phase of the message bar. It advances on every second drawMessage call while a message
     * or action is showing.
     */
    static int messageFrame = 0;
    /**
     * Press meter state. pressPhase is 0 while measuring, 1 on a hit and 2 on a miss. pressTime
     * counts frames held, blinkTicks makes the result blink, pressKind is the setPhase kind and
     * pressKind2 the meter's frame group.
     */
    static int pressPhase;
    static int pressTime;
    static int blinkTicks;
    static int pressKind;
    static int pressKind2;
    /**
     * Read by setPhase(10), which picks meter group 8 instead of 10 when it is set and
     * Cursor.matchPhase is 1.
     */
    static boolean pressedOnce;
    /**
     * Upper bounds of the hit window for pressKind 1, indexed by pressKind2 - 9.
     */
    static final int[] pressLimits = {8, 10, 11, 12, 13, 14};
    /**
     * Tutorial progress: 0 before the first step and 12 at the end.
     */
    static int tutorialStep;
    /**
     * While set, the current step's hint text is drawn in the top box.
     */
    static boolean stepHintShown;
    static boolean promptDone;
    /**
     * Mode and teams to restore after a tutorial started from level 8. savedMode -1 means the
     * tutorial was opened from a menu, and its exit returns to the menu.
     */
    static int savedMode;
    static int savedLeft;
    static int savedRight;
    /**
     * 12 rows of 3 ints from /array.bin, one row per tutorial step, read by startTutorialStep.
     */
    static int[][] tutorialRules;
    /**
     * stepDone marks that step 7's second stage has begun. stepTicks is the frame counter used by
     * steps 4 and 11.
     */
    static boolean stepDone = false;
    static int stepTicks;
    /**
     * 0 for normal play. Any positive value replaces the map with drawWobble bands and draws the
     * basket overlay. setPhase sets 1 for a special, handlePress sets 3 when Cursor.waitFlag is
     * set, and several events reset it to 0.
     */
    public static int replayPhase;
    /**
     * Colour table index of the last wobble band, carried between frames and kept within 0..14.
     */
    static int wobbleIndex;
    /**
     * Deferred animation applied at the end of drawGame: 3 for the active actor, 2 for the ball, 0
     * for none.
     */
    static int pendingAnim;
    /**
     * Forces drawMap to repaint the whole tile buffer once.
     */
    public static boolean mapDirty;
    /**
     * Map size in tiles from the /bg header. mapTiles holds the tile bytes row by row, mapCols *
     * mapRows of them.
     */
    static int mapCols;
    static int mapRows;
    static byte[] mapTiles;
    /**
     * 144 x 128 off-screen image caching the tiles around the view, addressed with wraparound.
     * tileGraphics draws into it.
     */
    static Image tileImage;
    static Graphics tileGraphics;
    /**
     * Tile range currently painted in tileImage. The splash loader sets all four to -1.
     */
    static int tileMinX;
    static int tileMinY;
    static int tileMaxX;
    static int tileMaxY;
    /**
     * Entries 0-5 are sideActors, 6-7 baskets and 8 the ball.
     */
    public static int[] drawOrder = new int[9];
    /**
     * Sort keys for drawOrder: each entry's posY at the last sortDrawOrder call.
     */
    public static int[] drawDepth = new int[9];
    /**
     * Actor indexes drawn with a marker in drawGame, or -1 for none.
     */
    public static int partnerActor;
    public static int controlledActor;
    /**
     * 15 entries of 4 ints. Offsets 0 to 2 hold the actor, the event type and the delay; a delay
     * of 0 marks a free entry.
     */
    static int[] eventQueue;
    /**
     * Where queueEvent starts searching for a free entry. runEvents resets it to 0.
     */
    static int eventCount = 0;
    /**
     * tickTime at the last updateTimer call, so a clock does not jump when it restarts.
     */
    public static long lastTime;
    /**
     * timerRunning lets updateTimer count at all, and timerActive also runs the shot clock
     * timeLeftMs. scoreReady records that the ball or its holder has passed x 35328, above it for
     * an onSideA holder and below it otherwise.
     */
    public static boolean timerRunning;
    public static boolean scoreReady;
    public static boolean timerActive;
    /**
     * Shot clock in tickTime units, reset to 24000, which lasts about 48 real seconds. The HUD
     * shows it as timeLeftMs / 1000.
     */
    public static int timeLeftMs;
    /**
     * scoreLimits ends a points match (matchType 0). timeLimits seeds roundTimeMs every round, but
     * that clock only runs when matchType is 1. Both are indexed by matchLength, 0..2.
     */
    public static final int[] scoreLimits = {11, 15, 20};
    /**
     * roundTimeMs drops by tickTime differences, half of real milliseconds, so the 300000 entry
     * lasts about ten real minutes.
     */
    public static final int[] timeLimits = {300000, 600000, 1200000};
    /**
     * When set, event 3 keeps the shot clock once instead of resetting it, and clears the flag.
     */
    public static boolean shotChance = false;
    /**
     * -1 when none. Event 30 shows it as message strings 81 + kind, and updateTimer returns 1 for
     * an expired shot clock.
     */
    public static int violationKind;
    /**
     * Actor that the current message or pendingAnim refers to.
     */
    public static int activeActor;
    /**
     * Actor that receives the ball in the event 10 lineup.
     */
    public static int focusIndex;
    /**
     * msgKind is the message being shown, -1 for none. msgTicks counts drawMessage calls while a
     * message or action is showing.
     */
    public static int msgTicks;
    public static int msgKind;
    /**
     * tickTime units counted by the last updateTimer call, 0 while stopped.
     */
    public static long frameDelta;
    /**
     * One byte per violation kind; a 1 suppresses event 30 for that kind. Index 1 also holds the
     * shot clock at 1 instead of letting it expire. resetSave zeroes the array.
     */
    public static byte[] actionFlags = new byte[9];
    /**
     * Round clock in tickTime units, counted down only when matchType is 1. A negative value means
     * the round is over.
     */
    public static long roundTimeMs;
    public static int reserved;
    /**
     * 66 ints forming 33 x, y pairs in 1/256 px, indexed by an actor's slotIndex.
     */
    static int[] positionPairs;
    /**
     * One entry per slot: -1 when free, otherwise a value that buildCounts splits at 1 into two
     * columns.
     */
    static byte[] slotUsed = new byte[33];
    /**
     * Rebuilt on every frame by buildCounts, as slotCountA[zone][side] and
     * slotCountB[row][column].
     */
    static byte[][] slotCountA;
    static byte[][] slotCountB;
    /**
     * 51 bytes forming 17 rows of 3. zonePoints reads byte 0 and zoneRow reads byte 1.
     */
    static byte[] zoneTable;
    static int startDelay;
    /**
     * Copies onSideA of the actor that last took possession or inbounded. It decides the mirroring
     * of the event 10 lineup, the camera offsets and the basket event 18 measures from.
     */
    public static boolean facingA;
    /**
     * Frames of shake left. tickShake decrements it.
     */
    public static int shakeTicks;
    /**
     * While set, updateMatch calls scrollCamera on each frame, so the camera eases toward the
     * ball.
     */
    static boolean scrollPending;
    /**
     * Set by scrollCamera unless the holder is in state 25 or 10, or the loose ball has a state in
     * 12320. While set, the camera stays 5 px inside the scroll limits.
     */
    static boolean scrollFlag;
    /**
     * 256 bytes mapping a character code to a font glyph index.
     */
    static byte[] fontMap;
    /**
     * Per-line widths written by drawWrappedText's measuring pass. Its drawing pass uses them to
     * align and break lines, for up to 30 lines.
     */
    public static int[] lineWidths = new int[30];
    public static int maxLineWidth = 0;
    /**
     * 19 platform key codes. The index of a code is its bit number in every key mask.
     */
    public static int[] keyCodes;
    /**
     * Three five-step key sequences for updateCombo. At each press the whole keyMaskDown must
     * equal the next entry.
     */
    static final int[] comboKeysA = {131072, 262144, 32, 64, 262144};
    static final int[] comboKeysB = {262144, 64, 32, 262144, 131072};
    static final int[] comboKeysC = {64, 262144, 32, 131072, 64};
    /**
     * comboStep is the progress through a sequence. comboKind is the sequence chosen by the first
     * step, -1 before it.
     */
    static int comboStep;
    /**
     * Set by event 0. Until then updateCombo resets on every key.
     */
    static boolean comboArmed;
    static int comboKind = -1;
    /**
     * Sound that was playing when the canvas was hidden, restored by showNotify.
     */
    public static int savedSound = -1;
    /**
     * Text table from /t entry 0. Every UI text id indexes it.
     */
    public static String[] strings;
    /**
     * logoImage shows during the title loader. hintImage marks unseen Promotion entries in the
     * main menu.
     */
    public static Image logoImage;
    /**
     * Set by the loaders' final step, so the first menu frame discards keys instead of acting on
     * them.
     */
    public static boolean pendingSplash = false;
    public static Image hintImage;
    /**
     * Sound switch; playSound does nothing while it is false. The confirm dialog item sets it.
     */
    public static boolean musicOn = false;
    static RecordStore recordStore = null;
    static RecordEnumeration recordEnum = null;
    /**
     * 24-byte save record mirrored in the record store. resetSave lists the layout.
     */
    static byte[] saveData = new byte[24];
    /**
     * State of the indexed resource reader: entry offsets, entry count, the next unread entry and
     * the open stream.
     */
    static int[] resourceOffsets;
    static int resourceCount;
    static int resourceCursor;
    static byte[][] resourceCache;
    static InputStream resourceStream;
    /**
     * Menu tables from /array.bin: 19 levels of 18 shorts and 47 items of 6 shorts. Level fields
     * read here are 0 title text, 1 title y, 2 first item, 3 item count, 4 back target (low byte,
     * flag 0x100), 5 row limit, 6 row gap, 7 x shift, 8 y shift, 10 background group, 11 and 12
     * soft keys, 13 and 14 side links, 15 focus frame and 16 text anchor. Item fields are 1 text,
     * 2 flags, 3 arg, 4 selectable when 1, and 5 value text.
     */
    public static short[][] levelInfo;
    public static short[][] levelItems;
    /**
     * Current menu level. startGame sets -1, which stops drawLevel while the match runs.
     */
    public static int levelId;
    /**
     * focusItem and the other item indexes are absolute levelItems rows, not offsets within the
     * level.
     */
    public static int focusItem;
    public static int itemCount;
    public static int selectableCount;
    public static int firstItem;
    public static int lastItem;
    /**
     * First and last selectable items in the drawn window. drawLevel and moveCursor keep them in
     * step with scrollDown.
     */
    public static int firstSelectable;
    public static int lastSelectable;
    /**
     * Rows to draw, worked out by updateLevelInfo and forced to 5 on level 2.
     */
    public static int visibleItems;
    /**
     * needsRedraw repaints the menu. introPending asks for a message redraw on the next level 3
     * frame.
     */
    public static boolean needsRedraw;
    public static boolean introPending;
    /**
     * True lays rows out downward from firstSelectable; false lays them upward from
     * lastSelectable.
     */
    public static boolean scrollDown;
    /**
     * Loading screen text id, 154 or 155 from randomInRange(154, 156).
     */
    public static int loadingTextId = 154;
    /**
     * Text id offset for levels 10 and 11. It wraps within 0..7 on level 10 and 0..20 on level 11.
     */
    public static int menuOffset = 0;
    public static Image menuBackground = null;
    /**
     * Decides where Back leads from level 15: to level 14 while it is false.
     */
    static boolean tutorialDone;
    /**
     * Confirm dialog state. confirmTicks counts the frames of the current page and confirmCount
     * the pages already shown.
     */
    static boolean confirmOpen;
    static int confirmTicks;
    static int confirmCount;
    /**
     * Screen y of the Promotion menu and help entries, recorded by drawLevel for placing the hint
     * image.
     */
    public static int promotionMenuY = 96;
    public static int promotionHelpY = 96;
    /**
     * Text ids for the soft key labels; -1 hides a label. paint clears both on each frame, so
     * every screen must set them again.
     */
    public static int leftSoftKeyText = -1;
    public static int rightSoftKeyText = -1;
    /**
     * Team picker state: a group 0..5 and a member 0..4 for each side.
     */
    public static int leftGroup = 0;
    public static int rightGroup = 0;
    public static int leftMember = 0;
    public static int rightMember = 0;
    /**
     * Open only while loadTables runs.
     */
    public static DataInputStream dataStream;
    /**
     * Nine sounds from /s. currentSound is the index last played, -1 when none.
     */
    public static Sound[] sounds;
    private static int currentSound = -1;

    /**
     * Makes this canvas current and starts the game thread, which begins painting at once.
     */
    public GameController(GloftNBAU midlet) {
        GameController.midlet = midlet;
        GameController.running = true;
        display = Display.getDisplay(GameController.midlet);
        display.setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Returns a value from min to max - 1. The 24-bit mask keeps the random value non-negative
     * before the modulo. randomInRange(154, 156) gives 154 or 155, and min >= max gives min.
     */
    private static int randomInRange(int min, int max) {
        if (min >= max) {
            return min;
        }
        return min + (GameController.random.nextInt() & 0xFFFFFF) % (max - min);
    }

    /**
     * Frame loop: time bookkeeping, one synchronous paint, a sleep to fill 80 ms (about 12 frames
     * a second), then the exit check. After the loop ends it opens Promotion.url if one is set,
     * then destroys the MIDlet.
     */
    public final void run() {
        while (GameController.running) {
            long now = System.currentTimeMillis();
            // tickTime still holds the previous now / 2, so doubling it recovers the previous time
            // to within 1 ms.
            GameController.elapsedMs = now - GameController.tickTime * 200L / 100L;
            GameController.tickTime = now * 100L / 200L;
            if (!GameController.paused) {
                try {
                    // serviceRepaints waits until paint has run, so the time measured below covers
                    // the whole frame.
                    this.repaint();
                    this.serviceRepaints();
                    final long spent = System.currentTimeMillis() - now;
                    if (spent < 80L) {
                        Thread.sleep(80L - spent);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                Thread.yield();
            }
            ++GameController.frameCounter;
            // A pending Promotion link stops the loop and clears the display before the request is
            // made below.
            if (Promotion.url != null) {
                Thread.yield();
                GameController.running = false;
                Display.getDisplay(GameController.midlet).setCurrent(null);
            }
        }
        if (Promotion.url != null) {
            try {
                GameController.midlet.platformRequest(Promotion.url);
            } catch (Exception ex2) {
            }
        } else {
            Display.getDisplay(GameController.midlet).setCurrent(null);
        }
        GameController.midlet.destroyApp(true);

        GameController.midlet.notifyDestroyed();
        GameController.midlet = null;
    }

    /**
     * Called once per frame through serviceRepaints.
     */
    public final void paint(Graphics graphics) {
        GameController.leftSoftKeyText = -1;
        GameController.rightSoftKeyText = -1;
        GameController.graphics = graphics;
        // A gap over 3 s is handled like the canvas being hidden and shown again: sounds stop and
        // resume, keys are cleared, menus redraw and a running match is sent to level 3.
        if (elapsedMs > 3000L) {
            hideNotify();
            showNotify();
        }
        // Screen logic reads the keys latched at the end of the previous paint, and updateKeyState
        // then latches what arrived during this frame, so input lags one frame. leftSoftKeyText and
        // rightSoftKeyText were cleared above, so each screen must set them every frame for
        // drawSoftKeys.
        updateScreen();
        updateKeyState();
        drawSoftKeys();
    }

    public static void collectGarbage() {
        System.gc();
    }

    /*
        Screen drawing/updating
    */

    private static synchronized void updateScreen() {
        // The method is synchronized on the class, so two updateScreen calls cannot overlap.
        switch (GameController.screenState) {
            case 0: {
                drawTitle();
                break;
            }
            case GAMESTATE_MENU: {
                // titleMusicPending limits the title music to one start per entry; drawLoading and
                // showNotify set it back to true.
                if ((GameController.levelId == 2
                        || GameController.levelId == 1)
                        && GameController.titleMusicPending) {
                    GameController.titleMusicPending = false;
                    playSound(0, false);
                }
                // The first menu frame after a loader only drops keys pressed during loading.
                if (pendingSplash) {
                    pendingSplash = false;
                    clearKeys();
                } else {
                    updateNavigation();
                }
                // The quit item can clear running during updateNavigation; the menu is then not
                // drawn.
                if (running) {
                    drawLevel();
                    break;
                }
                break;
            }
            case GAMESTATE_LOADING: {
                GameController.drawLoading(nextStateArg);
                break;
            }
            case GAMESTATE_MATCH: {
                GameController.updateMatch();
                break;
            }
            case 5:
            case 39: {
                GameController.drawScoreScreen();
                break;
            }
            case 9: {
                drawSplash();
                break;
            }
            // Opens the Promotion menu, clears its unseen flag in the save once, and falls into
            // state 70 in the same frame.
            case 71: {
                Promotion.openMenu("", 0);
                if (saveData[22] == 1) {
                    saveData[22] = 0;
                    saveRecord(true);
                }
                screenState = 70;
            }
            // falls through to the menu handling
            case 70: {
                // Only the first matching key mask becomes an event in a frame. clearKeys then
                // drops every latched key, so each press is used once.
                int event = 0;
                if (keysPressed != 0) {
                    if (isKeyPressed(4112)) {
                        event = 23;
                    } else if (isKeyPressed(8256)) {
                        event = 24;
                    } else if (isKeyPressed(49184)) {
                        event = 25;
                    } else if (isKeyPressed(65536)) {
                        event = 26;
                    } else if (isKeyPressed(1028)) {
                        event = 21;
                    } else if (isKeyPressed(2304)) {
                        event = 32;
                    }
                    clearKeys();
                }
                Promotion.drawMenu(graphics);
                // updateMenu returns true when the Promotion menu is left, and level 2 is shown
                // again.
                if (Promotion.updateMenu(event)) {
                    GameController.gotoLevel(2, 0);
                    break;
                }
                break;
            }
            case 72: {
                // Help takes only two of the menu's key events.
                int event = 0;
                if (keysPressed != 0) {
                    if (isKeyPressed(49184)) {
                        event = 25;
                    } else if (isKeyPressed(65536)) {
                        event = 26;
                    }
                    clearKeys();
                }
                Promotion.drawHelp(graphics);
                if (Promotion.updateHelp(event)) {
                    GameController.gotoLevel(2, 0);
                    break;
                }
                break;
            }
            // Opens the help, clears its unseen flag in the save, and shows it from the next frame
            // on.
            case 73: {
                Promotion.openHelp("", 0);
                if (saveData[23] == 1) {
                    saveData[23] = 0;
                    saveRecord(true);
                }
                screenState = 72;
                break;
            }
            default:
                break;
        }
    }

    /*
     Main Game state controller
     */
    private static void startGame() {
        // Resumes a match from level 3 without reloading: the match objects are untouched, and
        // only the screen state, keys and redraw flags change.
        clearKeys();
        GameController.screenState = GAMESTATE_MATCH;
        // Restarting lastTime keeps the time spent in the menu out of the next clock step.
        GameController.lastTime = GameController.tickTime;
        // levelId -1 keeps drawLevel from drawing until gotoLevel picks a level. The redraw flags
        // force a full HUD and message bar on the first match frame.
        levelId = -1;
        redrawMessage = true;
        redrawHud = true;
        showHint = true;
    }

    private static void updateMatch() {
        // Order per match frame: camera, zone counts, tutorial script, actor steps, clocks, events
        // around the ball update, drawing, and finally the pause key and the tutorial exit.
        if (scrollPending) scrollCamera(false);
        Cursor.inMatch = true;
        // Cleared on each frame. An actor step below that sets a kind keeps updateTimer from
        // running this frame.
        GameController.violationKind = -1;
        // Zone tallies must exist before the actors step.
        buildCounts();
        if (GameController.gameMode == 4) {
            // Soft key text ids for the match; only the tutorial gets a right label.
            leftSoftKeyText = 85;
            rightSoftKeyText = 58;
            updateTutorial();
        } else {
            leftSoftKeyText = 85;
        }
        for (int i = 0; i < 6; ++i) {
            // in the tutorial only some players move
            if ((gameMode != 4 || gameMode == 4 && (i == 0 || i == 1 || i == 3 || i == 4) || gameMode == 4 && tutorialStep == 10)
                    && (gameMode != 4 || tutorialStep != 10 || i != 3 && i != 4)) {
                // Outside the tutorial all six actors step. In the tutorial actors 0, 1, 3 and 4
                // step, except at tutorialStep 10, where 0, 1, 2 and 5 step.
                sideActors[i].step();
            }
        }
        if (roundTimeMs >= 0L && violationKind == -1) {
            violationKind = updateTimer();
            if (violationKind >= 0 && activeActor >= 0) {
                // On shot clock expiry the ball holder, stored in activeActor, plays animation 30
                // once.
                sideActors[activeActor].setAnim(30, 1);
            }
            // In timed matches (matchType 1) the match ends once the round clock is negative, the
            // ball is idle and no replay runs.
            if (matchType == 1 && roundTimeMs < 0L && !ball.isBusy() && !ball.isFinished() && replayPhase == 0) {
                handleEvent(0, 27);
            }
        }
        // Each runEvents pass counts pending delays down, so with two passes per frame a delay of
        // n fires after about n / 2 frames, and an event queued by ball.update with delay 1 fires
        // in the same frame.
        runEvents();
        ball.update();
        runEvents();
        drawGame(true);
        // The key in mask 32768 opens level 3 over the running match. introStep 1 keeps that level
        // from resuming the match on its first frame.
        if (isKeyPressed(32768)) {
            GameController.gotoLevel(3, 0);
            introStep = 1;
        }
        // screenState 6 comes from the tutorial's exit key, read after the frame has been drawn.
        if (screenState == 6) {
            releaseGameData();
            if (savedMode == -1) {
                screenState = GAMESTATE_LOADING;
                nextStateArg = 1;
                needsRedraw = false;
                return;
            }
            // Restores what was saved when the tutorial was opened from level 8. nextStateArg
            // keeps the value it had then, so the loader builds a new match for the restored mode.
            gameMode = savedMode;
            selectedLeft = savedLeft;
            selectedRight = savedRight;
            saveRecord(true);
            screenState = GAMESTATE_LOADING;
        }
    }

    private static void drawScoreScreen() {
        // The end-of-match sound is played once and pendingAction cleared. drawMessage leaves it
        // set for series matches so that it plays here.
        if (pendingAction >= 0) {
            if (pendingAction == 7) {
                playSound(1, false);
            } else if (pendingAction == 8) {
                playSound(2, false);
            }
            pendingAction = -1;
        }
        int y;
        setColor(16737826);
        graphics.fillRect(0, 0, 128, 128);
        y = 18;
        drawText(teamLabels[selectedLeft * 2 + 1], 10, 5, 4096);
        drawText(teamLabels[selectedRight * 2 + 1], 118, 5, 4128);
        // Stats 4, 6, 10 and 11 are not listed, so eight rows are drawn 13 px apart from y 18.
        // Labels come from strings 136 + i, side A's value is on the left and side B's on the
        // right.
        for (int i = 0; i <= 11; i++) {
            if (i == 4 || i == 6 || i == 10 || i == 11) {
                continue;
            }
            drawText(GameController.strings[136 + i], 64, y, 4112);
            drawText("" + scores[i], 10, y, 4096);
            drawText("" + scores[19 + i], 118, y, 4128);
            y += 13;
        }
        GameController.leftSoftKeyText = 54;
        // On confirm, mode 3 continues the series after a win, with nextStateArg 2 while a team is
        // stored in saveData[9], else 1, and after a loss unloads to level 16 (nextStateArg 3).
        // Other modes unload back to the menu. scores is dropped, so nothing may read it before
        // the next initState.
        if (isKeyPressed(49184)) {
            if (GameController.gameMode == 3) {
                if (scores[0] > scores[19]) {
                    nextStateArg = saveData[9] != -1 ? 2 : 1;
                } else {
                    nextStateArg = 3;
                }
            } else {
                nextStateArg = 1;
            }
            screenState = GAMESTATE_LOADING;
            scores = null;
            playSound(3, false);
        }
    }

    static void addScore(int actor, int type, int value) {
        // Types 0, 7 and 8 raise the scoring side's countsB gauge by one, up to 8. A type 0 score
        // on a full gauge empties it instead.
        if (type == 0 || type == 8 || type == 7) {
            int sideIdx = GameController.sideActors[actor].isSideA ? 0 : 1;
            if (countsB[sideIdx] < 8) {
                countsB[sideIdx]++;
            } else if (type == 0) {
                countsB[sideIdx] = 0;
            }
        }
        // actor -1 skips the stat. Otherwise the index is type, plus 19 for side B: actor 4 with
        // type 0 and value 2 adds 2 to scores[19].
        if (actor != -1) {
            scores[type + (GameController.sideActors[actor].isSideA ? 0 : 19)] += value;
        }
        if (type == 0) {
            redrawHud = true;
            // A points match ends when either side reaches scoreLimits[matchLength], e.g. 15 for
            // matchLength 1.
            if (matchType == 0 && (scores[0] >= scoreLimits[matchLength] || scores[19] >= scoreLimits[matchLength])) {
                handleEvent(0, 27);
            }
        }
    }

    private static void applyScorePercent() {
        // Turns four stat pairs, two per side, into whole percentages of their base stat.
        updatePercent(1, 2);
        updatePercent(12, 13);
        updatePercent(20, 21);
        updatePercent(31, 32);
    }

    private static void updatePercent(final int baseIndex, final int valueIndex) {
        // Skipped when the base is 0. With base 8 and value 6 the value becomes 75 (600 / 8).
        if (scores[baseIndex] != 0) {
            scores[valueIndex] = (short) (scores[valueIndex] * 100 / scores[baseIndex]);
        }
    }

    /**
     * Loads or unloads one step per frame so the progress bar advances. subState runs 0..18 and
     * the bar is 128*subState/18 px wide, centred; subState 9 gives 64 px starting at x 32.
     * nextState 0 builds a match, 1 unloads to the menu, 2 unloads and opens level 15, and 3
     * unloads and opens level 16.
     */
    private static void drawLoading(int nextState) {
        // Leaving a menu for the loader lets the menu music start again when a menu returns.
        titleMusicPending = true;
        fillRectBordered(16737826, -1, 0, 0, 128, 128);
        drawText(strings[159], 64, 103, 16);
        fillRectBordered(16777215, -1, 0, 114, 128, 1);
        fillRectBordered(16777215, -1, 0, 119, 128, 1);
        fillRectBordered(0, -1, 0, 115, 128, 4);
        fillRectBordered(751292, -1, (128 - 128 * subState / 18) / 2, 115, 128 * subState / 18, 4);
        if (nextState == 0) {
            drawText(GameController.strings[loadingTextId], 64, 34, 16);

            // Kit index per side is 1 + team * 2, plus 1 for the left team when sides are not
            // swapped and for the right team when they are. Left team 3 with swapSides true gives
            // kit 7.
            final int leftKit = 1 + (swapSides ? (selectedLeft * 2) : (selectedLeft * 2 + 1));
            final int rightKit = 1 + (swapSides ? (selectedRight * 2 + 1) : (selectedRight * 2));
            switch (subState) {
                // Step 0 drops the menu background to free memory for the match data.
                case 0: {
                    GameController.menuBackground = null;
                    collectGarbage();
                    break;
                }
                case 1: {
                    // A series match saves its progress before loading.
                    if (GameController.gameMode == 3) {
                        saveRecord(true);
                    }
                    stopAllSounds();
                    break;
                }
                // Builds the player sheet from /p entry 0. Entry 1's image data is read only on
                // the first load and kept in cachedResource.
                case 2: {
                    loadResourceIndex("/p");
                    preferPrebuilt = true;
                    sprites[0] = new SpriteSheet(readPacked(readResource(0)));
                    if (cachedResource == null) {
                        cachedResource = readResource(1);
                    }
                    closeResource();
                    break;
                }
                case 3: {
                    // Steps 3 and 4 build the images for the two chosen kits from cachedResource,
                    // one kit per step, so each frame stays short.
                    sprites[0].loadImagesRange(cachedResource, 61, leftKit, -1);
                    break;
                }
                case 4: {
                    sprites[0].loadImagesRange(cachedResource, 61, -1, rightKit);
                    break;
                }
                // Steps 5 to 13 and 15 only advance the bar.
                case 14: {
                    preferPrebuilt = false;
                    break;
                }
                // Per-match state first, then the actors and ball that initRound and resetActors
                // expect on the next step.
                case 16: {
                    initState();
                    createActors();
                    createBall();
                    break;
                }
                case 17: {
                    initRound();
                    resetActors();
                    break;
                }
                case 18: {
                    // Returns before the increment, so subState starts at 0 for the next loader.
                    GameController.screenState = GAMESTATE_MATCH;
                    subState = 0;
                    collectGarbage();
                    return;
                }
                default:
                    break;
            }
        } else {
            // Unloading: step 8 stops sounds and drops the match objects, step 10 reloads the menu
            // art if a match load dropped it, and step 18 opens the target level. Every other step
            // only advances the bar.
            switch (subState) {
                case 8: {
                    stopAllSounds();
                    releaseGameData();
                    break;
                }
                case 10: {
                    if (GameController.menuBackground == null) {
                        loadResourceIndex("/m");
                        sprites[7] = new SpriteSheet(readPacked(readResource(1)));
                        sprites[7].cacheFrames(0, 0, -1, -1, true);
                        final byte[] backgroundData = readResource(2);
                        try {
                            GameController.menuBackground = Image.createImage(backgroundData, 0, backgroundData.length);
                        } catch (Exception ex) {
                        }
                        closeResource();
                        break;
                    }
                    break;
                }
                case 18: {
                    if (nextState == 1) {
                        GameController.gotoLevel(2, 0);
                    } else if (nextState == 2) {
                        GameController.gotoLevel(15, 0);
                        // Marks the tutorial as done, so Back from level 15 follows its back
                        // target instead of going to level 14.
                        tutorialDone = true;
                    } else if (nextState == 3) {
                        GameController.gotoLevel(16, 0);
                    }
                    subState = 0;
                    collectGarbage();
                    return;
                }
                default:
                    break;
            }
        }
        ++subState;
    }

    static byte[] readTeamRecord(final int team) {
        // Copy of bytes team * 8 to team * 8 + 7 of packedData.
        final byte[] tmp = new byte[8];
        System.arraycopy(packedData, team * 8, tmp, 0, 8);
        return tmp;
    }

    /**
     * Per-match state, run before createActors and createBall. specialsLeft gives each side 3 uses,
     * spent by setPhase kinds 3/4 for side 0 and kind 6 for side 1.
     */
    private static void initState() {
        // Camera x 74 is the same value resetActors uses for the opening layout.
        cameraX = 74;
        scrollPending = false;
        scrollFlag = true;
        sprites[0].trackedPart = 70;
        sprites[3].trackedPart = 2;
        startDelay = 34;
        // -1 so that the first initRound call raises it to 0.
        roundIndex = -1;
        replayPhase = 0;
        pressKind = 0;
        // Fresh stats, 19 per side.
        scores = new short[38];
        // -1 marks that no lineup has run yet; the first event 10 then moves it to phase 2.
        Cursor.matchPhase = -1;
        Cursor.ruleFlags = -1;
        Cursor.holdFlag = false;
        stepHintShown = false;
        // Both sides get three specials per match.
        specialsLeft = new int[2];
        GameController.specialsLeft[1] = 3;
        specialsLeft[0] = 3;
        countsB = new int[2];
        redrawHud = true;
    }

    /**
     * Per-round reset. Rounds 0..3 take timeLimits[matchLength]; any later round is pinned at 4 with
     * 120000.
     */
    private static void initRound() {
        // Camera y 16 for the start of every round.
        cameraY = 16;
        shakeTicks = 0;
        pendingAnim = 0;
        msgKind = -1;
        pendingAction = -1;
        replayPhase = 0;
        facingA = true;
        // A new queue each round drops any events still pending from the last one.
        eventQueue = new int[60];
        Cursor.eventIndex = 0;
        Cursor.lastTarget = -1;
        Cursor.passState = -1;
        flashTicks = 0;
        Cursor.scoreSide = 0;
        Cursor.pairCount = 0;
        // Frees all 33 slots.
        for (int k = 0; k < 33; ++k) {
            slotUsed[k] = -1;
        }
        // The shot clock goes back to 24000 and stays stopped until an event starts it.
        timeLeftMs = 24000;
        scoreReady = false;
        lastTime = tickTime;
        timerRunning = false;
        if (++GameController.roundIndex < 4) {
            roundTimeMs = timeLimits[matchLength];
        } else {
            GameController.roundIndex = 4;
            roundTimeMs = 120000L;
        }
        redrawMessage = true;
        // teams change sides for the second half
        boolean firstSide = GameController.swapSides != (GameController.roundIndex == 2 || GameController.roundIndex == 3);
        // With swapSides true, round 2 gives firstSide false, so actors 0..2 leave side A and 3..5
        // take it.
        for (int k = 0; k < 6; ++k) {
            if (GameController.roundIndex < 4) {
                sideActors[k].onSideA = k < 3 ? firstSide : !firstSide;
            } else {
                GameController.sideActors[k].onSideA = (k < 3 ? swapSides : (!swapSides));
            }
            // facing is 0 on side A and 1 on side B, and is applied through setFacing.
            sideActors[k].facing = (GameController.sideActors[k].onSideA ? 0 : 1);
            sideActors[k].setFacing(0, GameController.sideActors[k].facing);
            sideActors[k].speed = 100;
            sideActors[k].timeoutMs = 3000L;
        }
    }

    private static void createActors() {
        // Builds the six players with kits as in drawLoading: side A with role mask 4 and side B
        // with 262144.
        GameController.sideActors = new Cursor[6];
        int leftKit = 1 + (GameController.swapSides ? (selectedLeft * 2) : (selectedLeft * 2 + 1));
        int rightKit = 1 + (swapSides ? (selectedRight * 2 + 1) : (selectedRight * 2));
        for (int i = 0; i < 6; ++i) {
            GameController.sideActors[i] = new Cursor(0, 0);
            if (i < 3) {
                GameController.sideActors[i].kitIndex = leftKit;
                GameController.sideActors[i].teamMask = 4;
                GameController.sideActors[i].isSideA = true;
            } else {
                GameController.sideActors[i].kitIndex = rightKit;
                GameController.sideActors[i].teamMask = 262144;
                GameController.sideActors[i].isSideA = false;
            }
            GameController.sideActors[i].actorId = i;
            GameController.sideActors[i].scale = 256;
            // Collision box in 1/256 px: 7 px either side in x and 3 px in y.
            GameController.sideActors[i].bounds = new int[]{-1792, -768, 1792, 768};
            sideActors[i].speed = 100;
            // Actors 0..2 get the left team and 3..5 the right one.
            GameController.sideActors[i].setTeam(i / 3 == 0 ? GameController.selectedLeft : GameController.selectedRight);
            GameController.sideActors[i].kind = 3;
            GameController.sideActors[i].offsets = new int[]{-25, 25};
        }
    }

    /**
     * The ball and the two baskets take draw slots 8, 6 and 7. The baskets stand at 6144
     * and 64512, both 29184 from x 35328, the point zoneOf mirrors around.
     */
    static void createBall() {
        GameController.ball = new Cursor(2, 0);
        // Centre of the court in x, the mirror point used by zoneOf and by the half tests
        // throughout.
        ball.posX = 35328;
        ball.posY = 23680;
        ball.state = 0;
        ball.sideIdx = 0;
        GameController.ball.ballOwner = -1;
        GameController.ball.lastOwner = -1;
        ball.actorId = 8;
        // Box of 2 px either side.
        ball.bounds = new int[]{-512, -512, 512, 512};
        GameController.baskets = new Cursor[2];
        GameController.baskets[0] = new Cursor(3, 0);
        GameController.baskets[0].posX = 6144;
        GameController.baskets[0].posY = 23808;
        // Rim height 11264, which is 44 px.
        GameController.baskets[0].posZ = 11264;
        GameController.baskets[0].facing = 1;
        GameController.baskets[0].actorId = 6;
        GameController.baskets[0].offsets = new int[]{-23, 23};
        GameController.baskets[1] = new Cursor(3, 0);
        GameController.baskets[1].posX = 64512;
        GameController.baskets[1].posY = 23808;
        GameController.baskets[1].posZ = 11264;
        GameController.baskets[1].facing = 0;
        GameController.baskets[1].actorId = 7;
        GameController.baskets[1].offsets = new int[]{-23, 23};
    }

    private static void releaseGameData() {
        // Drops the match objects and player images; cachedResource and the other sprite sheets
        // stay loaded.
        GameController.sprites[0].images = null;
        GameController.sideActors = null;
        GameController.ball = null;
        GameController.baskets = null;
        GameController.slotCountA = null;
        GameController.slotCountB = null;
        GameController.eventQueue = null;
    }

    private static void resetActors() {
        // tutorialStep 0 lets updateTutorial start step 1 on the next frame.
        tutorialStep = 0;
        // Tutorial: everyone is moved off the court to -500 px, then only actors 0, 1, 3 and 4 are
        // placed. Actor 0 takes role 2 and the ball starts in state 16384.
        if (gameMode == 4) {
            for (int i = 0; i < 6; ++i) {
                GameController.sideActors[i].setAnim(-1);
                GameController.sideActors[i].posX = -128000;
                GameController.sideActors[i].posY = -128000;
            }
            GameController.sideActors[0].teamMask = 2;
            GameController.sideActors[0].setAnim(28);
            GameController.sideActors[3].setAnim(28);
            GameController.ball.posX = 35328;
            GameController.ball.state = 16384;
            GameController.sideActors[0].posX = GameController.startPositions[0];
            GameController.sideActors[0].posY = GameController.startPositions[1];
            GameController.sideActors[3].posX = GameController.startPositions[6];
            GameController.sideActors[3].posY = GameController.startPositions[7];
            GameController.sideActors[1].posX = GameController.startPositions[2];
            GameController.sideActors[1].posY = GameController.startPositions[3];
            GameController.sideActors[4].posX = GameController.startPositions[8];
            GameController.sideActors[4].posY = GameController.startPositions[9];
            return;
        }
        cameraX = 74;
        for (int j = 0; j < 6; ++j) {
            GameController.sideActors[j].setFacing(0, GameController.sideActors[j].facing);
            GameController.sideActors[j].setAnim(36);
            // Position and target both come from startPositions, so no one walks at the start.
            GameController.sideActors[j].posX = (sideActors[j].targetX = GameController.startPositions[j << 1]);
            GameController.sideActors[j].posY = (sideActors[j].targetY = GameController.startPositions[(j << 1) + 1]);
            GameController.sideActors[j].pose = 101;
        }
        // Ball parked at -100 px, off the court.
        ball.posX = -25600;
    }

    /**
     * Draws one match frame in layers: background, basket overlay during a replay, the ball when
     * loose, actors by depth, the ball when held, markers, the press meter, HUD and message bar,
     * then the tutorial boxes.
     */
    private static void drawGame(boolean doDefaultTick) {
        tickShake();
        // Playfield clip, y 13 to 114, between the HUD and the message bar.
        graphics.setClip(0, 13, 128, 102);
        if (replayPhase > 0) {
            drawWobble();
        } else {
            drawMap(GameController.cameraX + shakeX + 6, GameController.cameraY + shakeY + 10);
            if (gameMode == 4) {
                graphics.setClip(0, 0, 128, 128);
                // The tutorial blanks the HUD and message strips instead of drawing them.
                fillRectBordered(0, -1, 0, 0, 128, 13);
                fillRectBordered(0, -1, 0, 115, 128, 13);
            }
            graphics.setClip(0, 13, 128, 102);
        }
        if (replayPhase > 0) {
            // During a replay the overlay is drawn at the left basket if its screen x is above 0,
            // else at the right one if below 128.
            if (Cursor.screenX(6144) > 0) {
                sprites[3].drawGroup(graphics, 37, Cursor.screenX(6144), Cursor.screenY(12544), 1, 0, 0, 0);
            } else if (Cursor.screenX(64512) < 128) {
                sprites[3].drawGroup(graphics, 37, Cursor.screenX(64512), Cursor.screenY(12544), 0, 0, 0, 0);
            }
        }
        sortDrawOrder();
        ball.syncPosition();
        // A loose ball on or above the ground is drawn before the actors, so players nearer the
        // viewer cover it, and 4 px lower unless it is in state 16384. A held ball is drawn after
        // them.
        if (GameController.ball.posZ >= 0 && !GameController.ball.hasBall()) {
            GameController.sprites[GameController.ball.spriteId].drawGroup(GameController.graphics, 18, Cursor.screenX(GameController.ball.posX), GameController.ball.hasState(16384) ? Cursor.screenY(GameController.ball.posY) : (Cursor.screenY(GameController.ball.posY) + 4), 0, 0, 0, 0);
        }
        for (int k = 0; k < GameController.drawOrder.length; ++k) {
            (GameController.drawOrder[k] < 6 ? GameController.sideActors[GameController.drawOrder[k]] : ((GameController.drawOrder[k] < 8) ? GameController.baskets[GameController.drawOrder[k] - 6] : GameController.ball)).draw(GameController.graphics, doDefaultTick);
        }
        ball.syncPosition();
        if (GameController.ball.hasBall()) {
            GameController.sprites[GameController.ball.spriteId].drawGroup(GameController.graphics, 18, Cursor.screenX(GameController.ball.posX), Cursor.screenY(GameController.ball.posY) + 4, 0, 0, 0, 0);
        }
        // x and y are the controlled actor's screen pixels.
        if (GameController.controlledActor != -1) {
            int x = Cursor.screenX(sideActors[controlledActor].posX);
            int y = Cursor.screenY(sideActors[controlledActor].posY);
            boolean dir;
            // dir is true for an onSideA actor right of centre, or for any other actor left of
            // centre.
            if (GameController.sideActors[controlledActor].onSideA) {
                dir = (sideActors[controlledActor].posX > 35328);
            } else {
                dir = (sideActors[controlledActor].posX < 35328);
            }
            // Marker for controlledActor: an edge arrow when off screen, else a timing indicator, else a
            // touch or hit mark. The touch and hit flags are cleared after one draw.
            if (!sideActors[controlledActor].isDown()) {
                // arrow at the screen edge for an off-screen player
                if (x > 128) {
                    graphics.setClip(0, 13, 128, 102);
                    drawFrame(4, 1, frameCounter, 128, y - 10, 0, 1);
                } else if (x < 0) {
                    graphics.setClip(0, 13, 128, 102);
                    drawFrame(4, 1, frameCounter, 0, y - 10, 0, 0);
                }
            } else if ((Cursor.passState >= 0 && Cursor.passState <= 1 || flashTicks > 0) && dir) {
                // Drawn only on even flashTicks, so it blinks while counting down.
                if (flashTicks % 2 == 0) {
                    drawFrame(2, 3, Cursor.timingFrame, x, y - 37, 0, 0);
                }
                if (flashTicks > 0) {
                    flashTicks--;
                }
            } else if (!Cursor.stealMade && !Cursor.blockMade) {
                if (Cursor.touched) {
                    drawFrame(4, 7, frameCounter, x, y - 37, 0, 0);
                    Cursor.touched = false;
                }
            } else {
                drawFrame(4, (Cursor.blockMade ? 3 : 7), frameCounter, x, y - 37, 0, 0);
                Cursor.stealMade = false;
                Cursor.blockMade = false;
            }
        }
        // The partner only gets the edge arrows, frame group 2 instead of 1.
        if (GameController.partnerActor != -1 && !sideActors[partnerActor].isDown()) {
            int x = Cursor.screenX(sideActors[partnerActor].posX);
            int y = Cursor.screenY(sideActors[partnerActor].posY);
            if (x > 128) {
                graphics.setClip(0, 13, 128, 102);
                drawFrame(4, 2, frameCounter, 128, y - 10, 0, 1);
            } else if (x < 0) {
                graphics.setClip(0, 13, 128, 102);
                drawFrame(4, 2, frameCounter, 0, y - 10, 0, 0);
            }
        }
        // Full-screen clip again for the overlays.
        graphics.setClip(0, 0, 128, 128);
        handlePress();
        if (GameController.gameMode != 4) {
            drawTitleBar();
            drawMessage();
        }
        if (pendingAnim != 0) {
            // pendingAnim 3, set by drawMessage: if the active actor holds a low-half role,
            // facingA flips to the other side and animation 12 starts; animation 10 is set in
            // every case.
            if (pendingAnim == 3) {
                if ((GameController.sideActors[GameController.activeActor].teamMask & 0xFFFF) != 0x0) {
                    GameController.facingA = !GameController.sideActors[GameController.activeActor].onSideA;
                    GameController.sideActors[GameController.activeActor].setAnim(12, 1);
                }
                GameController.sideActors[GameController.activeActor].setAnim(10, 1);
            } else if (pendingAnim == 2) {
                GameController.ball.setAnim(6, 1);
            }
            pendingAnim = 0;
        }
        if (GameController.gameMode == 4) {
            if (stepHintShown && tutorialStep != 12) {
                // Step 3 shows strings[124], step 7 strings[128], or [129] once pressTime reaches
                // 6, and step 8 strings[130].
                int hintText = (tutorialStep >= 8) ? (122 + tutorialStep) : (122 + tutorialStep - 1);
                if (tutorialStep == 7 && (GameController.pressTime >= 6)) {
                    hintText += 1;
                }
                // A new hint text restarts the timer and shows the box again.
                if (GameController.shownHintText != hintText) {
                    showHint = true;
                    hintTicks = 0;
                } else {
                    hintTicks = hintTicks + 1;
                }
                if (showHint) {
                    graphics.setClip(0, 0, 128, 33);
                    fillRectBordered(0, -1, 0, 0, 128, 33);
                    drawTextAt(strings[hintText], 64, 3, 16, 124);
                }
                // Holding any of these keys lets the box close once the hint has shown for
                // maxHintTicks frames.
                if (isKeyHeld(16416) || isKeyHeld(16350) || isKeyHeld(1)) {
                    showHint = (hintTicks < maxHintTicks);
                }
                shownHintText = hintText;
            } else if (showHint && !promptDone) {
                graphics.setClip(0, 0, 128, 33);
                fillRectBordered(0, -1, 0, 0, 128, 33);
            }
            // Step 12 draws the closing panel at the bottom and sets the right soft key.
            if (tutorialStep == 12) {
                rightSoftKeyText = 54;
                graphics.setClip(0, 80, 128, 48);
                fillRectBordered(0, -1, 0, 80, 128, 48);
                drawTextAt(strings[135], 64, 83, 16, 124);
            }
        }
    }

    static void setPendingAction(int action) {
        // Once 7 or 8 is set, the match-end text cannot be replaced by an ordinary action.
        if (GameController.pendingAction == 7 || GameController.pendingAction == 8)
            return;
        GameController.pendingAction = action;
    }

    /**
     * Background and names are redrawn only when redrawHud is set. The countsB and specialsLeft frames
     * and the clocks are drawn every frame.
     */
    private static void drawTitleBar() {
        if (redrawHud) {
            // Frame 79 is the HUD body. The gauges are frames 81..88 for side A and 92..99 for
            // side B, picked by countsB 1..8.
            sprites[4].drawGroup(graphics, 79, 0, 0, 0, 0, 0, 0);
            if (countsB[0] > 0) {
                sprites[4].drawGroup(graphics, 81 + countsB[0] - 1, 0, 0, 0, 0, 0, 0);
                leftScoreShown = countsB[0];
            }
            if (countsB[1] > 0) {
                sprites[4].drawGroup(graphics, 92 + countsB[1] - 1, 0, 0, 0, 0, 0, 0);
                rightScoreShown = countsB[1];
            }
            int leftScoreIndex = 0;
            int rightScoreIndex = 19;
            int leftTeam = selectedLeft;
            int rightTeam = selectedRight;
            // After the sides change, actor 0 plays on the other half, so the names and points
            // swap columns to match.
            if (!sideActors[0].onSideA) {
                leftScoreIndex = 19;
                rightScoreIndex = 0;
                leftTeam = selectedRight;
                rightTeam = selectedLeft;
            }
            drawText(teamLabels[(leftTeam << 1) + 1] + " " + GameController.scores[leftScoreIndex], 3, 1, 4096);
            drawText("" + GameController.scores[rightScoreIndex] + " " + teamLabels[(rightTeam << 1) + 1], 125, 1, 4128);
            redrawHud = false;
        }
        // Gauges are redrawn only when countsB has changed since they were last drawn.
        if (leftScoreShown != countsB[0]) {
            sprites[4].drawGroup(graphics, 81 + countsB[0] - 1, 0, 0, 0, 0, 0, 0);
            leftScoreShown = countsB[0];
        }
        if (rightScoreShown != countsB[1]) {
            sprites[4].drawGroup(graphics, 92 + countsB[1] - 1, 0, 0, 0, 0, 0, 0);
            rightScoreShown = countsB[1];
        }
        // Frame 80 and the special counters, frames 89..91 and 100..102 for 1 to 3 uses left, are
        // drawn on every frame.
        sprites[4].drawGroup(graphics, 80, 0, 0, 0, 0, 0, 0);
        if (specialsLeft[0] > 0) {
            sprites[4].drawGroup(graphics, 89 + specialsLeft[0] - 1, 0, 0, 0, 0, 0, 0);
        }
        if (specialsLeft[1] > 0) {
            sprites[4].drawGroup(graphics, 100 + specialsLeft[1] - 1, 0, 0, 0, 0, 0, 0);
        }
        graphics.setColor(43734);
        // A points match shows only the shot clock, at x 64. A timed match shows the shot clock at
        // x 76 and the round clock at x 40.
        if (matchType == 0) {
            graphics.fillRect(64 - 5, 1, 12, 8);
            // timeLeftMs 23999 shows as 23.
            drawText("" + timeLeftMs / 1000, 64, 1, 4112);
        } else {
            graphics.fillRect(76 - 5, 1, 12, 8);
            drawText("" + timeLeftMs / 1000, 76, 1, 4112);
            graphics.fillRect(39, 1, 20, 8);
            final int minutes = minutesOrSeconds(0);
            final int seconds = minutesOrSeconds(1);
            // Zero-padded mm:ss; roundTimeMs 65000 shows as 01:05.
            drawText(((minutes < 10) ? new StringBuffer().append("0").append(minutes) : new StringBuffer().append(minutes).append("")).toString() + ":" + ((seconds < 10) ? new StringBuffer().append("0").append(seconds) : new StringBuffer().append(seconds).append("")).toString(), 40, 1, 4096);
        }
    }

    /**
     * Blinking bottom-bar message. messageFrame advances every second call and the text shows on odd
     * frames. A message ends at messageFrame 5, or at 9 for the match-end actions 7 and 8.
     */
    private static void drawMessage() {
        if (msgKind >= 0 || pendingAction >= 0) {
            // Ticks only while something is showing.
            ++msgTicks;
            if (msgTicks % 2 == 0) {
                redrawMessage = true;
                ++messageFrame;
            }
        }
        if (redrawMessage) {

            redrawMessage = false;
            setColor(0);
            graphics.setClip(0, 115, 128, 13);
            graphics.fillRect(0, 115, 128, 13);
            if (msgKind >= 0) {
                // An active msgKind discards any pending action text.
                GameController.pendingAction = -1;
                if (GameController.messageFrame % 2 == 1) {
                    // Text strings 81 + msgKind, shown on odd frames so that it blinks.
                    drawText(GameController.strings[80 + GameController.msgKind + 1], 64, 118, 16);
                }
                // At frame 5 the message ends. Kind 7 opens score screen 39 outside the tutorial.
                // Kind 3, or kind 4 or 5 once the active actor's side has 5 violations this round
                // (4 in round 4), queues pendingAnim 3. Anything else inbounds through event 3.
                if (GameController.messageFrame == 5) {
                    if (GameController.msgKind == 7) {
                        if (GameController.gameMode != 4) {
                            GameController.screenState = 39;
                        }
                    } else if (GameController.msgKind >= 3 && GameController.msgKind <= 5 && GameController.scores[14 + GameController.roundIndex + (GameController.sideActors[activeActor].isSideA ? 0 : 19)] >= (GameController.roundIndex < 4 ? 5 : 4) || GameController.msgKind == 3) {
                        GameController.pendingAnim = 3;
                    } else {
                        handleEvent(activeActor, 3);
                    }
                    GameController.msgTicks = 0;
                    GameController.messageFrame = 0;
                    GameController.msgKind = -1;
                    GameController.redrawMessage = true;
                    return;
                }
            } else if (GameController.pendingAction >= 0) {
                if (GameController.messageFrame % 2 == 1) {
                    // Action text strings 107 + pendingAction, shown on odd frames.
                    drawText(GameController.strings[107 + GameController.pendingAction], 64, 118, 16);
                }
                if (GameController.pendingAction != 7 && GameController.pendingAction != 8 && GameController.messageFrame == 5) {
                    GameController.pendingAction = -1;
                    GameController.msgTicks = 0;
                    GameController.messageFrame = 0;
                    redrawMessage = true;
                    return;
                }
                // Frame 9 ends a match-end message: stats become percentages and score screen 5
                // opens. In a series, a win raises saveData[20], and the tenth win clears the
                // series team in saveData[9].
                if (GameController.messageFrame == 9) {
                    applyScorePercent();
                    if (GameController.gameMode == 3) {
                        GameController.screenState = 5;
                        if (scores[0] > scores[19]) {
                            GameController.saveData[20]++;
                            if (GameController.saveData[20] >= 10) {
                                GameController.saveData[9] = -1;
                            }
                            saveRecord(true);
                        }
                    } else {
                        // Outside series mode the sound plays and pendingAction is cleared here;
                        // in series mode it stays set for drawScoreScreen.
                        GameController.screenState = 5;
                        if (GameController.pendingAction == 7) {
                            playSound(1, false);
                        } else if (GameController.pendingAction == 8) {
                            playSound(2, false);
                        }
                        GameController.pendingAction = -1;
                    }
                    GameController.msgTicks = 0;
                    GameController.messageFrame = 0;
                    redrawMessage = true;
                    return;
                }
            } else {
                // With no message, the bar shows a team name only when controlledActor is 0 or 1.
                for (int i = 0; i < 2; ++i) {
                    if (i == GameController.controlledActor) {
                        drawText(teamNames[selectedLeft * 2 + i], 62, 118, 16);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Starts a press phase and resets its counters. Kinds 3/4 and 6 freeze everyone but actor 2 or
     * actor 5, spend one specialsLeft use of that side and start replayPhase 1, the wobble background.
     * Kind 9 undoes the freeze. Kind 10 and the rest only choose the frame group pressKind2.
     */
    static void setPhase(int kind) {
        // Every phase change restarts the meter counters.
        GameController.pressKind = kind;
        GameController.pressPhase = 0;
        GameController.pressTime = 0;
        GameController.flashTicks = 0;
        GameController.blinkTicks = 0;
        if (GameController.pressKind == 0) {
            Cursor.bouncing = false;
            return;
        }
        if (GameController.pressKind != 3 && GameController.pressKind != 4) {
            if (GameController.pressKind == 6) {
                GameController.timerRunning = false;
                // Side B special: clocks stop, one use is spent, the replay background starts, and
                // everyone freezes except actor 5.
                GameController.specialsLeft[1]--;
                GameController.replayPhase = 1;
                for (int k = 0; k < 6; ++k) {
                    GameController.sideActors[k].frozen = true;
                }
                GameController.ball.frozen = true;
                GameController.sideActors[5].frozen = false;
                GameController.sideActors[5].activate();
                return;
            }
            if (GameController.pressKind == 9) {
                // Kind 9 restarts the clocks and ends the replay background.
                GameController.timerRunning = true;
                GameController.replayPhase = 0;
                for (int k = 0; k < 6; ++k) {
                    GameController.sideActors[k].frozen = false;
                }
                GameController.ball.frozen = false;
                return;
            }
            if (GameController.pressKind == 10) {
                GameController.pressKind2 = (Cursor.matchPhase == 1 && GameController.pressedOnce) ? 8 : 10;
                return;
            }
            GameController.pressKind2 = 13;
            return;
        }
        // Kinds 3 and 4 do the same for side A, sparing actor 2.
        GameController.timerRunning = false;
        GameController.specialsLeft[0]--;
        GameController.replayPhase = 1;
        for (int j = 0; j < 6; ++j) {
            GameController.sideActors[j].frozen = true;
        }
        GameController.ball.frozen = true;
        GameController.sideActors[2].frozen = false;
        GameController.sideActors[2].activate();
    }

    private static void handlePress() {
        // Kind 1: pressTime counts frames while the key in mask 1 is held. Releasing it, or
        // reaching 16 frames, settles the result and starts a 4-frame blink.
        if (GameController.pressKind == 1) {
            if (!isKeyHeld(1) && GameController.pressPhase == 0) {
                if (GameController.pressTime > 0) {
                    GameController.pressTime--;
                }
                // On release pressTime is decremented before the test. setPhase(1) leaves
                // pressKind2 at 13, so the limit pressLimits[4] is 13 and a hold of 8 to 13 ticks
                // (7 to 12 after the decrement) gives phase 1. Anything else gives phase 2.
                // pressKind2 must lie in 9..14 for this index.
                if (GameController.pressTime > 6 && GameController.pressTime < GameController.pressLimits[GameController.pressKind2 - 9]) {
                    GameController.pressPhase = 1;
                } else {
                    if (Cursor.waitFlag) {
                        GameController.replayPhase = 3;
                    }
                    GameController.pressPhase = 2;
                }
                GameController.blinkTicks = 4;
            }
            if (GameController.blinkTicks % 2 == 0) {
                // The meter frame is picked by pressTime, not by the frame clock, so it shows how
                // long the key has been held.
                drawFrame(4, GameController.pressKind2, GameController.pressTime, 75, 50, 0, 0);
            }
            if (isKeyHeld(1)) {
                if (GameController.pressPhase == 0) {
                    GameController.pressTime++;
                }
                // Holding to 16 frames counts as a miss, and pressTime is held at 15 for the frame
                // drawn.
                if (GameController.pressTime >= 16) {
                    if (Cursor.waitFlag) {
                        GameController.replayPhase = 3;
                    }
                    GameController.pressPhase = 2;
                    GameController.blinkTicks = 4;
                    GameController.pressTime = 15;
                }
            }
            if (GameController.blinkTicks <= 0) {
                return;
            }
        } else {
            // Kind 10 settles on release: pressTime 6..10 is a hit for group 10 and 6..8 for group
            // 8. Any other kind draws nothing.
            if (GameController.pressKind != 10) {
                return;
            }
            if (GameController.blinkTicks % 2 == 0) {
                drawFrame(4, GameController.pressKind2, GameController.pressTime, 75, 50, 0, 0);
            }
            if (!isKeyHeld(1) && GameController.pressPhase == 0) {
                int max = (GameController.pressKind2 == 10) ? 11 : 9;
                GameController.pressPhase = ((GameController.pressTime >= 6 && GameController.pressTime < max) ? 1 : 2);
                GameController.blinkTicks = 4;
            }
            if (GameController.blinkTicks <= 0) {
                return;
            }
        }
        // blinkTicks counts down once per frame, and only after a result.
        GameController.blinkTicks--;
    }

    /**
     * Tutorial step setup from tutorialRules[step-1], so step must be 1..12. Word 0 holds freeze
     * flags: 1 the actor, 2 everyone and the ball, 4 everyone but the actor. Words 1 and 2 are AND
     * and OR masks for Cursor.ruleFlags and are skipped when -1. promptDone false means the
     * step's prompt is waiting.
     */
    private static void startTutorialStep(int step, int actor) {
        // step must be 1..12 to index tutorialRules.
        tutorialStep = step;
        promptDone = false;
        int flags = GameController.tutorialRules[GameController.tutorialStep - 1][0];
        int andMask = GameController.tutorialRules[GameController.tutorialStep - 1][1];
        int orMask = GameController.tutorialRules[GameController.tutorialStep - 1][2];
        if (andMask != -1) Cursor.ruleFlags &= andMask;
        if (orMask != -1) Cursor.ruleFlags |= orMask;
        // Extra setup for steps 6, 8 and 9. Step 9 starts the timing meter from frame 0.
        if (tutorialStep == 6) {
            GameController.sideActors[actor].frozen = true;
        } else if (tutorialStep == 8) {
            GameController.sideActors[3].prepareBlock();
        } else if (tutorialStep == 9) {
            GameController.sideActors[1].setFacing(129, GameController.sideActors[1].facing);
            Cursor.passState = 1;
            Cursor.timingFrame = 0;
            Cursor.timingDone = false;
        }
        // Freeze flags apply after the extra setup. Frozen actors face 1 if selected, else 0, and
        // under flag 2 only step 10 turns them.
        if ((flags & 0x2) != 0x0) {
            for (int i = 0; i <= 5; ++i) {
                GameController.sideActors[i].frozen = true;
                if (tutorialStep == 10) {
                    GameController.sideActors[i].setFacing(GameController.sideActors[i].selected ? 1 : 0, GameController.sideActors[i].facing);
                }
            }
            GameController.ball.frozen = true;
        }
        if ((flags & 0x1) != 0x0) {
            GameController.sideActors[actor].frozen = true;
            GameController.sideActors[actor].setFacing(GameController.sideActors[actor].selected ? 1 : 0, GameController.sideActors[actor].facing);
        }
        if ((flags & 0x4) != 0x0) {
            for (int i = 0; i <= 5; ++i) {
                if (i != actor) {
                    GameController.sideActors[i].frozen = true;
                    GameController.sideActors[i].setFacing(GameController.sideActors[i].selected ? 1 : 0, GameController.sideActors[i].facing);
                }
            }
        }
    }

    private static void completePrompt() {
        // Runs once a step's taught input has been seen: everyone moves again and action text 14
        // appears.
        promptDone = true;
        for (int i = 0; i <= 5; ++i) {
            GameController.sideActors[i].frozen = false;
        }
        GameController.ball.frozen = false;
        setPendingAction(14);
        msgTicks = 0;
    }

    // tutorial steps
    private static void updateTutorial() {
        // Each step first waits, with promptDone false, for the taught input. Once it is set,
        // the step waits for a game condition that calls startTutorialStep with the next step. The
        // round clock stays stopped, and the exit key leaves from any step.
        timerRunning = false;
        boolean clear = false;
        // Step 0 occurs only on the first frame after resetActors.
        if (tutorialStep == 0) {
            startTutorialStep(1, 0);
        } else if (tutorialStep == 1) {
            GameController.stepHintShown = true;
            if (!GameController.promptDone && isKeyHeld(16416)) {
                clear = true;
            } else if (GameController.promptDone && GameController.sideActors[1].state == 0 && GameController.sideActors[1].selected) {
                startTutorialStep(2, 1);
            }
        } else if (tutorialStep == 2) {
            if (!GameController.promptDone && isKeyHeld(16350)) {
                clear = true;
            } else if (GameController.promptDone && GameController.sideActors[1].posX > 35328) {
                startTutorialStep(3, 1);
            }
        } else if (tutorialStep == 3) {
            if (!GameController.promptDone && isKeyHeld(16416)) {
                clear = true;
            } else if (GameController.promptDone && GameController.sideActors[0].state == 0 && GameController.sideActors[0].selected) {
                startTutorialStep(4, 0);
                GameController.stepTicks = 0;
            }
        } else if (tutorialStep == 4) {
            if (!GameController.promptDone && GameController.ball.hasState(36)) {
                GameController.stepTicks++;
                if ((GameController.stepTicks >= 6 && GameController.sideActors[0].moveMode == 2 && GameController.sideActors[0].state == 4) || (GameController.stepTicks > 2 && GameController.sideActors[0].moveMode == 0 && GameController.sideActors[0].state == 4 && GameController.sideActors[0].airborne)) {
                    clear = true;
                    GameController.stepHintShown = false;
                    GameController.stepTicks = 0;
                    GameController.sideActors[0].setAnim(19);
                    GameController.sideActors[0].targetX = 16448;
                    GameController.sideActors[0].targetY = 19704;
                    GameController.sideActors[0].arrived = false;
                    GameController.sideActors[1].setAnim(19);
                    GameController.sideActors[1].targetX = 23056;
                    GameController.sideActors[1].targetY = 24532;
                    GameController.sideActors[1].arrived = false;
                }
            } else if (GameController.promptDone && GameController.sideActors[3].state == 0 && GameController.sideActors[3].selected && GameController.sideActors[3].posX < 35328) {
                GameController.stepHintShown = true;
                startTutorialStep(5, 3);
            }
        } else if (tutorialStep == 5) {
            if (!GameController.promptDone && GameController.sideActors[0].animId == 137) {
                GameController.sideActors[0].slotIndex = -1;
                GameController.promptDone = true;
            } else if (GameController.promptDone) {
                startTutorialStep(6, 0);
            }
        } else if (tutorialStep == 6) {
            if (!GameController.promptDone) {
                if (isKeyHeld(16416)) {
                    GameController.sideActors[0].frozen = false;
                }
                if (GameController.sideActors[0].selected) {
                    clear = true;
                    GameController.stepHintShown = false;
                }
            } else if (GameController.promptDone) {
                if (GameController.sideActors[0].selected && GameController.sideActors[0].state == 0) {
                    GameController.sideActors[0].setAnim(19);
                    GameController.sideActors[0].targetX = 60816;
                    GameController.sideActors[0].targetY = 23808;
                    GameController.sideActors[0].arrived = false;
                } else if (GameController.sideActors[0].state == 19 && GameController.sideActors[0].arrived) {
                    GameController.stepHintShown = true;
                    startTutorialStep(7, 0);
                    GameController.sideActors[0].setAnim(0);
                }
            }
        } else if (tutorialStep == 7) {
            if (!GameController.promptDone && isKeyHeld(1)) {
                GameController.sideActors[0].frozen = false;
                GameController.ball.frozen = false;
            }
            if (!GameController.promptDone && GameController.ball.isFinished()) {
                GameController.promptDone = true;
                stepHintShown = false;
                GameController.stepDone = false;
            }
            if (GameController.promptDone) {
                if (GameController.replayPhase <= 0) {
                    if (GameController.sideActors[0].state == 0) {
                        GameController.sideActors[0].setAnim(19);
                        GameController.sideActors[0].targetX = 16448;
                        GameController.sideActors[0].targetY = 19704;
                        GameController.sideActors[0].arrived = false;
                    }
                    GameController.stepDone = true;
                }
                if (GameController.stepDone) {
                    if (ball.hasState(4096)) {
                        GameController.sideActors[3].frozen = false;
                        GameController.sideActors[4].frozen = false;
                    }
                    if (GameController.sideActors[3].posX < 35328 && GameController.sideActors[3].selected && GameController.sideActors[3].state == 0) {
                        GameController.sideActors[3].frozen = true;
                        GameController.sideActors[4].frozen = true;
                        GameController.sideActors[3].setFacing(1, GameController.sideActors[3].facing);
                        GameController.sideActors[4].setFacing(0, GameController.sideActors[4].facing);
                        GameController.sideActors[0].setAnim(0);
                        GameController.sideActors[0].slotIndex = -1;
                        Cursor.holdFlag = true;
                        if (GameController.sideActors[0].animId == 137) {
                            GameController.stepHintShown = true;
                            startTutorialStep(8, 0);
                        }
                    }
                }
            }
            // Actor 1 is turned to facing 0 on every frame of this step.
            GameController.sideActors[1].setFacing(0, GameController.sideActors[1].facing);
        } else if (tutorialStep == 8) {
            if (!GameController.promptDone) {
                GameController.sideActors[3].moveMode = 1;
                if (isKeyHeld(1)) {
                    Cursor.holdFlag = false;
                    GameController.sideActors[0].frozen = false;
                    GameController.sideActors[3].frozen = false;
                    GameController.ball.frozen = false;
                    GameController.promptDone = true;
                    GameController.stepHintShown = false;
                }
            } else if (GameController.sideActors[0].selected && GameController.sideActors[0].state == 0) {
                GameController.sideActors[1].frozen = false;
                GameController.sideActors[3].frozen = true;
                GameController.sideActors[3].setFacing(0, GameController.sideActors[3].facing);
                GameController.sideActors[0].setAnim(19);
                GameController.sideActors[0].targetX = 47600;
                GameController.sideActors[0].targetY = 19704;
                GameController.sideActors[0].arrived = false;
                GameController.sideActors[1].setAnim(19);
                GameController.sideActors[1].targetX = 63176;
                GameController.sideActors[1].targetY = 22118;
                GameController.sideActors[1].arrived = false;
            } else if (GameController.sideActors[0].arrived && GameController.sideActors[1].arrived && GameController.sideActors[3].frozen) {
                stepHintShown = true;
                startTutorialStep(9, 0);
            }
        } else if (tutorialStep == 9) {
            if (!GameController.promptDone && isKeyHeld(32) && ((Cursor.timingFrame >= 4 && Cursor.timingFrame <= 6) || (Cursor.timingFrame >= 13 && Cursor.timingFrame <= 15))) {
                GameController.promptDone = true;
                GameController.sideActors[0].frozen = false;
                Cursor.ruleFlags |= 0x1;
                GameController.sideActors[0].shoot();
                stepHintShown = false;
            }
            if (GameController.sideActors[1].state == 15) {
                GameController.sideActors[1].frozen = false;
            }
            if (GameController.promptDone && GameController.ball.hasState(4096) && GameController.sideActors[1].state == 0) {
                GameController.sideActors[0].frozen = false;
                GameController.sideActors[1].frozen = false;
                GameController.sideActors[3].frozen = false;
                GameController.sideActors[4].frozen = false;
                GameController.ball.frozen = false;
            }
            if (GameController.promptDone && GameController.sideActors[3].selected) {
                GameController.stepHintShown = true;
                startTutorialStep(10, 0);
            }
        } else if (tutorialStep == 10) {
            if (!GameController.promptDone && isKeyHeld(262144)) {
                GameController.sideActors[2].frozen = false;
                setPhase(3);
                GameController.promptDone = true;
                GameController.stepHintShown = false;
                graphics.setColor(0);
                graphics.setClip(0, 0, 128, 13);
                graphics.fillRect(0, 0, 128, 13);
            }
            if (GameController.promptDone && GameController.sideActors[2].state != 37) {
                GameController.stepHintShown = true;
                startTutorialStep(11, 0);
            }
        } else if (tutorialStep == 11) {
            if (GameController.promptDone) {
                GameController.stepTicks++;
            }
            if (GameController.stepTicks > 30 || (GameController.promptDone && GameController.sideActors[0].state == 0 && GameController.sideActors[1].state == 0)) {
                startTutorialStep(12, 0);
            }
            if (!GameController.promptDone && isKeyHeld(131072)) {
                GameController.stepHintShown = false;
                GameController.promptDone = true;
            }
        } else if (tutorialStep == 12 && isKeyPressed(65536)) {
            GameController.screenState = 6;
        }
        // The prompt is completed after the step's own changes, so everyone is unfrozen in the
        // same frame.
        if (clear) {
            completePrompt();
        }
        if (isKeyPressed(65536)) {
            GameController.screenState = 6;
        }
    }

    private static void drawWobble() {
        // Fills playfield rows 13 to 114 with bands 5 to 14 px tall. Each band's colour index
        // drifts by one of -3, -2, -1, 1, 1 or 2 and is kept within 0..14.
        int y = 13;
        while (y < 128 - 13) {
            int drift = randomInRange(-3, 3);
            if (drift == 0) drift = 1;
            wobbleIndex += drift;
            if (wobbleIndex < 0) {
                wobbleIndex = 0;
            } else if (wobbleIndex > 14) {
                wobbleIndex = 14;
            }
            int bandHeight = randomInRange(5, 15);
            int[] table = (replayPhase == 1) ? colorTableA
                    : ((replayPhase == 2) ? colorTableB
                    : colorTableC);
            setColor(table[wobbleIndex < 0 ? 0 : wobbleIndex]);
            if (y + bandHeight > 128) {
                bandHeight = 128 - y - bandHeight;
            }
            graphics.fillRect(0, y, 128, bandHeight);
            y += bandHeight;
        }
    }

    private static void drawAt(int srcX, int srcY, int width, int height, int x, int y) {
        // Clips to the destination, then places the whole buffer so that source point (srcX, srcY)
        // lands on (x, y). Anchor 20 is TOP | LEFT.
        graphics.setClip(x, y, width, height);
        graphics.drawImage(tileImage, x - srcX, y - srcY, 20);
    }

    // the map is cached in a wrapping 144x128 buffer
    private static void drawMap(int viewX, int viewY) {
        // Tile coordinates of the view's top-left; the buffer holds 9 columns and 8 rows of 16 px,
        // enough for the 102 px high view. A jump of more than 9 columns or 7 rows, or mapDirty,
        // repaints the whole window. Smaller moves repaint only the newly exposed columns or rows.
        int minX = viewX >> 4;
        int minY = viewY >> 4;
        int maxX = minX + 8;
        int maxY = minY + 7;
        if (mapDirty || Math.abs(tileMinX - minX) > 9 || Math.abs(tileMinY - minY) > 7) {
            mapDirty = false;
            tileMinX = minX;
            tileMinY = minY;
            tileMaxX = maxX;
            tileMaxY = maxY;
            drawTiles(minX, minY, maxX, maxY);
        }
        // Horizontal scroll: moving right paints the columns after the old right edge, moving left
        // the columns before the old left edge. A window at 10..18 moving to 11..19 paints column
        // 19 only.
        if (tileMinX != minX) {
            int fromX;
            int toX;

            if (tileMinX < minX) {
                fromX = tileMaxX + 1;
                toX = maxX;
            } else {
                fromX = minX;
                toX = tileMinX - 1;
            }
            drawTiles(fromX, minY, toX, maxY);
            tileMinX = minX;
            tileMaxX = maxX;
        }
        // Vertical scroll works the same way, over the already updated column range.
        if (tileMinY != minY) {
            int fromY;
            int toY;

            if (tileMinY < minY) {
                fromY = tileMaxY + 1;
                toY = maxY;
            } else {
                fromY = minY;
                toY = tileMinY - 1;
            }
            drawTiles(minX, fromY, maxX, toY);
            tileMinY = minY;
            tileMaxY = maxY;
        }
        // Buffer position of the view, wrapping at 144 and 128; the modulo assumes viewX and viewY
        // are non-negative. A view that crosses the buffer's right or bottom edge is blitted in up
        // to four pieces. With viewX at 100, the view takes x 100..143 of the buffer (44 px) and
        // then x 0..83 (84 px).
        int bufX = viewX % 144;
        int bufY = viewY % 128;
        int bufEndX = (viewX + 128) % 144;
        int bufEndY = (viewY + 102) % 128;
        int srcX;
        int srcY;
        int width;
        int height;
        int destX;
        int destY;
        // The cases are no wrap, bottom wrap, right wrap and both. Each case blits its earlier
        // pieces here and leaves the last piece for the call below.
        if (bufEndX > bufX) {
            if (bufEndY > bufY) {
                srcX = bufX;
                srcY = bufY;
                width = 128;
                height = 102;
                destX = 0;
                destY = 13;
            } else {
                // The top part runs down to the buffer's bottom edge first, then the rest comes
                // from buffer row 0.
                drawAt(bufX, bufY, 128, 102 - bufEndY, 0, 13);
                srcX = bufX;
                srcY = 0;
                width = 128;
                height = bufEndY;
                destX = 0;
                destY = 115 - bufEndY;
            }
        } else if (bufEndY > bufY) {
            drawAt(bufX, bufY, 128 - bufEndX, 102, 0, 13);
            srcX = 0;
            srcY = bufY;
            width = bufEndX;
            height = 102;
            destX = 128 - bufEndX;
            destY = 13;
        } else {
            drawAt(bufX, bufY, 128 - bufEndX, 102 - bufEndY, 0, 13);
            drawAt(bufX, 0, 128 - bufEndX, bufEndY, 0, 115 - bufEndY);
            drawAt(0, bufY, bufEndX, 102 - bufEndY, 128 - bufEndX, 13);
            srcX = 0;
            srcY = 0;
            width = bufEndX;
            height = bufEndY;
            destX = 128 - bufEndX;
            destY = 115 - bufEndY;
        }

        drawAt(srcX, srcY, width, height, destX, destY);
    }

    /**
     * Paints tiles minX..maxX by minY..maxY into the wrapping buffer. Cells outside the map are not
     * painted, so they keep whatever the buffer held before.
     */
    private static void drawTiles(int minX, int minY, int maxX, int maxY) {
        // Tile palette 0 when sides are swapped, else 1.
        int palIndex = swapSides ? 0 : 1;
        // Drawing starts at the wrapped buffer position: minX 10 starts at x 160 % 144 = 16.
        int bufY = (minY << 4) % 128;
        for (int row = minY; row <= maxY; ++row) {
            int bufX = (minX << 4) % 144;
            for (int col = minX; col <= maxX; ++col) {
                int index = -1;
                if (col >= 0 && col < mapCols && row >= 0 && row < mapRows) {
                    index = row * mapCols + col;
                }
                if (index >= 0) {
                    sprites[9].drawGroup(tileGraphics, mapTiles[index], bufX, bufY, 0, 0, 0, palIndex);
                }
                bufX += 16;
                if (bufX >= 144) {
                    bufX -= 144;
                }
            }
            bufY += 16;
            if (bufY >= 128) {
                bufY -= 128;
            }
        }
    }

    public static void drawFrame(int sprite, int group, long time, int x, int y, int palIndex, int xflip) {
        if (sprites[sprite] != null) {
            // Picks the frame at time modulo the group's total duration. time may be frameCounter,
            // pressTime or a timing frame. Nothing is drawn when the sheet is not loaded.
            int cycleTime = (int) (time % sprites[sprite].getTotalDuration(group));
            int frameIndex = sprites[sprite].findFrameIndex(group, cycleTime);
            sprites[sprite].drawFrame(graphics, group, frameIndex, x, y, xflip, 0, 0, palIndex);
        }
    }

    // sorts actors by their y position so nearer ones are drawn last
    private static void sortDrawOrder() {
        // Each entry starts as its own index, with its current posY as the key.
        for (int i = 0; i < drawOrder.length; ++i) {
            drawOrder[i] = i;
            GameController.drawDepth[i] = (i < 6 ? GameController.sideActors[i] : ((i < 8) ? GameController.baskets[i - 6] : GameController.ball)).posY;
        }
        // Exchange sort by ascending posY: 36 comparisons for 9 entries. Equal depths keep no set
        // order.
        for (int i = 0, j = 1; i < (GameController.drawOrder.length - 1); ++i, ++j) {
            for (int k = j; k < GameController.drawOrder.length; ++k) {
                if (GameController.drawDepth[GameController.drawOrder[i]] > GameController.drawDepth[GameController.drawOrder[k]]) {
                    final int v = GameController.drawOrder[i];
                    GameController.drawOrder[i] = GameController.drawOrder[k];
                    GameController.drawOrder[k] = v;
                }
            }
        }
    }

    public static void queueEvent(int actor, int type, int delay) {
        // Scans from eventCount for a free entry, one with delay 0. runEvents does not run an
        // entry stored with delay 0.
        while (GameController.eventQueue[(GameController.eventCount << 2) + 2] > 0) {
            GameController.eventCount++;
        }
        GameController.eventQueue[(GameController.eventCount << 2) + 0] = actor;
        GameController.eventQueue[(GameController.eventCount << 2) + 1] = type;
        GameController.eventQueue[(GameController.eventCount << 2) + 2] = delay;
    }

    private static void runEvents() {
        // Delay 1 fires and frees the entry; larger delays count down by one. An event fired here
        // may queue further events.
        for (int i = 0; i < 15; ++i) {
            if (GameController.eventQueue[(i << 2) + 2] == 1) {
                GameController.eventQueue[(i << 2) + 2] = 0;
                handleEvent(GameController.eventQueue[(i << 2) + 0], GameController.eventQueue[(i << 2) + 1]);
            } else if (GameController.eventQueue[(i << 2) + 2] > 1) {
                GameController.eventQueue[(i << 2) + 2]--;
            }
        }
        GameController.eventCount = 0;
    }

    public static void handleEvent(int actor, int type) {
        // Events are dispatched by number, and many cases call handleEvent again. Roles live in
        // teamMask: 2 and 4 in the low 16 bits, 131072 and 262144 in the high bits, and event 12
        // moves every actor between the halves.
        switch (type) {
            case 0:
                // Event 0 records the actor's side and resets every actor not in state 28, actors
                // 2 and 5 to animation -1. It then applies layout 0, starts camera following and
                // arms the key combo.
                GameController.sideIndex = (GameController.sideActors[actor].isSideA ? 0 : 1);
                for (int i = 0; i < 6; ++i) {
                    if (GameController.sideActors[i].state != 28) {
                        GameController.sideActors[i].setAnim((i != 2 && i != 5) ? 0 : -1);
                    }
                    GameController.sideActors[i].lastFrame = -1;
                }
                setLayoutA(0);
                GameController.scrollPending = true;
                GameController.comboArmed = true;
                return;
            case 1:
                // Event 1, the actor gains the ball: any other selected actor except 2 and 5 lets
                // go, going from state 25 to state 1, or otherwise to state 1 in the air and 2 on
                // the ground.
                for (int i = 0; i < 6; ++i) {
                    if (i != actor && GameController.sideActors[i].selected && i != 2 && i != 5) {
                        GameController.sideActors[i].selected = false;
                        if (GameController.sideActors[i].state == 25) {
                            GameController.sideActors[i].setState(1);
                        } else {
                            GameController.sideActors[i].setAnim(0);
                            GameController.sideActors[i].setState(GameController.sideActors[i].posZ > 0 ? 1 : 2);
                        }
                    }
                }
                GameController.sideActors[actor].savedSide = (GameController.ball.hasBallOnSideA() ? 3 : 0);
                GameController.ball.setAnim(0);
                GameController.ball.setAnim(1);
                GameController.ball.lastOwner = actor;
                GameController.ball.ballOwner = actor;
                GameController.sideActors[actor].selected = true;
                // The clocks start only when no violation is pending and round time is left.
                if (GameController.violationKind == -1 && roundTimeMs > 0L) {
                    GameController.timerActive = true;
                    GameController.timerRunning = true;
                }
                GameController.facingA = GameController.sideActors[actor].onSideA;
                // A high-half role means possession changed: event 12 swaps every role, the shot
                // clock resets, and scoreReady is worked out from the holder's position.
                if ((GameController.sideActors[actor].teamMask & 0xFFFF) == 0x0) {
                    handleEvent(actor, 12);
                    if (GameController.violationKind == -1) {
                        timeLeftMs = 24000;
                        GameController.scoreReady = (GameController.sideActors[actor].onSideA ? (GameController.sideActors[actor].posX > 35328) : (GameController.sideActors[actor].posX < 35328));
                    }
                    // On side B the previous 131072 player is demoted to 262144, and findNearest
                    // picks the new one.
                    if (!GameController.sideActors[actor].isSideA) {
                        for (int i = 0; i < 6; ++i) {
                            if (GameController.sideActors[i].teamMask == 131072) {
                                GameController.sideActors[i].teamMask = GameController.sideActors[i].teamMask << 1;
                            }
                        }
                        GameController.sideActors[GameController.sideActors[actor].findNearest(true, -1, true)].teamMask = 131072;
                    }
                }
                GameController.sideActors[actor].timer = -1;
                Cursor.scoreSide = 0;
                // Side A: the holder takes role 2 from whoever had it and, unless in state 37,
                // gets its partner from getPassTarget.
                if (GameController.sideActors[actor].isSideA) {
                    for (int i = 0; i < 6; ++i) {
                        if (GameController.sideActors[i].isSideA && GameController.sideActors[i].teamMask == 2) {
                            GameController.sideActors[i].teamMask = 4;
                        }
                    }
                    GameController.sideActors[actor].teamMask = 2;
                    Cursor.passDelay = 0;
                    if (GameController.sideActors[actor].state != 37) {
                        GameController.sideActors[actor].pairIndex = getPassTarget(actor);
                        return;
                    }
                }
                break;
            case 2:
                // Event 2: a selected low-role holder passes to pairIndex. Animation 116 uses ball
                // mode 2 with receiver animation 15; otherwise mode 0 with animation 11. The
                // receiver's slot is read before setAnim and written back afterwards, so the new
                // animation keeps it.
                if (GameController.sideActors[actor].selected && (GameController.sideActors[actor].teamMask & 0xFFFF) != 0x0) {
                    GameController.sideActors[actor].selected = false;
                    GameController.ball.setAnim(0);
                    GameController.ball.setAnim(2);
                    int slot;
                    if (GameController.sideActors[actor].animId == 116) {
                        GameController.ball.takeBall(GameController.sideActors[actor].pairIndex, 2);
                        slot = GameController.sideActors[GameController.sideActors[actor].pairIndex].slot;
                        GameController.sideActors[GameController.sideActors[actor].pairIndex].setAnim(15);
                        GameController.sideActors[GameController.sideActors[actor].pairIndex].pose = 60;
                    } else {
                        GameController.ball.takeBall(GameController.sideActors[actor].pairIndex, 0);
                        slot = GameController.sideActors[GameController.sideActors[actor].pairIndex].slot;
                        GameController.sideActors[GameController.sideActors[actor].pairIndex].setAnim(11);
                    }
                    GameController.sideActors[GameController.sideActors[actor].pairIndex].slot = slot;
                    GameController.sideActors[GameController.sideActors[actor].pairIndex].timeoutMs = 3000L;
                    Cursor.eventIndex = 0;
                    return;
                }
                break;
            case 3: {
                // Event 3 inbounds after a message. For kinds other than 3 and 5 the shot clock
                // resets to 24000, unless shotChance is set, which is used up instead. For kinds 3
                // and 5, an actor left of centre (onSideA) or right of it (otherwise) keeps at
                // least 14000, so 9000 becomes 14000 and 20000 stays; anywhere else resets to
                // 24000.
                partnerActor = -1;
                if (msgKind != 3 && msgKind != 5) {
                    if (shotChance) {
                        shotChance = false;
                    } else {
                        timeLeftMs = 24000;
                    }
                } else if (sideActors[actor].onSideA ? (sideActors[actor].posX < 35328) : (sideActors[actor].posX > 35328)) {
                    if (timeLeftMs < 14000) {
                        timeLeftMs = 14000;
                    }
                } else {
                    timeLeftMs = 24000;
                }
                GameController.timerActive = false;
                GameController.timerRunning = false;
                GameController.replayPhase = 0;
                setPhase(0);
                int d = 0;
                // d is 1 when the actor's x is beyond 16448 (onSideA) or below 54208 (otherwise),
                // two limits mirrored about 35328. inbounder is member 3+d of side B for actors 0
                // and 1, else member d of side A. That player is placed at x 35328, y 13824 and
                // inbounds through event 13.
                if (GameController.sideActors[actor].onSideA ? (GameController.sideActors[actor].posX > 16448) : (GameController.sideActors[actor].posX < 54208)) {
                    d = 1;
                }
                final int inbounder = ((actor <= 1) ? 3 : 0) + d;
                if ((GameController.sideActors[inbounder].teamMask & 0x7FFF0000) != 0x0) {
                    GameController.facingA = GameController.sideActors[inbounder].onSideA;
                    handleEvent(actor, 12);
                }
                GameController.sideActors[inbounder].posX = 35328;
                GameController.sideActors[inbounder].posY = 13824;
                handleEvent(inbounder, 13);
                return;
            }
            case 4:
                // Event 4: a selected low-role holder releases the ball with ball animation 4, and
                // the ball takes the holder's kit.
                if (GameController.sideActors[actor].selected && (GameController.sideActors[actor].teamMask & 0xFFFF) != 0x0) {
                    GameController.sideActors[actor].selected = false;
                    GameController.ball.setAnim(0);
                    GameController.ball.setAnim(4);
                    GameController.ball.setKit(GameController.sideActors[actor].getKit());
                    return;
                }
                break;
            case 5:
                // Event 5: a low-role actor drops to role 4, and its partner takes 2 on side A or
                // 4 on side B.
                if ((GameController.sideActors[actor].teamMask & 0xFFFF) != 0x0) {
                    GameController.sideActors[actor].teamMask = 4;
                    GameController.sideActors[GameController.sideActors[actor].pairIndex].teamMask = (GameController.sideActors[actor].isSideA ? 2 : 4);
                    return;
                }
                break;
            case 6: {
                setPhase(0);
                partnerActor = -1;
                // Event 6: the inbounder is 3 or 0 by Cursor.sideMode, or 4 in the tutorial.
                // With the round clock out a new round starts; otherwise the inbounder inbounds
                // from x 1280 or 69376 with a fresh shot clock.
                int inbounder = (Cursor.sideMode <= 1) ? 3 : 0;
                if (GameController.gameMode == 4) {
                    inbounder = 4;
                }
                // When the round clock is out, a new round starts.
                if (roundTimeMs <= 0L) {
                    initRound();
                    if (GameController.roundIndex < 4) {
                        // The camera jumps to the left limit 5 when the inbounder's side is
                        // onSideA, else to scrollMaxX.
                        GameController.cameraX = ((inbounder <= 1 && GameController.sideActors[0].onSideA) || (inbounder > 1 && GameController.sideActors[3].onSideA) ? 5 : GameController.scrollMaxX);
                        for (int i = 0; i < 6; ++i) {
                            GameController.sideActors[i].setFacing(0, GameController.sideActors[i].facing);
                            GameController.sideActors[i].setAnim(36);
                            // Players are scattered 30 to 149 px either side of centre and then
                            // walk in. The inbounder is sent to its end line at x 1280 or 69376,
                            // holding the ball.
                            GameController.sideActors[i].posX = (GameController.swapSides && i < 3 || !GameController.swapSides && i > 3) ? (35328 - (randomInRange(30, 150) << 8)) : (35328 + (randomInRange(30, 150) << 8));
                            GameController.sideActors[i].posY = 32768 + ((i % 3 * 60) << 8);
                            GameController.sideActors[i].pose = 103;
                            GameController.sideActors[i].selected = false;
                        }
                        if ((GameController.sideActors[inbounder].teamMask & 0x7FFF0000) != 0x0) {
                            GameController.facingA = GameController.sideActors[inbounder].onSideA;
                            handleEvent(actor, 12);
                        }
                        GameController.setLayoutA(4);
                        GameController.sideActors[inbounder].targetX = (GameController.sideActors[inbounder].onSideA ? 1280 : 69376);
                        GameController.sideActors[inbounder].targetY = 23680;
                        GameController.sideActors[inbounder].selected = true;
                        GameController.ball.setAnim(0);
                        GameController.ball.setAnim(1);
                        GameController.ball.lastOwner = inbounder;
                        GameController.ball.ballOwner = inbounder;
                        GameController.sideActors[inbounder].selected = true;
                        GameController.scrollPending = false;
                        return;
                    }
                    // From round 4 on, roles reset and players walk from near centre to their
                    // start positions, while the ball waits off court with animation 28.
                    GameController.cameraX = 74;
                    for (int i = 0; i < 6; ++i) {
                        GameController.sideActors[i].teamMask = ((i < 3) ? 4 : 262144);
                        GameController.sideActors[i].setFacing(0, GameController.sideActors[i].facing);
                        GameController.sideActors[i].setAnim(36);
                        // Unless swapSides is set, spot mirrors actors across the sides: actor 0
                        // walks to pair 3.
                        int spot = GameController.swapSides ? i : ((i < 3) ? (i + 3) : (i - 3));
                        GameController.sideActors[i].targetX = GameController.startPositions[spot << 1];
                        GameController.sideActors[i].targetY = GameController.startPositions[(spot << 1) + 1];
                        GameController.sideActors[i].posX = (GameController.swapSides && i < 3 || !GameController.swapSides && i >= 3) ? (35328 - (randomInRange(10, 50) << 8)) : (35328 + (randomInRange(10, 50) << 8));
                        GameController.sideActors[i].posY = 32768 + ((i % 3 * 20) << 8);
                        GameController.sideActors[i].pose = 102;
                        GameController.sideActors[i].selected = false;
                    }
                    GameController.ball.posX = -25600;
                    GameController.ball.setAnim(0);
                    GameController.ball.setAnim(28);
                    GameController.scrollPending = false;
                    return;
                }
                // Ordinary inbound: possession switches if the inbounder holds a high-half role.
                // The inbounder is then placed on its end line and event 13 follows.
                if ((GameController.sideActors[inbounder].teamMask & 0x7FFF0000) != 0x0) {
                    GameController.facingA = GameController.sideActors[inbounder].onSideA;
                    handleEvent(actor, 12);
                }
                GameController.sideActors[inbounder].posX = (GameController.sideActors[inbounder].onSideA ? 1280 : 69376);
                GameController.sideActors[inbounder].posY = 23680;
                handleEvent(inbounder, 13);
                timeLeftMs = 24000;
                return;
            }
            case 7: {
                // Event 7: the actor's two opponents, 3 and 4 for side A or 0 and 1 otherwise,
                // that stand in zone 17 (onSideA) or zone 1 (otherwise) enter state 4, unless in
                // state 27.
                final int zone = (GameController.sideActors[actor].onSideA ? 17 : 1);
                final int from = (GameController.sideActors[actor].isSideA ? 3 : 0);
                final int to = (GameController.sideActors[actor].isSideA ? 4 : 1);
                for (int i = from; i <= to; ++i) {
                    if (GameController.sideActors[i].zone == zone && GameController.sideActors[i].state != 27) {
                        Cursor.blockFlag = true;
                        GameController.sideActors[i].setState(4);
                    }
                }
                break;
            }
            case 10: {
                // Event 10, the lineup: matchPhase -1 becomes 2 and 2 becomes 1, and both rebuild
                // the lineup below. Any other phase becomes 0, which only resets animations and
                // starts camera following.
                if (Cursor.matchPhase == -1) {
                    GameController.pressedOnce = false;
                    Cursor.matchPhase = 2;
                    GameController.partnerActor = -1;
                } else {
                    if (Cursor.matchPhase != 2) {
                        Cursor.matchPhase = 0;
                        GameController.scrollPending = true;
                        for (int i = 0; i < 6; ++i) {
                            if (i != actor) {
                                GameController.sideActors[i].setAnim(0);
                            }
                        }
                        break;
                    }
                    Cursor.matchPhase = 1;
                }
                // focusIndex takes the ball and everyone faces by facingA. Low-role actors stand
                // on positionTable pairs 0..4 and the others on pairs 5..9, with x mirrored as
                // 70656 - x when facingA is set.
                for (int i = 0; i < 6; ++i) {
                    if (i == GameController.focusIndex) {
                        GameController.sideActors[i].selected = true;
                        GameController.ball.lastOwner = i;
                        GameController.ball.ballOwner = i;
                    } else {
                        GameController.sideActors[i].selected = false;
                    }
                    GameController.sideActors[i].heading = (GameController.facingA ? 1 : 3);
                    GameController.sideActors[i].facing = (GameController.facingA ? 0 : 1);
                    GameController.sideActors[i].setAnim(0);
                    if ((GameController.sideActors[i].teamMask & 0xFFFF) != 0x0) {
                        int spot = i;
                        // When focusIndex is not 0 or 5, the focus takes the 0 or 5 spot of its
                        // side, and actor 0 or 5 takes the focus's spot. Focus 1 on side A stands
                        // on pair 0, and actor 0 on pair 1.
                        if (GameController.focusIndex != 0 && GameController.focusIndex != 5) {
                            if (i != 0 && i != 5) {
                                if (i == GameController.focusIndex) {
                                    spot = GameController.sideActors[GameController.focusIndex].isSideA ? 0 : 5;
                                }
                            } else {
                                spot = GameController.focusIndex;
                            }
                        }
                        GameController.sideActors[i].posX = (!GameController.facingA ? GameController.positionTable[spot % 5 << 1] : (70656 - GameController.positionTable[spot % 5 << 1]));
                        GameController.sideActors[i].posY = GameController.positionTable[(spot % 5 << 1) + 1];
                        GameController.sideActors[i].teamMask = 4;
                    } else {
                        GameController.sideActors[i].posX = (!GameController.facingA ? GameController.positionTable[i % 5 + 5 << 1] : (70656 - GameController.positionTable[i % 5 + 5 << 1]));
                        GameController.sideActors[i].posY = GameController.positionTable[(i % 5 + 5 << 1) + 1];
                        GameController.sideActors[i].teamMask = 262144;
                    }
                    GameController.sideActors[i].refresh();
                }
                // The focus, or actor 0 when focusIndex is above 1, has its role halved: 4 becomes
                // 2, or 262144 becomes 131072.
                GameController.sideActors[(GameController.focusIndex <= 1) ? GameController.focusIndex : 0].teamMask = (GameController.sideActors[(GameController.focusIndex <= 1) ? GameController.focusIndex : 0].teamMask >> 1);
                GameController.ball.setAnim(0);
                GameController.ball.setAnim(1);
                scrollCamera(true);
                GameController.scrollPending = false;
                return;
            }
            case 12:
                // Event 12, possession change: every role moves between the halves. Actors moving
                // to the high half get timer 0. Those moving to the low half wait a random delay
                // by kind: kind 0 5..14, kinds 3 and 4 0..9, others 0..4, or 0 when bit 0x10 of
                // saveData[21] is set.
                for (int i = 0; i < 6; ++i) {
                    int delay;
                    if ((GameController.sideActors[i].teamMask & 0xFFFF) != 0x0) {
                        GameController.sideActors[i].teamMask = GameController.sideActors[i].teamMask << 16;
                        delay = 0;
                    } else {
                        GameController.sideActors[i].teamMask = GameController.sideActors[i].teamMask >> 16;
                        if (GameController.sideActors[i].kind == 0) {
                            delay = randomInRange(5, 15);
                        } else if (GameController.sideActors[i].kind != 4 && GameController.sideActors[i].kind != 3) {
                            if ((GameController.saveData[21] & 0x10) != 0x0) {
                                delay = 0;
                            } else {
                                delay = randomInRange(0, 5);
                            }
                        } else {
                            delay = randomInRange(0, 10);
                        }
                    }
                    GameController.sideActors[i].timer = delay;
                    // Roles 2 and 131072 always start at once.
                    if (GameController.sideActors[i].teamMask == 2 || GameController.sideActors[i].teamMask == 131072) {
                        GameController.sideActors[i].timer = 0;
                    }
                }
                Cursor.aiGamble = false;
                // The AI gamble is rolled only outside the tutorial, while side B still has
                // specialsLeft uses and actor 3 holds role 262144. specialChance[difficulty] is a
                // percentage tested against 0..99.
                if (GameController.specialsLeft[1] > 0 && GameController.gameMode <= 3) {
                    int roll = randomInRange(0, 100);
                    if (GameController.sideActors[3].teamMask == 262144 && roll < Cursor.specialChance[GameController.difficulty]) {
                        Cursor.aiGamble = true;
                    }
                }
                // The pass counter restarts and the new layout is applied. Held action keys must
                // be pressed again before they count.
                Cursor.eventIndex = 0;
                GameController.setLayoutA(3);
                clearSomeKeys();
                return;
            case 13: {
                // Event 13, inbound by the actor: the clock stops, everyone except 2 and 5 walks
                // on the ground, and the actor holds the ball facing its side. actionFlagsSet
                // makes layout 2 release the high-role players.
                GameController.timerRunning = false;
                GameController.scoreReady = (GameController.sideActors[actor].onSideA ? (GameController.sideActors[actor].posX > 35328) : (GameController.sideActors[actor].posX < 35328));
                for (int i = 0; i < 6; ++i) {
                    if (i != 2 && i != 5) {
                        GameController.sideActors[i].selected = false;
                        GameController.sideActors[i].posZ = 0;
                        GameController.sideActors[i].setAnim(19);
                    }
                }
                GameController.sideActors[actor].selected = true;
                GameController.sideActors[actor].setFacing(27, GameController.sideActors[actor].onSideA ? 0 : 1);
                GameController.ball.setAnim(0);
                GameController.ball.setAnim(1);
                GameController.ball.ballOwner = actor;
                GameController.ball.lastOwner = actor;
                GameController.sideActors[actor].setAnim(10);
                Cursor.actionFlagsSet = true;
                GameController.setLayoutA(2);
                Cursor.actionFlagsSet = false;
                // Roles 2 and 131072 drop a step. Side A's inbounder then takes 2; for side B, the
                // player picked by findNearest (actor 0 in the tutorial) takes 131072.
                for (int i = 0; i < 6; ++i) {
                    if (GameController.sideActors[i].teamMask == 2 || GameController.sideActors[i].teamMask == 131072) {
                        GameController.sideActors[i].teamMask = GameController.sideActors[i].teamMask << 1;
                    }
                }
                if (GameController.sideActors[actor].isSideA) {
                    GameController.sideActors[actor].teamMask = 2;
                } else {
                    GameController.sideActors[(gameMode == 4) ? 0 : GameController.sideActors[actor].findNearest(true, -1, false)].teamMask = 131072;
                }
                randomInRange(0, 100);
                scrollCamera(true);
                return;
            }
            case 14: {
                // Event 14 hands the ball to pairIndex with ball animation 18. On side A, roles 4
                // and 2 swap and the receiver's slot is freed.
                GameController.sideActors[actor].selected = false;
                GameController.setLayoutA(3);
                for (int i = 0; i < 6; ++i) {
                    if (i != actor && i != 5 && i != 2) {
                        GameController.sideActors[i].setAnim(0);
                    }
                }
                if (GameController.sideActors[actor].isSideA) {
                    GameController.sideActors[actor].teamMask = 4;
                    GameController.sideActors[GameController.sideActors[actor].pairIndex].teamMask = 2;
                }
                GameController.ball.setAnim(0);
                GameController.ball.setAnim(18);
                GameController.ball.takeBall(GameController.sideActors[actor].pairIndex, 0);
                int slot = GameController.sideActors[GameController.sideActors[actor].pairIndex].slot;
                GameController.sideActors[GameController.sideActors[actor].pairIndex].setAnim(11);
                GameController.sideActors[GameController.sideActors[actor].pairIndex].slot = slot;
                if (GameController.sideActors[actor].isSideA && GameController.sideActors[GameController.sideActors[actor].pairIndex].slotIndex != -1) {
                    GameController.slotUsed[GameController.sideActors[GameController.sideActors[actor].pairIndex].slotIndex] = -1;
                }
                GameController.sideActors[actor].release();
                GameController.scoreReady = (GameController.sideActors[actor].onSideA ? GameController.sideActors[actor].posX > 35328 : GameController.sideActors[actor].posX < 35328);
                if (GameController.swapSides != GameController.sideActors[actor].isSideA) {
                    return;
                }
                break;
            }
            case 15:
                // Event 15 clears all animations and marks, and drops roles 2 and 131072 a step.
                for (int i = 0; i < 6; ++i) {
                    GameController.sideActors[i].setAnim(-1);
                    GameController.sideActors[i].markTarget = -1;
                    if (GameController.sideActors[i].teamMask == 2 || GameController.sideActors[i].teamMask == 131072) {
                        GameController.sideActors[i].teamMask <<= 1;
                    }
                }
                break;
            case 18:
                // Event 18 picks two players with findNearest and starts animation 12 on each, unless
                // it is in state 27, 12, 15, 25, 4 or -1. Any other player in state 12 is reset.
                // The first pick takes the controlled role.
                if (GameController.ball.hasState(12)) {
                    // Distances are measured from the ball when hasBallOnSideA is true, else from
                    // the basket chosen by facingA.
                    final Cursor source = (GameController.ball.hasBallOnSideA() ? GameController.ball : GameController.baskets[GameController.facingA ? 1 : 0]);
                    int nearestA = source.findNearest(true, -1, false);
                    // Tutorial step 7 forces actor 0 while its prompt is pending.
                    if (GameController.tutorialStep == 7 && GameController.gameMode == 4 && !GameController.promptDone) {
                        nearestA = 0;
                    }
                    if (GameController.sideActors[nearestA].state != 27 && GameController.sideActors[nearestA].state != 12 && GameController.sideActors[nearestA].state != 15 && GameController.sideActors[nearestA].state != 25 && GameController.sideActors[nearestA].state != 4 && GameController.sideActors[nearestA].state != -1) {
                        GameController.sideActors[nearestA].setAnim(12);
                        GameController.sideActors[nearestA].pose = 50;
                    }
                    if (GameController.sideActors[nearestA].teamMask != 2 && GameController.sideActors[nearestA].teamMask != 131072) {
                        for (int i = 0; i < 6; ++i) {
                            if (GameController.sideActors[i].teamMask == 2 || GameController.sideActors[i].teamMask == 131072) {
                                GameController.sideActors[i].teamMask <<= 1;
                            }
                        }
                        GameController.sideActors[nearestA].teamMask >>= 1;
                    }
                    final int nearestB = source.findNearest(false, -1, false);
                    if (GameController.sideActors[nearestB].state != 27 && GameController.sideActors[nearestB].state != 12 && GameController.sideActors[nearestB].state != 15 && GameController.sideActors[nearestB].state != 25 && GameController.sideActors[nearestB].state != 4 && GameController.sideActors[nearestB].state != -1) {
                        GameController.sideActors[nearestB].setAnim(12);
                        GameController.sideActors[nearestB].pose = 50;
                    }
                    for (int i = 0; i < 6; ++i) {
                        if (i != nearestA && i != nearestB && GameController.sideActors[i].state == 12) {
                            GameController.sideActors[i].setAnim(0);
                        }
                    }
                }
                break;
            case 27:
                // Event 27 ends the match: the clocks stop, and pendingAction picks 7 when side A
                // leads, else 8. drawMessage then runs the end sequence.
                timeLeftMs = 24000;
                GameController.timerActive = false;
                GameController.timerRunning = false;
                GameController.setPhase(0);
                GameController.pendingAction = (GameController.scores[0] > GameController.scores[19]) ? 7 : 8;
                break;
            case 30:
                // Event 30 signals violation kind violationKind; an actionFlags entry of 1
                // suppresses that kind. Kinds 3..5 add to stat 11 and to round stat 14+roundIndex,
                // which is at most 18 and stays inside one side's 19 entries.
                if (GameController.actionFlags[GameController.violationKind] == 1) {
                    return;
                }
                GameController.activeActor = actor;
                GameController.msgTicks = 0;
                GameController.messageFrame = 0;
                GameController.msgKind = GameController.violationKind;
                GameController.partnerActor = -1;
                GameController.timerActive = false;
                GameController.timerRunning = false;
                GameController.replayPhase = 0;
                GameController.setPhase(0);
                GameController.handleEvent(actor, 15);
                if (GameController.violationKind >= 3 && GameController.violationKind <= 5) {
                    GameController.addScore(GameController.activeActor, 11, 1);
                    GameController.addScore(GameController.activeActor, 14 + GameController.roundIndex, 1);
                }
                // Kind 1, the shot clock expiry, plays no sound.
                if (GameController.violationKind == 1) {
                    return;
                }
                playSound(8, false);
                return;
            case 31:
                // Event 31: sideMode for the next inbound follows sideIndex in rounds 0 and 1, is
                // flipped in round 2, and is unchanged in later rounds. Message 7 then opens score
                // screen 39 when it ends.
                GameController.setPhase(0);
                GameController.handleEvent(actor, 15);
                if (GameController.roundIndex != 0 && GameController.roundIndex != 1) {
                    if (GameController.roundIndex == 2) {
                        Cursor.sideMode = (GameController.sideIndex == 0 ? 3 : 0);
                    }
                } else {
                    Cursor.sideMode = (GameController.sideIndex == 0 ? 0 : 3);
                }
                GameController.timerRunning = false;
                GameController.timeLeftMs = 24000;
                GameController.timerActive = false;
                GameController.msgKind = 7;
                GameController.msgTicks = 0;
                GameController.messageFrame = 0;
                return;
            default:
                break;
        }
    }

    /**
     * Counts the clocks in tickTime units. Returns 1 when the shot clock has run out, else -1.
     */
    private static int updateTimer() {
        GameController.frameDelta = 0L;
        if (GameController.timerRunning) {
            GameController.frameDelta = GameController.tickTime - GameController.lastTime;
            if (GameController.matchType == 1) {
                GameController.roundTimeMs -= GameController.frameDelta;
            }
            // A round clock between 2 and 799 snaps to 1, so the next frame that counts at least 1
            // takes it below 0.
            if (roundTimeMs < 800L && roundTimeMs > 1L) {
                roundTimeMs = 1L;
            }
            GameController.lastTime = GameController.tickTime;
            // Once true, scoreReady stays true until an event works it out again.
            if (!GameController.scoreReady) {
                if (GameController.ball.hasBall()) {
                    GameController.scoreReady = GameController.sideActors[GameController.ball.ballOwner].onSideA ? (GameController.sideActors[GameController.ball.ballOwner].posX > 35328) : (GameController.sideActors[GameController.ball.ballOwner].posX < 35328);
                } else {
                    GameController.scoreReady = (GameController.facingA ? (GameController.ball.posX > 35328) : (GameController.ball.posX < 35328));
                }
            }
            if (timerActive) {
                timeLeftMs = (int) (timeLeftMs - frameDelta);
                if (timeLeftMs < 0) {
                    // Unless actionFlags[1] or ball state 4 suppresses it, expiry blames the
                    // holder; otherwise the clock is held at 1.
                    if (GameController.actionFlags[1] != 1 && !GameController.ball.hasState(4)) {
                        GameController.activeActor = GameController.ball.ballOwner;
                        return 1;
                    }
                    GameController.timeLeftMs = 1;
                }
            }
        } else {
            // Stopped clocks keep lastTime current, so no time is counted when they restart.
            GameController.lastTime = GameController.tickTime;
        }
        return -1;
    }

    private static int minutesOrSeconds(int kind) {
        // Kind 0 gives minutes, any other kind seconds within the minute: 125000 gives 2 and 5.
        return (int) ((kind == 0) ? GameController.roundTimeMs / 60000L : GameController.roundTimeMs / 1000L % 60L);
    }

    /**
     * Fresh tallies every frame. slotCountA counts actors 0..4 per zone (0..32) and side; actor 5
     * is not counted. slotCountB counts occupied slots by zoneRow row, in column 0 for slotUsed
     * values 0 and 1 and column 1 otherwise.
     */
    private static void buildCounts() {
        // New arrays on every frame, so all counts start at 0.
        GameController.slotCountA = new byte[33][2];
        GameController.slotCountB = new byte[13][2];
        for (int i = 0; i <= 4; ++i) {
            GameController.sideActors[i].zone = zoneOf(i);
            GameController.slotCountA[GameController.sideActors[i].zone][GameController.sideActors[i].isSideA ? 0 : 1]++;
        }
        for (int i = 0; i <= 31; ++i) {
            if (GameController.slotUsed[i] != -1) {
                // Slot 32 is not counted.
                slotCountB[zoneRow(i)][(GameController.slotUsed[i] <= 1) ? 0 : 1]++;
            }
        }
    }

    // court zone of a player, mirrored for the right half
    private static int zoneOf(final int actor) {
        // x in 27776..42880 (108.5..167.5 px) is the centre zone 32. Any other x right of 35328 is
        // mirrored and gets 16 added, so zones 0..15 and 16..31 match across the halves. Example:
        // x 50000, y 20000 mirrors to 20656, falls in the y ≤ 24532 row and the x ≤ 23056 column,
        // and gives 10 + 16 = 26.
        int x = GameController.sideActors[actor].posX;
        final int y = GameController.sideActors[actor].posY;
        int mirrored = 0;
        if (x >= 27776 && x <= 42880) {
            return 32;
        }
        if (x >= 35328) {
            mirrored = 1;
            x = 35328 - (x - 35328);
        }
        // Rows by y: up to 16296, 19704, 24532, 29928 and beyond. Columns by x: up to 9840, 16448,
        // 23056 and beyond, with the top and bottom rows split only at 16448.
        int zone = (y <= 16296) ? ((x <= 16448) ? 6 : 7) : ((y <= 19704) ? ((x <= 9840) ? 0 : ((x <= 16448) ? 3 : ((x <= 23056) ? 8 : 9))) : ((y <= 24532) ? ((x <= 9840) ? 1 : ((x <= 16448) ? 4 : ((x <= 23056) ? 10 : 11))) : ((y <= 29928) ? ((x <= 9840) ? 2 : ((x <= 16448) ? 5 : ((x <= 23056) ? 12 : 13))) : ((x <= 16448) ? 14 : 15))));
        if (mirrored != 0) {
            zone += 16;
        }
        return zone;
    }

    /**
     * zoneTable has 17 rows of 3 bytes, and zones 16..31 reuse the rows of 0..15. This reads byte
     * 0.
     */
    public static int zonePoints(int zone) {
        if (zone >= 16) {
            zone -= 16;
        }
        return GameController.zoneTable[zone * 3];
    }

    public static int zoneRow(int zone) {
        // Row 6 for the centre zone, the row from zoneTable byte 1 for zones 0..15, and 7 more for
        // zones 16..31. slotCountB's 13 rows hold these when byte 1 is 0..5.
        if (zone == 32) {
            return 6;
        }
        if (zone >= 16) {
            return GameController.zoneTable[(zone - 16) * 3 + 1] + 7;
        }
        return GameController.zoneTable[zone * 3 + 1];
    }

    private static void setLayoutA(int event) {
        int layout;
        // Events 0, 2 and 3 apply layout 100 to high roles and layout 101 to low roles. Any other
        // event leaves the layout alone.
        switch (event) {
            case 0: {
                layout = 100;
                break;
            }
            case 2: {
                layout = 100;
                break;
            }
            case 3: {
                layout = 100;
                break;
            }
            default: {
                return;
            }
        }
        setLayoutB(layout);
        applyLayout(101);
    }

    private static void applyLayout(int layout) {
        // Low-role actors except 2 and 5 are released; every other actor loses its slot.
        if (layout == 101) {
            for (int i = 0; i < 6; ++i) {
                if ((GameController.sideActors[i].teamMask & 0xFFFF) != 0x0 && i != 2 && i != 5) {
                    GameController.sideActors[i].release();
                } else {
                    GameController.sideActors[i].slotIndex = -1;
                }
            }
        }
    }

    private static void setLayoutB(int layout) {
        if (layout == 100) {
            // High-role actors except 2 and 5 mark their opposite number, 0 with 3 and 1 with 4,
            // and lose their target slot. Everyone else clears both.
            for (int i = 0; i < 6; ++i) {
                if ((GameController.sideActors[i].teamMask & 0x7FFF0000) != 0x0 && i != 2 && i != 5) {
                    GameController.sideActors[i].targetSlot = -1;
                    GameController.sideActors[i].markIndex = ((i >= 3) ? (i - 3) : (i + 3));
                    if (Cursor.actionFlagsSet) {
                        GameController.sideActors[i].release();
                    } else {
                        GameController.sideActors[i].slotIndex = -1;
                        GameController.sideActors[i].resetMark();
                    }
                } else {
                    GameController.sideActors[i].targetSlot = -1;
                    GameController.sideActors[i].markIndex = -1;
                }
            }
        }
    }

    /**
     * The target is a slot position from positionPairs, or the marked player's position, plus the
     * tile offsets in 1/256 px; direction mirrors the x offset for side B. arrived is cleared
     * before the early return, so a player with neither a slot nor a mark stays not arrived.
     */
    public static void moveToPosition(int actor, int minDx, int maxDx, int minDy, int maxDy) {
        int direction = GameController.sideActors[actor].onSideA ? 1 : -1;
        GameController.sideActors[actor].arrived = false;
        // Random offsets in whole pixels, shifted to 1/256 px: a draw of 3 becomes 768.
        final int offsetX = Cursor.randomBetween(minDx, maxDx) << 8;
        final int offsetY = Cursor.randomBetween(minDy, maxDy) << 8;

        if (GameController.sideActors[actor].slotIndex != -1) {
            GameController.sideActors[actor].targetX = offsetX * direction + GameController.positionPairs[GameController.sideActors[actor].slotIndex << 1];
            GameController.sideActors[actor].targetY = offsetY + GameController.positionPairs[(GameController.sideActors[actor].slotIndex << 1) + 1];
        } else {
            if (GameController.sideActors[actor].markIndex == -1) {
                return;
            }
            GameController.sideActors[actor].targetX = GameController.sideActors[GameController.sideActors[actor].markIndex].posX - direction * offsetX;
            GameController.sideActors[actor].targetY = GameController.sideActors[GameController.sideActors[actor].markIndex].posY + offsetY;
        }
        GameController.sideActors[actor].startMove();
    }

    public static int getPassTarget(int actor) {
        // Partners are 0 with 1 and 3 with 4. Actors 2 and 5 have none and get -1.
        if (actor == 0) {
            return 1;
        }
        if (actor == 1) {
            return 0;
        }
        if (actor == 3) {
            return 4;
        }
        if (actor == 4) {
            return 3;
        }
        System.out.println("GetPassTarget Error");
        return -1;
    }

    private static void tickShake() {
        // Post-decrement: shakeTicks 3 gives three shaking frames.
        if (shakeTicks-- > 0) {
            shakeX = ((shakeX >= 0) ? -2 : 2);
            shakeY = ((shakeY >= 0) ? -2 : 2);
        } else if (shakeX != 0 || shakeY != 0) {
            shakeY = (shakeX = 0);
            redrawMessage = true;
        }
    }

    /**
     * Follows the ball holder, or the loose ball, in pixels (positions >> 8). With snap true the
     * camera snaps; otherwise it moves at most |velocity| + 1 px per frame, and at least 2.
     */
    private static void scrollCamera(final boolean snap) {
        final boolean onSideA = GameController.sideActors[0].onSideA;
        int targetX;
        int targetY;
        int velX;
        int velY;
        if (GameController.ball.hasBall()) {
            // Holder position and speed in pixels.
            targetX = GameController.sideActors[GameController.ball.ballOwner].posX >> 8;
            targetY = GameController.sideActors[GameController.ball.ballOwner].posY >> 8;
            velX = GameController.sideActors[GameController.ball.ballOwner].velX >> 8;
            velY = GameController.sideActors[GameController.ball.ballOwner].velY >> 8;
            // Holder states 25 and 10 turn scrollFlag off and cut the speed to ±1.
            if (GameController.sideActors[GameController.ball.ballOwner].state == 25 || GameController.sideActors[GameController.ball.ballOwner].state == 10) {
                GameController.scrollFlag = false;
                velX = ((velX < 0) ? -1 : 1);
            } else {
                GameController.scrollFlag = true;
            }
        } else {
            targetX = GameController.ball.posX >> 8;
            targetY = GameController.ball.posY >> 8;
            velX = GameController.ball.velX >> 8;
            velY = 0;
            if (GameController.ball.hasState(12320)) {
                GameController.scrollFlag = false;
                velX = ((velX < 0) ? -1 : 1);
            } else {
                GameController.scrollFlag = true;
            }
        }
        final int oldCameraX = GameController.cameraX;
        int minOffset;
        int maxOffset;
        if (onSideA) {
            // The target stays 15 to 18 px from the left screen edge when facingA is set, else 110
            // to 113 px.
            minOffset = (GameController.facingA ? 15 : 110);
            maxOffset = (GameController.facingA ? 18 : 113);
        } else {
            minOffset = (GameController.facingA ? 15 : 110);
            maxOffset = (GameController.facingA ? 18 : 113);
        }
        // step is |velX|, at least 1; the camera moves step + 1 px per frame.
        final int step = (velX < 0) ? (-velX) : ((velX == 0) ? 1 : velX);
        // With facingA set, target 200, cameraX 150 and velX 2: 150 is below 200 - 18 and the gap
        // of 32 exceeds 3, so cameraX becomes 153.
        if (GameController.cameraX > targetX - minOffset) {
            if (!snap && GameController.cameraX - (targetX - minOffset) > step + 1) {
                GameController.cameraX = GameController.cameraX - step - 1;
            } else {
                GameController.cameraX = targetX - minOffset;
            }
        } else if (GameController.cameraX < targetX - maxOffset) {
            if (!snap && targetX - maxOffset - GameController.cameraX > step + 1) {
                GameController.cameraX = GameController.cameraX + step + 1;
            } else {
                GameController.cameraX = targetX - maxOffset;
            }
        }
        // With no vertical speed the target is held 60 to 63 px below the camera top. Otherwise
        // the camera moves by velY while it is outside that band in the direction of travel.
        if (velY == 0) {
            if (GameController.cameraY > targetY - 60) {
                GameController.cameraY = targetY - 60;
            } else if (GameController.cameraY < targetY - 63) {
                GameController.cameraY = targetY - 63;
            }
        } else if ((GameController.cameraY > targetY - 63 && velY < 0) || (GameController.cameraY < targetY - 60 && velY > 0)) {
            GameController.cameraY += velY;
        }
        if (GameController.cameraX < 0) {
            GameController.cameraX = 0;
        } else if (GameController.cameraX > GameController.scrollMaxX) {
            GameController.cameraX = GameController.scrollMaxX;
        }
        // With scrollFlag set the camera stays at least 5 px inside either scroll limit, easing in
        // by one pixel per frame unless snap is set.
        if (GameController.cameraX < 5 && GameController.scrollFlag) {
            GameController.cameraX = snap ? 5 : oldCameraX + 1;
            if (GameController.cameraX > 5) {
                GameController.cameraX = 5;
            }
        } else if (GameController.cameraX > GameController.scrollMaxX - 5 && GameController.scrollFlag) {
            GameController.cameraX = snap ? GameController.scrollMaxX - 5 : oldCameraX - 1;
            if (GameController.cameraX < GameController.scrollMaxX - 5) {
                GameController.cameraX = GameController.scrollMaxX - 5;
            }
        }
        final int maxCameraY = GameController.scrollMaxY + 13;
        if (GameController.cameraY < 0) {
            GameController.cameraY = 0;
        } else if (GameController.cameraY > maxCameraY) {
            GameController.cameraY = maxCameraY;
        }
    }

    public static void setColor(int color) {
        graphics.setColor(color);
    }

    private static void fillRectBordered(int fillColor, int borderColor, int x, int y, int width, int height) {
        // -1 skips the fill or the border. The clip is widened by 1 px and reset to the full
        // screen afterwards, so any clip set before the call is lost.
        graphics.setClip(x - 1, y - 1, width + 2, height + 2);
        if (fillColor != -1) {
            setColor(fillColor);
            graphics.fillRect(x, y, width, height);
        }
        if (borderColor != -1 && borderColor != fillColor) {
            setColor(borderColor);
            graphics.drawRect(x, y, width - 1, height - 1);
        }
        graphics.setClip(0, 0, 128, 128);
    }

    public static int drawText(String text, int x, int y, int anchor) {
        // Wraps at 128 px and draws in one call.
        return drawWrappedText(text, x, y, anchor, 128, true);
    }

    private static int drawTextAt(String text, int x, int y, int anchor, int maxWidth) {
        return drawWrappedText(text, x, y, anchor, maxWidth, true);
    }

    // first pass measures line breaks, second pass draws
    private static int drawWrappedText(String text, int startX, int startY, int anchor, int wrapWidth, boolean draw) {
        // A null text draws nothing and has height 0.
        if (text == null) {
            return 0;
        }
        boolean newLine = true;
        int charCount = text.length();
        int line = 0;
        // Anchor bits: the low 4 bits are the palette, 0x20 right-aligns at x, 0x10 centres on x,
        // and 0x40 centres the block on y. 4112 centres and 4128 right-aligns.
        int palIndex = anchor & 0xf;
        // Line pitch is the font height plus 5, or plus 3 in the tutorial.
        int lineHeight = (sprites[5].sizes[1] & 0xFF) + 5;
        if (GameController.gameMode == 4) {
            lineHeight = (sprites[5].sizes[1] & 0xFF) + 3;
        }
        int textHeight = lineHeight - 5;
        int lineWidth = 0;
        int widthAtSpace = 0;
        int lastSpace = 0;
        int textX = startX;
        int textY = startY;
        maxLineWidth = 0;
        if (draw) {
            // The measuring pass fills lineWidths and returns the height used for vertical
            // centring.
            textHeight = drawWrappedText(text, startX, startY, anchor, wrapWidth, false);
            if ((anchor & 0x40) != 0x0) {
                textY -= textHeight >> 1;
            }
        }
        for (int i = 0; i < charCount; ++i) {
            if (newLine) {
                if ((anchor & 0x20) != 0x0) {
                    textX = startX - lineWidths[line];
                } else if ((anchor & 0x10) != 0x0) {
                    textX = startX - (lineWidths[line] >> 1);
                } else {
                    textX = startX;
                }
                lastSpace = 0;
                lineWidth = 0;
                widthAtSpace = 0;
                newLine = false;
            }
            int ch = text.charAt(i);
            boolean specialGlyph = true;
            // Unicode Cyrillic capitals 1040..1071 and small letters 1072..1103 share glyphs
            // 128..159, Yo in either case takes glyph 160, and a few Latin Extended letters map to
            // fixed glyphs. All other characters go through fontMap, and those below 33 or past its
            // end are skipped.
            if (ch >= 1040 && ch <= 1071) {
                ch = ch - 1040 + 128;
            } else if (ch >= 1072 && ch <= 1103) {
                ch = ch - 1072 + 128;
            } else if (ch == 1025) {
                ch = 160;
            } else if (ch == 1105) {
                ch = 160;
            } else if (ch == '\u0141' || ch == '\u0140') {
                ch = 162;
            } else if (ch == '\u0131' || ch == '\u0130') {
                ch = 163;
            } else if (ch == '\u011E' || ch == '\u011F') {
                ch = 161;
            } else if (ch == '\u0170' || ch == '\u0171') {
                ch = 115;
            } else if (ch == '\u0150' || ch == '\u0151') {
                ch = 112;
            } else if (ch == '\u015E' || ch == '\u015F') {
                ch = 164;
            } else if (ch == '\u0122' || ch == '\u0123') {
                ch = 104;
            } else if (ch == '\u0118' || ch == '\u0119') {
                ch = 165;
            } else {
                specialGlyph = false;
            }
            // A space adds 5 px and is remembered as a break point.
            if (ch == 32 && !specialGlyph) {
                lastSpace = i;
                widthAtSpace = lineWidth;
                textX += 5;
                lineWidth += 5;
                continue;
            }
            // '^' forces a new line.
            if (ch == 94 && !specialGlyph) {
                lineWidths[line] = lineWidth;
                if (lineWidth > maxLineWidth) {
                    maxLineWidth = lineWidth;
                }
                ++line;
                textY += lineHeight;
            } else {
                // Codes below 33 or past the end of fontMap are skipped.
                if (ch < 33 || ch >= fontMap.length) {
                    continue;
                }
                if (!specialGlyph) {
                    ch = fontMap[ch];
                }
                // Each glyph advances by its width minus 1.
                int glyphAdvance = sprites[5].getWidth(ch) - 1;
                lineWidth += glyphAdvance;
                if (draw) {
                    // Drawing pass: a glyph that would overrun its line's measured width starts
                    // the next line and is retried.
                    if (lineWidth > lineWidths[line]) {
                        newLine = true;
                        ++line;
                        textY += lineHeight;
                        --i;
                    } else {
                        sprites[5].drawGroup(graphics, ch, textX, textY, 0, 0, 0, palIndex);
                    }
                    textX += glyphAdvance;
                    continue;
                }
                if (lineWidth <= wrapWidth) {
                    continue;
                }
                // Measuring pass: the line is cut at the last space, and scanning resumes after
                // it.
                lineWidths[line] = widthAtSpace;
                maxLineWidth = wrapWidth;
                i = lastSpace;
                ++line;
            }
            textHeight += lineHeight;
            newLine = true;
        }
        lineWidths[line] = lineWidth;
        if (lineWidth > maxLineWidth) {
            maxLineWidth = lineWidth;
        }
        return textHeight;
    }

    /*
    *
    * Input handling
    */

    public static boolean isKeyHeld(int key) {
        // True if any bit of the mask is held; one mask may cover several keys.
        if ((GameController.keysDown & key) != 0x0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyPressed(int key) {
        // True if any bit of the mask was pressed since the previous frame's latch.
        if ((GameController.keysPressed & key) != 0x0) {
            return true;
        }
        return false;
    }

    private static int keyBit(int keycode) {
        // Returns bit i for keyCodes[i]. Unknown codes, or calls before the tables have loaded,
        // give 0.
        if (keyCodes != null) {
            for (int i = 0; i < 19; ++i) {
                if (GameController.keyCodes[i] == keycode) {
                    return 1 << i;
                }
            }
        }
        return 0;
    }

    protected final void keyPressed(int keycode) {
        // Runs on the platform's event thread. Presses gather in keyMaskDown until the next frame
        // latches them.
        GameController.keyLast = keyBit(keycode);
        GameController.keyMaskDown |= GameController.keyLast;
        updateCombo();
    }

    // key sequence entered during a match that ends it immediately
    private static void updateCombo() {
        // Each press must make keyMaskDown equal the next sequence entry. The first step picks the
        // sequence; a wrong press, or a press outside an armed match, starts over. Two presses
        // between frames combine in keyMaskDown and so do not match.
        if (comboStep < 5) {
            if (screenState == GAMESTATE_MATCH && comboArmed) {
                if (comboKind == -1) {
                    if (keyMaskDown == comboKeysA[comboStep]) {
                        comboStep++;
                        comboKind = 0;
                    } else if (keyMaskDown == comboKeysB[comboStep]) {
                        comboStep++;
                        comboKind = 1;
                    } else if (keyMaskDown == comboKeysC[comboStep]) {
                        comboStep++;
                        comboKind = 2;
                    } else {
                        comboStep = 0;
                        comboKind = -1;
                    }
                } else if (keyMaskDown == comboKeysA[comboStep] && comboKind == 0) {
                    comboStep++;
                } else if (keyMaskDown == comboKeysB[comboStep] && comboKind == 1) {
                    comboStep++;
                } else if (keyMaskDown == comboKeysC[comboStep] && comboKind == 2) {
                    comboStep++;
                } else {
                    comboStep = 0;
                    comboKind = -1;
                }
            } else {
                comboStep = 0;
                comboKind = -1;
            }
        }
        // On completion, sequence A puts side A one point ahead and sequence B does the same for
        // side B, each moving to at least round 3, and A also sets pendingAction 7. All three set
        // the round clock to 1000.
        if (comboStep == 5) {
            if (comboKind == 0) {
                if (scores[0] <= scores[19]) {
                    scores[0] = (short) (scores[19] + 1);
                }
                if (roundIndex < 3) {
                    roundIndex = 3;
                }
                pendingAction = 7;
            } else if (comboKind == 1) {
                if (scores[19] <= scores[0]) {
                    scores[19] = (short) (scores[0] + 1);
                }
                if (roundIndex < 3) {
                    roundIndex = 3;
                }
            }
            roundTimeMs = 1000L;
            comboStep = 0;
            comboKind = -1;
        }
    }

    protected final void keyReleased(int keycode) {
        // Release bits gather in keyMaskUp until the next latch.
        GameController.keyMaskUp |= keyBit(keycode);
        GameController.keyLast = 0;
    }

    public static void clearKeys() {
        // Drops every latched and pending key.
        keyMaskUp = (keyMaskDown = 0);
        keyLast = (keysDown = 0);
        keysReleased = (keysPressed = 0);
        keysMerged = 0;
    }

    private static void clearSomeKeys() {
        // Removes bits 0x20, 0x4000 and 0x1 from keysDown, so those keys read as not held until
        // they are pressed again.
        keysDown &= 0xFFFFBFDF;
        keysDown &= 0xFFFFFFFE;
    }

    private static void updateKeyState() {
        // A press and a release within one frame leave the bit in keysPressed for this frame but
        // not in keysDown.
        keysPressed = keyMaskDown;
        keysReleased = keyMaskUp;
        keysDown |= keysPressed;
        keysDown &= ~keysReleased;
        // Pending masks are cleared so that each press is reported once.
        keyMaskDown = 0;
        keyMaskUp = 0;
        keysMerged = 0;
        keysMerged |= keysDown;
        keysMerged |= keysPressed;
    }

    public final void hideNotify() {
        // Remembers the playing sound before stopping every sound.
        savedSound = currentSound;
        stopAllSounds();
        clearKeys();
    }

    public final void showNotify() {
        // Short pause before reacting to being shown again.
        Thread.yield();
        try {
            Thread.sleep(200L);
        } catch (Exception ex) {
        }
        if (screenState == GAMESTATE_LOADING) {
            drawText(strings[loadingTextId], 64, 34, 16);
        } else if (screenState == GAMESTATE_MENU) {
            // Levels 0 and 5..7 return the focus to their last item.
            if (levelId == 0 || (levelId > 4 && levelId <= 7)) {
                focusItem = lastItem;
            }
            needsRedraw = true;
            introPending = true;
            titleMusicPending = true;
        } else if (screenState == GAMESTATE_MATCH) {
            gotoLevel(3, 0);
            introPending = true;
        }
        // Only sounds 0..2 are resumed.
        if (savedSound == 0 || savedSound == 1 || savedSound == 2) {
            playSound(savedSound, false);
            savedSound = -1;
        }
    }

    private static String[] readStringTable(byte[] data) {
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            // Format: an unsigned 16-bit count, then that many strings in the
            // DataOutputStream.writeUTF form. Any read error gives null.
            String[] str = new String[stream.readUnsignedShort()];
            for (int i = 0; i < str.length; i++) {
                str[i] = stream.readUTF();
            }
            stream.close();
            return str;
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * The header has three little-endian 16-bit sizes headLen, tailLen and blockLen. The image is
     * the headLen-byte head, block number index of the blockLen-byte blocks, then the tailLen-byte
     * tail, and the blocks start 2 bytes after head and tail. Example: headLen 10, tailLen 4,
     * blockLen 20 and index 1 copy bytes 42..61 and build a 34-byte image.
     */
    public static Image loadFrame(byte[] data, int index) {
        int headLen = readU16(data, 0);
        int tailLen = readU16(data, 2);
        int blockLen = readU16(data, 4);
        byte[] tmpData = new byte[headLen + tailLen + blockLen];
        System.arraycopy(data, 6, tmpData, 0, headLen);
        System.arraycopy(data, 6 + headLen, tmpData, headLen + blockLen, tailLen);
        System.arraycopy(data, 6 + headLen + tailLen + 2 + (index * blockLen), tmpData, headLen, blockLen);
        return Image.createImage(tmpData, 0, headLen + blockLen + tailLen);
    }

    private static int readU16(byte[] data, int offset) {
        // Little-endian: bytes 0x34 and 0x12 give 0x1234.
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    }

    private static void drawTitle() {
        // Title loader, one step per frame, with the bar 128 * subState / 10 px wide: images,
        // tables, text, save, font, menu widgets, sounds and menu background. Step 10 opens level
        // 0.
        Cursor.matchPhase = -1;
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        fillRectBordered(16777215, -1, 0, 114, 128, 1);
        fillRectBordered(16777215, -1, 0, 119, 128, 1);
        fillRectBordered(0, -1, 0, 115, 128, 4);
        fillRectBordered(751292, -1, (128 - 128 * subState / 10) / 2, 115, 128 * subState / 10, 4);
        // The logo, once step 0 has loaded it, is drawn on every later step.
        if (logoImage != null) {
            graphics.drawImage(logoImage, (128 - logoImage.getWidth()) / 2, (128 - logoImage.getHeight()) / 2, 20);
        }
        switch (subState) {
            case 0: {
                fillRectBordered(0, -1, 0, 0, 128, 128);
                try {
                    logoImage = Image.createImage("/gl.png");
                    hintImage = Image.createImage("/new.png");
                } catch (Exception ex) {
                }
                break;
            }
            case 1: {
                loadTables();
                break;
            }
            case 2: {
                loadResourceIndex("/t");
                // Entries are read in ascending order because readResource only skips forward.
                strings = readStringTable(readResource(0));
                teamNames = readStringTable(readResource(1));
                teamLabels = readStringTable(readResource(2));
                packedData = readPacked(readResource(3));
                closeResource();
                break;
            }
            case 3: {
                sprites = new SpriteSheet[14];
                // Reads the save, creating it with defaults on the first run.
                saveRecord(false);
                // Options show the saved settings from the start, not only after a mode is chosen.
                difficulty = saveData[0];
                matchType = saveData[2];
                matchLength = saveData[7];
                break;
            }
            case 4: {
                loadResourceIndex("/f");
                sprites[5] = new SpriteSheet(readPacked(readResource(0)));
                sprites[5].loadImages(readResource(1), 2);
                closeResource();
                break;
            }
            case 5: {
                loadResourceIndex("/m");
                sprites[6] = new SpriteSheet(readPacked(readResource(0)));
                sprites[6].cacheFrames(0, 0, -1, -1, true);
                closeResource();
                break;
            }
            case 6: {
                loadSounds();
                break;
            }
            case 7: {
                loadResourceIndex("/m");
                sprites[7] = new SpriteSheet(readPacked(readResource(1)));
                sprites[7].cacheFrames(0, 0, -1, -1, true);
                final byte[] backgroundData = readResource(2);
                try {
                    GameController.menuBackground = Image.createImage(backgroundData, 0, backgroundData.length);
                } catch (Exception ex) {
                }
                closeResource();
                break;
            }
            // Steps 8 and 9 only drop keys and advance the bar. Step 10 drops the logo, sets
            // pendingSplash and opens level 0 with focus on its second item.
            case 10: {
                logoImage = null;
                subState = 0;
                clearKeys();
                pendingSplash = true;
                gotoLevel(0, 1);
                collectGarbage();
                return;
            }
            default: {
                clearKeys();
                break;
            }
        }
        ++subState;
    }

    private static void drawSplash() {
        // Splash loader, entered from the confirm dialog: splash image, map, court and HUD sheets,
        // tile buffer and Promotion setup, then level 1 with music.
        fillRectBordered(16737826, -1, 0, 0, 128, 128);
        drawText(strings[159], 64, 103, 16);
        fillRectBordered(16777215, -1, 0, 114, 128, 1);
        fillRectBordered(16777215, -1, 0, 119, 128, 1);
        fillRectBordered(0, -1, 0, 115, 128, 4);
        fillRectBordered(751292, -1, (128 - 128 * subState / 10) / 2, 115, 128 * subState / 10, 4);
        switch (subState) {
            case 1: {
                try {
                    splashImage = Image.createImage("/sp.png");
                } catch (Exception ex) {
                }
                break;
            }
            case 3: {
                loadResourceIndex("/bg");
                sprites[9] = new SpriteSheet(readResource(0));
                sprites[9].cacheFrames(0, 0, -1, -1, true);
                final byte[] mapHeader = readResource(1);
                // Header bytes 0 and 1 give the tiles across and down.
                GameController.mapCols = mapHeader[0];
                GameController.mapRows = mapHeader[1];
                GameController.mapWidth = GameController.mapCols << 4;
                GameController.mapHeight = GameController.mapRows << 4;
                // 20 columns give a 320 px map and scrollMaxX 180.
                GameController.scrollMaxX = GameController.mapWidth - 128 - 6 - 6;
                GameController.scrollMaxY = GameController.mapHeight - 128 + 3 + ((gameMode == 4) ? 6 : 0);
                GameController.mapTiles = readResource(2);
                // -1 marks the tile window as not yet painted.
                GameController.tileMaxY = -1;
                GameController.tileMinY = -1;
                GameController.tileMaxX = -1;
                GameController.tileMinX = -1;
                closeResource();
                break;
            }
            case 4: {
                // The /a stream stays open over steps 4 to 6, which read entries 0, 1 and 2 in
                // order; step 6 closes it.
                loadResourceIndex("/a");
                GameController.sprites[2] = new SpriteSheet(readPacked(readResource(0)));
                GameController.sprites[2].cacheFrames(0, 0, -1, -1, true);
                for (int i = 0; i < 10; ++i) {
                    GameController.sprites[2].copyFrame(0, i, 1, 0);
                }
                break;
            }
            case 5: {
                GameController.sprites[3] = new SpriteSheet(readPacked(readResource(1)));
                GameController.preferPrebuilt = true;
                GameController.sprites[3].cacheFrames(0, 0, -1, -1, true);
                GameController.preferPrebuilt = false;
                break;
            }
            case 6: {
                GameController.sprites[4] = new SpriteSheet(readPacked(readResource(2)));
                GameController.preferPrebuilt = true;
                GameController.sprites[4].cacheFrames(0, 0, 3, -1, false);
                GameController.preferPrebuilt = false;
                sprites[4].cacheFrames(0, 4, -1, -1, true);
                closeResource();
                break;
            }
            case 8: {
                // Tile cache of 9 x 8 tiles of 16 px.
                GameController.tileImage = Image.createImage(144, 128);
                GameController.tileGraphics = GameController.tileImage.getGraphics();
                break;
            }
            case 9: {
                Promotion.attach(GameController.midlet);
                break;
            }
            case 10: {
                subState = 0;
                clearKeys();
                pendingSplash = true;
                playSound(0, false);
                gotoLevel(1, 0);
                collectGarbage();
                return;
            }
            default:
                break;
        }
        ++subState;
    }

    private static byte[] readPacked(final byte[] data) {
        // Format: a 16-bit field that is read past, a big-endian 32-bit length, then that many
        // payload bytes. Any failure gives null.
        try {
            final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            stream.readUnsignedShort();
            final byte[] tmp = new byte[4];
            stream.readFully(tmp);
            final byte[] payload = new byte[readInt32(tmp)];
            stream.readFully(payload);
            stream.close();
            return payload;
        } catch (Exception ex2) {
            return null;
        }
    }

    private static int readInt32(final byte[] buff) {
        // Big-endian 32-bit value from four bytes.
        return buff[0] << 24 | ((buff[1] & 0xFF) << 16) | ((buff[2] & 0xFF) << 8) | (buff[3] & 0xFF);
    }

    /**
     * Save layout as used here. 0, 2 and 7 hold difficulty, B and C for ordinary modes, and 1, 3 and
     * 8 the same for mode 3. 6 becomes 1 once level 8 or the tutorial has been entered. 9 is the
     * series team or -1, 10..19 its opponents and 20 the index of the next one. 21 holds flag
     * bits, and 22 and 23 mark an unseen Promotion menu and help. With clearAll false, 0, 2, 4..7,
     * 10..20, 22 and 23 are kept.
     */
    private static void resetSave(boolean clearAll) {
        if (clearAll) {
            // A full reset starts from zeros, sets bytes 4 and 5 to 1 and marks both Promotion
            // entries unseen.
            saveData = new byte[24];
            saveData[0] = 0;
            saveData[5] = 1;
            saveData[4] = 1;
            saveData[22] = 1;
            saveData[23] = 1;
        }
        // Both paths clear actionFlags and reset the series team, the mode 3 settings and the flag
        // byte 21.
        for (int i = 0; i < actionFlags.length; ++i) {
            actionFlags[i] = 0;
        }
        saveData[1] = 0;
        saveData[3] = 0;
        saveData[8] = 0;
        saveData[21] = 33;
        saveData[9] = -1;
    }

    private static void saveRecord(boolean write) {
        try {
            // Opens the store, creating it if needed. An empty store gets a default record first.
            recordStore = RecordStore.openRecordStore("NBA", true);
            recordEnum = recordStore.enumerateRecords(null, null, false);
            int recordId;
            byte[] buff = saveData;
            int len = saveData.length;
            if (!recordEnum.hasNextElement()) {
                resetSave(true);
                buff = saveData;
                recordStore.addRecord(buff, 0, buff.length);
            }
            // write true overwrites the first record with saveData; false reads that record into
            // saveData. Exceptions are caught and ignored.
            if (write) {
                if (recordEnum.hasNextElement()) {
                    recordId = recordEnum.nextRecordId();
                    recordStore.setRecord(recordId, buff, 0, len);
                }
            } else if (recordEnum.hasNextElement()) {
                recordId = recordEnum.nextRecordId();
                recordStore.getRecord(recordId, buff, 0);
            }
            recordStore.closeRecordStore();
            recordEnum.destroy();
            recordStore = null;
            recordEnum = null;
        } catch (Exception ex2) {
        }
    }

    private static void loadResourceIndex(String filename) {
        // Any previous stream is closed first.
        closeResource();
        try {
            // Loads through String's class with an absolute path.
            resourceStream = filename.getClass().getResourceAsStream(filename);
            // Header: a count byte, then count little-endian 32-bit offsets. Entry i spans
            // offsets[i] to offsets[i + 1], so count - 1 entries can be read.
            resourceCount = resourceStream.read();
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; ++i) {

                resourceOffsets[i] = (resourceStream.read() & 0xFF);
                resourceOffsets[i] |= (resourceStream.read() & 0xFF) << 8;
                resourceOffsets[i] |= (resourceStream.read() & 0xFF) << 16;
                resourceOffsets[i] |= (resourceStream.read() & 0xFF) << 24;

            }
            resourceCursor = 0;
        } catch (Exception ex) {
        }
        collectGarbage();
    }

    private static byte[] readResource(int index) {
        byte[] res = null;
        // Reads forward only, skipping from the current entry. An entry before resourceCursor
        // returns null, as does an empty one. With offsets 0, 100 and 250 and the cursor at 0,
        // entry 1 skips 100 bytes and reads 150.
        if (index >= 0 && index < resourceCount - 1) {
            int size = resourceOffsets[index + 1] - resourceOffsets[index];
            if (size == 0) {
                return null;
            }
            if (GameController.resourceCache == null) {
                try {
                    if (index < GameController.resourceCursor) {
                        return null;
                    }
                    for (int skip = GameController.resourceOffsets[index] - GameController.resourceOffsets[GameController.resourceCursor]; skip > 0; --skip) {
                        GameController.resourceStream.skip(1L);
                    }
                    res = new byte[size];
                    new DataInputStream(GameController.resourceStream).readFully(res);
                    GameController.resourceCursor = index + 1;
                } catch (Exception ex) {
                }
                collectGarbage();
            } else {
                res = GameController.resourceCache[index];
            }
        }
        return res;
    }

    private static void closeResource() {
        // Closes the stream and forgets the index, so readResource returns null until the next
        // loadResourceIndex.
        if (GameController.resourceStream != null) {
            try {
                GameController.resourceStream.close();
                GameController.resourceStream = null;
            } catch (Exception ex) {
            }
        }
        GameController.resourceOffsets = null;
        GameController.resourceCache = null;
        resourceCount = 0;
        collectGarbage();
    }

    private static void updateLevelInfo() {
        // Recomputes a level's selectable items after gotoLevel.
        GameController.redrawHud = true;
        if (GameController.levelId == 10 || GameController.levelId == 11) {
            GameController.menuOffset = 0;
        }
        if (GameController.levelId == 2) {
            // Main menu items 7 and 8 are selectable only when Promotion enables them.
            levelItems[7][4] = Promotion.menuEnabled ? (short) 1 : (short) -1;
            levelItems[8][4] = Promotion.helpEnabled ? (short) 1 : (short) -1;
        }
        GameController.scrollDown = true;
        if (GameController.levelId == 17 || GameController.levelId == 18) {
            // Settings levels show value text ids: difficulty from 0, matchType from 207, and
            // matchLength from 211 in points mode or 214 in timed mode.
            GameController.levelItems[GameController.firstItem][5] = (short) (0 + difficulty);
            GameController.levelItems[GameController.firstItem + 1][5] = (short) (207 + matchType);
            GameController.levelItems[GameController.firstItem + 2][5] = (short) (((GameController.matchType == 0) ? 211 : 214) + matchLength);
        }
        GameController.lastSelectable = GameController.lastItem;
        GameController.selectableCount = 0;
        // Finds the first selectable item and counts them. lastSelectable starts at lastItem, and
        // drawLevel narrows it.
        for (int i = GameController.firstItem; i <= GameController.lastItem; ++i) {
            if (GameController.levelItems[i][4] == 1) {
                if (GameController.selectableCount == 0) {
                    GameController.firstSelectable = i;
                }
                ++GameController.selectableCount;
            }
        }
        // With 7 selectable items and a limit of 5 there are 5 rows; a limit of -1 shows all 7.
        GameController.visibleItems = (GameController.levelInfo[GameController.levelId][5] != -1 && GameController.selectableCount > GameController.levelInfo[GameController.levelId][5]) ? GameController.levelInfo[GameController.levelId][5] : ((GameController.levelId == 2) ? 5 : GameController.selectableCount);
    }

    private static void updateNavigation() {
        // Confirm dialog: each page stays about 30 frames, and after the second page the splash
        // loader runs.
        if (confirmOpen) {
            ++confirmTicks;
            if (confirmTicks > 30) {
                if (confirmCount >= 1) {
                    GameController.screenState = 9;
                    confirmOpen = false;
                    return;
                }
                confirmTicks = 0;
                ++confirmCount;
                GameController.needsRedraw = true;
            }
            return;
        }
        GameController.leftSoftKeyText = GameController.levelInfo[GameController.levelId][11];
        GameController.rightSoftKeyText = GameController.levelInfo[GameController.levelId][12];
        // Masks 4112 and 8256 step a setting or follow the level's side links. On levels 10 and 11
        // they scroll the text offset instead.
        if (isKeyPressed(4112)) {
            if (GameController.levelId != 10 && GameController.levelId != 11) {
                if (GameController.levelInfo[GameController.levelId][13] != -1) {
                    gotoLevel(GameController.levelInfo[GameController.levelId][13], 0);
                } else if (GameController.focusItem >= 0 && (GameController.levelItems[GameController.focusItem][2] & 0x10) != 0x0) {
                    adjustSetting(GameController.levelItems[GameController.focusItem][3], true);
                }
            } else {
                --GameController.menuOffset;
                if (GameController.menuOffset < 0) {
                    GameController.menuOffset = (GameController.levelId == 10) ? 7 : 20;
                }
                GameController.needsRedraw = true;
            }
        } else if (isKeyPressed(8256)) {
            if (GameController.levelId != 10 && GameController.levelId != 11) {
                if (GameController.levelInfo[GameController.levelId][14] != -1) {
                    gotoLevel(GameController.levelInfo[GameController.levelId][14], 0);
                } else if (GameController.focusItem >= 0 && (GameController.levelItems[GameController.focusItem][2] & 0x10) != 0x0) {
                    adjustSetting(GameController.levelItems[GameController.focusItem][3], false);
                }
            } else {
                ++GameController.menuOffset;
                if (GameController.menuOffset > ((GameController.levelId == 10) ? 7 : 20)) {
                    GameController.menuOffset = 0;
                }
                GameController.needsRedraw = true;
            }
        } else if (isKeyPressed(1028)) {
            if (GameController.levelId != 12 && GameController.levelId != 13 && GameController.levelId != 14) {
                moveCursor(-1);
            }
        } else if (isKeyPressed(2304)) {
            if (GameController.levelId != 12 && GameController.levelId != 13 && GameController.levelId != 14) {
                moveCursor(1);
            }
        } else if (isKeyPressed(65536)) {
            if (GameController.levelId == 3 && introStep >= 2) {
                startGame();
                return;
            }
            if (GameController.levelId == 8) {
                GameController.screenState = GAMESTATE_LOADING;
                GameController.nextStateArg = 0;
                GameController.loadingTextId = randomInRange(154, 156);
            } else if (GameController.levelInfo[GameController.levelId][4] != -1 && GameController.rightSoftKeyText != -1) {
                // On team pickers, the member rows 32, 34 and 36 step back to their group row
                // first.
                if (GameController.focusItem == 32 || GameController.focusItem == 34 || GameController.focusItem == 36) {
                    moveCursor(-1);
                } else {
                    if (GameController.levelId == 15 && !GameController.tutorialDone) {
                        gotoLevel(14, 0);
                    } else {
                        gotoLevel(GameController.levelInfo[GameController.levelId][4] & 0xFF, 0);
                    }
                }
            }
        } else if (GameController.focusItem >= 0 && isKeyPressed(49184)) {
            // Select: group rows 31, 33 and 35 first move down to their member row. Otherwise the
            // item's flag bits apply in the order below, and several can act on one press.
            if (GameController.focusItem == 31 || GameController.focusItem == 33 || GameController.focusItem == 35) {
                moveCursor(1);
                return;
            }
            if (GameController.levelId != 1) {
                stopSound(currentSound);
            }
            short flags = GameController.levelItems[GameController.focusItem][2];
            short arg = GameController.levelItems[GameController.focusItem][3];
            if (GameController.levelId == 8) {
                flags = (arg = 0);
            }
            // 0x2 opens the confirm dialog; item text 53 turns music on.
            if ((flags & 0x2) != 0x0) {
                musicOn = (levelItems[focusItem][1] == 53);
                confirmOpen = true;
                confirmTicks = 0;
                confirmCount = 0;
                GameController.needsRedraw = true;
                return;
            }
            // 0x1000, or the key in 32768 on level 8, starts the tutorial. From level 8 the
            // current mode and teams are kept to restore afterwards; from a menu, saveData[6] is
            // set and saved.
            if ((flags & 0x1000) != 0x0 || (GameController.levelId == 8 && isKeyPressed(32768))) {
                if (GameController.levelId == 8) {
                    savedLeft = GameController.selectedLeft;
                    savedRight = GameController.selectedRight;
                    savedMode = GameController.gameMode;
                } else {
                    savedMode = -1;
                    GameController.saveData[6] = 1;
                    saveRecord(true);
                }
                GameController.gameMode = 4;
                GameController.selectedLeft = 0;
                GameController.selectedRight = 1;
                GameController.screenState = GAMESTATE_LOADING;
                GameController.nextStateArg = 0;
                GameController.loadingTextId = randomInRange(154, 156);
                GameController.swapSides = true;
            }
            // 0x8 takes gameMode from arg and loads the settings. Mode 2 draws random teams, mode
            // 1 resets both pickers to teams 0 and 1, and mode 3 uses its own settings and opens
            // level 18, or level 4 when a series is in progress.
            if ((flags & 0x8) != 0x0) {
                GameController.gameMode = (arg & 0xFF);
                GameController.difficulty = GameController.saveData[0];
                GameController.matchType = GameController.saveData[2];
                GameController.matchLength = GameController.saveData[7];
                if (GameController.gameMode == 2) {
                    GameController.selectedLeft = randomInRange(0, 30);
                    GameController.selectedRight = randomInRange(0, 30);
                } else if (GameController.gameMode == 1) {
                    GameController.selectedLeft = 0;
                    GameController.selectedRight = 1;
                    GameController.leftGroup = 0;
                    GameController.leftMember = 0;
                    GameController.rightGroup = 0;
                    GameController.rightMember = 1;
                    GameController.levelItems[31][5] = 164;
                    GameController.levelItems[32][5] = 170;
                    GameController.levelItems[33][5] = 164;
                    GameController.levelItems[34][5] = 171;
                } else if (GameController.gameMode == 3) {
                    GameController.selectedLeft = 0;
                    GameController.leftGroup = 0;
                    GameController.leftMember = 0;
                    GameController.levelItems[35][5] = 164;
                    GameController.levelItems[36][5] = 170;
                    GameController.difficulty = GameController.saveData[1];
                    GameController.matchType = GameController.saveData[3];
                    GameController.matchLength = GameController.saveData[8];
                    gotoLevel(((GameController.saveData[9] == -1) ? 18 : 4), 0);
                }
                GameController.swapSides = true;
            }
            // 0x10 stores the settings shown on level 17, or those for series mode on level 18.
            if ((flags & 0x10) != 0x0) {
                if (GameController.levelId == 17) {
                    GameController.saveData[0] = (byte) GameController.difficulty;
                    GameController.saveData[2] = (byte) GameController.matchType;
                    GameController.saveData[7] = (byte) GameController.matchLength;
                    saveRecord(true);
                } else if (GameController.levelId == 18) {
                    GameController.saveData[1] = (byte) GameController.difficulty;
                    GameController.saveData[3] = (byte) GameController.matchType;
                    GameController.saveData[8] = (byte) GameController.matchLength;
                    saveRecord(true);
                }
            }
            // 0x2000 on a level whose back target is 3 unloads the match to the menu.
            if ((flags & 0x2000) != 0x0 && (GameController.levelInfo[GameController.levelId][4] & 0xFF) == 0x3) {
                GameController.screenState = GAMESTATE_LOADING;
                GameController.nextStateArg = 1;
                return;
            }
            // 0x1 goes to the level in arg's high byte, or to the back target when that byte is
            // -1. On level 1 the key in 32768 is ignored, and otherwise the splash image is
            // dropped.
            if ((flags & 0x1) != 0x0) {
                if (GameController.levelId == 1) {
                    if (isKeyPressed(32768)) {
                        return;
                    }
                    splashImage = null;
                }
                int targetLevel = arg >> 8;
                // Going to level 15 from level 14 marks tutorialDone false; reaching 15 from
                // anywhere else marks it true.
                if (GameController.levelId == 14 && ((targetLevel == -1) ? (GameController.levelInfo[GameController.levelId][4] & 0xFF) : targetLevel) == 15) {
                    GameController.tutorialDone = false;
                } else if (((targetLevel == -1) ? (GameController.levelInfo[GameController.levelId][4] & 0xFF) : targetLevel) == 15) {
                    GameController.tutorialDone = true;
                }
                gotoLevel(((targetLevel == -1) ? (GameController.levelInfo[GameController.levelId][4] & 0xFF) : targetLevel), 0);
            }
            if ((flags & 0x20) != 0x0) {
                GameController.saveData[9] = -1;
                saveRecord(true);
            }
            // 0x40 starts a series with the left team and ten random opponents.
            if ((flags & 0x40) != 0x0) {
                GameController.saveData[9] = (byte) GameController.selectedLeft;
                GameController.saveData[20] = 0;
                randomizeOpponents();
                saveRecord(true);
            }
            // 0x80 builds a match directly, without the loading screen.
            if ((flags & 0x80) != 0x0) {
                initState();
                createActors();
                createBall();
                initRound();
                resetActors();
                GameController.screenState = GAMESTATE_MATCH;
            }
            // 0x4 starts a match, showing level 8 first in mode 2 and, in other modes, the first
            // time. A series takes both teams from the save.
            if ((flags & 0x4) != 0x0) {
                if (GameController.gameMode == 2) {
                    GameController.saveData[6] = 1;
                    saveRecord(true);
                    gotoLevel(8, 0);
                } else if (GameController.saveData[6] == 0) {
                    GameController.saveData[6] = 1;
                    saveRecord(true);
                    gotoLevel(8, 0);
                } else {
                    GameController.screenState = GAMESTATE_LOADING;
                    GameController.nextStateArg = 0;
                    GameController.loadingTextId = randomInRange(154, 156);
                }
                if (GameController.gameMode == 3) {
                    GameController.selectedLeft = GameController.saveData[9];
                    GameController.selectedRight = GameController.saveData[10 + GameController.saveData[20]];
                }
            }
            // 0x100 resumes the match, 0x800 quits, and 0x8000 and 0x4000 open the Promotion help
            // and menu.
            if ((flags & 0x100) != 0x0 && introStep >= 2) {
                startGame();
                return;
            }
            if ((flags & 0x800) != 0x0) {
                running = false;
            }
            if ((flags & 0x8000) != 0x0) {
                screenState = 73;
            } else if ((flags & 0x4000) != 0x0) {
                screenState = 71;
            }
        }
        // The left label is hidden on the music item, texts 63 and 64.
        GameController.leftSoftKeyText = ((
                GameController.levelItems[GameController.focusItem][1] != 63 &&
                GameController.levelItems[GameController.focusItem][1] != 64) ?
                GameController.levelInfo[GameController.levelId][11] : -1);
        GameController.rightSoftKeyText = GameController.levelInfo[GameController.levelId][12];
        ++GameController.introStep;
    }

    private static void drawLevel() {
        if (levelId < 0) {
            return;
        }
        boolean drawMenuBackground = true;
        // On every fifth frame, an unseen and enabled Promotion entry gets the hint image in place
        // of the background. Otherwise level 2 draws the background each frame, which forces a
        // full redraw.
        if (saveData[22] == 1
                && levelId == 2 && Promotion.menuEnabled
                && frameCounter % 5L == 0L) {
            if (firstSelectable < 8) {
                graphics.drawImage(hintImage, 73, promotionMenuY, 0);
            }
            drawMenuBackground = false;
        }
        if (saveData[23] == 1
                && levelId == 2 && Promotion.helpEnabled
                && frameCounter % 5L == 0L) {
            if (firstSelectable < 9 && firstSelectable > 3) {
                graphics.drawImage(hintImage, 73, promotionHelpY, 0);
            }
            drawMenuBackground = false;
        }
        if (drawMenuBackground && levelId == 2) {
            needsRedraw = true;
            graphics.drawImage(menuBackground, 0, 0, 0);
        }
        if (!needsRedraw) {
            return;
        }
        // Confirm dialog: the text scrolls up 128 px per page.
        if (confirmOpen) {
            graphics.setClip(0, 0, 128, 128);
            fillRectBordered(0, -1, 0, 0, 128, 128);
            sprites[7].drawGroup(graphics, 4, 4, 44, 0, 0, 0, 0);
            graphics.setClip(0, 0, 128, 128);
            drawTextAt(strings[217], 74, 1 - confirmCount * 128, 16, 104);
            needsRedraw = false;
            return;
        }
        // Level 1 splash, with its text showing 3 frames out of 5.
        if (levelId == 1) {
            graphics.setClip(0, 0, 128, 128);
            fillRectBordered(16777215, -1, 0, 0, 128, 128);
            if (splashImage != null) {
                graphics.drawImage(splashImage, 0, 0, 0);
            } else {
                fillRectBordered(0, -1, 0, 0, 128, 128);
            }
            if (frameCounter % 5L < 3L) {
                drawTextAt(strings[148], 64, 105, 16, 128);
            }
            return;
        }
        if (introPending && levelId == 3) {
            redrawMessage = true;
            introPending = false;
        }
        graphics.setClip(0, 0, 128, 128);
        int frameIndex;
        if (sprites[7] != null && menuBackground != null) {
            // Background group from levelInfo field 10, one later when the title sits at y 6.
            // Group 3 is not drawn, and level 4 draws no group.
            frameIndex = levelInfo[levelId][10];
            if (levelInfo[levelId][0] != -1 && levelInfo[levelId][1] == 6) {
                frameIndex++;
            }
            graphics.drawImage(menuBackground, 0, 0, 0);
            if (frameIndex != 3) {
                if (GameController.levelId == 2) {
                    sprites[7].drawGroup(graphics, frameIndex, 0, 0, 0, 0, 0, 0);
                } else if (GameController.levelId != 4) {
                    sprites[7].drawGroup(graphics, frameIndex, 0, -16, 0, 0, 0, 0);
                }
            }
        } else {
            graphics.setColor(16737826);
            graphics.fillRect(0, 0, 128, 128);
        }
        if (levelInfo[levelId][0] != -1) {
            drawText(strings[levelInfo[levelId][0]], 64, levelInfo[levelId][1], 16);
        }
        short rowStep = levelInfo[levelId][6];
        final int rowHeight = (sprites[5].sizes[1] & 0xFF) + rowStep;
        // The visible rows are centred vertically. With a font height of 8, rowStep 4 and 5 rows,
        // rowHeight is 12 and menuY is (128 - 60 + 4) / 2 = 36 before the levelInfo [8] offset.
        int menuY = (128 - visibleItems * rowHeight + rowStep >> 1) + levelInfo[levelId][8];
        if (levelId == 2) {
            menuY = 44;
        }

        int index;
        int step;
        int stepY;
        // Rows are laid out from the first selectable item down, or from the last one up with
        // menuY starting at the bottom row. Unselectable items are skipped without using a row.
        if (scrollDown) {
            index = firstSelectable;
            step = 1;
            stepY = rowHeight;
        } else {
            index = lastSelectable;
            step = -1;
            stepY = -rowHeight;
            menuY += (visibleItems - 1) * rowHeight;
        }
        int drawn = 0;
        // Level 2 frame decorations above and below the rows.
        if (levelId == 2 && index >= firstItem && index <= lastItem) {
            sprites[6].drawGroup(graphics, 0, 31, 40, 0, 0, 0, 0);
            sprites[6].drawGroup(graphics, 1, 31, 105, 0, 0, 0, 0);
        }
        if (GameController.levelId == 2) {
            GameController.visibleItems = 5;
        }
        while (drawn < GameController.visibleItems && index >= GameController.firstItem && index <= GameController.lastItem) {
            if (GameController.levelItems[index][4] == 1) {
                if (GameController.focusItem == index && GameController.levelInfo[GameController.levelId][15] >= 0) {
                    GameController.sprites[6].drawGroup(GameController.graphics, GameController.levelInfo[GameController.levelId][15], 0, menuY - 1, 0, 0, 0, 0);
                }
                int textId = GameController.levelItems[index][1];
                if (GameController.levelId == 10 || GameController.levelId == 11) {
                    textId += GameController.menuOffset;
                }
                if (textId == 64 || textId == 63) {
                    textId = (GameController.musicOn ? 63 : 64);
                }
                if (textId >= 0) {
                    String text = strings[textId];
                    int versionAt;
                    // version placeholder is replaced with the MIDlet version
                    if (textId == 30 && (versionAt = text.toUpperCase().indexOf("X.X.X")) > 0) {
                        String version = GameController.midlet.getAppProperty("MIDlet-Version");
                        text = text.substring(0, versionAt) + version + text.substring(versionAt + 5, text.length());
                    }
                    // Promotion entries get palette 1 and record their y for the hint image.
                    int highlight = 0;
                    if (text.equals(strings[12])) {
                        highlight = 1;
                        promotionMenuY = menuY;
                    }
                    if (text.equals(strings[13])) {
                        highlight = 1;
                        promotionHelpY = menuY;
                    }
                    // Text x is 64 plus levelInfo field 7, with small fixed shifts on levels 2 and
                    // 11.
                    if (GameController.levelId == 2) {
                        drawTextAt(text, 64 + GameController.levelInfo[GameController.levelId][7] - 6, menuY, GameController.levelInfo[GameController.levelId][16] + highlight, 114);
                    } else if (GameController.levelId == 11) {
                        drawTextAt(text, 64 + GameController.levelInfo[GameController.levelId][7], menuY - 8, GameController.levelInfo[GameController.levelId][16] + highlight, 114);
                    } else {
                        drawTextAt(text, 64 + GameController.levelInfo[GameController.levelId][7], menuY, GameController.levelInfo[GameController.levelId][16] + highlight, 114);
                    }
                }
                short subTextId;
                // Value text: level 15 shows the series opponent, levels 12 to 14 centre the
                // value, and other levels place it at x 102 with an arrow on the focused row.
                if ((subTextId = GameController.levelItems[index][5]) >= 0) {
                    if (GameController.levelId == 15) {
                        // Level 15 shows the current series opponent from the save: item 37 uses
                        // text 164 + id / 5 (its group) and the others 170 + id.
                        byte selected = GameController.saveData[10 + GameController.saveData[20]];
                        if (index == 37) {
                            drawText(strings[164 + selected / 5], 64, menuY, 16);
                        } else {
                            drawText(strings[170 + selected], 64, menuY, 16);
                        }
                    } else if (GameController.levelId != 12 && GameController.levelId != 13 && GameController.levelId != 14) {
                        drawText(strings[subTextId], 102, menuY, 16);
                        if (GameController.focusItem == index) {
                            GameController.sprites[6].drawGroup(GameController.graphics, 4, 103, menuY, 0, 0, 0, 0);
                        }
                    } else if (GameController.focusItem != 31 && GameController.focusItem != 33 && GameController.focusItem != 35) {
                        drawText(strings[subTextId], 64, menuY, 16);
                        if (GameController.focusItem == index) {
                            GameController.sprites[6].drawGroup(GameController.graphics, 5, 64, menuY, 0, 0, 0, 0);
                        }
                    } else if (GameController.focusItem == index) {
                        drawText(strings[subTextId], 64, menuY, 16);
                        if (GameController.focusItem == index) {
                            GameController.sprites[6].drawGroup(GameController.graphics, 5, 64, menuY, 0, 0, 0, 0);
                        }
                    }
                }
                menuY += stepY;
                ++drawn;
            }
            index += step;
        }
        // Records the far end of the drawn window for moveCursor.
        if (scrollDown) {
            lastSelectable = index - 1;
        } else {
            firstSelectable = index + 1;
        }
        // Arrow frame when the level has side links, or is level 10 or 11.
        if (levelInfo[levelId][13] >= 0 || levelId == 10 || levelId == 11) {
            sprites[6].drawGroup(graphics, 5, 64, 71, 0, 0, 0, 0);
        }
        if (levelId == 12
                || levelId == 14
                || levelId == 13
                || levelId == 15) {
            if (focusItem != 31
                    && focusItem != 33
                    && focusItem != 35) {
                byte firstStat;
                int selectedTeam;
                if (levelId != 12 && levelId != 14) {
                    // Stat bars draw bytes 0 and 4 of the team's packedData record as 60*value/100
                    // px, so 80 gives 48 px.
                    // Level 15 shows the series opponent stored in the save.
                    selectedTeam = (levelId == 15) ? saveData[10 + saveData[20]] : selectedRight;
                    firstStat = readTeamRecord(selectedTeam)[0];
                } else {
                    firstStat = readTeamRecord(selectedLeft)[0];
                    selectedTeam = selectedLeft;
                }
                byte secondStat = readTeamRecord(selectedTeam)[4];
                drawText(strings[204], 10, 86, 0);
                drawText(strings[205], 10, 101, 0);
                fillRectBordered(-1, 16777215, 30, 85, (60 * firstStat) / 100, 10);
                fillRectBordered(3534642, -1, 31, 86, ((60 * firstStat) / 100) - 2, 2);
                fillRectBordered(580629, -1, 31, 88, ((60 * firstStat) / 100) - 2, 3);
                fillRectBordered(1158914, -1, 31, 91, ((60 * firstStat) / 100) - 2, 3);
                fillRectBordered(-1, 16777215, 30, 100, (60 * secondStat) / 100, 10);
                fillRectBordered(3534642, -1, 31, 101, ((60 * secondStat) / 100) - 2, 2);
                fillRectBordered(580629, -1, 31, 103, ((60 * secondStat) / 100) - 2, 3);
                fillRectBordered(1158914, -1, 31, 106, ((60 * secondStat) / 100) - 2, 3);
            } else {
                // With a group row focused, the group's five team names are listed; row 33 lists
                // the right group.
                int textBase = 170 +
                        (focusItem == 33
                        ? rightGroup : leftGroup) * 5;
                for (int k = 0; k < 5; ++k) {
                    drawText(strings[textBase + k], 5, 55 + k * 12, 0);
                }
            }
        }
        needsRedraw = false;
    }

    private static void gotoLevel(int level, int focus) {
        // A negative level is ignored.
        if (level >= 0) {
            // In the menu, a level with back flag 0x100 remembers where it was entered from,
            // unless this move goes back to that level's target. Reached through a side link, it
            // inherits the current level's back target instead. Entering such a level from level n
            // stores 0x100 | n.
            if (GameController.screenState == GAMESTATE_MENU && GameController.levelInfo[level][4] != -1 && (GameController.levelInfo[level][4] & 0x100) != 0x0 && (GameController.levelInfo[GameController.levelId][4] & 0xFF) != level) {
                // remember where to return to
                if (GameController.levelInfo[GameController.levelId][13] != level && GameController.levelInfo[GameController.levelId][14] != level) {
                    GameController.levelInfo[level][4] = (short) (0x100 | GameController.levelId);
                } else {
                    GameController.levelInfo[level][4] = GameController.levelInfo[GameController.levelId][4];
                }
            }
            GameController.levelId = level;
            // Levels 5 to 8 open on their second item.
            if (GameController.levelId == 7 || GameController.levelId == 6 || GameController.levelId == 5 || GameController.levelId == 8) {
                focus = 1;
            }
            GameController.firstItem = GameController.levelInfo[GameController.levelId][2];
            GameController.itemCount = GameController.levelInfo[GameController.levelId][3];
            GameController.lastItem = GameController.firstItem + GameController.itemCount - 1;
            GameController.focusItem = GameController.firstItem + focus;
            updateLevelInfo();
            GameController.screenState = GAMESTATE_MENU;
            GameController.needsRedraw = true;
        }
    }

    private static void moveCursor(int delta) {
        // No movement when the level has |delta| items or fewer.
        if (GameController.itemCount <= delta || GameController.itemCount <= -delta) {
            return;
        }
        int candidate = GameController.focusItem;
        int nextItem;
        // Steps with wraparound until a selectable item, stopping if it comes back to the start.
        while ((nextItem = candidate + delta) != GameController.focusItem) {
            if (nextItem < GameController.firstItem) {
                nextItem = GameController.lastItem;
            } else if (nextItem > GameController.lastItem) {
                nextItem = GameController.firstItem;
            }
            if (GameController.levelItems[nextItem][4] == 1) {
                break;
            }
            candidate = nextItem;
        }
        GameController.focusItem = nextItem;
        // Focus outside the window moves that edge and sets the layout direction.
        if (GameController.focusItem < GameController.firstSelectable) {
            GameController.firstSelectable = GameController.focusItem;
            GameController.scrollDown = true;
        } else if (GameController.focusItem > GameController.lastSelectable) {
            GameController.lastSelectable = GameController.focusItem;
            GameController.scrollDown = false;
        }
        GameController.needsRedraw = true;
    }

    private static void drawSoftKeys() {
        // Labels are drawn after the screen in the bottom strip: at y 116 on level 2 outside the
        // tutorial, else at 118. The right label is anchored at x 127.
        if (confirmOpen) {
            return;
        }
        graphics.setClip(0, 0, 128, 128);
        // Level 3 clears the strip first.
        if (levelId == 3) {
            setColor(0);
            graphics.fillRect(0, 115, 128, 13);
        }
        if (leftSoftKeyText >= 0) {
            if (levelId == 2 && gameMode == 4) {
                drawText(strings[leftSoftKeyText], 1, 118, 0);
            } else if (levelId == 2) {
                drawText(strings[leftSoftKeyText], 1, 116, 0);
            } else {
                drawText(strings[leftSoftKeyText], 1, 118, 0);
            }
        }
        if (rightSoftKeyText >= 0) {
            if (levelId == 2 && gameMode == 4) {
                drawText(strings[rightSoftKeyText], 127, 118, 32);
                return;
            }
            if (levelId == 2) {
                drawText(strings[rightSoftKeyText], 127, 116, 32);
                return;
            }
            drawText(strings[rightSoftKeyText], 127, 118, 32);
        }
    }

    /**
     * dec steps backwards and values wrap. difficulty and matchLength run 0..2 and matchType 0..1;
     * changing matchType resets matchLength to 0. Teams are group*5 + member, over 6 groups of 5.
     */
    private static void adjustSetting(int arg, boolean dec) {
        int delta = dec ? -1 : 1;
        // The low byte of arg picks the setting.
        switch (arg & 0xFF) {
            case 1: {
                GameController.difficulty = (GameController.difficulty + delta + 3) % 3;
                GameController.levelItems[GameController.focusItem][5] = (short) (0 + GameController.difficulty);
                break;
            }
            // 19 toggles music, swaps the item text between 63 and 64, and plays sound 3 when
            // music turns on.
            case 19: {
                GameController.musicOn = !musicOn;
                stopSound(currentSound);
                if (GameController.musicOn) {
                    playSound(3, false);
                }
                GameController.levelItems[GameController.focusItem][1] = (short) ((GameController.levelItems[GameController.focusItem][1] == 63) ? 64 : 63);
                break;
            }
            case 25: {
                // Levels 12 and 14 edit the left team, other levels the right one. A group change
                // resets the member to 0, or to 1 if that would be the left team: right group 2
                // against left team 10 gives team 11.
                if (GameController.levelId != 12 && GameController.levelId != 14) {
                    GameController.rightGroup = (GameController.rightGroup + delta + 6) % 6;
                    GameController.levelItems[GameController.focusItem][5] = (short) (164 + GameController.rightGroup);
                    GameController.rightMember = 0;
                    if (GameController.rightGroup == GameController.leftGroup && GameController.rightMember == GameController.leftMember) {
                        GameController.rightMember = 1;
                    }
                    GameController.levelItems[GameController.focusItem + 1][5] = (short) (170 + GameController.rightGroup * 5 + GameController.rightMember);
                    GameController.selectedRight = GameController.rightGroup * 5 + GameController.rightMember;
                    break;
                }
                GameController.leftGroup = (GameController.leftGroup + delta + 6) % 6;
                GameController.levelItems[GameController.focusItem][5] = (short) (164 + GameController.leftGroup);
                GameController.leftMember = 0;
                GameController.levelItems[GameController.focusItem + 1][5] = (short) (170 + GameController.leftGroup * 5 + GameController.leftMember);
                GameController.selectedLeft = GameController.leftGroup * 5 + GameController.leftMember;
                break;
            }
            case 26: {
                if (GameController.levelId != 12 && GameController.levelId != 14) {
                    // A member equal to the left team is stepped over once.
                    GameController.rightMember = (GameController.rightMember + delta + 5) % 5;
                    if (GameController.rightGroup == GameController.leftGroup && GameController.rightMember == GameController.leftMember) {
                        GameController.rightMember = (GameController.rightMember + delta + 5) % 5;
                    }
                    GameController.levelItems[GameController.focusItem][5] = (short) (170 + GameController.rightGroup * 5 + GameController.rightMember);
                    GameController.selectedRight = GameController.rightGroup * 5 + GameController.rightMember;
                    break;
                }
                GameController.leftMember = (GameController.leftMember + delta + 5) % 5;
                GameController.levelItems[GameController.focusItem][5] = (short) (170 + GameController.leftGroup * 5 + GameController.leftMember);
                GameController.selectedLeft = GameController.leftGroup * 5 + GameController.leftMember;
                break;
            }
            case 27: {
                GameController.matchType = (GameController.matchType + delta + 2) % 2;
                GameController.levelItems[GameController.focusItem][5] = (short) (207 + GameController.matchType);
                GameController.matchLength = 0;
                GameController.levelItems[GameController.focusItem + 1][5] = (short) (((GameController.matchType == 0) ? 211 : 214) + GameController.matchLength);
                break;
            }
            case 28: {
                GameController.matchLength = (GameController.matchLength + delta + 3) % 3;
                GameController.levelItems[GameController.focusItem][5] = (short) (((GameController.matchType == 0) ? 211 : 214) + GameController.matchLength);
                break;
            }
            default:
                break;
        }
        GameController.needsRedraw = true;
    }

    private static void randomizeOpponents() {
        // Ten opponents from 0..29, each drawn again until it differs from the series team in
        // saveData[9]. Repeats among the ten are allowed.
        for (int i = 0; i < 10; ++i) {
            do {
                GameController.saveData[10 + i] = (byte) randomInRange(0, 30);
            } while (GameController.saveData[10 + i] == GameController.saveData[9]);
        }
    }

    private static void loadTables() {
        try {
            // Reads /array.bin in a fixed order, so the order and sizes here must match the file.
            // 25 bytes after zoneTable are read and dropped.
            dataStream = new DataInputStream(new Object().getClass().getResourceAsStream("/array.bin"));
            keyCodes = readIntArray(19);
            colorTableA = readIntArray(15);
            colorTableB = readIntArray(15);
            colorTableC = readIntArray(15);
            startPositions = readIntArray(12);
            positionTable = readIntArray(20);
            positionPairs = readIntArray(66);
            zoneTable = readByteArray(51);
            readByteArray(25);
            fontMap = readByteArray(256);
            tutorialRules = new int[12][];
            for (int k = 0; k < 12; ++k) {
                tutorialRules[k] = readIntArray(3);
            }
            levelInfo = new short[19][];
            for (int k = 0; k < 19; ++k) {
                levelInfo[k] = readShortArray(18);
            }
            levelItems = new short[47][];
            for (int k = 0; k < 47; ++k) {
                levelItems[k] = readShortArray(6);
            }
            dataStream.close();
            dataStream = null;
        } catch (Exception exval) {
        }
    }

    private static int[] readIntArray(int n) {
        // Big-endian ints; a stream failure gives null for this array.
        try {
            int[] array = new int[n];
            for (int i = 0; i < n; ++i) {
                array[i] = dataStream.readInt();
            }
            return array;
        } catch (Exception ex) {
            return null;
        }
    }

    private static short[] readShortArray(int n) {
        // Big-endian shorts; a stream failure gives null for this array.
        try {
            short[] array = new short[n];
            for (int i = 0; i < n; ++i) {
                array[i] = dataStream.readShort();
            }
            return array;
        } catch (Exception ex) {
            return null;
        }
    }

    private static byte[] readByteArray(int n) {
        // A stream failure gives null for this array.
        try {
            byte[] array = new byte[n];
            dataStream.readFully(array);
            return array;
        } catch (Exception ex) {
            return null;
        }
    }

    private static void loadSounds() {
        // Nine sounds from /s entries 0 to 8, each built with format argument 1. A failure stops
        // the loop and leaves the rest null.
        sounds = new Sound[9];
        loadResourceIndex("/s");
        try {
            for (int i = 0; i < 9; ++i) {
                sounds[i] = new Sound(readResource(i), 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        closeResource();
    }

    public static void playSound(int id, boolean loop) {
        // Does nothing for id < 0, with music off, or when id is already current.
        if (id < 0 || !GameController.musicOn || id == GameController.currentSound) {
            return;
        }
        try {
            if (sounds[id] != null) {
                stopSound(GameController.currentSound);
                GameController.currentSound = id;
                // The play count argument is 0 when loop is true, else 1.
                sounds[id].play(loop ? 0 : 1);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Clears currentSound for any valid id, not only the current one, so stopAllSounds always
     * leaves it at -1. The sound is stopped only when getState() reports 0.
     */
    private static void stopSound(int id) {
        if (id < 0 || sounds == null || sounds[id] == null) {
            return;
        }
        GameController.currentSound = -1;
        try {
            if (sounds[id].getState() == 0) {
                sounds[id].stop();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void stopAllSounds() {
        // Visits all nine sounds, which also leaves currentSound at -1 when any is loaded.
        for (int i = 0; i < 9; ++i) {
            stopSound(i);
        }
    }
}
