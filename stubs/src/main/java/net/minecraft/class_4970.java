// Stand-in for the host's AbstractBlock and its AbstractBlockState (Minecraft 1.20.1): the block's plain properties, and a state that answers from its block.
package net.minecraft;

public class class_4970 {
	final float hardness;
	final boolean air, solid, randomTicks, blockEntity;
	final int mapColor;
	final class_3609 fluid;

	public class_4970(float hardness, boolean air, boolean solid, boolean randomTicks, boolean blockEntity, int mapColor, class_3609 fluid) {
		this.hardness = hardness; this.air = air; this.solid = solid; this.randomTicks = randomTicks;
		this.blockEntity = blockEntity; this.mapColor = mapColor; this.fluid = fluid;
	}

	public static class class_4971 {
		private final class_2248 block;

		protected class_4971(class_2248 block) { this.block = block; }

		public boolean method_26164(class_6862<class_2248> tag) { return class_2248.isIn(block, tag); } // isIn
		public MapColor method_26205(class_1922 world, class_2338 pos) { return new MapColor(block.mapColor); } // getMapColor
		public float method_26214(class_1922 world, class_2338 pos) { return block.hardness; } // getHardness
		public boolean method_26215() { return block.air; } // isAir
		/**
		 * Only a full cube or nothing here; the host's states can have any shape, such as a slab's
		 * half.
		 */
		public class_265 method_26220(class_1922 world, class_2338 pos) { return block.solid ? class_265.FULL_CUBE : class_265.EMPTY; } // getCollisionShape
		public class_3610 method_26227() { return block.fluid == null ? class_3610.EMPTY : block.fluid.method_15785(); } // getFluidState
		public boolean method_26229() { return block.randomTicks; } // hasRandomTicks
		public boolean method_26234(class_1922 world, class_2338 pos) { return block.solid; } // isFullCube
		public boolean method_27852(class_2248 other) { return block == other; } // isOf
		public boolean method_31709() { return block.blockEntity; } // hasBlockEntity

		@Override public String toString() { return "Block{" + class_7923.BLOCK.method_10221(block) + "}"; }
	}

}
