package unnamed;

/**
 * The play rules run once a frame after the hero has moved: gravity for the special and the knock
 * down, hits between the hero and the enemies, the view shake and the end of the round.
 */
public final class PhysicsEngine {
    /** 1 on a frame with a slice; GameCanvas adds it to the combo on the next frame. */
    static int comboStep;
    /** The hero has fallen more than a screen below the highest point of the round. */
    static boolean levelEnded;
    static boolean counting;
    static boolean shaking;
    /** Frames since the shake started, counted by GameCanvas while counting. */
    static int elapsed;
    /** The highest (smallest) hero y of the round; LoaderThread resets it to the ground, 290. */
    static int top = 290;
    private GameCanvas canvas;

    public PhysicsEngine(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * The hero's box is two thirds of its width, centred on x, and its full height above its feet;
     * an enemy's is its width centred on x and its height above y. A slash or special (states 3
     * and 4) slices what it touches and bounces the hero up by at least 18 px a frame; any other
     * touch knocks the hero down (state 6) and shakes the view.
     */
    public final void update(Hero hero) {
        comboStep = 0;
        if (hero.state == 4 || hero.state == 6) {
            hero.velY += 2;
            if (hero.y >= 290 && hero.velY > 0) {
                hero.y = 290;
                hero.velY = 0;
            }
        }
        // GameCanvas drains the special's energy each frame; the gauge stops at 0.
        if (GameCanvas.energy < 0) {
            GameCanvas.energy = 0;
        }
        int heroHalf = hero.width / 3;
        for (int i = 0; i < GameCanvas.enemies.length; i++) {
            Enemy enemy = GameCanvas.enemies[i];
            if (!enemy.isActive()
                    || enemy.x + enemy.width / 2 < hero.x - heroHalf
                    || enemy.x - enemy.width / 2 > hero.x + heroHalf
                    || enemy.y < hero.y - hero.height
                    || enemy.y - enemy.height > hero.y) {
                continue;
            }
            if (hero.state == 3 || hero.state == 4) {
                enemy.slotId = -1;
                Enemy.slicedCount++;
                int points = 300 + 100 * hero.combo;
                GameCanvas.score += points;
                GameCanvas.levelTimer += points;
                GameCanvas.totalScore = points;
                GameCanvas.comboTimer = 15;
                comboStep = 1;
                GameCanvas.energy += 5;
                if (GameCanvas.energy > 50) {
                    GameCanvas.energy = 50;
                }
                int slot = GameCanvas.findFreeSlot(GameCanvas.effects);
                if (slot != -1) {
                    GameCanvas.effects[slot].play(0, enemy.x, enemy.y - enemy.height / 2);
                }
                this.canvas.playOnce(0, 0);
                hero.velY = Math.min(hero.velY, -18);
            } else if (hero.state != 6) {
                hero.setAction(6);
                shaking = true;
                counting = true;
                this.canvas.playOnce(1, 0);
            }
        }
        if (counting && elapsed > 8) {
            shaking = false;
            counting = false;
            elapsed = 0;
        }
        if (hero.y < top) {
            top = hero.y;
        }
        if (hero.y - top > GameCanvas.screenHeight) {
            levelEnded = true;
        }
    }
}
