// Stand-in for the host's ItemCooldownManager (Minecraft 1.20.1): cooldowns count down each tick.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldownManager {
	private final Map<class_1792, Integer> remaining = new HashMap<>();

	public boolean method_7904(class_1792 item) { return remaining.getOrDefault(item, 0) > 0; } // isCoolingDown
	public void method_7906(class_1792 item, int ticks) { if (ticks > 0) remaining.put(item, ticks); else remaining.remove(item); } // set
	void tick() { remaining.replaceAll((item, left) -> left - 1); remaining.values().removeIf(left -> left <= 0); }
}
