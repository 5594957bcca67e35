/**
 * A centred scene that stacks up to three parts: an optional image built from cellX and cellY, a
 * front Creature filled from a byte sequence or a start id, and a back Creature. As parts arrive
 * through event 301 it keeps the widest width in maxWidth. Event 0 then stacks them top to bottom
 * with a 12288 margin, sizes the scene to fit, centres it in the usable area and drops the byte
 * data. performAction closes it by removing the top screen.
 */
public final class GameScene extends ActorSprite {
    protected int cellX;
    protected int cellY;
    protected int cellStart;
    protected Sprite child;
    protected Creature frontActor;
    protected Creature backActor;
    protected int maxWidth;
    protected int startIndex;
    protected byte[] data;
    
    /**
     * Image-and-id variant: data stays null, so the front actor is set by startIndex.
     */
    public GameScene(final int startIndex, final int cellX, final int cellY, final int cellStart) {
        super(40971);
        this.cellX = cellX;
        this.cellY = cellY;
        this.cellStart = cellStart;
        this.data = null;
        this.startIndex = startIndex;
        this.flags |= 65536;
        this.flags &= -2097153;
        this.backgroundColor = 4210752;
        this.outlineColor = 11375161;
    }
    
    /**
     * Byte-sequence variant: the -1 values turn off both the image and the id path.
     */
    public GameScene(final byte[] data) {
        super(40971);
        this.cellX = -1;
        this.cellY = -1;
        this.cellStart = -1;
        this.data = data;
        this.startIndex = -1;
        this.flags |= 65536;
        this.flags &= -2097153;
        this.backgroundColor = 4210752;
        this.outlineColor = 11375161;
    }
    
    public final void performAction(final int action) {
        RICApp.instance.removeTopScreen();
    }
    
    public final boolean handleEvent(final Sprite sprite, final int event, final Object o, final int arg) {
        final RICApp instance = RICApp.instance;
        int posX = 0;
        switch (event) {
            case 4: {
                // Event 4 sets showSprites and reaches the parent handler only while this scene is
                // the top screen; otherwise it returns false at once.
                if (instance.screenStack.size() > 0 && instance.getTopScreen() == this) {
                    RICApp.getInstance().showSprites = true;
                    break;
                }
                return false;
            }
        }
        // The parent handler runs before the layout and part bookkeeping below, and its result is
        // what this method returns.
        final boolean handled = super.handleEvent(sprite, event, o, arg);
        switch (event) {
            case 0: {
                int offsetY = 12288;
                if (this.child != null) {
                    // Centres the image within maxWidth past the left margin; with maxWidth 40960
                    // and image width 20480, posX is 12288 + 10240 + originX.
                    posX = 12288 + (this.maxWidth - this.child.width >> 1) + this.child.originX;
                    this.child.setPosition(posX, 12288 + this.child.originY, 0);
                    offsetY = 12288 + (this.child.height + 12288);
                }
                if (this.frontActor != null) {
                    // Each row is gridSize + 1 units in 12-bit fixed point, and rows + 1 rows are
                    // reserved.
                    final int rowHeight = this.frontActor.frame.gridSize + 1 << 12;
                    this.frontActor.setPosition(12288, offsetY, 0);
                    this.frontActor.setSize(this.maxWidth, (this.frontActor.rows + 1) * rowHeight, 0);
                    offsetY += this.frontActor.height + 12288;
                }
                if (this.backActor != null) {
                    this.backActor.setPosition(12288, offsetY, 0);
                    this.backActor.setSize(this.maxWidth, this.backActor.height, 0);
                    offsetY += this.backActor.height;
                }
                // Width adds a 12288 margin on both sides; height adds one below the last part,
                // since offsetY already includes the top margin.
                this.setSize(24576 + this.maxWidth, offsetY + 12288, 0);
                this.setPosition(instance.getUsableWidthFixed() - this.width >> 1, instance.getUsableHeightFixed() - this.height >> 1, 0);
                this.setBounds(this.posX, this.posY, this.posX + this.width, this.posY + this.height);
            }
            // falls through: after the layout the data is released as well
            case 1: {
                this.data = null;
                break;
            }
            case 301: {
                final Sprite added;
                switch ((added = (Sprite)o).kind) {
                    case 60: {
                        // The image is built only when cellX is positive; either way the
                        // announcing sprite gets bit 0 set.
                        if (this.cellX > 0) {
                            (this.child = new Sprite(this.cellX, this.cellY)).updateState(0);
                            if (this.cellStart >= 0) {
                                this.child.setFrame(this.cellStart);
                            }
                            if (this.child.width > this.maxWidth) {
                                this.maxWidth = this.child.width;
                            }
                            this.addChild(this.child);
                        }
                        added.flags |= 1;
                        break;
                    }
                    case 1: {
                        // The byte sequence wins over the start index. If neither is set and no
                        // front actor exists yet, the added sprite gets bit 0 set instead of being
                        // kept.
                        if (this.data != null) {
                            (this.frontActor = (Creature)o).setSequence(this.data, true);
                        }
                        else if (this.startIndex > 0) {
                            (this.frontActor = (Creature)o).setId(this.startIndex);
                        }
                        if (this.frontActor != null) {
                            this.frontActor.prepare();
                            if (this.frontActor.width > this.maxWidth) {
                                this.maxWidth = this.frontActor.width;
                            }
                            break;
                        }
                        added.flags |= 1;
                        break;
                    }
                    case 2: {
                        // The back actor is only recorded and measured here; event 0 sets its
                        // position and width.
                        if ((this.backActor = (Creature)o).width > this.maxWidth) {
                            this.maxWidth = this.backActor.width;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
        }
        return handled;
    }
}
