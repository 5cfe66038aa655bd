// Stand-in for the host's Random (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public interface class_5819 {
	static class_5819 method_43047() { return create(System.nanoTime()); } // create
	static class_5819 create(long seed) { return new Java(new java.util.Random(seed)); }

	int method_43054(); // nextInt
	double method_43058(); // nextDouble
	double method_43059(); // nextGaussian

	/** A random backed by java.util.Random. */
	final class Java implements class_5819 {
		private final java.util.Random random;
		Java(java.util.Random random) { this.random = random; }
		@Override public int method_43054() { return random.nextInt(); }
		@Override public double method_43058() { return random.nextDouble(); }
		@Override public double method_43059() { return random.nextGaussian(); }
	}
}
