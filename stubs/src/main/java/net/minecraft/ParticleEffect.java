// Stand-in for the host's ParticleEffect (Minecraft 1.20.1); particles are shown nowhere.
package net.minecraft;

public interface ParticleEffect {}
