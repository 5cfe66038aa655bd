// Stand-in for the host's EnderDragonPart (Minecraft 1.20.1): a box that belongs to its dragon.
package net.minecraft;

public class class_1508 extends class_1297 {
	private final float width, height;

	public class_1508(class_1510 owner, float width, float height) {
		super(class_1299.ENDER_DRAGON, owner.method_37908());
		this.width = width; this.height = height;
	}

	@Override public float method_17681() { return width; } // getWidth
	@Override public float method_17682() { return height; } // getHeight
}
