// Stand-in for the host's MovingSoundInstance (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** A sound that updates itself every tick (follows something, fades) until it marks itself done. */
public abstract class class_1101 extends AbstractSoundInstance {
	private boolean done;

	protected class_1101(class_3414 sound, class_3419 category, class_5819 random) { super(sound, category, random); }

	/** Called once per client tick while the sound plays. */
	public abstract void method_16896(); // tick
	public boolean method_4793() { return done; } // isDone
	protected final void method_24876() { done = true; } // setDone
}
