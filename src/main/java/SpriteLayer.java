/*
 * A level layer that, on its first updateState call, parses a level resource into child sprites
 * and then lets a cursor step through the ones with a nonzero mode. Loading fills activeSprites in
 * ascending mode order through addSorted. nextSprite and previousSprite walk that list, skipping
 * sprites that lack flag bit 1 or carry bit 4. Stepping works only after updatePosition has set
 * bit 17, which the constructor clears. handleEvent keeps activeSprites in step with removed
 * children, and exitCode chooses between closing this screen and raising a pending event.
 */
import java.util.Vector;

public class SpriteLayer extends Composite {
    protected Sprite cursor;
    protected int levelId;
    protected int loadState;
    /**
     * Four kind thresholds; a kind from a threshold up to just under twice it clears flag bit 1
     * during loading.
     */
    protected int[] stepTable;
    protected int worldId;
    /**
     * Byte offset of the current 20-byte entry while the level data is parsed.
     */
    protected int tableOffset;
    protected int exitCode;
    protected Vector activeSprites;
    
    public SpriteLayer(final int levelId) {
        this.stepTable = new int[4];
        this.levelId = levelId;
        this.typeId = levelId;
        this.loadState = 0;
        this.stepTable[0] = 26000;
        this.stepTable[1] = 27000;
        this.stepTable[2] = 28000;
        this.stepTable[3] = 29000;
        this.flags &= -131073;
    }
    
    /**
     * Scans children from last to first, so among several matches the most recently added one with
     * mode 0 is returned; null when none match.
     */
    public final Sprite findSprite(final int kind) {
        int i = super.children.size();
        while (--i >= 0) {
            final Sprite sprite;
            if ((sprite = (Sprite)super.children.elementAt(i)).kind == kind && sprite.mode == 0) {
                return sprite;
            }
        }
        return null;
    }
    
    /**
     * Inserts before the first sprite with a larger mode, which keeps ascending mode order with
     * equal modes in insertion order.
     */
    public final void addSorted(final Sprite sprite) {
        if (this.activeSprites == null) {
            this.activeSprites = new Vector();
        }
        final int size = this.activeSprites.size();
        for (int i = 0; i < size; ++i) {
            final Sprite other;
            if ((other = (Sprite)this.activeSprites.elementAt(i)).mode > sprite.mode) {
                this.activeSprites.insertElementAt(sprite, i);
                return;
            }
        }
        this.activeSprites.addElement(sprite);
    }
    
    public final Sprite nextSprite() {
        // Until updatePosition sets bit 17, the cursor does not move.
        if ((this.flags & 131072) == 0x0) {
            return this.cursor;
        }
        if (this.activeSprites != null) {
            if (this.activeSprites.size() <= 0) {
                return null;
            }
            // This index marks where one full round stops, so the loop ends even when no sprite
            // qualifies and leaves the cursor on the starting sprite whatever its flags.
            int indexOf = this.activeSprites.indexOf(this.cursor, 0);
            if (indexOf == -1) {
                // the cursor is gone: one round ends at the last sprite
                indexOf = this.activeSprites.size() - 1;
            }
            int index;
            do {
                // Wraps past the end; a missing cursor gives -1 + 1, so the walk starts at element
                // 0. For A, B, C with cursor A and B lacking bit 1, the walk rejects B and stops
                // on C.
                if ((index = this.activeSprites.indexOf(this.cursor, 0) + 1) == this.activeSprites.size()) {
                    index = 0;
                }
                this.cursor = (Sprite)this.activeSprites.elementAt(index);
            } while (index != indexOf && ((this.cursor.flags & 0x2) == 0x0 || (this.cursor.flags & 0x10) != 0x0));
        }
        return this.cursor;
    }
    
    public final Sprite previousSprite() {
        if ((this.flags & 131072) == 0x0) {
            return this.cursor;
        }
        if (this.activeSprites != null) {
            if (this.activeSprites.size() <= 0) {
                return null;
            }
            int indexOf = this.activeSprites.indexOf(this.cursor, 0);
            if (indexOf == -1) {
                // the cursor is gone: one round ends at the first sprite
                indexOf = 0;
            }
            int index;
            do {
                // Wraps below zero; a missing cursor gives -2, which also lands on the last
                // element.
                if ((index = this.activeSprites.indexOf(this.cursor, 0) - 1) <= -1) {
                    index = this.activeSprites.size() - 1;
                }
                this.cursor = (Sprite)this.activeSprites.elementAt(index);
            } while (index != indexOf && ((this.cursor.flags & 0x2) == 0x0 || (this.cursor.flags & 0x10) != 0x0));
        }
        return this.cursor;
    }
    
