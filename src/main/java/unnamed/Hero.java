package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The player's character. (x, y) is the middle of its feet; y 290 is the ground line. States: 0
 * stand, 1 run, 2 in the air, 3 slash, 4 special, 6 knocked down.
 */
public final class Hero extends CharacterBase {
    int combo;
    int bestCombo;
    int comboWindow;
    int animMode;
    int jumpCount;
    int cooldown;

    public Hero(GameCanvas canvas) {
        super(canvas);
    }

    /** Round start: loads the frame tables and stands still, facing right. */
    public final void reset() {
        initFrameData();
        this.frame = 0;
        this.velX = 0;
        this.velY = 0;
        this.state = 0;
        this.direction = 1;
        this.lastDirection = 1;
        this.combo = 0;
        this.comboWindow = 0;
        this.cooldown = 0;
    }

    /**
     * Sets the state and its velocities. Action 2 jumps (velY -20) only from standing or running;
     * coming from the special or a knock down it is just the fall, keeping the motion.
     */
    public final void setAction(int action) {
        switch (action) {
        case 0:
            this.velX = 0;
            this.velY = 0;
            break;
        case 1:
            setVelocity(10, 0);
            break;
        case 2:
            if (this.state == 0 || this.state == 1) {
                this.velY = -20;
            }
            break;
        case 4:
            // The energy check is the caller's (GameCanvas.energy >= 10).
            this.velY = -30;
            break;
        case 6:
            this.cooldown = 10;
            this.velX = this.direction == 1 ? -4 : 4;
            this.velY = -6;
            break;
        default:
            // 3, the slash, keeps the current motion.
            break;
        }
        // Repeating the current action (running is set every frame) keeps its animation going.
        if (action != this.state) {
            this.frame = 0;
        }
        this.state = action;
    }

    public final boolean isOnGround() {
        return this.y >= 290;
    }

    /** Moves by the velocity and steps the animation of the current state. */
    public final void move() {
        update();
        this.frame = (this.frame + 1) % this.sequences[0][this.state].length;
    }

    /** Gravity while in the air (state 2). */
    public final int getBoost() {
        return this.state == 2 ? 2 : 0;
    }

    /**
     * Draws the parts of the current frame from roleImages[0]. Facing left (direction 0) mirrors
     * the whole figure around x.
     */
    public final void draw(Graphics g) {
        short[] seq = this.sequences[0][this.state];
        drawParts(g, CharacterBase.roleImages[0], this.frameData[0][seq[this.frame % seq.length]],
                this.frameRects[0], this.x - GameCanvas.cameraX, this.y - GameCanvas.cameraY,
                this.direction == 0);
    }

    /**
     * Each part is four shorts: unused, rect number from 1 (negative: that rect mirrored), dx, dy.
     * A rect is {srcX, srcY, w, h}. (x, y) is the screen position of the anchor.
     */
    static void drawParts(Graphics g, Image image, short[] parts,
            short[][] rects, int x, int y, boolean mirrored) {
        for (int i = 0; i + 3 < parts.length; i += 4) {
            int n = parts[i + 1];
            short[] rect = rects[Math.abs(n) - 1];
            int dx = parts[i + 2];
            boolean flip = (n < 0) != mirrored;
            int drawX = mirrored ? x - dx - rect[2] : x + dx;
            ImageLoader.drawRegion(g, rect[0], rect[1], rect[2], rect[3], drawX, y + parts[i + 3],
                    flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, image);
        }
    }
}
