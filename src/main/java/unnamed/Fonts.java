/*
 * Two small proportional fonts shared by the screens: base is the plain default an item falls back
 * to when its font is null.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class Fonts {

	public static Font base = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static Font label = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
}
