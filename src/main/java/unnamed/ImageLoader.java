package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image loading and drawing helpers, the shared random source and the texts of the help and about
 * pages.
 */
public final class ImageLoader {
    private static final Random random = new Random();

    /** Help page text. The keys are the ones GameCanvas.mapKeyCode and updateInput read. */
    static String helpText = "Цель: разрезайте падающих врагов и поднимайтесь всё выше.\n"
            + "2 или вверх - прыжок.\n"
            + "4 и 6 или влево и вправо - бег, в прыжке - шаг в сторону.\n"
            + "5 или огонь - удар мечом.\n"
            + "Удачный удар подбрасывает героя вверх.\n"
            + "2 в прыжке - суперприём, если энергии не меньше 10.\n"
            + "Энергия растёт с каждым разрезанным врагом.\n"
            + "Касание врага без удара сбивает героя.\n"
            + "Упадёте слишком низко - уровень проигран.\n"
            + "Левая софт-клавиша - меню паузы.\n"
            + "Правая софт-клавиша - назад.";

    /** About page text. */
    static String aboutText = "Об игре\n"
            + "Версия 1.0\n"
            + "Платформа: MIDP 2.0\n"
            + "Экшен с подъёмом вверх.\n"
            + "Режьте врагов, набирайте комбо и открывайте новые уровни.\n"
            + "Всего уровней: 6.\n"
            + "Больше игр на\n"
            + "forum.games.example\n"
            + "Спасибо за игру!";

    /** Returns the image, or null when it cannot be loaded; the path is printed then. */
    public static Image load(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            System.out.println("image not loaded: " + path);
            return null;
        }
    }

    /** A number in [0, n). */
    public static int random(int n) {
        return random.nextInt(n);
    }

    public static void drawRegion(Graphics g, int srcX, int srcY, int w, int h, int destX, int destY,
            int transform, Image image) {
        g.drawRegion(image, srcX, srcY, w, h, transform, destX, destY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws each digit from a strip of ten cells, cell d at x d * cellW. With centred true the
     * number is centred on x, otherwise it starts there. Each cell sets its own clip, so the clip
     * left afterwards is the last cell's.
     */
    public static void drawDigits(Graphics g, String digits, int cellW, int cellH, int x, int y,
            Image strip, boolean centred) {
        int left = centred ? x - digits.length() * cellW / 2 : x;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(i) - '0';
            int cellX = left + i * cellW;
            g.setClip(cellX, y, cellW, cellH);
            g.drawImage(strip, cellX - d * cellW, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
