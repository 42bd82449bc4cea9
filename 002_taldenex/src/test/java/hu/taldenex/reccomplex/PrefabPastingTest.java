/*
 * Runs natural and enqueued prefab placement through a server's ticks, then the checks a commit
 * makes before and while pasting. start ticks 200 times so the spawn area's own requests are
 * drained before anything is measured. tickUntilDone ticks until the queue's pending metric
 * reaches 0. commitsRecheckAndRefuse registers a kind whose validate accepts everything, so each
 * refusal it counts comes from commit, through pasteCase. Counters live in static maps shared
 * across tests and are compared as increases.
 */
package hu.taldenex.reccomplex;

import static org.junit.jupiter.api.Assertions.*;

import hu.dmek.structureauthority.AuxiliaryReservations;
import hu.taldenex.quark.QuarkPending;
import hu.taldenex.quark.QuarkWorldFeature;

import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.*;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.*;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Natural prefabs (with the village processor inside their pastes) and direct placement through the server's ticks, then the checks a commit makes. */
class PrefabPastingTest {
    static final String HUT = "ruins/stone_hut";
    @TempDir Path world;

    /**
     * getOrDefault with a new adder reads a missing name as 0 without adding it to the map.
     */
    static long count(Map<String, LongAdder> counts, String name) { return counts.getOrDefault(name, new LongAdder()).sum(); }
    static long count(String name) { return count(PrefabPlacement.COUNTS, name); }

    MinecraftServer start(int radius) {
        ModLoader.load(Dist.DEDICATED_SERVER);
        MinecraftServer server = new MinecraftServer(world, 42L);
        server.start(radius);
        for (int tick = 0; tick < 200; tick++) server.tick(); // the spawn area's own requests
        return server;
    }

    static void tickUntilDone(MinecraftServer server) {
        // Always runs at least one tick, then stops once pending equals 0 or after 1000 ticks.
        for (int tick = 0; tick < 1000 && (tick == 0 || !QuarkPending.metrics(server.overworld()).get("pending").equals(0)); tick++) server.tick();
    }

    @Test
    @SuppressWarnings("unchecked")
    void naturalPrefabsArePastedOnTheGroundUnderWaterAndInTheNether() {
        // Read before start, because the natural prefabs commit while the spawn area generates.
        long huts = count("committed_" + HUT), domes = count("committed_ocean/glass_dome"), shrines = count("committed_nether/glowstone_shrine");
        MinecraftServer server = start(4);
        try {
            assertTrue(count("committed_" + HUT) > huts && count("committed_ocean/glass_dome") > domes);
            ServerLevel level = server.overworld();
            Set<ChestBlockEntity> chests = new HashSet<>();
            // For each SourcePlacement commit, gathers chests in the 3 by 3 chunks around its
            // origin. The set keeps chests found from overlapping neighbourhoods once.
            for (var commit : (List<Map<String, Object>>) QuarkPending.metrics(level).get("actual_commits")) {
                var origin = (List<Integer>) commit.get("origin");
                if (commit.get("kind").equals(SourcePlacement.KIND)) for (int dx = -16; dx <= 16; dx += 16) for (int dz = -16; dz <= 16; dz += 16)
                    for (var entity : level.getChunk(new BlockPos(origin.get(0) + dx, 0, origin.get(2) + dz)).blockEntities().values())
                        if (entity instanceof ChestBlockEntity chest) chests.add(chest);
            }
            // Exactly three distinct chests are found near the natural commits.
            assertEquals(3, chests.size());
            for (var chest : chests) {
                BlockPos at = chest.getBlockPos();
                var floor = level.getBlockState(at.below());
                var first = chest.items().get(0).getItem();
                assertTrue(chest.items().size() <= 3);
                // Sand under a chest marks the dome, and water three blocks above it shows it lies
                // under water.
                if (floor.is(Blocks.SAND)) // The dome on the sea floor, under water.
                    assertTrue(first == Items.WRITTEN_BOOK && !level.getBlockState(at.above(3)).getFluidState().isEmpty());
                else // The hut: its natural_floor took the ground's block, or dirt where that was air.
                    assertTrue((first == Items.BREAD || first == Items.APPLE) && (floor.is(Blocks.GRASS_BLOCK) || floor.is(Blocks.DIRT)), floor::toString);
            }
            // The nether generates nothing until chunks load there, so a ticket loads radius 3
            // around chunk (0, 0) before ticking.
            server.getLevel(Level.NETHER).getChunkSource().addTicketAndLoadWithRadius(new TicketType(0L, 0), new ChunkPos(0, 0), 3);
            for (int tick = 0; tick < 200; tick++) server.tick();
            assertTrue(count("committed_nether/glowstone_shrine") > shrines);
        } finally {
            server.stop();
        }
    }

