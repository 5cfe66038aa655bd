// Stand-in for the host's Input (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** The player's movement controls this tick: which keys are held and the resulting movement. */
public class class_744 {
	public float field_3907; // movementSideways
	public float field_3905; // movementForward
	public boolean field_3910; // pressingForward
	public boolean field_3909; // pressingBack
	public boolean field_3908; // pressingLeft
	public boolean field_3906; // pressingRight
	public boolean field_3904; // jumping
	public boolean field_3903; // sneaking
}
