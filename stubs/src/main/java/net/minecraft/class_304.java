// Stand-in for the host's KeyBinding (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named control bound to a key. The host's keyboard presses and releases it; each press is
 * counted once, for wasPressed to take.
 */
public class class_304 {
	private static final List<class_304> ALL = new ArrayList<>();

	private final String translationKey;
	private final int keyCode;
	private boolean pressed;
	private int timesPressed;

	/**
	 * The category is dropped and the binding is not registered; Minecraft's constructor records
	 * the binding by its id itself, while here register must be called.
	 */
	public class_304(String translationKey, int keyCode, String category) {
		this.translationKey = translationKey;
		this.keyCode = keyCode;
	}

	/** Makes the binding known to the keyboard. */
	public static void register(class_304 binding) { ALL.add(binding); }
	public static List<class_304> all() { return Collections.unmodifiableList(ALL); }

	/** The key goes down: held from now on, and one more press to report. */
	public void press() { pressed = true; timesPressed++; }
	/** The key comes up. */
	public void release() { pressed = false; }

	public boolean method_1434() { return pressed; } // isPressed
	/** Takes one counted press, if any is left. */
	public boolean method_1436() { // wasPressed
		if (timesPressed == 0) return false;
		timesPressed--;
		return true;
	}
	public String getTranslationKey() { return translationKey; }
	/** The bound key's name: letters and digits by themselves (GLFW key codes match their ASCII). */
	public class_2561 method_16007() { // getBoundKeyLocalizedText
		boolean printable = keyCode >= '0' && keyCode <= '9' || keyCode >= 'A' && keyCode <= 'Z';
		return class_2561.method_43470(printable ? String.valueOf((char) keyCode) : "Key " + keyCode);
	}
}
