// Stand-in for the host's PlayerEntityRenderer (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** Draws players with the player model and their skin; also the first-person arms. */
public class class_1007 extends class_922<class_742, class_591<class_742>> {
	public class_1007() { super(new class_591<>()); }

	@Override public class_2960 method_3931(class_742 player) { return player.method_3117(); } // getTexture

	public void renderRightArm(class_4587 matrices, class_4597 vertexConsumers, int light, class_742 player) {
		renderArm(player, model.field_3401, model.field_3486);
	}
	public void renderLeftArm(class_4587 matrices, class_4597 vertexConsumers, int light, class_742 player) {
		renderArm(player, model.field_27433, model.field_3484);
	}

	/** The arm is shown at rest, straight down, with its sleeve on it; the stand-in draws nothing. */
	private void renderArm(class_742 player, class_630 arm, class_630 sleeve) {
		model.method_17087(player, 0, 0, 0, 0, 0);
		arm.field_3654 = 0;
		sleeve.method_17138(arm);
	}
}
