// Stand-in for the host's WorldSavePath (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public class class_5218 {
	public static final class_5218 field_24182 = new class_5218("playerdata"); // PLAYERDATA
	public static final class_5218 field_24188 = new class_5218("."); // ROOT

	private final String relativePath;

	private class_5218(String relativePath) { this.relativePath = relativePath; }

	/** The folder's path inside the world's save folder. */
	public String getRelativePath() { return relativePath; }

	@Override public String toString() { return "/" + relativePath; }
}
