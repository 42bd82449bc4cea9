/* Part of the stand-in (stubs/) of the game: the attributes that the stand-in's mobs have. */
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    private Attributes() {}

    public static final Attribute MAX_HEALTH = new Attribute("minecraft:max_health", 20.0);
    public static final Attribute MOVEMENT_SPEED = new Attribute("minecraft:movement_speed", 0.7);
    public static final Attribute ATTACK_DAMAGE = new Attribute("minecraft:attack_damage", 2.0);
}
