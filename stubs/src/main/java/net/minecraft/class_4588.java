// Stand-in for the host's VertexConsumer (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** Takes a vertex one attribute at a time; next() closes the vertex. */
public interface class_4588 {
	class_4588 method_22912(double x, double y, double z); // vertex
	class_4588 method_1336(int red, int green, int blue, int alpha); // color
	class_4588 method_22913(float u, float v); // texture
	class_4588 method_22917(int u, int v); // overlay
	class_4588 method_22921(int u, int v); // light
	class_4588 method_22914(float x, float y, float z); // normal
	void method_1344(); // next
	void method_22901(int red, int green, int blue, int alpha); // fixedColor
	void method_35666(); // unfixColor

	default class_4588 method_22915(float red, float green, float blue, float alpha) { // color
		return method_1336((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
	}
	/** A packed light value: block light in the low 16 bits, sky light in the high 16 bits. */
	default class_4588 method_22916(int packedLight) { return method_22921(packedLight & 0xFFFF, packedLight >>> 16 & 0xFFFF); } // light
	/** The position transformed by the matrix. */
	default class_4588 method_22918(Matrix4f matrix, float x, float y, float z) { // vertex
		Vector4f p = matrix.transform(new Vector4f(x, y, z, 1.0F));
		return method_22912(p.x(), p.y(), p.z());
	}
}
