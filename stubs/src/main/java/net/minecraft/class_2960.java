// Stand-in for the host's Identifier (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public class class_2960 {
	private final String namespace, path;

	public class_2960(String namespace, String path) {
		// Throws IllegalArgumentException where Minecraft throws its own
		// InvalidIdentifierException, so code that catches that type would not catch this.
		if (!valid(namespace, false) || !valid(path, true)) throw new IllegalArgumentException("Invalid identifier: " + namespace + ":" + path);
		this.namespace = namespace; this.path = path;
	}
	/** "ns:path", or just "path" in the minecraft namespace. */
	public class_2960(String id) { this(split(id)[0], split(id)[1]); }

	private static String[] split(String id) {
		int i = id.indexOf(':');
		return i < 0 ? new String[] {"minecraft", id} : new String[] {i == 0 ? "minecraft" : id.substring(0, i), id.substring(i + 1)};
	}
	private static boolean valid(String s, boolean slash) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || slash && c == '/')) return false;
		}
		return true;
	}

	public static class_2960 method_12829(String id) { // tryParse
		try { return new class_2960(id); } catch (IllegalArgumentException e) { return null; }
	}
	public String method_12832() { return path; } // getPath
	public String method_12836() { return namespace; } // getNamespace

	@Override public boolean equals(Object o) { return o instanceof class_2960 i && i.namespace.equals(namespace) && i.path.equals(path); }
	@Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
	@Override public String toString() { return namespace + ":" + path; }
}
