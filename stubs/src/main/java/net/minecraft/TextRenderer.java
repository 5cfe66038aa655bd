// Stand-in for the host's TextRenderer (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** Measures and draws text. The stand-in font is monospaced and draws nothing. */
public class TextRenderer {
	/** Width of one character, in GUI pixels. */
	private static final int CHAR_WIDTH = 6;

	/**
	 * Every character counts as 6 here; the game measures each glyph's own width.
	 */
	public int getWidth(String text) { return text.length() * CHAR_WIDTH; }
}
