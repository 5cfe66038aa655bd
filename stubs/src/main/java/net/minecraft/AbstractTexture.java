// Stand-in for the host's AbstractTexture (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** A texture; its GL id is a plain number handed out in order when first asked for. */
public class AbstractTexture {
	private static int nextGlId = 1;
	private int glId = -1;

	public int method_4624() { // getGlId
		if (glId == -1) glId = nextGlId++;
		return glId;
	}
}
