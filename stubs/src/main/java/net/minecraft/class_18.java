// Stand-in for the host's PersistentState (Minecraft 1.20.1): saved data that is written when dirty.
package net.minecraft;

public abstract class class_18 {
	private boolean dirty;

	public abstract class_2487 method_75(class_2487 nbt); // writeNbt
	public void method_80() { dirty = true; } // markDirty
	public boolean isDirty() { return dirty; }
	public void setDirty(boolean dirty) { this.dirty = dirty; }
}
