// Stand-in for the host's FoodComponent (Minecraft 1.20.1): how much an eaten item feeds.
package net.minecraft;

/**
 * Keeps only hunger and saturation; Minecraft's food component also holds meat, alwaysEdible,
 * snack and status effects.
 */
public record class_4174(int hunger, float saturationModifier) {
	public static class class_4175 { // Builder
		private int hunger;
		private float saturation;

		public class_4175 method_19238(int hunger) { this.hunger = hunger; return this; } // hunger
		public class_4175 method_19237(float saturationModifier) { this.saturation = saturationModifier; return this; } // saturationModifier
		public class_4174 method_19242() { return new class_4174(hunger, saturation); } // build
	}
}
