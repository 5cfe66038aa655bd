// Stand-in for the host's PlayerEntityModel (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** The player's body: a biped with an outer layer (sleeves, pants, jacket) that follows each part. */
public class class_591<T extends class_1309> extends class_572<T> {
	public class_630 field_3486; // rightSleeve
	public class_630 field_3484; // leftSleeve
	public class_630 field_3479; // rightPants
	public class_630 field_3482; // leftPants
	public class_630 field_3483; // jacket

	public class_591() {
		field_3486 = new class_630();
		field_3484 = new class_630();
		field_3479 = new class_630();
		field_3482 = new class_630();
		field_3483 = new class_630();
		copyOuterLayer();
	}

	@Override public void setAngles(T entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch) {
		super.setAngles(entity, limbAngle, limbDistance, animationProgress, headYaw, headPitch);
		copyOuterLayer();
	}

	private void copyOuterLayer() {
		field_3486.method_17138(field_3401);
		field_3484.method_17138(field_27433);
		field_3479.method_17138(field_3392);
		field_3482.method_17138(field_3397);
		field_3483.method_17138(field_3391);
	}
}
