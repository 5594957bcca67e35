/*
 * Keeps a layer of digit sprites and a focus cursor in step with game values, and reports which
 * screen areas need repainting. handleEvent with event 301 must first pass in each child sprite,
 * keyed by its kind, before any setter or focus method runs. The setters change sprite frames only
 * when a value differs from its cached copy, then set a bit in dirtyFlags. getBounds turns one
 * dirty bit at a time into a rectangle, clears it, and merges in the cursor box while that box has
 * its drawn bit (0x2) set, the bit that paint checks.
 */
import javax.microedition.lcdui.Graphics;

public final class TimeDisplay extends SpriteLayer {
    public Sprite frame;
    public Sprite playArea;
    /**
     * Digit sprites are stored lowest digit first: index 0 is the ones digit, filled from kinds
     * 10..15 in handleEvent.
     */
    private Sprite[] scoreDigits;
    private Sprite[] bonusDigits;
    private Sprite[] stageDigits;
    private Sprite[] roundDigits;
    private Sprite minuteOnes;
    private Sprite minuteTens;
    private Sprite secondOnes;
    private Sprite secondTens;
    private Sprite hourOnes;
    private Sprite hourTens;
    private Sprite levelDigit;
    private Sprite starDigit;
    private Creature labelSprite;
    private Creature valueSprite;
    private Creature suffixSprite;
    private Sprite cursorBox;
    /**
     * These caches start at -1 so the first setter call always differs and updates the sprites.
     */
    private int scoreValue;
    private int bonusValue;
    private int stageValue;
    private int roundValue;
    private int minuteOnesCache;
    private int minuteTensCache;
    private int secondOnesCache;
    private int secondTensCache;
    private int hourOnesCache;
    private int hourTensCache;
    private int levelValue;
    private int starValue;
    /**
     * One shared four-int buffer (left, top, right, bottom) that each getBounds call overwrites
     * and returns, so callers must use a result before the next call.
     */
    private int[] boundsBuffer;
    /**
     * Dirty bits set by the setters: 1 score, 2 bonus, 4 level, 8 stage, 16 round, 32 time;
     * getBounds sections 0..5 read and clear them in that order.
     */
    private int dirtyFlags;
    /**
     * -1 means no selection yet, which makes the next setSelection recompute the cursor box
     * whatever index it gets.
     */
    public int selectedIndex;

    public TimeDisplay() {
        super(32779);
        this.scoreDigits = new Sprite[6];
        this.bonusDigits = new Sprite[3];
        this.stageDigits = new Sprite[2];
        this.roundDigits = new Sprite[2];
        this.boundsBuffer = new int[4];
        this.scoreValue = -1;
        this.bonusValue = -1;
        this.stageValue = -1;
        this.roundValue = -1;
        this.minuteOnesCache = -1;
        this.minuteTensCache = -1;
        this.secondOnesCache = -1;
        this.secondTensCache = -1;
        this.hourOnesCache = -1;
        this.hourTensCache = -1;
        this.levelValue = -1;
        this.starValue = -1;
        this.selectedIndex = -1;
        super.flags = (super.flags | 0x40000);
        super.flags = (super.flags | 0x4000);
    }

    /**
     * Writes the low six decimal digits of value, ones first, and hides every digit above the
     * highest nonzero one. For 407: index 0 gets frame 7, index 1 frame 0, index 2 frame 4, then
     * value becomes 0, so indices 3..5 are hidden. For 0 only index 0 shows, as 0. Above 999999
     * the loop ends after six digits with none hidden, and higher digits are dropped.
     */
    public final void setScore(int value) {
        if (value != this.scoreValue) {
            this.scoreValue = value;
            for (int i = 0; i < 6; ++i) {
                this.scoreDigits[i].setFrame(value % 10);
                this.scoreDigits[i].show(2);
                value /= 10;
                if (value == 0) {
                    // Hide the unused leading digits
                    for (int j = i + 1; j < 6; ++j) {
                        this.scoreDigits[j].hide(2);
                    }
                    break;
                }
            }
            this.dirtyFlags |= 1;
        }
    }

    /**
     * Same digit scheme as setScore over three sprites, so only the low three digits show; marks
     * dirty bit 2.
     */
    public final void setBonus(int value) {
        if (value != this.bonusValue) {
            this.bonusValue = value;
            for (int i = 0; i < 3; ++i) {
                this.bonusDigits[i].setFrame(value % 10);
                this.bonusDigits[i].show(2);
                value /= 10;
                if (value == 0) {
                    for (int j = i + 1; j < 3; ++j) {
                        this.bonusDigits[j].hide(2);
                    }
                    break;
                }
            }
            this.dirtyFlags |= 2;
        }
    }

