// Stand-in for the host's LimbAnimator (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public class LimbAnimator {
	private float speed;

	public void method_48567(float speed) { this.speed = speed; } // setSpeed
	public float getSpeed() { return speed; }
}
