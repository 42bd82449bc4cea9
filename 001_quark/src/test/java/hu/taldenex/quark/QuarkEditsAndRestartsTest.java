/*
 * Starts dedicated servers over one temporary world folder and reads the pending-generation
 * journal, QuarkPending.Data, from the overworld's data storage. The first test places glass on
 * every queued origin, breaks a block and places two more, expects each to count as an exact
 * player edit, and after the queue drains finds the glass intact and no receipt carrying a
 * request's seed. The second stops a server with requests still pending, lets later servers on the
 * same folder resume and complete them, and shows that enqueueing a completed request again only
 * bumps the duplicate counter. The third rewrites the saved journal three ways and expects startup
 * to fail with a matching root-cause message.
 */
package hu.taldenex.quark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Player edits, and the journal across restarts. */
class QuarkEditsAndRestartsTest {
    /**
     * JUnit gives each test a fresh directory; within one test every server reopens this same
     * folder, which is what carries the journal from one server to the next.
     */
    @TempDir Path world;

    /**
     * Returns the journal the level's data storage holds, creating an empty one when none is
     * stored yet.
     */
    private static QuarkPending.Data data(ServerLevel level) { return level.getDataStorage().computeIfAbsent(QuarkPending.Data.TYPE); }

    private static void tickUntilDone(MinecraftServer server) {
        // Ticks at most 600 times and stops early once nothing is pending; the assert after the
        // loop turns reaching the cap into a failure instead of a silent pass.
        for (int tick = 0; tick < 600 && !data(server.overworld()).pending.isEmpty(); tick++) server.tick();
        assertTrue(data(server.overworld()).pending.isEmpty());
    }

    @Test
    void aPlayerEditKeepsEveryCommitOffTheEditedBlock() {
        ModLoader.load(Dist.DEDICATED_SERVER);
        // Seed 3 and radius 3 generate the area around spawn; the assert two lines down needs at
        // least one queued request after a single tick.
        MinecraftServer server = new MinecraftServer(world, 3L);
        server.start(3);
        try {
            ServerLevel overworld = server.overworld();
            // The pending rows are copied after this one tick, before later ticks commit or remove
            // them.
            server.tick();
            List<QuarkPending.Request> queued = List.copyOf(data(overworld).pending.values());
            assertFalse(queued.isEmpty());
            Player player = EntityType.PLAYER.create(overworld, EntitySpawnReason.COMMAND);
            // Glass on every origin before any commit marks each origin as player-edited, and
            // later the queue must leave that glass in place.
            for (QuarkPending.Request request : queued) assertTrue(player.placeBlock(request.origin(), Blocks.GLASS.defaultBlockState()));
            // A break and each block of a multi-placement count as edits too.
            assertTrue(player.breakBlock(new BlockPos(0, -64 + 1, 0)));
            assertTrue(player.placeBlocks(Map.of(new BlockPos(0, 200, 0), Blocks.GLASS.defaultBlockState(), new BlockPos(0, 201, 0), Blocks.GLASS.defaultBlockState())));
            // Expected edits are one per queued origin, plus the break, plus the two blocks of the
            // multi-placement; with 4 queued requests that is 7.
            assertEquals(queued.size() + 3, QuarkPending.metrics(overworld).get("exact_player_edits"));
            tickUntilDone(server);
            for (QuarkPending.Request request : queued) {
                assertTrue(overworld.getBlockState(request.origin()).is(Blocks.GLASS), request.kind());
                // Receipts are matched to requests by their seed field; getLongOr yields 0 for a
                // receipt without one.
                assertTrue(data(overworld).commits.stream().noneMatch(commit -> commit.getLongOr("seed", 0) == request.seed()), request.kind());
            }
        } finally {
            // Stopping in finally shuts the server down even when an assertion fails.
            server.stop();
        }
    }

