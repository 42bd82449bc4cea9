/* Part of the stand-in (stubs/) of the game: one entity's value of an attribute. */
package net.minecraft.world.entity.ai.attributes;

public final class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;

    public AttributeInstance(Attribute attribute, double baseValue) { this.attribute = attribute; this.baseValue = baseValue; }

    public void setBaseValue(double value) { baseValue = value; }
    public double getValue() { return baseValue; }
}
