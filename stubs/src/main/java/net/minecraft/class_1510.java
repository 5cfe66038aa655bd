// Stand-in for the host's EnderDragonEntity (Minecraft 1.20.1): a mob with body parts that follow it.
package net.minecraft;

public class class_1510 extends class_1308 {
	public float field_7019; // prevWingPosition
	public class_1511 field_7024; // connectedCrystal
	public float field_7030; // wingPosition
	private final class_1508[] parts;
	private class_2881 fight;

	public class_1510(class_1299<? extends class_1510> type, class_1937 world) {
		super(type, world);
		parts = new class_1508[] {new class_1508(this, 1, 1), new class_1508(this, 3, 3), new class_1508(this, 5, 3), new class_1508(this, 4, 2), new class_1508(this, 2, 2)};
	}

	public float getMaxHealth() { return 200.0F; }
	public class_1508[] method_5690() { return parts; } // getBodyParts
	public class_2881 method_6829() { return fight; } // getFight

	@Override public void tick() {
		tickMovement();
		super.tick();
	}

	/** The wings flap and the parts keep to the body. */
	public void tickMovement() {
		field_7019 = field_7030;
		// The wings advance a fixed 0.1 each tick and the parts sit at fixed offsets whatever the
		// heading, unlike Minecraft, where parts follow the dragon's turn.
		field_7030 += 0.1F;
		for (int i = 0; i < parts.length; i++) parts[i].method_30634(method_23317(), method_23318() + i * 0.5, method_23321() - i * 1.5);
	}
}
