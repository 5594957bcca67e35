/**
 * Plays a frame resource or, when typeId is negative, grows about its centre from zero to a target
 * size over 650 time units, then sets bit 0 of flags. setTarget resets the growth counter and
 * stores the target size that updatePosition and collidesWith both read. collidesWith checks
 * sprites whose category has bit 0 set and calls reset on each one it overlaps, so those sprites
 * must be Walker instances.
 */
public final class Carrier extends Sprite {
    private int targetWidth;
    private int targetHeight;
    
    public Carrier(final int resourceId) {
        super(resourceId, -1);
        this.flags |= 128;
        this.moveMode = 1;
    }
    
    public final void setTarget(final int x, final int y, final int z, final int targetWidth, final int targetHeight) {
        // A resource-backed carrier restarts its animation. Otherwise mode serves as the growth
        // time counter and is zeroed along with size and origin, so growth starts from nothing.
        if (this.typeId >= 0) {
            this.setFrame(0);
        }
        else {
            this.mode = 0;
            this.width = 0;
            this.height = 0;
            this.depth = 0;
            this.originX = 0;
            this.originY = 0;
            this.originZ = 0;
        }
        this.setPosition(x, y, z);
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
    }
    
    @Override
    public final void updatePosition(final int elapsed) {
        if (this.typeId >= 0) {
            super.updatePosition(elapsed);
            return;
        }
        // Strictly greater than 650: the call that reaches exactly 650 still writes the full
        // target size, and only a later call sets bit 0.
        if (this.mode > 650) {
            this.flags |= 1;
            return;
        }
        this.mode += elapsed;
        this.width = this.targetWidth;
        this.height = this.targetHeight;
        // Linear growth that multiplies before dividing: a target width of 40960 at mode 325 gives
        // 40960 * 325 / 650 = 20480.
        if (this.mode < 650) {
            this.width *= this.mode;
            this.width /= 650;
            this.height *= this.mode;
            this.height /= 650;
        }
        this.originX = this.width >> 1;
        this.originY = this.height >> 1;
        this.setPosition(this.posX, this.posY, this.depth);
    }
    
    @Override
    public final boolean collidesWith(final Sprite sprite) {
        boolean hit = false;
        if ((sprite.category & 0x1) != 0x0) {
            int overlap = 0;
            int boundLeft = this.left;
            int boundRight = this.right;
            int boundTop = this.top;
            int boundBottom = this.bottom;
            if (this.typeId >= 0) {
                // Half the gap between current and target size is trimmed from each side; width
                // 12288 against target 8192 trims 2048 from left and right.
                final int width = this.width - this.targetWidth;
                final int height = this.height - this.targetHeight;
                // On the last frame any difference counts, so a carrier smaller than its target
                // gets a wider box; earlier frames only shrink it.
                if (this.index == this.getFrameCount() - 1) {
                    if (width != 0 || height != 0) {
                        if (width != 0) {
                            final int halfWidth = width >> 1;
                            boundLeft += halfWidth;
                            boundRight -= halfWidth;
                        }
                        if (height != 0) {
                            final int halfHeight = height >> 1;
                            boundTop += halfHeight;
                            boundBottom -= halfHeight;
                        }
                    }
                }
                else {
                    if (width > 0) {
                        final int halfWidth = width >> 1;
                        boundLeft += halfWidth;
                        boundRight -= halfWidth;
                    }
                    if (height > 0) {
                        final int halfHeight = height >> 1;
                        boundTop += halfHeight;
                        boundBottom -= halfHeight;
                    }
                }
            }
            final int otherLeft = sprite.left;
            final int otherRight = sprite.right;
            final int otherTop = sprite.top;
            final int otherBottom = sprite.bottom;
            // Strict comparisons, so boxes that only touch at an edge are no hit.
            if (boundRight > otherLeft && otherRight > boundLeft && boundBottom > otherTop && otherBottom > boundTop) {
                overlap = 1;
            }
            if (overlap != 0) {
                hit = true;
                ((Walker)sprite).reset();
            }
        }
        return hit;
    }
}
