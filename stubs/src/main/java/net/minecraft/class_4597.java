// Stand-in for the host's VertexConsumerProvider (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** Hands out the vertex consumer that geometry of a given render layer goes to. */
@FunctionalInterface
public interface class_4597 {
	class_4588 getBuffer(class_1921 layer);

	static class_4597.class_4598 method_22991(class_287 buffer) { return new class_4598(buffer); } // immediate

	/**
	 * Gathers one layer at a time into its buffer; asking for another layer, or draw(), draws
	 * what was gathered (the stand-in renderer draws nothing, but runs the layer's state setup).
	 */
	class class_4598 implements class_4597 { // Immediate
		private final class_287 buffer;
		private class_1921 current;

		protected class_4598(class_287 buffer) { this.buffer = buffer; }

		@Override public class_4588 getBuffer(class_1921 layer) {
			if (current != layer) {
				method_22993();
				buffer.method_1328(layer.method_23033(), layer.method_23031());
				current = layer;
			}
			return buffer;
		}
		public void method_22993() { // draw
			if (current == null) return;
			class_1921 layer = current;
			current = null;
			class_287.class_7433 built = buffer.method_1326();
			if (built.vertexCount == 0) return;
			layer.startDrawing();
			class_286.method_43433(built);
			layer.endDrawing();
		}
	}
}
