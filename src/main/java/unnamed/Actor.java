package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Something placed in the game world: the hero, an enemy or an effect. Arrays of actors are slots,
 * and slotId -1 marks a free one.
 */
public abstract class Actor {
    GameCanvas canvas;
    int slotId = -1;
    int type;
    int x;
    int y;
    int width;
    int height;
    int velX;
    int velY;
    int dirX;
    int dirY;
    int direction;
    int lastDirection;
    int moveMode;
    int frame;
    int state;
    boolean pendingFlag;

    public Actor(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final boolean isActive() {
        return this.slotId != -1;
    }

    /** Marks this actor's own slot in slots as taken. */
    final void takeSlot(Actor[] slots) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == this) {
                this.slotId = i;
            }
        }
    }

    public abstract void draw(Graphics g);
}
