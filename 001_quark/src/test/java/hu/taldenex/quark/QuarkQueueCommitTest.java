/*
 * Starts dedicated servers with seed 42 and checks what the queue commits on server ticks. The
 * first test checks a generated dungeon, with its loot and spawners, and a crystal cave, with its
 * ores. The second queues a ship on an all-ocean site and checks its loot, cannons and crew. The
 * third checks QuarkPlan's refusals for each reason and then three queue outcomes: a changed
 * source, an old full chunk and a timeout. Every test compares the static counters with values
 * read before the server starts, and stops the server in finally.
 */
package hu.taldenex.quark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.dmek.structureauthority.StructureAuthority;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server's ticks commit what generation queued, and every outcome and refusal is counted. */
class QuarkQueueCommitTest {
    @TempDir Path world;

    static long count(String name) { return QuarkGenerationTest.count(name); }

    /**
     * Loads the mod and starts a server with seed 42 and the given radius; callers stop it.
     */
    MinecraftServer start(int radius) {
        ModLoader.load(Dist.DEDICATED_SERVER);
        MinecraftServer server = new MinecraftServer(world, 42L);
        server.start(radius);
        return server;
    }

    static QuarkPending.Data data(ServerLevel level) { return level.getDataStorage().computeIfAbsent(QuarkPending.Data.TYPE); }

    /** Queues a site as generation does: from the terrain-only chunks around its chunk, which gets a receipt. */
    static boolean queue(ServerLevel level, String kind, BlockPos origin, BoundingBox bounds) {
        // Builds the 3 by 3 block of NOISE-status chunks around the origin's chunk, as
        // generation's region would have.
        ChunkPos center = new ChunkPos(origin.getX() >> 4, origin.getZ() >> 4);
        Map<ChunkPos, ChunkAccess> chunks = new HashMap<>();
        for (int x = center.x() - 1; x <= center.x() + 1; x++) for (int z = center.z() - 1; z <= center.z() + 1; z++)
            chunks.put(new ChunkPos(x, z), level.getChunkSource().getChunk(x, z, ChunkStatus.NOISE, true));
        WorldGenRegion region = new WorldGenRegion(level, center, chunks);
        // The receipt is recorded before enqueue. The seed is fixed at 5, the value callers pass
        // to QuarkTemplates.bounds.
        QuarkPending.observeFreshChunk(region, origin);
        return QuarkPending.enqueue(region, kind, origin, 5L, new CompoundTag(), bounds);
    }

    /** A column at y 61 whose 13 by 13 surroundings are all ocean, or all land. */
    static BlockPos site(ServerLevel level, boolean ocean) {
        // Steps x by 16 from 96 along z 96 with no upper limit, so the loop only returns on a
        // match. Each candidate tests 169 biome samples at y 61, from x-6 to x+6 and z 90 to 102.
        for (int x = 96; ; x += 16) {
            boolean all = true;
            // &= keeps all true only while every sample's ocean tag equals the wanted value.
            for (int dx = -6; dx <= 6; dx++) for (int dz = -6; dz <= 6; dz++) all &= level.getBiome(new BlockPos(x + dx, 61, 96 + dz)).is(BiomeTags.IS_OCEAN) == ocean;
            if (all) return new BlockPos(x, 61, 96);
        }
    }

    /** The positions of each block in the box. */
    static Map<Block, List<BlockPos>> blocks(ServerLevel level, BoundingBox box) {
        Map<Block, List<BlockPos>> found = new HashMap<>();
        // y is clamped to the level's build range, so a box reaching past it is scanned only where
        // blocks exist; every position, air included, lands in the list of its block.
        for (int x = box.minX(); x <= box.maxX(); x++) for (int y = Math.max(box.minY(), level.getMinY()); y <= Math.min(box.maxY(), level.getMaxY()); y++)
            for (int z = box.minZ(); z <= box.maxZ(); z++) found.computeIfAbsent(level.getBlockState(new BlockPos(x, y, z)).getBlock(), b -> new ArrayList<>()).add(new BlockPos(x, y, z));
        return found;
    }

    static String loot(ServerLevel level, BlockPos pos) { return ((RandomizableContainerBlockEntity) level.getBlockEntity(pos)).getLootTable().identifier().toString(); }

