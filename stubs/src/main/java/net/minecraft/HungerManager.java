// Stand-in for the host's HungerManager (Minecraft 1.20.1): food level, saturation and exhaustion.
package net.minecraft;

public class HungerManager {
	public int foodLevel = 20;
	public float saturation = 5, exhaustion;

	public void method_7583(float amount) { exhaustion = Math.min(exhaustion + amount, 40); } // addExhaustion
	public void add(int food, float saturationModifier) { foodLevel = Math.min(food + foodLevel, 20); saturation = Math.min(saturation + food * saturationModifier * 2, foodLevel); }
}
