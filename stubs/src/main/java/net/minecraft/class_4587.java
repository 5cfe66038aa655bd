// Stand-in for the host's MatrixStack (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class class_4587 {
	private final Deque<Entry> stack = new ArrayDeque<>();

	public class_4587() { stack.push(new Entry(new Matrix4f(), new Matrix3f())); }

	public void method_22903() { Entry top = stack.peek(); stack.push(new Entry(new Matrix4f(top.position), new Matrix3f(top.normal))); } // push
	public void method_22904(double x, double y, double z) { method_46416((float) x, (float) y, (float) z); } // translate
	/**
	 * Unlike the host's stack, the normal matrix takes the bare reciprocals without rescaling
	 * them, a uniform scale still changes it, and a zero factor leaves it unchanged.
	 */
	public void method_22905(float x, float y, float z) { // scale
		Entry top = stack.peek();
		top.position.scale(x, y, z);
		// normals transform by the inverse transpose, which for a scale is the reciprocal scale
		if (x != 0 && y != 0 && z != 0) top.normal.scale(1 / x, 1 / y, 1 / z);
	}
	public void method_22907(Quaternionf q) { Entry top = stack.peek(); top.position.rotate(q); top.normal.rotate(q); } // multiply
	public void method_22909() { // pop
		if (stack.size() <= 1) throw new IllegalStateException("MatrixStack popped more than pushed");
		stack.pop();
	}
	public class_4587.Entry method_23760() { return stack.peek(); } // peek
	public void method_34426() { Entry top = stack.peek(); top.position.identity(); top.normal.identity(); } // loadIdentity
	public void method_46416(float x, float y, float z) { stack.peek().position.translate(x, y, z); } // translate

	public static class Entry {
		private final Matrix4f position;
		private final Matrix3f normal;

		public Entry(Matrix4f position, Matrix3f normal) { this.position = position; this.normal = normal; }

		public Matrix4f method_23761() { return position; } // getPositionMatrix
		public Matrix3f method_23762() { return normal; } // getNormalMatrix
	}
}
