// Stand-in for the host's TameableEntity (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

import java.util.UUID;

public class class_1321 extends class_1308 {
	private UUID owner;

	public class_1321(class_1299<? extends class_1321> type, class_1937 world) { super(type, world); }

	public UUID method_6139() { return owner; } // getOwnerUuid
	/**
	 * The game reads a separate tamed flag, not the owner.
	 */
	public boolean method_6181() { return owner != null; } // isTamed
}