    /**
     * Two-digit form of the setScore scheme for the stage sprites; marks dirty bit 8.
     */
    public final void setStage(int value) {
        if (value != this.stageValue) {
            this.stageValue = value;
            for (int i = 0; i < 2; ++i) {
                this.stageDigits[i].setFrame(value % 10);
                this.stageDigits[i].show(2);
                value /= 10;
                if (value == 0) {
                    for (int j = i + 1; j < 2; ++j) {
                        this.stageDigits[j].hide(2);
                    }
                    break;
                }
            }
            this.dirtyFlags |= 8;
        }
    }

    /**
     * Two-digit form of the setScore scheme for the round sprites; marks dirty bit 16.
     */
    public final void setRound(int value) {
        if (value != this.roundValue) {
            this.roundValue = value;
            for (int i = 0; i < 2; ++i) {
                this.roundDigits[i].setFrame(value % 10);
                this.roundDigits[i].show(2);
                value /= 10;
                if (value == 0) {
                    for (int j = i + 1; j < 2; ++j) {
                        this.roundDigits[j].hide(2);
                    }
                    break;
                }
            }
            this.dirtyFlags |= 16;
        }
    }

    /**
     * Splits milliseconds into seconds, minutes and hours, then updates one sprite per digit only
     * when that digit changed. Any change sets bit 32. Trace for 3725000 ms: seconds 3725, then
     * the variable hours holds total minutes 62, and seconds becomes 5. Next, minutes holds total
     * hours 1, and hours becomes 2. Result: n=0, n2=5, n3=0, n4=2, n5=0, n6=1.
     */
    public final void setElapsedTime(int ms) {
        int hours = 0;
        int minutes = 0;
        int seconds = ms / 1000;
        hours = seconds / 60;
        seconds %= 60;
        minutes = hours / 60;
        hours %= 60;
        final int n = seconds / 10;
        final int n2 = seconds % 10;
        final int n3 = hours / 10;
        final int n4 = hours % 10;
        final int n5 = minutes / 10;
        final int n6 = minutes % 10;
        // The seconds digits go to minuteTens/minuteOnes, the minutes digits to
        // secondTens/secondOnes, and the hours digits to hourTens/hourOnes. The hours are not
        // wrapped.
        if (n != this.minuteTensCache) {
            this.minuteTensCache = n;
            this.minuteTens.setFrame(n);
            this.dirtyFlags |= 32;
        }
        if (n2 != this.minuteOnesCache) {
            this.minuteOnesCache = n2;
            this.minuteOnes.setFrame(n2);
            this.dirtyFlags |= 32;
        }
        if (n3 != this.secondTensCache) {
            this.secondTensCache = n3;
            this.secondTens.setFrame(n3);
            this.dirtyFlags |= 32;
        }
        if (n4 != this.secondOnesCache) {
            this.secondOnesCache = n4;
            this.secondOnes.setFrame(n4);
            this.dirtyFlags |= 32;
        }
        if (n5 != this.hourTensCache) {
            this.hourTensCache = n5;
            this.hourTens.setFrame(n5);
            this.dirtyFlags |= 32;
        }
        if (n6 != this.hourOnesCache) {
            this.hourOnesCache = n6;
            this.hourOnes.setFrame(n6);
            this.dirtyFlags |= 32;
        }
    }

    /**
     * Passes level straight to setFrame as a single frame index, with no digit split, and marks
     * dirty bit 4.
     */
    public final void setLevel(int level) {
        if (level != this.levelValue) {
            this.levelValue = level;
            this.levelDigit.setFrame(level);
            this.dirtyFlags |= 4;
        }
    }

    public final void setStars(final int starValue) {
        if (starValue != this.starValue) {
            this.starValue = starValue;
            this.starDigit.setFrame(starValue);
        }
    }

