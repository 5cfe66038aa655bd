// Stand-in for the host's DamageType (Minecraft 1.20.1): its message id and exhaustion.
package net.minecraft;

public record class_8110(String msgId, float exhaustion) {}
