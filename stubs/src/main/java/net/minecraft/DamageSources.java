// Stand-in for the host's DamageSources (Minecraft 1.20.1): sources made from the world's damage types.
package net.minecraft;

public class DamageSources {
	private final class_2378<class_8110> types;

	public DamageSources(DynamicRegistryManager registries) { types = registries.method_30530(class_7924.field_42534); }

	private class_1282 create(String type, class_1297 source, class_1297 attacker) {
		return new class_1282(types.method_40290(class_5321.method_29179(class_7924.field_42534, new class_2960("minecraft", type))), source, attacker);
	}
	public class_1282 method_48802(class_1657 attacker) { return create("player_attack", attacker, attacker); } // playerAttack
	public class_1282 method_48815(class_1297 source, class_1297 attacker) { return create("indirect_magic", source, attacker); } // indirectMagic
	/**
	 * A new source on each call; Minecraft returns one source made once.
	 */
	public class_1282 method_48829() { return create("out_of_world", null, null); } // outOfWorld
	public class_1282 method_48831() { return create("magic", null, null); } // magic
}
