/*
 * Base for moving on-screen characters: it advances position by velocity each update and either
 * bounces between the side margins or clamps to them. A direction value of 0 or 1 sets the sign of
 * the horizontal velocity. setDirection and setVelocity keep that velocity sign in step with the
 * direction. Per-instance frame tables and a shared static image array are filled by separate
 * calls, initFrameData and loadRoleImages, so each must run before its data is read.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public abstract class CharacterBase extends Actor {
    /**
     * This field and the next two stay null until initFrameData assigns them; each call builds new
     * arrays.
     */
    short[][][] sequences;
    short[][][] frameData;
    short[][][] frameRects;
    /**
     * Static and shared by every subclass instance; loadRoleImages replaces the whole array.
     */
    static Image[] roleImages;
    int step;

    public CharacterBase(GameCanvas gameCanvas) {
        super(gameCanvas);
        new PhysicsEngine(super.canvas);
    }

    /**
     * In moveMode 1 the character bounces: reaching x <= 20 turns it to direction 1 (positive
     * velX), and reaching x >= screenWidth - 20 turns it to direction 0. Otherwise x is clamped to
     * [20, screenWidth - 20]. Because of the else-if chain, y is capped at 290 only in frames
     * where x needed no clamping.
     */
    public final void update() {
        this.x += this.velX;
        this.y += this.velY;
        if (this.moveMode == 1) {
            if (this.x <= 20) {
                setDirection(1, true);
                return;
            } else {
                if (this.x >= GameCanvas.screenWidth - 20) {
                    setDirection(0, true);
                    return;
                }
                return;
            }
        }
        if (this.x <= 20) {
            this.x = 20;
        } else if (this.x >= GameCanvas.screenWidth - 20) {
            this.x = GameCanvas.screenWidth - 20;
        } else if (this.y >= 290) {
            this.y = 290;
        }
    }

    /**
     * Only the magnitude of speedX is used and its sign comes from direction, so speedX = 3 gives
     * velX = -3 for direction 0 and 3 for direction 1. For any other direction velX is left
     * unchanged, while velY is always replaced.
     */
    public final void setVelocity(int speedX, int speedY) {
        if (this.direction == 0) {
            this.velX = -Math.abs(speedX);
        } else if (this.direction == 1) {
            this.velX = Math.abs(speedX);
        }
        this.velY = speedY;
    }

    /**
     * This re-runs setVelocity with the current velocities, so only the sign of velX flips. For
     * example, velX = 3 followed by setDirection(0, ...) gives velX = -3.
     */
    public final void setDirection(int newDirection, boolean flag) {
        this.direction = newDirection;
        this.lastDirection = this.direction;
        setVelocity(this.velX, this.velY);
    }

    public final int getFrame() {
        return this.frame;
    }

    // The counter advances by the running total, not by one
    protected static int negatedSum(int amount, int limit) {
        int total = 0;
        for (int counter = 0; counter < limit; counter += total) {
            total += amount;
        }
        return -total;
    }

    /**
     * The result maps to the direction codes: a positive value gives 0, a negative value gives 1,
     * and zero gives -1.
     */
    public static int signOf(int i) {
        if (i > 0) {
            return 0;
        }
        if (i < 0) {
            return 1;
        }
        return -1;
    }

    /**
     * Reads and clears the flag in one step, so each setting of pendingFlag is reported to only
     * one caller.
     */
    public final boolean consumeFlag() {
        boolean flag = this.pendingFlag;
        this.pendingFlag = false;
        return flag;
    }

    public final void initFrameData() {
        this.sequences = new short[][][]{{{0}, {0, 1}, {4}, {2, 3, 4}, {5}, {5}, {6}}, {{0, 1, 2}, {3}}, {{0}, {1}}, {{0}, {1}, {2}}};
        this.frameData = new short[][][]{{{0, 17, -14, -38, 0, 5, -15, -53, 0, 34, 20, -45, 0, 13, 10, -34, 0, 37, 23, -30, 0, 30, -10, -27, 0, 12, 10, -45, 0, 41, 10, -2, 0, 6, 9, -21, 0, 23, 24, -12, 0, 28, -12, -18, 0, 32, -7, -19, 0, 14, -16, -11}, {0, 17, -14, -39, 0, 5, -15, -54, 0, 34, 20, -46, 0, 13, 10, -35, 0, 37, 23, -31, 0, 30, -10, -28, 0, 12, 10, -46, 0, 41, 10, -2, 0, 6, 9, -22, 0, 23, 24, -13, 0, 28, -12, -19, 0, 14, -16, -11, 0, 29, -11, -20}, {0, 31, -41, -53, 0, 25, -30, -50, 0, 24, -13, -38, 0, 11, -14, -48, 0, 25, -24, -47, 0, 19, 12, -40, 0, 34, 21, -40, 0, 13, 11, -29, 0, 37, 24, -25, 0, 20, -12, -29, 0, 26, -9, -19, 0, 15, -12, -11}, {0, 39, -30, -73, 0, 4, 3, -71, 0, 1, 23, -57, 0, 2, 26, -39, 0, 9, -14, -50, 0, -19, -23, -48, 0, -34, -31, -48, 0, -13, -26, -37, 0, -37, -37, -33, 0, 7, -14, -39, 0, 10, -15, -27, 0, 40, -16, -16, 0, 35, 7, -16, 0, 36, 21, -13, 0, 16, -19, -10}, {0, 5, -15, -57, 0, -13, -26, -44, 0, 8, -1, -44, 0, 21, -14, -44, 0, -19, -23, -55, 0, -34, -31, -55, 0, -37, -37, -40, 0, 22, -21, -34, 0, 33, -10, -17, 0, 27, -20, -24, 0, 3, -30, -24, 0, 38, -38, -13}, {2, 42, -25, -58}, {3, 43, -16, -51}}, {{1, 1, -16, -34}, {1, 2, -16, -34}, {1, 3, -16, -34}, {1, 4, -16, -34}}, {{3, 1, -19, -40}, {3, 2, -19, -40}}, {{4, 1, -20, -43}, {4, 2, -20, -43}, {4, 3, -20, -43}}};
        this.frameRects = new short[][][]{{{0, 0, 13, 18}, {13, 0, 13, 26}, {26, 0, 10, 16}, {36, 0, 23, 14}, {59, 0, 26, 15}, {85, 0, 15, 12}, {100, 0, 26, 12}, {85, 12, 12, 13}, {97, 12, 26, 13}, {36, 14, 23, 11}, {59, 15, 26, 10}, {26, 16, 10, 10}, {0, 18, 13, 9}, {50, 25, 26, 11}, {76, 25, 22, 11}, {98, 25, 22, 10}, {26, 26, 24, 11}, {0, 27, 26, 11}, {112, 35, 9, 10}, {56, 36, 23, 10}, {79, 36, 13, 10}, {92, 36, 20, 10}, {37, 37, 19, 10}, {0, 38, 25, 9}, {25, 38, 12, 9}, {72, 46, 18, 8}, {90, 46, 21, 7}, {111, 46, 7, 7}, {0, 47, 21, 9}, {21, 47, 19, 9}, {40, 47, 15, 8}, {55, 47, 17, 8}, {82, 54, 11, 6}, {42, 55, 8, 10}, {50, 55, 14, 6}, {64, 55, 18, 5}, {0, 56, 11, 14}, {11, 56, 8, 13}, {19, 56, 23, 5}, {19, 61, 23, 6}, {50, 61, 35, 2}, {0, 0, 51, 58}, {0, 0, 32, 51}}, {{0, 0, 33, 34}, {33, 0, 33, 34}, {66, 0, 33, 34}, {99, 0, 33, 34}}, {{0, 0, 38, 40}, {38, 0, 38, 40}}, {{0, 0, 40, 43}, {40, 0, 40, 43}, {80, 0, 40, 43}}};
    }

    /**
     * Loads four images from /role/A0.png through /role/A3.png into fixed slots, indexed by
     * position.
     */
    public static void loadRoleImages() {
        roleImages = new Image[4];
        for (int i = 0; i < roleImages.length; i++) {
            roleImages[i] = ImageLoader.load("/role/A" + i + ".png");
        }
    }
}
