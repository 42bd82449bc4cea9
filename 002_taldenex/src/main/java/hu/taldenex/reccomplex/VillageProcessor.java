/*
 * Structure processor that rewrites template blocks as they are placed. natural_floor placeholders
 * become the block already in the level at that spot. Blocks whose tag names an rc_inventory loot
 * table get an Items list rolled from it. It holds no state, so one shared instance behind a unit
 * codec serves every use.
 */
package hu.taldenex.reccomplex;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

public final class VillageProcessor implements StructureProcessor {
    public static final VillageProcessor INSTANCE = new VillageProcessor();
    /**
     * A unit codec writes no fields and always decodes back to INSTANCE.
     */
    public static final MapCodec<VillageProcessor> CODEC = MapCodec.unit(INSTANCE);

    @Override public MapCodec<? extends StructureProcessor> codec() { return CODEC; }

    @Override
    public StructureTemplate.StructureBlockInfo processBlock(LevelReader level, BlockPos pieceOrigin, BlockPos pivot, BlockPos source, StructureTemplate.StructureBlockInfo block, StructurePlaceSettings settings) {
        BlockState state = block.state();
        CompoundTag nbt = block.nbt();
        // The existing block is kept only if it renders solid, has no block entity and holds no
        // fluid, otherwise dirt is used. The tag is dropped because it belonged to the
        // placeholder.
        if (state.is(VillageContent.blocks.get("natural_floor").get())) {
            BlockState existing = level.getBlockState(block.pos());
            state = existing.isSolidRender() && !existing.hasBlockEntity() && existing.getFluidState().isEmpty() ? existing : Blocks.DIRT.defaultBlockState();
            nbt = null;
        }
        // Loot is rolled only through a server-side accessor; otherwise the tag passes through
        // unchanged, marker included.
        if (nbt != null && nbt.contains("rc_inventory") && level instanceof ServerLevelAccessor access) {
            // Works on a copy so removing the marker and adding Items don't edit the incoming
            // block info's tag.
            nbt = nbt.copy();
            ResourceKey<LootTable> key = ResourceKey.create(Registries.LOOT_TABLE, Identifier.parse(nbt.getStringOr("rc_inventory", "")));
            // The seed is the position's long XOR the world seed, so the same spot in the same
            // world always rolls the same items.
            var stacks = access.getLevel().getServer().reloadableRegistries().getLootTable(key).getRandomItems(new LootParams.Builder(access.getLevel())
                    .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(block.pos())).create(LootContextParamSets.CHEST), block.pos().asLong() ^ access.getLevel().getSeed());
            ListTag list = new ListTag();
            // Only the first three stacks are kept, in slots 0 to 2; a stack that does not encode
            // to a compound is skipped without using up a slot.
            int slot = 0;
            for (var stack : stacks) {
                if (slot >= 3) break;
                if (ItemStack.CODEC.encodeStart(access.registryAccess().createSerializationContext(NbtOps.INSTANCE), stack).getOrThrow() instanceof CompoundTag item) {
                    item.putByte("Slot", (byte) slot++);
                    list.add(item);
                }
            }
            // The marker is removed so only the rolled Items list remains in the placed tag.
            nbt.remove("rc_inventory");
            nbt.put("Items", list);
        }
        return new StructureTemplate.StructureBlockInfo(block.pos(), state, nbt);
    }
}
