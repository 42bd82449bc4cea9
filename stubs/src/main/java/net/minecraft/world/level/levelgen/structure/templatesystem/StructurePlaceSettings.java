/* Part of the stand-in (stubs/) of the game: how a template is placed; the stand-in places with no mirror and no rotation here. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructurePlaceSettings {}
