// Stand-in for the host's PositionedSoundInstance (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** A sound played once with fixed settings. */
public class class_1109 extends AbstractSoundInstance {
	/** Played at (x, y, z), fading with distance, not repeating. */
	public class_1109(class_3414 sound, class_3419 category, float volume, float pitch, class_5819 random, double x, double y, double z) {
		this(sound.method_14833(), category, volume, pitch, random, false, 0, class_1113.class_1114.field_5476, x, y, z, false);
	}

	public class_1109(class_2960 id, class_3419 category, float volume, float pitch, class_5819 random, boolean repeat,
			int repeatDelay, class_1113.class_1114 attenuationType, double x, double y, double z, boolean relative) {
		super(id, category, random);
		field_5442 = volume;
		field_5441 = pitch;
		field_5446 = repeat;
		field_5451 = repeatDelay;
		field_5440 = attenuationType;
		field_5439 = x;
		field_5450 = y;
		field_5449 = z;
		field_18936 = relative;
	}
}
