/*
 * Runs a MIDP game as a MIDlet. On its first accepted call, startApp starts a thread whose run
 * loop calls updateGame and then repaints the GameCanvas, which calls back into paint. Screens
 * (Composite objects) wait in pendingScreens, arrive through a timed transition onto screenStack,
 * and on removal pass through removedScreens to disposal. Key changes from onKeysChanged go to the
 * top screen and to the screens beneath it while the upper one carries flag 0x4000. Game progress
 * lives in one 838-byte array kept as record 1 of a record store and read and written through
 * offset accessors. Static helpers load packed resources and string tables, handle zero-terminated
 * byte strings, compute CRC-32 and do 20.12 fixed-point math.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the same object is the body of the game thread that startApp creates.
 */
public class RICApp extends MIDlet implements Runnable, Tables {


    /**
     * Canvas size in pixels. paint fills and clips against it, and getUsableWidth and
     * getUsableHeight subtract the margins from it.
     */
    public int canvasHeight;
    public int canvasWidth;
    /**
     * While true, the run loop keeps sleeping in 10 ms steps without updating or repainting. It
     * starts true.
     */
    public static boolean paused = true;
    public String appVersion;
    public String appVendor;
    public String appName;
    /**
     * Singleton read by static helpers such as loadResource and readBlock. It is set in the
     * constructor, set again in startApp if null, and cleared in destroyApp.
     */
    public static RICApp instance;
    private Thread gameThread;
    /**
     * Milliseconds measured by run between two frames. lastFrameTime holds the previous frame's
     * timestamp and stays 0 until run first starts.
     */
    private int elapsed;
    private long lastFrameTime = 0;
    public static int keyCount = 0;
    public static boolean keyCounting = false;


    /**
     * Language codes as stored in saveData[4], where 0 means none chosen yet. LANG_ENGLISH equals
     * CODE_ENGLISH, so currentLanguage can be compared with the stored code directly.
     */
    protected static final int LANG_ENGLISH = 1;
    protected static final int CODE_ENGLISH = 1;
    protected static final int CODE_FRENCH = 2;
    protected static final int CODE_ITALIAN = 4;
    protected static final int CODE_GERMAN = 3;
    protected static final int CODE_SPANISH = 5;

    /**
     * Code of the string table that is loaded now. applyLanguage returns early when the stored
     * code already equals it.
     */
    public static int currentLanguage = LANG_ENGLISH;

    public int resourceKey;
    public Random random;
    public Sprite menuScreen;

    /**
     * Bytes of the active language table as read by readBlock: one leading byte, a big-endian
     * 16-bit entry count, then 16-bit offsets.
     */
    private byte[] stringTable;
    public String catalogUrl = null;

    /**
     * Key bit for each of the 20 input slots that onKeysChanged scans, in scan order. initBitMasks
     * fills it.
     */
    private int[] bitMasks;


    public static SoundPlayer soundPlayer;
    public static boolean canvasShown = false;
    static boolean showingSplash;
    public boolean showSprites = true;

    /**
     * Paired by index with soundLengths, and both are handed to SoundPlayer. playSound takes an
     * index into these arrays.
     */
    public static String[] soundFiles = new String[] {
            "/safety_bumper.mid",
            "/explosion.mid",
            "/game_over.mid",
            "/powerup.mid",
    };

    public static int[] soundLengths = new int[] {
            118,
            227,
            222,
            129,
    };

    /**
     * Sprites that findMatchingSprite can link to. registerSprite keeps each one at most once.
     */
    private Vector registeredSprites = new Vector();

    private String recordStoreName = new String("r");

    /**
     * The whole save file. Bytes 0-3 hold a little-endian flag word, 4 the language code, 5 the
     * slot index, 6 a slot value and 7-24 one first-seen level per pickup. From 785 + slot*53
     * comes the slot block: streak (+9), game flags (+10), hints (+14), unlocked levels (+18),
     * difficulty (+19), base state (+20), start level (+21), level (+22), score (+23), bonus
     * progress (+27), lives (+28), play time (+29), and one target byte per level (+33 to +52).
     */
    private byte[] saveData = new byte[838];
    /**
     * Milliseconds left on the current splash text. It starts at 1, so the first splash update
     * advances right away. splashIndex is the splashTextIds entry shown and is -1 before the
     * first.
     */
    private int splashTimer;
    private int splashIndex;
    private Creature splashSprite;
    private Creature loadingSprite;

    /**
     * Copied into targetKind of every ActorSprite that handleAction creates.
     */
    public int pendingTarget;

    /**
     * Set once initGame has run on the first update. The splash branch of updateGame waits for it.
     */
    protected boolean initialized = false;

    /**
     * Loop condition of run. It is cleared when no screen, transition or pending action is left,
     * and by destroyApp.
     */
    protected boolean running = false;

    /**
     * Four parallel 32-slot arrays form the image cache. A slot is free when its imageCache entry
     * is null.
     */
    private int[] imageNumbers = new int[32];

    private int[] imageWidths = new int[32];

    private int[] imageRefCounts = new int[32];

    private Image[] imageCache = new Image[32];

    /**
     * keyState holds the key bits onKeysChanged regards as held. keyMask is read by the splash
     * code.
     */
    protected int keyState;
    protected int keyMask;
    /**
     * pendingEvent is the handleAction argument to run on a later update. eventToggle delays it by
     * one update.
     */
    protected int pendingEvent;
    private boolean eventToggle;

    /**
     * screenStack holds the shown screens bottom to top. pendingScreens queue for their
     * transition, and removedScreens wait for teardown at the start of the next update. stackTop
     * counts live stack entries, so it can be smaller than screenStack.size() while popped screens
     * still wait in removedScreens.
     */
    public Vector screenStack = new Vector();
    public Vector pendingScreens = new Vector();
    public Vector removedScreens = new Vector();

    /**
     * The screen in transition, which is not on the stack yet.
     */
    public Composite currentScreen;

    /**
     * Value returned by currentScreen.advance. 100 lands the screen on the stack and -1 drops it.
     */
    public int transitionProgress;
    public int stackTop;

    /**
     * When set, the next paintScreens redraws the stack from index 0 and clears it.
     */
    public boolean topChanged;

    /**
     * Makes the next paintScreens return without drawing. It is set when a screen lands on the
     * stack.
     */
    public boolean dirty;
    /**
     * Key bits from the previous onKeysChanged call, XORed with the new bits to find changes.
     */
    protected int lastKeys;
    /**
     * Once set, startApp does nothing and run no longer calls destroyApp when its loop ends.
     */
    public boolean destroyed;

    /**
     * Set from the SOFTKEYSWAP property. When true, paintScreens mirrors the soft-key labels
     * horizontally.
     */
    public static boolean softKeySwap = false;

    /**
     * The last key bit dispatched as a press, or the masked bits seen while no screen exists.
     */
    public static int lastEventBits = 0;

    /**
     * Pixels excluded at each edge of the canvas by getUsableWidth and getUsableHeight. Label
     * drawing in paintScreens also offsets by them.
     */
    protected static int marginLeft = 0;

    protected static int marginRight = 0;

    protected static int marginTop = 0;

    protected static int marginBottom = 0;

    /**
     * Made current by startApp and repainted, with serviceRepaints, once per frame by run.
     */
    public GameCanvas canvas = new GameCanvas(this);

    /**
     * Frames are counted over windows of at least 1000 ms. fps keeps the last window's count,
     * which paint shows when cheatToggles[0] is on.
     */
    long fpsWindowStart = 0;
    int frameCount = 0;
    int fps = 0;
    /**
     * The first paintScreens fills the canvas black and draws splashImage once, then clears this.
     */
    public static boolean needsClear = true;
    public static Image splashImage;
    /**
     * Guards startApp and suspendScreen so that each acts only when the state actually changes.
     */
    protected boolean suspended = true;
    /**
     * Flipped by updateCheats. Index 0 turns on the FPS overlay in paint.
     */
    public static boolean[] cheatToggles = new boolean[8];
    /**
     * Compared against the code list by updateCheats every frame, and zeroed when it matches.
     */
    public int keyCode = 0;