    /** As generation does: the 3x3 terrain chunks around the center, each seen fresh by the queue. */
    static WorldGenRegion region(ServerLevel level, int center) {
        // Chunks load only to NOISE status, which leaves the terrain without decoration.
        Map<ChunkPos, ChunkAccess> chunks = new LinkedHashMap<>();
        for (int x = center - 1; x <= center + 1; x++) for (int z = center - 1; z <= center + 1; z++)
            chunks.put(new ChunkPos(x, z), level.getChunkSource().getChunk(x, z, ChunkStatus.NOISE, true));
        WorldGenRegion region = new WorldGenRegion(level, new ChunkPos(center, center), chunks);
        // Each chunk is reported fresh to the queue by its minimum block corner at y 0.
        for (ChunkPos pos : chunks.keySet()) QuarkPending.observeFreshChunk(region, new BlockPos(pos.getMinBlockX(), 0, pos.getMinBlockZ()));
        return region;
    }

    @Test
    void enqueuedPrefabsArePastedTurned() {
        MinecraftServer server = start(2);
        try {
            ServerLevel level = server.overworld();
            // Chunk 12 with its neighbours covers blocks 176 to 223, which contains both x 196 and
            // x 204.
            WorldGenRegion region = region(level, 12);
            // The heightmap gives the first free y, so subtracting 1 sets the origin on the top
            // ground block.
            BlockPos hut = new BlockPos(196, region.getHeight(Heightmap.Types.WORLD_SURFACE_WG, 196, 196) - 1, 196);
            BlockPos post = new BlockPos(204, region.getHeight(Heightmap.Types.WORLD_SURFACE_WG, 204, 196) - 1, 196);
            var ground = region.getBlockState(hut);
            long before = count("committed");
            assertTrue(PrefabPlacement.enqueue(region, HUT, hut, 7L, Rotation.CLOCKWISE_90));
            assertTrue(PrefabPlacement.enqueue(region, "camp/watch_post", post, 8L, Rotation.COUNTERCLOCKWISE_90));
            tickUntilDone(server);
            // Exactly two commits, one per enqueued prefab.
            assertEquals(before + 2, count("committed"));
            // The hut's chest, north-facing at (2, 1, 3), turned clockwise: east-facing at (-3, 1, 2).
            BlockPos chest = hut.offset(-3, 1, 2);
            assertEquals(Direction.EAST, level.getBlockState(chest).getValue(ChestBlock.FACING));
            assertFalse(((ChestBlockEntity) level.getBlockEntity(chest)).items().isEmpty());
            // The ground block at the hut's origin is left as it was.
            assertEquals(ground, level.getBlockState(hut));
            // The post's armor stand at (0.5, 1, 2.5), turned counterclockwise: (2.5, 1, 0.5).
            var stand = level.getChunk(post).entities().stream().filter(e -> e.getType() == EntityType.ARMOR_STAND).findFirst().orElseThrow();
            assertEquals(List.of(post.getX() + 2.5, post.getY() + 1.0, post.getZ() + 0.5), List.of(stand.getX(), stand.getY(), stand.getZ()));
        } finally {
            server.stop();
        }
    }

    /** Pastes the hut as a natural commit does, after making the case that the payload names. */
    @SuppressWarnings("unchecked")
    static int pasteCase(ServerLevel level, QuarkPending.Request request) throws ReflectiveOperationException {
        // A payload without a case reads as "", which prepares nothing.
        String name = request.payload().getStringOr("case", "");
        BlockPos wall = request.origin().above();
        // CACHE is private and holds templates by resource. The entry is removed in finally, so
        // the tile case's replacement and any other cached hut do not outlive this paste.
        var field = PrefabPlacement.class.getDeclaredField("CACHE");
        field.setAccessible(true);
        var cache = (Map<String, Object>) field.get(null);
        switch (name) {
            // Flag 2 updates clients without notifying neighbours, so the placed block stays as
            // set.
            case "planks" -> level.setBlock(wall, Blocks.OAK_PLANKS.defaultBlockState(), 2);
            case "chest" -> level.setBlock(wall, Blocks.CHEST.defaultBlockState(), 2);
            case "water", "underwater" -> level.setBlock(wall, Blocks.WATER.defaultBlockState(), 2);
            // Reserves the request's own bounds, so the paste finds its area already taken.
            case "reserved" -> AuxiliaryReservations.reserveFullyGenerated(level, "test", request.bounds()).orElseThrow();
            case "tile" -> { // The cached hut becomes one chest cell that carries a dispenser's tag.
                CompoundTag tile = new CompoundTag();
                tile.putString("id", "minecraft:dispenser");
                cache.put(HUT, new PrefabPlacement.Template(PrefabPlacement.digest(HUT),
                        List.of(new PrefabPlacement.Cell(BlockPos.ZERO, Blocks.CHEST.defaultBlockState(), tile)), List.of(), new BoundingBox(0, 0, 0, 0, 0, 0)));
            }
            default -> {}
        }
        try {
            // For stale, the paste is told the wall was stone, which differs from the block
            // actually there. Only the underwater case passes true for the last argument.
            return PrefabPlacement.pasteResolved(level, request, name.equals("stale") ? Map.of(wall.asLong(), Blocks.STONE.defaultBlockState()) : Map.of(), name.equals("underwater"));
        } finally {
            cache.remove(HUT);
        }
    }

