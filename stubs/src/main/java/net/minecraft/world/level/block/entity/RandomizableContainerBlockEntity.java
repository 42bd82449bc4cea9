/* Part of the stand-in (stubs/) of the game: a container whose items may come from a loot table when first opened. */
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

public abstract class RandomizableContainerBlockEntity extends BlockEntity {
    private final ItemStack[] items;
    private ResourceKey<LootTable> lootTable;
    private long lootTableSeed;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
        super(type, pos, state);
        items = new ItemStack[size];
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    public void setLootTable(ResourceKey<LootTable> table, long seed) { lootTable = table; lootTableSeed = seed; }
    public ResourceKey<LootTable> getLootTable() { return lootTable; }
    public long getLootTableSeed() { return lootTableSeed; }

    /** The items in their slots, empty slots left out. */
    public List<ItemStack> items() {
        // Never fills slots from the loot table, while the game does so when first opened.
        List<ItemStack> result = new ArrayList<>();
        for (ItemStack stack : items) if (!stack.isEmpty()) result.add(stack);
        return result;
    }

    @Override protected void loadAdditional(CompoundTag tag) {
        // Items are read even when a loot table is named, while the game skips them then.
        if (tag.contains("LootTable")) setLootTable(ResourceKey.create(Registries.LOOT_TABLE, Identifier.parse(tag.getStringOr("LootTable", ""))), tag.getLongOr("LootTableSeed", 0L));
        java.util.Arrays.fill(items, ItemStack.EMPTY);
        for (Tag raw : tag.getListOrEmpty("Items")) {
            CompoundTag item = (CompoundTag) raw;
            int slot = item.getByteOr("Slot", (byte) 0) & 255;
            if (slot < items.length) items[slot] = ItemStack.CODEC.parse(NbtOps.INSTANCE, item).getOrThrow();
        }
    }

    @Override protected void saveAdditional(CompoundTag tag) {
        // Items are saved beside a loot table too, while the game writes only the table then.
        if (lootTable != null) { tag.putString("LootTable", lootTable.identifier().toString()); tag.putLong("LootTableSeed", lootTableSeed); }
        ListTag list = new ListTag();
        for (int slot = 0; slot < items.length; slot++) if (!items[slot].isEmpty()) {
            CompoundTag item = (CompoundTag) ItemStack.CODEC.encodeStart(NbtOps.INSTANCE, items[slot]).getOrThrow();
            item.putByte("Slot", (byte) slot);
            list.add(item);
        }
        tag.put("Items", list);
    }
}
