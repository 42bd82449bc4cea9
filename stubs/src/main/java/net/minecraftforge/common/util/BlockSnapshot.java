/* Part of the stand-in (stubs/) of the loader: a block as it was before it was replaced. */
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public record BlockSnapshot(Level getLevel, BlockPos getPos, BlockState getState) {}
