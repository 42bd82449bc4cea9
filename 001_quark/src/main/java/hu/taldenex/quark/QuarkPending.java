/*
 * Holds structure placement requests raised during chunk generation and commits them later, only
 * into chunks this queue saw being generated and at positions no player has edited. Generation
 * threads call enqueue and observeFreshChunk, which put requests and fresh-chunk receipts into a
 * per-level Inbox under a global admission ledger guarded by ADMISSION. tick drains each Inbox
 * into the level's saved Data, loads the padded footprint of one active request per level, and
 * lets a registered Handler commit at most one request per call. prepareServer must run before any
 * level Data is read, so the ledger starts precharged with the persisted rows; stop drains and
 * resets everything. While the Overworld structure authority is incomplete, only fresh ruined
 * frames may commit, through a prediction and reservation handshake guarded by thread-local
 * permits.
 */
package hu.taldenex.quark;

import hu.dmek.aoa.runium.FreshRuinedFrameCoverage;
import hu.dmek.aoa.runium.FreshRuniumOrigin;
import hu.dmek.structureauthority.AuxiliaryReservations;
import hu.dmek.structureauthority.StructureAuthority;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkType;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.SavedDataStorage;

/** Queue of structure requests that are committed only into freshly generated chunks. */
public final class QuarkPending {
    /**
     * Written into every saved Data tag and required verbatim by Data.read and by the readback in
     * beginNamed, so a file carrying any other value makes loading throw.
     */
    public static final String REVISION = "retained-exploration-final-phase-1";

    /**
     * Limits chunk and entity ticket requests per tick call across all levels; tick spends one
     * unit per request and records the peak in MAX_REQUESTS_PER_TICK.
     */
    public static final int REQUESTS_PER_TICK = 4;
    /**
     * Size of the global ledger without loans, also the per-inbox cap in submit and the persisted
     * row cap in canPersistRequest.
     */
    public static final int MAX_PENDING = 256;
    /**
     * Limit in chunks on a request's write footprint in enqueue, and on both the write and the
     * 8-block padded footprint in boundedBootstrap.
     */
    public static final int MAX_FOOTPRINT_CHUNKS = 256;

    /**
     * Origin, payload and bounds are copied on the way in, and payload and bounds again on the way
     * out, so a request cannot change after admission and its id stays stable.
     */
    public record Request(String kind, BlockPos origin, long seed, CompoundTag payload, BoundingBox bounds) {
        public Request(String kind, BlockPos origin, long seed, CompoundTag payload, BoundingBox bounds) {
            this.kind = kind; this.origin = origin.immutable(); this.seed = seed; this.payload = payload.copy();
            this.bounds = new BoundingBox(bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX(), bounds.maxY(), bounds.maxZ());
        }
        @Override public CompoundTag payload() { return payload.copy(); }
        public BoundingBox bounds() { return new BoundingBox(bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX(), bounds.maxY(), bounds.maxZ()); }
        /**
         * A name-based UUID of the encoded tag text, recomputed on every call; requests with equal
         * kind, origin, seed, payload and bounds share one id, which is how duplicates collapse in
         * drain and what completed and bootstrapOutcomes are keyed by.
         */
        public String id() { return UUID.nameUUIDFromBytes(QuarkPending.encode(this).toString().getBytes(StandardCharsets.UTF_8)).toString(); }
    }

    /**
     * validate is asked right before commit and false finishes the request as source_changed;
     * commit returns the number of blocks written, where a positive count is stored as a commit
     * receipt and zero finishes as admission.
     */
    public interface Handler { boolean validate(ServerLevel level, Request request); int commit(ServerLevel level, Request request); }

    /** Handler whose commit additionally waits for the entities of the reported chunks to be loaded. */
    public interface BootstrapHandler extends Handler {
        /**
         * The set is frozen on the first readiness check; a later different set, more than two
         * chunks, chunks outside the write footprint, or a padded area over MAX_FOOTPRINT_CHUNKS
         * finishes the request.
         */
        default Set<ChunkPos> entityReadinessChunks(Request request) { return Set.of(); }
        /**
         * Asked only after every actor chunk reports loaded entities; false keeps the request
         * waiting, counted as queue_bootstrap_entity_wait, until the 2,400 tick limit ends it.
         */
        default boolean readyToCommit(ServerLevel level, Request request) { return true; }
    }

    /**
     * READY and REJECTED come from a stored outcome or a failed check, WAITING means the id is
     * pending or still in the inbox, and UNKNOWN means the id was never seen.
     */
    public enum BootstrapState { UNKNOWN, WAITING, READY, REJECTED }
    /**
     * Readiness predicates of bootstrap kinds; a kind present here commits without a write permit
     * and has its outcome stored in Data.bootstrapOutcomes by finish.
     */
    private static final Map<String, BiPredicate<ServerLevel, Request>> BOOTSTRAP = new ConcurrentHashMap<>();
    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();
    private static final Map<ServerLevel, Inbox> INBOXES = new ConcurrentHashMap<>();
    /**
     * The request currently being loaded and committed in each level; there is at most one per
     * level and finish removes it.
     */
    private static final Map<ServerLevel, Active> ACTIVE = new HashMap<>();
    /**
     * Requests admitted but not yet finished across all inboxes and all levels' pending maps,
     * including rows precharged from disk at startup.
     */
    private static final AtomicInteger TOTAL_PENDING = new AtomicInteger();
    /**
     * Lock for the admission ledger: TOTAL_PENDING, namedPending and the startup and shutdown
     * fields below are changed only while holding it.
     */
    private static final Object ADMISSION = new Object();
    /**
     * Slots kept for named ruins while partitionForRuins is on, leaving GENERAL_CAPACITY, 240, for
     * every other request.
     */
    private static final int NAMED_CAPACITY = 16;
    private static final int GENERAL_CAPACITY = MAX_PENDING - NAMED_CAPACITY;
    /** Absolute bound while legacy backlog loans are outstanding. */
    private static final int MAX_TRANSITION_PENDING = MAX_PENDING + NAMED_CAPACITY;
    /**
     * Key of the LegacyBacklog compound inside the saved Data tag.
     */
    private static final String LEGACY_BACKLOG_TAG = "legacy_overworld_backlog_v1";
    /**
     * tick enables backlog borrowing only when this exact message is the sole error the Overworld
     * authority reports.
     */
    private static final String HISTORY_ONLY_ERROR = "Missing or tainted three-realm Authority history";

    /** A ruined frame request whose fresh coverage is being predicted. */
    private static final class FreshRuin {
        /**
         * padded is the guard box that every later freshness and clearance check reuses;
         * reservationClaimed flips once in claimFreshRuinedFrameReservation and is required by
         * freshRuinedFrameAfterReservation.
         */
        final ServerLevel level; final Request request; final BoundingBox padded;
        final FreshRuinedFrameCoverage coverage; boolean reservationClaimed;
        FreshRuin(ServerLevel level, Request request, BoundingBox padded,
                  FreshRuinedFrameCoverage coverage) { this.level = level; this.request = request;
            this.padded = padded; this.coverage = coverage; }
    }
    /** Overworld pending IDs that may be bound into a legacy backlog once the history barrier is seen. */
    private static List<String> awaitingLegacyMigration = List.of();
    /** Borrowed backlog IDs read from the Overworld data at startup. */
    private static List<String> prechargedBorrowed = List.of();
    /**
     * Set on each tick from updateLegacyBacklog; lets a named ruin take one of the 16 transition
     * slots above 256.
     */
    private static boolean backlogBorrowing;
    /**
     * Named slots in use: named ruins admitted in this run plus backlog loans precharged from
     * disk.
     */
    private static int namedPending;
    /**
     * The server between prepareServer and stop; submit, tick, data and stop refuse to work for
     * any other server.
     */
    private static MinecraftServer admissionServer;
    /**
     * Cleared by stop and by a count mismatch in data, after which submit refuses every request
     * until the next prepareServer.
     */
    private static boolean acceptingRequests;
    /**
     * Starts as the opposite of pristine and then follows whether the Overworld authority is
     * incomplete; while on, named ruins draw from their own 16 slots.
     */
    private static boolean partitionForRuins;
    /**
     * Dimensions counted by prepareServer; submit refuses requests for any other dimension.
     */
    private static Set<ResourceKey<Level>> knownDimensions = Set.of();
    /**
     * Row counts read from disk per dimension; the first data call for a level must find the same
     * count and then consumes it.
     */
    private static final Map<ResourceKey<Level>, Integer> prechargedPending = new HashMap<>();
    /**
     * Levels whose Data has been checked against the startup counts and stripped of unbegun ruins
     * in this run.
     */
    private static final Set<ServerLevel> RESTORED = new HashSet<>();
    /**
     * Set only around a Handler commit, so canWrite and admitting are false everywhere else on the
     * thread.
     */
    private static final ThreadLocal<Permit> PERMIT = new ThreadLocal<>();

    /**
     * Binds a commit on this thread to one level, its Data and the exact Request instance.
     */
    private record Permit(ServerLevel level, Data data, Request request) {}
    /**
     * namedOrigin holds the proto chunk the ruin was witnessed in, weakly so the queue does not
     * keep it alive, and is null for requests that are not named; borrowed marks an admission that
     * took a backlog loan.
     */
    private record Queued(Request request, WeakReference<ChunkAccess> namedOrigin, boolean liveRuin,
        boolean borrowed) {}

    /**
     * Fed by generation threads and drained on the server thread; the lock-free queues carry their
     * own counters so their sizes are read in constant time.
     */
    private static final class Inbox {
        /**
         * size counts queued receipts and is capped at 65,536 in observeFreshChunk; requestSize
         * counts queued requests and is capped at MAX_PENDING in submit.
         */
        final Queue<Long> receipts = new ConcurrentLinkedQueue<>(); final AtomicInteger size = new AtomicInteger();
        final Queue<Queued> requests = new ConcurrentLinkedQueue<>();
        final AtomicInteger requestSize = new AtomicInteger();
        /**
         * Packed positions within 4 chunks of every chunk this queue asked to load; enqueue drops
         * requests whose origin lies here, and entries are never removed while the inbox exists.
         */
        final Set<Long> ownLoads = ConcurrentHashMap.newKeySet();
        /**
         * Pending ruined frame ids in rotation order for tickFreshRuinedFrame, which takes from
         * the front and puts back at the end.
         */
        final LinkedHashSet<String> liveRuins = new LinkedHashSet<>();
        /**
         * Weak origin chunks of named ruins by id, used by withdrawLostRuins; finish treats a
         * present entry as proof that the request was named.
         */
        final Map<String, WeakReference<ChunkAccess>> namedOrigins = new HashMap<>();
    }