    /**
     * Shows the label, value and suffix creatures and sets the value to n and the suffix id to n2.
     * It resets selectedIndex so the next setSelection recomputes. The suffix is given a height of
     * rows+1 grid cells, shifted into fixed point. The cursor box is then sized to the union of
     * the three creatures' bounds.
     */
    public final void updateFocus(int n, int n2) {
        this.labelSprite.flags |= 2;
        this.valueSprite.flags |= 2;
        this.suffixSprite.flags |= 2;
        this.valueSprite.setValue(n);
        this.suffixSprite.setId(n2);
        this.selectedIndex = -1;
        this.suffixSprite.setSize(this.suffixSprite.width, (this.suffixSprite.rows + 1) * (this.suffixSprite.frame.gridSize + 1) << 12, 0);
        int left = this.labelSprite.left;
        int top = this.labelSprite.top;
        int right = this.labelSprite.right;
        int bottom = this.labelSprite.bottom;
        if (this.valueSprite.left < left) {
            left = this.valueSprite.left;
        }
        if (this.valueSprite.top < top) {
            top = this.valueSprite.top;
        }
        if (this.valueSprite.right > right) {
            right = this.valueSprite.right;
        }
        if (this.valueSprite.bottom > bottom) {
            bottom = this.valueSprite.bottom;
        }
        if (this.suffixSprite.left < left) {
            left = this.suffixSprite.left;
        }
        if (this.suffixSprite.top < top) {
            top = this.suffixSprite.top;
        }
        if (this.suffixSprite.right > right) {
            right = this.suffixSprite.right;
        }
        if (this.suffixSprite.bottom > bottom) {
            bottom = this.suffixSprite.bottom;
        }
        // Pads the union by 16384 (4 px) per side, then adds 8192 to the size and moves the origin
        // back 4096. Net margin is 5 px on every side: for a union 40 px wide the box is 50 px
        // wide.
        final int n3 = left - 16384;
        final int n4 = top - 16384;
        final int n5 = right + 16384 - n3;
        final int n6 = bottom + 16384 - n4;
        this.cursorBox.setSize(n5 + 8192, n6 + 8192, 0);
        // The box sits at one less than the label's depth.
        this.cursorBox.setPosition(n3 - 4096, n4 - 4096, this.labelSprite.depth - 1);
        this.cursorBox.flags |= 2;
    }

    /**
     * Hides the label and value and keeps the suffix drawn. The box geometry is rebuilt only when
     * the index changes; the box is made drawn either way.
     */
    public final void setSelection(int n) {
        this.labelSprite.flags &= 0xFFFFFFFD;
        this.valueSprite.flags &= 0xFFFFFFFD;
        this.suffixSprite.flags |= 2;
        if (n != this.selectedIndex) {
            this.selectedIndex = n;
            this.suffixSprite.setValue(n);
            // Uses rows grid cells here, one fewer than updateFocus sets.
            this.suffixSprite.setSize(this.suffixSprite.width, this.suffixSprite.rows * (this.suffixSprite.frame.gridSize + 1) << 12, 0);
            final int n2 = this.suffixSprite.left + this.suffixSprite.right >> 1;
            final int top = this.suffixSprite.top;
            final int bottom = this.suffixSprite.bottom;
            // Centres the box on the suffix's horizontal midpoint, with a half-width of textLength
            // times 4 px. With padding of 8 px plus the extra 1 px, it spans textLength*8 + 18 px.
            // For 3 characters that is 42 px, starting 9 px above the suffix top.
            final int n3 = n2 - this.suffixSprite.textLength * 16384;
            final int n4 = n2 + this.suffixSprite.textLength * 16384;
            final int n5 = n3 - 32768;
            final int n6 = top - 32768;
            final int n7 = n4 + 32768 - n5;
            final int n8 = bottom + 32768 - n6;
            this.cursorBox.setSize(n7 + 8192, n8 + 8192, 0);
            this.cursorBox.setPosition(n5 - 4096, n6 - 4096, this.labelSprite.depth - 1);
        }
        this.cursorBox.flags |= 2;
    }

    /**
     * Clears the drawn bit on the cursor box and all three creatures, so paint skips them and
     * getBounds stops merging the box.
     */
    public final void clearFocus() {
        this.cursorBox.flags &= 0xFFFFFFFD;
        this.labelSprite.flags &= 0xFFFFFFFD;
        this.valueSprite.flags &= 0xFFFFFFFD;
        this.suffixSprite.flags &= 0xFFFFFFFD;
    }

