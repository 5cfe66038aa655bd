// Stand-in for the host's Window (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** The game window's size: no real window is opened, so it has no GLFW handle (0). */
public class Window {
	private final int framebufferWidth;
	private final int framebufferHeight;
	private final int scaleFactor;

	/**
	 * Fixed size and scale here; the game takes them from the real window and its GUI-scale
	 * option.
	 */
	public Window() { this(854, 480, 2); }
	public Window(int framebufferWidth, int framebufferHeight, int scaleFactor) {
		this.framebufferWidth = framebufferWidth;
		this.framebufferHeight = framebufferHeight;
		this.scaleFactor = scaleFactor;
	}

	public int method_4489() { return framebufferWidth; } // getFramebufferWidth
	public int method_4506() { return framebufferHeight; } // getFramebufferHeight
	/** The GUI's size: the framebuffer divided by the GUI scale, rounded up. */
	public int method_4486() { return (framebufferWidth + scaleFactor - 1) / scaleFactor; } // getScaledWidth
	public int method_4502() { return (framebufferHeight + scaleFactor - 1) / scaleFactor; } // getScaledHeight
	public long method_4490() { return 0L; } // getHandle
}