    @Override
    public void updatePosition(final int elapsed) {
        super.updatePosition(elapsed);
        // Set after the parent update, which lets nextSprite and previousSprite move the cursor.
        this.flags |= 1 << 17;
    }
    
    @Override
    public final int updateState(final int duration) {
        final RICApp instance = RICApp.instance;
        Sprite sprite = null;
        final Object pending = null;
        // Loading runs once, because loadState becomes 1 at the end; a missing resource returns -1
        // and leaves it at 0.
        if (this.loadState == 0) {
            final byte[] data;
            if ((data = RICApp.loadResource(this.levelId)) == null) {
                return -1;
            }
            // Header bytes 10 and 11 give the layer size in whole units, shifted into 12-bit fixed
            // point.
            final int layerWidth = data[10] & 0xFF;
            final int layerHeight = data[11] & 0xFF;
            this.width = layerWidth << 12;
            this.height = layerHeight << 12;
            final int centerX = data[7] & 0xFF;
            final int centerY = data[8] & 0xFF;
            // A layer smaller than the usable area in either direction gets bounds centred on
            // header bytes 7 and 8; width 20 around centre 15 gives x bounds from 5 << 12 to 25 <<
            // 12.
            if (layerWidth << 12 < instance.getUsableWidthFixed() || layerHeight << 12 < instance.getUsableHeightFixed()) {
                this.setBounds(centerX - (layerWidth >> 1) << 12, centerY - (layerHeight >> 1) << 12, centerX + (layerWidth >> 1) << 12, centerY + (layerHeight >> 1) << 12);
            }
            // Bytes 2 to 5 as a big-endian int; each byte is masked so sign extension cannot spill
            // into higher bits.
            this.worldId = (((data[2] << 24 & 0xFF000000) | (data[3] << 16 & 0xFF0000)) | (data[4] << 8 & 0xFF00)) | (data[5] << 0 & 0xFF);
            // Entries start at byte 20 and take 20 bytes each; header byte 17 holds their count.
            this.tableOffset = 20;
            final int entryCount = data[17] & 0xFF;
            for (int i = 0; i < entryCount; ++i) {
                int flagsAdd = 0;
                // Entry layout: bytes 0-1 kind, 2-5 resource id, 6 type, 7-8 centre, 9 signed
                // depth, 10-11 size, 12-13 mode, 14-16 colour, 17 frame or animation range, 18-19
                // scales.
                final int resourceId = (((data[this.tableOffset + 2] << 24 & 0xFF000000) | (data[this.tableOffset + 3] << 16 & 0xFF0000)) | (data[this.tableOffset + 4] << 8 & 0xFF00)) | (data[this.tableOffset + 5] << 0 & 0xFF);
                if (data[this.tableOffset + 6] == 2) {
                    (sprite = new Sprite(resourceId, -1)).updateState(0);
                    // A sprite with no extent loses flag bit 5.
                    if (sprite.width == 0 || sprite.height == 0) {
                        sprite.flags &= -33;
                    }
                    sprite.setFrame(data[this.tableOffset + 17] & 0xFF);
                    final int cellX = data[this.tableOffset + 7] & 0xFF;
                    final int cellY = data[this.tableOffset + 8] & 0xFF;
                    final byte depth = data[this.tableOffset + 9];
                    // Shifts by the whole-unit distance between box centre and origin, so the box
                    // is centred on the entry cell.
                    sprite.setPosition(cellX - ((sprite.width >> 1) - sprite.originX >> 12) << 12, cellY - ((sprite.height >> 1) - sprite.originY >> 12) << 12, depth << 12);
                }
                else if (data[this.tableOffset + 6] == 3 || data[this.tableOffset + 6] == 4) {
                    final Sprite menuSprite = instance.menuScreen;
                    final int sizeX = data[this.tableOffset + 10] & 0xFF;
                    final int sizeY = data[this.tableOffset + 11] & 0xFF;
                    (sprite = new Creature(menuSprite, sizeY > menuSprite.gridSize * 2)).setSize(sizeX << 12, sizeY << 12, 0);
                    sprite.setPosition((data[this.tableOffset + 7] & 0xFF) - (sizeX >> 1) << 12, (data[this.tableOffset + 8] & 0xFF) - (sizeY >> 1) << 12, data[this.tableOffset + 9] << 12);
                    final int scaleX = data[this.tableOffset + 18] & 0xFF;
                    final int scaleY = data[this.tableOffset + 19] & 0xFF;
                    // 128 is the neutral scale; only other values are stored and flagged with bits
                    // 19 and 20.
                    if (scaleX != 128) {
                        sprite.flags |= 1 << 19;
                        ((Creature)sprite).scaleX = scaleX;
                    }
                    if (scaleY != 128) {
                        sprite.flags |= 1 << 20;
                        ((Creature)sprite).scaleY = scaleY;
                    }
                    // Low nibble is the first animation index, high nibble the last.
                    final int animFirst = data[this.tableOffset + 17] & 0xF;
                    final int animLast = data[this.tableOffset + 17] >> 4 & 0xF;
                    ((Creature)sprite).animFirst = animFirst;
                    ((Creature)sprite).animLast = animLast;
                    if (data[this.tableOffset + 6] == 4) {
                        sprite.flags |= 1 << 14;
                    }
                    final int color;
                    if ((color = (data[this.tableOffset + 14] << 16 & 0xFF0000) | (data[this.tableOffset + 15] << 8 & 0xFF00) | (data[this.tableOffset + 16] & 0xFF)) != 0) {
                        ((Creature)sprite).color = color;
                    }
                    int animationId;
                    // The low 16 bits of the resource id pick an animation; 65535 maps to -1 and,
                    // like zero, is not applied.
                    if ((animationId = (resourceId & 0xFFFF)) == 65535) {
                        animationId = -1;
                    }
                    if (animationId > 0) {
                        ((Creature)sprite).setId(animationId);
                    }
                    flagsAdd = 1 << 27;
                }
                else if (data[this.tableOffset + 6] == 5) {
                    sprite = new Sprite();
                    final int sizeX = data[this.tableOffset + 10] & 0xFF;
                    final int sizeY = data[this.tableOffset + 11] & 0xFF;
                    sprite.setSize(sizeX << 12, sizeY << 12, 0);
                    sprite.setPosition((data[this.tableOffset + 7] & 0xFF) - (sizeX >> 1) << 12, (data[this.tableOffset + 8] & 0xFF) - (sizeY >> 1) << 12, data[this.tableOffset + 9] << 12);
                    flagsAdd = 1 << 27;
                }
                // If no sprite has been created, loading stops with -1.
                if (sprite == null) {
                    return -1;
                }
                final int kind = (data[this.tableOffset] << 8 & 0xFF00) | (data[this.tableOffset + 1] & 0xFF);
                sprite.kind = kind;
                if (kind == 31111) {
                    this.goalSprite = sprite;
                    sprite.flags &= -3;
                }
                else if (kind == 32222) {
                    this.spawnSprite = sprite;
                    sprite.flags &= -3;
                }
                else {
                    // kind - kind % step equals step only for kinds from step to 2 * step - 1:
                    // 26500 matches 26000, while 53000 gives 52000 and does not.
                    for (int j = 4; --j >= 0; ) {
                        if (kind - kind % this.stepTable[j] == this.stepTable[j]) {
                            sprite.flags &= -3;
                            break;
                        }
                    }
                }
                // Type 5 reads its mode here and sets bit 1 after the kind checks, so it stays
                // selectable even for kinds that cleared that bit.
                if (data[this.tableOffset + 6] == 5) {
                    sprite.mode = ((data[this.tableOffset + 12] << 8 & 0xFF00) | (data[this.tableOffset + 13] & 0xFF));
                    sprite.flags |= 2;
                }
                sprite.flags |= flagsAdd;
                this.addChild(sprite);
                // Only sprites with a nonzero mode join the cursor list.
                if (sprite.mode != 0) {
                    this.addSorted(sprite);
                }
                this.tableOffset += 20;
            }
            this.flags |= 1 << 13;
            this.initChildren();
            this.linkChildren();
            // The cursor starts on the lowest-mode active sprite, or null when there is none.
            if (this.activeSprites != null && this.activeSprites.size() > 0) {
                this.cursor = (Sprite)this.activeSprites.elementAt(0);
            }
            else {
                this.cursor = null;
            }
            this.loadState = 1;
        }
        // A negative exitCode closes this screen; a positive one clears pending screens and passes
        // the code on as pendingEvent. Both end the update with -1.
        if (this.exitCode < 0) {
            instance.removeTopScreen();
            return -1;
        }
        if (this.exitCode > 0) {
            instance.clearPendingScreens();
            instance.pendingEvent = this.exitCode;
            return -1;
        }
        return super.updateState(duration);
    }
    
    public boolean handleEvent(final Sprite sprite, final int event, final Object o, final int arg) {
        // Removes the given sprite from the cursor list; the cursor may still point at it, and
        // nextSprite and previousSprite then start from one end.
        if (event == 302) {
            if (this.activeSprites != null) {
                this.activeSprites.removeElement((Sprite)o);
            }
        }
        else if (event == 1 && super.attached != null) {
            RICApp.instance.detachSprite(super.attached);
            super.attached = null;
        }
        return super.handleEvent(sprite, event, o, arg);
    }
}
