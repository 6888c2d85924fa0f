/*
 * Holds a MIDP Image set through setImage and reports its size.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageWrapper {

    public Image image;

    public final void setImage(Object img) {
        // Throws ClassCastException if the object is not an Image.
        image = (Image) img;
    }

    public final int getWidth() {
        return image.getWidth();
    }

    public final int getHeight() {
        return image.getHeight();
    }
}
