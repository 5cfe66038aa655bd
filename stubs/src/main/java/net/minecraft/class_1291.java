// Stand-in for the host's StatusEffect (Minecraft 1.20.1): an effect type; applying it changes nothing more here.
package net.minecraft;

public class class_1291 {
	public void method_5555(class_1309 entity, AttributeContainer attributes, int amplifier) {} // onApplied
}
