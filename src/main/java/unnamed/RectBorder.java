package unnamed;

import javax.microedition.lcdui.Graphics;

final class RectBorder extends Item {
    public final void drawBorder(Graphics graphics, int color) {
        graphics.setColor(color);
        // drawRect covers width+1 by height+1 pixels, so height - 1 keeps the outline inside.
        graphics.drawRect(this.x, this.y, this.width - 6, this.height - 1);
    }
}
