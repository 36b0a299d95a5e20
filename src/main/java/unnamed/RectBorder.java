package unnamed;

import javax.microedition.lcdui.Graphics;

final class RectBorder extends Item {
    public final void drawBorder(Graphics graphics, int color) {
        graphics.setColor(color);
        // drawRect covers width+1 by height+1 pixels, so width - 1 and height - 1 keep the outline
        // inside.
        graphics.drawRect(this.x, this.y, this.width - 1, this.height - 1);
    }
}
