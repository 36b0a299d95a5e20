package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A short flash drawn from /game/effect.png. Type 1 is the credits opener: it plays at a screen
 * position and carries GameCanvas.creditsStage from 0 up to 5, where the credits' slide-ins take
 * over. Other types mark a slice at a world position.
 */
public final class Effect extends Actor {
    private static Image image;

    public Effect(GameCanvas canvas) {
        super(canvas);
    }

    static void load() {
        if (image == null) {
            image = ImageLoader.load("/game/effect.png");
        }
    }

    /** Before the credits rebuild the effect slots. */
    static void reset() {
        load();
    }

    /** Takes this slot and starts the animation at (x, y). */
    public final void play(int type, int x, int y) {
        takeSlot(GameCanvas.effects);
        this.type = type;
        this.x = x;
        this.y = y;
        this.frame = 0;
    }

    /**
     * Advances one frame per paint and frees the slot when done: after 6 frames, or for type 1 once
     * creditsStage is 5 (one stage every 2 frames; a stage already past 5 is left as it is).
     */
    public final void draw(Graphics g) {
        this.frame++;
        boolean done;
        if (this.type == 1) {
            if (GameCanvas.creditsStage < 5) {
                GameCanvas.creditsStage = Math.max(GameCanvas.creditsStage, Math.min(5, this.frame / 2));
            }
            done = GameCanvas.creditsStage >= 5;
            g.drawImage(image, this.x, this.y, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            done = this.frame >= 6;
            g.drawImage(image, this.x - GameCanvas.cameraX, this.y - GameCanvas.cameraY,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        if (done) {
            this.slotId = -1;
        }
    }
}
