// Stand-in for the host's PlayerMoveC2SPacket (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/**
 * Carries only a position; the host's packet also holds yaw, pitch and an on-ground flag.
 */
public record class_2828(double x, double y, double z) implements Packet {}
