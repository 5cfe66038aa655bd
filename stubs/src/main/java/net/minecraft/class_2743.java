// Stand-in for the host's EntityVelocityUpdateS2CPacket (Minecraft 1.20.1): an entity's id and velocity.
package net.minecraft;

/**
 * Keeps the velocity exact; the host clamps each axis to ±3.9 and sends it in 1/8000 steps.
 */
public record class_2743(int id, class_243 velocity) implements Packet {
	public class_2743(class_1297 entity) { this(entity.method_5628(), entity.method_18798()); }
}
