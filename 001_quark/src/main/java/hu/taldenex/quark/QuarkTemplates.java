/*
 * Reads bundled compressed NBT structure templates into immutable cell lists cached by path, then
 * stamps them into a world-generation level through a QuarkPlan after a random quarter-turn
 * rotation. load turns the size, palette and block lists into cells. transform turns each local
 * position about zero and shifts it to the origin. bounds predicts the footprint from a
 * seed-derived rotation. ship and dungeon swap structure-block markers for chests, dispensers,
 * spawners or mobs before plan.commit, and ship spawns its pirates only when commit placed
 * something.
 */
package hu.taldenex.quark;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class QuarkTemplates {
    /**
     * One template block: its position relative to the template corner, its resolved palette
     * state, and its block-entity tag, which is null when the block had no nbt entry.
     */
    public record Cell(BlockPos local, BlockState state, CompoundTag data) {}
    public record Template(BlockPos size, List<Cell> cells) {}
    /**
     * Shared by every caller and guarded only by load being synchronized; entries are never
     * evicted, and a load that fails is not cached, so it fails again on every call.
     */
    private static final Map<String, Template> CACHE = new HashMap<>();

    public static synchronized Template load(WorldGenLevel level, String path) {
        Template cached = CACHE.get(path);
        if (cached != null) return cached;
        try (InputStream in = QuarkTemplates.class.getResourceAsStream("/data/quark/structure/" + path + ".nbt")) {
            if (in == null) throw new IllegalStateException("Missing original template " + path);
            // The accounter stops the read once 16777216 bytes of NBT have been accounted, so a
            // template larger than that fails here.
            CompoundTag tag = NbtIo.readCompressed(in, NbtAccounter.create(16777216L));
            ListTag size = tag.getListOrEmpty("size");
            // Missing size entries become 0 rather than failing.
            BlockPos dims = new BlockPos(size.getIntOr(0, 0), size.getIntOr(1, 0), size.getIntOr(2, 0));
            List<BlockState> palette = new ArrayList<>();
            for (Tag rawPalette : tag.getListOrEmpty("palette")) {
                CompoundTag entry = (CompoundTag) rawPalette;
                try {
                    // Palette entries keep list order, so the index of a state here is the number
                    // that each block's state field refers to.
                    palette.add(BlockState.CODEC.parse(level.registryAccess().createSerializationContext(NbtOps.INSTANCE), entry).getOrThrow());
                } catch (Exception e) {
                    throw new IllegalStateException("Invalid native palette row " + palette.size() + " in " + path + ": " + entry, e);
                }
            }
            List<Cell> cells = new ArrayList<>();
            for (Tag rawBlock : tag.getListOrEmpty("blocks")) {
                CompoundTag block = (CompoundTag) rawBlock;
                ListTag posList = block.getListOrEmpty("pos");
                // A missing state key gives index -1, which makes palette.get throw; the outer
                // catch rewraps that with the path.
                BlockState state = palette.get(block.getIntOr("state", -1));
                // An air state whose palette entry is not air means the codec silently fell back
                if (state.isAir() && !((CompoundTag)tag.getListOrEmpty("palette").get(block.getIntOr("state", -1))).getStringOr("id", "").equals("minecraft:air")) throw new IllegalStateException("Unexpected template air fallback");
                cells.add(new Cell(new BlockPos(posList.getIntOr(0, 0), posList.getIntOr(1, 0), posList.getIntOr(2, 0)), state,
                        block.contains("nbt") ? block.getCompoundOrEmpty("nbt").copy() : null));
            }
            // The immutable list lets one cached Template be shared by all callers.
            Template result = new Template(dims, List.copyOf(cells));
            CACHE.put(path, result);
            return result;
        } catch (Exception e) {
            // Every failure, including a missing resource or a bad palette row, surfaces as one
            // IllegalStateException that names the path.
            throw new IllegalStateException("Original Quark template conversion invalid: " + path + "; " + e.getMessage(), e);
        }
    }

    /**
     * With a pivot at zero, CLOCKWISE_90 maps local (2,0,1) to (-1,0,2), which is then shifted by
     * origin; the corner of the placed structure therefore moves with the rotation.
     */
    private static BlockPos transform(BlockPos local, Rotation rotation, BlockPos origin) {
        return StructureTemplate.transform(local, Mirror.NONE, rotation, BlockPos.ZERO).offset(origin);
    }

    public static BoundingBox bounds(WorldGenLevel level, String path, BlockPos origin, long seed) {
        // A fresh source seeded with seed gives the same rotation every time for the same seed; it
        // is independent of the random that ship or dungeon receives.
        Rotation rotation = Rotation.values()[RandomSource.create(seed).nextInt(4)];
        List<BlockPos> positions = new ArrayList<>();
        for (Cell cell : load(level, path).cells()) positions.add(transform(cell.local(), rotation, origin));
        // orElseThrow fails for a template with no cells.
        return BoundingBox.encapsulatingPositions(positions).orElseThrow();
    }

    public static int ship(WorldGenLevel level, BlockPos origin, RandomSource random) {
        Template template = load(level, "pirate_ship");
        Rotation rotation = Rotation.values()[random.nextInt(4)];
        QuarkPlan plan = new QuarkPlan(level, origin, QuarkPlan.Mode.SHIP, "ship");
        record Actor(BlockPos pos, String kind) {}
        List<Actor> actors = new ArrayList<>();
        for (Cell source : template.cells()) {
            BlockPos pos = transform(source.local(), rotation, origin); BlockState state = source.state().rotate(rotation); CompoundTag data = source.data();
            if (state.is(Blocks.STRUCTURE_BLOCK)) {
                // The metadata is split on spaces, and its first word selects the marker kind.
                String[] meta = data.getStringOr("metadata", "").split(" ");
                switch (meta[0]) {
                    // Pirate markers are cleared to air and remembered, so that entities can be
                    // spawned after the blocks are committed.
                    case "captain_pirate", "bow_pirate", "sword_pirate" -> { actors.add(new Actor(pos, meta[0])); state = Blocks.AIR.defaultBlockState(); data = null; }
                    // Three-word booty metadata always yields a chest; any other length gives one
                    // with a 75% chance. meta[1] names a direction that turns with the ship, and
                    // the loot table and seed are stored as tile data.
                    case "booty" -> { if (meta.length == 3 || random.nextFloat() <= 0.75F) { Direction d = Direction.byName(meta[1]); state = Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, rotation.rotate(d)); data = new CompoundTag(); data.putString("quark_loot", "quark:chests/pirate_chest"); data.putLong("quark_seed", random.nextLong()); } else { state = Blocks.AIR.defaultBlockState(); data = null; } }
                    // A cannon becomes a dispenser facing the rotated meta[1] direction and
                    // holding one stack of 2 to 5 fire charges in a random slot from 0 to 8.
                    case "cannon" -> { Direction d = Direction.byName(meta[1]); state = Blocks.DISPENSER.defaultBlockState().setValue(DispenserBlock.FACING, rotation.rotate(d)); data = new CompoundTag(); data.putString("id", "minecraft:dispenser"); ListTag items = new ListTag(); CompoundTag fire = new CompoundTag(); fire.putByte("Slot", (byte) random.nextInt(9)); fire.putString("id", "minecraft:fire_charge"); fire.putInt("count", 2 + random.nextInt(4)); items.add(fire); data.put("Items", items); }
                    // Any unknown marker aborts the whole ship before anything is committed.
                    default -> throw new IllegalStateException("Unbound pirate marker: " + meta[0]);
                }
            }
            plan.set(pos, state); if (data != null) plan.tile(pos, data);
        }
        // Nothing committed means no pirates and no counters.
        int placed = plan.commit(); if (placed == 0) return 0;
        for (Actor actor : actors) {
            // Each pirate is centred on its marker block, faces rotation.ordinal() times 90
            // degrees and wears a leather helmet; bow pirates get a bow, captains a diamond sword
            // and the rest an iron sword.
            Pirate entity = QuarkNative.PIRATE.get().create(level.getLevel(), EntitySpawnReason.STRUCTURE); if (entity == null) throw new IllegalStateException("Pirate factory"); entity.setPos(actor.pos().getX()+0.5, actor.pos().getY(), actor.pos().getZ()+0.5); entity.setYRot(rotation.ordinal()*90); entity.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET)); entity.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(actor.kind().equals("bow_pirate") ? Items.BOW : actor.kind().equals("captain_pirate") ? Items.DIAMOND_SWORD : Items.IRON_SWORD));
            // Health is set after the max-health base value is raised, so the captain spawns at
            // the full 60.
            if (actor.kind().equals("captain_pirate")) { entity.getAttribute(Attributes.MAX_HEALTH).setBaseValue(60D); entity.setHealth(60F); entity.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.CHAINMAIL_CHESTPLATE)); }
            level.addFreshEntity(entity);
            // The parrot is placed 1.5 blocks above the captain and added to the level before it
            // starts riding, so the captain must already have been added.
            if (actor.kind().equals("captain_pirate")) { var parrot = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse("minecraft:parrot")).create(level.getLevel(), EntitySpawnReason.STRUCTURE); if (parrot != null) { parrot.setPos(entity.getX(), entity.getY()+1.5, entity.getZ()); level.addFreshEntity(parrot); parrot.startRiding(entity, true, true); } }
        }
        // Only successful placements reach here, so the ship counter always rises by exactly one.
        QuarkWorldFeature.count("pirate_ship", 1); QuarkWorldFeature.count("pirate_ship_blocks", placed); return placed;
    }

    /**
     * variant chooses the resource dungeon_<variant>, and each marker there must be either chest
     * or spawner.
     */
    public static int dungeon(WorldGenLevel level, BlockPos origin, RandomSource random, int variant) {
        String name = "dungeon_" + variant;
        Template template = load(level, name);
        Rotation rotation = Rotation.values()[random.nextInt(4)];
        QuarkPlan plan = new QuarkPlan(level, origin, QuarkPlan.Mode.CAVE, "dungeon");
        ArrayList<BlockPos> chests = new ArrayList<>();
        ArrayList<BlockPos> spawners = new ArrayList<>();
        for (Cell source : template.cells()) {
            BlockPos pos = transform(source.local(), rotation, origin);
            BlockState state = source.state().rotate(rotation);
            CompoundTag data = source.data();
            if (state.is(Blocks.STRUCTURE_BLOCK)) {
                // A marker with no tag reads as the empty string and so falls through to the
                // unbound-marker exception.
                String meta = data == null ? "" : data.getStringOr("metadata", "");
                if (meta.equals("chest")) { chests.add(pos); } else if (meta.equals("spawner")) { spawners.add(pos); } else { throw new IllegalStateException("Unbound dungeon marker: " + meta); }
                // Every marker first becomes air, so chest markers that are trimmed away stay
                // empty.
                plan.set(pos, Blocks.AIR.defaultBlockState());
            } else {
                plan.set(pos, state);
                if (data != null) plan.tile(pos, data);
            }
        }
        // Trim the chest markers down to a random count scaled by the number of spawners
        int targetChestCount = spawners.size() * 2 + random.nextInt(spawners.size() + 2);
        while (chests.size() > targetChestCount) chests.remove(random.nextInt(chests.size()));
        // For example, two spawners give a target of 4 plus nextInt(4), which is 4 to 7 chests;
        // when there are fewer markers than the target, all of them are kept. Each spawner then
        // gets one mob drawn from three types.
        for (BlockPos spawner : spawners) {
            // This sets the marker position again, over the air it was given in the loop.
            plan.set(spawner, Blocks.SPAWNER.defaultBlockState());
            CompoundTag spawnerData = new CompoundTag();
            String[] mobs = { "minecraft:zombie", "minecraft:skeleton", "minecraft:spider" };
            spawnerData.putString("quark_spawner", mobs[random.nextInt(mobs.length)]);
            plan.tile(spawner, spawnerData);
        }
        for (BlockPos chest : chests) {
            // Chests keep the default facing whatever the rotation, unlike the booty chests on the
            // ship.
            plan.set(chest, Blocks.CHEST.defaultBlockState());
            CompoundTag chestData = new CompoundTag();
            chestData.putString("quark_loot", "quark:chests/dungeon");
            chestData.putLong("quark_seed", random.nextLong());
            plan.tile(chest, chestData);
        }
        // The dungeon counter records one only when something was placed, while the block counter
        // always adds placed, even when it is zero.
        int placed = plan.commit();
        QuarkWorldFeature.count("dungeon_" + variant, placed > 0 ? 1 : 0);
        QuarkWorldFeature.count("dungeon_blocks", placed);
        return placed;
    }
}
