package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The opening logo (state 0): a black screen with the logo in the middle for about two seconds,
 * then the sound question (state 1).
 */
public final class LogoScreen {
    /** The closing logo, /logo/last.png, cached here by GameCanvas. */
    Image image;
    private static Image logoImage;
    private static int ticks;

    /** Counts frames; the 25th (80 ms each, 2 s) moves the canvas to state 1, once. */
    public static void tick() {
        if (ticks < 25 && ++ticks == 25) {
            MyMIDlet.midlet.canvas.changeState(1);
        }
    }

    /** Loads the logo the first time it is needed. */
    public static void update() {
        if (logoImage == null) {
            logoImage = ImageLoader.load("/logo/logo.png");
        }
    }

    /** The platform may paint before the first update, so the logo may not be loaded yet. */
    public static void paint(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (logoImage != null) {
            g.drawImage(logoImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
