package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A falling enemy. (x, y) is the middle of its bottom edge, as for the hero, and its box is width
 * wide and height tall above that point. Types 0 to 2 are drawn from role images 1 to 3, types 3
 * to 9 from a cell of sharedImage. Types 5 and up also move side to side.
 */
public final class Enemy extends CharacterBase {
    /** A strip of 43x34 cells, one for each of types 3 to 9. */
    static Image sharedImage;
    static int slicedCount;
    static int missedCount;

    public Enemy(GameCanvas canvas) {
        super(canvas);
    }

    static void loadImages() {
        sharedImage = ImageLoader.load("/game/enemy.png");
    }

    /** Frees every slot and puts the round's first enemy into slot 0, just above the view. */
    static void reset() {
        for (int i = 0; i < GameCanvas.enemies.length; i++) {
            GameCanvas.enemies[i].slotId = -1;
        }
        GameCanvas.enemies[0].spawn(0, 20 + 40 * ImageLoader.random(6), GameCanvas.cameraY - 34, 43, 34);
        GameCanvas.activeEnemyIndex = 0;
    }

    /** Takes this slot and starts falling at 3 to 5 px a frame. */
    public final void spawn(int type, int x, int y, int w, int h) {
        takeSlot(GameCanvas.enemies);
        this.type = type;
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        this.state = 0;
        this.frame = 0;
        if (this.sequences == null) {
            initFrameData();
        }
        this.velY = 3 + ImageLoader.random(3);
        if (type >= 5) {
            this.moveMode = 1;
            this.velX = 3;
            setDirection(ImageLoader.random(2), true);
        } else {
            this.moveMode = 0;
            this.velX = 0;
        }
    }

    /** An active enemy leaving the view unsliced counts as missed; a free slot is left alone. */
    public final void despawn() {
        if (isActive()) {
            missedCount++;
            this.slotId = -1;
        }
    }

    public final void draw(Graphics g) {
        int sx = this.x - GameCanvas.cameraX;
        int sy = this.y - GameCanvas.cameraY;
        if (this.type <= 2) {
            int role = this.type + 1;
            short[] seq = this.sequences[role][this.state];
            Hero.drawParts(g, CharacterBase.roleImages[role], this.frameData[role][seq[this.frame % seq.length]],
                    this.frameRects[role], sx, sy, false);
            this.frame++;
        } else {
            ImageLoader.drawRegion(g, (this.type - 3) * this.width, 0, this.width, this.height,
                    sx - this.width / 2, sy - this.height, 0, sharedImage);
        }
    }
}
