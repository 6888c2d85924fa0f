/*
 * Static helpers that fill arrays from a ByteReader, allocating them when null, and that load a
 * whole classpath resource into bytes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceLoader implements LayoutConstants {
	// the offset argument is not used when reading bytes
	public static final byte[] readBytes(ByteReader reader, int count, byte[] buffer, int offset)
			throws IOException {

		if (count > 0) {
			if (buffer == null)
				buffer = new byte[count];
			for (int index = 0; index < count; index++)
				buffer[index] = (byte) reader.read();

			return buffer;
		}
		return buffer;
	}

	public static final short[] readShorts(ByteReader reader, int count, short[] buffer, int offset)
			throws IOException {

		if (count > 0) {
			if (buffer == null)
				buffer = new short[count];
			// Indices offset to count-1 are filled, so count is an end index: offset 2 with count
			// 5 reads three shorts into buffer[2..4].
			for (int index = offset; index < count; index++)
				buffer[index] = reader.readShort();

			return buffer;
		}
		return buffer;
	}

	public static final byte[] loadResource(String filename) {
		byte[] data = null;
		InputStream stream = null;
		try {
			// A missing resource leaves stream null; the resulting exception is printed and null
			// is returned.
			stream = "".getClass().getResourceAsStream(filename);
			int length = stream.available();
			data = new byte[length];
			new DataInputStream(stream).readFully(data);
		} catch (Exception exception) {
			System.out.println("loadAsByteArray():" + exception);
		} finally {
			try {
				if (stream != null)
					stream.close();
			} catch (IOException exception) {
			}
		}
		return data;
	}

}
