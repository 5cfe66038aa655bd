// Stand-in for the host's GlStateManager (Minecraft 1.20.1). A renderer: it draws nothing.
package com.mojang.blaze3d.platform;

public class GlStateManager {
	public static void _glUseProgram(int program) {}

	public enum class_4534 { ONE }

	public enum class_4535 { SRC_ALPHA }
}
