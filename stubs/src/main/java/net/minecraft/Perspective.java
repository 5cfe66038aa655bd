// Stand-in for the host's Perspective (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** Whose eyes the camera uses: the player's own. */
public enum Perspective {
	FIRST_PERSON;

	public boolean method_31034() { return this == FIRST_PERSON; } // isFirstPerson
}
