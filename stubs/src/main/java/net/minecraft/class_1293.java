// Stand-in for the host's StatusEffectInstance (Minecraft 1.20.1): a type with a duration that counts down.
package net.minecraft;

public class class_1293 {
	private final class_1291 type;
	private int duration;
	private final int amplifier;

	/**
	 * ambient, visible and showIcon are ignored here; the game stores them.
	 */
	public class_1293(class_1291 type, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
		this.type = type; this.duration = duration; this.amplifier = amplifier;
	}

	public int method_5578() { return amplifier; } // getAmplifier
	public class_1291 method_5579() { return type; } // getEffectType
	public int method_5584() { return duration; } // getDuration
	public boolean method_48559() { return duration == -1; } // isInfinite
	/** Counts one tick; false once the effect has run out. */
	boolean tickDown() { return method_48559() || --duration > 0; }
}
