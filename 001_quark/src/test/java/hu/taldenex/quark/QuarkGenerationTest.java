/*
 * Starts dedicated servers and reads the static counters in QuarkWorldFeature.COUNTS to check
 * natural generation. In the Overworld, starting with radius 3 must call the feature, place
 * hanging roots and vines near spawn and queue sites. After one tick, every enqueued request must
 * be pending or completed, and every pending box must contain its origin. In the Nether, a direct
 * call to place must return false and leave the feature and enqueue counters unchanged.
 */
package hu.taldenex.quark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Natural generation through the biome modifier, Overworld only. */
class QuarkGenerationTest {
    @TempDir Path world;

    /**
     * COUNTS holds one LongAdder per counter name, created on first increment, so an absent name
     * reads as 0; QuarkQueueCommitTest and QuarkEditsAndRestartsTest reuse this method.
     */
    static long count(String name) { LongAdder adder = QuarkWorldFeature.COUNTS.get(name); return adder == null ? 0 : adder.sum(); }

    @Test
    void overworldChunksGetRootsAndVinesAndQueueSitesWithBounds() {
        ModLoader.load(Dist.DEDICATED_SERVER);
        // The counters are static and shared by every test in the JVM, so values read before the
        // server starts are the baseline the asserts compare with.
        long calls = count("feature_calls"), roots = count("cave_roots_blocks"), enqueued = count("queue_enqueued");
        MinecraftServer server = new MinecraftServer(world, 42L);
        server.start(3);
        try {
            assertTrue(count("feature_calls") > calls);
            assertTrue(count("cave_roots_blocks") > roots);
            assertTrue(count("queue_enqueued") > enqueued);
            List<BlockState> plants = new ArrayList<>();
            ServerLevel overworld = server.overworld();
            // Scans x and z from -16 to 15 and y from -48 to 51 around the origin for vines and
            // hanging roots.
            for (int x = -16; x < 16; x++) for (int z = -16; z < 16; z++) for (int y = -48; y < 52; y++) {
                BlockState state = overworld.getBlockState(new BlockPos(x, y, z));
                if (state.is(Blocks.VINE) || state.is(Blocks.HANGING_ROOTS)) plants.add(state);
            }
            assertTrue(plants.stream().anyMatch(state -> state.is(Blocks.VINE)));
            assertTrue(plants.stream().anyMatch(state -> state.is(Blocks.HANGING_ROOTS)));
            server.tick();
            QuarkPending.Data data = overworld.getDataStorage().computeIfAbsent(QuarkPending.Data.TYPE);
            // The enqueue difference equals pending plus completed rows, so after one tick no
            // enqueued request has been lost from the journal.
            assertEquals(count("queue_enqueued") - enqueued, data.pending.size() + data.completed.size());
            for (QuarkPending.Request request : data.pending.values()) assertTrue(request.bounds().isInside(request.origin()), request.kind());
        } finally {
            server.stop();
        }
    }

    @Test
    void otherDimensionsAreLeftAlone() {
        ModLoader.load(Dist.DEDICATED_SERVER);
        MinecraftServer server = new MinecraftServer(world, 42L);
        server.start(0);
        try {
            // The baseline is read after start, so only the Nether chunk load and the direct call
            // below can change these counters.
            long calls = count("feature_calls"), enqueued = count("queue_enqueued");
            ServerLevel nether = server.getLevel(Level.NETHER);
            nether.getChunkSource().addTicketAndLoadWithRadius(new TicketType(0L, 0), new ChunkPos(0, 0), 2);
            // place is called directly on the Nether with a fixed random source; it must return
            // false without adding to feature_calls or queue_enqueued.
            assertFalse(new QuarkWorldFeature().place(nether, nether.getChunkSource().getGenerator(), RandomSource.create(1L), BlockPos.ZERO));
            assertEquals(calls, count("feature_calls"));
            assertEquals(enqueued, count("queue_enqueued"));
        } finally {
            server.stop();
        }
    }
}
