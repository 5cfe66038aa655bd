// Stand-in for the host's Framebuffer (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/**
 * A render target of a given size. The stand-in renderer allocates nothing on a GPU: the ids are
 * plain numbers handed out in order, and -1 once the target is deleted.
 */
public abstract class class_276 {
	private static int nextId = 1;

	private final boolean useDepthAttachment;
	public int field_1482; // textureWidth
	public int field_1481; // textureHeight
	public int field_1480; // viewportWidth
	public int field_1477; // viewportHeight
	public int field_1476 = -1; // fbo
	protected int colorAttachment = -1;
	protected int depthAttachment = -1;

	protected class_276(boolean useDepth) { this.useDepthAttachment = useDepth; }

	/** Gives the target a new size, with new ids. */
	public void resize(int width, int height, boolean getError) {
		method_1238();
		field_1480 = field_1482 = width;
		field_1477 = field_1481 = height;
		field_1476 = nextId++;
		colorAttachment = nextId++;
		if (useDepthAttachment) depthAttachment = nextId++;
	}

	/**
	 * Clear colour and clear do nothing here; the host fills the target with that colour on clear.
	 */
	public void method_1236(float r, float g, float b, float a) {} // setClearColor
	public void method_1230(boolean getError) {} // clear
	public void method_1235(boolean setViewport) {} // beginWrite
	public void method_1238() { field_1476 = colorAttachment = depthAttachment = -1; } // delete
	public int method_30277() { return colorAttachment; } // getColorAttachment
	public int method_30278() { return depthAttachment; } // getDepthAttachment
}
