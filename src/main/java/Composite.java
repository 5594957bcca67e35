import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A screen of child sprites, kept in depth order. RICApp loads it with advance(), pushes it,
 * updates and draws it and sends it the key and screen events. Children that die (flag 1) go to
 * the pool; a screen whose children are announced (flag 0x2000) sends itself 301 for each child
 * added, and 302 for each child removed.
 */
public class Composite extends Sprite {
    public Vector children = new Vector();
    public Vector pool = new Vector();
    public Sprite[] active = new Sprite[16];
    public int activeCount;
    public int[] screenOrigin = new int[2];
    public int screenWidth, screenHeight;
    public int clipX, clipY, clipWidth, clipHeight;
    public int[] viewBounds = new int[4];
    /**
     * Same array as viewBounds, so updateBounds sets both, and a write to one shows in the other.
     */
    public int[] fullBounds = this.viewBounds;
    public Sprite leftChild, rightChild;
    public Sprite goalSprite, spawnSprite;
    public Sprite attached;
    public Sprite background;
    public int styleId;
    public int backgroundColor, outlineColor;

    public Composite() {
        RICApp app = RICApp.instance;
        this.screenWidth = app.getUsableWidthFixed();
        this.screenHeight = app.getUsableHeightFixed();
        this.clipWidth = app.getUsableWidth();
        this.clipHeight = app.getUsableHeight();
        this.updateBounds();
    }

    public int advance(int progress) {
        return this.updateState(progress);
    }

    public int updateState(int progress) {
        return 100;
    }

    public void addChild(Sprite child) {
        // Flag 1 is cleared so that a sprite reused from a pool is not swept straight back by
        // recycleInactive.
        child.flags &= ~1;
        child.screen = this;
        this.place(child);
        // The array only grows, and its contents are not copied. It grows to the child count plus
        // 16 spare: 17 children in 16 slots give 33.
        if (this.active.length < this.children.size()) {
            this.active = new Sprite[this.children.size() + 16];
        }
        if ((this.flags & 0x2000) != 0) {
            this.handleEvent(this, 301, child, 0);
        }
    }

    // (Re)inserts a child after the children of lower or equal depth.
    final void place(Sprite child) {
        // Removing first lets Sprite.setPosition call this for a child already on the screen
        // without listing it twice.
        this.children.removeElement(child);
        int i = this.children.size();
        // Scans back from the end past deeper children only, so a child goes after every child of
        // equal depth. Depths 1, 2, 3 plus a new 2 give 1, 2, 2 (new), 3.
        while (i > 0 && ((Sprite) this.children.elementAt(i - 1)).depth > child.depth) {
            i--;
        }
        this.children.insertElementAt(child, i);
    }

    // Announces the children loaded so far (event 301 for each, in depth order).
    public void initChildren() {
        // A copy, so that handlers of event 301 may add or remove children without upsetting this
        // loop.
        Sprite[] loaded = new Sprite[this.children.size()];
        this.children.copyInto(loaded);
        for (int i = 0; i < loaded.length; i++) {
            this.handleEvent(this, 301, loaded[i], 0);
        }
    }

    // The OK and Back labels become the soft-key labels RICApp draws over the screen.
    public void linkChildren() {
        this.leftChild = this.goalSprite;
        this.rightChild = this.spawnSprite;
    }

    // Puts the soft-key labels at the bottom corners of the canvas.
    public void layoutChildren() {
        RICApp app = RICApp.instance;
        int bottom = app.getUsableHeightFixed();
        if (this.leftChild != null) {
            this.leftChild.setPosition(0, bottom - this.leftChild.height, this.leftChild.depth);
        }
        if (this.rightChild != null) {
            this.rightChild.setPosition(app.getUsableWidthFixed() - this.rightChild.width, bottom - this.rightChild.height, this.rightChild.depth);
        }
    }

    public void recycleInactive() {
        // Walks backwards so that removing element i does not skip the one after it.
        for (int i = this.children.size(); --i >= 0; ) {
            Sprite child = (Sprite) this.children.elementAt(i);
            if ((child.flags & 1) != 0) {
                this.children.removeElementAt(i);
                // Cleared so that a later depth change of a pooled sprite no longer re-sorts it
                // into this screen.
                child.screen = null;
                this.pool.addElement(child);
                if ((this.flags & 0x2000) != 0) {
                    this.handleEvent(this, 302, child, 0);
                }
            }
        }
    }

