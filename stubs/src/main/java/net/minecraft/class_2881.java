// Stand-in for the host's EnderDragonFight (Minecraft 1.20.1): which dragon, and whether it was killed.
package net.minecraft;

import java.util.UUID;

public class class_2881 {
	private UUID dragon;
	private boolean killed;

	public class_2881(UUID dragon) { this.dragon = dragon; }

	/**
	 * Only the flag is set here; Minecraft's dragonKilled also spawns a new end gateway and the
	 * exit portal.
	 */
	public void method_12528(class_1510 dragon) { if (dragon.method_5667().equals(this.dragon)) killed = true; } // dragonKilled
	public Data method_12530() { return new Data(killed); } // toData
	public void method_12532(class_1510 dragon) { this.dragon = dragon.method_5667(); } // updateFight
	public UUID method_52179() { return dragon; } // getDragonUuid

	public record Data(boolean comp_1541) {} // dragonKilled
}
