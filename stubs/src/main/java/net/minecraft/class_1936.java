// Stand-in for the host's WorldAccess (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public interface class_1936 extends class_1922 {
	void method_8406(ParticleEffect effect, double x, double y, double z, double vx, double vy, double vz); // addParticle
	MinecraftServer method_8503(); // getServer
	void method_39281(class_2338 pos, Fluid fluid, int delay); // scheduleFluidTick
}
