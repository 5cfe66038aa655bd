// Stand-in for the host's Camera (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** Where the view is: a position and a yaw and pitch in degrees. */
public class class_4184 {
	private class_243 field_18712 = new class_243(0, 0, 0); // pos
	private float field_18718; // yaw
	private float field_18717; // pitch
	private boolean field_18719; // thirdPerson

	/** Places the camera at the focused entity's eyes, looking where it looks. */
	public void update(class_1922 area, class_1297 focusedEntity, boolean thirdPerson, boolean inverseView, float tickDelta) {
		this.field_18719 = thirdPerson;
		float yaw = focusedEntity.method_36454(), pitch = focusedEntity.method_36455();
		if (inverseView) { yaw += 180.0F; pitch = -pitch; }
		method_19325(yaw, pitch);
		class_243 eye = focusedEntity.method_5836(tickDelta);
		method_19327(eye.field_1352, eye.field_1351, eye.field_1350);
	}

	protected void method_19325(float yaw, float pitch) { field_18718 = yaw; field_18717 = pitch; } // setRotation
	protected void method_19327(double x, double y, double z) { field_18712 = new class_243(x, y, z); } // setPos
	public class_243 method_19326() { return field_18712; } // getPos
	public float getYaw() { return field_18718; }
	public float getPitch() { return field_18717; }
}
