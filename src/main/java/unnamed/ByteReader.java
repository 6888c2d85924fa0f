/*
 * A big-endian stream over numbered resource id, which is the classpath file /res/<id>; available
 * reaches 0 at the end of that resource. The static helpers read a resource whole, as bytes or as
 * an image. A palette resource is a list of colour pairs (from, to), 32-bit ARGB each, and recolours
 * an image pixel by pixel.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ByteReader extends DataInputStream {

	public ByteReader(int id) throws IOException {
		super(new ByteArrayInputStream(read(id)));
	}

	private static byte[] read(int id) throws IOException {
		byte[] data = loadBytes(id);
		if (data == null)
			throw new IOException("no resource " + id);
		return data;
	}

	public static final byte[] loadBytes(int id) {
		return ResourceLoader.loadResource("/res/" + id);
	}

	/**
	 * Returns null when the resource is missing or is no image.
	 */
	public static final ImageWrapper loadImage(int id) {
		try {
			byte[] data = loadBytes(id);
			ImageWrapper image = new ImageWrapper();
			image.setImage(Image.createImage(data, 0, data.length));
			return image;
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * One image per palette id: -1 gives the image as stored, any other id the image recoloured by
	 * that palette resource. Returns null when the image cannot be read.
	 */
	public static final ImageWrapper[] readImages(int id, int[] paletteIds) {
		ImageWrapper stored = loadImage(id);
		if (stored == null)
			return null;
		ImageWrapper[] images = new ImageWrapper[paletteIds.length];
		for (int i = 0; i < paletteIds.length; i++) {
			images[i] = stored;
			if (paletteIds[i] == -1)
				continue;
			try {
				Image image = stored.image;
				int[] pixels = new int[image.getWidth() * image.getHeight()];
				image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
				ByteReader palette = new ByteReader(paletteIds[i]);
				while (palette.available() > 0) {
					int from = palette.readInt();
					int to = palette.readInt();
					for (int p = 0; p < pixels.length; p++) {
						if (pixels[p] == from)
							pixels[p] = to;
					}
				}
				palette.close();
				images[i] = new ImageWrapper();
				images[i].setImage(Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true));
			} catch (IOException exception) {
			}
		}
		return images;
	}
}
