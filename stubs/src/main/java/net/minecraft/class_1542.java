// Stand-in for the host's ItemEntity (Minecraft 1.20.1): a dropped stack, picked up by a player who touches it.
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

	/** After its pickup delay, a player who touches it (reach 1 block around him) takes the stack into his inventory. */
	@Override public void tick() {
		super.tick();
		if (pickupDelay > 0) { pickupDelay--; return; }
		if (method_31481() || stack.method_7960()) return;
		for (class_1657 player : method_37908().method_8390(class_1657.class, method_5829().method_1014(1.0), class_1297::method_5805)) {
			player.method_31548().insertStack(stack);
			// The entity is removed whether or not the inventory took the whole stack; in
			// Minecraft what did not fit stays on the ground.
			method_31472();
			return;
		}
	}
}