    /**
     * Loads the splash image and creates the sound player before anything else. An exception is
     * printed and swallowed, leaving every field after the failing step unassigned, including
     * instance and random.
     */
    public RICApp() {
        try {
            splashImage = Image.createImage("/Plz.png");
            soundPlayer = new SoundPlayer(soundFiles, soundLengths);
            instance = this;
            random = new Random();
            splashTimer = 1;
            splashIndex = -1;
            return;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("RICApp()").append(e).toString());
            return;
        }
    }

    /**
     * Unsigned language code from byte 4. It is 0 until a language is chosen or forced.
     */
    public final int getLanguage() {
        return saveData[4] & 0xff;
    }

    // Offset of the active slot block inside the save data
    private final int getSlotStride() {
        // Slot blocks are 53 bytes long and start at offset 785. Only slot 0 fits in the 838-byte
        // buffer (785 + 53 = 838), and with slot 0 every slot accessor addresses bytes 785 to 837.
        return saveData[5] * 53;
    }

    /**
     * Replaces stringTable with the stored language's table. A code outside the five cases keeps
     * the old table but still updates currentLanguage. The loading sprite is rebuilt afterwards
     * and centred in 20.12 units. For a 240-pixel usable width and a 40-pixel sprite, x = (983040
     * - 163840) >> 1 = 409600, which is 100 pixels.
     */
    public final void applyLanguage() {
        int language = getLanguage();
        if (language == currentLanguage) {
            return;
        }
        switch (language) {
            case CODE_ENGLISH:
                resourceKey = 16339005;
                stringTable = loadResource(resourceKey);
                break;
            case CODE_FRENCH:
                resourceKey = 18796606;
                stringTable = loadResource(resourceKey);
                break;
            case CODE_GERMAN:
                resourceKey = 18366527;
                stringTable = loadResource(resourceKey);
                break;
            case CODE_ITALIAN:
                resourceKey = 18055232;
                stringTable = loadResource(resourceKey);
                break;
            case CODE_SPANISH:
                resourceKey = 17920065;
                stringTable = loadResource(resourceKey);
                break;
        }
        currentLanguage = language;
        loadingSprite = new Creature();
        loadingSprite.setId( 83);
        loadingSprite.refresh();
        loadingSprite.setPosition( ( getUsableWidthFixed() - loadingSprite.width ) >> 1, (
                getUsableHeightFixed() - loadingSprite.height ) >> 1, 0 );
    }

    /**
     * Bytes 7 to 24, one per pickup. loadRecord sets each to 20 on a fresh save.
     */
    private final int getPickupFirstLevel(int index) {
        return saveData[7 + index] & 0xff;
    }

    /**
     * Little-endian int at slot offset +29. recordLevelEnd and endGame add to it.
     */
    private final int getPlayTime() {
        return readInt( saveData, 785 + getSlotStride() + 29);
    }

    /**
     * Writes from offset 6. loadRecord stores -1 in the one entry it sets, which reads back as
     * 0xff.
     */
    private final void setSlotValue(int index, int value) {
        saveData[6 + index] = (byte) value;
    }

    private final void setPickupFirstLevel(int index, int value) {
        saveData[7 + index] = (byte) value;
    }

    private final void setUnlockedLevels(int value) {
        saveData[785 + getSlotStride() + 18] = (byte) value;
    }

    private final void setStartLevel(int value) {
        saveData[785 + getSlotStride() + 21] = (byte) value;
    }

    private final void setBonusProgress(int value) {
        saveData[785 + getSlotStride() + 27] = (byte) value;
    }

    /**
     * Score and play time are 4-byte little-endian ints covering +23..+26 and +29..+32. The
     * single-byte fields sit around them.
     */
    private final void setScore(int value) {
        writeInt( value, saveData, 785 + getSlotStride() + 23);
    }

    private final void setPlayTime(int value) {
        writeInt( value, saveData, 785 + getSlotStride() + 29);
    }

    /**
     * Each level's target byte packs the best count in its high nibble and the level's total in
     * its low nibble, so 0x35 reads as best 3, total 5. This keeps the low nibble, replaces the
     * high one, and saves the record at once, unlike setLevelTargets.
     */
    private final void setBestTargets(int index, int value) {
        int offset = 785 + getSlotStride() + 33 + index;
        saveData[offset] &= 0xf;
        saveData[offset] |= (byte) ((value & 0xf) << 4);
        saveRecord();
    }

    /**
     * Keeps the high nibble and replaces the low one. Values above 15 lose their upper bits, so
     * callers clamp first, as recordTargets does.
     */
    private final void setLevelTargets(int index, int value) {
        int offset = 785 + getSlotStride() + 33 + index;
        saveData[offset] &= ~0xf;
        saveData[offset] |= (byte) (value & 0xf);
    }

    /**
     * Tests the global flag word at bytes 0-3 and is true when any of the given bits is set. In
     * this class bit 1 enables sound, bit 8 enables hints, and 0x08000000 marks a save that has
     * been initialised.
     */
    public final boolean hasFlag(int flags) {
        if ((readInt( saveData, 0) & flags) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clearing saves at once, while setFlags only changes the buffer and relies on a later
     * saveRecord.
     */
    public final void clearFlags(int flags) {
        writeInt( readInt( saveData, 0) & ~flags, saveData, 0);
        saveRecord();
    }

    public final void setFlags(int flags) {
        writeInt( readInt( saveData, 0) | flags, saveData, 0);
    }

    public final int getUnlockedLevels() {
        return saveData[785 + getSlotStride() + 18] & 0xff;
    }

    public final int getDifficulty() {
        return saveData[785 + getSlotStride() + 19] & 0xff;
    }

    public final int getBaseState() {
        return saveData[785 + getSlotStride() + 20] & 0xff;
    }

    public final int getLevel() {
        return saveData[785 + getSlotStride() + 22] & 0xff;
    }

    public final int getScore() {
        return readInt( saveData, 785 + getSlotStride() + 23);
    }

    public final int getBonusProgress() {
        return saveData[785 + getSlotStride() + 27] & 0xff;
    }

    public final int getLives() {
        return saveData[785 + getSlotStride() + 28] & 0xff;
    }

    /**
     * High nibble shifted down, so a byte of 0x35 gives 3.
     */
    public final int getBestTargets(int index) {
        return ( saveData[785 + getSlotStride() + 33 + index] & 0xf0 ) >> 4;
    }

    public final int getLevelTargets(int index) {
        return saveData[785 + getSlotStride() + 33 + index] & 0xf;
    }

    public final void setLanguage(int language) {
        saveData[4] = (byte) language;
    }

    public final void setDifficulty(int value) {
        saveData[785 + getSlotStride() + 19] = (byte) value;
    }

    public final void setLevel(int value) {
        saveData[785 + getSlotStride() + 22] = (byte) value;
    }

    public final void setLives(int value) {
        saveData[785 + getSlotStride() + 28] = (byte) value;
    }

    /**
     * A signed byte counter at slot offset +9. bumpStreak adds one per call, and isStreakFull is
     * true from 12 on.
     */
    public final void resetStreak() {
        saveData[785 + getSlotStride() + 9] = ( byte ) 0;
    }

    public final void bumpStreak() {
        saveData[785 + getSlotStride() + 9]++;
    }

    public final boolean isStreakFull() {
        if (saveData[785 + getSlotStride() + 9] >= 12) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Per-slot flag word at +10. Bit 0x80000000 is set between startGame and endGame, and
     * 0x40000000 records that the all-targets award has been shown.
     */
    public final boolean hasGameFlag(int flag) {
        int offset = 785 + getSlotStride() + 10;
        if ((readInt( saveData, offset) & flag) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final void clearGameFlag(int flag) {
        int offset = 785 + getSlotStride() + 10;
        writeInt( readInt( saveData, offset) & ~flag, saveData, offset);
    }

    public final void addGameFlag(int flag) {
        int offset = 785 + getSlotStride() + 10;
        writeInt( readInt( saveData, offset) | flag, saveData, offset);
    }

    /**
     * Hint word at +14 with one bit per hint index. addHintShown takes a mask, while hasHintShown
     * takes a bit index.
     */
    public final void addHintShown(int flag) {
        int offset = 785 + getSlotStride() + 14;
        writeInt( readInt( saveData, offset) | flag, saveData, offset);
    }

    /**
     * Keeps only bits 2, 3 and 4 (mask 28), so every other hint can show again. handleAction calls
     * it before creating a GameScreen.
     */
    public final void keepHintsShown() {
        int offset = 785 + getSlotStride() + 14;
        writeInt( readInt( saveData, offset) & 28, saveData, offset);
    }

    public final boolean hasHintShown(int index) {
        int offset = 785 + getSlotStride() + 14;
        if ((readInt( saveData, offset) & (1 << index)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Indices outside 0 to 29 do nothing. The GameScene gets columns 0 and 1 of the hintPopups
     * row, then -1, then column 2. It is marked shown before it is queued, so it appears only
     * after its transition.
     */
    public final void showHint(int index) {
        if (0 <= index && index < 30) {
            GameScene obj = new GameScene(hintPopups[index][0], hintPopups[index][1], -1, hintPopups[index][2]);
            addHintShown( 1 << index);
            pushScreen( obj);
        }
    }

    /**
     * Shows the hint only while global flag 8 is set and its bit is still clear, so each hint
     * appears once until keepHintsShown resets it.
     */
    public final boolean tryHint(int index) {
        if (hasFlag( 8) && !hasHintShown( index)) {
            showHint( index);
            return true;
        }
        return false;
    }

    /**
     * Keeps the lowest level at which the pickup was seen, which starts at 20. Stored 20 at level
     * 3 becomes 3 and returns true. A later visit at level 5 returns false, and level 3 again
     * returns true.
     */
    public final boolean markPickupSeen(int index) {
        int current;
        if ((current = getLevel()) < getPickupFirstLevel( index)) {
            setPickupFirstLevel( index, current);
        }
        if (current == getPickupFirstLevel( index)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both counts are clamped to 15 to fit a nibble. The total is always overwritten, but the best
     * count only rises. The all-targets award fires once, guarded by game flag 0x40000000.
     */
    public final void recordTargets(int best, int total)
    {
        int level = getLevel();
        if (best > 15) {
            best = 15;
        }
        if (total > 15) {
            total = 15;
        }
        setLevelTargets( level, total);
        if (best > getBestTargets( level)) {
            setBestTargets( level, best);
        }
        if (!hasGameFlag( 1073741824) && allTargetsFound()) {
            addGameFlag( 1073741824);
            pushScreen(new Winch(49163, null, null));
        }
    }

    /**
     * Marks a game in progress and resets the slot's run: level and start level take the argument,
     * score, play time and bonus go to 0, and lives to 2. Nothing is saved here.
     */
    public final void startGame(int level) {
        addGameFlag( 0x80000000);
        setStartLevel( level);
        setLevel( level);
        setPlayTime( 0);
        setScore( 0);
        setBonusProgress( 0);
        setLives( 2);
    }

    /**
     * Advances to the next level and raises the unlocked count to it, so finishing level 4 with 4
     * unlocked gives level 5 and 5 unlocked. Play time accumulates, while lives, bonus and score
     * are replaced.
     */
    public final void recordLevelEnd(int lives, int bonusProgress, int score, int playTime)
    {
        setLevel( getLevel() + 1);
        if (getLevel() > getUnlockedLevels()) {
            setUnlockedLevels( getLevel());
        }
        setLives( lives);
        setBonusProgress( bonusProgress);
        setScore( score);
        setPlayTime( getPlayTime() + playTime);
    }

    /**
     * Stores the final score, adds the play time and clears the in-progress bit. It returns false
     * in every case and does not save.
     */
    public final boolean endGame(int score, int playTime)
    {
        setScore( score);
        setPlayTime( getPlayTime() + playTime);
        clearGameFlag( 0x80000000);
        return false;
    }

    /**
     * Clears the buffer, then copies record 1 over it if the store exists. Opening with create set
     * to false throws when it does not, and the catch leaves the buffer zeroed. A buffer lacking
     * bit 0x08000000 counts as a fresh save and is filled with defaults, which reach storage only
     * at the next saveRecord.
     */
    final void loadRecord() {
        if (recordStoreName == null) {
            recordStoreName = new String("r");
        }
        for (int i = 0; i < 838; i++) {
            saveData[i] = ( byte ) 0;
        }
        try {
            RecordStore rs;
            if ((rs = RecordStore.openRecordStore( recordStoreName, false)) != null) {
                if (rs.getNumRecords() > 0) {
                    rs.getRecord( 1, saveData, 0);
                }
                rs.closeRecordStore();
                rs = null;
            }
        }
        catch (Exception e) { }
        if (!hasFlag( 0x08000000)) {
            for (int i = 0; i < 838; i++) {
                saveData[i] = ( byte ) 0;
            }
            for (int i = 0; i < 1; i++) {
                setSlotValue( i, -1);
            }
            for (int i = 0; i < 18; i++) {
                setPickupFirstLevel( i, 20);
            }
            setFlags( 8);
            setFlags( 0x08000000);

            setDifficulty( 1);
        }
    }

    /**
     * Creates the store if needed and writes the whole 838-byte buffer as record 1, adding the
     * record when the store is empty. Any exception yields false, which updateGame turns into an
     * error screen at the end of the splash.
     */
    public final boolean saveRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore( recordStoreName, true);
            try {
                if (rs != null) {
                    if (rs.getNumRecords() > 0) {
                        rs.setRecord( 1, saveData, 0, 838);
                    } else {
                        rs.addRecord( saveData, 0, 838);
                    }
                }
            }
            finally {
                rs.closeRecordStore();
                rs = null;
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * True only once all 20 levels are unlocked and every level's best count reaches its total.
     * With 19 unlocked it returns false without reading the nibbles.
     */
    public final boolean allTargetsFound() {
        if (getUnlockedLevels() >= 20) {
            for (int i = 0; i < 20; i++) {
                if (getBestTargets( i) < getLevelTargets( i)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Caps count at 20 and gives each newly unlocked level a total of 3, starting from level 1 at
     * least. With findAllTargets, best counts become 15 for levels 0 to unlocked-2: with 5
     * unlocked it sets levels 3, 2, 1 and 0, and each setBestTargets saves the record. Returns
     * true if anything changed.
     */
    public final boolean unlockLevels(int count, boolean findAllTargets) {
        boolean changed = false;
        if (count > 20) {
            count = 20;
        }
        int level;
        if ((level = getUnlockedLevels()) < 1) {
            level = 1;
        }
        for (; level < count; level++) {
            setLevelTargets( level, 3);
        }
        if (getUnlockedLevels() < count) {
            setUnlockedLevels( count);
            changed = true;
        }
        if (findAllTargets)
        {
            int index = getUnlockedLevels() - 1;
            while (--index >= 0)
            {
                if (getBestTargets( index) < getLevelTargets( index)) {
                    changed = true;
                }
                setBestTargets( index, 15);
            }
        }
        return changed;
    }

    /**
     * Wraps the argument onto the table length: difficulty 5 reads entry 1, and level 23 reads
     * entry 3.
     */
    public static int getDifficultyNameId(int difficulty) {
        return difficultyNameIds[difficulty % 4];
    }

    public static int getLevelNameId(int level) {
        return levelNameIds[level % 20];
    }

    public static int getLevelResourceId(int level) {
        return levelResourceIds[level % 20];
    }

    protected final void saveGame() {
        saveRecord();
    }

    /**
     * Sends event 6 to the last element of screenStack, chosen by size rather than stackTop. It
     * runs once until startApp or onResume clears suspended.
     */
    protected final void suspendScreen() {
        if (suspended) {
            return;
        }
        suspended = true;
        Sprite tmp = null;
        if (screenStack == null || screenStack.size() == 0) {
            tmp = null;
        } else {
            tmp = ( Composite ) screenStack.elementAt( screenStack.size() - 1);
        }
        if (tmp != null) {
            tmp.handleEvent( tmp, 6, null, 0);
        }
    }

    protected final void pauseApp() {
    }

    /**
     * Runs on the game thread during the first update. English is loaded first so some table
     * always exists, and a language forced by UNITYFORCELANGUAGE is applied next. loadRecord then
     * overwrites saveData, including the forced code at byte 4. A stored code other than 0 or
     * English is applied on top of that.
     */
    protected final void initGame() {
        resourceKey = 16339005;
        stringTable = loadResource( resourceKey);
        currentLanguage = LANG_ENGLISH;
        if (menuScreen == null) {
            menuScreen = new Sprite( 22384643, -1);
            menuScreen.setState( 0);
        }
        if (loadingSprite == null)
        {
            loadingSprite = new Creature();
            loadingSprite.setId( 83);
            loadingSprite.refresh();
            loadingSprite.setPosition( ( getUsableWidthFixed() - loadingSprite.width ) >> 1, (
                    getUsableHeightFixed() - loadingSprite.height ) >> 1, 0 );
        }
        initBitMasks();
        appVersion = getAppProperty("MIDlet-Version");
        appVendor = getAppProperty("MIDlet-Vendor");
        appName = getAppProperty("MIDlet-Name");
        softKeySwap = false;
        String property;
        // Only Y or y after trimming turns the swap on. Any other value, or no property, leaves it
        // off.
        if (( null != ( property = getAppProperty("SOFTKEYSWAP"))) &&
                (( property.trim()).equals("Y") || ( property.trim()).equals("y")))
        {
            softKeySwap = true;
        }
        int language = 0;
        // Two-letter codes are accepted in either case. An unknown value leaves language at 0, so
        // nothing is forced.
        if (( null != ( property = getAppProperty("UNITYFORCELANGUAGE"))))
        {
            if(( property.trim()).equals("EN") || ( property.trim()).equals("en"))
            {
                language = CODE_ENGLISH;
            }
            else if(( property.trim()).equals("FR") || ( property.trim()).equals("fr"))
            {
                language = CODE_FRENCH;
            }
            else if(( property.trim()).equals("IT") || ( property.trim()).equals("it"))
            {
                language = CODE_ITALIAN;
            }
            else if(( property.trim()).equals("DE") || ( property.trim()).equals("de"))
            {
                language = CODE_GERMAN;
            }
            else if(( property.trim()).equals("ES") || ( property.trim()).equals("es"))
            {
                language = CODE_SPANISH;
            }
        }
        if (language != 0)
        {
            setLanguage( language);
            applyLanguage();
            loadingSprite.setId( 83);
        }
        loadRecord();
        if (((language = getLanguage()) != 0) && (language != LANG_ENGLISH)) {
            applyLanguage();
            loadingSprite.setId( 83);
        }
    }

    /**
     * Advances the app by delta milliseconds. Until the splash ends it only runs the splash. After
     * that, each call tears down removed screens, fires a delayed action, and then does one of
     * three things: advances the transitioning screen, starts the next pending one, or updates the
     * stack top together with the screens under it that the 0x4000 flag exposes.
     */
    public final void updateGame(int delta)
    {
        // Splash phase. It is skipped on the very first call because initialized is still false,
        // so initGame always runs before any splash text is built.
        if ((splashTimer > 0) && initialized) {
            int splashId;
            if (splashSprite == null) {
                splashSprite = new Creature();
                splashSprite.setId( splashTextIds[0]);
                splashSprite.refresh();
                splashSprite.setPosition(( getUsableWidthFixed() - splashSprite.width ) >> 1, ( getUsableHeightFixed() - splashSprite.height ) >> 1, 0 );
            }
            // Bit 0x20000 ends the splash at once without choosing a follow-up action. Bit 0x1000
            // zeroes the timer, so the subtraction below moves straight to the next text.
            if ((keyMask & 0x20000) != 0) {
                splashTimer = 0;
                return;
            }
            if ((keyMask & 0x1000) != 0) {
                keyMask = 0;
                splashTimer = 0;
            }
            splashTimer -= delta;
            if (splashTimer <= 0) {
                // splashTextIds ends with a negative id. Reaching it queues action 8 when no
                // language is stored. Otherwise the save is written: failure pushes an error
                // screen, and success queues action 7.
                if ((splashId = splashTextIds[++splashIndex]) >= 0) {
                    splashTimer = 2000;
                    splashSprite.setId( splashId);
                    splashSprite.refresh();
                    splashSprite.setPosition(( getUsableWidthFixed() - splashSprite.width ) >> 1, ( getUsableHeightFixed() - splashSprite.height ) >> 1, 0 );
                } else {
                    splashTimer = 0;
                    if (getLanguage() == 0) {
                        pendingEvent = 8;
                        return;
                    } else {
                        if (!saveRecord()) {
                            Winch saveFailed = new Winch(246, 245);
                            instance.pushScreen(saveFailed);
                            return;
                        }
                        pendingEvent = 7;
                        splashSprite = null;
                        return;
                    }
                }
            }
            return;
        }
        // The 500 ms cap applies only after the splash branch, so a long pause or stall moves
        // screens by at most half a second.
        if (delta > 500) {
            delta = 500;
        }
        // The first call returns right after initialising, so the splash starts on the next
        // update.
        if (!initialized) {
            initGame();
            initialized = true;
            return;
        }
        // Each removed screen leaves screenStack, receives event 1 with a last argument of 1 if it
        // was the screen in transition (0 otherwise), and is then disposed. Afterwards the new top
        // gets event 304, as do the screens below it while the one above carries 0x4000.
        if (removedScreens.size() != 0) {
            while (removedScreens.size() != 0) {
                Composite screen;
                if ((screen = ( Composite ) removedScreens.elementAt( 0)) != null) {
                    int wasCurrent = 0;
                    removedScreens.removeElementAt( 0);
                    screenStack.removeElement( screen);
                    if (screen == currentScreen) {
                        currentScreen = null;
                        transitionProgress = 0;
                        wasCurrent = 1;
                    }
                    screen.handleEvent( screen, 1, null, wasCurrent);
                    screen.dispose();
                }
            }
            // Forces a full redraw from the bottom when screens remain, or when nothing else is
            // queued to follow.
            if (screenStack.size() != 0 || pendingScreens.size() == 0 && pendingEvent == 0) {
                topChanged = true;
            }
            if (screenStack.size() != 0) {
                int index = stackTop - 1;
                Sprite top;
                do {
                    ( top = ( Composite ) screenStack.elementAt( index--)).handleEvent( top, 304, null, 0);
                } while (( top.flags & 0x4000) != 0 && index >= 0);
            }
        }
        // The first update after an action is queued only arms eventToggle. The second calls
        // handleAction(9, ...) and clears it, so the action runs one update later.
        if (pendingEvent != 0) {
            if (!eventToggle) {
                eventToggle = true;
            }
            else {
                eventToggle = false;
                handleAction( 9, pendingEvent);
                pendingEvent = 0;
            }
        }
        if (currentScreen != null) {
            if (!removedScreens.contains( currentScreen)) {
                transitionProgress = currentScreen.advance( transitionProgress);
                if (currentScreen != null && transitionProgress == 100) {
                    // At 100 the screen joins the stack and receives event 0. Key state is reset
                    // so that keys held during the transition do not reach it, dirty skips one
                    // paint, and every stacked screen gets event 303, top to bottom.
                    screenStack.addElement( currentScreen);
                    stackTop++;
                    currentScreen.handleEvent( currentScreen, 0, null, 0);
                    currentScreen = null;
                    transitionProgress = 0;
                    keyMask = 0;
                    lastKeys = 0;
                    keyState = 0;
                    dirty = true;
                    int index = screenStack.size() - 1;
                    do {
                        Composite top;
                        ( top = ( Composite ) screenStack.elementAt( index--)).handleEvent( top, 303, null, 0);
                    } while (index >= 0);
                } else if (transitionProgress == -1) {
                    currentScreen = null;
                }
            }
        } else if (pendingScreens.size() != 0) {
            // A pending screen starts only while nothing else is in transition, oldest first. If
            // it carries 0x4000, the screens it will cover get event 303 before it arrives.
            currentScreen = ( Composite ) pendingScreens.elementAt( 0);
            pendingScreens.removeElement( currentScreen);
            transitionProgress = 0;
            if (screenStack.size() != 0 && (currentScreen.flags & 0x4000) != 0) {
                int index = stackTop - 1;
                Sprite top;
                do {
                    ( top = ( Composite ) screenStack.elementAt( index--)).handleEvent( top, 303, null, 0);
                } while (( top.flags & 0x4000) != 0 && index >= 0);
            }
        } else if (screenStack.size() != 0) {
            // Normal frame: the top screen updates, and so do those beneath it for as long as the
            // screen above carries 0x4000.
            dirty = false;
            int index = stackTop - 1;
            Sprite top;
            do {
                top = ( Composite ) screenStack.elementAt( index--);
                ( ( Composite ) top).update( delta);
            } while (( top.flags & 0x4000) != 0 && index >= 0);
        }
        // With nothing left to show or do, the run loop stops and then destroys the app.
        if (screenStack.size() == 0 && removedScreens.size() == 0 && currentScreen == null && pendingEvent == 0) {
            running = false;
        }
    }

    /**
     * Called from the canvas repaint. While showingSplash is set it draws only the centred splash
     * image on black, and the FPS overlay comes on top of either path.
     */
    public final void paint(Graphics g)
    {
        if(showingSplash)
        {
            g.setColor(0x00000000);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            g.setColor(0x00000000);
            g.drawImage(splashImage, canvasWidth >> 1, canvasHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        else
        {
            paintScreens( g);
        }
        if( cheatToggles[0] )
        {
            g.setClip( 0, 0, canvasWidth, canvasHeight );
            g.setColor( 0xFFFF00 );
            g.drawString( Integer.toString(fps), 10, canvasHeight >> 1, Graphics.LEFT | Graphics.TOP );
        }
    }

    /**
     * Set when handleAction runs action 8.
     */
    static boolean softKeyLocked = false;
    /**
     * Draws, in order, the first-frame splash, the splash text during the splash phase, the
     * visible part of the stack, the transition progress bar, the soft-key labels of the last
     * screen drawn, and a loading sprite while the very first screen transitions in.
     */
    public final void paintScreens( Graphics g )
    {
        if(needsClear)
        {
            g.setColor( 0x00000000 );
            g.fillRect( 0, 0, canvasWidth, canvasHeight );
            g.setColor( 0x00000000 );
            g.drawImage( splashImage, canvasWidth >> 1, canvasHeight >> 1, Graphics.HCENTER | Graphics.VCENTER );
            needsClear = false;
        }
        // During the splash only the black usable area and the current splash text are drawn.
        // Without a splash sprite nothing is drawn in this branch.
        if (splashTimer > 0) {
            if (splashSprite != null) {
                g.setColor( 0 );
                g.fillRect( 0, 0, getUsableWidth(), getUsableHeight());
                splashSprite.paint( g);
                return;
            }
        } else {
            Composite screen = null;
            if ( ( currentScreen != null ) )
            {
                // Clearing the transitioning screen's label children means no soft-key labels are
                // drawn for it while it arrives.
                currentScreen.rightChild = null;
                currentScreen.leftChild = null;
            }
            if (dirty) {
                dirty = false;
                return;
            }
            else if(screenStack.size() != 0)
            {
                int top;
                int index = (top = stackTop) - 1;
                int fullWidth = getUsableWidthFixed();
                int fullHeight = getUsableHeightFixed();
                if (index < 0) {
                    return;
                }
                // Without topChanged and with no transition, drawing starts from the highest
                // screen that fills the full usable area and lacks 0x4000, as found by the loop
                // below. The loop never examines index 0, so at worst it starts there. With
                // topChanged, everything from index 0 is redrawn once.
                if (!topChanged) {
                    if ( currentScreen == null ) {
                        // skip back to the lowest screen that must still be drawn
                        for (; index > 0 && index <= screenStack.size(); index--) {
                            screen = ( Composite ) screenStack.elementAt( index);
                            if (screen.screenWidth < fullWidth || screen.screenHeight < fullHeight || (screen.flags & 0x4000) != 0) {
                                continue;
                            }
                            break;
                        }
                    }
                } else {
                    index = 0;
                    topChanged = false;
                }
                // Draws from the chosen index up to stackTop-1, clipping each screen to its own
                // rectangle. Screen coordinates are 20.12 fixed point, so >> 12 turns them into
                // pixels.
                while (true) {
                    if (index + 1 > screenStack.size()) {
                        break;
                    }
                    screen = ( Composite ) screenStack.elementAt( index++);
                    g.setClip( screen.screenOrigin[0] >> 12, screen.screenOrigin[1] >> 12, screen.screenWidth >> 12, screen.screenHeight >> 12);
                    screen.paint( g);
                    if (index >= top) {
                        break;
                    }
                }
            }
            // The transitioning screen draws its progress bar over the stack and becomes the
            // source of the labels below.
            if (currentScreen != null) {
                currentScreen.drawProgressBar( g, transitionProgress);
                screen = currentScreen;
            }
            g.setClip( 0, 0, getUsableWidth(), getUsableHeight());
            if (screen != null) {
                Sprite label;
                // The label is moved to a margin-adjusted position only for this draw and moved
                // back afterwards, so its stored coordinates stay in layout space. With
                // softKeySwap it is mirrored to the right edge: canvas width minus twice the
                // parent's x, minus its own x and width, minus the left margin, all in 20.12
                // units.
                if (( label = screen.leftChild) != null && showSprites) {
                    int parentX = 0;
                    if (label.screen != null) {
                        parentX = label.screen.posX;
                    }
                    int  line= label.posX;
                    int y = label.posY;
                    int drawX = line + ((marginLeft + marginRight) << 12);
                    int drawY = y + ((marginTop + marginBottom) <<  12);
                    if (softKeySwap) {
                        label.setDirection( 2);
                        drawX = (canvasWidth << 12) - parentX - parentX - line - label.width - (marginLeft << 12);
                    }
                    label.setPosition( drawX, drawY, label.depth);
                    label.paint( g);
                    label.setPosition( line, y, label.depth);
                }
                // Mirrored to the left side when softKeySwap is set. A label with direction -1 is
                // not offset by its width. Its position and direction are both restored after
                // drawing.
                if (( label = screen.rightChild) != null && showSprites) {
                    int parentX = 0;
                    if (label.screen != null) {
                        parentX = label.screen.posX;
                    }
                    int  line2= label.posX;
                    int y = label.posY;
                    int drawX = line2;
                    int drawY = y + ((marginTop + marginBottom) << 12);
                    int val = label.getDirection();
                    if (softKeySwap) {
                        label.setDirection( 0);
                        if (val == -1) {
                            drawX = (canvasWidth << 12) - parentX - parentX - line2 + ((marginLeft + marginRight) << 12);
                        } else {
                            drawX = (canvasWidth << 12) - parentX - parentX - line2 - label.width + ((marginLeft + marginRight) << 12);
                        }
                    }
                    label.setPosition( drawX, drawY, label.depth);
                    label.paint( g);
                    label.setPosition( line2, y, label.depth);
                    label.setDirection( val);
                }
            }
            // While the first screen transitions onto an empty stack at progress 0, the loading
            // sprite is drawn on black. The first such paint after the splash only resets
            // splashIndex to -1 and draws nothing.
            if (screenStack.size() == 0 && currentScreen != null) {
                if (transitionProgress == 0) {
                    if (splashIndex >= 0) {
                        splashIndex = -1;
                        return;
                    }
                    g.setColor( 0 );
                    g.fillRect( 0, 0, canvasWidth, canvasHeight);
                    loadingSprite.paint( g);
                    return;
                } else {
                    return;
                }
            }
            else
            {
                return;
            }
        }
    }


    /**
     * Only action 9 builds anything, and arg picks the screen: 1 a GameScreen after resetting
     * hints, 2, 8 and 7 ActorSprite variants given pendingTarget, and 4 a ControlPanel. The chosen
     * screen is queued through pushScreen.
     */
    public final void handleAction(int action, int arg)
    {
        Composite screen = null;
        if (action == 9) {
            if (arg == 1) {
                keepHintsShown();
                screen = new GameScreen();
            } else if (arg == 2) {
                showSprites = true;
                screen = new ActorSprite( 4107);
                ((  ActorSprite ) screen).targetKind = pendingTarget;
            } else if (arg == 4) {
                screen = new ControlPanel();
            } else if (arg == 8) {
                softKeyLocked = true;
                screen = new ActorSprite( 8203);
                ((  ActorSprite ) screen).targetKind = pendingTarget;
            } else if (arg == 7) {
                screen = new ActorSprite( 11);
                ((  ActorSprite ) screen).targetKind = pendingTarget;
                ((  ActorSprite ) screen).countdown = 10000;
            }
            if (screen != null) {
                pushScreen( screen);
            }
        }
    }

    /**
     * Stops the run loop, then saves. Errors in either step are swallowed so shutdown goes on.
     * Clearing instance afterwards means static helpers that read it, such as loadResource and
     * readBlock, must not run anymore.
     */
    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        destroyed = true;
        if (running) {
            running = false;
            Thread.yield();
        }
        try {
            handleAction( 1, 0);
        } catch (Exception e) {}
        try {
            saveGame();
        } catch (Exception e) {}
        Display.getDisplay( this).setCurrent( null);
        instance = null;
    }

    /**
     * Bits 10 to 12 are visited as 131072, 524288, 262144, and slots 13 and 14 hold 2048 before
     * 1024. The scan order in onKeysChanged therefore differs from plain bit order there.
     */
    protected final void initBitMasks()
    {
        bitMasks = new int[20];
        bitMasks[0] = 1;
        bitMasks[1] = 2;
        bitMasks[2] = 4;
        bitMasks[3] = 8;
        bitMasks[4] = 16;
        bitMasks[5] = 32;
        bitMasks[6] = 64;
        bitMasks[7] = 128;
        bitMasks[8] = 256;
        bitMasks[9] = 512;
        bitMasks[10] = 131072;
        bitMasks[11] = 524288;
        bitMasks[12] = 262144;
        bitMasks[13] = 2048;
        bitMasks[14] = 1024;
        bitMasks[15] = 4096;
        bitMasks[16] = 8192;
        bitMasks[17] = 16384;
        bitMasks[18] = 32768;
        bitMasks[19] = 65536;
        eventToggle = false;
    }

    /**
     * Acts only when suspended, so repeated calls are ignored. The first accepted call shows the
     * canvas, loads its properties and starts the game thread. Every accepted call clears the
     * input state and sends event 7 to the last element of screenStack.
     */
    protected final void startApp() throws MIDletStateChangeException
    {
        if(!suspended) return;
        suspended = false;
        if (destroyed) {
            return;
        }
        if (gameThread == null)
        {
            if (canvas != null)
            {
                Display.getDisplay( this).setCurrent( canvas);
                canvas.loadAppProperties();
            }
            if (instance == null) {
                instance = this;
            }
            running = true;
            gameThread = new Thread( this);
            gameThread.start();
            lastKeys = 0;
        }
        keyMask = 0;
        lastKeys = 0;
        keyState = 0;
        Sprite tmp = null;
        if (screenStack == null || screenStack.size() == 0) {
            tmp = null;
        }
        else {
            tmp = ( Composite ) screenStack.elementAt( screenStack.size() - 1);
        }
        if (tmp != null) {
            tmp.handleEvent( tmp, 7, null, 0);
        }
    }

    /**
     * Game thread body. Each pass sleeps, measures elapsed time, runs the cheat check, updates,
     * repaints synchronously, plays any requested sound and counts frames.
     */
    public final void run()
    {
        if (lastFrameTime == 0) {
            lastFrameTime = System.currentTimeMillis();
        }
        while (running)
        {
            try { Thread.sleep(10); } catch (Exception e) {}
            long time = System.currentTimeMillis();
            // While paused, lastFrameTime does not advance, so the first frame afterwards measures
            // the whole pause. updateGame caps that at 500 ms outside the splash.
            if (paused)	continue;
            elapsed = (int)(time - lastFrameTime);
            // With no transition running, each frame is stretched to about 100 ms, giving roughly
            // 10 updates per second. During a transition frames follow every 10 ms plus the time
            // the work takes.
            if (elapsed < 100 && currentScreen == null)
            {
                try { Thread.sleep(100 - elapsed); } catch (Exception e) {}
                time = System.currentTimeMillis();
                elapsed = ( int ) (time - lastFrameTime );
            }
            lastFrameTime = time;
            updateCheats();
            updateGame( elapsed );
            canvas.repaint();
            canvas.serviceRepaints();
            // The sound starts on this thread after the repaint has finished. Only the last index
            // requested since the previous frame is played.
            if (soundPending) {
                soundPending = false;
                soundPlayer.play( soundIndex );
            }

            frameCount++;
            // fpsWindowStart starts at 0, so the first frame closes a window at once and fps
            // briefly reads 1.
            if(System.currentTimeMillis() - fpsWindowStart >= 1000)
            {
                fps = frameCount;
                frameCount = 0;
                fpsWindowStart = System.currentTimeMillis();
            }
        }
        // When the loop ends on its own because no screens are left, the app destroys itself.
        // destroyApp sets destroyed, so this is not repeated.
        if (!destroyed) {
            try
            {
                destroyApp( true);
                notifyDestroyed();
            }
            catch (Exception e)
            {
            }
        }
    }


    // Toggles a debug switch when the entered code matches an entry
    public final void updateCheats()
    {
        // Pairs of entered code and toggle index. Every frame keyCode is compared with each even
        // entry. A match flips cheatToggles at the paired index and zeroes keyCode, so the toggle
        // flips only once per entry.
        final short cheatList[] = {
            2005, 0,
            6398, 1,
            6736, 2,
            7464, 3,
            4946, 6,
            5673, 7,
            5433, 4,
            4636, 5
        };

        for( short i = 0; i < cheatList.length; i+=2 )
        {
            if( keyCode == cheatList[ i ] )
            {
                cheatToggles[ cheatList[ i + 1 ] ] = !cheatToggles[ cheatList[ i + 1 ] ];
                keyCode = 0;
            }
        }
    }

    public static final RICApp getInstance() {
        return instance;
    }

    /**
     * Canvas size minus both margins, in pixels. With a 240-pixel canvas and no margins this gives
     * 240, and the Fixed variants give 240 << 12 = 983040.
     */
    public final int getUsableWidth() {
        return canvasWidth - marginLeft - marginRight;
    }

    public final int getUsableHeight() {
        return canvasHeight - marginTop - marginBottom;
    }

    public final int getUsableWidthFixed() {
        return getUsableWidth() << 12;
    }

    public final int getUsableHeightFixed() {
        return getUsableHeight() << 12;
    }

    /**
     * Any int, including negative values.
     */
    public final int nextRandom() {
        return random.nextInt();
    }

    /**
     * A resource id packs a file number in its low 12 bits and a byte count above them, so (5000
     * << 12) | 7 reads 5000 bytes from "/7". If archiveIds holds an entry with the same low 12
     * bits, that entry supplies the file and its size, and the requested id's upper bits become a
     * block index inside it. When those upper bits equal the file size, the whole file is
     * returned.
     */
    public static byte[] loadResource(int resId) {
        byte[] data = null;
        byte[] result = null;
        int fileId = resId;
        int size = resId >> 12;
        int block = -1;
        int index = archiveIds.length;
        while (--index >= 0) {
            if ((resId & 0xfff) == (archiveIds[index] & 0xfff)) {
                fileId = archiveIds[index];
                block = resId >> 12;
                size = archiveIds[index] >> 12;
                if (block == size) {
                    block = -1;
                }
                break;
            }
        }
        try
        {
            String name = String.valueOf( fileId & 0xfff);
            String path = new StringBuffer().append("/").append( name).toString();
            InputStream is;
            if (( is = instance.getClass( ).getResourceAsStream( path)) != null) {
                data = new byte[size];
                // Reads until size bytes have arrived or the stream ends, so a short file leaves
                // the tail zeroed. A missing resource or a read error gives null.
                for (int n = 0, got; n < size && (got = is.read( data, n, size - n)) > 0; n += got);
                is.close();
                is = null;
            }
        }
        catch (Exception e) {
            data = null;
        }
        if (data != null) {
            if (block < 0) {
                result = data;
            } else {
                // the file starts with a table of 16-bit block offsets
                int pos = (block << 1) + 2;
                // Table entry block gives the start offset and entry block + 1 gives the end. For
                // block 2, bytes 6-7 hold the start and 8-9 the end, and the bytes between are
                // copied out.
                int start = (( data[pos++] & 0xff) << 8) | ( data[pos++] & 0xff);
                int length = ((( data[pos++] & 0xff) << 8) | ( data[pos] & 0xff)) - start;
                result = new byte[length];
                System.arraycopy( data, start, result, 0, length);
            }
        }
        return result;
    }

    /**
     * Uses stackTop, so a popped screen that is still awaiting removal is never returned.
     */
    public final Composite getTopScreen() {
        if (stackTop == 0) {
            return null;
        }
        return (Composite)screenStack.elementAt( stackTop - 1);
    }

    /**
     * A screen already on the stack moves to the end of screenStack without a new transition, and
     * stackTop does not change. Any other screen queues in pendingScreens for its turn. Either way
     * the next paint redraws from the bottom and held keys are forgotten.
     */
    final void pushScreen(Composite screen) {
        keyState = 0;
        lastKeys = 0;
        int index;
        if ((index = screenStack.indexOf( screen, 0)) != -1) {
            screenStack.removeElementAt( index);
            screenStack.addElement( screen);
        } else {
            pendingScreens.addElement( screen);
        }
        topChanged = true;
    }

    /**
     * Queues the transitioning screen for removal first, if it is not queued already. Otherwise it
     * pops the live stack top by lowering stackTop and queues that screen. Returns true only while
     * live stack screens remain, which lets clearPendingScreens loop on it.
     */
    final boolean removeTopScreen() {
        keyState = 0;
        lastKeys = 0;
        Composite screen = null;
        if (currentScreen != null && !removedScreens.contains( currentScreen)) {
            removedScreens.addElement( currentScreen);
            return true;
        }
        if (stackTop > 0) {
            screen = ( Composite ) screenStack.elementAt( stackTop - 1);
            stackTop--;
            removedScreens.addElement( screen);
            return stackTop != 0;
        }
        return false;
    }

    /**
     * Every pending screen goes straight to removal, then the transitioning screen and all stacked
     * screens follow through removeTopScreen.
     */
    final void clearPendingScreens() {
        Composite screen = null;
        while (pendingScreens.size() != 0) {
            removedScreens.addElement( screen = ( Composite ) pendingScreens.elementAt( 0));
            pendingScreens.removeElement( screen);
        }
        while (removeTopScreen());
    }

    /**
     * Takes the sprite out of whichever list holds it and queues it for removal. A sprite that was
     * already queued ends up requeued at the end.
     */
    public final boolean detachSprite(Sprite spr) {
        if (removeSprite( spr)) {
            removedScreens.addElement( spr);
            return true;
        }
        return false;
    }

    /**
     * Checks removedScreens, then pendingScreens, then screenStack, and takes the sprite out of
     * the first list that has it. Only the stack case lowers stackTop.
     */
    public final boolean removeSprite(Sprite spr) {
        if (removedScreens.contains( spr)) {
            removedScreens.removeElement( spr);
            return true;
        } else {
            if (pendingScreens.contains( spr)) {
                pendingScreens.removeElement( spr);
                return true;
            } else {
                if (screenStack.contains( spr)) {
                    screenStack.removeElement( spr);
                    stackTop--;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares the new key bits with the previous ones and dispatches per-bit press and release
     * events.
     */
    final void onKeysChanged( int keyBits )
    {
        Composite screen = null;
        int changeMask = lastKeys ^ keyBits;
        lastKeys = keyBits;
        // With no screen, transition or pending action, only bits 0x20000 and 0x80000 (655360) are
        // kept in lastEventBits. They are handed to handleAction, and no per-bit dispatch happens.
        if ((stackTop <= 0 && currentScreen == null && pendingEvent == 0)) {
            int eventBits;
            lastEventBits = ( eventBits = keyBits & 655360);
            handleAction( 4, eventBits);
            return;
        }
        if (changeMask == 0) {
            return;
        }
        // Each of the 20 mask slots whose held state in keyState differs from the new bits is
        // handled on its own, in bitMasks order.
        for (int bit = 0; bit < 20; bit++) {
            int held = keyState & bitMasks[bit];
            if (held != (keyBits & bitMasks[bit])) {
                // During a transition only keyState follows the keys, and no event is sent.
                if (currentScreen != null) {
                    if ( held == 0 )
                    {
                        keyState |= bitMasks[bit];
                    } else if ( (keyBits & bitMasks[bit]) == 0) {
                        keyState &= ~bitMasks[bit];
                    }
                }
                else if (stackTop > 0) {
                    // Sends a press as event 4, with currentScreen (null here) as the first
                    // argument, or a release as event 5 to the top screen, continuing downward
                    // while the upper screen carries 0x4000. Events are held back while screens
                    // are queued for adding or removal, but keyState is updated anyway.
                    int index = stackTop - 1;
                    do {
                        if (index < stackTop && index < screenStack.size()) {
                            screen = ( Composite ) screenStack.elementAt( index);
                            if (held == 0) {
                                keyState |= bitMasks[bit];
                                lastEventBits = bitMasks[bit];
                                if (removedScreens.size() == 0 && pendingScreens.size() == 0) {
                                    screen.handleEvent( currentScreen, 4, null, bitMasks[bit]);
                                }
                            }
                            else {
                                keyState &= ~bitMasks[bit];
                                if (removedScreens.size() == 0 && pendingScreens.size() == 0) {
                                    screen.handleEvent( screen, 5, null, bitMasks[bit]);
                                }
                            }
                        }
                    }
                    while ((screen.flags & 0x4000) != 0 && --index >= 0);
                }
            }
        }
    }

    /**
     * Links the target to the first registered sprite with the same typeId and the same subType. A
     * target subType of -1 also matches a registered subType of 0. A null target or no match
     * returns false.
     */
    final boolean findMatchingSprite(  Sprite target )
    {
        boolean found = false;
        Sprite spr;
        if ( target != null )
        {
            for (int i = 0; i < registeredSprites.size(); i++)
            {
                if ( ( spr = ( Sprite ) registeredSprites.elementAt( i ) ) != null && spr.typeId == target.typeId
                        && ( spr.subType == target.subType || spr.subType == 0 && target.subType == -1 ) )
                {
                    target.linkTo(spr);
                    return true;
                }
            }
        }
        return found;
    }

    final void registerSprite(Sprite spr) {
        if ( spr != null ) {
            if (!registeredSprites.contains(spr)) {
                registeredSprites.addElement(spr);
            }
        }
    }

    final boolean unregisterSprite(Sprite spr) {
        boolean removed = false;
        if ( spr != null ) {
            removed = registeredSprites.removeElement(spr);
        }
        return removed;
    }

    final boolean isRegistered(Sprite spr) {
        boolean registered = false;
        if ( spr != null ) {
            registered = registeredSprites.contains(spr);
        }
        return registered;
    }

    // The image "/number.png", shared through the cache: each call takes a reference that releaseImage gives back.
    public final Image loadImage(int number) {
        // The scan either finds a cached hit, taking another reference, or notes the first free
        // slot. With all 32 slots taken the image is still loaded and returned but not cached, so
        // releaseImage finds no slot for it. A load failure returns null.
        int free = -1;
        for (int i = 0; i < 32; i++) {
            if (imageCache[i] != null && imageNumbers[i] == number) {
                imageRefCounts[i]++;
                return imageCache[i];
            }
            if (free < 0 && imageCache[i] == null) {
                free = i;
            }
        }
        try {
            Image image = Image.createImage(new StringBuffer().append("/").append(number).append(".png").toString());
            if (free >= 0) {
                imageNumbers[free] = number;
                imageWidths[free] = image.getWidth();
                imageRefCounts[free] = 1;
                imageCache[free] = image;
            }
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Matches by reference. When the count reaches zero the slot is emptied and can be reused by
     * loadImage.
     */
    public final void releaseImage(Image image) {
        for (int i = 0; i < 32; i++) {
            if (imageCache[i] == image) {
                imageRefCounts[i]--;
                if (imageRefCounts[i] <= 0) {
                    imageNumbers[i] = 0;
                    imageWidths[i] = 0;
                    imageRefCounts[i] = 0;
                    imageCache[i] = null;
                    return;
                }
            }
        }
    }

    // little-endian 32-bit write
    public static void writeInt(int value, byte[] buffer, int offset) {
        for (int i = 0; i < 4; i++) {
            // Lowest byte first: 0x01020304 written at offset 4 puts 04, 03, 02, 01 into bytes 4
            // to 7.
            buffer[offset] = (byte)(value & 0xff);
            value >>= 8;
            offset++;
        }
    }

    // little-endian 32-bit read
    public static int readInt(byte[] buffer, int offset) {
        // Starts past the last byte and walks back, so the most significant byte is shifted in
        // first and ends up at the top.
        int value = 0;
        offset+=4;
        for (int i = 0; i < 4; i++) {
            --offset;
            value <<= 8;
            value |= (buffer[offset] & 0xff);
        }
        return value;
    }

    /**
     * Counts decimal digits plus one for a minus sign, so -305 gives 4. Zero gives 0, which
     * intToAsciiBytes treats as a special case.
     */
    private static final int decimalDigits(int n) {
        int count = 0;
        int divisor = 1;
        if (n < 0) {
            count++;
            n = -n;
        }
        while (n / divisor != 0) {
            divisor *= 10;
            count++;
        }
        return count;
    }


    /**
     * Allocates one extra byte as a zero terminator. A length of 0 returns null instead of an
     * array.
     */
    public static final byte[] allocZeroed(int len) {
        if (len == 0) {
            return null;
        }
        byte[] buf = new byte[len + 1];
        for (int i = 0; i < buf.length; i++)
            buf[i] = 0;
        return buf;
    }

    public static final byte[] allocForBytes(byte[] src) {
        return allocZeroed(cStringLength(src));
    }

    public static final byte[] allocForText(String s) {
        return allocZeroed(s.length());
    }

    /**
     * Copies the bytes up to the first zero into a new buffer one byte longer, which keeps a
     * terminator.
     */
    public static final byte[] copyBytes(byte[] src) {
        if (src == null) {
            return null;
        }
        int length = cStringLength(src);
        byte[] copy = allocForBytes(src);
        System.arraycopy(src, 0, copy, 0, length);
        return copy;
    }

    /**
     * Counts bytes up to the first zero, or up to the array end if there is none. Null gives 0.
     */
    public static final int cStringLength(byte[] buf) {
        if (buf == null) {
            return 0;
        }
        int length = 0;
        while (length < buf.length && buf[length] != 0) {
            length++;
        }
        return length;
    }

    /**
     * For -42, decimalDigits gives 3, so the buffer holds 4 bytes: '-', then the digits filled
     * right to left as '4' and '2', then the terminator. For 0, a 2-byte buffer holds '0' and the
     * terminator.
     */
    public static final byte[] intToAsciiBytes(int v)
    {
        int first = 0;
        int digits = 0;
        byte[] result = null;
        if ((digits = decimalDigits(v)) == 0) {
            ( result = allocZeroed(1))[0] = 48;
        } else {
            result = allocZeroed(digits);
            if (v < 0) {
                result[first++] = 45;
                v = -v;
            }
            for (int i = digits - 1; i >= first; i--) {
                result[i] = (byte)(48 + (v - (v / 10) * 10));
                v /= 10;
            }
        }
        return result;
    }

    /**
     * Keeps the low 8 bits of each char and adds a zero terminator. An empty string returns null
     * from allocZeroed.
     */
    public static final byte[] stringToBytes(String s) {
        byte[] result = allocForText(s);
        int length = s.length();
        for (int i = 0; i < length; i++) {
            result[i] = (byte)s.charAt(i);
        }
        return result;
    }

    /**
     * Returns len bytes from pos plus a terminator byte.
     */
    public static final byte[] subBytes(byte[] src, int pos, int len)
    {
        byte[] result = allocZeroed(len);
        System.arraycopy( src, pos, result, 0, len);
        return result;
    }

    /**
     * Converts the table entry up to its first zero byte with the platform's default encoding.
     */
    public static final String readString(int index) {
        byte[] block = readBlock(index);
        String text = new String( block, 0, cStringLength( block));
        return text;
    }

    /**
     * Reads the 16-bit big-endian entry count from bytes 1-2. Entry index has its start at 3 +
     * 2*index and its end in the following pair: index 0 uses bytes 3-4 and 5-6. An index of -1,
     * one beyond the count, or a range running past the table gives null.
     */
    public static final byte[] readBlock(int index) {
        short pos = 0;
        byte[] result = null;
        final short count = (short)((short)(instance.stringTable[1] & 0xff) << 8 | (short) (instance.stringTable[2] & 0xff));
        if ((index != -1) && (index < count)) {
            pos = (short)(3 + index * 2);
            short start = (short)((short)( instance.stringTable[pos++] & 0xff) << 8 | (short) (instance.stringTable[pos++] & 0xff));
            short end = (short)((short)( instance.stringTable[pos++] & 0xff) << 8 | (short) (instance.stringTable[pos] & 0xff));
            short length = (short)( end - start );
            if ((start >= 0) && (start + length < instance.stringTable.length)) {
                result = subBytes( instance.stringTable, start, length);
            }
        }
        return result;
    }

    /**
     * Builds the 256-entry table for the reflected CRC-32 polynomial 0xEDB88320. Longs keep the
     * 32-bit values unsigned.
     */
    private static final long[] buildCrcTable() {
        long[] result = new long[256];
        for (int i = 0; i < 256; i++) {
            long value = i;
            for (int bit = 0; bit < 8; bit++) {
                value = (value & 0x1L) == 0x1L ? (0xedb88320L ^ value >> 1): value >> 1;
            }
            result[i] = value;
        }
        return result;
    }

    private static final long[] crcTable = buildCrcTable();

    /**
     * Standard CRC-32, starting from all ones and inverting at the end, over len bytes from pos.
     * The ASCII bytes "123456789" give 0xCBF43926.
     */
    public static final int crc32(byte[] src, int pos, int len) {
        long crc = 0xffffffffL;
        for (int i = pos; i < pos + len; i++) {
            crc = crcTable[(int)((crc ^ (src[i] & 0xff)) & 0xff)]
                    ^ (crc >> 8);
        }
        return (int)(crc ^ 0xffffffffL);
    }

    public static final int min(int a, int b) {
        return a < b ? a : b;
    }

    // bitwise integer square root, two bits per step
    public static final int isqrt(int x) {
        int root = 0;
        int rest = 0;
        int bits = x;

        // The 22 steps consume 44 bits: the 32 bits of x followed by 12 zero bits. The result is
        // therefore sqrt(x << 12), the 20.12 root of a 20.12 value. x = 4096 (1.0) gives 4096, and
        // 102400 (25.0) gives 20480 (5.0). The comparison is done unsigned.
        for (int i = 21; i >= 0; i--) {
            rest = rest << 2 | bits >> 30 & 3;
            bits <<= 2;
            int trial = ((root <<= 1) << 1) + 1;
            if( (rest & 0xffffffffL) >= (trial & 0xffffffffL) )
            {
                rest -= trial;
                root++;
            }
        }
        return root;
    }

    // polynomial approximation on a 20.12 fixed-point angle, full turn = 25736
    public static final int fixedSin(int angle) {
        final int coef0 = 16767201;
        final int coef2 = -8314464;
        final int coef4 = 617261;
        final int fullTurn = 25736;
        final int quarterTurn = 6434;
        final int halfTurn = 12868;

        int reduced = 0;
        int quadrant = 0;
        int wrapped = 0;

        // Wraps the angle into [0, 25736). Then quadrant = floor(wrapped / 6434), using a 20.12
        // division, and reduced folds the angle back into the first quarter turn.
        if (( wrapped = angle % fullTurn) < 0) {
            wrapped += fullTurn;
        }
        quadrant = (int)((((long)wrapped) << 12) / (long)quarterTurn) >> 12;
        switch (quadrant) {
            case 0:
                reduced = wrapped;
                break;
            case 1:
                reduced = halfTurn - wrapped;
                break;
            case 2:
                reduced = wrapped - halfTurn;
                break;
            case 3:
                reduced = fullTurn - wrapped;
                break;

            default:
                break;
        }
        // reduced << 12 is the angle in 8.24 and t2 is its square. poly = coef0 + t2*(coef2 +
        // coef4*t2) in 8.24, shifted down to 20.12. At angle 0, t2 is 0 and the result is coef0 >>
        // 12 = 4093, about 1.0. With the sign flips for quadrants 1 and 2, the values traced here
        // follow the cosine of the angle.
        int t = reduced << 12;
        int t2 = (int)((long) t * t >> 24);
        int poly = (int)(coef0 + (t2 * (coef2 + ((long) coef4 * t2 >> 24)) >> 24));
        int s = poly >> 12;
        if (quadrant == 1 || quadrant == 2) {
            s = -s;
        }
        return s;
    }

    /**
     * Evaluates fixedSin at a quarter turn minus the angle. Because fixedSin follows the cosine,
     * this one follows the sine: fixedCos(0) is about 0 and fixedCos(6434) is 4093.
     */
    public static final int fixedCos(int angle) {
        return fixedSin(6434 - angle);
    }

    /**
     * Fixed-point arctangent of a 20.12 ratio, returned in the 20.12 angle units of fixedSin.
     * Negative inputs mirror the result. Ratios above 1.0 use atan(k) = quarter turn - atan(1/k).
     * Above 1097, atan(k) = pi/6 + atan((k - t)/(1 + t*k)) with t = tanSixth, and 2144, a twelfth
     * of the full turn 25736, is added back. For k = 4096 (1.0), the reduced k is 1098, the
     * rational part gives 1072, and the result is 3216, about a quarter of pi.
     */
    public static final int fixedAtan(int k) {
        final int coefA = 28299185;
        final int coefB = 7345899;
        final int coefC = 28299192;
        final int tanSixth = 2364;
        final int quarterTurn = 6434;

        int inverted = 0;
        int shifted = 0;
        int negative = 0;

        if (k < 0) {
            k = -k;
            negative = 1;
        }
        if (k > 4096) {
            k = (int)(16777216L / k);
            inverted = 1;
        }
        if (k > 1097) {
            k = (int)(((long)(k - tanSixth) << 12) / (4096 + ((long) tanSixth * k >> 12)));
            shifted = 1;
        }
        int t = k << 12;
        int t2 = (int)((long) t * t >> 24);
        int ratio = (int)((long) t * (coefA + (int)((long) t2 * coefB >> 24)) / (coefC + t2));
        int result = ratio >> 12;
        if (shifted != 0) {
            result += 2144;
        }
        if (inverted != 0) {
            result = quarterTurn - result;
        }
        if (negative != 0) {
            result = -result;
        }
        return result;
    }

    /**
     * Computed in long so that u << 12 cannot overflow before the division.
     */
    public static final int fixedToRadians(int u) {
        return (int)(((long)u << 12) / 234682L);
    }

    /**
     * v is a 20.12 vector. Its squared length r goes through isqrt to give the length, and 2^24 /
     * r is the reciprocal that scales v into the unit vector written to angle. For v = (12288,
     * 16384), that is (3.0, 4.0): r = 102400 (25.0), the length is 20480 (5.0), the reciprocal is
     * 819, and angle becomes (2457, 3276), about (0.6, 0.8). A squared length of 0 or exactly 1.0
     * leaves angle untouched and returns r unchanged.
     */
    public static final int normalizeVector(int[] angle, int[] v) {
        int xx = (int)(((long)v[0] * (long)v[0]) >> 12);

        int r = xx + (int)((( long ) v[1] * (( long ) v[1] ) ) >> 12);

        if (r != 0 && r != 0x1000) {
            r = isqrt(r);
            int ta = (int)(0x1000000L / (long) r);
            angle[0] = (int)(((long)v[0] * (long)ta) >> 12);
            angle[1] = (int)(((long)v[1] * (long)ta) >> 12);
        }
        return r;
    }

    public static final void rotateVector(int[] v, int angle) {
        long sinValue = fixedSin(angle);
        long cosValue = fixedCos(angle);
        // With fixedSin giving the cosine and fixedCos the sine, this is a counter-clockwise
        // rotation by angle. At a quarter turn (6434), (x, y) becomes about (-y, x).
        int x = (int)((v[0] * sinValue - v[1] * cosValue) >> 12);
        int y = (int)((v[1] * sinValue + v[0] * cosValue) >> 12);
        v[0] = x;
        v[1] = y;
    }


    /**
     * Only records the request, when flag bit 1 is set. The run loop plays it after the next
     * repaint.
     */
    public final void playSound( int soundIndex) {
        if( !hasFlag(0x1) ) {
            return;
        }
        if( hasFlag(1) ) {
            soundPending = true;
            RICApp.soundIndex = soundIndex;
        }
    }

    boolean soundPending;
    public static int soundIndex;

    /**
     * platformRequest returns true when the MIDlet has to exit before the request can go ahead, so
     * the app then saves and destroys itself. A false result or any throwable leaves it running.
     */
    public final void openUrl(String url) {
        boolean accepted = false;
        try {
            accepted = platformRequest(url);
        } catch (Throwable e) {}
        if (accepted) {
            try {
                destroyApp(true);
                notifyDestroyed();
            } catch (Exception e) {
            }
        }
    }


    /**
     * Same as the resume part of startApp but without the suspended guard. It clears the input
     * state, sends event 7 to the last element of screenStack and marks the canvas as shown.
     */
    public final void onResume() {
        suspended = false;
        keyMask = 0;
        lastKeys = 0;
        keyState = 0;
        Sprite tmp = null;
        if (screenStack == null || screenStack.size() == 0) {
            tmp = null;
        } else {
            tmp = ( Composite ) screenStack.elementAt( screenStack.size() - 1);
        }
        if (tmp != null) {
            tmp.handleEvent( tmp, 7, null, 0);
        }
        canvasShown = true;
    }

}