    /**
     * Set together with PERMIT only while tickFreshRuinedFrame runs a ruin commit.
     */
    private static final ThreadLocal<FreshRuin> RUIN_PERMIT = new ThreadLocal<>();
    /** The current fresh ruin prediction of each level. */
    private static final Map<ServerLevel, FreshRuin> RUIN_PREDICTIONS = new IdentityHashMap<>();
    private static final String RUIN_KIND = "aoa3:ruined_frame";
    /**
     * Peak timings in microseconds and peak ticket requests per tick; they are only ever raised,
     * stop does not reset them, and metrics reports them.
     */
    public static long MAX_REQUEST_MICROS;
    public static long MAX_COMMIT_MICROS;
    public static int MAX_REQUESTS_PER_TICK;

    private QuarkPending() {}

    /**
     * A kind can be registered once; a second handler for the same kind throws rather than
     * replacing the first.
     */
    public static void registerKind(String kind, Handler handler) {
        if (HANDLERS.putIfAbsent(kind, handler) != null) throw new IllegalStateException("Duplicate pending kind " + kind);
    }

    /**
     * The handler is registered first, so a kind that already has a plain handler fails there and
     * no readiness predicate is stored for it.
     */
    public static void registerBootstrapKind(String kind, Handler handler, BiPredicate<ServerLevel, Request> readiness) {
        Objects.requireNonNull(handler); Objects.requireNonNull(readiness);
        registerKind(kind, handler);
        if (BOOTSTRAP.putIfAbsent(kind, readiness) != null) {
            throw new IllegalStateException("Duplicate bootstrap kind " + kind);
        }
    }

    private static void mainThread(ServerLevel level) {
        if (!level.getServer().isSameThread()) throw new IllegalStateException("Bootstrap readiness requires server main thread");
    }

    /**
     * Checks footprint, height range and payload size before a bootstrap request is trusted to
     * load chunks; example: bounds x 0..31 and z 0..31 span 2 by 2 write chunks and 4 by 4, so 16,
     * padded chunks, well under 256.
     */
    private static boolean boundedBootstrap(ServerLevel level, Request request) {
        // Arithmetic shifts floor toward negative infinity, so block x -1 falls in chunk -1; the
        // long arithmetic keeps the width from overflowing for far-apart coordinates.
        BoundingBox bounds = request.bounds(); long writeX = (long) (bounds.maxX() >> 4) - (bounds.minX() >> 4) + 1;
        long writeZ = (long) (bounds.maxZ() >> 4) - (bounds.minZ() >> 4) + 1;
        if (writeX <= 0 || writeZ <= 0 || writeX > MAX_FOOTPRINT_CHUNKS
            || writeZ > MAX_FOOTPRINT_CHUNKS || writeX * writeZ > MAX_FOOTPRINT_CHUNKS) return false;
        // Keeps the 8-block padding below from wrapping around the int range.
        if (bounds.minX() < Integer.MIN_VALUE + 8 || bounds.minZ() < Integer.MIN_VALUE + 8
            || bounds.maxX() > Integer.MAX_VALUE - 8 || bounds.maxZ() > Integer.MAX_VALUE - 8) return false;
        // Example: x 0..31 gives ((31 + 8) >> 4) - ((0 - 8) >> 4) + 1 = 2 - (-1) + 1 = 4 padded
        // chunks against 2 write chunks.
        long padX = (long) ((bounds.maxX() + 8) >> 4) - ((bounds.minX() - 8) >> 4) + 1;
        long padZ = (long) ((bounds.maxZ() + 8) >> 4) - ((bounds.minZ() - 8) >> 4) + 1;
        // The box must lie in the level's build height and the payload's text form within 32,768
        // characters, the same payload limit enqueue applies.
        return padX * padZ <= MAX_FOOTPRINT_CHUNKS && bounds.minY() >= level.getMinY()
            && bounds.maxY() <= level.getMaxY() && request.payload().toString().length() <= 32_768;
    }

    /**
     * The live readiness check runs before any stored outcome is read, so a request once recorded
     * as ready reports REJECTED if its predicate now fails or throws.
     */
    public static BootstrapState bootstrapState(ServerLevel level, Request request) {
        mainThread(level); BiPredicate<ServerLevel, Request> readiness = BOOTSTRAP.get(request.kind());
        try { if (readiness == null || !boundedBootstrap(level, request) || !readiness.test(level, request)) return BootstrapState.REJECTED; }
        catch (RuntimeException ignored) { return BootstrapState.REJECTED; }
        // On the first access in a run, data may throw here if the persisted rows do not match the
        // startup count.
        Data data = data(level); String terminal = data.bootstrapOutcomes.get(request.id());
        if (terminal != null) return terminal.equals("bootstrap_ready") ? BootstrapState.READY : BootstrapState.REJECTED;
        // The inbox scan computes the id of every queued request, so its cost grows with the
        // inbox.
        if (data.pending.containsKey(request.id())
            || inbox(level).requests.stream().anyMatch(item -> item.request().id().equals(request.id()))) return BootstrapState.WAITING;
        // A completed request without a recorded outcome is not treated as ready.
        return data.completed.contains(request.id()) ? BootstrapState.REJECTED : BootstrapState.UNKNOWN;
    }

    /**
     * Bootstrap requests are submitted without an exact origin, so they are never named and always
     * use the general slots.
     */
    public static boolean enqueueBootstrap(ServerLevel level, String kind, BlockPos origin, long seed,
                                            CompoundTag payload, BoundingBox bounds) {
        mainThread(level); Request request = new Request(kind, origin, seed, payload, bounds);
        // READY and WAITING count as success without queueing again, so repeated calls for one
        // request stay idempotent.
        BootstrapState state = bootstrapState(level, request);
        if (state == BootstrapState.REJECTED) { QuarkWorldFeature.count("queue_bootstrap_rejected", 1); return false; }
        if (state == BootstrapState.READY || state == BootstrapState.WAITING) return true;
        // An edit overflow refuses new bootstrap requests; tick would finish any such request as
        // edit_capacity anyway.
        if (data(level).editOverflow || !submit(level, inbox(level), request, null)) return false;
        QuarkWorldFeature.count("queue_bootstrap_enqueued", 1); return true;
    }

    private static Inbox inbox(ServerLevel level) { return INBOXES.computeIfAbsent(level, ignored -> new Inbox()); }

    /**
     * Records the origin chunk as freshly generated; only calls from a WorldGenRegion for a chunk
     * whose persisted status is not yet of the level-chunk type count, so chunks read back from
     * disk get no receipt here.
     */
    public static void observeFreshChunk(WorldGenLevel level, BlockPos generationOrigin) {
        if (!(level instanceof WorldGenRegion)
            || level.getChunk(generationOrigin).getPersistedStatus().getChunkType() == ChunkType.LEVELCHUNK) return;
        Inbox inbox = inbox(level.getLevel());
        // The counter is raised first and rolled back on overflow, so concurrent callers never
        // push the queue past 65,536 receipts; a dropped receipt can later make requests over that
        // chunk finish as old_full_chunk or fail the ruin footprint check.
        if (inbox.size.incrementAndGet() > 65_536) { inbox.size.decrementAndGet(); QuarkWorldFeature.count("queue_receipt_backpressure", 1); return; }
        inbox.receipts.add(chunk(generationOrigin));
    }

    /**
     * May run on generation threads; returns false outside a WorldGenRegion, for generation caused
     * by this queue's own loads, for oversized requests, and whenever submit refuses.
     */
    public static boolean enqueue(WorldGenLevel level, String kind, BlockPos origin, long seed, CompoundTag payload, BoundingBox bounds) {
        if (!(level instanceof WorldGenRegion)) return false;
        // Chunks near those this queue loads itself do not enqueue further requests.
        Inbox inbox = inbox(level.getLevel()); if (inbox.ownLoads.contains(chunk(origin))) {
            QuarkWorldFeature.count("queue_secondary_suppressed", 1); return false;
        }
        // Rejects write footprints over 256 chunks, for example a box of 17 by 16 chunks, and
        // payloads whose text form exceeds 32,768 characters.
        if (chunks(bounds).size() > MAX_FOOTPRINT_CHUNKS || payload.toString().length() > 32_768) {
            QuarkWorldFeature.count("queue_oversized_rejected", 1); return false;
        }
        // Only an Overworld ruined frame whose current chunk FreshRuniumOrigin reports as a
        // witnessed proto chunk gets an exact origin, which submit may turn into a named
        // admission.
        ChunkAccess exactOrigin = null;
        if (RUIN_KIND.equals(kind) && level.getLevel().dimension() == Level.OVERWORLD) {
            ChunkAccess current = level.getChunk(origin);
            if (FreshRuniumOrigin.witnessedProto(current)) exactOrigin = current;
        }
        if (!submit(level.getLevel(), inbox, new Request(kind, origin, seed, payload, bounds), exactOrigin)) return false;
        QuarkWorldFeature.count("queue_enqueued", 1);
        return true;
    }

