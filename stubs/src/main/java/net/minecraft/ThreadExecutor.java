package net.minecraft;

import net.minecraft.server.MinecraftServer;
import com.mojang.blaze3d.platform.GlStateManager;

public class ThreadExecutor {
	public boolean method_18854() { return false; } // isOnThread
}
