// Stand-in for the host's Chunk (Minecraft 1.20.1): a 16-wide column of its world, all of it loaded.
package net.minecraft;

public class class_2791 {
	private final class_1937 world;
	private final class_1923 pos;

	public class_2791(class_1937 world, class_1923 pos) { this.world = world; this.pos = pos; }

	public class_1923 getPos() { return pos; }
	public class_1937 getWorld() { return world; }
}
