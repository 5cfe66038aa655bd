// Stand-in for the host's DamageTracker (Minecraft 1.20.1): the damage that an entity took.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class DamageTracker {
	public final List<Float> amounts = new ArrayList<>();

	/**
	 * The source is dropped; Minecraft records it too.
	 */
	public void method_5547(class_1282 source, float amount) { amounts.add(amount); } // onDamage
}
