// Stand-in for the host's ItemEntity (Minecraft 1.20.1): a dropped stack.
package net.minecraft;

public class class_1542 extends class_1297 {
	private final class_1799 stack;
	private int pickupDelay;

	public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
		super(class_1299.ITEM, world);
		this.stack = stack;
		method_23327(x, y, z);
	}

	public class_1799 getStack() { return stack; }
	public void method_6982(int ticks) { pickupDelay = ticks; } // setPickupDelay
	public int pickupDelay() { return pickupDelay; }
}
