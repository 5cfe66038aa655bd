// Stand-in for the host's GameRenderer (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;
import org.joml.Matrix4f;

/** Renders a frame: places the camera and sets the projection. The stand-in renderer draws nothing. */
public class class_757 {
	/** The field of view, in degrees, when nothing changes it. */
	private static final double DEFAULT_FOV = 70.0;
	private static final class_5944 POSITION_COLOR = new class_5944("position_color", class_290.field_1576);
	private static final class_5944 POSITION_COLOR_TEX = new class_5944("position_color_tex", class_290.field_20887);
	private static final class_5944 POSITION_TEX = new class_5944("position_tex", class_290.field_1585);
	private static final class_5944 POSITION_TEX_COLOR = new class_5944("position_tex_color", class_290.field_1575);

	private final class_310 client;
	private final class_4184 camera = new class_4184();

	public class_757(class_310 client) { this.client = client; }

	public class_4184 method_19418() { return camera; } // getCamera
	public static class_5944 method_34540() { return POSITION_COLOR; } // getPositionColorProgram
	public static class_5944 method_34541() { return POSITION_COLOR_TEX; } // getPositionColorTexProgram
	public static class_5944 method_34542() { return POSITION_TEX; } // getPositionTexProgram
	public static class_5944 method_34543() { return POSITION_TEX_COLOR; } // getPositionTexColorProgram

	/** One frame: the camera follows the player, the projection is set from the field of view, the hand is drawn. */
	public void render(float tickDelta, long startTime, boolean tick) {
		if (client.field_1687 == null || client.field_1724 == null) return;
		boolean thirdPerson = client.field_1690 != null && !client.field_1690.method_31044().method_31034();
		camera.update(client.field_1687, client.field_1724, thirdPerson, false, tickDelta);
		Window window = client.method_22683();
		float aspect = window == null || window.method_4506() == 0 ? 1.0F : (float) window.method_4489() / window.method_4506();
		double fov = getFov(camera, tickDelta, true);
		RenderSystem.setProjectionMatrix(new Matrix4f().setPerspective((float) Math.toRadians(fov), aspect, 0.05F, 1024.0F), class_8251.field_43361);
		renderHand(new class_4587(), camera, tickDelta);
	}

	private void renderHand(class_4587 matrices, class_4184 camera, float tickDelta) {}

	private double getFov(class_4184 camera, float tickDelta, boolean changingFov) { return DEFAULT_FOV; }
}
