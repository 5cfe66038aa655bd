// Stand-in for the host's DamageSource (Minecraft 1.20.1): a damage type, the direct source and the attacker.
package net.minecraft;

public class class_1282 {
	private final RegistryEntry<class_8110> type;
	private final class_1297 source, attacker;

	public class_1282(RegistryEntry<class_8110> type, class_1297 source, class_1297 attacker) { this.type = type; this.source = source; this.attacker = attacker; }

	public String getName() { return type.value().msgId(); }
	public class_1297 method_5526() { return source; } // getSource
	public class_1297 method_5529() { return attacker; } // getAttacker

	@Override public String toString() { return "DamageSource (" + getName() + ")"; }
}
