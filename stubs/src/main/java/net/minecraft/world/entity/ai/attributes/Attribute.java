/* Part of the stand-in (stubs/) of the game: a named number that living entities have, such as max health. */
package net.minecraft.world.entity.ai.attributes;

public record Attribute(String id, double defaultValue) {}
