/*
 * Exercises the QuarkPending and provenance methods that other mods call, with two kinds
 * registered once in the static block. RUIN commits the way AoA does: claim, reserve, check again,
 * write. BOOT is a bootstrap kind whose readiness predicate the tests steer through the static
 * flags and the payload. Each test starts a fresh server with seed 42 and radius 0, optionally
 * deleting the structure authority's history file. It then queues requests through WorldGenRegion
 * or enqueueBootstrap, ticks the server, and checks counters, journal metrics and provenance
 * answers.
 */
package hu.taldenex.quark;

import static hu.taldenex.quark.QuarkPending.*;
import static hu.taldenex.quark.QuarkRuinUpgradeProvenance.*;
import static hu.taldenex.quark.QuarkRuniumProvenance.*;
import static org.junit.jupiter.api.Assertions.*;

import hu.dmek.aoa.runium.FreshRuniumOrigin;
import hu.dmek.structureauthority.AuxiliaryReservations;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The methods other mods call; the handlers below stand in for those mods. */
class QuarkForOtherModsTest {
    static final String RUIN = "aoa3:ruined_frame", BOOT = "test:bootstrap";
    static final CompoundTag NONE = new CompoundTag();
    static final BlockPos SITE = new BlockPos(100, 70, 100);
    /**
     * ready feeds the bootstrap readiness predicate. actorsAtCommit and secondClaim record what
     * the handlers saw during commit, for tests to assert afterwards.
     */
    static volatile boolean ready = true, actorsAtCommit, secondClaim;

    static {
        // Registering a kind name a second time throws, as QuarkLoadTest shows for quark's own
        // kinds, so these registrations live in the static block, which runs once per class load.
        ModLoader.load(Dist.DEDICATED_SERVER);
        // As AoA does: claim, reserve, check again, write where permitted.
        registerKind(RUIN, new Handler() {
            public boolean validate(ServerLevel level, Request request) { return true; }
            // Returns the number of blocks written. It returns 0 when the first claim fails, when
            // the check after reservation fails or when canWrite refuses the origin; otherwise it
            // returns place's 1 or 0.
            public int commit(ServerLevel level, Request r) {
                if (!claimFreshRuinedFrameReservation(level, r, r.bounds())) return 0;
                // Claims the same request a second time and keeps the answer;
                // claimIsSingleAndForeignSeedOrEditOverflowIsRefused expects it to be false.
                secondClaim = claimFreshRuinedFrameReservation(level, r, r.bounds());
                // orElseThrow makes a refused reservation end the commit by exception before
                // anything is written.
                AuxiliaryReservations.Entry entry = AuxiliaryReservations.reserveFullyGenerated(level, "aoa3", r.bounds()).orElseThrow();
                // The finally step completes the reservation whether the check passes, fails or
                // throws, so no reservation is left open.
                try { return freshRuinedFrameAfterReservation(level, r, entry) ? canWrite(level, r.origin()) ? place(level, r.origin()) : 0 : 0; }
                finally { AuxiliaryReservations.complete(level.getServer(), entry.id()); }
            }
        });
        // The predicate passed after the handler throws for any payload holding a "throw" key and
        // otherwise returns ready, letting tests make readiness throw, fail or pass.
        registerBootstrapKind(BOOT, new BootstrapHandler() {
            public boolean validate(ServerLevel level, Request request) { return true; }
            // Records whether the entities of the origin's chunk were loaded at commit time; the
            // waiting test asserts they were.
            public int commit(ServerLevel level, Request r) { actorsAtCommit = level.areEntitiesLoaded(chunk(r.origin()).pack()); return place(level, r.origin()); }
            // Names the chunks whose entities must be loaded before commit; here that is only the
            // origin's chunk.
            public Set<ChunkPos> entityReadinessChunks(Request r) { return Set.of(chunk(r.origin())); }
        }, (level, r) -> { if (r.payload().contains("throw")) throw new IllegalStateException(); return ready; });
    }

    @TempDir Path world;
    MinecraftServer server;

