package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints the play field behind the actors: the level background, tiled vertically at half the
 * camera speed, and the ground band from world y 290 down.
 */
public final class WorldRenderer {
    /** Horizontal offset of the background; initState(4) sets -500 and each paint eases it to 0. */
    static int scrollOffset;
    static Image background;
    private static int shakePhase;
    public WorldRenderer(GameCanvas canvas) {}

    /** Round start. */
    static void init() {
        shakePhase = 0;
    }

    /**
     * While PhysicsEngine.shaking the background and ground move 3 px left and right on
     * alternate frames.
     */
    public final void paint(Graphics g) {
        int w = GameCanvas.screenWidth;
        int h = GameCanvas.screenHeight;
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        if (scrollOffset < 0) {
            scrollOffset += 50;
            if (scrollOffset > 0) {
                scrollOffset = 0;
            }
        }
        int shake = 0;
        if (PhysicsEngine.shaking) {
            shakePhase ^= 1;
            shake = shakePhase == 0 ? -3 : 3;
        }
        int imageHeight = background.getHeight();
        // Half of the camera's climb, wrapped into one image height.
        int shift = (-GameCanvas.cameraY >> 1) % imageHeight;
        for (int y = shift - imageHeight; y < h; y += imageHeight) {
            g.drawImage(background, scrollOffset + shake, y, Graphics.TOP | Graphics.LEFT);
        }
        int groundY = 290 - GameCanvas.cameraY;
        if (groundY < h) {
            g.setColor(0x5a3a1a);
            g.fillRect(shake, groundY, w, h - groundY);
            g.setColor(0x2f6b1f);
            g.fillRect(shake, groundY, w, 4);
        }
    }
}
