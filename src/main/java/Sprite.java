import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Everything that is drawn: resource sprites (bricks, balls, the paddle, HUD digits), image-less
 * boxes and hot-spots. Positions and sizes are 20.12 fixed point (4096 = 1 px); posX/posY is the
 * hot spot, left/top/right/bottom the box in the coordinates of the containing screen.
 *
 * Sprite resource (RICApp.loadResource(typeId): a file /N or a block of the archive /7), big-endian:
 *   0       u8   F, number of frames
 *   1       u8   N, number of states (variants), at least 1
 *   2       u8   gridSize: the line height in pixels (the font /3), else 0
 *   3       u8   frame time in 10 ms units; 0 = the frames do not advance by themselves
 *   4-7     s32  flags the sprite gets from its data (0x400 = round brick)
 *   8-9     u16  collision categories the sprite tests, ORed into collisionMask
 *   10-11   u16  image number n: the frames are cut from "/n.png"; 0 = no image
 *   12      N x 2 bytes: u8 first frame of the state, u8 its number of frames
 *   12+2N   F x 6 bytes: u8 x, u8 y, u8 w, u8 h of the frame in the image,
 *                        u8 originX, u8 originY: the hot spot inside the frame
 * setState(s) shows the first frame of state s, setFrame(f) frame first(state)+f. With a frame time
 * the frames of the state loop; with flag 0x80 the sprite dies after its last frame.
 */
public class Sprite {
    public int typeId;
    public int subType;
    public int kind;
    public int mode;
    /**
     * 2 makes the sprite drawn by Composite.paint, and 0x20 lets its frames step.
     */
    public int flags = 0x22;
    public int category;
    public int collisionMask;
    public int moveMode;
    public int posX, posY, depth;
    public int prevX, prevY;
    public int left, top, right, bottom;
    public int width, height;
    public int originX, originY, originZ;
    public int gridSize;
    public int[] velocity = new int[2];
    public int speed;
    public int offsetX, offsetY;
    public int driftX, driftY;
    public Sprite next;
    public Sprite target;
    public Composite screen;
    public int state;
    public int index;
    public int frames;
    protected int direction = 1;
    protected Image image;
    private byte[] resource;
    private int frameTimer;

    // An image-less area (a layout hot-spot).
    public Sprite() {
        this.typeId = -1;
    }

    // An image-less box, drawn by its screen's paintHighlight.
    public Sprite(int x, int y, int w, int h) {
        this.setSize(w << 12, h << 12, 0);
        this.setPosition(x << 12, y << 12, 0);
    }

    // A sprite of the resource resId; data already loaded for an equal sprite is shared.
    public Sprite(int resId, int variant) {
        RICApp app = RICApp.instance;
        this.typeId = resId;
        this.subType = variant;
        if (!app.findMatchingSprite(this)) {
            byte[] data = RICApp.loadResource(resId);
            if (data != null) {
                this.linkTo(data);
                app.registerSprite(this);
            }
        }
    }

    public final void linkTo(Sprite src) {
        if (src.resource != null) {
            this.linkTo(src.resource);
        }
    }

    private void linkTo(byte[] data) {
        this.resource = data;
        // data[4] needs no mask: its sign-extended bits are shifted out past bit 31. The bits are
        // ORed in, so flags set earlier stay.
        this.flags |= data[4] << 24 | (data[5] & 0xff) << 16 | (data[6] & 0xff) << 8 | (data[7] & 0xff);
        this.collisionMask |= (data[8] & 0xff) << 8 | (data[9] & 0xff);
        this.gridSize = data[2] & 0xff;
        int number = (data[10] & 0xff) << 8 | (data[11] & 0xff);
        if (number != 0) {
            this.image = RICApp.instance.loadImage(number);
        }
        // Takes the size and hot spot of state 0's first frame.
        this.setState(0);
    }

    // 100 once the resource is loaded, -1 if it could not be.
    public int updateState(int progress) {
        return this.resource != null ? 100 : -1;
    }

