/*
 * Wraps a MIDP Graphics context so drawing code can work through this class and ImageWrapper, with
 * each method forwarding directly to the wrapped context. setGraphics must supply the context
 * before any drawing call, since every other method dereferences the graphics field.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GraphicsWrapper
  {
    public Graphics graphics;
    
    /**
     * Throws ClassCastException for anything that is not a Graphics. Null is accepted here and
     * makes later calls throw NullPointerException.
     */
    public final void setGraphics(final Object o) {
        this.graphics = (Graphics)o;
    }
    
    public final void drawLine(final int x1, final int y1, final int x2, final int y2) {
        this.graphics.drawLine(x1, y1, x2, y2);
    }
    
    public final void drawRect(final int x, final int y, final int width, final int height) {
        this.graphics.drawRect(x, y, width, height);
    }
    
    public final void drawRegion(final ImageWrapper imageWrapper, final int srcX, final int srcY, final int width, final int height, final int transform, final int destX, final int destY, final int anchor) {
        // Draws the wrapped MIDP image; transform and anchor take the Sprite transform and
        // Graphics anchor constants that drawRegion expects.
        this.graphics.drawRegion(((ImageWrapper)imageWrapper).image, srcX, srcY, width, height, transform, destX, destY, anchor);
    }
    
    public final void fillRect(final int x, final int y, final int width, final int height) {
        this.graphics.fillRect(x, y, width, height);
    }
    
    public final int getClipHeight() {
        return this.graphics.getClipHeight();
    }
    
    public final int getClipWidth() {
        return this.graphics.getClipWidth();
    }
    
    public final int getClipX() {
        return this.graphics.getClipX();
    }
    
    public final int getClipY() {
        return this.graphics.getClipY();
    }
    
    public final int getColor() {
        return this.graphics.getColor();
    }
    
    public final void setClipRect(final int x, final int y, final int width, final int height) {
        // setClip replaces the clip with the rectangle, and clipRect then intersects it with the
        // same rectangle, so the clip ends as exactly that rectangle.
        this.graphics.setClip(x, y, width, height);
        this.graphics.clipRect(x, y, width, height);
    }
    
    public final void setColor(final int rgb) {
        this.graphics.setColor(rgb);
    }
    
    public final void translate(final int x, final int y) {
        this.graphics.translate(x, y);
    }
    
    public final void drawRGB(final Object rgbData, final int offset, final int scanLength, final int x, final int y, final int width, final int height, final boolean processAlpha) {
        // rgbData must be an int[] of ARGB pixels; anything else throws ClassCastException.
        this.graphics.drawRGB((int[])rgbData, offset, scanLength, x, y, width, height, processAlpha);
    }
    
    public final void drawImage(final ImageWrapper imageWrapper, final int x, final int y, final int anchor) {
        this.graphics.drawImage(((ImageWrapper)imageWrapper).image, x, y, anchor);
    }
}
