// Stand-in for the host's PlayerInventory (Minecraft 1.20.1): the player's stacks, hands and armour included.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class PlayerInventory {
	private final class_1657 player;
	/**
	 * Unbounded and unmerged: insertStack always appends, where Minecraft fills 36 slots, merging
	 * stacks.
	 */
	public final List<class_1799> main = new ArrayList<>();

	public PlayerInventory(class_1657 player) { this.player = player; }

	/** Adds a stack to the inventory. */
	public void insertStack(class_1799 stack) { main.add(stack); }

	public boolean method_7379(class_1799 stack) { // contains
		for (class_1799 s : main) if (!s.method_7960() && s.method_7909() == stack.method_7909()) return true;
		for (class_1304 slot : class_1304.values()) { class_1799 s = player.method_6118(slot); if (!s.method_7960() && s.method_7909() == stack.method_7909()) return true; }
		return false;
	}
}