    @Test
    void pendingRequestsResumeAfterARestartAndCommitOnce() {
        ModLoader.load(Dist.DEDICATED_SERVER);
        MinecraftServer first = new MinecraftServer(world, 42L);
        first.start(3);
        // The first server is stopped without a tick, and the test relies on this to leave
        // requests pending in the saved journal.
        first.stop();
        MinecraftServer second = new MinecraftServer(world, 0L);
        // The non-empty check below is what shows that the pending rows survived the first
        // server's stop and were read back by this one.
        second.start(0);
        List<QuarkPending.Request> resumed;
        Set<String> completed;
        try {
            resumed = List.copyOf(data(second.overworld()).pending.values());
            assertFalse(resumed.isEmpty());
            tickUntilDone(second);
            // The completed ids are copied so that the third server's journal can be compared
            // against them after this server stops.
            completed = Set.copyOf(data(second.overworld()).completed);
            for (QuarkPending.Request request : resumed) assertTrue(completed.contains(request.id()));
        } finally {
            second.stop();
        }
        MinecraftServer third = new MinecraftServer(world, 0L);
        third.start(0);
        try {
            ServerLevel overworld = third.overworld();
            int commits = data(overworld).commits.size();
            QuarkPending.Request again = resumed.getFirst();
            // Shifting right by 4 turns block coordinates into chunk coordinates: x 37 gives chunk
            // 2, and x -1 gives chunk -1.
            ChunkPos center = new ChunkPos(again.origin().getX() >> 4, again.origin().getZ() >> 4);
            Map<ChunkPos, ChunkAccess> chunks = new LinkedHashMap<>();
            // Builds the 3 by 3 block of NOISE-status chunks around the origin's chunk, the same
            // shape of region generation hands to enqueue.
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                chunks.put(new ChunkPos(center.x() + dx, center.z() + dz), overworld.getChunkSource().getChunk(center.x() + dx, center.z() + dz, ChunkStatus.NOISE, true));
            long duplicates = QuarkGenerationTest.count("queue_duplicate_or_backpressure");
            // enqueue still answers true for an id that is already completed. The refusal shows
            // only as the duplicate counter rising by one, with the completed set and the commit
            // count unchanged after 20 ticks.
            assertTrue(QuarkPending.enqueue(new WorldGenRegion(overworld, center, chunks), again.kind(), again.origin(), again.seed(), again.payload(), again.bounds()));
            for (int tick = 0; tick < 20; tick++) third.tick();
            assertEquals(duplicates + 1, QuarkGenerationTest.count("queue_duplicate_or_backpressure"));
            assertEquals(completed, data(overworld).completed);
            assertEquals(commits, data(overworld).commits.size());
        } finally {
            third.stop();
        }
    }

    @Test
    void startupRefusesForeignMismatchedAndOversizedJournals() throws Exception {
        ModLoader.load(Dist.DEDICATED_SERVER);
        MinecraftServer first = new MinecraftServer(world, 42L);
        first.start(3);
        first.stop();
        Path journal = world.resolve("data/quark/pending_natural.dat");
        CompoundTag saved = NbtIo.readCompressed(journal, NbtAccounter.unlimitedHeap());
        // Each entry pairs the expected innermost failure message with an edit to the saved data
        // compound; LinkedHashMap runs them in the listed order.
        Map<String, java.util.function.Consumer<CompoundTag>> tampering = new LinkedHashMap<>();
        tampering.put("Foreign Quark pending source", data -> data.putLong("world_seed", 7L));
        tampering.put("Quark pending generation revision mismatch", data -> data.putString("revision", "another"));
        tampering.put("Quark pending exceeds the absolute bound", data -> {
            ListTag rows = new ListTag();
            CompoundTag row = (CompoundTag) data.getListOrEmpty("pending").getFirst();
            // Writes 273 rows, each a copy of the first saved row with its seed set to its index,
            // 0 through 272, so the rows are distinct and only their number is out of range.
            for (int i = 0; i < 273; i++) { CompoundTag copy = row.copy(); copy.putLong("seed", i); rows.add(copy); }
            data.put("pending", rows);
        });
        for (Map.Entry<String, java.util.function.Consumer<CompoundTag>> tamper : tampering.entrySet()) {
            // Each case starts from a fresh copy of the original journal, so only one field is
            // tampered with per startup.
            CompoundTag root = saved.copy();
            tamper.getValue().accept(root.getCompoundOrEmpty("data"));
            NbtIo.writeCompressed(root, journal);
            MinecraftServer server = new MinecraftServer(world, 0L);
            // The message is checked on the innermost cause, so any wrapping that start adds
            // around the refusal does not matter.
            Throwable failure = assertThrows(IllegalStateException.class, () -> server.start(0));
            while (failure.getCause() != null) failure = failure.getCause();
            assertEquals(tamper.getKey(), failure.getMessage());
        }
    }

}
