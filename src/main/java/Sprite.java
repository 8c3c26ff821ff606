/*
 * Holds one on-screen object built from a shared sprite sheet: part rectangles, frames made of
 * parts, and run-length-expanded animations. applyConfig decodes a level entry's flag byte into
 * role booleans and reads the remaining bytes according to the role. draw checks visibility
 * against a 240 by 320 camera view, copies the current frame's two boxes into the frameBox fields
 * for the edge getters, draws each part, and then advances the animation. Hostile and collectible
 * sprites move back and forth with updateMovement, and hostile sprites can be sent back to their
 * start with tickTimer or moveTowardHome.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

   
    /**
     * Counts half-steps: draw uses frameIndex >> 1 as the animation position, so each frame is
     * shown for two draws.
     */
    public byte frameIndex = 0;
    public short posX = 0;
    public short posY = 0;
    public byte animId = 0;
    /**
     * Recomputed on every draw. isTimerDone reads the value from the last draw.
     */
    public boolean visible = false;        
    public boolean stopped = false;
    public boolean hidden = false;
    public boolean hostile = false;       
    public boolean fixed = false;      
    public boolean grounded = false;
    public boolean chest = false;
    public boolean zone = false;       
    public boolean collectible = false; 
    
    /**
     * A value of -127 is returned as "none" by getActorId and getFlagId when the matching flag is
     * unset.
     */
    private byte actorId = -127; 
    private byte flagId = -127; 
    /**
     * These stay at -100 and extraParam at -1 unless applyConfig reads them for a chest, zone or
     * collectible.
     */
    public byte paramA = -100;
    public byte paramB = -100;
    public byte paramC = -100;
    public byte paramD = -100;
    public byte paramE = -100;
    public byte extraParam = -1;
    /**
     * tickTimer resets the sprite after timer passes timerLimit << 4 ticks. applyConfig sets the
     * limit to 24 for hostile sprites, giving 384 ticks.
     */
    private int timerLimit;
    private int timer;
    public byte stepCounter = 0;
    /**
     * The position the sprite returns to in resetToHome. It is set from the level coordinates for
     * hostile sprites only.
     */
    private int homeX;
    private int homeY;
    public byte levelBase;
    /**
     * The current step per tick, whose sign flips at each end of the range. baseDelta keeps the
     * starting value so resetToHome can restore it.
     */
    private byte moveDeltaX;
    private byte moveDeltaY;
    private byte rangeX;
    private byte rangeY;
    private byte baseDeltaX;
    private byte baseDeltaY;
    private byte moveTimerX;
    private byte moveTimerY;
    public byte stateId = -1;
    private Image spriteImage;
    private byte[][] partData;
    private byte[][][] frameData;
    private byte[][] animFrames;
    /**
     * The view box offsets from posX and posY used by updateVisible: boxX2 is left, boxX3 right,
     * boxX4 top and boxX1 bottom. The defaults span -10 to 10 across and -30 to 0 down.
     */
    private short boxX1 = 0;
    private short boxX2 = -10;
    private short boxX3 = 10;
    private short boxX4 = -30;
    /**
     * Copy of frame record 0, in the order bottom, left, right, top. It is read by the getArea
     * getters.
     */
    private short frameBoxX1 = 0;
    private short frameBoxX2 = -6;
    private short frameBoxX3 = 6;
    private short frameBoxX4 = -6;
    /**
     * Copy of frame record 1, in the same order. It is read by getLeft, getTop, getRight and
     * getBottom.
     */
    private short frameBoxY1 = 2;
    private short frameBoxY2 = -7;
    private short frameBoxY3 = 7;
    private short frameBoxY4 = -7;
    private int animTicks;
    private int flipFlags = 0;

    public Sprite(Image spriteImage, byte[][] partData, byte[][][] frameData, byte[][] animFrames) {
        this.frameIndex = 0;
        this.posX = 0;
        this.posY = 0;
        this.animId = 0;
        this.spriteImage = spriteImage;
        this.partData = partData;
        this.frameData = frameData;
        this.animFrames = animFrames;
    }

    /**
     * ss holds x and y. bs[0] is the animation id and bs[1] a flag byte; the rest depends on the
     * flags. A zone takes precedence, followed by grounded or fixed, hostile, chest,
     * hidden, and collectible.
     */
    public final void applyConfig(short[] ss, byte[] bs) {
        this.posX = ss[0];
        this.posY = ss[1];
        animId = bs[0];
        // The flag byte is read unsigned so that 0x80 can be tested.
        short flags = Random.toUnsigned(bs[1]);

        this.stopped = (flags & 0x1) != 0; 
        this.hidden = (flags & 0x2) != 0;
        this.hostile = (flags & 0x4) != 0; 
        this.fixed = (flags & 0x8) != 0;
        this.grounded = (flags & 0x10) != 0;
        this.chest = (flags & 0x20) != 0;
        this.zone = (flags & 0x40) != 0;
        this.collectible = (flags & 0x80) != 0;
        

        // A zone reads bs[2..9] as four 16-bit hit-box values instead of the view box.
        if (!this.zone) {
            this.boxX1 = bs[2];
            this.boxX2 = bs[3];
            this.boxX3 = bs[4];
            this.boxX4 = bs[5];
        }


        if (this.zone) {
            this.boxX1 = this.boxX2 = this.boxX3 = this.boxX4 = 0;
            // A zone is always stopped, so draw never overwrites the area box loaded below while
            // it stays stopped.
            this.stopped = true;  
            frameBoxX1 = (short)Random.combineBytes(bs[2], bs[3]);
            frameBoxX2 = (short)Random.combineBytes(bs[4], bs[5]);
            frameBoxX3 = (short)Random.combineBytes(bs[6], bs[7]);
            frameBoxX4 = (short)Random.combineBytes(bs[8], bs[9]);
            this.paramD = bs[10]; 
            this.paramE = bs[11];  
            this.extraParam = bs[12];
            return;
        }

        if (this.grounded || this.fixed) {
            this.actorId = bs[6];
            return;
        } else if (this.hostile) {
            // The starting position becomes home for resetToHome and moveTowardHome.
            this.homeX = ss[0];
            this.homeY = ss[1];
            this.levelBase = bs[6];      
            this.baseDeltaX = this.moveDeltaX = bs[7];
            this.baseDeltaY = this.moveDeltaY = bs[8];
            this.rangeX = bs[9];
            this.rangeY = bs[10];
            this.timer = 0;
            this.timerLimit = 24;
            return;
        } else if (this.chest) {
            this.flagId = bs[6];
            this.paramA = bs[7];
            this.paramB = bs[8];
            this.paramC = bs[9];
            // A chest whose flag is already set starts stopped.
            if (GameState.isFlagSet(this.flagId)) { 
                this.stopped = true;
            }
            return;
        } else if (this.hidden) {
            return;
        } else if (this.collectible) {
            this.baseDeltaX = this.moveDeltaX = bs[6];
            this.baseDeltaY = this.moveDeltaY = bs[7];
            this.rangeX = bs[8];
            this.rangeY = bs[9];
            this.paramE = bs[10]; 
            this.extraParam = bs[11];
            return;
        }
    }

    public static Sprite copyOf(Sprite source) {
        // The copy shares the image and data arrays by reference, but its position, flags and
        // boxes start at the defaults until applyConfig runs.
        return new Sprite(source.spriteImage, source.partData, source.frameData, source.animFrames);
    }

    private boolean updateVisible() {
        // posX 100 with a camera at x 0 and the default box gives a span of 90 to 110, which
        // overlaps 0 to 240. A stopped sprite is never visible.
        this.visible = !this.stopped && 
                       this.boxX3 + this.posX >= Camera.getCameraX() && 
                       this.boxX2 + this.posX <= Camera.getCameraX() + 240 && 
                       this.boxX1 + this.posY >= Camera.getCameraY() && 
                       this.boxX4 + this.posY <= Camera.getCameraY() + 320;       
        return this.visible;
    }

    public final void place(int x, int y, byte animation) {
        this.posX = (short)x;
        this.posY = (short)y;
        resetAnim(animation);
    }

    public final int getLeft() {
        return this.posX + this.frameBoxY2;
    }

    public final int getTop() {
        return this.posY + this.frameBoxY4;
    }

    public final int getRight() {
        return this.posX + this.frameBoxY3;
    }

    public final int getBottom() {
        return this.posY + this.frameBoxY1;
    }

    public final int getAreaLeft() {
        return this.posX + this.frameBoxX2;
    }

    public final int getAreaTop() {
        return this.posY + this.frameBoxX4;
    }

    public final int getAreaRight() {
        return this.posX + this.frameBoxX3;
    }

    public final int getAreaBottom() {
        return this.posY + this.frameBoxX1;
    }

    public final boolean isState(byte state) {
        return this.stateId == state;
    }

    public final int getActorId() {
        // Returns -127 unless the sprite is grounded or fixed.
        return (this.grounded || this.fixed) ? this.actorId : -127;
    }

    public final byte getFlagId() {
        return this.chest ? this.flagId : -127;
    }

    public final void setX(int x) {
        this.posX = (short)x;
    }

    public final void setY(int y) {
        this.posY = (short)y;
    }

    public final void resetAnim(byte animation) {
        this.frameIndex = 0;
        this.animTicks = 0;
        this.animId = animation;
    }

    public final boolean hasAnimId(byte id) {
        return id == this.animId;
    }

    public final void moveX(int dx) {
        this.posX += dx;
    }

    public final void moveY(int dy) {
        this.posY += dy;
    }

    public final boolean isActive() {
        return !this.stopped;
    }

    public final void setStopped(boolean z) {
        // The stored value is the inverse of the argument, so setStopped(true) makes the sprite
        // active.
        this.stopped = !z;  
    }

    private void advanceFrame() {
        this.frameIndex++;
        // The limit is twice the animation length because of the half-step count. A 3-frame
        // animation runs frameIndex 0 to 5, showing frames 0, 0, 1, 1, 2, 2.
        if (this.frameIndex >= this.animFrames[this.animId].length << 1) {
            this.frameIndex = 0;
        }
    }

    public final boolean isTimerDone(int ticks) {
        // Ticks are counted only while the sprite is visible and at the start of its animation.
        // With ticks 3, the third qualifying call returns true and restarts the count.
        if (!this.visible || this.frameIndex != 0) {
            return false;
        }
        this.animTicks++;
        if (this.animTicks < ticks) {
            return false;
        }
        this.animTicks = 0;
        return true;
    }

    public final void draw(Graphics graphics) {
        if (!updateVisible()) {
            return;
        }
        // The frame number is read unsigned so that frame ids up to 255 work.
        short frame = Random.toUnsigned(this.animFrames[this.animId][this.frameIndex >> 1]);
        this.frameBoxX1 = (short)this.frameData[frame][0][0];
        this.frameBoxX2 = (short)this.frameData[frame][0][1];
        this.frameBoxX3 = (short)this.frameData[frame][0][2];
        this.frameBoxX4 = (short)this.frameData[frame][0][3];
        this.frameBoxY1 = (short)this.frameData[frame][1][0];
        this.frameBoxY2 = (short)this.frameData[frame][1][1];
        this.frameBoxY3 = (short)this.frameData[frame][1][2];
        this.frameBoxY4 = (short)this.frameData[frame][1][3];
        int length = this.frameData[frame].length;
        // Records from index 2 onward are parts: [0] is the part index, [1] the flip case, and [2]
        // and [3] the offsets from the sprite position.
        for (int partIndex = 2; partIndex < length; partIndex++) {
            int drawX = this.posX + this.frameData[frame][partIndex][2] - Camera.getCameraX();
            int drawY = this.posY + this.frameData[frame][partIndex][3] - Camera.getCameraY();

            switch (this.frameData[frame][partIndex][1]) {
                case 0:
                    this.flipFlags = 0;
                    break;
                case 1: 
                    this.flipFlags = 16384;
                    // When flipping, the draw point moves up by the part's byte [0], which keeps
                    // the flipped part in place.
                    drawY -= Random.toUnsigned(this.partData[this.frameData[frame][partIndex][0]][0]);
                    break;
                case 2: 
                    this.flipFlags = 8192;
                    drawX -= Random.toUnsigned(this.partData[this.frameData[frame][partIndex][0]][1]);
                    break;
                case 3: 
                    // Case 3 combines the values of cases 1 and 2 (16384 + 8192) and applies both
                    // shifts.
                    this.flipFlags = 24576;
                    drawX -= Random.toUnsigned(this.partData[this.frameData[frame][partIndex][0]][1]);
                    drawY -= Random.toUnsigned(this.partData[this.frameData[frame][partIndex][0]][0]);
                    break;
                default: 
                    break;
            }

            MessageBox.drawImageClippedAt(graphics, this.spriteImage,
                                           Random.toUnsigned(this.partData[this.frameData[frame][partIndex][0]][2]),
                                           Random.toUnsigned(this.partData[this.frameData[frame][partIndex][0]][3]),
                                           Random.toUnsigned(this.partData[this.frameData[frame][partIndex][0]][1]),
                                           Random.toUnsigned(this.partData[this.frameData[frame][partIndex][0]][0]),
                                           this.flipFlags, drawX, drawY);
        }
        // The animation advances only when the sprite was drawn, so frames do not advance
        // off-screen.
        advanceFrame();
    }

    public final void updateMovement() {
        if (this.moveDeltaX != 0) {
            this.moveTimerX++;
            moveX(this.moveDeltaX);

            // The reversal happens after rangeX + 1 moves. With a step of 2 and a range of 3, the
            // sprite moves 8 pixels and then turns back.
            if (this.moveTimerX > this.rangeX) {
                this.moveTimerX = 0;
                this.moveDeltaX = (byte)(-this.moveDeltaX);
            }
        }

        if (this.moveDeltaY != 0) {
            this.moveTimerY++;
            moveY(this.moveDeltaY);

            if (this.moveTimerY > this.rangeY) {
                this.moveTimerY = 0;
                this.moveDeltaY = (byte)(-this.moveDeltaY);
            }
        }
    }

    public final void tickTimer() {
        this.timer++;
        // The comparison is strictly greater, so with the default limit of 24 the reset happens on
        // the 385th call.
        if (this.timer > this.timerLimit << 4) {
            resetToHome();
        }
    }

    private void resetToHome() {
        this.timer = 0;
        // Sets stopped to false, so a sprite that was stopped becomes active again at home.
        this.stopped = false;
        this.stepCounter = 0;
        setX(this.homeX);
        setY(this.homeY);
        this.moveDeltaX = this.baseDeltaX;
        this.moveDeltaY = this.baseDeltaY;
        this.moveTimerX = 0;
        this.moveTimerY = 0;
    }

    public final void moveTowardHome() {
        // Each axis moves 2 pixels per call. From 105 toward 100 the x position goes 103, 101, 99.
        if (this.posX > this.homeX) {
            moveX(-2);
        } else if (this.posX < this.homeX) {
            moveX(2);
        }

        if (this.posY > this.homeY) {
            moveY(-2);
        } else if (this.posY < this.homeY) {
            moveY(2);
        }

        // The snap happens once both axes are within 2 pixels. It catches positions that would
        // otherwise keep stepping 2 pixels past home.
        if (Math.abs(this.posX - this.homeX) < 2 && Math.abs(this.posY - this.homeY) < 2) {
            resetToHome();
        }
    }
}
