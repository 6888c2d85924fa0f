/*
 * Text, fonts and the record store. The texts of language n are the lines "id text" of the
 * resource /lang<n>.txt; loadText points an SDKString at text id of the current language. Texts
 * are wrapped, measured and drawn with the current font on the graphics set each frame. /hdr holds
 * the number of languages, and the game's progress is kept in the record store "save".
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Font2 {
	public static MIDlet midlet;
	private static final String STORE_NAME = "save";
	private static Font font = Font.getDefaultFont();
	private static GraphicsWrapper graphics;
	private static int languageCount;
	private static byte language;
	private static SDKString[] texts;

	public static final void log(String message, int level) {
		System.out.println(message);
	}

	/**
	 * One-byte characters above 127 are Latin-1, so both mappings keep the code.
	 */
	public static final short decodeChar(short code) {
		return code;
	}

	public static final short encodeChar(short code) {
		return code;
	}

	public static final void setFont(Object newFont) {
		font = (Font) newFont;
	}

	public static final int getLineHeight() {
		return font.getHeight();
	}

	public static final int stringWidth(SDKString text) {
		return font.stringWidth(text.toString());
	}

	public static final void setGraphics(GraphicsWrapper g) {
		graphics = g;
	}

	/**
	 * Draws in the colour the graphics already has.
	 */
	public static final void drawString(SDKString text, int x, int y, int anchor) {
		graphics.graphics.setFont(font);
		graphics.graphics.drawString(text.toString(), x, y, anchor);
	}

	/**
	 * Points buf at text id of the current language and returns it; a null buf gets a new string.
	 */
	public static final SDKString loadText(int id, SDKString buf) {
		return pointAt(texts, id, buf);
	}

	public static final SDKString getLanguageName(int lang, int id, SDKString buf) {
		return pointAt(lang == language && texts != null ? texts : readTexts(lang), id, buf);
	}

	private static SDKString pointAt(SDKString[] table, int id, SDKString buf) {
		if (buf == null)
			buf = new SDKString();
		// Ids the table lacks give six spaces, since callers read the first six characters.
		SDKString text = id >= 0 && id < table.length && table[id] != null ? table[id] : new SDKString("      ");
		buf.data = text.data;
		buf.offset = text.offset;
		buf.length = text.length;
		buf.flags = text.flags;
		return buf;
	}

	private static SDKString[] readTexts(int lang) {
		String all;
		try {
			all = new String(ResourceLoader.loadResource("/lang" + lang + ".txt"), "UTF-8");
		} catch (Exception exception) {
			all = "";
		}
		SDKString[] table = new SDKString[0];
		int start = 0;
		while (start < all.length()) {
			int end = all.indexOf('\n', start);
			if (end < 0)
				end = all.length();
			String line = all.substring(start, end);
			start = end + 1;
			int space = line.indexOf(' ');
			if (space <= 0)
				continue;
			int id = Integer.parseInt(line.substring(0, space));
			if (id >= table.length) {
				SDKString[] grown = new SDKString[id + 1];
				System.arraycopy(table, 0, grown, 0, table.length);
				table = grown;
			}
			char[] chars = line.substring(space + 1).toCharArray();
			table[id] = new SDKString(chars, 0, chars.length);
		}
		return table;
	}

	/**
	 * Result: [0] the line count n, [1..n] the offset where each line starts, [n + 1] the end of the
	 * text. A line ends at breakChar or where it would grow wider than maxWidth, after its last
	 * space if it has one.
	 */
	public static final short[] wrapText(SDKString text, short[] reuse, int maxWidth, short breakChar) {
		short[] starts = new short[text.length + 1];
		int lines = 0;
		int lineStart = 0;
		int lastSpace = -1;
		int width = 0;
		for (int i = 0; i < text.length; i++) {
			char c = text.charAt(i);
			if (c == breakChar) {
				starts[lines++] = (short) lineStart;
				lineStart = i + 1;
				lastSpace = -1;
				width = 0;
				continue;
			}
			width += font.charWidth(c);
			if (width > maxWidth && i > lineStart) {
				starts[lines++] = (short) lineStart;
				lineStart = lastSpace > lineStart ? lastSpace + 1 : i;
				lastSpace = -1;
				width = 0;
				for (int j = lineStart; j <= i; j++)
					width += font.charWidth(text.charAt(j));
			}
			if (c == ' ')
				lastSpace = i;
		}
		starts[lines++] = (short) lineStart;
		short[] result = new short[lines + 3];
		result[0] = (short) lines;
		System.arraycopy(starts, 0, result, 1, lines);
		result[lines + 1] = text.length;
		return result;
	}

	/**
	 * Draws count lines of a wrapText result from line first (1-based), one line height apart,
	 * without the break characters and spaces that end them.
	 */
	public static final void drawWrapped(SDKString text, short[] lines, int first, int count, int x, int y, int anchor) {
		for (int i = 0; i < count && first + i <= lines[0]; i++) {
			int line = first + i;
			int end = lines[line + 1];
			while (end > lines[line] && (text.charAt(end - 1) == '|' || text.charAt(end - 1) == ' '))
				end--;
			drawString(text.substring(lines[line], end), x, y + i * getLineHeight(), anchor);
		}
	}

	public static final void setLanguage(byte lang) {
		language = lang;
		texts = readTexts(lang);
	}

	/**
	 * Returns the number of languages that /hdr names.
	 */
	public static final int parseHeader(byte[] header) {
		languageCount = Integer.parseInt(new String(header).trim());
		return languageCount;
	}

	/**
	 * A saved language is kept when the header has it; -1 asks for a choice.
	 */
	public static final int checkSave(int lang) {
		return lang >= 0 && lang < languageCount ? lang : -1;
	}

	/**
	 * Loads the texts of the current language, which is language 0 until one is chosen.
	 */
	public static final void initialize(int mode) {
		if (texts == null)
			setLanguage(language);
	}

	public static final GraphicsWrapper createGraphicsWrapper() {
		return new GraphicsWrapper();
	}

	public static final ImageWrapper createImage(int width, int height) {
		ImageWrapper image = new ImageWrapper();
		image.setImage(Image.createImage(width, height));
		return image;
	}

	public static final void saveRecord(int recordId, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			if (store.getNextRecordID() <= recordId)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(recordId, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception exception) {
			log("saveRecord: " + exception, 4);
		}
	}

	public static final boolean isRecordEmpty(int recordId) {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, false);
			int size = store.getRecordSize(recordId);
			store.closeRecordStore();
			return size == 0;
		} catch (Exception exception) {
			return true;
		}
	}

	public static final byte[] loadRecord(int recordId) {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, false);
			byte[] data = store.getRecord(recordId);
			store.closeRecordStore();
			return data;
		} catch (Exception exception) {
			log("loadRecord: " + exception, 4);
			return null;
		}
	}
}