    /**
     * Builds the label, a space (32), the value, then '|' (124) and the suffix only when the
     * suffix has text, ending with a 0 byte. The array always reserves room for the separator.
     * With label length 2, value 1 and empty suffix, length is 6 and the last two bytes are 0.
     */
    public final byte[] getLabel() {
        final int textLength = this.labelSprite.textLength;
        final int textLength2 = this.valueSprite.textLength;
        final int textLength3 = this.suffixSprite.textLength;
        final byte[] array = new byte[0 + textLength + 1 + textLength2 + 1 + textLength3 + 1];
        int i = 0;
        int n = 0;
        while (i < textLength) {
            array[n] = this.labelSprite.chars[i];
            ++i;
            ++n;
        }
        array[n++] = 32;
        for (int j = 0; j < textLength2; ++j) {
            array[n] = this.valueSprite.chars[j];
            ++n;
        }
        if (textLength3 > 0) {
            array[n++] = 124;
            for (int k = 0; k < textLength3; ++k) {
                array[n] = this.suffixSprite.chars[k];
                ++n;
            }
        }
        array[n] = 0;
        return array;
    }

    /**
     * Returns the shared buffer with the area of one dirty section and clears that section's bit.
     * Returns null when the section is clean and the cursor box is not drawn. A second call for
     * the same section returns null unless the setter ran again or the box is drawn.
     */
    public final int[] getBounds(final int section) {
        int[] boundsBuffer = null;
        switch (section) {
            case 0: {
                if ((this.dirtyFlags & 0x1) == 0x0) {
                    break;
                }
                this.dirtyFlags &= 0xFFFFFFFE;
                // Takes the extremes of the first and last digit sprites only, so the rectangle
                // covers the digits in between only if they lie between those two.
                if (this.scoreDigits[0].left < this.scoreDigits[5].left) {
                    this.boundsBuffer[0] = this.scoreDigits[0].left;
                }
                else {
                    this.boundsBuffer[0] = this.scoreDigits[5].left;
                }
                if (this.scoreDigits[0].top < this.scoreDigits[5].top) {
                    this.boundsBuffer[1] = this.scoreDigits[0].top;
                }
                else {
                    this.boundsBuffer[1] = this.scoreDigits[5].top;
                }
                if (this.scoreDigits[0].right > this.scoreDigits[5].right) {
                    this.boundsBuffer[2] = this.scoreDigits[0].right;
                }
                else {
                    this.boundsBuffer[2] = this.scoreDigits[5].right;
                }
                if (this.scoreDigits[0].bottom > this.scoreDigits[5].bottom) {
                    this.boundsBuffer[3] = this.scoreDigits[0].bottom;
                }
                else {
                    this.boundsBuffer[3] = this.scoreDigits[5].bottom;
                }
                boundsBuffer = this.boundsBuffer;
                break;
            }
            case 1: {
                if ((this.dirtyFlags & 0x2) == 0x0) {
                    break;
                }
                this.dirtyFlags &= 0xFFFFFFFD;
                if (this.bonusDigits[0].left < this.bonusDigits[2].left) {
                    this.boundsBuffer[0] = this.bonusDigits[0].left;
                }
                else {
                    this.boundsBuffer[0] = this.bonusDigits[2].left;
                }
                if (this.bonusDigits[0].top < this.bonusDigits[2].top) {
                    this.boundsBuffer[1] = this.bonusDigits[0].top;
                }
                else {
                    this.boundsBuffer[1] = this.bonusDigits[2].top;
                }
                if (this.bonusDigits[0].right > this.bonusDigits[2].right) {
                    this.boundsBuffer[2] = this.bonusDigits[0].right;
                }
                else {
                    this.boundsBuffer[2] = this.bonusDigits[2].right;
                }
                if (this.bonusDigits[0].bottom > this.bonusDigits[2].bottom) {
                    this.boundsBuffer[3] = this.bonusDigits[0].bottom;
                }
                else {
                    this.boundsBuffer[3] = this.bonusDigits[2].bottom;
                }
                boundsBuffer = this.boundsBuffer;
                break;
            }
            case 2: {
                if ((this.dirtyFlags & 0x4) == 0x0) {
                    break;
                }
                this.dirtyFlags &= 0xFFFFFFFB;
                this.boundsBuffer[0] = this.levelDigit.left;
                this.boundsBuffer[2] = this.levelDigit.right;
                this.boundsBuffer[1] = this.levelDigit.top;
                this.boundsBuffer[3] = this.levelDigit.bottom;
                boundsBuffer = this.boundsBuffer;
                break;
            }
            case 3: {
                if ((this.dirtyFlags & 0x8) == 0x0) {
                    break;
                }
                this.dirtyFlags &= 0xFFFFFFF7;
                if (this.stageDigits[0].left < this.stageDigits[1].left) {
                    this.boundsBuffer[0] = this.stageDigits[0].left;
                }
                else {
                    this.boundsBuffer[0] = this.stageDigits[1].left;
                }
                if (this.stageDigits[0].top < this.stageDigits[1].top) {
                    this.boundsBuffer[1] = this.stageDigits[0].top;
                }
                else {
                    this.boundsBuffer[1] = this.stageDigits[1].top;
                }
                if (this.stageDigits[0].right > this.stageDigits[1].right) {
                    this.boundsBuffer[2] = this.stageDigits[0].right;
                }
                else {
                    this.boundsBuffer[2] = this.stageDigits[1].right;
                }
                if (this.stageDigits[0].bottom > this.stageDigits[1].bottom) {
                    this.boundsBuffer[3] = this.stageDigits[0].bottom;
                }
                else {
                    this.boundsBuffer[3] = this.stageDigits[1].bottom;
                }
                boundsBuffer = this.boundsBuffer;
                break;
            }
            case 4: {
                if ((this.dirtyFlags & 0x10) == 0x0) {
                    break;
                }
                this.dirtyFlags &= 0xFFFFFFEF;
                if (this.roundDigits[0].left < this.roundDigits[1].left) {
                    this.boundsBuffer[0] = this.roundDigits[0].left;
                }
                else {
                    this.boundsBuffer[0] = this.roundDigits[1].left;
                }
                if (this.roundDigits[0].top < this.roundDigits[1].top) {
                    this.boundsBuffer[1] = this.roundDigits[0].top;
                }
                else {
                    this.boundsBuffer[1] = this.roundDigits[1].top;
                }
                if (this.roundDigits[0].right > this.roundDigits[1].right) {
                    this.boundsBuffer[2] = this.roundDigits[0].right;
                }
                else {
                    this.boundsBuffer[2] = this.roundDigits[1].right;
                }
                if (this.roundDigits[0].bottom > this.roundDigits[1].bottom) {
                    this.boundsBuffer[3] = this.roundDigits[0].bottom;
                }
                else {
                    this.boundsBuffer[3] = this.roundDigits[1].bottom;
                }
                boundsBuffer = this.boundsBuffer;
                break;
            }
            case 5: {
                if ((this.dirtyFlags & 0x20) == 0x0) {
                    break;
                }
                this.dirtyFlags &= 0xFFFFFFDF;
                // The time area spans minuteOnes and hourTens; the other four time sprites are
                // covered only if they lie between those two.
                if (this.minuteOnes.left < this.hourTens.left) {
                    this.boundsBuffer[0] = this.minuteOnes.left;
                }
                else {
                    this.boundsBuffer[0] = this.hourTens.left;
                }
                if (this.minuteOnes.top < this.hourTens.top) {
                    this.boundsBuffer[1] = this.minuteOnes.top;
                }
                else {
                    this.boundsBuffer[1] = this.hourTens.top;
                }
                if (this.minuteOnes.right > this.hourTens.right) {
                    this.boundsBuffer[2] = this.minuteOnes.right;
                }
                else {
                    this.boundsBuffer[2] = this.hourTens.right;
                }
                if (this.minuteOnes.bottom > this.hourTens.bottom) {
                    this.boundsBuffer[3] = this.minuteOnes.bottom;
                }
                else {
                    this.boundsBuffer[3] = this.hourTens.bottom;
                }
                boundsBuffer = this.boundsBuffer;
                break;
            }
            // Any other section clears every dirty bit at once and returns the layer's fullBounds
            // instead of the shared buffer.
            default: {
                this.dirtyFlags = 0;
                return super.fullBounds;
            }
        }
        // Merge in the cursor box while it is visible
        if ((this.cursorBox.flags & 0x2) != 0x0) {
            if (boundsBuffer == null) {
                this.boundsBuffer[0] = this.cursorBox.left;
                this.boundsBuffer[2] = this.cursorBox.right;
                this.boundsBuffer[1] = this.cursorBox.top;
                this.boundsBuffer[3] = this.cursorBox.bottom;
                boundsBuffer = this.boundsBuffer;
            }
            else {
                if (boundsBuffer[0] < this.cursorBox.left) {
                    this.boundsBuffer[0] = boundsBuffer[0];
                }
                else {
                    this.boundsBuffer[0] = this.cursorBox.left;
                }
                if (boundsBuffer[1] < this.cursorBox.top) {
                    this.boundsBuffer[1] = boundsBuffer[1];
                }
                else {
                    this.boundsBuffer[1] = this.cursorBox.top;
                }
                if (boundsBuffer[2] > this.cursorBox.right) {
                    this.boundsBuffer[2] = boundsBuffer[2];
                }
                else {
                    this.boundsBuffer[2] = this.cursorBox.right;
                }
                if (boundsBuffer[3] > this.cursorBox.bottom) {
                    this.boundsBuffer[3] = boundsBuffer[3];
                }
                else {
                    this.boundsBuffer[3] = this.cursorBox.bottom;
                }
                boundsBuffer = this.boundsBuffer;
            }
        }
        return boundsBuffer;
    }

