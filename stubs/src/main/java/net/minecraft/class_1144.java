// Stand-in for the host's SoundManager (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps which sounds are playing. Sounds play nowhere: a sound counts as playing from play until
 * it is stopped, or, for a moving sound, until it marks itself done.
 */
public class class_1144 {
	private final Set<class_1113> playing = new LinkedHashSet<>();

	public void method_4873(class_1113 sound) { // play
		if (sound instanceof class_1101 moving && moving.method_4793()) return;
		// Volume is not checked here; the game skips a sound whose volume is zero unless it should
		// always play.
		playing.add(sound);
	}
	public void method_4870(class_1113 sound) { playing.remove(sound); } // stop
	public boolean method_4877(class_1113 sound) { return playing.contains(sound); } // isPlaying

	/** One client tick: each playing moving sound updates itself; those that are done stop. */
	public void tick() {
		for (class_1113 sound : new ArrayList<>(playing)) {
			if (!(sound instanceof class_1101 moving)) continue;
			if (!moving.method_4793()) moving.method_16896();
			if (moving.method_4793()) playing.remove(sound);
		}
	}
}
