// Stand-in for the host's Item (Minecraft 1.20.1) and its Settings: an item's default use as in the game (food is eaten over its use time; anything else does nothing), and its name.
package net.minecraft;

import java.util.List;

public class class_1792 {
	private final class_4174 food;

	public class_1792(class_1793 settings) {
		food = settings.food;
	}


	public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) { // use
		class_1799 stack = user.method_5998(hand);
		if (food == null) return class_1271.method_22430(stack);
		// Eating starts even at full hunger; Minecraft refuses unless the player can eat or the
		// food is always edible.
		user.method_6019(hand);
		return class_1271.method_22428(stack);
	}
	public void method_7840(class_1799 stack, class_1937 world, class_1309 user, int remainingUseTicks) {} // onStoppedUsing
	public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {} // appendTooltip
	public void method_7852(class_1937 world, class_1309 user, class_1799 stack, int remainingUseTicks) {} // usageTick
	public class_1839 method_7853(class_1799 stack) { return food != null ? class_1839.field_8950 : class_1839.field_8952; } // getUseAction
	/** Food is eaten: the eater's hunger is fed and one item is used up. */
	public class_1799 method_7861(class_1799 stack, class_1937 world, class_1309 user) { // finishUsing
		if (food == null) return stack;
		if (user instanceof class_1657 player) player.method_7344().add(food.hunger(), food.saturationModifier());
		// One item is used up even in creative mode, where Minecraft leaves the stack whole.
		stack.method_7934(1);
		return stack;
	}
	public class_2561 method_7864(class_1799 stack) { // getName
		class_2960 id = class_7923.field_41178.method_10221(this);
		return class_2561.method_43471(id == null ? "item.unregistered" : "item." + id.method_12836() + "." + id.method_12832());
	}
	/** What the player looks at, within 5 blocks. */
	protected static class_3965 method_7872(class_1937 world, class_1657 player, class_3959.class_242 fluidHandling) { // raycast
		class_243 eye = player.method_33571();
		return world.method_17742(new class_3959(eye, eye.method_1019(player.method_5828(1.0F).method_1021(5.0)), class_3959.class_3960.field_17559, fluidHandling, player));
	}
	/**
	 * Every food takes 32 ticks here, while Minecraft eats snacks in 16.
	 */
	public int method_7881(class_1799 stack) { return food != null ? 32 : 0; } // getMaxUseTime
	public boolean method_7886(class_1799 stack) { return false; } // hasGlint

	@Override public String toString() { class_2960 id = class_7923.field_41178.method_10221(this); return id == null ? super.toString() : id.toString(); }

	public static class class_1793 { // Settings
		class_4174 food;

		/**
		 * maxCount, rarity and fireproof are ignored here; in Minecraft they set the stack size,
		 * the name colour and resistance to fire and lava.
		 */
		public class_1793 method_7889(int count) { return this; } // maxCount
		public class_1793 method_7894(class_1814 rarity) { return this; } // rarity
		public class_1793 method_24359() { return this; } // fireproof
		public class_1793 method_19265(class_4174 food) { this.food = food; return this; } // food
	}
}
