/**
 * Runs a countdown sprite that, once armed, triggers a spawn on its GameScreen when its delay
 * reaches zero. updateState picks a mode, score value and delay from typeId, and setDuration
 * prepares frame stepping for that delay. advance then counts the delay down on each call; at zero
 * it adds speed to the score and calls spawnFromSignal at a clamped position. updatePosition moves
 * the sprite, records the per-tick displacement and its scaled length in distance, and resets when
 * the sprite leaves the screen. collidesWith uses that distance to sweep the path between the
 * previous and current positions, and reset forces the spawn at once.
 */
public final class Walker extends Sprite {
    public int speed;
    private int remainingX;
    public int delay;
    private int stepSize;
    private int remainingY;
    private int remainingTime;
    private int distance;
    private int deltaX;
    private int deltaY;
    public int targetId;
    
    public Walker(int resourceId, int variant, int extra) {
        super(resourceId, variant);
        this.moveMode = 1;
    }
    
    @Override
    public final int updateState(int duration) {
        final int result;
        // Only when the base update returns 100 and category bit 0 is set does the walker arm: bit
        // 16 is set and delay starts at 5, which the typeId switch may then scale.
        if ((result = super.updateState(duration)) == 100 && (this.category & 1) != 0x0) {
            this.flags |= 1 << 16;
            this.delay = 5;
            switch (this.typeId) {
                case 876566: {
                    // This type clears bit 16 again and stretches the delay to 5 * 40 = 200.
                    this.flags &= ~(1 << 16);
                    this.mode = 5;
                    this.speed = 20;
                    this.delay *= 40;
                    break;
                }
                case 856090: {
                    this.speed = 5;
                    this.mode = 6;
                    break;
                }
                case 847893: {
                    this.speed = 1;
                    this.mode = 4;
                    break;
                }
                case 860180: {
                    this.speed = 1;
                    this.mode = 3;
                    break;
                }
                case 1331227: {
                    this.speed = 5;
                    this.mode = 2;
                    // Delay becomes 5 * 6 = 30.
                    this.delay *= 6;
                    break;
                }
                case 815123: {
                    this.speed = 5;
                    this.mode = 1;
                    break;
                }
                default: {
                    this.speed = 1;
                    this.mode = 0;
                    break;
                }
            }
            // setDuration has to run after the switch, since its frame step depends on the chosen
            // mode and the final delay.
            this.setDuration(this.delay);
        }
        return result;
    }
    
    private void setDuration(final int delay) {
        this.delay = delay;
        switch (this.mode) {
            case 2: {
                // stepSize is the ceiling of delay / frames: delay 30 over 4 frames gives 7
                // remainder 2, so 8, which keeps the frame index computed in advance within
                // 0..frames-1.
                this.stepSize = this.delay / this.frames;
                if (this.delay % this.frames != 0) {
                    ++this.stepSize;
                }
                this.setFrame(0);
                break;
            }
        }
        // Clears bit 15, which advance also clears when the countdown ends.
        this.flags &= ~32768;
    }
    
    public final void reset() {
        // Zeroing delay before advance(0) makes the zero-delay branch run immediately, so reset
        // triggers the spawn and the score gain rather than just stopping the timer.
        this.delay = 0;
        this.advance(0);
    }
    
    /**
     * Counts delay down by elapsed, never below zero; a negative elapsed ends the countdown
     * outright. It returns true whenever delay is zero after the update, and on each such call it
     * sets flag bit 0, sets the screen's bonusTimer to 250, adds speed to the score and calls
     * spawnFromSignal.
     */
    public final boolean advance(final int elapsed) {
        if (this.screen == null) {
            return false;
        }
        final GameScreen gameScreen = (GameScreen)this.screen;
        if (this.delay > 0) {
            if (elapsed < 0) {
                this.delay = 0;
            }
            else {
                this.delay -= elapsed;
                if (this.delay < 0) {
                    this.delay = 0;
                }
            }
        }
        if (this.delay == 0) {
            this.flags |= 0x1;
            this.flags &= -32769;
            gameScreen.bonusTimer = 250;
            gameScreen.score += this.speed;
            // The spawn point is clamped horizontally to viewLeft..viewRight but vertically only
            // against viewTop, so a walker below the view spawns at its own y.
            int clampedX = this.posX;
            int posY = this.posY;
            if (clampedX < gameScreen.viewLeft) {
                clampedX = gameScreen.viewLeft;
            }
            else if (clampedX >= gameScreen.viewRight) {
                clampedX = gameScreen.viewRight;
            }
            if (posY < gameScreen.viewTop) {
                posY = gameScreen.viewTop;
            }
            Object spawned = null;
            gameScreen.spawnFromSignal(this.mode, this.targetId, clampedX, posY);
            return true;
        }
        else {
            if (this.mode == 2) {
                // Mode 2 shows countdown progress: with delay 30, stepSize 8 and 4 frames, delay
                // 30 gives frame 3 - 29/8 = 0, delay 9 gives 2, and delay 8 or less gives the last
                // frame, 3.
                this.setFrame(this.frames - 1 - (this.delay - 1) / this.stepSize);
            }
            return false;
        }
    }
    
