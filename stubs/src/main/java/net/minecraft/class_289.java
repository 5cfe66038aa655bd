// Stand-in for the host's Tessellator (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** The one shared buffer builder for immediate drawing. */
public class class_289 {
	private static final class_289 INSTANCE = new class_289(0x200000);
	private final class_287 buffer;

	public class_289(int bufferCapacity) { buffer = new class_287(bufferCapacity); }

	public static class_289 method_1348() { return INSTANCE; } // getInstance
	public class_287 method_1349() { return buffer; } // getBuffer
}
