// Stand-in for the host's WorldBorder (Minecraft 1.20.1): a square about its centre.
package net.minecraft;

public class class_2784 {
	/**
	 * The centre stays at 0, 0 here; the game's border has setCenter.
	 */
	private double centerX, centerZ, size = 5.9999968E7;

	public void setSize(double size) { this.size = size; }
	public boolean method_11952(class_2338 pos) { // contains
		return pos.method_10263() + 1 > centerX - size / 2 && pos.method_10263() < centerX + size / 2 && pos.method_10260() + 1 > centerZ - size / 2 && pos.method_10260() < centerZ + size / 2;
	}
	public double method_11964() { return centerX; } // getCenterX
	public double method_11965() { return size; } // getSize
	public boolean method_11966(class_238 box) { // contains
		return box.field_1320 > centerX - size / 2 && box.field_1323 < centerX + size / 2 && box.field_1324 > centerZ - size / 2 && box.field_1321 < centerZ + size / 2;
	}
	public double method_11980() { return centerZ; } // getCenterZ
}