    /** Admits a request into the inbox under the global capacity ledger. */
    private static boolean submit(ServerLevel level, Inbox inbox, Request request, ChunkAccess exactOrigin) {
        // The capacity checks and the counter updates run under one lock, so two generation
        // threads cannot both take the last slot.
        synchronized (ADMISSION) {
            if (admissionServer != level.getServer() || !acceptingRequests
                || !knownDimensions.contains(level.dimension())) {
                QuarkWorldFeature.count("queue_restore_wait", 1); return false;
            }
            // Without partitioning, a witnessed ruin is admitted as an ordinary request into the
            // full 256 slots.
            boolean named = exactOrigin != null && partitionForRuins;
            int generalCapacity = partitionForRuins ? GENERAL_CAPACITY : MAX_PENDING;
            int total = TOTAL_PENDING.get();
            // A loan is taken only once all 256 ordinary slots are used; below that a named ruin
            // uses a normal named slot.
            boolean backlogLoan = named && backlogBorrowing && total >= MAX_PENDING;
            if (!hasAdmissionRoom(total, namedPending, named, backlogLoan, generalCapacity)) {
                QuarkWorldFeature.count(named ? "queue_named_ruin_backpressure" : "queue_global_backpressure", 1);
                return false;
            }
            // Besides the global ledger, a single level's inbox never holds more than 256
            // undrained requests.
            if (inbox.requestSize.get() >= MAX_PENDING) {
                QuarkWorldFeature.count("queue_backpressure", 1);
                return false;
            }
            // The slot stays held until drain refuses the request or finish or withdrawLostRuins
            // removes it.
            TOTAL_PENDING.incrementAndGet();
            if (named) namedPending++;
            inbox.requestSize.incrementAndGet();
            inbox.requests.add(new Queued(request, named ? new WeakReference<>(exactOrigin) : null,
                RUIN_KIND.equals(request.kind()), backlogLoan));
            return true;
        }
    }

    /**
     * request means the candidate is named and named is the count of named slots in use; with
     * partitioning, total 240 and named 0 refuse an unnamed request, since 240 is not below 240,
     * but admit a named one, and a loan at total 256 admits a named ruin up to 272 but never an
     * unnamed one.
     */
    private static boolean hasAdmissionRoom(int total, int named, boolean request, boolean backlogLoan,
                                            int generalCapacity) {
        return total < (backlogLoan ? MAX_TRANSITION_PENDING : MAX_PENDING) && (!backlogLoan || request)
            && (request ? named < NAMED_CAPACITY : total - named < generalCapacity);
    }

    /**
     * Returns one ledger slot; named must be true when that slot was counted in namedPending.
     */
    private static void releaseSlot(boolean named) {
        synchronized (ADMISSION) { TOTAL_PENDING.decrementAndGet(); if (named) namedPending--; }
    }

    /**
     * True only on the thread committing this level's request, for a position inside the request
     * bounds, in a chunk with a fresh receipt, never edited by a player, and already loaded; a
     * chunk generated before this queue saw it has no receipt and is refused.
     */
    public static boolean canWrite(ServerLevel level, BlockPos pos) {
        Permit permit = PERMIT.get();
        return permit != null && permit.level() == level && permit.request().bounds().isInside(pos)
            && permit.data().receipts.contains(chunk(pos)) && !permit.data().edits.contains(pos.asLong())
            // getChunkNow never loads a chunk.
            && level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    /**
     * Tells whether this thread is inside a permitted commit for the level, without checking any
     * position.
     */
    public static boolean admitting(ServerLevel level) {
        Permit permit = PERMIT.get(); return permit != null && permit.level() == level;
    }

    /**
     * Stores exact packed block positions; once a million are stored, the first new position sets
     * editOverflow instead, and nothing here clears it, which stops all later commits, ruin checks
     * and bootstrap admissions for the level.
     */
    public static void playerEdit(ServerLevel level, BlockPos pos) {
        Data data = data(level);
        if (data.edits.size() >= 1_000_000 && !data.edits.contains(pos.asLong())) { data.editOverflow = true; data.setDirty(); return; }
        if (data.edits.add(pos.asLong())) data.setDirty();
    }

    /**
     * Packed chunk key shared by receipts, ownLoads and every receipt check.
     */
    private static long chunk(BlockPos pos) { return new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4).pack(); }

    /**
     * Lists the chunk columns touched by the box, x outer and z inner; a box inside one chunk
     * gives one entry, while x 0..16 already gives two.
     */
    private static List<ChunkPos> chunks(BoundingBox bounds) {
        ArrayList<ChunkPos> result = new ArrayList<>();
        for (int x = bounds.minX() >> 4; x <= bounds.maxX() >> 4; x++)
            for (int z = bounds.minZ() >> 4; z <= bounds.maxZ() >> 4; z++) result.add(new ChunkPos(x, z));
        return result;
    }

