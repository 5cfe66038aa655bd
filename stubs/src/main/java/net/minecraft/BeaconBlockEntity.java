package net.minecraft;

import net.minecraft.server.MinecraftServer;
import com.mojang.blaze3d.platform.GlStateManager;

public class BeaconBlockEntity {
	public void method_16896(class_1937 a0, class_2338 a1, class_2680 a2, BeaconBlockEntity a3) {  } // tick
}
