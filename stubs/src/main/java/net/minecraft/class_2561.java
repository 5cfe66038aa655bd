// Stand-in for the host's Text (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public interface class_2561 {
	static MutableText method_43469(String key, Object... args) { return MutableText.translatable(key, args); } // translatable
	static MutableText method_43470(String text) { return MutableText.literal(text); } // literal
	static MutableText method_43471(String key) { return MutableText.translatable(key, new Object[0]); } // translatable

	/** The plain text: a literal's string, or a translatable's key (the stand-in has no language files). */
	String getString();
}