    /**
     * Runs once per server start, before any level Data is loaded through data, reading each
     * dimension's pending file straight from disk; any unreadable, non-regular or inconsistent
     * file throws, so startup fails instead of running with a ledger that disagrees with the saved
     * rows.
     */
    static void prepareServer(MinecraftServer server) {
        if (!server.isSameThread()) throw new IllegalStateException("Quark queue startup requires server main thread");
        synchronized (ADMISSION) {
            // A second call before stop throws, so one server's ledger is never overwritten.
            if (admissionServer != null) {
                throw new IllegalStateException("Quark queue startup already active");
            }
            RegistryAccess.Frozen registries = server.registries().compositeAccess();
            Path root = server.getWorldPath(LevelResource.ROOT);
            // Each bound file's seed is compared with this world seed, so pending data from
            // another world fails startup.
            long seed = server.getWorldGenSettings().options().seed();
            HashMap<ResourceKey<Level>, Integer> counts = new HashMap<>();
            int total = 0; boolean pristine;
            Data overworld = null; List<String> overworldBorrows = List.of();
            // A pristine world has no history, no previous level data and no stored chunks.
            pristine = !server.getWorldData().overworldData().isInitialized()
                && Files.notExists(root.resolve("structure-authority-history.json"), LinkOption.NOFOLLOW_LINKS)
                && Files.notExists(root.resolve("level.dat_old"), LinkOption.NOFOLLOW_LINKS)
                && emptyChunkStorage(root);
            // Every configured dimension is counted, and one without a pending file counts as zero
            // rows.
            for (ResourceKey<LevelStem> stemKey : registries.lookupOrThrow(Registries.LEVEL_STEM).registryKeySet()) {
                ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, stemKey.identifier());
                Path dimensionRoot = DimensionType.getStorageFolder(dimension, root);
                Path dataDir = dimensionRoot.resolve("data");
                Path dataFile = pendingFile(dataDir);
                int size = 0;
                // Anything at the path, even a broken link, makes the world non-pristine, and only
                // a regular file is accepted as the source.
                if (!Files.notExists(dataFile, LinkOption.NOFOLLOW_LINKS)) {
                    pristine = false;
                    if (!Files.isRegularFile(dataFile, LinkOption.NOFOLLOW_LINKS)) {
                        throw new IllegalStateException("Uncertain Quark pending source for " + dimension.identifier());
                    }
                    try {
                        SavedDataStorage storage =
                            new SavedDataStorage(dataDir, DataFixers.getDataFixer(), registries);
                        int dataVersion = SharedConstants.getCurrentVersion().dataVersion().version();
                        // The tag is brought to the current data version through the data fixer,
                        // and the raw pending list is kept to compare its length with the decoded
                        // map.
                        CompoundTag tag = storage.readTagFromDisk(dataFile, Data.TYPE.dataFixType(), dataVersion)
                            .getCompound("data").orElseThrow(); ListTag pendingTags = tag.getList("pending").orElseThrow();
                        Data data = Data.read(tag);
                        if (data.pending.size() != pendingTags.size()) {
                            throw new IllegalStateException("Invalid pending row count");
                        }
                        // Also fails on a bound file with a foreign seed or a backlog marker
                        // outside the bound Overworld data.
                        List<String> borrowed = prechargeLoans(dimension, data, seed);
                        if (dimension.equals(Level.OVERWORLD)) { overworld = data; overworldBorrows = borrowed; }
                        size = data.pending.size();
                    } catch (IOException | RuntimeException exception) {
                        throw new IllegalStateException("Cannot count Quark pending safely for " + dimension.identifier(), exception);
                    }
                }
                // A non-empty region, entities or poi folder in any dimension also makes the world
                // non-pristine.
                pristine &= emptyChunkStorage(dimensionRoot);
                if (counts.put(dimension, size) != null) throw new IllegalStateException("Duplicate Quark queue dimension " + dimension.identifier());
                // addExact throws instead of wrapping the sum.
                total = Math.addExact(total, size);
            }
            if (!counts.containsKey(Level.OVERWORLD)) throw new IllegalStateException("Missing Overworld in Quark queue startup");
            // Example: 270 persisted rows with 14 Overworld loans pass, while 270 rows with 10
            // loans leave 260 ordinary rows and fail.
            checkPersistedCapacity(total, overworldBorrows.size());
            // A full, bound Overworld queue without a backlog marker is a candidate for legacy migration.
            if (total == MAX_PENDING && overworld != null && overworld.pending.size() == MAX_PENDING
                    && overworld.bound && overworld.backlog == null && overworld.unbegunNamedRuins.isEmpty()) {
                // The candidate keeps the Overworld pending order; updateLegacyBacklog binds it
                // only if that order is unchanged when the history barrier is seen.
                awaitingLegacyMigration = List.copyOf(overworld.pending.keySet());
            }
            prechargedPending.putAll(counts);
            knownDimensions = Set.copyOf(counts.keySet());
            prechargedBorrowed = overworldBorrows;
            // The ledger starts with every persisted row already counted, so requests queued in
            // this run cannot exceed the bound together with the restored ones.
            TOTAL_PENDING.set(total);
            // Only loans count as named at startup; unbegun ruins of the previous run sit in the
            // general count until data withdraws them on first access.
            namedPending = prechargedBorrowed.size();
            // A pristine world starts unpartitioned with all 256 slots general; tick then sets
            // partitioning from the authority state.
            partitionForRuins = !pristine;
            admissionServer = server;
            acceptingRequests = true;
            QuarkWorldFeature.count(pristine ? "queue_startup_pristine_capacity"
                : "queue_startup_reserved_capacity", 1);
        }
    }

    /**
     * Returns the ids that borrowed transition slots; unbound data may carry any seed because it
     * is bound on first use.
     */
    private static List<String> prechargeLoans(ResourceKey<Level> dimension, Data data, long expectedSeed) {
        if (data.bound && data.seed != expectedSeed) throw new IllegalStateException("Foreign Quark pending source");
        if (data.backlog == null) return List.of();
        if (!data.bound || !dimension.equals(Level.OVERWORLD)) {
            throw new IllegalStateException("Unbound or foreign-dimension legacy Overworld backlog marker");
        }
        return List.copyOf(data.backlog.borrowed);
    }

    /**
     * Loans may never outnumber the rows or the 16 named slots, and the rows may never exceed 272.
     */
    private static void checkPersistedCapacity(int total, int borrowed) {
        if (total < 0 || total > MAX_TRANSITION_PENDING || borrowed < 0
            || borrowed > NAMED_CAPACITY || borrowed > total) {
            throw new IllegalStateException("Persisted Quark queue exceeds the absolute bound");
        }
        /* A general compatibility ledger may exceed the partitioned capacity only by those explicit loans. */
        if (total - borrowed > MAX_PENDING) {
            throw new IllegalStateException("Persisted Quark queue exceeds 256 without matching backlog loans");
        }
    }

    /**
     * A missing folder counts as empty; one that is not a directory, has any entry, or cannot be
     * listed counts as not empty, so every doubt ends as non-pristine.
     */
    private static boolean emptyChunkStorage(Path dimensionRoot) {
        for (String segment : List.of("region", "entities", "poi")) {
            Path path = dimensionRoot.resolve(segment);
            if (Files.notExists(path, LinkOption.NOFOLLOW_LINKS)) continue;
            if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) return false;
            try (Stream<Path> children = Files.list(path)) { if (children.findAny().isPresent()) return false; }
            catch (IOException | RuntimeException exception) { return false; }
        }
        return true;
    }

    /** Path of the saved-data file for {@link Data#TYPE}. */
    private static Path pendingFile(Path dataDir) { return Data.TYPE.id().withSuffix(".dat").resolveAgainst(dataDir); }

    /**
     * Every use of a level's Data goes through here; the first call per level in a run checks the
     * disk state against the startup count, withdraws unbegun ruins from the previous run and
     * returns their slots, and unbound data is bound to the level seed.
     */
    private static Data data(ServerLevel level) {
        Data data = level.getDataStorage().computeIfAbsent(Data.TYPE);
        if (data.bound && data.seed != level.getSeed()) throw new IllegalStateException("Quark pending world seed mismatch");
        if (!RESTORED.contains(level)) {
            synchronized (ADMISSION) {
                Integer precharged = prechargedPending.get(level.dimension());
                boolean overworld = level.dimension() == Level.OVERWORLD;
                List<String> liveBorrowed = data.backlog == null
                    ? List.of() : List.copyOf(data.backlog.borrowed);
                // A mismatch stops all admission before throwing, since the ledger no longer
                // reflects the rows on disk.
                if (admissionServer != level.getServer() || precharged == null
                    || precharged != data.pending.size()
                    || (overworld ? !prechargedBorrowed.equals(liveBorrowed)
                               : data.backlog != null)) {
                    acceptingRequests = false;
                    throw new IllegalStateException("Quark pending does not match the pre-spawn count for "
                        + level.dimension().identifier());
                }
                // Consuming the count makes this a one-time check; a retry after a failure finds
                // no count and throws again.
                prechargedPending.remove(level.dimension());
            }
            // Withdrawal runs only after the check, so the precharged total first includes these
            // rows and then gives them back.
            RestoreDelta withdrawn = restoreUnstarted(data, level.dimension() == Level.OVERWORLD);
            if (withdrawn.changed()) data.setDirty();
            QuarkWorldFeature.count("queue_named_ruin_previous_process_withdrawn", withdrawn.removed());
            synchronized (ADMISSION) {
                TOTAL_PENDING.addAndGet(-withdrawn.removed());
                namedPending -= withdrawn.borrowedRemoved();
            }
            RESTORED.add(level);
        }
        // Binding comes after the restore check and marks the data dirty so the seed is saved.
        if (!data.bound) { data.bound = true; data.seed = level.getSeed(); data.setDirty(); }
        return data;
    }

    /** Slots and borrowed loans released by withdrawing unbegun ruins from a previous run. */
    private record RestoreDelta(int removed, int borrowedRemoved, boolean changed) {}

    /**
     * Withdraws rows only in the Overworld, and only ruined frames still pending and not
     * completed, while the marker list is cleared in every dimension; three marked ids, one
     * completed and one no longer pending, withdraw one row.
     */
    private static RestoreDelta restoreUnstarted(Data data, boolean removeLegacy) {
        int removed = 0; int borrowedRemoved = 0;
        for (String id : data.unbegunNamedRuins) {
            Request request = data.pending.get(id);
            if (!removeLegacy || request == null || !RUIN_KIND.equals(request.kind())
                || data.completed.contains(id)) continue;
            // removePending reports a removed backlog loan, which also frees a named slot.
            if (data.removePending(id)) borrowedRemoved++;
            removed++;
        }
        boolean changed = !data.unbegunNamedRuins.isEmpty();
        data.unbegunNamedRuins.clear();
        return new RestoreDelta(removed, borrowedRemoved, changed);
    }

    /**
     * drain passes the queued loan flag as named and its compatibility result as borrowedRequest,
     * so a loan persists only while it still qualifies and only a qualifying loan may lift the row
     * count toward 272; pending or completed ids are refused, which collapses duplicates.
     */
    private static boolean canPersistRequest(Data data, String id, boolean named, boolean borrowedRequest) {
        int loanCapacity = borrowedRequest ? MAX_TRANSITION_PENDING : MAX_PENDING;
        return (!named || borrowedRequest)
            && data.pending.size() < loanCapacity
            && !data.completed.contains(id) && !data.pending.containsKey(id);
    }

    /**
     * Moves everything generation threads queued into the level's Data on the calling thread;
     * receipts beyond a million stored ones are dropped.
     */
    private static void drain(ServerLevel level, Inbox inbox, Data data) {
        Long receipt;
        while ((receipt = inbox.receipts.poll()) != null) {
            inbox.size.decrementAndGet();
            if (data.receipts.size() < 1_000_000 && data.receipts.add(receipt)) data.setDirty();
        }
        Queued queued;
        while ((queued = inbox.requests.poll()) != null) {
            inbox.requestSize.decrementAndGet();
            Request request = queued.request();
            String id = request.id();
            boolean named = queued.namedOrigin() != null;
            boolean borrowedRequest = queued.borrowed();
            // A loan qualifies only for a named Overworld request while a backlog exists with
            // fewer than 16 borrowed ids.
            boolean compatibilityLoan = borrowedRequest && named
                && level.dimension() == Level.OVERWORLD && data.backlog != null
                && data.backlog.borrowed.size() < NAMED_CAPACITY;
            if (canPersistRequest(data, id, borrowedRequest, compatibilityLoan)) {
                data.pending.put(id, request);
                if (compatibilityLoan) data.backlog.borrowed.add(id);
                if (queued.liveRuin()) inbox.liveRuins.add(id);
                // Named ruins are marked unbegun in Data, so if the process stops before their
                // commit begins the next run withdraws them.
                if (named) { inbox.namedOrigins.put(id, queued.namedOrigin()); data.unbegunNamedRuins.add(id); }
                if (compatibilityLoan) QuarkWorldFeature.count("queue_named_ruin_legacy_borrowed", 1);
                data.setDirty(); continue;
            }
            // A refused request gives its slot back at once; accepted ones keep it until finish or
            // withdrawal.
            releaseSlot(named); QuarkWorldFeature.count("queue_duplicate_or_backpressure", 1);
        }
    }

    /** Binds or closes the legacy backlog; returns whether backlog borrowing is enabled. */
    private static boolean updateLegacyBacklog(ServerLevel overworld, boolean worldIncomplete,
                                               boolean historyBarrier) {
        // Called from tick while holding ADMISSION; the nested lock taken inside data is
        // reentrant.
        Data data = data(overworld);
        if (!awaitingLegacyMigration.isEmpty()) {
            // The candidate is dropped for good once the world is complete, a backlog or unbegun
            // ruin appears, or the pending order changes; otherwise it waits for the history
            // barrier.
            if (!worldIncomplete || data.backlog != null || !data.unbegunNamedRuins.isEmpty()
                || !awaitingLegacyMigration.equals(List.copyOf(data.pending.keySet()))) {
                awaitingLegacyMigration = List.of();
            } else if (historyBarrier) {
                data.backlog = new LegacyBacklog(awaitingLegacyMigration); awaitingLegacyMigration = List.of();
                data.setDirty(); QuarkWorldFeature.count("queue_legacy_backlog_migrated", 1);
            }
        }
        // closed is saved, so a closed backlog stays closed across restarts.
        if (data.backlog == null || data.backlog.closed) return false;
        // Borrowing continues while more than 240 legacy rows remain; with 256 legacy rows, after
        // 16 finish 240 remain and the backlog closes because the general slots can hold the rest.
        if (data.backlog.legacyRemaining > GENERAL_CAPACITY) return historyBarrier;
        data.backlog.closed = true; data.setDirty(); QuarkWorldFeature.count("queue_legacy_backlog_closed", 1);
        return false;
    }

    /**
     * Per call: update the admission mode, then for each level drain the inbox and either run the
     * fresh ruin path or load, check and commit the active request. The ticket budget and the
     * single commit are shared across levels, so levels later in iteration order may wait.
     */
    public static void tick(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        // The authority state is read outside the lock and applied to the ledger mode under it.
        boolean worldIncomplete = !StructureAuthority.current(overworld).complete();
        // Borrowing is only allowed when the missing history is the sole authority error.
        boolean historyBarrier = worldIncomplete
            && StructureAuthority.errors(overworld).equals(List.of(HISTORY_ONLY_ERROR));
        synchronized (ADMISSION) {
            if (admissionServer != server || !acceptingRequests) return;
            partitionForRuins = worldIncomplete;
            backlogBorrowing = updateLegacyBacklog(overworld, worldIncomplete, historyBarrier);
        }
        // budget caps ticket requests at four per call; commits caps handler commits at one per
        // call, the ruin path included.
        int budget = REQUESTS_PER_TICK; int commits = 0;
        for (ServerLevel level : server.getAllLevels()) {
            Inbox inbox = INBOXES.get(level);
            Active current = ACTIVE.get(level);
            // A level with neither inbox nor active request gets an inbox only when it has rows
            // restored from disk.
            if (inbox == null && current == null) {
                Data retained = data(level);
                if (retained.pending.isEmpty()) continue;
                inbox = inbox(level);
            }
            Data data = data(level); drain(level, inbox, data);
            // withdrawLostRuins and tickFreshRuinedFrame act only in the Overworld, so other
            // dimensions just drain and wait here.
            if (!StructureAuthority.current(level).complete()) {
                // Until the authority is complete only fresh ruined frames may be committed.
                withdrawLostRuins(level, inbox, data);
                if (commits < 1 && tickFreshRuinedFrame(level, inbox, data)) commits++;
                if (!data.pending.isEmpty()) QuarkWorldFeature.count("queue_authority_wait", 1);
                continue;
            }
            Active active = ACTIVE.get(level);
            if (active == null && !data.pending.isEmpty()) {
                // Requests start in pending map order, which is the order they were drained or
                // read from disk.
                Request request = data.pending.values().iterator().next();
                active = new Active(request); ACTIVE.put(level, active);
            }
            if (active == null) continue;
            // Bootstrap readiness is rechecked every tick while active, so a changed world
            // finishes the request instead of committing it.
            BiPredicate<ServerLevel, Request> readiness = BOOTSTRAP.get(active.request.kind());
            if (readiness != null) {
                boolean ready = false;
                try { ready = boundedBootstrap(level, active.request) && readiness.test(level, active.request); }
                catch (RuntimeException ignored) {}
                if (!ready) { finish(level, data, active, "bootstrap_source_changed", 0); continue; }
            }
            // waited counts only ticks that reach this point; it also ends requests whose kind has
            // no registered handler.
            if (++active.waited > 2_400) { finish(level, data, active, "timeout", 0); continue; }
            if (data.editOverflow) { finish(level, data, active, "edit_capacity", 0); continue; }
            // chunks is the write footprint padded 8 blocks on x and z, so the neighbourhood is
            // loaded before commit while only write chunks need receipts.
            ServerChunkCache cache = level.getChunkSource(); boolean ready = true;
            for (ChunkPos chunkPos : active.chunks) {
                LevelChunk loaded = cache.getChunkNow(chunkPos.x(), chunkPos.z());
                // A receipt for a chunk that just finished generating may still sit in the inbox,
                // so it is drained once more before the chunk is judged.
                if (loaded != null && active.writeChunks.contains(chunkPos) && !data.receipts.contains(chunkPos.pack())) drain(level, inbox, data);
                // A loaded write chunk without a receipt existed before this queue saw it, so the
                // request is abandoned.
                if (loaded != null && active.writeChunks.contains(chunkPos) && !data.receipts.contains(chunkPos.pack())) {
                    finish(level, data, active, "old_full_chunk", 0); ready = false; break;
                }
                if (loaded == null) {
                    ready = false;
                    // Each chunk is requested once per active request and only while budget
                    // remains; any unloaded chunk keeps the request waiting.
                    if (!active.futures.containsKey(chunkPos) && budget > 0) {
                        // Marks the 9 by 9 chunk area around the load so that requests raised by
                        // the generation this load causes are suppressed in enqueue.
                        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++)
                            inbox.ownLoads.add(new ChunkPos(chunkPos.x() + dx, chunkPos.z() + dz).pack());
                        long start = System.nanoTime();
                        // Radius 0 ticket, removed again by finish or stop.
                        CompletableFuture<?> future = cache.addTicketAndLoadWithRadius(QuarkNative.PENDING_TICKET.get(), chunkPos, 0);
                        active.tickets.add(chunkPos); active.futures.put(chunkPos, future); budget--;
                        QuarkWorldFeature.count("queue_chunk_requested", 1); MAX_REQUEST_MICROS = Math.max(MAX_REQUEST_MICROS, (System.nanoTime() - start) / 1_000);
                    }
                }
            }
            if (!ready) continue;
            drain(level, inbox, data);
            // Final receipt check after a last drain; any write chunk still without one finishes
            // the request.
            for (ChunkPos writeChunk : active.writeChunks) if (!data.receipts.contains(writeChunk.pack())) {
                finish(level, data, active, "missing_fresh_receipt", 0); ready = false; break;
            }
            if (!ready) continue;
            Handler handler = HANDLERS.get(active.request.kind());
            // An unregistered kind stays active until the timeout ends it.
            if (handler == null) continue;
            if (readiness != null && handler instanceof BootstrapHandler bootstrap) {
                // The actor chunk plan must stay the same across ticks.
                try {
                    // A handler returning null or throwing ends in the exception branch below,
                    // which finishes the request.
                    Set<ChunkPos> actorChunks = Set.copyOf(bootstrap.entityReadinessChunks(active.request));
                    if (active.actorPlan == null) active.actorPlan = actorChunks;
                    else if (!active.actorPlan.equals(actorChunks)) {
                        finish(level, data, active, "bootstrap_entity_plan_changed", 0); continue;
                    }
                    // Actor chunks must lie inside the write chunks, and their loaded area stays within the footprint limit.
                    Set<ChunkPos> actorFootprint = new HashSet<>(active.chunks);
                    for (ChunkPos actorChunk : actorChunks) for (int dx = -2; dx <= 2; dx++)
                        for (int dz = -2; dz <= 2; dz++) actorFootprint.add(new ChunkPos(actorChunk.x() + dx, actorChunk.z() + dz));
                    // Example: one actor chunk adds a 5 by 5 area, up to 25 chunks, to the padded
                    // footprint before the 256 limit is checked.
                    if (actorChunks.size() > 2 || !active.writeChunks.containsAll(actorChunks)
                        || actorFootprint.size() > MAX_FOOTPRINT_CHUNKS) {
                        finish(level, data, active, "bootstrap_entity_footprint", 0); continue;
                    }
                    boolean actorsReady = true;
                    for (ChunkPos actorChunk : actorChunks) {
                        if (!level.areEntitiesLoaded(actorChunk.pack())) {
                            actorsReady = false;
                            // The entity ticket is requested again every 100 waited ticks, each
                            // time spending budget; the continue only skips this actor chunk.
                            if (!active.entityTickets.contains(actorChunk) || active.waited % 100 == 0) {
                                if (budget <= 0) continue;
                                for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++)
                                    inbox.ownLoads.add(new ChunkPos(actorChunk.x() + dx, actorChunk.z() + dz).pack());
                                long start = System.nanoTime(); cache.addTicketAndLoadWithRadius(
                                    QuarkNative.BOOTSTRAP_ACTOR_TICKET.get(), actorChunk, 2);
                                active.entityTickets.add(actorChunk); budget--;
                                QuarkWorldFeature.count("queue_bootstrap_entity_requested", 1);
                                MAX_REQUEST_MICROS = Math.max(MAX_REQUEST_MICROS, (System.nanoTime() - start) / 1_000);
                            }
                        }
                    }
                    if (!actorsReady || !bootstrap.readyToCommit(level, active.request)) {
                        QuarkWorldFeature.count("queue_bootstrap_entity_wait", 1); continue;
                    }
                } catch (RuntimeException ignored) {
                    finish(level, data, active, "bootstrap_entity_readiness_exception", 0);
                    continue;
                }
            }
            // Levels later in the loop still load and wait while another level has committed this
            // tick.
            if (commits >= 1) continue; // At most one commit per tick.
            try {
                if (!handler.validate(level, active.request)) { finish(level, data, active, "source_changed", 0); continue; }
                // Plain requests clear their unbegun marker on disk and get a write permit;
                // bootstrap requests commit without one, so canWrite and admitting are false for
                // them.
                if (readiness == null) {
                    beginNamed(level, data, active.request); PERMIT.set(new Permit(level, data, active.request));
                }
                long start = System.nanoTime(); int writes = handler.commit(level, active.request);
                MAX_COMMIT_MICROS = Math.max(MAX_COMMIT_MICROS, (System.nanoTime() - start) / 1_000); commits++;
                // Bootstrap outcomes are finished with zero writes, so they never add a commit
                // receipt.
                if (readiness != null) finish(level, data, active, writes > 0 ? "bootstrap_ready" : "bootstrap_admission", 0);
                else finish(level, data, active, writes > 0 ? "committed" : "admission", writes);
            } catch (RuntimeException failure) {
                // Any runtime failure, including a failed beginNamed readback, finishes the
                // request as exception; it is not retried because finish marks the id completed.
                System.err.println("Quark pending commit failed: " + active.request.kind() + " " + active.request.id());
                failure.printStackTrace(); finish(level, data, active, "exception", 0);
            } finally {
                // Clearing the permit in finally keeps it from leaking into later code on the same
                // thread.
                PERMIT.remove();
            }
        }
        MAX_REQUESTS_PER_TICK = Math.max(MAX_REQUESTS_PER_TICK, REQUESTS_PER_TICK - budget);
    }

    /**
     * Works over several ticks: first pick a live ruin whose padded area is fresh, witnessed and
     * clear and start a coverage prediction, returning false; once the prediction is done, recheck
     * everything and commit. Returns true only when a commit was attempted, which uses the tick's
     * single commit.
     */
    private static boolean tickFreshRuinedFrame(ServerLevel level, Inbox inbox, Data data) {
        if (level.dimension() != Level.OVERWORLD || ACTIVE.containsKey(level) || data.editOverflow) return false;
        Handler handler = HANDLERS.get(RUIN_KIND);
        // Registering the ruin kind as a bootstrap kind disables this path.
        if (handler == null || BOOTSTRAP.containsKey(RUIN_KIND)) return false;
        FreshRuin ruin = RUIN_PREDICTIONS.get(level);
        // The identity check catches a request finished, withdrawn or replaced since prediction
        // began; the stale prediction is dropped only once its coverage reports done.
        if (ruin != null && (data.pending.get(ruin.request.id()) != ruin.request
            || !inbox.liveRuins.contains(ruin.request.id()))) {
            if (ruin.coverage.done()) RUIN_PREDICTIONS.remove(level); return false;
        }
        if (ruin == null) {
            // Rotate through at most eight live ruins per tick to find one to predict.
            for (int attempts = Math.min(8, inbox.liveRuins.size()); attempts-- > 0;) {
                // Ids no longer pending leave the rotation, the rest go to the back; [A, B, C]
                // with A gone and B not fresh becomes [C, B] and the search moves to C.
                String id = inbox.liveRuins.removeFirst(); Request request = data.pending.get(id);
                if (request == null) continue; inbox.liveRuins.addLast(id);
                BoundingBox padded = FreshRuinedFrameCoverage.guard(level, request);
                // A candidate that is not fresh or not fully loaded is skipped, while one that
                // overlaps edits or other work ends the search for this tick.
                if (padded == null || !freshRuinFootprint(level, data, padded)) continue;
                if (!quarkRuinClear(data, request, padded)) return false;
                FreshRuinedFrameCoverage coverage = FreshRuinedFrameCoverage.prepare(level, request, padded);
                if (coverage == null) return false;
                // One prediction per level at a time, and starting it never commits in the same
                // tick.
                RUIN_PREDICTIONS.put(level, new FreshRuin(level, request, padded, coverage));
                QuarkWorldFeature.count("queue_aoa3_ruined_frame_fresh_prediction", 1); return false;
            }
            return false;
        }
        // Nothing happens until the coverage is done; the prediction is then consumed whatever the
        // outcome.
        if (!ruin.coverage.done()) return false; RUIN_PREDICTIONS.remove(level);
        // Never put into ACTIVE and holding no tickets, this Active only carries the request into
        // finish.
        Active active = new Active(ruin.request);
        // A veto finishes the request as completed, so the same ruin id is never tried again.
        if (!ruin.coverage.permits(level, ruin.request) || !freshRuinFootprint(level, data, ruin.padded)
                || !quarkRuinClear(data, ruin.request, ruin.padded)) {
            finish(level, data, active, "fresh_ruin_veto", 0); return false;
        }
        try {
            if (!handler.validate(level, ruin.request)) { finish(level, data, active, "source_changed", 0); return false; }
            // RUIN_PERMIT and PERMIT together enable freshRuinedFrameAdmitting and the reservation
            // calls during this commit.
            PERMIT.set(new Permit(level, data, ruin.request)); RUIN_PERMIT.set(ruin);
            long start = System.nanoTime(); int writes = handler.commit(level, ruin.request);
            MAX_COMMIT_MICROS = Math.max(MAX_COMMIT_MICROS, (System.nanoTime() - start) / 1_000);
            finish(level, data, active, writes > 0 ? "committed" : "admission", writes); return true;
        } catch (RuntimeException failure) {
            System.err.println("Fresh AoA ruined frame failed: " + ruin.request.id()); failure.printStackTrace();
            // A failed commit still counts as the tick's commit.
            finish(level, data, active, "exception", 0); return true;
        } finally { RUIN_PERMIT.remove(); PERMIT.remove(); }
    }

    /** Withdraws unbegun named ruins whose fresh origin or footprint proof has been lost. */
    private static void withdrawLostRuins(ServerLevel overworld, Inbox inbox, Data data) {
        // Runs in the Overworld on every 20th server tick, and never while a request is active.
        if (overworld.dimension() != Level.OVERWORLD || overworld.getServer().getTickCount() % 20 != 0
            || ACTIVE.containsKey(overworld)) return;
        for (String id : List.copyOf(inbox.liveRuins)) {
            Request request = data.pending.get(id);
            WeakReference<ChunkAccess> weakOrigin = inbox.namedOrigins.get(id);
            FreshRuin current = RUIN_PREDICTIONS.get(overworld);
            // Only unbegun named ruins are checked; the one under prediction is left to the
            // prediction's own rechecks.
            if (request == null || weakOrigin == null || !data.unbegunNamedRuins.contains(id)
                || current != null && current.request == request) continue;
            BlockPos origin = request.origin(); ChunkPos originPos =
                new ChunkPos(origin.getX() >> 4, origin.getZ() >> 4);
            LevelChunk loadedOrigin = overworld.getChunkSource().getChunkNow(originPos.x(), originPos.z());
            // A loaded origin must still be witnessed; an unloaded one counts as lost only once
            // its proto chunk has been collected and no full witness is reported.
            boolean lost = loadedOrigin != null ? !FreshRuniumOrigin.witnessed(overworld, loadedOrigin)
                : weakOrigin.get() == null && !FreshRuniumOrigin.hasFullWitness(overworld, originPos);
            if (!lost) {
                // Any loaded chunk of the guarded area without a witness also loses the proof.
                BoundingBox padded = FreshRuinedFrameCoverage.guard(overworld, request);
                if (padded != null) for (ChunkPos pos : chunks(padded)) {
                    LevelChunk loaded = overworld.getChunkSource().getChunkNow(pos.x(), pos.z());
                    if (loaded != null && !FreshRuniumOrigin.witnessed(overworld, loaded)) { lost = true; break; }
                }
            }
            // Withdrawn ids are not marked completed, so the same request may be enqueued again
            // later; the named slot is released.
            if (lost) {
                data.removePending(id); data.unbegunNamedRuins.remove(id); data.setDirty();
                inbox.liveRuins.remove(id); inbox.namedOrigins.remove(id); releaseSlot(true);
                QuarkWorldFeature.count("queue_named_ruin_proof_lost_withdrawn", 1);
            }
        }
    }

    /** Clears the unbegun marker, saves, and verifies that the saved file reflects it. */
    private static void beginNamed(ServerLevel level, Data data, Request request) {
        // Requests that were never marked, including every unnamed one, return here without
        // saving.
        if (!data.unbegunNamedRuins.remove(request.id())) return;
        // saveAndJoin writes the storage synchronously, so once this returns the next run's
        // restoreUnstarted, which withdraws only marked ids, keeps this request.
        data.setDirty(); level.getDataStorage().saveAndJoin();
        Path worldPath = level.getServer().getWorldPath(LevelResource.ROOT);
        Path path = pendingFile(DimensionType.getStorageFolder(level.dimension(), worldPath).resolve("data"));
        try {
            // Reads the file back under a 128 MiB accounting limit and demands the right revision,
            // binding and seed, with ~seed as default so a missing seed fails, no marker for this
            // id, the request still among the pending rows, and any loan still listed.
            CompoundTag root = NbtIo.readCompressed(path, NbtAccounter.create(128 * 1024 * 1024))
                .getCompound("data").orElseThrow();
            if (!REVISION.equals(root.getStringOr("revision", ""))
                    || !root.getBooleanOr("bound", false)
                    || root.getLongOr("world_seed", ~data.seed) != data.seed
                    || root.getListOrEmpty("unbegun_fresh_ruined_frames").stream().anyMatch(tag ->
                        tag instanceof StringTag value && value.value().equals(request.id()))
                    || root.getListOrEmpty("pending").stream().noneMatch(tag ->
                        tag instanceof CompoundTag pendingTag && decode(pendingTag).id().equals(request.id()))
                    || data.backlog != null && data.backlog.borrowed.contains(request.id())
                    && !root.getCompoundOrEmpty(LEGACY_BACKLOG_TAG).getListOrEmpty("borrowed_ids")
                        .contains(StringTag.valueOf(request.id()))) {
                throw new IllegalStateException("Named ruin withdrawal marker still persists or its request is missing");
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Named ruin begin readback failed", exception);
        }
    }

    /**
     * Every chunk of the box must be loaded, carry a fresh receipt and be witnessed by
     * FreshRuniumOrigin; unbound data, another seed or an edit overflow fail at once.
     */
    private static boolean freshRuinFootprint(ServerLevel level, Data data, BoundingBox bounds) {
        if (!data.bound || data.seed != level.getSeed() || data.editOverflow) return false;
        for (ChunkPos pos : chunks(bounds)) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x(), pos.z());
            if (chunk == null || !data.receipts.contains(pos.pack()) || !FreshRuniumOrigin.witnessed(level, chunk)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks in order that the exact request instance is still pending, that no recorded player
     * edit lies anywhere in the padded box, visiting every block of it, and that no other pending
     * request or past commit comes within 8 blocks; a malformed commit row or one without positive
     * writes blocks every ruin.
     */
    private static boolean quarkRuinClear(Data data, Request request, BoundingBox padded) {
        if (data.pending.get(request.id()) != request || data.editOverflow) return false;
        for (int y = padded.minY(); y <= padded.maxY(); y++) {
            for (int z = padded.minZ(); z <= padded.maxZ(); z++) {
                for (int x = padded.minX(); x <= padded.maxX(); x++) {
                    if (data.edits.contains(BlockPos.asLong(x, y, z))) return false;
                }
            }
        }
        for (Request other : data.pending.values()) {
            if (other == request) continue; BoundingBox bounds = other.bounds();
            if (paddedOverlap(padded, bounds.minX(), bounds.minY(), bounds.minZ(),
                bounds.maxX(), bounds.maxY(), bounds.maxZ())) return false;
        }
        for (CompoundTag commit : data.commits) {
            int[] other = commit.getIntArray("bounds").orElse(null);
            if (other == null || other.length != 6 || other[0] > other[3] || other[1] > other[4]
                || other[2] > other[5] || commit.getIntOr("actual_writes", 0) <= 0) return false;
            if (paddedOverlap(padded, other[0], other[1], other[2], other[3], other[4], other[5])) return false;
        }
        return true;
    }

    /** Whether the ruin box overlaps the given bounds grown by 8 blocks on every side. */
    private static boolean paddedOverlap(BoundingBox ruin, int minX, int minY, int minZ,
                                         int maxX, int maxY, int maxZ) {
        // Long arithmetic keeps the 8-block growth from overflowing; another box with maxX 110
        // reaches 118, so a ruin with minX 118 overlaps and one with minX 119 does not.
        return minX - 8L <= ruin.maxX() && maxX + 8L >= ruin.minX()
            && minY - 8L <= ruin.maxY() && maxY + 8L >= ruin.minY()
            && minZ - 8L <= ruin.maxZ() && maxZ + 8L >= ruin.minZ();
    }

    /**
     * The request must be the very instance held by both permits on the server thread, so a claim
     * for a copy or for another ruin is refused.
     */
    public static boolean freshRuinedFrameAdmitting(ServerLevel level, Request request) {
        FreshRuin ruin = RUIN_PERMIT.get(); Permit permit = PERMIT.get();
        return level.getServer().isSameThread() && ruin != null && ruin.level == level
            && ruin.request == request && permit != null && permit.level() == level
            && permit.request() == request && RUIN_KIND.equals(request.kind());
    }

    /**
     * Claims at most once per prediction and only for the request's own bounds; it drains and
     * rechecks freshness, clearance and coverage, persists the begin marker through beginNamed,
     * then drains and rechecks again, since draining can add pending requests or receipts that
     * change the result.
     */
    public static boolean claimFreshRuinedFrameReservation(ServerLevel level, Request request,
                                                           BoundingBox centerReservation) {
        if (!freshRuinedFrameAdmitting(level, request) || !centerReservation.equals(request.bounds())) return false;
        FreshRuin ruin = RUIN_PERMIT.get(); Data data = PERMIT.get().data();
        if (ruin.reservationClaimed) return false; // Only one claim per prediction.
        // A named ruin whose marker is gone has already been begun in this run, so it is not
        // claimed again.
        Inbox inbox = inbox(level); if (inbox.namedOrigins.containsKey(request.id())
            && !data.unbegunNamedRuins.contains(request.id())) return false;
        drain(level, inbox, data); if (!freshRuinFootprint(level, data, ruin.padded)
            || !quarkRuinClear(data, request, ruin.padded) || !ruin.coverage.permits(level, request)) return false;
        beginNamed(level, data, request);
        drain(level, inbox(level), data);
        // Recheck after the begin marker has been saved.
        if (!freshRuinFootprint(level, data, ruin.padded)
            || !quarkRuinClear(data, request, ruin.padded) || !ruin.coverage.permits(level, request)) return false;
        ruin.reservationClaimed = true; return true;
    }

    /**
     * Final gate once the reservation entry exists: the claim must have succeeded, and freshness,
     * clearance and coverage must still hold with that entry.
     */
    public static boolean freshRuinedFrameAfterReservation(ServerLevel level, Request request,
                                                           AuxiliaryReservations.Entry reservation) {
        if (!freshRuinedFrameAdmitting(level, request)) return false;
        FreshRuin ruin = RUIN_PERMIT.get(); Data data = PERMIT.get().data();
        drain(level, inbox(level), data);
        return ruin.reservationClaimed && freshRuinFootprint(level, data, ruin.padded)
            && quarkRuinClear(data, request, ruin.padded)
            && ruin.coverage.permitsAfterReservation(level, request, reservation);
    }

    /**
     * Ends a request for good: drops its tickets, inbox entries and unbegun marker, stores
     * bootstrap outcomes, removes the row, returns the ledger slot, marks the id completed so
     * duplicates are refused, and keeps a commit receipt when blocks were written.
     */
    private static void finish(ServerLevel level, Data data, Active active, String outcome, int writes) {
        for (ChunkPos pos : active.tickets) level.getChunkSource().removeTicketWithRadius(QuarkNative.PENDING_TICKET.get(), pos, 0);
        for (ChunkPos pos : active.entityTickets) level.getChunkSource().removeTicketWithRadius(QuarkNative.BOOTSTRAP_ACTOR_TICKET.get(), pos, 2);
        String id = active.request.id(); Inbox inbox = INBOXES.get(level);
        boolean wasNamed = inbox != null && inbox.namedOrigins.remove(id) != null;
        if (inbox != null) inbox.liveRuins.remove(id);
        data.unbegunNamedRuins.remove(id);
        if (BOOTSTRAP.containsKey(active.request.kind())) data.bootstrapOutcomes.put(id, outcome);
        // removePending is true only for a backlog loan, so namedPending drops for a named origin
        // in this run or a loan, while TOTAL_PENDING always drops by one.
        boolean found = data.removePending(id); releaseSlot(wasNamed || found);
        data.completed.add(id); data.setDirty(); ACTIVE.remove(level);
        // Commit receipts keep the encoded request with its write count; quarkRuinClear later
        // keeps ruins 8 blocks away from their bounds.
        if (writes > 0) { CompoundTag receipt = encode(active.request); receipt.putInt("actual_writes", writes); data.commits.add(receipt); }
        QuarkWorldFeature.count("queue_" + outcome, 1);
        QuarkWorldFeature.count("queue_" + active.request.kind().replace(':', '_') + "_" + outcome, 1);
        QuarkWorldFeature.count("queue_committed_blocks", writes);
    }

    /**
     * Also runs data's first-access checks for the level and creates an inbox if none exists.
     */
    public static Map<String, Object> metrics(ServerLevel level) {
        Data data = data(level); Inbox inbox = inbox(level); LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        values.put("pending", data.pending.size());
        synchronized (ADMISSION) {
            values.put("global_pending", TOTAL_PENDING.get());
            values.put("general_pending", TOTAL_PENDING.get() - namedPending);
            values.put("named_ruin_pending", namedPending);
            values.put("legacy_backlog_borrowing", backlogBorrowing);
        }
        if (data.backlog != null) {
            values.put("legacy_backlog_remaining", data.backlog.legacyRemaining);
            values.put("legacy_backlog_borrowed", data.backlog.borrowed.size());
        }
        values.put("fresh_receipts", data.receipts.size());
        values.put("exact_player_edits", data.edits.size());
        values.put("completed_ids", data.completed.size());
        values.put("inbox", inbox.requestSize.get());
        values.put("max_chunk_requests_per_tick", MAX_REQUESTS_PER_TICK);
        values.put("max_chunk_request_microseconds", MAX_REQUEST_MICROS);
        values.put("max_commit_microseconds", MAX_COMMIT_MICROS);
        values.put("revision", REVISION); ArrayList<Map<String, Object>> commits = new ArrayList<>();
        for (CompoundTag receipt : data.commits) { Request request = decode(receipt); commits.add(Map.of(
            "kind", request.kind(), "origin", List.of(request.origin().getX(), request.origin().getY(), request.origin().getZ()),
            "seed", request.seed(), "writes", receipt.getIntOr("actual_writes", 0), "request_id", request.id())); }
        values.put("actual_commits", commits);
        values.put("bootstrap_outcomes", Map.copyOf(data.bootstrapOutcomes));
        return values;
    }

    /**
     * Admission closes first so generation threads cannot add to inboxes while they drain; active
     * requests lose their tickets but stay pending in Data and start again next run.
     */
    public static void stop(MinecraftServer server) {
        boolean running;
        synchronized (ADMISSION) {
            if (admissionServer != server) return; running = acceptingRequests;
            // Reject new requests before shutting down.
            acceptingRequests = false;
        }
        try {
            for (ServerLevel level : server.getAllLevels()) {
                RUIN_PREDICTIONS.remove(level);
                Active active = ACTIVE.remove(level);
                if (active != null) {
                    for (ChunkPos pos : active.tickets) level.getChunkSource().removeTicketWithRadius(QuarkNative.PENDING_TICKET.get(), pos, 0);
                    for (ChunkPos pos : active.entityTickets) level.getChunkSource().removeTicketWithRadius(QuarkNative.BOOTSTRAP_ACTOR_TICKET.get(), pos, 2);
                }
                // Draining persists requests admitted in this run; when admission was already
                // closed the drain is skipped and those inbox entries are discarded.
                Inbox inbox = INBOXES.remove(level);
                // Only drain when requests were still being accepted.
                if (running && inbox != null) drain(level, inbox, data(level));
            }
        } finally {
            // The reset runs even if draining throws, so a later prepareServer starts from an
            // empty ledger.
            RESTORED.clear(); INBOXES.clear();
            synchronized (ADMISSION) {
                prechargedPending.clear(); knownDimensions = Set.of();
                awaitingLegacyMigration = List.of(); prechargedBorrowed = List.of();
                backlogBorrowing = false; TOTAL_PENDING.set(0); namedPending = 0; admissionServer = null;
            }
        }
    }

    /**
     * The same encoding feeds request ids, commit receipts and newly written pending rows, so
     * changing it changes every id.
     */
    private static CompoundTag encode(Request request) {
        CompoundTag result = new CompoundTag(); result.putString("kind", request.kind()); result.putLong("origin", request.origin().asLong());
        result.putLong("seed", request.seed()); result.put("payload", request.payload());
        BoundingBox bounds = request.bounds(); result.putIntArray("bounds", new int[]{bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX(), bounds.maxY(), bounds.maxZ()});
        return result;
    }

    /**
     * Bounds must hold six ints; other missing fields fall back to an empty kind, a zero origin or
     * seed, or an empty payload.
     */
    private static Request decode(CompoundTag tag) {
        int[] bounds = tag.getIntArray("bounds").orElseThrow(); if (bounds.length != 6) throw new IllegalStateException("Bad pending bounds");
        return new Request(tag.getStringOr("kind", ""), BlockPos.of(tag.getLongOr("origin", 0)), tag.getLongOr("seed", 0), tag.getCompoundOrEmpty("payload"),
            new BoundingBox(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]));
    }

    /** Overworld backlog of legacy request IDs and the ruin IDs that borrowed slots beyond it. */
    private static final class LegacyBacklog {
        /**
         * legacy keeps all 256 bound ids even after they finish, while legacyRemaining counts
         * those still pending and is lowered by Data.removePending.
         */
        final LinkedHashSet<String> legacy; final LinkedHashSet<String> borrowed = new LinkedHashSet<>();
        int legacyRemaining; boolean closed;
        LegacyBacklog(List<String> ids) { this.legacy = new LinkedHashSet<>(ids); legacyRemaining = legacy.size(); }

        /**
         * Validates the marker against the already decoded Data: schema 1, closed 0 or 1, exactly
         * 256 ids, at most 16 loans that are pending, non-legacy, not completed ruined frames, and
         * no legacy id marked unbegun.
         */
        static LegacyBacklog read(CompoundTag tag, Data data) {
            if (!(tag.get("schema") instanceof IntTag schema) || schema.value() != 1
                || !(tag.get("closed") instanceof ByteTag closed) || closed.value() < 0 || closed.value() > 1) {
                throw new IllegalStateException("Unsupported Quark legacy backlog marker");
            }
            List<String> legacyIds = readIds(tag, "legacy_ids", MAX_PENDING);
            if (legacyIds.size() != MAX_PENDING) {
                throw new IllegalStateException("Legacy backlog must bind exactly 256 original request IDs");
            }
            LegacyBacklog backlog = new LegacyBacklog(legacyIds);
            backlog.closed = closed.value() == 1;
            backlog.borrowed.addAll(readIds(tag, "borrowed_ids", NAMED_CAPACITY));
            for (String id : backlog.borrowed) {
                Request request = data.pending.get(id);
                if (backlog.legacy.contains(id) || request == null || !RUIN_KIND.equals(request.kind())
                    || data.completed.contains(id)) {
                    throw new IllegalStateException("Unbound Quark legacy backlog loan");
                }
            }
            if (data.unbegunNamedRuins.stream().anyMatch(backlog.legacy::contains)) {
                throw new IllegalStateException("Legacy request cannot be auto-withdrawn");
            }
            // Legacy ids still pending must appear among the pending rows in their bound order,
            // every legacy id must be pending or completed, and rows outside the loans must fit in
            // 256.
            List<String> remaining = legacyIds.stream().filter(data.pending::containsKey).toList();
            if (!remaining.equals(data.pending.keySet().stream().filter(backlog.legacy::contains).toList())
                || data.pending.size() - backlog.borrowed.size() > MAX_PENDING
                || legacyIds.stream().anyMatch(id -> !data.pending.containsKey(id)
                    && !data.completed.contains(id))) {
                throw new IllegalStateException("Quark legacy backlog order, preservation or capacity mismatch");
            }
            backlog.legacyRemaining = remaining.size();
            return backlog;
        }

        /**
         * Each entry must be a string that parses as a UUID and prints back identically, so only
         * the canonical lowercase form passes, and a malformed string makes UUID.fromString throw.
         */
        private static List<String> readIds(CompoundTag tag, String key, int limit) {
            ListTag list = tag.getList(key).orElseThrow();
            if (list.size() > limit) throw new IllegalStateException("Quark legacy backlog marker exceeds its bound");
            LinkedHashSet<String> result = new LinkedHashSet<>();
            for (Tag element : list) {
                if (!(element instanceof StringTag text) || !UUID.fromString(text.value())
                    .toString().equals(text.value()) || !result.add(text.value())) {
                    throw new IllegalStateException("Invalid or duplicated Quark legacy backlog ID");
                }
            }
            return List.copyOf(result);
        }

        /**
         * Ids are written in set order, which read relies on for its legacy order check.
         */
        CompoundTag write() {
            CompoundTag tag = new CompoundTag(); tag.putInt("schema", 1); tag.putBoolean("closed", closed);
            ListTag legacyList = new ListTag(); legacy.forEach(id -> legacyList.add(StringTag.valueOf(id)));
            tag.put("legacy_ids", legacyList);
            ListTag borrowedList = new ListTag(); borrowed.forEach(id -> borrowedList.add(StringTag.valueOf(id)));
            tag.put("borrowed_ids", borrowedList);
            return tag;
        }
    }

    /**
     * Per-level saved state: binding seed, fresh-chunk receipts, exact player edits, completed
     * ids, ordered pending requests, commit receipts, bootstrap outcomes, unbegun ruin markers and
     * the optional legacy backlog.
     */
    public static final class Data extends SavedData {
        /**
         * Loaded and saved through the level's saved-data storage, with read and write as the
         * codec.
         */
        static final SavedDataType<Data> TYPE = new SavedDataType<>(QuarkNative.id("pending_natural"),
            Data::new, CompoundTag.CODEC.xmap(Data::read, Data::write), null);
        boolean bound, editOverflow; long seed;
        final Set<Long> receipts = new HashSet<>(), edits = new HashSet<>();
        final Set<String> completed = new HashSet<>();
        final LinkedHashMap<String, Request> pending = new LinkedHashMap<>();
        /**
         * Rows as read from disk, written back unchanged for requests restored rather than
         * admitted in this run.
         */
        final Map<String, CompoundTag> originalPending = new HashMap<>();
        final List<CompoundTag> commits = new ArrayList<>();
        final Map<String, String> bootstrapOutcomes = new LinkedHashMap<>();
        /** Named ruin IDs whose commit has not begun yet. */
        final Set<String> unbegunNamedRuins = new LinkedHashSet<>(); LegacyBacklog backlog;

        /**
         * Returns true only when the removed id was a backlog loan, which callers use to free a
         * named slot; a legacy id lowers legacyRemaining.
         */
        boolean removePending(String id) {
            if (pending.remove(id) == null) return false; originalPending.remove(id);
            if (backlog == null) return false; if (backlog.legacy.contains(id)) backlog.legacyRemaining--;
            return backlog.borrowed.remove(id);
        }

        /**
         * An unexpected tag type in completed, pending, commits or outcomes fails with a cast
         * exception, and the backlog is read last because its checks need the pending, completed
         * and unbegun sets.
         */
        private static Data read(CompoundTag tag) {
            Data data = new Data();
            if (!REVISION.equals(tag.getStringOr("revision", ""))) throw new IllegalStateException("Quark pending generation revision mismatch");
            data.bound = tag.getBooleanOr("bound", false); data.editOverflow = tag.getBooleanOr("edit_overflow", false); data.seed = tag.getLongOr("world_seed", 0);
            for (long value : tag.getLongArray("receipts").orElse(new long[0])) data.receipts.add(value);
            for (long value : tag.getLongArray("edits").orElse(new long[0])) data.edits.add(value);
            for (Tag value : tag.getListOrEmpty("completed")) data.completed.add(((StringTag) value).value());
            // Up to 272 rows may be stored, the absolute bound while loans exist.
            ListTag pending = tag.getList("pending").orElseThrow(); if (pending.size() > MAX_TRANSITION_PENDING)
                throw new IllegalStateException("Quark pending exceeds the absolute bound");
            for (Tag value : pending) {
                CompoundTag raw = (CompoundTag) value; Request request = decode(raw); String id = request.id();
                if (data.pending.putIfAbsent(id, request) != null) throw new IllegalStateException("Duplicate Quark pending ID");
                data.originalPending.put(id, raw.copy());
            }
            for (Tag value : tag.getListOrEmpty("commits")) data.commits.add(((CompoundTag) value).copy());
            for (Tag value : tag.getListOrEmpty("bootstrap_outcomes")) { CompoundTag outcome = (CompoundTag) value;
                data.bootstrapOutcomes.put(outcome.getStringOr("id", ""), outcome.getStringOr("outcome", "")); }
            for (Tag value : tag.getListOrEmpty("unbegun_fresh_ruined_frames")) {
                if (value instanceof StringTag text) data.unbegunNamedRuins.add(text.value());
            }
            if (tag.contains(LEGACY_BACKLOG_TAG)) {
                data.backlog = LegacyBacklog.read(tag.getCompound(LEGACY_BACKLOG_TAG).orElseThrow(), data);
            }
            return data;
        }

        /**
         * Sets are sorted for stable output; pending keeps map order, which decides start order
         * and the legacy order check.
         */
        private CompoundTag write() {
            CompoundTag tag = new CompoundTag(); tag.putString("revision", REVISION); tag.putBoolean("bound", bound); tag.putBoolean("edit_overflow", editOverflow); tag.putLong("world_seed", seed);
            tag.putLongArray("receipts", receipts.stream().sorted().mapToLong(Long::longValue).toArray());
            tag.putLongArray("edits", edits.stream().sorted().mapToLong(Long::longValue).toArray());
            ListTag completedList = new ListTag(); completed.stream().sorted().forEach(id -> completedList.add(StringTag.valueOf(id))); tag.put("completed", completedList);
            ListTag pendingList = new ListTag(); pending.forEach((id, request) -> { CompoundTag original = originalPending.get(id); pendingList.add(original == null ? encode(request) : original.copy()); }); tag.put("pending", pendingList);
            ListTag commitList = new ListTag(); commits.forEach(value -> commitList.add(value.copy())); tag.put("commits", commitList);
            ListTag outcomes = new ListTag(); bootstrapOutcomes.forEach((id, outcome) -> { CompoundTag row = new CompoundTag(); row.putString("id", id); row.putString("outcome", outcome); outcomes.add(row); }); tag.put("bootstrap_outcomes", outcomes);
            // The marker list is written only when non-empty; readers use getListOrEmpty, so an
            // absent list means no unbegun ruins.
            if (!unbegunNamedRuins.isEmpty()) {
                ListTag unbegun = new ListTag(); unbegunNamedRuins.stream().sorted()
                    .forEach(id -> unbegun.add(StringTag.valueOf(id)));
                tag.put("unbegun_fresh_ruined_frames", unbegun);
            }
            if (backlog != null) tag.put(LEGACY_BACKLOG_TAG, backlog.write()); return tag;
        }
    }

    /**
     * Created when a request starts: writeChunks need fresh receipts, while chunks, the footprint
     * padded 8 blocks on x and z, must all be loaded before commit.
     */
    private static final class Active {
        final Request request;
        final List<ChunkPos> chunks, writeChunks;
        /**
         * Chunks with tickets this request added; finish or stop removes them.
         */
        final Set<ChunkPos> tickets = new LinkedHashSet<>(), entityTickets = new LinkedHashSet<>();
        /**
         * Load future per requested chunk; a present key is what stops a second request for the
         * same chunk.
         */
        final Map<ChunkPos, CompletableFuture<?>> futures = new HashMap<>();
        /** Entity readiness chunks first reported by the bootstrap handler. */
        Set<ChunkPos> actorPlan; int waited;
        Active(Request request) {
            this.request = request; writeChunks = QuarkPending.chunks(request.bounds());
            BoundingBox bounds = request.bounds(); chunks = QuarkPending.chunks(new BoundingBox(bounds.minX() - 8, bounds.minY(), bounds.minZ() - 8, bounds.maxX() + 8, bounds.maxY(), bounds.maxZ() + 8));
        }
    }
}
