// Stand-in for the host's VertexFormats (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

import com.google.common.collect.ImmutableMap;

/**
 * Holds only these formats, while Minecraft's VertexFormats has more, such as POSITION and LINES.
 */
public class class_290 {
	public static final VertexFormatElement field_1587 = new VertexFormatElement("Position", 12); // POSITION_ELEMENT: 3 floats
	public static final VertexFormatElement field_1581 = new VertexFormatElement("Color", 4); // COLOR_ELEMENT: 4 bytes
	public static final VertexFormatElement field_1591 = new VertexFormatElement("UV0", 8); // TEXTURE_ELEMENT: 2 floats
	private static final VertexFormatElement OVERLAY_ELEMENT = new VertexFormatElement("UV1", 4); // 2 shorts
	private static final VertexFormatElement LIGHT_ELEMENT = new VertexFormatElement("UV2", 4); // 2 shorts
	public static final VertexFormatElement field_1579 = new VertexFormatElement("Normal", 3); // NORMAL_ELEMENT: 3 bytes
	public static final VertexFormatElement field_1578 = new VertexFormatElement("Padding", 1); // PADDING_ELEMENT

	public static final class_293 field_1576 = new class_293(ImmutableMap.of("Position", field_1587, "Color", field_1581)); // POSITION_COLOR
	public static final class_293 field_1585 = new class_293(ImmutableMap.of("Position", field_1587, "UV0", field_1591)); // POSITION_TEXTURE
	public static final class_293 field_1575 = new class_293(ImmutableMap.of("Position", field_1587, "UV0", field_1591, "Color", field_1581)); // POSITION_TEXTURE_COLOR
	public static final class_293 field_20887 = new class_293(ImmutableMap.of("Position", field_1587, "Color", field_1581, "UV0", field_1591)); // POSITION_COLOR_TEXTURE
	public static final class_293 field_1590 = new class_293(ImmutableMap.of("Position", field_1587, "Color", field_1581, "UV0", field_1591, "UV2", LIGHT_ELEMENT, "Normal", field_1579, "Padding", field_1578)); // POSITION_COLOR_TEXTURE_LIGHT_NORMAL
	public static final class_293 field_1580 = new class_293(ImmutableMap.<String, VertexFormatElement>builder()
			.put("Position", field_1587).put("Color", field_1581).put("UV0", field_1591).put("UV1", OVERLAY_ELEMENT)
			.put("UV2", LIGHT_ELEMENT).put("Normal", field_1579).put("Padding", field_1578).build()); // POSITION_COLOR_TEXTURE_OVERLAY_LIGHT_NORMAL
}
