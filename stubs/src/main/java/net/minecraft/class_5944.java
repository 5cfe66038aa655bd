// Stand-in for the host's ShaderProgram (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** A shader program known by name; every uniform name it is asked for gets one uniform object. */
public class class_5944 {
	private static int nextGlRef = 1;

	private final String name;
	private final int glRef = nextGlRef++;
	private final Map<String, class_284> uniforms = new HashMap<>();

	public class_5944(String name, class_293 format) { this.name = name; }

	public int method_1270() { return glRef; } // getGlRef
	/**
	 * Any name gets a uniform here; the host gives null for a name that the program does not
	 * declare.
	 */
	public class_284 method_34582(String name) { return uniforms.computeIfAbsent(name, class_284::new); } // getUniform
	public void method_34585() {} // unbind
	@Override public String toString() { return "ShaderProgram[" + name + "]"; }
}
