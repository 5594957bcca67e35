/**
 * Runs a rope layer that moves a rope sprite vertically, with an offset that ranges from 0 down to
 * minus its slack. Child sprites register through event 301, which stores the rope, anchor and
 * wheel and computes slack from the rope's layout. updatePosition uses all three whenever slack is
 * nonzero, so they must be registered before movement starts. When this layer is the top screen,
 * event 4 input either forwards to linkedSprite, closes the screen, or sets flag bit 19 to move
 * the offset toward -slack or bit 20 to move it back toward 0. Events 5 and 7 stop motion, and
 * every event is also passed to the superclass.
 */
public final class Winch extends SpriteLayer {
    public Sprite linkedSprite;
    private Sprite pendingSprite;
    private byte[] payload;
    private int ropeLength;
    private int startValue;
    protected Creature rope;
    protected int offset;
    private int slack;
    private Sprite anchor;
    private Sprite wheel;
    private int subPixel;
    
    /**
     * All three constructors set flag bit 15; only this one supplies ropeLength and startValue,
     * while the others keep -1 so that the rope is built from payload instead.
     */
    public Winch(final int ropeLength, final int startValue) {
        super(45067);
        this.flags |= 1 << 15;
        this.ropeLength = ropeLength;
        this.startValue = startValue;
    }
    
    public Winch(final int levelId, final Sprite linkedSprite) {
        super(levelId);
        this.flags |= 1 << 15;
        this.ropeLength = -1;
        this.startValue = -1;
        this.linkedSprite = linkedSprite;
    }
    
    public Winch(final int levelId, final byte[] payload, final Sprite pendingSprite) {
        super(levelId);
        this.flags |= 1 << 15;
        this.ropeLength = -1;
        this.startValue = -1;
        this.payload = payload;
        this.pendingSprite = pendingSprite;
    }
    
    public final boolean handleEvent(final Sprite sprite, final int event, final Object o, final int arg) {
        switch (event) {
            case 4: {
                final RICApp instance;
                if ((instance = RICApp.instance).screenStack.size() > 0 && instance.getTopScreen() == this) {
                    if (this.linkedSprite != null) {
                        this.linkedSprite.handleEvent(this.linkedSprite, 1602, this, arg);
                        break;
                    }
                    // Bits 19 and 20 are cleared first, so at most one direction is active after
                    // this event.
                    this.flags &= ~1572864;
                    // Matching input closes this screen when the related spawnSprite or goalSprite
                    // exists; a startValue of 245 also leaves pendingEvent 7 on the app.
                    if ((arg & 655360) != 0x0 && this.spawnSprite != null || (arg & 266272) != 0x0 && this.goalSprite != null) {
                        if (this.startValue == 245) {
                            instance.pendingEvent = 7;
                        }
                        instance.removeTopScreen();
                        break;
                    }
                    if ((arg & 65792) != 0x0) {
                        this.flags |= 1 << 19;
                        break;
                    }
                    if ((arg & 32772) != 0x0) {
                        this.flags |= 1 << 20;
                        break;
                    }
                    break;
                }
                break;
            }
            case 1: {
                // Event 1 drops the payload and notifies pendingSprite with event 1601.
                this.payload = null;
                if (this.pendingSprite != null) {
                    this.pendingSprite.handleEvent(this.pendingSprite, 1601, this, 0);
                    break;
                }
                break;
            }
            case 5:
            case 7: {
                this.flags &= ~1572864;
                this.subPixel = 0;
                break;
            }
            case 301: {
                final Sprite child;
                if ((child = (Sprite)o).kind == 1) {
                    this.rope = (Creature)child;
                    if (this.ropeLength != -1) {
                        this.rope.setId(this.ropeLength);
                    }
                    else {
                        this.rope.setSequence(this.payload, true);
                        this.payload = null;
                    }
                    int spacing = 1;
                    if ((this.rope.flags & 1 << 20) != 0x0) {
                        spacing = this.rope.scaleY;
                    }
                    // Slack is the rope's laid-out length minus its visible height: rows 5,
                    // spacing 1 and gridSize 8 give 5 * 9 - 1 = 44, and a height of 20 << 12
                    // leaves 24. Negatives become 0, which disables updatePosition.
                    this.slack = this.rope.rows * (spacing + this.rope.frame.gridSize) - spacing - (this.rope.height >> 12);
                    if (this.slack < 0) {
                        this.slack = 0;
                    }
                    break;
                }
                if (child.kind == 1111) {
                    ((Creature)o).setId(this.startValue);
                    break;
                }
                if (child.kind == 4) {
                    this.anchor = (Sprite)o;
                    // Slack is read here, so it reflects the rope only if the rope registered
                    // before the anchor; with zero slack the anchor's bit 1 is cleared.
                    if (this.slack == 0) {
                        this.anchor.flags &= -3;
                    }
                    break;
                }
                if (child.kind == 5) {
                    (this.wheel = (Sprite)o).flags &= -3;
                }
                break;
            }
        }
        return super.handleEvent(sprite, event, o, arg);
    }
    
    @Override
    public final void updatePosition(final int elapsed) {
        if (this.slack == 0) {
            return;
        }
        // step is elapsed * 200 in 12-bit fixed point plus the carried fraction: elapsed 100 gives
        // 20000, which moves 20000 >> 12 = 4 units and carries 20000 & 0xFFF = 3616 to the next
        // tick.
        final int step = (elapsed * 50 << 12 >> 10) + this.subPixel;
        if ((this.flags & 1 << 19) != 0x0) {
            this.offset -= step >> 12;
            this.subPixel = (step & 0xFFF);
            // Reaching -slack clamps the offset, stops motion and clears the anchor's bit 1; the
            // wheel's bit 1 stays set while the offset is nonzero.
            if (this.offset <= -this.slack) {
                this.offset = -this.slack;
                this.subPixel = 0;
                this.flags &= ~1572864;
                this.anchor.flags &= -3;
            }
            if (this.offset != 0) {
                this.wheel.flags |= 2;
            }
            this.rope.moveTo(0, this.offset);
        }
        else if ((this.flags & 1 << 20) != 0x0) {
            this.offset += step >> 12;
            this.subPixel = (step & 0xFFF);
            // Reaching 0 clamps the offset, stops motion and clears the wheel's bit 1, while the
            // anchor's bit 1 is set during this movement.
            if (this.offset >= 0) {
                this.offset = 0;
                this.subPixel = 0;
                this.flags &= ~1572864;
                this.wheel.flags &= -3;
            }
            if (this.slack != 0) {
                this.anchor.flags |= 2;
            }
            this.rope.moveTo(0, this.offset);
        }
    }
}