    public void setBounds(int left, int top, int right, int bottom) {
        this.screenOrigin[0] = left;
        this.screenOrigin[1] = top;
        // The arguments are 20.12 fixed point like the other bounds; paint shifts them down by 12.
        this.screenWidth = right - left;
        this.screenHeight = bottom - top;
        this.updateBounds();
    }

    // The screen rectangle: what is drawn (viewBounds) and what a full redraw covers (fullBounds).
    public void updateBounds() {
        this.viewBounds[0] = this.screenOrigin[0];
        this.viewBounds[1] = this.screenOrigin[1];
        this.viewBounds[2] = this.screenOrigin[0] + this.screenWidth;
        this.viewBounds[3] = this.screenOrigin[1] + this.screenHeight;
    }

    // After the focus moved: RICApp redraws the whole stack.
    public void resetFocus() {
        RICApp.instance.topChanged = true;
    }

    public void update(int elapsed) {
        this.updatePosition(elapsed);
        for (int i = 0; i < this.children.size(); i++) {
            Sprite child = (Sprite) this.children.elementAt(i);
            if ((child.flags & 0x808) != 0) {
                child.update(elapsed);
            }
        }
        // Dead children are swept only after all have been updated, so none is removed in the
        // middle of the loop above.
        this.recycleInactive();
        this.updateBounds();
    }

    // The screen's background (unless it lets the screen below show, flag 0x4000), then its visible children.
    public void paint(Graphics g) {
        if ((this.flags & 0x4000) == 0) {
            int x = this.screenOrigin[0] >> 12;
            int y = this.screenOrigin[1] >> 12;
            g.setColor(this.backgroundColor);
            g.fillRect(x, y, this.screenWidth >> 12, this.screenHeight >> 12);
            if (this.outlineColor != 0) {
                g.setColor(this.outlineColor);
                // MIDP drawRect covers width + 1 pixels, hence the - 1 to stay on the filled area.
                g.drawRect(x, y, (this.screenWidth >> 12) - 1, (this.screenHeight >> 12) - 1);
            }
        }
        for (int i = 0; i < this.children.size(); i++) {
            Sprite child = (Sprite) this.children.elementAt(i);
            if ((child.flags & 2) != 0) {
                child.paint(g);
            }
        }
    }

    // Draws an image-less box child: its outline, in the screen's outline colour.
    public void paintHighlight(Graphics g, Sprite box) {
        if (this.outlineColor != 0) {
            g.setColor(this.outlineColor);
            // The addition binds before the shift, giving (box.left + posX) >> 12: the box moved
            // by the screen's position.
            g.drawRect(box.left + this.posX >> 12, box.top + this.posY >> 12, (box.width >> 12) - 1, (box.height >> 12) - 1);
        }
    }

    // Shown while the screen loads.
    public void drawProgressBar(Graphics g, int progress) {
        RICApp app = RICApp.instance;
        int width = app.canvasWidth >> 1;
        int x = width >> 1;
        int y = app.canvasHeight - 10;
        g.setColor(0xFFFFFF);
        // The frame surrounds the bar with a 1 px gap on every side. A 176 px canvas gives an 88
        // px bar at x 44, filled 44 px at progress 50.
        g.drawRect(x - 2, y - 2, width + 3, 7);
        g.fillRect(x, y, width * progress / 100, 4);
    }

    // Frees the children's images and shared data.
    public void dispose() {
        this.release(this.children);
        this.release(this.pool);
    }

    private void release(Vector list) {
        RICApp app = RICApp.instance;
        for (int i = list.size(); --i >= 0; ) {
            Sprite child = (Sprite) list.elementAt(i);
            app.unregisterSprite(child);
            if (child.image != null) {
                // The image is handed back to RICApp and the field nulled, so a later paint of
                // this sprite draws nothing.
                app.releaseImage(child.image);
                child.image = null;
            }
        }
        list.removeAllElements();
    }
}
