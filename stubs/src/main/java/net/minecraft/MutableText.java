// Stand-in for the host's MutableText (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class MutableText implements class_2561 {
	private final String literal; // null for a translatable text
	private final String key;
	private final Object[] args;
	private final List<class_124> formattings = new ArrayList<>(); // kept, never shown

	private MutableText(String literal, String key, Object[] args) { this.literal = literal; this.key = key; this.args = args; }

	static MutableText literal(String text) { return new MutableText(text, null, new Object[0]); }
	static MutableText translatable(String key, Object[] args) { return new MutableText(null, key, args.clone()); }

	public MutableText method_27692(class_124 formatting) { formattings.add(formatting); return this; } // formatted

	/**
	 * A translatable text gives its bare key with no arguments; Minecraft translates it and fills
	 * them in.
	 */
	@Override public String getString() { return literal != null ? literal : key; }

	@Override public boolean equals(Object o) {
		return o instanceof MutableText t && Objects.equals(t.literal, literal) && Objects.equals(t.key, key)
				&& Arrays.equals(t.args, args) && t.formattings.equals(formattings);
	}
	@Override public int hashCode() { return Objects.hash(literal, key, Arrays.hashCode(args), formattings); }
	@Override public String toString() { return getString(); }
}
