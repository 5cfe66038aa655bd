// Stand-in for the host's GlUniform (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** One named input of a shader program. The stand-in renderer has no GPU to send values to. */
public class class_284 {
	private final String name;

	public class_284(String name) { this.name = name; }

	public void method_1251(float a) {} // set
	public void method_1255(float a, float b) {} // set
	public void method_1249(float a, float b, float c) {} // set
	public void method_35657(float a, float b, float c, float d) {} // set
	public void method_34413(Vector3f v) {} // set
	public void method_35649(int value) {} // set
	public void method_39978(Matrix3f m) {} // set
	public void method_1250(Matrix4f m) {} // set
	@Override public String toString() { return "Uniform[" + name + "]"; }
}
