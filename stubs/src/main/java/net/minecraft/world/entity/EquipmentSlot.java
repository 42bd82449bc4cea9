/* Part of the stand-in (stubs/) of the game: the places where a living entity wears or holds items. */
package net.minecraft.world.entity;

public enum EquipmentSlot { MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD }
