/**
 * Builds a centred panel that stacks up to sixteen named slots, each filled by a Creature child,
 * under an optional header Creature. Names and ids are registered with addSlot first. Event 301
 * then binds each arriving child by its kind: 50 is the header, 1 to 16 select a slot, and sprites
 * with a non-zero type id become slot decorations. Event 301 also tracks contentWidth. Event 0
 * stacks the rows using that width and centres the panel on the usable screen, and key events can
 * cancel it through performAction, which reports to the parent as event 1401.
 */
public class SlotLayout extends ActorSprite {
    protected Sprite parent;
    protected Creature header;
    protected Creature[] slots;
    protected Sprite[] slotDecorations;
    protected int slotCount;
    protected Object[] slotNames;
    protected int[] slotIds;
    protected boolean[] slotFlags;
    protected int startX;
    protected int slotWidth;
    protected int contentWidth;

    public SlotLayout(int kind, int startX, Sprite parent) {
        super(kind);
        // All per-slot arrays hold 16 entries, matching the cap in addSlot and the kind range 1 to
        // 16 accepted in event 301.
        this.slots = new Creature[16];
        this.slotDecorations = new Sprite[16];
        this.slotNames = new Object[16];
        this.slotIds = new int[16];
        this.slotFlags = new boolean[16];
        RICApp app = RICApp.instance;
        this.parent = parent;
        this.startX = startX;
        // Children at least this wide, or with more than one row, are pinned to this width in
        // event 301, so contentWidth never grows past it.
        this.slotWidth = app.getUsableWidth() * 0xe00;
        this.flags = super.flags | 0x10000;
        super.backgroundColor = 4210752;
        super.outlineColor = 11375161;
    }

    public final void addSlotById(int textId, int slotId) {
        this.addSlot(RICApp.readString(textId), slotId);
    }

    public final void addSlot(String name, int id) {
        // Names past the sixteenth are dropped silently; duplicate ids are stored as given.
        if (this.slotCount >= 16) {
            return;
        }
        // The slot index is the registration order, so the child with kind k binds to the k-th
        // name added.
        this.slotNames[this.slotCount] = name;
        this.slotIds[this.slotCount] = id;
        ++this.slotCount;
    }

    @Override
    public void performAction(int kind) {
        RICApp app = RICApp.instance;
        // Kind -1 comes from the key path below; the panel detaches itself only when bit 0x200000
        // is set, and the parent is still told either way.
        if (kind == -1 && (this.flags & 0x200000) != 0) {
            app.detachSprite((Sprite) this);
        }
        if (this.parent != null) {
            this.parent.handleEvent(this, 1401, this, kind);
        }
    }

    @Override
    public boolean handleEvent(Sprite source, int action, Object payload, int param) {
        RICApp app = RICApp.instance;
        switch (action) {
            case 4: {
                // Key events are only handled while this layout is the top screen
                if (app.screenStack.size() <= 0 || app.getTopScreen() != this) {
                    return false;
                }
                break;
            }
        }
        // Base handling runs before the layout work below, and its result is what this method
        // returns.
        final boolean result = super.handleEvent(source, action, payload, param);
        switch (action) {
            case 0: {
                // Coordinates use 12-bit fixed point, so 4096 is one unit: this is the top margin,
                // and the +8192 and +4096 terms below add the side and bottom margins.
                int y = 4096;
                if (this.header != null) {
                    // For example, gridSize 3 gives (3+1)<<12 = 16384 per row, so a two-row header
                    // gets height 3*16384 = 49152.
                    final int headerSlotHeight = this.header.frame.gridSize + 1 << 12;
                    this.header.setPosition(4096, 4096, this.header.depth);
                    this.header.setSize(this.contentWidth, (this.header.rows + 1) * headerSlotHeight, 0);
                    y += this.header.height;
                }
                // Empty slots take no space, and any decoration left for them is hidden.
                for (int i = 0; i < 16; ++i) {
                    if (this.slots[i] != null) {
                        this.slots[i].setPosition(4096, y, this.slots[i].depth);
                        this.slots[i].setSize(this.contentWidth, this.slots[i].height, 0);
                        if (this.slotDecorations[i] != null) {
                            // This centres the decoration on its slot: a slot 20480 high with a
                            // 12288-high decoration gives an offset of 4096.
                            final int length = this.slots[i].height - this.slotDecorations[i].height >> 1;
                            this.slotDecorations[i].kind = this.slotIds[i];
                            this.slotDecorations[i].setPosition(0, y + length, this.slotDecorations[i].depth);
                            this.slotDecorations[i].setSize(this.contentWidth + 8192, this.slotDecorations[i].height, 0);
                            this.slotDecorations[i].show(2);
                            // Flag 16 is set in event 301 for slots whose slotFlags entry is true.
                            if (this.slots[i].hasFlag(16)) {
                                this.slotDecorations[i].show(16);
                            }
                        }
                        y += this.slots[i].height;
                    }
                    else if (this.slotDecorations[i] != null) {
                        this.slotDecorations[i].hide(2);
                    }
                }
                this.setSize(this.contentWidth + 8192, y + 4096, 0);
                // The panel is centred: a usable width of 409600 and a panel width of 200000 give
                // x = 104800.
                this.setPosition(app.getUsableWidthFixed() - this.width >> 1, app.getUsableHeightFixed() - this.height >> 1, 0);
                this.setBounds(this.posX, this.posY, this.posX + this.width, this.posY + this.height);
                this.layoutChildren();
                this.refreshLinks();
                if (this.leftChild != null) {
                    int x = this.leftChild.posX - this.posX;
                    int n = this.leftChild.posY - this.posY;
                    // An offset that is not a whole unit gets half a unit added, so 6144 becomes
                    // 8192.
                    if (x % 4096 != 0) {
                        x += 2048;
                    }
                    if (n % 4096 != 0) {
                        n += 2048;
                    }
                    // The stored position becomes an offset from this panel's origin rather than
                    // its absolute value.
                    this.leftChild.setPosition(x, n, this.leftChild.depth);
                }
                if (this.rightChild != null) {
                    int x2 = this.rightChild.posX - this.posX;
                    int n2 = this.rightChild.posY - this.posY;
                    if (x2 % 4096 != 0) {
                        x2 += 2048;
                    }
                    if (n2 % 4096 != 0) {
                        n2 += 2048;
                    }
                    this.rightChild.setPosition(x2, n2, this.rightChild.depth);
                    break;
                }
                break;
            }
            case 4: {
                // Either bit in 0xa0000 cancels the panel through the -1 path of performAction.
                if ((param & 0xa0000) != 0x0) {
                    this.performAction(-1);
                    break;
                }
                break;
            }
            case 301: {
                // Kinds 100 and 101 are skipped before any binding.
                final int kind = ((Sprite)payload).kind;
                if (kind == 100) {
                    break;
                }
                if (kind == 101) {
                    break;
                }
                // Sprites with a non-zero type id are decorations indexed by kind-1; kinds outside
                // 1 to 16 are ignored.
                if (((Sprite)payload).getTypeId() != 0) {
                    if (0 < kind && kind <= 16) {
                        this.slotDecorations[kind - 0 - 1] = (Sprite)payload;
                    }
                    break;
                }
                final Creature creature = (Creature)payload;
                boolean b = false;
                int n3 = creature.kind;
                if (n3 == 50) {
                    this.header = creature;
                    b = true;
                    this.header.activate();
                    // The header receives startX as its id.
                    creature.setId(this.startX);
                }
                else if (0 < n3 && n3 <= 16) {
                    n3 = n3 - 0 - 1;
                    // A child for a slot with no registered name is only flagged 0x1 and does not
                    // take part in layout.
                    if (this.slotNames[n3] != null) {
                        this.slots[n3] = creature;
                        b = true;
                        if (this.slotFlags[n3]) {
                            creature.attachMenu(app.menuScreen);
                            final Creature creature2 = creature;
                            creature2.flags = (creature2.flags | 0x10);
                        }
                        // The child's kind is replaced by the registered slot id, which the layout
                        // pass also copies to the decoration.
                        creature.kind = this.slotIds[n3];
                        creature.setText((String)this.slotNames[n3], true);
                    }
                    else {
                        final Creature creature3 = creature;
                        creature3.flags = (creature3.flags | 0x1);
                    }
                }
                if (b) {
                    final int width = creature.width;
                    // A single-row child narrower than slotWidth only raises contentWidth to the
                    // widest one seen.
                    if (creature.rows <= 1 && width < this.slotWidth) {
                        if (width > this.contentWidth) {
                            this.contentWidth = width;
                        }
                        break;
                    }
                    final boolean b2 = creature.linked != null;
                    // A linked child is sized to one row at slotWidth, lays out its children to
                    // settle its row count, and is then resized to that many rows.
                    if (b2) {
                        final int n4 = creature.frame.gridSize + 1 << 12;
                        creature.setSize(this.slotWidth, n4, 0);
                        creature.layoutChildren();
                        creature.setSize(this.slotWidth, n4 * creature.rows, 0);
                    }
                    this.contentWidth = this.slotWidth;
                    break;
                }
                break;
            }
        }
        return result;
    }
}