    /**
     * A counter exists only after something has incremented it, so a missing one reads as 0 and
     * before-and-after differences still work.
     */
    static long count(String name) { var adder = QuarkWorldFeature.COUNTS.get(name); return adder == null ? 0 : adder.sum(); }
    static ChunkPos chunk(BlockPos pos) { return new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4); }
    /**
     * Gives a box 2r+1 wide in x and z and four blocks tall from the origin's y. around(SITE, 2)
     * spans x 98 to 102, y 70 to 73 and z 98 to 102.
     */
    static BoundingBox around(BlockPos o, int r) { return new BoundingBox(o.getX() - r, o.getY(), o.getZ() - r, o.getX() + r, o.getY() + 3, o.getZ() + r); }
    static Object metric(ServerLevel level, String name) { return metrics(level).get(name); }
    /**
     * Rebuilds a request from the same arguments the tests pass to enqueueBootstrap, so
     * bootstrapState can look it up.
     */
    static Request boot(long seed) { return new Request(BOOT, SITE, seed, NONE, around(SITE, 2)); }

    /**
     * Flag 3 updates neighbours and notifies clients. setBlock's answer, whether the state
     * changed, becomes a write count of 1 or 0.
     */
    static int place(ServerLevel level, BlockPos pos) { return level.setBlock(pos, Blocks.COBBLESTONE.defaultBlockState(), 3) ? 1 : 0; }

    ServerLevel start(boolean loseHistory) {
        server = new MinecraftServer(world, 42L);
        server.start(0);
        // Deleting the history file after start gives a world that has lost its history; the
        // assert fails if start never wrote the file.
        if (loseHistory) assertTrue(world.resolve("structure-authority-history.json").toFile().delete());
        return server.overworld();
    }

    /**
     * The handlers and flags are static, so ready is reset to keep a test that cleared it from
     * affecting the next one.
     */
    @AfterEach void stop() { server.stop(); ready = true; }

    /** As generation does: a ruined frame over the terrain-only chunks around cx, cz, witnessed by AoA. */
    static Request ruin(ServerLevel level, int cx, int cz, long seed, boolean admitted) {
        // Loads the 3 by 3 chunks around cx, cz at NOISE status, marks each as witnessed, and
        // builds the region that enqueue receives.
        Map<ChunkPos, ChunkAccess> chunks = new HashMap<>();
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            ChunkAccess chunk = level.getChunkSource().getChunk(cx + dx, cz + dz, ChunkStatus.NOISE, true);
            FreshRuniumOrigin.witnessedProto(chunk);
            chunks.put(chunk.getPos(), chunk);
        }
        WorldGenRegion region = new WorldGenRegion(level, new ChunkPos(cx, cz), chunks);
        // Origin is the middle of chunk cx, cz at y 240; chunk 8, 8 gives 136, 240, 136, as the
        // provenance test asserts.
        BlockPos origin = new BlockPos(cx * 16 + 8, 240, cz * 16 + 8);
        observeFreshChunk(region, origin);
        // enqueue answers only with a boolean, so the method asserts that answer equals admitted
        // and then returns an equal request built separately.
        assertEquals(admitted, enqueue(region, RUIN, origin, seed, NONE, around(origin, 3)));
        return new Request(RUIN, origin, seed, NONE, around(origin, 3));
    }

    /** Unnamed requests far away until one is refused; returns how many got in. */
    static int fillGeneral(ServerLevel level) {
        // Uses an empty region, a far origin and a 2 by 2 by 2 box. Each request's seed is the
        // count admitted so far, so rows differ, and the loop ends only when enqueue refuses.
        WorldGenRegion region = new WorldGenRegion(level, new ChunkPos(0, 0), Map.of());
        int admitted = 0;
        while (enqueue(region, "test:filler", new BlockPos(100_000, 0, 0), admitted, NONE, new BoundingBox(100_000, 0, 0, 100_001, 1, 1))) admitted++;
        return admitted;
    }

    /** A world that lost its history commits a ruin at chunk 8, 8 raised before partitioning (not named). */
    ServerLevel committedRuin() {
        ServerLevel level = start(true);
        long committed = count("queue_aoa3_ruined_frame_committed");
        // The ruin is queued before the first tick, and it is admitted.
        ruin(level, 8, 8, 1L, true);
        server.tick();
        fillGeneral(level);
        // The ticket loads chunk 8, 8 with radius 1 so that the ruin can commit; five ticks must
        // then yield exactly one committed ruin.
        level.getChunkSource().addTicketAndLoadWithRadius(new TicketType(0L, 0), new ChunkPos(8, 8), 1);
        for (int i = 0; i < 5; i++) server.tick();
        assertEquals(committed + 1, count("queue_aoa3_ruined_frame_committed"));
        return level;
    }

    @Test
    void bootstrapWaitsThenIsReadyOnceItsActorsLoad() {
        ServerLevel level = start(false);
        // Before enqueue the request is UNKNOWN. After enqueue it is WAITING until its actors'
        // chunk loads, then READY.
        assertEquals(BootstrapState.UNKNOWN, bootstrapState(level, boot(5L)));
        long actorTickets = count("queue_bootstrap_entity_requested");
        assertTrue(enqueueBootstrap(level, BOOT, SITE, 5L, NONE, around(SITE, 2)));
        assertEquals(BootstrapState.WAITING, bootstrapState(level, boot(5L)));
        // Ticks up to 600 times while the state is still WAITING.
        for (int i = 0; i < 600 && bootstrapState(level, boot(5L)) == BootstrapState.WAITING; i++) server.tick();
        assertEquals(BootstrapState.READY, bootstrapState(level, boot(5L)));
        // Exactly one entity-readiness ticket is requested for this bootstrap.
        assertEquals(actorTickets + 1, count("queue_bootstrap_entity_requested"));
        assertTrue(actorsAtCommit);
        assertTrue(level.getBlockState(SITE).is(Blocks.COBBLESTONE));
    }

    @Test
    void bootstrapReadinessThatFailsOrThrowsRejects() {
        ServerLevel level = start(false);
        CompoundTag throwing = new CompoundTag(); throwing.putBoolean("throw", true);
        // A predicate that throws gets the enqueue refused instead of letting the exception
        // escape.
        assertFalse(enqueueBootstrap(level, BOOT, SITE, 6L, throwing, around(SITE, 2)));
        // This call differs from the admitted one below only in its box, whose top at y 400 gets
        // it refused.
        assertFalse(enqueueBootstrap(level, BOOT, SITE, 6L, NONE, new BoundingBox(98, 70, 98, 102, 400, 102)));
        assertTrue(enqueueBootstrap(level, BOOT, SITE, 6L, NONE, around(SITE, 2)));
        // With ready cleared, bootstrapState reports REJECTED immediately, before any tick.
        ready = false;
        assertEquals(BootstrapState.REJECTED, bootstrapState(level, boot(6L)));
        long changed = count("queue_bootstrap_source_changed");
        // Ticks up to 600 times until the queue counts the source change for this request.
        for (int i = 0; i < 600 && count("queue_bootstrap_source_changed") == changed; i++) server.tick();
        ready = true;
        // The stored outcome stays a rejection though the predicate holds again.
        assertEquals(BootstrapState.REJECTED, bootstrapState(level, boot(6L)));
    }

    @Test
    void incompleteAuthorityCommitsOnlyFreshRuinedFramesAndWithdrawsLostOnes() {
        ServerLevel level = start(true);
        server.tick();
        long committed = count("queue_committed"), predicted = count("queue_aoa3_ruined_frame_fresh_prediction");
        long withdrawn = count("queue_named_ruin_proof_lost_withdrawn");
        // The spawn chunk 0, 0 is full and unwitnessed, inside the guard of the ruins at chunk 1, 0.
        for (long seed = 2; seed < 17; seed++) ruin(level, 1, 0, seed, true);
        // The loop above queued 15 ruins at chunk 1, 0 (seeds 2 to 16), so this fresh one makes 16
        // named ruins, and the ruin with seed 17 below is refused.
        Request fresh = ruin(level, 8, 8, 1L, true);
        ruin(level, 1, 0, 17L, false);
        assertEquals(16, metric(level, "named_ruin_pending"));
        fillGeneral(level);
        // The 240 general rows plus the 16 named ones fill the 256 slots a world has.
        assertEquals(240, metric(level, "general_pending"));
        // Loading chunk 8, 8 with radius 1 lets only the fresh ruin commit during the 20 ticks
        // that follow.
        level.getChunkSource().addTicketAndLoadWithRadius(new TicketType(0L, 0), new ChunkPos(8, 8), 1);
        for (int i = 0; i < 20; i++) server.tick();
        assertEquals(predicted + 1, count("queue_aoa3_ruined_frame_fresh_prediction"));
        assertEquals(committed + 1, count("queue_committed"));
        assertTrue(level.getBlockState(fresh.origin()).is(Blocks.COBBLESTONE));
        // The 15 ruins next to the full, unwitnessed spawn chunk are withdrawn, and with the fresh
        // one committed the named count falls to 0.
        assertEquals(withdrawn + 15, count("queue_named_ruin_proof_lost_withdrawn"));
        assertEquals(0, metric(level, "named_ruin_pending"));
    }

    @Test
    void provenanceAnswersFromTheJournalOnServerThreadOnly() {
        ServerLevel level = committedRuin();
        Request ruin = committedRuins(level).getFirst();
        BlockPos cell = ruin.origin();
        assertEquals(new BlockPos(136, 240, 136), cell);
        assertTrue(untouchedRecordedCell(level, ruin, cell));
        // The ruin's box, around(origin, 3), spans x 133 to 139, so x 140 lies outside it and is
        // not a recorded cell.
        assertFalse(untouchedRecordedCell(level, ruin, cell.offset(4, 0, 0)));
        ChunkPos at = new ChunkPos(8, 8), far = new ChunkPos(10, 10);
        // Both corners of farBox, x and z 168 and 170, shift down to chunk 10, so the box sits
        // inside chunk far.
        BoundingBox farBox = new BoundingBox(168, 60, 168, 170, 62, 170);
        assertTrue(hasReceipt(level, at));
        assertFalse(hasReceipt(level, new ChunkPos(40, 40)));
        assertTrue(untouched(level, at, ruin.bounds()));
        // Chunk 8, 8 is untouched but not fresh-untouched; chunk 10, 10 is fresh-untouched, while
        // chunk 40, 40 without a receipt is not.
        assertFalse(freshUntouched(level, at, ruin.bounds()));
        assertTrue(freshUntouched(level, far, farBox));
        assertFalse(freshUntouched(level, new ChunkPos(40, 40), farBox));
        // Queuing and ticking a ruin at chunk 10, 10 makes the same far box stop counting as
        // fresh-untouched.
        ruin(level, 10, 10, 3L, true);
        server.tick();
        assertFalse(freshUntouched(level, far, farBox));
        // A player edit at the origin spoils that one cell; the cell above still counts as
        // untouched, while the ruin's whole bounds no longer do.
        playerEdit(level, cell);
        assertFalse(untouchedRecordedCell(level, ruin, cell));
        assertTrue(untouchedRecordedCell(level, ruin, cell.above()));
        assertFalse(untouched(level, at, ruin.bounds()));
        // Each query is run on a common-pool thread instead of the server's, and must throw
        // IllegalStateException, which get wraps in ExecutionException.
        for (Runnable call : new Runnable[] {() -> committedRuins(level), () -> hasReceipt(level, at)})
            assertInstanceOf(IllegalStateException.class, assertThrows(ExecutionException.class, () -> CompletableFuture.runAsync(call).get()).getCause());
    }

    @Test
    void namedSlotsAndLegacyLoansAdmitOnlyFreshRuinedFrames() {
        // A new world starts with all 256 slots general.
        fillGeneral(start(false));
        // Filling a world with history accepts 256 general rows; the server is then stopped and
        // restarted with its history deleted.
        assertEquals(256, metric(server.overworld(), "general_pending"));
        server.stop();
        ServerLevel level = start(true);
        long borrowed = count("queue_named_ruin_legacy_borrowed");
        ruin(level, 8, 8, 99L, false); // no loan before a tick sees the history barrier
        server.tick();
        // Past 256 rows only named ruins get in, on loans from the legacy backlog, sixteen at most.
        assertEquals(0, fillGeneral(level));
        // Seeds 0 to 15 are admitted on loans; the seventeenth ruin, seed 16, finds the loans used
        // up.
        for (long seed = 0; seed < 16; seed++) ruin(level, 8, 8, seed, true);
        ruin(level, 8, 8, 16L, false);
        server.tick();
        assertEquals(borrowed + 16, count("queue_named_ruin_legacy_borrowed"));
        assertEquals(16, metric(level, "legacy_backlog_borrowed"));
        // The 256 general rows plus the 16 borrowed ones make 272 pending in total.
        assertEquals(272, metric(level, "global_pending"));
    }

    @Test
    void claimIsSingleAndForeignSeedOrEditOverflowIsRefused() {
        ServerLevel level = committedRuin();
        // The handler's second claim inside its own commit was refused.
        assertFalse(secondClaim);
        Request ruin = committedRuins(level).getFirst();
        assertFalse(claimFreshRuinedFrameReservation(level, ruin, ruin.bounds()));
        Data data = level.getDataStorage().computeIfAbsent(Data.TYPE);
        // Bumping the journal's seed makes it look foreign: committedRuins throws and hasReceipt
        // answers false until the seed is restored.
        data.seed++;
        assertThrows(IllegalStateException.class, () -> committedRuins(level));
        assertFalse(hasReceipt(level, new ChunkPos(8, 8)));
        data.seed--;
        // Makes 1,000,001 player edits far from the ruin, x from -1,000,000 down to -2,000,000, to
        // overflow the edit record. After that, every provenance answer here is negative and
        // bootstrap enqueue is refused.
        for (int i = 0; i <= 1_000_000; i++) playerEdit(level, new BlockPos(-1_000_000 - i, 0, 0));
        assertTrue(committedRuins(level).isEmpty());
        assertFalse(untouchedRecordedCell(level, ruin, ruin.origin()));
        assertFalse(hasReceipt(level, new ChunkPos(8, 8)));
        assertFalse(enqueueBootstrap(level, BOOT, SITE, 7L, NONE, around(SITE, 2)));
    }
}