    /**
     * The key is written last, so a key of sha256 or profile_sha256 overrides the correct digest.
     */
    static CompoundTag payload(String key, String value) {
        CompoundTag tag = new CompoundTag();
        tag.putString("resource", HUT); tag.putString("sha256", PrefabPlacement.digest(HUT)); tag.putString("rotation", "NONE");
        tag.putInt("generation", 0); tag.putString("profile_sha256", SourcePlacement.header(HUT, 0).digest());
        tag.putString(key, value);
        return tag;
    }

    @Test
    void commitsRecheckAndRefuse() {
        MinecraftServer server = start(2);
        // Validation always passes, so each refusal below is made by commit.
        QuarkPending.registerKind("test:paste", new QuarkPending.Handler() {
            public boolean validate(ServerLevel level, QuarkPending.Request request) { return true; }
            public int commit(ServerLevel level, QuarkPending.Request request) {
                try { return pasteCase(level, request); } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
            }
        });
        try {
            WorldGenRegion region = region(server.overworld(), 20);
            List<String> outcomes = List.of("rejected_existing_non_natural", "rejected_existing_tile_or_unbreakable", "rejected_reservation",
                    "rejected_source_changed_after_reservation", "rejected_tile_decode", "committed");
            List<Long> before = outcomes.stream().map(PrefabPastingTest::count).toList();
            long changed = count(QuarkWorldFeature.COUNTS, "queue_source_changed");
            // One hut each, in the air, 6 blocks apart.
            String[] cases = {"planks", "chest", "water", "underwater", "reserved", "stale", "tile"};
            for (int i = 0; i < cases.length; i++) {
                // Origins run from x 306 to 342 at y 150, inside the region of chunk 20, which
                // covers blocks 304 to 351.
                BlockPos origin = new BlockPos(306 + 6 * i, 150, 310);
                assertTrue(QuarkPending.enqueue(region, "test:paste", origin, 1L, payload("case", cases[i]), PrefabPlacement.bounds(region, HUT, origin, Rotation.NONE)));
            }
            // A changed digest or profile digest, or bounds that the catalog does not give, fail validation.
            BlockPos origin = new BlockPos(306, 150, 330);
            BoundingBox box = PrefabPlacement.bounds(region, HUT, origin, Rotation.NONE), column = SourcePlacement.envelope(region, HUT, 0, origin, Rotation.NONE);
            // These four requests use the real kinds with a wrong digest, wrong profile digest or
            // wrong bounds, and each fails validation.
            assertTrue(QuarkPending.enqueue(region, "reccomplex:prefab", origin, 1L, payload("sha256", "0"), box));
            assertTrue(QuarkPending.enqueue(region, "reccomplex:prefab", origin, 1L, payload("case", ""), new BoundingBox(box.minX(), box.minY(), box.minZ(), box.maxX() + 1, box.maxY(), box.maxZ())));
            assertTrue(QuarkPending.enqueue(region, SourcePlacement.KIND, origin, 1L, payload("sha256", "0"), column));
            assertTrue(QuarkPending.enqueue(region, SourcePlacement.KIND, origin, 1L, payload("profile_sha256", "0"), column));
            tickUntilDone(server);
            // Planks and water give the two non-natural refusals. Chest, reserved, stale and tile
            // give one refusal each, and underwater alone commits.
            assertEquals(List.of(2L, 1L, 1L, 1L, 1L, 1L), outcomes.stream().map(o -> count(o) - before.get(outcomes.indexOf(o))).toList());
            // Each of the four failed validations counts once as a changed source.
            assertEquals(changed + 4, count(QuarkWorldFeature.COUNTS, "queue_source_changed"));
            // Only the underwater case wrote: its wall replaced the water.
            for (int i = 0; i < cases.length; i++)
                assertEquals(cases[i].equals("underwater"), server.overworld().getBlockState(new BlockPos(306 + 6 * i, 151, 310)).is(Blocks.COBBLESTONE), cases[i]);
            // A paste refused after its reservation gives the reservation back.
            BoundingBox staleBox = PrefabPlacement.bounds(region, HUT, new BlockPos(306 + 6 * 5, 150, 310), Rotation.NONE);
            // Loads the chunk at the stale box's corner before reserving there.
            server.overworld().getChunkSource().getChunk(staleBox.minX() >> 4, staleBox.minZ() >> 4);
            // The reservation now succeeds, so the refused stale paste released the reservation it
            // had taken.
            assertTrue(AuxiliaryReservations.reserveFullyGenerated(server.overworld(), "test", staleBox).isPresent());
            // The seabed profile is the underwater one.
            assertTrue(SourcePlacement.load("ocean/glass_dome", 0).underwater() && !SourcePlacement.load(HUT, 0).underwater());
        } finally {
            server.stop();
        }
    }
}
