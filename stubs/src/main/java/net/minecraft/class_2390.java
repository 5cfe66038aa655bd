// Stand-in for the host's DustParticleEffect (Minecraft 1.20.1): a colour and a scale.
package net.minecraft;

import org.joml.Vector3f;

/**
 * Keeps any scale, while the host clamps it to 0.01 through 4.
 */
public record class_2390(Vector3f color, float scale) implements ParticleEffect {}
