// Stand-in for the host's MobEntity (Minecraft 1.20.1): a living entity whose AI is a plain tick that does nothing of its own.
package net.minecraft;

public class class_1308 extends class_1309 {
	public class_1308(class_1299<? extends class_1308> type, class_1937 world) { super(type, world); }

	@Override public void method_6015(class_1309 attacker) { super.method_6015(attacker); } // setAttacker

	@Override public void tick() {
		tickNewAi();
		super.tick();
	}

	/** The host runs the mob's goals here; the stand-in mob has none. */
	protected void tickNewAi() {}
}
