// Stand-in for the host's BipedEntityModel (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** A two-legged body: head with hat, body, two arms, two legs, posed from the entity each frame. */
public class class_572<T extends class_1309> {
	public class_630 field_3398; // head
	public class_630 field_3394; // hat
	public class_630 field_3391; // body
	public class_630 field_3401; // rightArm
	public class_630 field_27433; // leftArm
	public class_630 field_3392; // rightLeg
	public class_630 field_3397; // leftLeg

	/** Parts pivot at the neck, the shoulders and the hips, in model pixels from the top of the head. */
	public class_572() {
		field_3398 = new class_630(0, 0, 0);
		field_3394 = new class_630(0, 0, 0);
		field_3391 = new class_630(0, 0, 0);
		field_3401 = new class_630(-5, 2, 0);
		field_27433 = new class_630(5, 2, 0);
		field_3392 = new class_630(-2, 12, 0);
		field_3397 = new class_630(2, 12, 0);
	}

	public void method_17087(T entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch) { // setAngles
		setAngles(entity, limbAngle, limbDistance, animationProgress, headYaw, headPitch);
	}

	/**
	 * The head turns by headYaw and headPitch (degrees); while walking, each arm swings with the
	 * opposite leg, by limbDistance, in step with limbAngle.
	 */
	public void setAngles(T entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch) {
		field_3398.field_3675 = (float) Math.toRadians(headYaw);
		field_3398.field_3654 = (float) Math.toRadians(headPitch);
		field_3398.field_3674 = 0;
		field_3394.method_17138(field_3398);
		field_3391.field_3654 = field_3391.field_3675 = field_3391.field_3674 = 0;
		// The host swings at limbAngle * 0.6662, with separate arm and leg amplitudes, and adds
		// sneaking, riding and attack poses; here one plain swing drives all four limbs.
		float swing = (float) Math.cos(limbAngle * 0.6F) * limbDistance;
		pose(field_3401, swing);
		pose(field_27433, -swing);
		pose(field_3392, -swing);
		pose(field_3397, swing);
	}

	private static void pose(class_630 limb, float pitch) {
		limb.field_3654 = pitch;
		limb.field_3675 = 0;
		limb.field_3674 = 0;
	}

	/** Draws the visible parts with the given tint; the stand-in renderer draws nothing. */
	public void method_2828(class_4587 matrices, class_4588 vertices, int light, int overlay, float red, float green, float blue, float alpha) {} // render
}
