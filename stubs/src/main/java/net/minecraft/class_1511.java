// Stand-in for the host's EndCrystalEntity (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public class class_1511 extends class_1297 {
	public class_1511(class_1299<? extends class_1511> type, class_1937 world) { super(type, world); }
}
