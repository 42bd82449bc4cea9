/* Part of the stand-in (stubs/) of the game: rewrites template blocks as they are placed. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

public interface StructureProcessor {
    StructureTemplate.StructureBlockInfo processBlock(LevelReader level, BlockPos pieceOrigin, BlockPos pivot, BlockPos source,
            StructureTemplate.StructureBlockInfo block, StructurePlaceSettings settings);

    MapCodec<? extends StructureProcessor> codec();
}