    @Test
    void generatedDungeonAndCrystalCaveAreBuiltOnTheServerTicks() {
        long dungeons = count("queue_quark_dungeon_committed"), caves = count("queue_quark_crystal_committed");
        MinecraftServer server = start(4);
        try {
            ServerLevel level = server.overworld();
            // Tick 0 always runs; after it the loop continues while anything is pending, up to 200
            // ticks.
            for (int tick = 0; tick < 200 && (tick == 0 || !data(level).pending.isEmpty()); tick++) server.tick();
            assertEquals(dungeons + 1, count("queue_quark_dungeon_committed"));
            assertEquals(caves + 1, count("queue_quark_crystal_committed"));
            // actual_commits holds one map per commit, with its kind and write count; sorting the
            // kinds makes the check independent of commit order.
            @SuppressWarnings("unchecked") List<Map<String, Object>> listed = (List<Map<String, Object>>) QuarkPending.metrics(level).get("actual_commits");
            assertEquals(List.of("quark:crystal", "quark:dungeon"), listed.stream().map(row -> (String) row.get("kind")).sorted().toList());
            assertTrue(listed.stream().allMatch(row -> (Integer) row.get("writes") > 0));
            for (CompoundTag receipt : data(level).commits) {
                // A receipt stores its bounds as six ints, min x, y, z and then max x, y, z, the
                // order BoundingBox's constructor takes.
                int[] b = receipt.getIntArray("bounds").orElseThrow();
                Map<Block, List<BlockPos>> found = blocks(level, new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5]));
                if (receipt.getStringOr("kind", "").equals("quark:dungeon")) {
                    // If the box has no chest or no spawner, found.get returns null and the loop
                    // throws, so a dungeon must contain both.
                    for (BlockPos chest : found.get(Blocks.CHEST)) assertEquals("quark:chests/dungeon", loot(level, chest));
                    for (BlockPos spawner : found.get(Blocks.SPAWNER))
                        assertTrue(List.of(EntityType.ZOMBIE, EntityType.SKELETON, EntityType.SPIDER).contains(((SpawnerBlockEntity) level.getBlockEntity(spawner)).getEntityId()));
                } else {
                    // The crystal cave must contain both amethyst and rose quartz.
                    assertTrue(found.containsKey(Blocks.AMETHYST_BLOCK) && found.containsKey(QuarkWorldFeature.roseQuartz().getBlock()));
                    // Terrain has no emerald ore in deepslate: the walls do, and no stone ores below y 0.
                    assertTrue(found.containsKey(Blocks.DEEPSLATE_EMERALD_ORE));
                    // getOrDefault lets an ore that doesn't appear at all pass the check.
                    for (Block ore : List.of(Blocks.COAL_ORE, Blocks.EMERALD_ORE, Blocks.DIAMOND_ORE)) assertTrue(found.getOrDefault(ore, List.of()).stream().allMatch(pos -> pos.getY() >= 0));
                }
            }
        } finally {
            server.stop();
        }
    }

    @Test
    void queuedShipIsBuiltWithItsCrewLootAndCannons() {
        long ships = count("queue_quark_ship_committed");
        MinecraftServer server = start(0);
        try {
            ServerLevel level = server.overworld();
            BlockPos origin = site(level, true);
            // The template bounds use seed 5, the same seed that queue passes to enqueue.
            BoundingBox bounds = QuarkTemplates.bounds(level, "pirate_ship", origin, 5L);
            assertTrue(queue(level, "quark:ship", origin, bounds));
            // Ticks up to 100 times until the ship commit counter moves.
            for (int tick = 0; tick < 100 && count("queue_quark_ship_committed") == ships; tick++) server.tick();
            assertEquals(ships + 1, count("queue_quark_ship_committed"));
            Map<Block, List<BlockPos>> found = blocks(level, bounds);
            // The built ship must have no structure blocks left in it.
            assertTrue(!found.containsKey(Blocks.STRUCTURE_BLOCK));
            for (BlockPos chest : found.get(Blocks.CHEST)) assertEquals("quark:chests/pirate_chest", loot(level, chest));
            // There must be exactly two dispensers, each with a fire charge in its first slot.
            assertEquals(2, found.get(Blocks.DISPENSER).size());
            for (BlockPos cannon : found.get(Blocks.DISPENSER)) assertSame(Items.FIRE_CHARGE, ((RandomizableContainerBlockEntity) level.getBlockEntity(cannon)).items().getFirst().getItem());
            List<Entity> entities = new ArrayList<>();
            // Shifting right by 4 gives the chunks the bounds touch, so a box from x 90 to 120
            // covers chunks 5 to 7; the entities of each chunk are gathered.
            for (int x = bounds.minX() >> 4; x <= bounds.maxX() >> 4; x++) for (int z = bounds.minZ() >> 4; z <= bounds.maxZ() >> 4; z++)
                entities.addAll(level.getChunkSource().getChunkNow(x, z).entities());
            Map<Object, Pirate> crew = new HashMap<>();
            // Crew are persistent pirates with leather helmets, keyed by main-hand item. A second
            // pirate with the same weapon would overwrite an entry, and the key-set check demands
            // exactly a bow, an iron sword and a diamond sword.
            for (Entity entity : entities) if (entity instanceof Pirate pirate && pirate.isPersistenceRequired() && pirate.getItemBySlot(EquipmentSlot.HEAD).getItem() == Items.LEATHER_HELMET)
                crew.put(pirate.getItemBySlot(EquipmentSlot.MAINHAND).getItem(), pirate);
            assertEquals(Set.of(Items.BOW, Items.IRON_SWORD, Items.DIAMOND_SWORD), crew.keySet());
            Pirate captain = crew.get(Items.DIAMOND_SWORD);
            // The captain, the pirate with the diamond sword, must have 60 maximum health and be
            // at full health.
            assertEquals(List.of(60F, 60F), List.of(captain.getMaxHealth(), captain.getHealth()));
            assertSame(Items.CHAINMAIL_CHESTPLATE, captain.getItemBySlot(EquipmentSlot.CHEST).getItem());
            Entity parrot = captain.getPassengers().getFirst();
            // The captain's first passenger must be a parrot that rides it and is among the
            // gathered entities.
            assertTrue(parrot instanceof Parrot && parrot.getVehicle() == captain && entities.contains(parrot));
        } finally {
            server.stop();
        }
    }

    /** A plan of that mode writing cobblestone over the block, which is put there first. */
    static QuarkPlan over(ServerLevel level, QuarkPlan.Mode mode, BlockPos pos, Block there) {
        // Flag 2 notifies clients without neighbour updates. The block is placed before the plan
        // records its write, which is what lets the stale case change it afterwards.
        level.setBlock(pos, there.defaultBlockState(), 2);
        QuarkPlan plan = new QuarkPlan(level, pos, mode, "probe");
        plan.set(pos, Blocks.COBBLESTONE.defaultBlockState());
        return plan;
    }

    /**
     * A refused plan must write 0 blocks and raise that reason's probe_rejected_ counter by
     * exactly one; the reason is the assertion message.
     */
    static void refused(String reason, QuarkPlan plan) {
        long before = count("probe_rejected_" + reason);
        assertEquals(0, plan.commit(), reason);
        assertEquals(before + 1, count("probe_rejected_" + reason), reason);
    }

    @Test
    void planRefusalsAndQueueOutcomesAreCounted() throws Exception {
        // Baselines for the three queue outcomes the end of the test expects.
        long changed = count("queue_quark_ship_source_changed"), old = count("queue_quark_dungeon_old_full_chunk"), timeout = count("queue_quark_unknown_timeout");
        MinecraftServer server = start(0);
        try {
            ServerLevel level = server.overworld(), nether = server.getLevel(Level.NETHER);
            // The plan writes only unchanged blocks that the stand-in's tags and properties call natural.
            BlockPos at = new BlockPos(8, 200, 8);
            // The nine blocks that the CAVE plan must accept as natural.
            Block[] natural = {Blocks.AIR, Blocks.VINE, Blocks.TUFF, Blocks.DEEPSLATE_COAL_ORE, Blocks.CLAY, Blocks.DIRT, Blocks.OAK_LEAVES, Blocks.SAND, Blocks.CALCITE};
            QuarkPlan carve = new QuarkPlan(level, at, QuarkPlan.Mode.CAVE, "probe");
            // Each block sits one above at, offset 0 to 8 along x, and gets cobblestone in the
            // same plan, so a result of 9 means every one was accepted.
            for (int i = 0; i < natural.length; i++) { level.setBlock(at.offset(i, 1, 0), natural[i].defaultBlockState(), 2); carve.set(at.offset(i, 1, 0), Blocks.COBBLESTONE.defaultBlockState()); }
            assertEquals(natural.length, carve.commit());
            refused("fluid", over(level, QuarkPlan.Mode.CAVE, at, Blocks.WATER));
            refused("non_natural", over(level, QuarkPlan.Mode.CAVE, at.offset(1, 0, 0), Blocks.OAK_PLANKS));
            // In SHIP mode stone counts as non-natural. The CAVE plans below also use stone and
            // are refused only for other reasons.
            refused("non_natural", over(level, QuarkPlan.Mode.SHIP, at.offset(2, 0, 0), Blocks.STONE));
            List<Map<String, Object>> rows = QuarkWorldFeature.rejectedNaturalStates();
            // The last two rows of rejectedNaturalStates name the planks and the stone refused
            // just above, in that order.
            assertEquals(List.of("minecraft:oak_planks", "minecraft:stone"), rows.subList(rows.size() - 2, rows.size()).stream().map(row -> row.get("block")).toList());
            refused("unbreakable", over(level, QuarkPlan.Mode.CAVE, at.offset(3, 0, 0), Blocks.BEDROCK));
            refused("block_entity", over(level, QuarkPlan.Mode.CAVE, at.offset(4, 0, 0), Blocks.CHEST));
            QuarkPlan stale = over(level, QuarkPlan.Mode.CAVE, at.offset(5, 0, 0), Blocks.STONE);
            // Changing the block to dirt after the plan recorded stone makes the plan stale.
            level.setBlock(at.offset(5, 0, 0), Blocks.DIRT.defaultBlockState(), 2);
            refused("stale", stale);
            QuarkPlan far = over(level, QuarkPlan.Mode.CAVE, at.offset(6, 0, 0), Blocks.STONE);
            // A second write 97 blocks further along x gets the whole plan refused for write
            // bounds; commit writes 0, not just the first block.
            far.set(at.offset(6 + 97, 0, 0), Blocks.COBBLESTONE.defaultBlockState());
            refused("write_bounds", far);
            // The file names three realms and a one-block abyssal box at 16, 200, 8 in the
            // Overworld. That is at.offset(8, 0, 0), so the next plan is refused for protection.
            Files.writeString(world.resolve(StructureAuthority.FILE), "{\"realms\": [\"minecraft:overworld\", \"minecraft:the_nether\", \"minecraft:the_end\"],"
                + " \"abyssal\": {\"minecraft:overworld\": [[16, 200, 8, 16, 200, 8]]}}");
            refused("protection", over(level, QuarkPlan.Mode.CAVE, at.offset(8, 0, 0), Blocks.STONE));
            // The queue: a ship site on land fails the handler's check.
            BlockPos land = site(level, false);
            assertTrue(queue(level, "quark:ship", land, QuarkTemplates.bounds(level, "pirate_ship", land, 5L)));
            // A kind that has no handler waits out its 2,400 ticks.
            BlockPos lone = land.offset(0, 0, 64);
            // A one-block box at y 61, 64 blocks along z from the land site.
            assertTrue(queue(level, "quark:unknown", lone, new BoundingBox(lone.getX(), 61, lone.getZ(), lone.getX(), 61, lone.getZ())));
            // quark's generation records no fresh receipts outside the Overworld: the Nether site reaches into chunks that have none.
            BlockPos edge = new BlockPos(160, 40, 160);
            assertTrue(queue(nether, "quark:dungeon", edge, QuarkTemplates.bounds(nether, "dungeon_0", edge, 5L)));
            // Ticks up to 2,500 times, past the 2,400-tick timeout, while either dimension has
            // pending rows; tick 0 always runs.
            for (int tick = 0; tick < 2_500 && (tick == 0 || !data(level).pending.isEmpty() || !data(nether).pending.isEmpty()); tick++) server.tick();
            // Each of the three outcomes is counted exactly once.
            assertEquals(List.of(changed + 1, old + 1, timeout + 1), List.of(count("queue_quark_ship_source_changed"), count("queue_quark_dungeon_old_full_chunk"), count("queue_quark_unknown_timeout")));
        } finally {
            server.stop();
        }
    }
}
