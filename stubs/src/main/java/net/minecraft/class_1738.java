// Stand-in for the host's ArmorItem (Minecraft 1.20.1): used, it is put on in its slot, as in the game.
package net.minecraft;

public class class_1738 extends class_1792 {
	private final class_8051 type;

	public class_1738(class_1741 material, class_8051 type, class_1792.class_1793 settings) {
		super(settings); this.type = type;
	}

	/** Swaps the held stack with what is worn in the piece's slot. */
	@Override public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) { // use
		class_1799 held = user.method_5998(hand), worn = user.method_6118(type.slot);
		// Always swaps and succeeds, even when the worn piece has Curse of Binding, which blocks
		// the swap in Minecraft.
		user.method_5673(type.slot, held);
		user.setStackInHand(hand, worn);
		return class_1271.method_29237(worn, world.field_9236);
	}

	public enum class_8051 { // Type
		field_41934(class_1304.field_6169), // HELMET
		field_41935(class_1304.field_6174), // CHESTPLATE
		field_41936(class_1304.field_6172), // LEGGINGS
		field_41937(class_1304.field_6166); // BOOTS

		final class_1304 slot;

		class_8051(class_1304 slot) { this.slot = slot; }

	}
}
