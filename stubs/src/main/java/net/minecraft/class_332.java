// Stand-in for the host's DrawContext (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** Draws the GUI (rectangles, text) in GUI pixels. The stand-in renderer draws nothing. */
public class class_332 {
	private final class_310 client;
	private final class_4597.class_4598 vertexConsumers;

	/**
	 * No matrix stack is kept, while Minecraft's DrawContext makes one here.
	 */
	public class_332(class_310 client, class_4597.class_4598 vertexConsumers) {
		this.client = client;
		this.vertexConsumers = vertexConsumers;
	}

	public int method_51421() { return client.method_22683().method_4486(); } // getScaledWindowWidth
	public int method_51443() { return client.method_22683().method_4502(); } // getScaledWindowHeight
	public void method_25294(int x1, int y1, int x2, int y2, int color) {} // fill
	public void method_25296(int startX, int startY, int endX, int endY, int colorStart, int colorEnd) {} // fillGradient
	/** Returns the x just past the text. */
	public int method_25303(TextRenderer textRenderer, String text, int x, int y, int color) { return x + textRenderer.getWidth(text); } // drawTextWithShadow
	public void method_25300(TextRenderer textRenderer, String text, int centerX, int y, int color) { // drawCenteredTextWithShadow
		method_25303(textRenderer, text, centerX - textRenderer.getWidth(text) / 2, y, color);
	}
	public void method_27534(TextRenderer textRenderer, class_2561 text, int centerX, int y, int color) { // drawCenteredTextWithShadow
		method_25300(textRenderer, text.getString(), centerX, y, color);
	}
	/** Draws what was gathered so far. */
	public void method_51452() { vertexConsumers.method_22993(); } // draw
}