    @Override
    public final boolean handleEvent(final Sprite sprite, final int n, final Object o, final int n2) {
        switch (n) {
            case 301: {
                int kind = ((Sprite)o).kind;
                switch (kind) {
                    case 1: {
                        this.playArea = (Sprite)o;
                        break;
                    }
                    case 50: {
                        this.minuteOnes = (Sprite)o;
                        break;
                    }
                    case 51: {
                        this.minuteTens = (Sprite)o;
                        break;
                    }
                    case 52: {
                        this.secondOnes = (Sprite)o;
                        break;
                    }
                    case 53: {
                        this.secondTens = (Sprite)o;
                        break;
                    }
                    case 54: {
                        this.hourOnes = (Sprite)o;
                        break;
                    }
                    case 55: {
                        this.hourTens = (Sprite)o;
                        break;
                    }
                    case 61: {
                        this.levelDigit = (Sprite)o;
                        break;
                    }
                    case 62: {
                        this.starDigit = (Sprite)o;
                        break;
                    }
                    case 70: {
                        this.labelSprite = (Creature)o;
                        // The cursor box is created and added as a child only when the label
                        // arrives. Every focus method and getBounds reads cursorBox, so kind 70
                        // must be registered before they run.
                        this.cursorBox = new Sprite(0, 0, 1, 1);
                        this.addChild(this.cursorBox);
                        break;
                    }
                    case 71: {
                        this.valueSprite = (Creature)o;
                        break;
                    }
                    case 72: {
                        this.suffixSprite = (Creature)o;
                        break;
                    }
                    case 32223: {
                        this.frame = (Sprite)o;
                        break;
                    }
                    default: {
                        if (10 <= kind && kind < 16) {
                            kind -= 10;
                            this.scoreDigits[kind] = (Sprite)o;
                            break;
                        }
                        if (20 <= kind && kind < 23) {
                            kind -= 20;
                            this.bonusDigits[kind] = (Sprite)o;
                            break;
                        }
                        if (30 <= kind && kind < 32) {
                            kind -= 30;
                            this.stageDigits[kind] = (Sprite)o;
                            break;
                        }
                        if (40 <= kind && kind < 42) {
                            kind -= 40;
                            this.roundDigits[kind] = (Sprite)o;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
        }
        return false;
    }

    @Override
    public final void paintHighlight(final Graphics graphics, final Sprite sprite) {
        // Positions are fixed point with 12 fractional bits
        final int n = sprite.posX + super.posX >> 12;
        final int n2 = sprite.posY + super.posY >> 12;
        final int n3 = sprite.width >> 12;
        final int n4 = sprite.height >> 12;
        graphics.setColor(4210752);
        graphics.fillRect(n + 1, n2 + 1, n3 - 2, n4 - 2);
        graphics.setColor(11375161);
        graphics.drawRect(n, n2, n3 - 1, n4 - 1);
        super.paintHighlight(graphics, sprite);
    }

    @Override
    public final void paint(final Graphics graphics) {
        // Shifts the clip rectangle into fixed point so it compares directly with child bounds.
        final int n = super.clipX << 12;
        final int n2 = n + (super.clipWidth << 12);
        final int n3 = super.clipY << 12;
        final int n4 = n3 + (super.clipHeight << 12);
        for (int size = super.children.size(), i = 0; i < size; ++i) {
            final Sprite sprite = (Sprite)super.children.elementAt(i);
            // Draws, in child-list order, only children with bit 0x2 set whose bounds strictly
            // overlap the clip; a child that only touches the clip edge is skipped.
            if ((sprite.flags & 0x2) != 0x0 && sprite.right > n && n2 > sprite.left && sprite.bottom > n3 && n4 > sprite.top) {
                sprite.paint(graphics);
            }
        }
    }
}