    @Override
    public final void updatePosition(final int elapsed) {
        int finished = 0;
        final GameScreen gameScreen = (GameScreen)this.screen;
        super.updatePosition(elapsed);
        // Offsets of every sprite chained through next are added, so the walker follows the
        // combined movement of its chain.
        Sprite next = this.next;
        while (next != null) {
            this.offsetX += next.offsetX;
            this.offsetY += next.offsetY;
            next = next.next;
        }
        if (this.remainingX != 0 || this.remainingY != 0 || this.remainingTime > 0) {
            this.flags &= ~16384;
            // Pending displacement is spread in proportion to the remaining time: remainingX 100
            // over 40 with elapsed 10 moves 25 and leaves 75 over 30. Once elapsed covers the
            // remaining time, the rest is applied and finished is set.
            if (this.remainingTime > elapsed) {
                final int stepX = this.remainingX * elapsed / this.remainingTime;
                final int stepY = this.remainingY * elapsed / this.remainingTime;
                this.offsetX += stepX;
                this.offsetY += stepY;
                this.remainingX -= stepX;
                this.remainingY -= stepY;
                this.remainingTime -= elapsed;
            }
            else {
                finished = 1;
                this.offsetX += this.remainingX;
                this.offsetY += this.remainingY;
                this.remainingX = 0;
                this.remainingY = 0;
                this.remainingTime = 0;
            }
        }
        this.setPosition(this.posX + this.offsetX, this.posY + this.offsetY, this.depth);
        // deltaX and deltaY hold this tick's displacement from prevX/prevY, and the squared
        // length, shifted down 12 bits, goes through RICApp.isqrt to give distance. collidesWith
        // uses distance both as a sample range and as a divisor, so a zero value skips isqrt and
        // disables the sweep.
        this.deltaX = this.posX - this.prevX;
        this.deltaY = this.posY - this.prevY;
        this.distance = (int)((long)this.deltaX * this.deltaX + (long)this.deltaY * this.deltaY >> 12);
        if (this.distance != 0) {
            this.distance = RICApp.isqrt(this.distance);
        }
        // With flag bit 3 set and a mode other than 1, leaving the bounds that inBounds checks
        // ends the countdown through reset. Otherwise updateQuake is called repeatedly while
        // bottom exceeds scrollOffset, until it returns false.
        if ((this.flags & 0x8) != 0x0 && this.mode != 1) {
            if (!gameScreen.inBounds(this.left, this.right, this.top, this.bottom)) {
                this.reset();
            }
            else {
                while (this.bottom > gameScreen.scrollOffset) {
                    if (!gameScreen.updateQuake()) {
                        break;
                    }
                }
            }
        }
        else if (finished != 0 && (this.bottom <= gameScreen.viewTop || this.right <= gameScreen.viewLeft || this.left >= gameScreen.viewRight || this.top >= gameScreen.viewBottom)) {
            // Without flag bit 3, reset happens only once interpolation has just finished and the
            // sprite lies wholly outside the view rectangle.
            this.reset();
        }
    }
    
    @Override
    public final boolean collidesWith(final Sprite sprite) {
        // Walkers without category bit 0 use the plain overlap test; with it, only sprites that
        // also have category bit 0 can be hit.
        if ((this.category & 0x1) == 0x0) {
            return super.collidesWith(sprite);
        }
        if ((sprite.category & 0x1) != 0x0) {
            boolean hit = false;
            if (this.distance > 0) {
                int minSide;
                if ((minSide = this.width) > this.height) {
                    minSide = this.height;
                }
                final int scaledSide;
                // Samples are spaced three quarters of the shorter side apart: width 40 and height
                // 20 give 20 * 3 >> 2 = 15, so with distance 50 the walker is tested at 0, 15, 30
                // and 45 fiftieths of its path. Its real position is restored afterwards.
                final int step = (scaledSide = minSide * 3) >> 2;
                final int savedX = this.posX;
                final int savedY = this.posY;
                // test intermediate positions between the previous and the current position
                int i = 0;
                while (i < this.distance) {
                    this.setPosition(this.prevX + (int)((long)this.deltaX * i / this.distance), this.prevY + (int)((long)this.deltaY * i / this.distance), this.depth);
                    if (super.collidesWith(sprite)) {
                        hit = true;
                        break;
                    }
                    i += step;
                }
                this.setPosition(savedX, savedY, this.depth);
            }
            if (!hit) {
                hit = super.collidesWith(sprite);
            }
            if (!hit) {
                return false;
            }
            // A hit always returns true; mode 1 walkers reset on any hit, others only when the
            // other sprite has flag bit 3.
            switch (this.mode) {
                case 1: {
                    this.reset();
                    break;
                }
                default: {
                    if ((sprite.flags & 0x8) != 0x0) {
                        this.reset();
                        break;
                    }
                    break;
                }
            }
            return true;
        }
        return false;
    }
}
