/*
 * Makes using the item ask SuperGhostManager.use on the server, and returns failure if it refuses.
 * Tooltips add two translated lines.
 */
package dev.bigbang;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class SuperGhostItem extends class_1792 {
	public SuperGhostItem(class_1793 settings) {
		super(settings);
	}

	@Override
	public class_1271<class_1799> method_7836(class_1937 world, class_1657 player, class_1268 hand) {
		class_1799 stack = player.method_5998(hand);
		// On the client the player is not a server player, so this check is skipped and success is
		// returned.
		if (player instanceof class_3222 owner && !SuperGhostManager.use(owner)) return class_1271.method_22431(stack);
		// The second argument is world.field_9236, so the flag differs between client and server
		// calls.
		return class_1271.method_29237(stack, world.field_9236);
	}

	@Override
	public void method_7851(class_1799 stack, class_1937 world, List<class_2561> lines, class_1836 context) {
		lines.add(class_2561.method_43471("tooltip.bigbang100x.super_ghost").method_27692(class_124.field_1075));
		lines.add(class_2561.method_43471("tooltip.bigbang100x.super_ghost_use").method_27692(class_124.field_1080));
	}
}