    public void setState(int state) {
        this.state = state;
        this.frames = 0;
        if (this.resource != null) {
            // Byte 13 + 2s is the state's frame count.
            this.frames = this.resource[13 + 2 * this.stateRow()] & 0xff;
        }
        this.setFrame(0);
    }

    public void setFrame(int frame) {
        this.index = frame;
        this.frameTimer = 0;
        int p = this.framePos();
        if (p >= 0) {
            this.width = (this.resource[p + 2] & 0xff) << 12;
            this.height = (this.resource[p + 3] & 0xff) << 12;
            this.originX = (this.resource[p + 4] & 0xff) << 12;
            this.originY = (this.resource[p + 5] & 0xff) << 12;
            // Recomputes the box around the unchanged hot spot for the new frame size and origin.
            this.setPosition(this.posX, this.posY, this.depth);
        }
    }

    private int stateRow() {
        // A state outside 0..N-1 reads as state 0.
        return this.state >= 0 && this.state < (this.resource[1] & 0xff) ? this.state : 0;
    }

    // Offset of the current frame's record, -1 when there is none.
    private int framePos() {
        if (this.resource == null || this.resource[0] == 0) {
            return -1;
        }
        int count = this.resource[0] & 0xff;
        int frame = (this.resource[12 + 2 * this.stateRow()] & 0xff) + this.index;
        // The frame is clamped to the last one, and below to 0. With N = 2, frame 3's record lies
        // at 12 + 4 + 18 = 34.
        if (frame >= count) {
            frame = count - 1;
        }
        return 12 + 2 * (this.resource[1] & 0xff) + 6 * (frame < 0 ? 0 : frame);
    }

    public final int getFrameCount() {
        return this.frames;
    }

