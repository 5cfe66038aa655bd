// Stand-in for the host's TypedActionResult (Minecraft 1.20.1): how a use went, with its stack.
package net.minecraft;

public record class_1271<T>(Result result, T value) {
	/**
	 * The game uses its ActionResult type here, which also has CONSUME_PARTIAL.
	 */
	public enum Result { SUCCESS, CONSUME, PASS, FAIL }

	public static <T> class_1271<T> method_22427(T value) { return new class_1271<>(Result.SUCCESS, value); } // success
	public static <T> class_1271<T> method_22428(T value) { return new class_1271<>(Result.CONSUME, value); } // consume
	public static <T> class_1271<T> method_22430(T value) { return new class_1271<>(Result.PASS, value); } // pass
	public static <T> class_1271<T> method_22431(T value) { return new class_1271<>(Result.FAIL, value); } // fail
	public static <T> class_1271<T> method_29237(T value, boolean swingHand) { return new class_1271<>(swingHand ? Result.SUCCESS : Result.CONSUME, value); } // success
}
