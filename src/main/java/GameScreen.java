/*
 * Runs one level of play. updateState builds the screen over numbered steps: it lays out the play
 * area from a TimeDisplay, parses the level resource into sprites and creates spare sprites for
 * the pool. Each update call moves the marker and baseSprite from the keys and launches the held
 * BallPhysics sprite. It then updates and collision-tests the active children, runs the intro,
 * pause, bonus and end timers, and pushes result or menu screens through RICApp. paint redraws the
 * border strips and play area, in full when animFrame is negative and otherwise only inside the
 * TimeDisplay dirty rectangle. Sprites report powerups, target hits and spawn signals through
 * applyPowerup, onTargetHit and spawnFromSignal, which change the same score, coins and timer
 * fields.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Composite {
    /**
     * Play-area edges in 20.12 fixed point, 4096 units per pixel. updateState step 10 shifts them
     * right by 12 to get the pixel rectangle used for clipping.
     */
    public int viewLeft, viewTop, viewRight, viewBottom;
    public int viewWidth, viewHeight;
    /**
     * Set to viewBottom minus 8192 (two pixels) per quakeLevel, or to viewBottom plus 4096000 when
     * quakeLevel is 0, by updateQuake and by powerup 11.
     */
    public int scrollOffset;
    /**
     * The highest speed among live BallPhysics sprites (flag 0x2000) in the last update. While a
     * sprite is held or the end timer runs, it starts from savedSpeed. The HUD shows it shifted
     * right by 12.
     */
    public int topPriority;
    private int pixelLeft;
    private int pixelTop;
    private int pixelWidth;
    private int pixelHeight;
    /**
     * paint passes this to TimeDisplay.getBounds and repaints everything while it is negative.
     * After each paint it rises by one and wraps from 6 back to 0.
     */
    private int animFrame;
    private TimeDisplay resources;
    private boolean actionPending;
    /**
     * Four border strips around the play area, indexed top, bottom, left, right, in pixels.
     * updateState step 10 fills them.
     */
    private int[] shadeX;
    private int[] shadeY;
    private int[] shadeWidth;
    private int[] shadeHeight;
    private int bgClipX;
    private int bgClipY;
    private int bgClipWidth;
    private int bgClipHeight;
    private int edgeInset;
    private int leftLimit;
    private int rightLimit;
    /**
     * Scratch list for spawnPickup holding the indices of the set lane bits, at most 18.
     */
    private int[] laneIndices;
    /**
     * Scratch list for powerup 2 holding at most three live BallPhysics sprites to pick from.
     */
    private BallPhysics[] candidates;
    /**
     * Set by a fire key press in handleEvent, consumed by the next update. Cleared whenever fire
     * input is suppressed.
     */
    private boolean hitPending;
    /**
     * Once nonzero, the next update records the level end and sends event 1502 to this screen.
     */
    private int exitRequested;
    /**
     * These timers count down by the time step given to update. endTimer also uses -1 to mean that
     * the end sequence should start once no category 16 or 32 children remain.
     */
    private int introTimer;
    private int pauseTimer;
    private int endTimer;
    private int popupTimer;
    /**
     * Speed to give the held sprite when it is launched. Zero or less means defaultSpeed is used.
     */
    private int savedSpeed;
    /**
     * Raised by powerup 11 and lowered by updateQuake. paint draws one line per level, and the
     * level count is added to chainCount at the end.
     */
    private int quakeLevel;
    private int levelIndex;
    /**
     * Spare lives, capped at 99 wherever they grow. A coin is spent to respawn the held sprite
     * when no live BallPhysics sprite remains.
     */
    private int coins;
    /**
     * Every 20 points here turn into one coin in onTargetHit. The remainder carries over.
     */
    private int bonusProgress;
    /**
     * stepCounter counts target hits and targetCount counts type 901126 objects in the level. When
     * the two are equal, onTargetHit grants the completion bonus.
     */
    private int stepCounter;
    private int elapsedTime;
    private int targetCount;
    /**
     * Number of BallPhysics sprites made by loadLevel, at most two. Step 90 creates enough spares
     * to bring the total to three.
     */
    private int spawnCount;
    private int missCount;
    private int comboCount;
    private int chainCount;
    /**
     * Horizontal marker velocity in fixed point per frame, changed by acceleration and friction in
     * update.
     */
    private int scrollVelocity;
    /**
     * Twice the largest width and height of any mode-1 Walker in the level. spawnFromSignal signal
     * 1 uses them as the effect size.
     */
    private int maxSpriteWidth;
    private int maxSpriteHeight;
    private Creature popup;
    private Sprite marker;
    private Sprite baseSprite;
    /**
     * The BallPhysics sprite riding on the marker, or null. While held it has speed 0 and flag
     * 0x4000.
     */
    private BallPhysics heldSprite;
    private StringBuffer textBuffer;
    public int score;
    public int bonusTimer;
    public int inputFlags;
    public int defaultSpeed;
    public int speedScale;
    public int maxSpeed;
    /**
     * True while the marker is in its raised-state round (its state was advanced by 3).
     */
    private boolean inRound;
    /**
     * 0 until the first outcome of a round. It becomes -1 after a bonus-timer finish, which bumps
     * the streak, or 1 after running out of sprites, which resets the streak, so each of these
     * runs once.
     */
    private int roundPhase;
    /**
     * One bit per hint id. update shows at most one per frame, lowest bit first, checking bits 0
     * to 29.
     */
    private int pendingHints;
    private byte[] levelLabel;

    /**
     * Starts from the progress stored in RICApp. animFrame -1 makes the first paint a full
     * repaint.
     */
    public GameScreen() {
        this.shadeX = new int[4];
        this.shadeY = new int[4];
        this.shadeWidth = new int[4];
        this.shadeHeight = new int[4];
        this.laneIndices = new int[18];
        this.candidates = new BallPhysics[3];
        final RICApp instance = RICApp.instance;
        this.levelIndex = instance.getLevel();
        this.coins = instance.getLives();
        this.score = instance.getScore();
        this.bonusProgress = instance.getBonusProgress();
        this.setSpeedPreset(instance.getDifficulty());
        this.animFrame = -1;
    }

    /**
     * Chooses launch speeds by difficulty: 0, 2 and 3 have their own presets, and any other value,
     * including 1, gets the last one. defaultSpeed is 44, 47, 50 or 54 pixels in 20.12 (for
     * example 180224 / 4096 = 44). maxSpeed is 100 in every preset, and speedScale grows from
     * 1024.
     */
    private final void setSpeedPreset(final int n) {
        if (n == 0) {
            this.defaultSpeed = 180224;
            this.speedScale = 1024;
            this.maxSpeed = 409600;
            return;
        }
        if (n == 2) {
            this.defaultSpeed = 204800;
            this.speedScale = 1269;
            this.maxSpeed = 409600;
            return;
        }
        if (n == 3) {
            this.defaultSpeed = 221184;
            this.speedScale = 1392;
            this.maxSpeed = 409600;
            return;
        }
        this.defaultSpeed = 192512;
        this.speedScale = 1147;
        this.maxSpeed = 409600;
    }

    // Level data: 11-byte header plus a variable part, then one 18-byte record per object.
    private final int loadLevel(final int resourceId) {
        final RICApp instance = RICApp.instance;
        byte[] data;
        if ((data = RICApp.loadResource(resourceId)) == null) {
            return -1;
        }
        // Big-endian length of the variable header part in bytes 4 and 5. Object records start at
        // offset 11 plus this value.
        final int extraLength = (data[4] & 0xFF) << 8 | (data[5] & 0xFF);
        RICApp.canvasShown = false;
        final int objectCount = data[7] & 0xFF;
        int record;
        // A name id of zero or less is passed to updateFocus as -1.
        if ((record = RICApp.getLevelNameId(this.levelIndex)) <= 0) {
            record = -1;
        }
        this.resources.updateFocus(this.levelIndex + 1, record);
        // Starts the intro. Until it ends, update suppresses fire keys and does not count
        // elapsedTime.
        this.introTimer = 3000;
        this.levelLabel = this.resources.getLabel();
        // Four big-endian bytes of per-level flags. applyInputFlags reads them each time a new
        // held sprite is spawned.
        this.inputFlags = ((data[0] & 0xFF) << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | (data[3] & 0xFF));
        // Walks objectCount records of 18 bytes each. A continue still advances i by 18, so a
        // skipped record never shifts the ones after it.
        for (int i = 11 + extraLength, left = objectCount; --left >= 0; i += 18) {
            Sprite sprite = null;
            final int type;
            // Bytes 0 to 3 of the record hold the type, and a type of zero or less skips the
            // record. Bytes 4 and 5 hold the kind stored on the sprite.
            if ((type = (data[i + 0] & 0xFF) << 24 | (data[i + 1] & 0xFF) << 16 | (data[i + 2] & 0xFF) << 8 | (data[i + 3] & 0xFF)) <= 0) {
                continue;
            }
            final int kind = (data[i + 4] & 0xFF) << 8 | (data[i + 5] & 0xFF);
            switch (type) {
                case 815123:
                case 827416:
                case 839703:
                case 843801:
                case 847893:
                case 856090:
                case 860180:
                case 876566:
                case 1331227:
                    (sprite = new Walker(type, -1, -1)).category = 1;
                    if (sprite.updateState(0) != 100) {
                        return -1;
                    }
                    final int state = data[i + 14] & 0xFF;
                    ((Walker)sprite).setState(state);
                    // The mask clears the sign bit so the remainder is a valid frame index. This
                    // gives each multi-frame Walker a random starting frame.
                    if (((Walker)sprite).getFrameCount() > 1) {
                        ((Walker)sprite).setFrame((instance.nextRandom() & Integer.MAX_VALUE) % ((Walker)sprite).getFrameCount());
                    }
                    // Bytes 15 to 17 form a 24-bit lane mask. Only mode-6 Walkers use it.
                    final int lanes = (data[i + 15] & 0xFF) << 16 | (data[i + 16] & 0xFF) << 8 | (data[i + 17] & 0xFF);
                    if (sprite.mode == 1) {
                        if (sprite.width << 1 > this.maxSpriteWidth) {
                            this.maxSpriteWidth = sprite.width << 1;
                        }
                        if (sprite.height << 1 > this.maxSpriteHeight) {
                            this.maxSpriteHeight = sprite.height << 1;
                        }
                        break;
                    }
                    // For mode 6, each set bit among the low 18 is a lane. For example, lanes =
                    // 0x5 checks lanes 0 and 2. A hint bit is queued when Tables.laneHints has an
                    // id for that lane, markPickupSeen returns true and the hint was not shown
                    // before.
                    if (sprite.mode != 6) {
                        break;
                    }
                    ((Walker)sprite).targetId = lanes;
                    if (lanes == 0) {
                        break;
                    }
                    for (int bits = lanes, lane = 0; lane < 18; ++lane, bits >>= 1) {
                        if ((bits & 0x1) != 0x0 && Tables.laneHints[lane] >= 0 && instance.markPickupSeen(lane) && !instance.hasHintShown(Tables.laneHints[lane])) {
                            this.pendingHints |= 1 << Tables.laneHints[lane];
                        }
                    }
                    break;
                // Each type 901126 object counts toward targetCount, which onTargetHit compares
                // with stepCounter.
                case 901126:
                    (sprite = new Walker(type, -1, -1)).category = 64;
                    if (sprite.updateState(0) != 100) {
                        return -1;
                    }
                    sprite.flags &= 0xFFFFFFDF;
                    ++this.targetCount;
                    break;
                // Only the first two of these records make a sprite. Later ones fall through with
                // sprite null and are not placed. Flag 0x2000 is cleared, so these do not count as
                // live until something sets it.
                case 1724420:
                    if (this.spawnCount + 1 < 3) {
                        (sprite = new BallPhysics(type)).flags &= 0xFFFFDFFF;
                        sprite.flags |= 2048;
                        if (sprite.updateState(0) != 100) {
                            return -1;
                        }
                        // State byte 6 leaves the sprite parked, still and in category 256. Any
                        // other value makes it active (flag 8) with a random angle and
                        // defaultSpeed.
                        if ((data[i + 14] & 0xFF) == 6) {
                            sprite.category = 256;
                            ((BallPhysics)sprite).setState(6);
                            ((BallPhysics)sprite).speed = 0;
                        }
                        else {
                            sprite.flags |= 8;
                            ((BallPhysics)sprite).setState(0);
                            ((BallPhysics)sprite).raiseFrame();
                            ((BallPhysics)sprite).setAngle(RICApp.fixedToRadians(instance.nextRandom() % 1474560));
                            ((BallPhysics)sprite).speed = this.defaultSpeed;
                        }
                        ++this.spawnCount;
                        break;
                    }
                    break;
            }
            // Bytes 9 to 12 are signed 16-bit pixel offsets from the view origin, and byte 13 is a
            // signed depth. For example, x = 10 gives 10 << 12 + viewLeft + 2048, which is half a
            // pixel past the pixel edge.
            if (sprite != null) {
                this.addChild(sprite);
                final short x = (short) ((data[i + 9] & 0xFF) << 8 | (data[i + 10] & 0xFF));
                final short y = (short) ((data[i + 11] & 0xFF) << 8 | (data[i + 12] & 0xFF));
                sprite.setPosition((x << 12) + (this.viewLeft + 2048), (y << 12) + (this.viewTop + 2048), data[i + 13] << 12);
                sprite.kind = kind;
            }
        }
        // Every child with frames gets flag 2048, so update's 0x808 test calls their update and
        // they animate.
        for (int n12 = super.children.size(); --n12 >= 0; ) {
            final Sprite sprite4;
            if ((sprite4 = (Sprite)super.children.elementAt(n12)).getFrameCount() > 0) {
                sprite4.flags |= 2048;
            }
        }
        return 100;
    }

    /**
     * Queues hint n only when RICApp flag 8 is set and the hint has not been shown.
     */
    private final void markHintPending(final int n) {
        final RICApp instance;
        if ((instance = RICApp.instance).hasFlag(8) && !instance.hasHintShown(n)) {
            this.pendingHints |= 1 << n;
        }
    }

    /**
     * Calls releaseHook on every live BallPhysics sprite without stopping early, and reports
     * whether any of them returned true.
     */
    private final boolean anyBallAtTarget() {
        boolean b = false;
        int n = this.activeCount;
        while (--n >= 0) {
            Sprite sprite;
            if ((sprite = this.active[n]).typeId == 1724420 && (sprite.flags & 0x2000) != 0 && ((BallPhysics)sprite).releaseHook()) {
                b = true;
            }
        }
        return b;
    }

    /**
     * Only the first matching bit acts, in the order 0x1, 0x2, 0x4. So a level with both 0x1 and
     * 0x4 raises the held sprite's frame but does not start a round.
     */
    private final void applyInputFlags() {
        if ((this.inputFlags & 0x1) != 0x0) {
            if (this.heldSprite != null) {
                this.heldSprite.raiseFrame();
            }
        }
        else if ((this.inputFlags & 0x2) != 0x0) {
            if (this.heldSprite != null) {
                this.heldSprite.lowerFrame();
            }
        }
        else if ((this.inputFlags & 0x4) != 0x0) {
            this.marker.setState(this.marker.state + 3);
            this.inRound = true;
        }
    }

    /**
     * Puts the marker back to state 0. Sets flag 2 on the marker and base, which paint and the
     * collision pass require and which update treats as the marker being in play.
     */
    private final void resetRound() {
        this.marker.setState(0);
        this.marker.flags |= 2;
        this.baseSprite.flags |= 2;
        this.inRound = false;
    }

    /**
     * Takes a spare BallPhysics sprite from the pool. If none is left, heldSprite stays null.
     */
    private void spawnHeldSprite() {
        this.heldSprite = (BallPhysics)this.takeFromPool(1724420, -1);
        if (this.heldSprite != null) {
            this.addChild(this.heldSprite);
            this.heldSprite.resetHook();
            if (RICApp.instance.getDifficulty() >= 3) {
                this.heldSprite.raiseFrame();
            }
            // Centres the sprite on the marker with its middle half a height above the marker top,
            // so it rests on the marker.
            this.heldSprite.setPosition(this.marker.posX, this.marker.top - (this.heldSprite.height >> 1), 1064960);
            // 24584 is 0x6008, which sets flags 0x4000, 0x2000 and 0x8. The launch clears 0x4000,
            // 0x2000 marks it live, and 0x8 puts it in the active list.
            this.heldSprite.flags |= 24584;
            this.heldSprite.speed = 0;
            this.savedSpeed = this.defaultSpeed;
        }
    }

    /**
     * Catches a moving sprite only during a round and only if nothing is held. Its current speed
     * is kept in savedSpeed for the next launch.
     */
    public final void holdSprite(final BallPhysics heldSprite) {
        if (this.heldSprite == null && this.inRound) {
            this.heldSprite = heldSprite;
            this.savedSpeed = this.heldSprite.speed;
            this.heldSprite.flags |= 16384;
            this.heldSprite.speed = 0;
        }
    }

    /**
     * n is a lane bitmask. One set lane is picked at random and becomes the state of a spare type
     * 3772421 sprite placed at (n2, n3).
     */
    private void spawnPickup(int n, final int n2, final int n3) {
        Sprite sprite;
        if ((sprite = this.takeFromPool(3772421, -1)) != null) {
            int n4 = 0;
            // When lane 2 is set together with other lanes and the pool has no spare BallPhysics
            // sprite, lane 2 is dropped. If lane 2 is the only lane set, it is kept.
            if ((n & 0x4) != 0x0) {
                if ((n & 0xFFFFFFFB) != 0x0) {
                    if (!this.poolContains(1724420, -1)) {
                        n &= 0xFFFFFFFB;
                    }
                }
            }
            for (int n5 = 0; n5 < 18; ++n5, n >>= 1) {
                if ((n & 0x1) != 0x0) {
                    this.laneIndices[n4++] = n5;
                }
            }
            // With no lanes left, the spare goes back into the pool. The sound still plays.
            if (n4 == 0) {
                this.pool.addElement(sprite);
            }
            else {
                this.addChild(sprite);
                final int n6 = this.laneIndices[(RICApp.instance.nextRandom() & Integer.MAX_VALUE) % n4];
                sprite.setState(n6);
                sprite.setPosition(n2, n3, 901120);
                sprite.setAngle(6434);
                // Lanes 16 and 17 move faster (176128) and also get category 16. For example, mask
                // 0x10004 picks lane 2 or lane 16 with equal chance.
                switch (n6) {
                    case 16:
                    case 17:
                        sprite.speed = 176128;
                        sprite.category = 20;
                        break;
                    default:
                        sprite.speed = 110592;
                        sprite.category = 4;
                        break;
                }
            }
            RICApp.instance.playSound(3);
        }
    }

    /**
     * Signal 6 spawns a pickup with lane mask n2 at (n3, n4), and signal 1 spawns an effect there.
     * Any other signal is ignored.
     */
    public final void spawnFromSignal(final int n, final int n2, final int n3, final int n4) {
        if (n == 6) {
            this.spawnPickup(n2, n3, n4);
            return;
        }
        if (n == 1) {
            this.spawnEffect(n3, n4, this.maxSpriteWidth, this.maxSpriteHeight);
        }
    }

    /**
     * Does nothing when the pool has no spare type 8199 Carrier.
     */
    public final void spawnEffect(final int n, final int n2, final int n3, final int n4) {
        Carrier carrier;
        if ((carrier = (Carrier)this.takeFromPool(8199, -1)) != null) {
            this.addChild(carrier);
            carrier.setTarget(n, n2, 819200, n3, n4);
        }
    }

    /**
     * Lowers quakeLevel by one, but not below 0. For example, level 3 becomes 2 and scrollOffset
     * becomes viewBottom - 16384. At 0 it returns false and puts scrollOffset 1000 pixels below
     * the view.
     */
    public final boolean updateQuake() {
        if (this.quakeLevel > 0) --this.quakeLevel;
        this.scrollOffset = this.viewBottom;
        if (this.quakeLevel == 0) {
            this.scrollOffset += 4096000;
            return false;
        }
        this.scrollOffset -= this.quakeLevel * 8192;
        return true;
    }

    /**
     * n is a powerup id and also an index into Tables.laneMessageIds. Every id except 16 and 17,
     * including unknown ones, ends with the popup check and 100 points.
     */
    public final void applyPowerup(final int n) {
        int n2 = 0;
        switch (n) {
            case 2: {
                // The split is skipped while the end sequence runs. Only live sprites (flag
                // 0x2000) are candidates, and at most three are collected.
                if (this.endTimer != 0) {
                    break;
                }
                int n3 = 0;
                int n4 = this.activeCount;
                while (--n4 >= 0) {
                    final Sprite sprite;
                    if ((sprite = this.active[n4]).typeId != 1724420 || (sprite.flags & 0x2000) == 0) {
                        continue;
                    }
                    this.candidates[n3++] = (BallPhysics)sprite;
                    if (n3 >= 3) {
                        break;
                    }
                }
                if (n3 > 0) {
                    final BallPhysics source = this.candidates[(RICApp.instance.nextRandom() & Integer.MAX_VALUE) % n3];
                    final int x = source.posX;
                    final int y = source.posY;
                    int speed;
                    // A held or stopped source has speed 0, so the copies fall back to savedSpeed
                    // and then to defaultSpeed.
                    if ((speed = source.speed) == 0) {
                        speed = this.savedSpeed;
                    }
                    if (speed == 0) {
                        speed = this.defaultSpeed;
                    }
                    int angle = 0;
                    int n5 = 2;
                    BallPhysics ball;
                    // split the chosen ball into up to two extra balls at growing angles
                    while (--n5 >= 0 && (ball = (BallPhysics)this.takeFromPool(1724420, -1)) != null) {
                        this.addChild(ball);
                        ball.copyFrom(source);
                        ball.setPosition(x, y, 1064960);
                        ball.flags |= 0x2008;
                        // The first copy turns by 8578 and the second by 17156. If the pool runs
                        // out, fewer copies are made.
                        angle += 8578;
                        ball.turn(angle);
                        ball.speed = speed;
                    }
                }
                break;
            }
            case 3: {
                int n4 = this.activeCount;
                while (--n4 >= 0) {
                    final Sprite sprite;
                    if ((sprite = this.active[n4]).typeId == 1724420 && (sprite.flags & 0x2000) != 0) {
                        ((BallPhysics)sprite).spawnHook();
                    }
                }
                break;
            }
            case 5:
                // Starts a round only when none is running, so a repeat does not raise the marker
                // state by 3 again.
                if (!this.inRound) {
                    this.marker.setState(this.marker.state + 3);
                    this.inRound = true;
                }
                break;
            case 6: {
                int n4 = this.activeCount;
                while (--n4 >= 0) {
                    final Sprite sprite;
                    if ((sprite = this.active[n4]).typeId == 1724420 && (sprite.flags & 0x2000) != 0) {
                        ((BallPhysics)sprite).lowerFrame();
                    }
                }
                break;
            }
            // Each extra coin is capped at 99.
            case 7:
                if (++this.coins > 99) {
                    this.coins = 99;
                }
                break;
            case 8:
                // Launches the held sprite only during a round and outside the end sequence.
                // resetRound runs in every case.
                if (this.inRound && this.endTimer == 0 && this.heldSprite != null) {
                    this.heldSprite.launchAt(this.marker);
                    this.heldSprite.flags &= 0xFFFFBFFF;
                    this.heldSprite.speed = this.savedSpeed;
                    this.heldSprite = null;
                }
                this.resetRound();
                break;
            case 9:
                // Raises the marker state by one, up to 5 during a round and up to 2 otherwise.
                if (this.marker.state < (this.inRound ? 5 : 2)) {
                    this.marker.setState(this.marker.state + 1);
                }
                break;
            case 10: {
                if (this.heldSprite != null) {
                    // n2 starts as the held sprite's old height. For example, a height of 16 that
                    // grows to 24 gives n2 = -8, so the sprite moves up by the growth.
                    n2 = this.heldSprite.height;
                }
                int n4 = this.activeCount;
                while (--n4 >= 0) {
                    final Sprite sprite;
                    if ((sprite = this.active[n4]).typeId == 1724420 && (sprite.flags & 0x2000) != 0) {
                        ((BallPhysics)sprite).raiseFrame();
                        if (sprite == this.heldSprite) {
                            // keep the held ball resting on the paddle after its size changed
                            n2 -= sprite.height;
                            sprite.setPosition(sprite.posX, sprite.posY + n2, sprite.depth);
                        }
                    }
                }
                break;
            }
            case 11:
                // Raises the quake without the decrement that updateQuake applies.
                this.quakeLevel++;
                this.scrollOffset = this.viewBottom;
                this.scrollOffset -= this.quakeLevel * 8192;
                break;
            case 12: {
                if (this.heldSprite != null) {
                    // Same height correction as case 10, applied after resetHook changes the size.
                    n2 = this.heldSprite.height;
                }
                int n4 = this.activeCount;
                while (--n4 >= 0) {
                    final Sprite sprite;
                    if ((sprite = this.active[n4]).typeId == 1724420 && (sprite.flags & 0x2000) != 0) {
                        ((BallPhysics)sprite).resetHook();
                        if (sprite == this.heldSprite) {
                            n2 -= sprite.height;
                            sprite.setPosition(sprite.posX, sprite.posY + n2, sprite.depth);
                        }
                    }
                }
                break;
            }
            // Hides the marker and base by clearing flag 2 and ends the round. update then zeroes
            // the keys and launches any held sprite. This returns before the popup and score.
            case 16:
            case 17:
                this.marker.flags &= ~2;
                this.baseSprite.flags &= ~2;
                this.inRound = false;
                this.spawnEffect(this.baseSprite.posX, this.baseSprite.posY, this.baseSprite.width, this.baseSprite.height);
                return;
            default:
                break;
        }
        // Centres the popup horizontally in the view and vertically on the base, and shows it for
        // 1500 time units.
        if (Tables.laneMessageIds[n] >= 0) {
            this.popup.setId(Tables.laneMessageIds[n]);
            this.popup.refresh();
            this.popup.setPosition((this.viewLeft + this.viewRight >> 1) - (this.popup.width >> 1), this.baseSprite.posY - (this.popup.height >> 1), 2048000);
            this.popupTimer = 1500;
        }
        this.score += 100;
    }

    // True while the rectangle still overlaps the play area.
    public final boolean inBounds(final int left, final int right, final int top, final int bottom) {
        // All four comparisons are strict, so a rectangle that only touches an edge counts as
        // outside.
        return right > this.viewLeft && left < this.viewRight && bottom > this.viewTop && top < this.viewBottom;
    }

    /**
     * Each hit gives 5 points and one bonus step. The last target adds 1000 points and targetCount
     * more steps. For example, with 12 targets and 10 steps before the last hit, progress becomes
     * 23, which grants a coin and leaves 3. Only one coin is granted per call.
     */
    public final void onTargetHit() {
        final RICApp instance = RICApp.instance;
        this.bonusProgress++;
        this.stepCounter++;
        this.score += 5;
        if (this.stepCounter == this.targetCount) {
            this.score += 1000;
            this.bonusProgress += this.targetCount;
        }
        if (this.bonusProgress >= 20) {
            if (++this.coins > 99) {
                this.coins = 99;
            }
            this.bonusProgress -= 20;
            this.markHintPending(4);
        }
        if (this.stepCounter == this.targetCount) {
            this.markHintPending(3);
        }
        this.markHintPending(2);
        instance.recordTargets(this.stepCounter, this.targetCount);
    }

    /**
     * Searches the pool from its end for type n, and also for state n2 unless n2 is negative. The
     * match is removed, so the caller must add it as a child or put it back.
     */
    public final Sprite takeFromPool(final int n, final int n2) {
        for (int n3 = this.pool.size(); --n3 >= 0; ) {
            final Sprite sprite;
            if ((sprite = (Sprite)this.pool.elementAt(n3)).typeId == n && (n2 < 0 || sprite.state == n2)) {
                this.pool.removeElementAt(n3);
                return sprite;
            }
        }
        return null;
    }

    /**
     * Same match as takeFromPool but leaves the pool unchanged.
     */
    private boolean poolContains(final int n, final int n2) {
        for (int n3 = this.pool.size(); --n3 >= 0; ) {
            final Sprite sprite;
            if ((sprite = (Sprite)this.pool.elementAt(n3)).typeId == n && (n2 < 0 || sprite.state == n2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * n is a percentage. The bar is half the canvas wide, starts a quarter in and sits 10 pixels
     * above the bottom, with a light outer box, grey top and left edges and black bottom and right
     * edges. For example, on a 176-pixel canvas the bar is 88 wide and 50 percent fills (88 - 2) *
     * 50 / 100 = 43 pixels.
     */
    public final void drawProgressBar(final Graphics graphics, int n) {
        final RICApp instance;
        final int n2 = (instance = RICApp.instance).canvasWidth >> 1;
        int n3 = instance.canvasWidth >> 2;
        final int n4 = instance.canvasHeight - 6 - 4;
        graphics.setColor(16777215);
        graphics.drawRect(n3 - 2, n4 - 2, n2 + 2, 8);
        graphics.setColor(4934475);
        graphics.drawLine(n3 - 1, n4 - 1, n3 + n2 - 1, n4 - 1);
        graphics.drawLine(n3 - 1, n4 - 1, n3 - 1, n4 + 6 - 1);
        graphics.setColor(0);
        graphics.drawLine(n3 - 1, n4 + 6 + 1, n3 + n2 + 1, n4 + 6 + 1);
        graphics.drawLine(n3 + n2 + 1, n4 - 1, n3 + n2 + 1, n4 + 6 + 1);
        graphics.setColor(5592405);
        graphics.fillRect(n3, n4, n2, 6);
        ++n3;
        final int n5 = n4 + 1;
        n = (n2 - 2) * n / 100;
        graphics.setColor(4210943);
        graphics.fillRect(n3, n5, n, 4);
    }

    /**
     * Each call runs one build step and returns the next step id. It returns 100 when the screen
     * is ready and -1 when a step fails or the id is unknown.
     */
    public final int updateState(final int n) {
        final RICApp instance = RICApp.instance;
        switch (n) {
            case 0: {
                this.resources = new TimeDisplay();
                if (this.resources != null && this.resources.updateState(0) == 100) {
                    super.background = this.resources.frame;
                    return 10;
                }
                break;
            }
            case 10: {
                this.setMode(32);
                this.viewLeft = this.resources.playArea.left;
                this.viewTop = this.resources.playArea.top;
                this.viewRight = this.resources.playArea.right;
                this.viewBottom = this.resources.playArea.bottom;
                this.viewWidth = this.viewRight - this.viewLeft;
                this.viewHeight = this.viewBottom - this.viewTop;
                this.pixelLeft = this.viewLeft >> 12;
                this.pixelTop = this.viewTop >> 12;
                this.pixelWidth = this.viewWidth >> 12;
                this.pixelHeight = this.viewHeight >> 12;
                this.updateQuake();
                // The play-area clip is in pixels. The bg clip covers the whole screen from
                // screenOrigin.
                this.clipX = this.pixelLeft;
                this.clipY = this.pixelTop;
                this.clipWidth = this.pixelWidth;
                this.clipHeight = this.pixelHeight;
                this.bgClipX = this.screenOrigin[0] >> 12;
                this.bgClipY = this.screenOrigin[1] >> 12;
                this.bgClipWidth = this.screenWidth >> 12;
                this.bgClipHeight = this.screenHeight >> 12;
                // the four border strips around the play area
                this.shadeX[0] = this.bgClipX;
                this.shadeY[0] = this.bgClipY;
                this.shadeWidth[0] = this.bgClipWidth;
                this.shadeHeight[0] = this.clipY;
                this.shadeX[1] = this.bgClipX;
                this.shadeY[1] = this.clipY + this.clipHeight;
                this.shadeWidth[1] = this.bgClipWidth;
                this.shadeHeight[1] = this.bgClipHeight - this.shadeY[1];
                this.shadeX[2] = this.bgClipX;
                this.shadeY[2] = this.clipY;
                this.shadeWidth[2] = this.clipX;
                this.shadeHeight[2] = this.clipHeight;
                this.shadeX[3] = this.clipX + this.clipWidth;
                this.shadeY[3] = this.clipY;
                this.shadeWidth[3] = this.bgClipWidth - this.shadeX[3];
                this.shadeHeight[3] = this.clipHeight;
                return 20;
            }
            case 20: {
                // loadLevel must run before setStars because it counts targetCount.
                this.loadLevel(RICApp.getLevelResourceId(this.levelIndex));
                this.resources.setStars(this.targetCount);
                instance.recordTargets(0, this.targetCount);
                return 35;
            }
            case 35: {
                this.popup = new Creature(RICApp.instance.menuScreen, true);
                if (this.popup == null) {
                    break;
                }
                this.popup.listener = this;
                return 40;
            }
            case 40: {
                this.baseSprite = new GridContainer(12295);
                if (this.baseSprite != null && this.baseSprite.updateState(0) == 100) {
                    this.addChild(this.baseSprite);
                    this.baseSprite.setState(instance.getBaseState());
                    // The first call places the base so its bottom edge is known. The second call
                    // moves it up by the overhang so that edge lies on viewBottom.
                    this.baseSprite.setPosition(this.viewRight + this.viewLeft >> 1, this.viewBottom, -901120);
                    this.baseSprite.setPosition(this.baseSprite.posX, this.baseSprite.posY - (this.baseSprite.bottom - this.viewBottom), -901120);
                    this.baseSprite.category = 128;
                    this.baseSprite.flags |= 8;
                    return 50;
                }
                break;
            }
            case 50: {
                this.marker = new GridContainer(7);
                if (this.marker != null && this.marker.updateState(0) == 100) {
                    this.addChild(this.marker);
                    this.marker.setPosition(this.baseSprite.posX, this.baseSprite.posY, -860160);
                    this.marker.category = 2;
                    this.marker.flags |= 8;
                    // The marker may move until an eighth of its width past each view edge. For
                    // example, a 32-pixel marker (131072) gives an inset of 16384, which is 4
                    // pixels.
                    this.edgeInset = this.marker.width >> 3;
                    this.leftLimit = this.viewLeft + this.edgeInset;
                    this.rightLimit = this.viewRight - this.edgeInset;
                    return 70;
                }
                break;
            }
            case 70: {
                // Makes seven spare Carriers with flag 1 set. The collision pass in update never
                // tests flag-1 children as targets.
                for (int n2 = 7; --n2 >= 0; ) {
                    final Sprite sprite2;
                    if ((sprite2 = new Carrier(8199)).updateState(0) != 100) {
                        return -1;
                    }
                    this.addChild(sprite2);
                    sprite2.flags |= 1;
                    sprite2.category = 32;
                    sprite2.flags |= 8;
                    sprite2.flags |= 2048;
                }
                return 75;
            }
            case 75: {
                // Seven spare pickup sprites, used by spawnPickup.
                for (int n3 = 7; --n3 >= 0; ) {
                    final Sprite sprite6;
                    if ((sprite6 = new Sprite(3772421, -1)).updateState(0) != 100) {
                        return -1;
                    }
                    this.addChild(sprite6);
                    sprite6.flags |= 1;
                    sprite6.category = 4;
                    sprite6.flags |= 256;
                    sprite6.flags |= 2048;
                }
                return 85;
            }
            case 85: {
                for (int n4 = 3; --n4 >= 0; ) {
                    final Sprite sprite10;
                    if ((sprite10 = new Sprite(4103, -1)).updateState(0) != 100) {
                        return -1;
                    }
                    this.addChild(sprite10);
                    sprite10.flags |= 1;
                    sprite10.flags |= 2048;
                }
                return 90;
            }
            case 90: {
                // Brings the BallPhysics total to three, counting those loadLevel already placed.
                for (int n5 = 3 - this.spawnCount; --n5 >= 0; ) {
                    final Sprite sprite13;
                    if ((sprite13 = new BallPhysics(1724420)).updateState(0) != 100) {
                        return -1;
                    }
                    this.addChild(sprite13);
                    sprite13.flags |= 1;
                    sprite13.flags |= 2048;
                }
                return 95;
            }
            case 95: {
                // Recycling runs first so the spares made above can be found by takeFromPool in
                // spawnHeldSprite.
                this.recycleInactive();
                this.spawnHeldSprite();
                // Zeroing savedSpeed makes the first launch use defaultSpeed.
                this.savedSpeed = 0;
                this.applyInputFlags();
                return 99;
            }
            case 99: {
                // Reused for the end-screen texts, with initial capacity pixelWidth.
                this.textBuffer = new StringBuffer(this.pixelWidth);
                super.styleId = ((Composite)this.resources).styleId;
                super.background = ((Composite)this.resources).background;
                this.updateBounds();
                return 100;
            }
        }
        return -1;
    }

    /**
     * n is the time step since the last call. Timers count down by n, and child sprites get n
     * capped at 90.
     */
    public final void update(final int n) {
        final RICApp app = RICApp.instance;
        // A menu request is handled only when this screen is on top. In that case the frame stops
        // after pushing the menu; otherwise the request is dropped and the frame goes on.
        if (this.actionPending) {
            this.actionPending = false;
            if (app.getTopScreen() == this) {
                final SlotLayout slotLayout = new SlotLayout(20491, 17, this);
                slotLayout.addSlotById(18, 18);
                slotLayout.addSlotById(19, 19);
                app.pushScreen(slotLayout);
                return;
            }
        }
        if (this.popupTimer > 0) {
            this.popupTimer -= n;
            if (this.popupTimer > 0) {
                this.popup.setPosition(this.popup.posX, this.popup.posY - (0 * n >> 10), this.popup.depth);
            }
        }
        // An exit request records the level result and sends event 1502, which either moves to the
        // next level or finishes the game.
        if (this.exitRequested != 0) {
            app.recordLevelEnd(this.coins, this.bonusProgress, this.score, this.elapsedTime);
            this.handleEvent(this, 1502, this, 0);
            return;
        }
        if (this.introTimer > 0) {
            this.introTimer -= n;
            // Ending the intro clears the TimeDisplay focus and forces full repaints.
            if (this.introTimer <= 0) {
                this.introTimer = 0;
                this.resources.clearFocus();
                this.animFrame = -9999;
            }
        }
        l1: {
            if (this.pauseTimer > 0) {
                // The pause countdown runs at 1.5 times speed and shows (pauseTimer >> 10) + 1.
                // For example, 3000 shows 3, 1500 shows 2 and 500 shows 1.
                this.pauseTimer -= n * 3 >> 1;
                if (this.pauseTimer <= 0) {
                    this.resources.clearFocus();
                    this.animFrame = -9999;
                }
                else {
                    this.resources.setSelection((this.pauseTimer >> 10) + 1);
                }
            }
            else if (this.endTimer > 0) {
                if ((this.endTimer -= n) <= 0) {
                    // At the end of the countdown, each remaining category-4 child gives 100
                    // points, and those in state 7 also give a coin.
                    for (int i = super.children.size(); --i >= 0; ) {
                        final Sprite child;
                        if (((child = (Sprite)super.children.elementAt(i)).category & 0x4) != 0x0) {
                            this.score += 100;
                            if (child.state == 7 && ++this.coins > 99) {
                                this.coins = 99;
                            }
                        }
                    }
                    if (this.resources != null) {
                        this.resources.setScore(this.score);
                        this.resources.setStage(this.coins);
                    }
                    this.animFrame = -1;
                    this.chainCount += this.quakeLevel;
                    final SpriteChain spriteChain = new SpriteChain(this);
                    spriteChain.showPageAt(112, 1000);
                    // n4 sums the durations of the result pages and is added to the score passed
                    // to recordLevelEnd. For example, with the marker shown, chainCount 2 and
                    // comboCount 1, n4 = 1000 + 1000 + 1000 = 3000. Page 117 is added only when
                    // the marker is hidden.
                    int n4 = 1000;
                    if ((this.marker.flags & 0x2) == 0x0) {
                        spriteChain.showPageAt(117, 3000);
                        n4 += 3000;
                    }
                    if (this.chainCount > 0) {
                        final StringBuffer textBuffer = this.textBuffer;
                        textBuffer.setLength(0);
                        String s = RICApp.readString(116);
                        textBuffer.append(s);
                        textBuffer.append(" X ");
                        textBuffer.append(this.chainCount);
                        s = textBuffer.toString();
                        final int n5 = 500 * this.chainCount;
                        spriteChain.addPage(s, n5);
                        n4 += n5;
                    }
                    if (this.comboCount > 0) {
                        final StringBuffer textBuffer2 = this.textBuffer;
                        textBuffer2.setLength(0);
                        String s2 = RICApp.readString(115);
                        textBuffer2.append(s2);
                        textBuffer2.append(" X ");
                        textBuffer2.append(this.comboCount);
                        s2 = textBuffer2.toString();
                        final int n6 = 1000 * this.comboCount;
                        spriteChain.addPage(s2, n6);
                        n4 += n6;
                    }
                    if (this.missCount > 0) {
                        final StringBuffer textBuffer3 = this.textBuffer;
                        textBuffer3.setLength(0);
                        String s3 = RICApp.readString(114);
                        textBuffer3.append(s3);
                        textBuffer3.append(" X ");
                        textBuffer3.append(this.missCount);
                        s3 = textBuffer3.toString();
                        final int n7 = 500 * this.missCount;
                        spriteChain.addPage(s3, n7);
                        n4 += n7;
                    }
                    app.pushScreen(spriteChain);
                    app.recordLevelEnd(this.coins, this.bonusProgress, this.score + n4, this.elapsedTime);
                    return;
                }
            }
            else if (this.endTimer < 0) {
                this.endTimer = 1000;
                int n4 = super.children.size();
                do {
                    if (--n4 < 0) {
                        break l1;
                    }
                } while ((((Sprite)super.children.elementAt(n4)).category & 0x30) == 0);
                this.endTimer = -1;
            }
        }
        int lastKeys = app.lastKeys;
        int n8 = this.marker.posX;
        int n9 = 0;
        int n10 = 0;
        int n11 = 0;
        // Pending hints are tried lowest bit first. Each tried bit is cleared, and the first hint
        // tryHint accepts stops the loop and swallows fire input for this frame.
        if (this.introTimer <= 0) {
            for (int n12 = 0; n12 < 30; ++n12) {
                if ((this.pendingHints & 1 << n12) != 0x0) {
                    this.pendingHints &= ~(1 << n12);
                    if (app.tryHint(n12)) {
                        RICApp.getInstance().showSprites = false;
                        this.animFrame = -1;
                        lastKeys &= ~0x1020;
                        this.hitPending = false;
                        break;
                    }
                }
            }
        }
        // Fire keys (0x1020) are ignored during the intro and the pause.
        if (this.introTimer > 0 || this.pauseTimer > 0) {
            lastKeys &= ~0x1020;
            this.hitPending = false;
        }
        // While the marker is hidden, all keys are ignored and it stops moving.
        if ((this.marker.flags & 0x2) == 0x0) {
            lastKeys = 0;
            this.scrollVelocity = 0;
            this.hitPending = false;
        }
        // The held sprite's offset from the marker is taken before the marker moves, so it can be
        // carried along with it.
        if (this.heldSprite != null) {
            n9 = this.heldSprite.posX - this.marker.posX;
            n10 = this.heldSprite.posY - this.marker.posY;
        }
        // Keys 0x2010 push left and 0x4040 push right. Acceleration per frame is 2000 * n * n >>
        // 10, and speed is capped at 409600 * n >> 10. For example, n = 32 gives 2000 per frame,
        // up to 12800.
        if ((lastKeys & 0x2010) != 0x0) {
            this.scrollVelocity -= 2000 * n * n >> 10;
            if (this.scrollVelocity < -( 409600 * n) >> 10) {
                this.scrollVelocity = -( 409600 * n >> 10);
            }
            n8 += this.scrollVelocity;
        }
        else if ((lastKeys & 0x4040) != 0x0) {
            this.scrollVelocity += 2000 * n * n >> 10;
            if (this.scrollVelocity > 409600 * n >> 10) {
                this.scrollVelocity = 409600 * n >> 10;
            }
            n8 += this.scrollVelocity;
        }
        else if (this.scrollVelocity != 0) {
            if (this.scrollVelocity > 0) {
                this.scrollVelocity -= 2000 * n * n >> 10;
                if (this.scrollVelocity < 0) {
                    this.scrollVelocity = 0;
                }
            }
            else {
                this.scrollVelocity += 2000 * n * n >> 10;
                if (this.scrollVelocity > 0) {
                    this.scrollVelocity = 0;
                }
            }
            n8 += this.scrollVelocity;
        }
        // Keeps the marker x within [leftLimit, rightLimit - 1]. Hitting a limit stops the motion.
        if (n8 < this.leftLimit) {
            n8 = this.leftLimit;
            this.scrollVelocity = 0;
        }
        else if (n8 >= this.rightLimit) {
            n8 = this.rightLimit - 1;
            this.scrollVelocity = 0;
        }
        this.marker.setPosition(n8, this.marker.posY, this.marker.depth);
        this.baseSprite.setPosition(this.marker.posX, this.marker.posY, this.baseSprite.depth);
        if (this.heldSprite != null) {
            this.heldSprite.setPosition(this.marker.posX + n9, this.marker.posY + n10, this.heldSprite.depth);
        }
        // The held sprite is launched on fire, or at once when the marker is hidden, but never
        // during the end sequence.
        if (((lastKeys & 0x1020) != 0x0 || (this.marker.flags & 0x2) == 0x0) && this.heldSprite != null && this.endTimer == 0) {
            this.heldSprite.launchAt(this.marker);
            this.heldSprite.flags &= 0xFFFFBFFF;
            if (this.savedSpeed <= 0) {
                this.savedSpeed = this.defaultSpeed;
            }
            this.heldSprite.speed = this.savedSpeed;
            this.heldSprite = null;
            this.hitPending = false;
        }
        if (this.hitPending) {
            this.anyBallAtTarget();
            this.hitPending = false;
        }
        // During a pause only the held sprite updates. Timers, children and the HUD stay as they
        // were.
        if (this.pauseTimer > 0) {
            if (this.heldSprite != null) {
                this.heldSprite.update(n);
            }
            return;
        }
        int n14;
        // Sprites get a step of at most 90 so that a long frame does not move them too far at
        // once.
        if ((n14 = n) > 90) {
            n14 = 90;
        }
        if (this.endTimer == 0 && this.introTimer == 0) {
            this.elapsedTime += n;
        }
        final int size = super.children.size();
        this.activeCount = 0;
        // Children with flag 0x800 or 0x8 are updated, and those with flag 0x8 form the active
        // list used by the collision and speed passes.
        for (int n15 = 0; n15 < size; ++n15) {
            final Sprite sprite3;
            if (((sprite3 = (Sprite)super.children.elementAt(n15)).flags & 0x808) != 0x0) {
                sprite3.update(n14);
            }
            if (((sprite3.flags & 0x8) != 0x0 ? 1 : 0) == 1) {
                this.active[this.activeCount] = sprite3;
                this.activeCount++;
            }
        }
        // Each visible active sprite is tested against every other visible child that lacks flag 1
        // and whose category is in its collisionMask. Only BallPhysics sprites get event 101, with
        // themselves if any test hit and null otherwise.
        for (int n16 = 0; n16 < this.activeCount; ++n16) {
            final Sprite sprite4;
            if (((sprite4 = this.active[n16]).flags & 0x2) != 0x0) {
                boolean b2 = false;
                for (int n17 = 0; n17 < size; ++n17) {
                    final Sprite sprite5 = (Sprite)super.children.elementAt(n17);
                    if (sprite4 != sprite5 && (sprite5.flags & 0x2) != 0x0 && (sprite5.flags & 0x1) == 0x0 && (sprite4.collisionMask & sprite5.category) != 0x0 && sprite4.collidesWith(sprite5)) {
                        b2 = true;
                    }
                }
                if (sprite4.typeId == 1724420) {
                    sprite4.handleEvent(b2 ? sprite4 : null, 101, null, 0);
                }
            }
        }
        this.recycleInactive();
        this.updateBounds();
        this.topPriority = 0;
        if (this.heldSprite != null || this.endTimer != 0) {
            this.topPriority = this.savedSpeed;
        }
        // n11 counts live BallPhysics sprites. Zero means no sprite is in play.
        for (int n18 = this.activeCount; --n18 >= 0; ) {
            final Sprite sprite7;
            if ((sprite7 = this.active[n18]).typeId == 1724420) {
                if ((sprite7.flags & 0x2000) != 0x0) {
                    ++n11;
                    if (((BallPhysics)sprite7).speed > this.topPriority) {
                        this.topPriority = ((BallPhysics)sprite7).speed;
                    }
                }
            }
        }
        boolean b3 = true;
        // While the bonus timer runs, running out of sprites does not end the game.
        if (this.bonusTimer > 0) {
            b3 = false;
            this.bonusTimer -= n;
            if (this.bonusTimer <= 0) {
                this.bonusTimer = 0;
                // When it expires, any category-1 child with flag 0x10000 and without flag 1 keeps
                // the level going. Otherwise every BallPhysics sprite stops and savedSpeed keeps
                // the fastest speed.
                boolean b4 = false;
                for (int i = super.children.size(); --i >= 0; ) {
                    final Sprite sprite8;
                    if (((sprite8 = (Sprite)super.children.elementAt(i)).category & 0x1) != 0x0) {
                        if ((sprite8.flags & 0x10000) != 0x0) {
                            if ((sprite8.flags & 0x1) == 0x0) {
                                b4 = true;
                                break;
                            }
                        }
                    }
                }
                if (b4) {
                    b3 = true;
                }
                else {
                    for (int n19 = super.children.size(); --n19 >= 0; ) {
                        final Sprite child;
                        if ((child = (Sprite)super.children.elementAt(n19)).typeId == 1724420) {
                            if (((BallPhysics)child).speed > this.savedSpeed) {
                                this.savedSpeed = ((BallPhysics)child).speed;
                            }
                            ((BallPhysics)child).speed = 0;
                            // Live sprites add to comboCount if isAttached returns true and to
                            // missCount otherwise. The results screen shows both.
                            if ((child.flags & 0x2000) != 0x0) {
                                if (((BallPhysics)child).isAttached()) {
                                    ++this.comboCount;
                                }
                                else {
                                    ++this.missCount;
                                }
                            }
                        }
                        // Clears target on every child, BallPhysics or not.
                        child.target = null;
                    }
                    this.endTimer = -1;
                    // The streak is bumped only once per level, while roundPhase is still 0. A
                    // full streak queues hint 16 and starts the streak over.
                    if (this.roundPhase == 0) {
                        app.bumpStreak();
                        if (app.isStreakFull()) {
                            this.markHintPending(16);
                            app.resetStreak();
                        }
                        this.roundPhase = -1;
                    }
                }
            }
        }
        // At most one RICApp.cheatToggles entry is handled per frame, checked in the order 4, 5,
        // 1, 6, 7, and each is cleared after use.
        if (RICApp.cheatToggles[4]) {
            if (++this.coins > 99) {
                this.coins = 99;
            }
            RICApp.cheatToggles[4] = false;
        }
        else if (RICApp.cheatToggles[5]) {
            if (this.levelLabel != null) {
                app.pushScreen(new GameScene(RICApp.copyBytes(this.levelLabel)));
            }
            RICApp.cheatToggles[5] = false;
        }
        else if (RICApp.cheatToggles[1]) {
            this.exitRequested = 1;
            RICApp.cheatToggles[1] = false;
        }
        else if (RICApp.cheatToggles[6]) {
            RICApp.cheatToggles[6] = false;
            this.endTimer = 500;
        }
        else if (RICApp.cheatToggles[7]) {
            RICApp.cheatToggles[7] = false;
            // Entry 7 empties the lives and acts as if no sprite were in play, which leads to the
            // game-over branch below.
            n11 = 0;
            this.coins = 0;
            b3 = true;
        }
        if (n11 == 0) {
            if (b3) {
                if (this.roundPhase == 0) {
                    this.roundPhase = 1;
                    app.resetStreak();
                }
            }
            if (this.coins > 0) {
                boolean b5 = true;
                // While the marker is hidden and a pickup in state 16 or higher still exists, no
                // coin is spent yet.
                l10: {
                    if ((this.marker.flags & 0x2) == 0x0) {
                        for (int n21 = super.children.size(); --n21 >= 0; ) {
                            final Sprite sprite9;
                            if (((sprite9 = (Sprite)super.children.elementAt(n21)).category & 0x4) != 0x0 && sprite9.state >= 16) {
                                b5 = false;
                                break l10;
                            }
                        }
                    }
                }
                // Spends a coin, puts a new sprite on the marker, raises the marker again and
                // reapplies the level's input flags.
                if (b5) {
                    --this.coins;
                    this.spawnHeldSprite();
                    this.resetRound();
                    this.applyInputFlags();
                }
            }
            else if (b3) {
                app.endGame(this.score, this.elapsedTime);
                RICApp.getInstance().showSprites = false;
                this.animFrame = -1;
                final SlotLayout slotLayout;
                (slotLayout = new SlotLayout(20491, 12, this)).flags &= 0xFFDFFFFF;
                slotLayout.addSlotById(28, 28);
                app.pushScreen(slotLayout);
                app.playSound(2);
            }
        }
        // Pushes the current counters to the TimeDisplay HUD each frame. The round value is
        // topPriority in whole pixels.
        if (this.resources != null) {
            this.resources.setScore(this.score);
            this.resources.setRound(this.topPriority >> 12);
            this.resources.setBonus(this.bonusProgress);
            this.resources.setStage(this.coins);
            this.resources.setElapsedTime(this.elapsedTime);
            this.resources.setLevel(this.stepCounter);
        }
    }

    /**
     * The TimeDisplay supplies a dirty rectangle in fixed point, converted here to pixels.
     * Negative animFrame values count up by one per paint, so -1 gives one full repaint and -9999
     * keeps full repaints until the counter reaches 0.
     */
    public final void paint(final Graphics graphics) {
        final int size = super.children.size();
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        final int[] dirtyRect;
        if ((dirtyRect = this.resources.getBounds(this.animFrame)) != null) {
            n = dirtyRect[0] >> 12;
            n2 = dirtyRect[1] >> 12;
            n3 = dirtyRect[2] - dirtyRect[0] >> 12;
            n4 = dirtyRect[3] - dirtyRect[1] >> 12;
        }
        // A full repaint fills the play area and the four strips, draws a black frame one pixel
        // outside the play area, then narrows the clip to the play area.
        if (this.animFrame < 0) {
            graphics.setClip(this.bgClipX, this.bgClipY, this.bgClipWidth, this.bgClipHeight);
            graphics.setColor(2932389);
            graphics.fillRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            graphics.setColor(5395026);
            for (int i = 0; i < 4; ++i) {
                final int n5 = this.shadeX[i];
                final int n6 = this.shadeY[i];
                final int n7 = this.shadeWidth[i];
                final int n8 = this.shadeHeight[i];
                if (n7 > 0 && n8 > 0) {
                    graphics.fillRect(n5, n6, n7, n8);
                }
            }
            graphics.setColor(0);
            graphics.drawRect(this.clipX - 1, this.clipY - 1, this.clipWidth + 1, this.clipHeight + 1);
            graphics.clipRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        }
        else {
            // Each strip is trimmed to the dirty rectangle. For example, a strip at x 0 with width
            // 8 and a dirty rectangle starting at x 4 becomes x 4 with width 4.
            if (dirtyRect != null) {
                graphics.setClip(n, n2, n3, n4);
                graphics.setColor(5395026);
                for (int j = 0; j < 4; ++j) {
                    int n9 = this.shadeX[j];
                    int n10 = this.shadeY[j];
                    int n11 = this.shadeWidth[j];
                    int n12 = this.shadeHeight[j];
                    if (n9 < n) {
                        n11 -= n - n9;
                        n9 = n;
                    }
                    if (n9 >= n + n3) {
                        n9 = n + n3;
                    }
                    if (n10 < n2) {
                        n12 -= n2 - n10;
                        n10 = n2;
                    }
                    if (n10 >= n2 + n4) {
                        n10 = n2 + n4;
                    }
                    if (n9 + n11 >= n + n3) {
                        n11 = n + n3 - n9;
                    }
                    if (n10 + n12 >= n2 + n4) {
                        n12 = n2 + n4 - n10;
                    }
                    if (n11 > 0 && n12 > 0) {
                        graphics.fillRect(n9, n10, n11, n12);
                    }
                }
                graphics.setColor(0);
                graphics.drawRect(this.clipX - 1, this.clipY - 1, this.clipWidth + 1, this.clipHeight + 1);
            }
            graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            graphics.setColor(2932389);
            graphics.fillRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        }
        // Only sprites with flag 2 whose bounds strictly overlap viewBounds are drawn, in child
        // order.
        for (int k = 0; k < size; ++k) {
            final Sprite sprite;
            if (((sprite = (Sprite)super.children.elementAt(k)).flags & 0x2) != 0x0) {
                final int left = sprite.left;
                final int right = sprite.right;
                final int top = sprite.top;
                final int bottom = sprite.bottom;
                if (right > this.viewBounds[0] && this.viewBounds[2] > left && bottom > this.viewBounds[1] && this.viewBounds[3] > top) {
                    sprite.paint(graphics);
                }
            }
        }
        graphics.setClip(this.pixelLeft, this.pixelTop, this.pixelWidth, this.pixelHeight);
        // Draws one line per quakeLevel, two pixels apart, starting just above the play area's
        // bottom edge.
        if (this.quakeLevel > 0) {
            final int n13 = this.pixelLeft + this.pixelWidth;
            int n14 = this.pixelTop + this.pixelHeight;
            for (int l = 0; l < this.quakeLevel; ++l) {
                n14 -= 2;
                graphics.setColor(15129092);
                graphics.drawLine(this.pixelLeft, n14, n13, n14);
            }
        }
        if (this.popupTimer > 0) {
            this.popup.paint(graphics);
        }
        // The TimeDisplay is drawn only inside its own dirty rectangle, with its clip fields set
        // to match.
        if (dirtyRect != null) {
            graphics.setClip(n, n2, n3, n4);
            ((Composite)this.resources).clipX = n;
            ((Composite)this.resources).clipY = n2;
            this.resources.clipWidth = n3;
            this.resources.clipHeight = n4;
            this.resources.paint(graphics);
        }
        if (++this.animFrame >= 6) {
            this.animFrame = 0;
        }
    }

    /**
     * Returns what the Composite handler returned for the events it forwards, and false for those
     * handled only here.
     */
    public final boolean handleEvent(final Sprite sprite, final int n, final Object o, final int n2) {
        final RICApp instance = RICApp.instance;
        boolean b = false;
        switch (n) {
            case 0: {
                b = super.handleEvent(sprite, n, o, n2);
                break;
            }
            case 1: {
                // On event 1, the TimeDisplay is disposed before the Composite handles the event.
                if (this.resources != null) {
                    this.resources.dispose();
                    this.resources = null;
                }
                b = super.handleEvent(sprite, n, o, n2);
                break;
            }
            case 4: {
                if (instance.screenStack.size() > 0 && instance.getTopScreen() == this) {
                    // Bits 0xA0000 ask for the in-game menu, which the next update opens.
                    if ((n2 & 655360) != 0x0) {
                        this.actionPending = true;
                        b = super.handleEvent(sprite, n, o, n2);
                        break;
                    }
                    if ((n2 & 0x1020) != 0x0) {
                        // Fire during the end sequence sets endTimer to 1, which cuts short both
                        // the wait and the countdown. Otherwise it marks a hit for the next
                        // update.
                        if (this.endTimer != 0) {
                            this.endTimer = 1;
                            break;
                        }
                        this.hitPending = true;
                        break;
                    }
                }
                break;
            }
            case 5: {
                // Fire skips the rest of the intro.
                if (instance.screenStack.size() > 0 && instance.getTopScreen() == this && (n2 & 0x1020) != 0x0) {
                    if (this.introTimer > 0) {
                        this.introTimer = 0;
                        this.resources.clearFocus();
                        this.animFrame = -9999;
                        break;
                    }
                    break;
                }
                break;
            }
            case 6:
            case 7: {
                this.actionPending = true;
                b = super.handleEvent(sprite, n, o, n2);
                break;
            }
            case 303: {
                // Starts a 3000-unit pause only when no hints are queued, the intro is over and
                // endTimer is 0 or -1.
                if (this.pendingHints == 0 && this.introTimer <= 0 && this.endTimer <= 0) {
                    this.pauseTimer = 3000;
                    if (this.resources != null) {
                        this.resources.selectedIndex = -1;
                        break;
                    }
                    break;
                }
                break;
            }
            case 304: {
                this.animFrame = -1;
                break;
            }
            case 1401: {
                this.animFrame = -1;
                // n2 is the chosen slot id. Slots 18 and 19 come from the in-game menu, 15 and 16
                // from the confirmation that 19 opens, and 28 from the game-over screen. Slots 15,
                // 16, 18 and 19 do nothing while RICApp.lastEventBits has 0x40000 set.
                switch (n2) {
                    case 15: {
                        if ((RICApp.lastEventBits & 0x40000) == 0x0) {
                            instance.endGame(this.score, this.elapsedTime);
                            instance.clearPendingScreens();
                            instance.pendingEvent = 2;
                            break;
                        }
                        break;
                    }
                    // Slot 18 also clears canvasShown, then falls through to remove the top screen
                    // as slot 16 does.
                    case 18:
                        RICApp.canvasShown = false;
                    case 16: {
                        if ((RICApp.lastEventBits & 0x40000) == 0x0) {
                            instance.removeTopScreen();
                            break;
                        }
                        break;
                    }
                    case 19: {
                        if ((RICApp.lastEventBits & 0x40000) != 0x0) {
                            break;
                        }
                        final SlotLayout slotLayout = new SlotLayout(20491, 14, this);
                        slotLayout.addSlotById(15, 15);
                        slotLayout.addSlotById(16, 16);
                        instance.pushScreen(slotLayout);
                        break;
                    }
                    case 28: {
                        instance.clearPendingScreens();
                        instance.pendingEvent = 2;
                        break;
                    }
                }
                break;
            }
            case 1501: {
                // Adds n2 to the score and refreshes the HUD at once.
                this.score += n2;
                if (this.resources != null) {
                    this.resources.setScore(this.score);
                }
                this.animFrame = -1;
                break;
            }
            case 1502: {
                // Below level 20, the app is asked to go to the next level. Otherwise the game
                // ends and the level is reset to 0.
                if (instance.getLevel() < 20) {
                    instance.clearPendingScreens();
                    instance.pendingEvent = 1;
                    break;
                }
                instance.endGame(instance.getScore(), 0);
                instance.setLevel(0);
                Winch cur = null;
                // The Winch screen is shown only the first time, guarded by app flag 536870912.
                // Later runs send event 1601, which reaches the Composite handler through the
                // default case.
                if (!instance.hasFlag(536870912)) {
                    instance.setFlags(536870912);
                    cur = new Winch(53259, null, this);
                }
                if (cur == null) {
                    this.handleEvent(this, 1601, null, 0);
                    break;
                }
                instance.pushScreen(cur);
                break;
            }
            default: {
                b = super.handleEvent(sprite, n, o, n2);
                break;
            }
        }
        return b;
    }
}
