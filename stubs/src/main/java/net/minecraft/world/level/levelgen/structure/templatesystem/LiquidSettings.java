/* Part of the stand-in (stubs/) of the game: whether placed blocks keep the liquid they replace. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

public enum LiquidSettings { IGNORE_WATERLOGGING, APPLY_WATERLOGGING }
