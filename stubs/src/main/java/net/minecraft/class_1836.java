// Stand-in for the host's TooltipContext (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public interface class_1836 {
	class_1836 BASIC = new class_1836() {};
}
