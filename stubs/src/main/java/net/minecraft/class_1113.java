// Stand-in for the host's SoundInstance (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** One sound being played: which sound, how loud. */
public interface class_1113 {
	class_2960 method_4775(); // getId
	float method_4781(); // getVolume
	/** True for sounds that play even when their volume setting is off. */
	default boolean method_4785() { return false; } // shouldAlwaysPlay

	/** How the sound fades with distance from the listener. */
	enum class_1114 { // AttenuationType
		field_5478, // NONE
		field_5476; // LINEAR
	}
}
