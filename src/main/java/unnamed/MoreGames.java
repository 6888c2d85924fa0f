/*
 * The "more games" component. Its /moregames content decides whether the main menu offers more
 * games. The game draws the prompt and opens the link itself, so the component keeps no screen
 * size or fonts, draws nothing and takes no keys.
 */
package unnamed;

public final class MoreGames {
	private byte[] content;

	public MoreGames(int screenWidth, int screenHeight) {
	}

	public final void setContent(byte[] data) {
		content = data;
	}

	public final void setFonts(Object[] fonts) {
	}

	public final boolean isEmpty() {
		return content == null || content.length == 0;
	}

	public final void open(String entryPoint) {
	}

	public final void keyPressed(int key) {
	}
}
