// Stand-in for the host's Block (Minecraft 1.20.1): one default state per block.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2248 extends class_4970 {
	/** Every block state by raw id: the host's STATE_IDS. */
	public static final class_2378<class_2680> field_10651 = new SimpleRegistry<>(class_5321.ofRegistry(new class_2960("minecraft", "block_state"))); // STATE_IDS
	private static final Map<class_6862<class_2248>, java.util.Set<class_2960>> TAGS = new HashMap<>();
	/**
	 * One state per block, so blocks with properties lack their other states here, unlike
	 * Minecraft, which makes a state for every combination.
	 */
	private final class_2680 defaultState = new class_2680(this);

	public class_2248(float hardness, boolean air, boolean solid, boolean randomTicks, boolean blockEntity, int mapColor, class_3609 fluid) {
		super(hardness, air, solid, randomTicks, blockEntity, mapColor, fluid);
	}

	/** Registers a block and its state under a name in the minecraft namespace. */
	static class_2248 register(String name, class_2248 block) {
		class_7923.BLOCK.add(new class_2960("minecraft", name), block);
		field_10651.add(new class_2960("minecraft", name), block.defaultState);
		return block;
	}

	/** The host's side: a block tag is read from the data files the first time it is asked for. */
	static boolean isIn(class_2248 block, class_6862<class_2248> tag) {
		return TAGS.computeIfAbsent(tag, class_6862::values).contains(class_7923.BLOCK.method_10221(block));
	}

	public static int method_9507(class_2680 state) { return state == null ? 0 : Math.max(0, field_10651.method_10206(state)); } // getRawIdFromState
	public static class_2680 method_9531(int rawId) { class_2680 state = field_10651.method_10200(rawId); return state == null ? class_2246.field_10124.method_9564() : state; } // getStateFromRawId
	public class_2680 method_9564() { return defaultState; } // getDefaultState

	@Override public String toString() { return "Block{" + class_7923.BLOCK.method_10221(this) + "}"; }
}