    public final int getTypeId() {
        return this.typeId;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void setPosition(int x, int y, int z) {
        this.posX = x;
        this.posY = y;
        this.left = x - this.originX;
        this.top = y - this.originY;
        this.right = this.left + this.width;
        this.bottom = this.top + this.height;
        // The screen re-sorts the sprite only when its depth changes; a plain move keeps its
        // place.
        if (z != this.depth) {
            this.depth = z;
            if (this.screen != null) {
                this.screen.place(this);
            }
        }
    }

    // Sets the size; d, the depth extent, has no use in 2D.
    public final void setSize(int w, int h, int d) {
        this.width = w;
        this.height = h;
        this.setPosition(this.posX, this.posY, this.depth);
    }

    public final void show(int mask) {
        this.flags |= mask;
    }

    public final void hide(int mask) {
        this.flags &= ~mask;
    }

    public final boolean hasFlag(int mask) {
        return (this.flags & mask) != 0;
    }

    // Horizontal alignment of a label: 0 left, 2 right, else centred.
    public final void setDirection(int direction) {
        this.direction = direction;
    }

    public final int getDirection() {
        return this.direction;
    }

    // Velocity towards the angle a (a full turn is 25736); RICApp's fixedSin measures the cosine.
    public final void setAngle(int a) {
        this.velocity[0] = RICApp.fixedSin(a);
        this.velocity[1] = RICApp.fixedCos(a);
    }

    public final void turn(int a) {
        RICApp.rotateVector(this.velocity, a);
    }

    // The angle of the vector (x, y), from -12868 to 12868.
    public static int angleOf(int x, int y) {
        // A vector straight along y is a quarter turn (6434) either way; the zero vector gives 0.
        if (x == 0) {
            return y > 0 ? 6434 : y < 0 ? -6434 : 0;
        }
        // y/x in 20.12, clamped to ±2^30 so the int cast cannot wrap for near-vertical vectors: x
        // = 1, y = 2^20 would give 2^32.
        long ratio = ((long) y << 12) / x;
        int angle = RICApp.fixedAtan((int) Math.max(-(1L << 30), Math.min(1L << 30, ratio)));
        if (x < 0) {
            // For the left half-plane, half a turn (12868) is added or taken away, keeping the
            // result within ±12868.
            angle += y < 0 ? -12868 : 12868;
        }
        return angle;
    }

    // Steps the frames of the current state, then moves.
    public void update(int elapsed) {
        int frameTime;
        // The frame time is byte 3 × 10 ms. Frames step only with flag 0x20 and a non-zero frame
        // time.
        if (this.resource != null && (this.flags & 0x20) != 0 && (frameTime = (this.resource[3] & 0xff) * 10) > 0) {
            int frame = this.index;
            this.frameTimer += elapsed;
            // A long tick catches up several frames: with a 50 ms frame time, 120 ms elapsed
            // advance 2 frames and keep 20 ms.
            while (this.frameTimer >= frameTime) {
                this.frameTimer -= frameTime;
                if (++frame >= this.frames) {
                    // With flag 0x80 the sprite stays on its last frame and sets flag 1, so its
                    // screen pools it.
                    if ((this.flags & 0x80) != 0) {
                        frame = this.frames - 1;
                        this.flags |= 1;
                    } else {
                        frame = 0;
                    }
                }
            }
            if (frame != this.index) {
                // setFrame clears the timer; the leftover time is put back so the rhythm does not
                // drift.
                int timer = this.frameTimer;
                this.setFrame(frame);
                this.frameTimer = timer;
            }
        }
        this.updatePosition(elapsed);
    }

    // This tick's displacement from velocity and speed (fixed px per second); moveMode 1 leaves it to the subclass.
    public void updatePosition(int elapsed) {
        this.prevX = this.posX;
        this.prevY = this.posY;
        // Speed is scaled by the velocity (4096 = 1), then by elapsed ms / 1024. Velocity 4096,
        // speed 40960 (10 px/s) and 100 ms give 4000, just under 1 px.
        this.offsetX = (int) ((long) this.velocity[0] * this.speed >> 12) * elapsed >> 10;
        this.offsetY = (int) ((long) this.velocity[1] * this.speed >> 12) * elapsed >> 10;
        if (this.moveMode == 0 && (this.offsetX != 0 || this.offsetY != 0)) {
            this.setPosition(this.posX + this.offsetX, this.posY + this.offsetY, this.depth);
        }
        int[] view;
        // With flag 0x100 the sprite dies once its box lies wholly outside the screen's view. A
        // box that only touches an edge from outside already counts as outside.
        if ((this.flags & 0x100) != 0 && this.screen != null && ((view = this.screen.viewBounds)[3] <= this.top
                || this.bottom <= view[1] || view[2] <= this.left || this.right <= view[0])) {
            this.flags |= 1;
        }
    }

    public boolean collidesWith(Sprite other) {
        // The comparisons are strict, so boxes that only share an edge do not collide.
        return this.right > other.left && other.right > this.left && this.bottom > other.top && other.bottom > this.top;
    }

    public boolean handleEvent(Sprite source, int event, Object payload, int arg) {
        return false;
    }

    // The box's top-left corner on the canvas, in pixels: the screen's position is added to the sprite's.
    final int canvasX() {
        // Computes (screen.posX + left) >> 12, the addition binding first.
        return (this.screen != null ? this.screen.posX : 0) + this.left >> 12;
    }

    final int canvasY() {
        return (this.screen != null ? this.screen.posY : 0) + this.top >> 12;
    }

    public void paint(Graphics g) {
        int p = this.framePos();
        if (this.image != null && p >= 0) {
            g.drawRegion(this.image, this.resource[p] & 0xff, this.resource[p + 1] & 0xff, this.resource[p + 2] & 0xff,
                    this.resource[p + 3] & 0xff, 0, this.canvasX(), this.canvasY(), Graphics.TOP | Graphics.LEFT);
        } else if (this.typeId == 0 && this.screen != null) {
            this.screen.paintHighlight(g, this);
        }
    }
}
