// Stand-in for the host's AbstractSoundInstance (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** A sound instance that keeps its settings in fields, set by the code that made it. */
public abstract class AbstractSoundInstance implements class_1113 {
	protected final class_2960 id;
	protected float field_5442 = 1.0F; // volume
	protected float field_5441 = 1.0F; // pitch
	protected double field_5439; // x
	protected double field_5450; // y
	protected double field_5449; // z
	protected boolean field_5446; // repeat
	protected int field_5451; // repeatDelay
	protected class_1113.class_1114 field_5440 = class_1113.class_1114.field_5476; // attenuationType
	protected boolean field_18936; // relative

	protected AbstractSoundInstance(class_3414 sound, class_3419 category, class_5819 random) { this(sound.method_14833(), category, random); }
	/**
	 * Category and random are ignored here; Minecraft keeps both on the instance.
	 */
	protected AbstractSoundInstance(class_2960 id, class_3419 category, class_5819 random) {
		this.id = id;
	}

	@Override public class_2960 method_4775() { return id; } // getId
	@Override public float method_4781() { return field_5442; } // getVolume
}
