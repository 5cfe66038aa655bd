// Stand-in for the host's GameRenderer (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** Holds the camera and the shader programs; the stand-in renderer draws no frames. */
public class class_757 {
	private static final class_5944 POSITION_COLOR = new class_5944("position_color", class_290.field_1576);
	private static final class_5944 POSITION_COLOR_TEX = new class_5944("position_color_tex", class_290.field_20887);
	private static final class_5944 POSITION_TEX = new class_5944("position_tex", class_290.field_1585);
	private static final class_5944 POSITION_TEX_COLOR = new class_5944("position_tex_color", class_290.field_1575);

	private final class_4184 camera = new class_4184();

	public class_4184 method_19418() { return camera; } // getCamera
	public static class_5944 method_34540() { return POSITION_COLOR; } // getPositionColorProgram
	public static class_5944 method_34541() { return POSITION_COLOR_TEX; } // getPositionColorTexProgram
	public static class_5944 method_34542() { return POSITION_TEX; } // getPositionTexProgram
	public static class_5944 method_34543() { return POSITION_TEX_COLOR; } // getPositionTexColorProgram
}
