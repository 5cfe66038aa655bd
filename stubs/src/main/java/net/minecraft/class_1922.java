// Stand-in for the host's BlockView (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public interface class_1922 {
	class_3610 method_8316(class_2338 pos); // getFluidState
	class_2680 method_8320(class_2338 pos); // getBlockState
	class_3965 method_17742(class_3959 context); // raycast
}
