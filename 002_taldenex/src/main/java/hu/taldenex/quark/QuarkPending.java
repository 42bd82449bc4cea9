/*
 * Defers structure placements raised during natural world generation and commits them later on the
 * server thread, once every chunk they touch is loaded and known to be freshly generated.
 * Generation threads push requests and fresh-chunk receipts into a per-level lock-free inbox. Each
 * server tick drains the inbox into per-level saved data, makes the oldest pending request the
 * single active one for that level, loads its chunks with tickets under a shared per-tick budget,
 * then asks the kind's handler to validate and commit. A global counter bounds queued work across
 * levels. Saved data keeps completed ids, player-edited positions and outcomes, so requests are
 * not replayed after a restart.
 */
package hu.taldenex.quark;

import hu.dmek.structureauthority.StructureAuthority;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Natural-generation pending queue, global backpressure, and freshness receipts. */
public final class QuarkPending {
	public static final String REVISION = "retained-exploration-final-phase-1";
	/**
	 * REQUESTS_PER_TICK is one chunk-load budget shared by all levels each tick. MAX_PENDING caps
	 * the global counter, each inbox and each level's pending map. MAX_FOOTPRINT_CHUNKS caps a
	 * request's chunk footprint.
	 */
	public static final int REQUESTS_PER_TICK = 4, MAX_PENDING = 256, MAX_FOOTPRINT_CHUNKS = 256;
	/**
	 * validate runs on the main thread just before commit, and false finishes the request as
	 * source_changed. commit returns the number of writes, and that number picks the recorded
	 * outcome.
	 */
	public interface Handler {
		boolean validate(ServerLevel level, Request request);
		int commit(ServerLevel level, Request request);
	}
	/**
	 * Extra gating used only for kinds that also have a readiness predicate. entityReadinessChunks
	 * must name at most two chunks, all inside the write footprint. readyToCommit is polled every
	 * tick until it returns true.
	 */
	public interface BootstrapHandler extends Handler {
		default java.util.Set<ChunkPos> entityReadinessChunks(Request request) { return java.util.Set.of(); }
		default boolean readyToCommit(ServerLevel level, Request request) { return true; }
	}
	/**
	 * READY and REJECTED come from a stored outcome. WAITING means the request is queued or
	 * pending, and UNKNOWN means it was never seen. REJECTED also covers failed checks and
	 * completed ids that have no stored outcome.
	 */
	public enum BootstrapState { UNKNOWN, WAITING, READY, REJECTED }
	public record Request(String kind, BlockPos origin, long seed, CompoundTag payload, BoundingBox bounds) {
		/**
		 * Keeps an immutable origin, a copied payload and a fresh bounding box, so a caller
		 * mutating its arguments later cannot change the stored request or its id.
		 */
		public Request(String kind, BlockPos origin, long seed, CompoundTag payload, BoundingBox bounds) {
			BlockPos safeOrigin = origin.immutable();
			CompoundTag safePayload = payload.copy();
			BoundingBox safeBounds = new BoundingBox(bounds.minX(), bounds.minY(), bounds.minZ(),
					bounds.maxX(), bounds.maxY(), bounds.maxZ());
			this.kind = kind; this.origin = safeOrigin; this.seed = seed;
			this.payload = safePayload; this.bounds = safeBounds;
		}
		/**
		 * Both accessors hand out copies, so a handler editing them never alters the queued
		 * request.
		 */
		@Override public CompoundTag payload() { return payload.copy(); }
		@Override public BoundingBox bounds() {
			return new BoundingBox(bounds.minX(), bounds.minY(), bounds.minZ(),
					bounds.maxX(), bounds.maxY(), bounds.maxZ());
		}
		/**
		 * Name-based UUID over the encoded tag's text, so requests with equal kind, origin, seed,
		 * payload and bounds share one id. Deduplication in drain and the completed set depend on
		 * this.
		 */
		public String id() {
			return UUID.nameUUIDFromBytes(encode(this).toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString();
		}
	}
	/**
	 * Set only around non-bootstrap commits, and read on the same thread by canWrite and
	 * admitting.
	 */
	private record Permit(ServerLevel level, Data data, Request request) { }
	/**
	 * A kind's presence here is what marks a request as bootstrap in tick and finish.
	 */
	private static final Map<String, java.util.function.BiPredicate<ServerLevel, Request>> BOOTSTRAP = new ConcurrentHashMap<>();
	private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();
	/**
	 * Written from generation threads and drained on the server thread.
	 */
	private static final Map<ServerLevel, Inbox> INBOXES = new ConcurrentHashMap<>();
	/**
	 * At most one in-flight request per level, touched only by tick, finish and stop.
	 */
	private static final Map<ServerLevel, Active> ACTIVE = new HashMap<>();
	/**
	 * Counts requests held in inboxes plus the pending maps of restored levels. It rises on
	 * enqueue and falls on rejection in drain and in finish.
	 */
	private static final java.util.concurrent.atomic.AtomicInteger TOTAL_PENDING = new java.util.concurrent.atomic.AtomicInteger();
	/**
	 * Levels whose saved pending count has already been added to TOTAL_PENDING, so a reload adds
	 * it once; stop removes the level again.
	 */
	private static final java.util.Set<ServerLevel> RESTORED = new java.util.HashSet<>();
	private static final ThreadLocal<Permit> PERMIT = new ThreadLocal<>();
	/**
	 * Peak values for metrics that are only ever raised.
	 */
	public static long MAX_REQUEST_MICROS, MAX_COMMIT_MICROS; public static int MAX_REQUESTS_PER_TICK;
	/**
	 * Size counters sit beside the queues so caps can be checked without walking them; each is
	 * raised before add and lowered on poll. ownLoads holds packed chunks around loads this class
	 * triggered.
	 */
	private static final class Inbox {
		final Queue<Long> receipts = new ConcurrentLinkedQueue<>(); final java.util.concurrent.atomic.AtomicInteger receiptSize = new java.util.concurrent.atomic.AtomicInteger();
		final Queue<Request> requests = new ConcurrentLinkedQueue<>(); final java.util.concurrent.atomic.AtomicInteger requestSize = new java.util.concurrent.atomic.AtomicInteger();
		final java.util.Set<Long> ownLoads = ConcurrentHashMap.newKeySet();
	}
	private static final class Active {
		/**
		 * writeChunks cover the bounds exactly. chunks is the read area widened 8 blocks on X and
		 * Z, so x 0..15 becomes -8..23 and spans chunks -1..1. tickets and futures make each chunk
		 * load get requested once, waited counts ticks, and actorPlan freezes the first entity
		 * plan.
		 */
		final Request request; final List<ChunkPos> chunks, writeChunks; final Set<ChunkPos> tickets = new LinkedHashSet<>();
		final Set<ChunkPos> entityTickets = new LinkedHashSet<>();
		final Map<ChunkPos, CompletableFuture<?>> futures = new HashMap<>(); int waited; java.util.Set<ChunkPos> actorPlan;
		Active(Request request) { this.request = request;
			this.writeChunks = chunks(request.bounds());
			BoundingBox b = request.bounds();
			this.chunks = chunks(new BoundingBox(b.minX() - 8, b.minY(), b.minZ() - 8, b.maxX() + 8, b.maxY(), b.maxZ() + 8));
		}
	}
	public static void registerKind(String kind, Handler handler) {
		// A kind can be registered once, and a second registration throws.
		if (HANDLERS.putIfAbsent(kind, handler) != null) throw new IllegalStateException("Duplicate pending kind " + kind);
	}
	public static void registerBootstrapKind(String kind, Handler handler,
			java.util.function.BiPredicate<ServerLevel, Request> readiness) {
		Objects.requireNonNull(handler); Objects.requireNonNull(readiness);
		// The handler is registered first, so a duplicate kind throws before the readiness map is
		// touched.
		registerKind(kind, handler);
		if (BOOTSTRAP.putIfAbsent(kind, readiness) != null)
			throw new IllegalStateException("Duplicate bootstrap kind " + kind);
	}
	private static void mainThread(ServerLevel level) {
		if (!level.getServer().isSameThread()) throw new IllegalStateException("Bootstrap readiness requires server main thread");
	}
	/**
	 * Rejects spans that are non-positive or over 256 chunks per axis or in area, and edges within
	 * 8 of the int limits so the ±8 widening cannot overflow. It then checks the widened area, the
	 * Y range and the payload size. Example: x,z 0..47 gives 3×3=9 write chunks, and the read
	 * range -8..55 gives chunks -1..3, so 5×5=25.
	 */
	private static boolean boundedBootstrap(ServerLevel level, Request request) {
		BoundingBox b = request.bounds(); long minChunkX = b.minX() >> 4, minChunkZ = b.minZ() >> 4,
				maxChunkX = b.maxX() >> 4, maxChunkZ = b.maxZ() >> 4;
		long write = (maxChunkX - minChunkX + 1L) * (maxChunkZ - minChunkZ + 1L);
		if (maxChunkX - minChunkX + 1L <= 0L || maxChunkZ - minChunkZ + 1L <= 0L
				|| maxChunkX - minChunkX + 1L > MAX_FOOTPRINT_CHUNKS
				|| maxChunkZ - minChunkZ + 1L > MAX_FOOTPRINT_CHUNKS
				|| write > MAX_FOOTPRINT_CHUNKS || b.minX() < Integer.MIN_VALUE + 8
				|| b.minZ() < Integer.MIN_VALUE + 8 || b.maxX() > Integer.MAX_VALUE - 8
				|| b.maxZ() > Integer.MAX_VALUE - 8) return false;
		// Long arithmetic keeps the widened edges exact; the shift applies after the subtraction.
		long readMinX = (long)b.minX() - 8L >> 4, readMinZ = (long)b.minZ() - 8L >> 4,
				readMaxX = (long)b.maxX() + 8L >> 4, readMaxZ = (long)b.maxZ() + 8L >> 4;
		return (readMaxX - readMinX + 1L) * (readMaxZ - readMinZ + 1L) <= MAX_FOOTPRINT_CHUNKS
				&& b.minY() >= level.getMinY() && b.maxY() <= level.getMaxY()
				&& request.payload().toString().length() <= 32_768;
	}
	public static BootstrapState bootstrapState(ServerLevel level, Request request) {
		// Readiness is tested before stored outcomes are consulted, so a stored READY is reported
		// only while the predicate still holds.
		mainThread(level); var readiness = BOOTSTRAP.get(request.kind());
		try { if (readiness == null || !boundedBootstrap(level, request) || !readiness.test(level, request)) return BootstrapState.REJECTED; }
		catch (RuntimeException ignored) { return BootstrapState.REJECTED; }
		Data data = data(level); String outcome = data.bootstrapOutcomes.get(request.id());
		if (outcome != null) return outcome.equals("bootstrap_ready") ? BootstrapState.READY : BootstrapState.REJECTED;
		// Scans the whole inbox, so the cost grows with queued requests.
		if (data.pending.containsKey(request.id()) || inbox(level).requests.stream().anyMatch(known -> known.id().equals(request.id())))
			return BootstrapState.WAITING;
		return data.completed.contains(request.id()) ? BootstrapState.REJECTED : BootstrapState.UNKNOWN;
	}
	public static boolean enqueueBootstrap(ServerLevel level, String kind, BlockPos origin, long seed,
			CompoundTag payload, BoundingBox bounds) {
		// Returns true without queueing again when the request is already READY or WAITING. Only
		// UNKNOWN reaches the inbox.
		mainThread(level); Request request = new Request(kind, origin, seed, payload, bounds);
		BootstrapState state = bootstrapState(level, request);
		if (state == BootstrapState.REJECTED) { QuarkWorldFeature.count("queue_bootstrap_rejected", 1); return false; }
		if (state == BootstrapState.READY || state == BootstrapState.WAITING) return true;
		// After the edit set overflows, new bootstrap work is refused.
		if (data(level).editOverflow) return false;
		// Reserves a global slot and then an inbox slot. Each failure rolls back its own
		// increments, so both counters match the accepted requests.
		Inbox inbox = inbox(level); if (TOTAL_PENDING.incrementAndGet() > MAX_PENDING) {
			TOTAL_PENDING.decrementAndGet(); QuarkWorldFeature.count("queue_global_backpressure", 1); return false; }
		if (inbox.requestSize.incrementAndGet() > MAX_PENDING) { inbox.requestSize.decrementAndGet();
			TOTAL_PENDING.decrementAndGet(); QuarkWorldFeature.count("queue_backpressure", 1); return false; }
		inbox.requests.add(request); QuarkWorldFeature.count("queue_bootstrap_enqueued", 1); return true;
	}
	private static Inbox inbox(ServerLevel level) { return INBOXES.computeIfAbsent(level, ignored -> new Inbox()); }
	/**
	 * Records a receipt only inside a generation region and only for chunks not yet full level
	 * chunks. The queue is capped at 65,536 receipts, and tick later requires a receipt for every
	 * write chunk.
	 */
	public static void observeFreshChunk(WorldGenLevel level, BlockPos pos) {
		if (!(level instanceof WorldGenRegion)) return;
		if (level.getChunk(pos).getPersistedStatus().getChunkType() == net.minecraft.world.level.chunk.status.ChunkType.LEVELCHUNK) return;
		Inbox inbox = inbox(level.getLevel()); if (inbox.receiptSize.incrementAndGet() > 65_536) {
			inbox.receiptSize.decrementAndGet(); QuarkWorldFeature.count("queue_receipt_backpressure", 1); return; }
		inbox.receipts.add(chunk(pos));
	}
	public static boolean enqueue(WorldGenLevel level, String kind, BlockPos origin, long seed, CompoundTag payload, BoundingBox bounds) {
		if (!(level instanceof WorldGenRegion region)) return false;
		// Drops requests whose origin chunk lies near a load this class triggered, so chunks
		// generated by the queue's own loads do not queue new requests.
		Inbox inbox = inbox(region.getLevel()); if (inbox.ownLoads.contains(chunk(origin))) { QuarkWorldFeature.count("queue_secondary_suppressed", 1); return false; }
		// The footprint check builds the chunk list, so its cost grows with the box area.
		if (chunks(bounds).size() > MAX_FOOTPRINT_CHUNKS || payload.toString().length() > 32_768) {
			QuarkWorldFeature.count("queue_oversized_rejected", 1); return false; }
		if (TOTAL_PENDING.incrementAndGet() > MAX_PENDING) { TOTAL_PENDING.decrementAndGet();
			QuarkWorldFeature.count("queue_global_backpressure", 1); return false; }
		if (inbox.requestSize.incrementAndGet() > MAX_PENDING) { inbox.requestSize.decrementAndGet();
			TOTAL_PENDING.decrementAndGet(); QuarkWorldFeature.count("queue_backpressure", 1); return false; }
		inbox.requests.add(new Request(kind, origin, seed, payload, bounds));
		QuarkWorldFeature.count("queue_enqueued", 1); return true;
	}
	/**
	 * True only under a permit for this level, for a position inside the bounds, in a chunk with a
	 * fresh receipt, not player-edited, and in a chunk currently loaded.
	 */
	public static boolean canWrite(ServerLevel level, BlockPos pos) {
		Permit permit = PERMIT.get();
		return permit != null && permit.level() == level && permit.request().bounds().isInside(pos)
				&& permit.data().receipts.contains(chunk(pos)) && !permit.data().edits.contains(pos.asLong())
				&& level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
	}
	public static boolean admitting(ServerLevel level) { Permit permit = PERMIT.get(); return permit != null && permit.level() == level; }
	/**
	 * At 1,000,000 stored positions, a new position sets editOverflow instead. That blocks
	 * bootstrap enqueue and makes tick finish the active request as edit_capacity.
	 */
	public static void playerEdit(ServerLevel level, BlockPos pos) {
		Data data = data(level); if (data.edits.size() >= 1_000_000 && !data.edits.contains(pos.asLong())) {
			data.editOverflow = true; data.setDirty(); return; }
		if (data.edits.add(pos.asLong())) data.setDirty();
	}
	private static long chunk(BlockPos pos) { return new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4).pack(); }
	/**
	 * Inclusive chunk range of the box: x -1..16 gives chunks -1 and 0 and 1 on that axis.
	 */
	private static List<ChunkPos> chunks(BoundingBox box) {
		List<ChunkPos> result = new ArrayList<>();
		for (int x = box.minX() >> 4; x <= box.maxX() >> 4; x++)
			for (int z = box.minZ() >> 4; z <= box.maxZ() >> 4; z++) result.add(new ChunkPos(x, z));
		return result;
	}
	/**
	 * Per-level persistent state: receipts and edits are packed longs, completed holds request
	 * ids, and pending keeps insertion order.
	 */
	public static final class Data extends SavedData {
		static final SavedDataType<Data> TYPE = new SavedDataType<>(QuarkNative.id("pending_natural"),
				Data::new, CompoundTag.CODEC.xmap(Data::read, Data::write), null);
		boolean bound, editOverflow; long seed; final Set<Long> receipts = new HashSet<>(), edits = new HashSet<>();
		final Set<String> completed = new HashSet<>(); final LinkedHashMap<String, Request> pending = new LinkedHashMap<>();
		final List<CompoundTag> commits = new ArrayList<>(); final Map<String, String> bootstrapOutcomes = new LinkedHashMap<>();
		private static Data read(CompoundTag tag) {
			Data data = new Data();
			// A different revision string throws, so data from another revision is never
			// reinterpreted. Absent keys fall back to defaults.
			if (!tag.getStringOr("revision", "").equals(REVISION))
				throw new IllegalStateException("Quark pending generation revision mismatch");
			data.bound = tag.getBooleanOr("bound", false); data.editOverflow = tag.getBooleanOr("edit_overflow", false);
			data.seed = tag.getLongOr("world_seed", 0L);
			for (long value : tag.getLongArray("receipts").orElse(new long[0])) data.receipts.add(value);
			for (long value : tag.getLongArray("edits").orElse(new long[0])) data.edits.add(value);
			for (Tag item : tag.getListOrEmpty("completed")) data.completed.add(((StringTag) item).value());
			// Pending entries are re-keyed by a recomputed id, which matches the id drain used to
			// store them.
			for (Tag item : tag.getListOrEmpty("pending")) { var element = decode((CompoundTag) item); data.pending.put(element.id(), element); }
			for (Tag item : tag.getListOrEmpty("commits")) data.commits.add(((CompoundTag) item).copy());
			for (Tag item : tag.getListOrEmpty("bootstrap_outcomes")) {
				var entry = (CompoundTag) item; data.bootstrapOutcomes.put(entry.getStringOr("id", ""), entry.getStringOr("outcome", ""));
			}
			return data;
		}
		/**
		 * Sets are written sorted for stable output. Pending keeps its order, so the same request
		 * becomes active first after a reload.
		 */
		private CompoundTag write() {
			CompoundTag tag = new CompoundTag(); tag.putString("revision", REVISION); tag.putBoolean("bound", bound);
			tag.putBoolean("edit_overflow", editOverflow);
			tag.putLong("world_seed", seed);
			tag.putLongArray("receipts", receipts.stream().sorted().mapToLong(Long::longValue).toArray());
			tag.putLongArray("edits", edits.stream().sorted().mapToLong(Long::longValue).toArray());
			ListTag complete = new ListTag(); completed.stream().sorted().forEach(id -> complete.add(StringTag.valueOf(id))); tag.put("completed", complete);
			ListTag pendingList = new ListTag(); for (Request request : pending.values()) pendingList.add(encode(request)); tag.put("pending", pendingList);
			ListTag commitList = new ListTag(); for (CompoundTag commit : commits) commitList.add(commit.copy()); tag.put("commits", commitList);
			ListTag outcomes = new ListTag(); bootstrapOutcomes.forEach((id, outcome) -> {
				CompoundTag entry = new CompoundTag(); entry.putString("id", id); entry.putString("outcome", outcome); outcomes.add(entry);
			}); tag.put("bootstrap_outcomes", outcomes);
			return tag;
		}
	}
	private static Data data(ServerLevel level) {
		Data data = level.getDataStorage().computeIfAbsent(Data.TYPE);
		// Binds the world seed on first use, and a later mismatch throws.
		if (!data.bound) { data.bound = true; data.seed = level.getSeed(); data.setDirty(); }
		if (data.seed != level.getSeed()) throw new IllegalStateException("Quark pending world seed mismatch");
		// Adds the loaded pending count to the global counter once per level.
		if (RESTORED.add(level)) TOTAL_PENDING.addAndGet(data.pending.size());
		return data;
	}
	/**
	 * Receipts are kept up to 1,000,000 entries. A request that is already completed, already
	 * pending or over the cap releases its global slot here.
	 */
	private static void drain(ServerLevel level, Inbox inbox, Data data) {
		for (Long receipt; (receipt = inbox.receipts.poll()) != null;) { inbox.receiptSize.decrementAndGet();
			if (data.receipts.size() < 1_000_000 && data.receipts.add(receipt)) data.setDirty(); }
		for (Request request; (request = inbox.requests.poll()) != null;) { inbox.requestSize.decrementAndGet();
			String id = request.id();
			if (data.pending.size() < MAX_PENDING && !data.completed.contains(id) && !data.pending.containsKey(id)) {
				data.pending.put(id, request); data.setDirty();
			} else { TOTAL_PENDING.decrementAndGet(); QuarkWorldFeature.count("queue_duplicate_or_backpressure", 1); } }
	}
	public static void tick(net.minecraft.server.MinecraftServer server) {
		// The read budget and the single commit are shared by all levels in one tick.
		int reads = REQUESTS_PER_TICK, commits = 1;
		for (ServerLevel level : server.getAllLevels()) {
			Inbox inbox = INBOXES.get(level); Active drainOnly = ACTIVE.get(level);
			// A level with no inbox and no active request is still visited if saved pending
			// exists, as after a restart.
			if (inbox == null && drainOnly == null) { if (data(level).pending.isEmpty()) continue; inbox = inbox(level); }
			Data data = data(level); drain(level, inbox, data); var plan = StructureAuthority.current(level);
			// Nothing advances until the structure plan for the level reports complete.
			if (!plan.complete()) { if (!data.pending.isEmpty()) QuarkWorldFeature.count("queue_authority_wait", 1); continue; }
			// The first pending entry, the oldest by insertion, becomes active.
			Active active = ACTIVE.get(level); if (active == null && !data.pending.isEmpty()) ACTIVE.put(level, active = new Active(data.pending.values().iterator().next()));
			if (active == null) continue; var bootstrap = BOOTSTRAP.get(active.request.kind());
			boolean bootstrapReady = false;
			if (bootstrap != null) try { bootstrapReady = boundedBootstrap(level, active.request) && bootstrap.test(level, active.request); }
				catch (RuntimeException ignored) { bootstrapReady = false; }
			// The readiness predicate is re-tested every tick, and a failure ends the request.
			if (bootstrap != null && !bootstrapReady) { finish(level, data, active, "bootstrap_source_changed", 0); continue; }
			// waited grows once per tick that reaches this point, so a request stuck afterwards
			// ends after 2400 such ticks.
			if (++active.waited > 2400) { finish(level, data, active, "timeout", 0); continue; }
			if (data.editOverflow) { finish(level, data, active, "edit_capacity", 0); continue; }
			ServerChunkCache cache = level.getChunkSource(); boolean absent = false, ready = true;
			for (ChunkPos pos : active.chunks) {
				LevelChunk chunk = cache.getChunkNow(pos.x(), pos.z());
				// A loaded write chunk without a receipt gets one more drain, since its receipt
				// may still sit in the inbox. If it is still missing, the chunk was not freshly
				// generated and the request ends.
				if (chunk != null && active.writeChunks.contains(pos) && !data.receipts.contains(pos.pack())) drain(level, inbox, data);
				if (chunk != null && active.writeChunks.contains(pos) && !data.receipts.contains(pos.pack())) {
					finish(level, data, active, "old_full_chunk", 0); absent = true; break; }
				// Each missing chunk is requested once within the budget. The 9×9 chunk area
				// around it is marked as own loads before loading starts.
				if (chunk == null) { ready = false; if (!active.futures.containsKey(pos) && reads > 0) {
					for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) inbox.ownLoads.add(new ChunkPos(pos.x() + dx, pos.z() + dz).pack());
					long start = System.nanoTime(); CompletableFuture<?> future = cache.addTicketAndLoadWithRadius(QuarkNative.PENDING_TICKET.get(), pos, 0);
					active.tickets.add(pos); active.futures.put(pos, future); reads--; QuarkWorldFeature.count("queue_chunk_requested", 1);
					long elapsed = (System.nanoTime() - start) / 1000L; MAX_REQUEST_MICROS = Math.max(MAX_REQUEST_MICROS, elapsed); } }
			}
			// Continues only when every read chunk is loaded. A final drain precedes the
			// per-write-chunk receipt check.
			if (absent || !ready) continue; drain(level, inbox, data); boolean missing = false;
			for (ChunkPos pos : active.writeChunks) if (!data.receipts.contains(pos.pack())) { finish(level, data, active, "missing_fresh_receipt", 0); missing = true; break; }
			// Without a handler the request stays active and waits until timeout.
			if (missing) continue; var handler = HANDLERS.get(active.request.kind()); if (handler == null) continue;
			if (bootstrap != null && handler instanceof BootstrapHandler bootstrapHandler) try {
				// The entity plan must stay identical across ticks; a change ends the request.
				java.util.Set<ChunkPos> planned = java.util.Set.copyOf(bootstrapHandler.entityReadinessChunks(active.request));
				if (active.actorPlan == null) active.actorPlan = planned;
				else if (!active.actorPlan.equals(planned)) { finish(level, data, active, "bootstrap_entity_plan_changed", 0); continue; }
				java.util.Set<ChunkPos> entireFootprint = new java.util.HashSet<>(active.chunks);
				for (ChunkPos actor : planned) for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
					entireFootprint.add(new ChunkPos(actor.x() + dx, actor.z() + dz));
				// At most two actor chunks, all inside the write footprint, and the read area plus
				// a 5×5 area around each actor must stay within the chunk cap.
				if (planned.size() > 2 || !active.writeChunks.containsAll(planned)
						|| entireFootprint.size() > MAX_FOOTPRINT_CHUNKS) {
					finish(level, data, active, "bootstrap_entity_footprint", 0); continue; }
				boolean entitiesReady = true;
				for (ChunkPos pos : planned) if (!level.areEntitiesLoaded(pos.pack())) {
					entitiesReady = false;
					// Actor tickets are issued once and re-issued every 100 waits, each within the
					// read budget. When the budget is spent, the chunk is skipped this tick.
					if (!active.entityTickets.contains(pos) || active.waited % 100 == 0) {
						if (reads <= 0) continue; for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++)
							inbox.ownLoads.add(new ChunkPos(pos.x() + dx, pos.z() + dz).pack());
						long start = System.nanoTime(); cache.addTicketAndLoadWithRadius(QuarkNative.BOOTSTRAP_ACTOR_TICKET.get(), pos, 2);
						active.entityTickets.add(pos); reads--; QuarkWorldFeature.count("queue_bootstrap_entity_requested", 1);
						MAX_REQUEST_MICROS = Math.max(MAX_REQUEST_MICROS, (System.nanoTime() - start) / 1000L);
					}
				}
				if (!entitiesReady || !bootstrapHandler.readyToCommit(level, active.request)) { QuarkWorldFeature.count("queue_bootstrap_entity_wait", 1); continue; }
			} catch (RuntimeException ignored) { finish(level, data, active, "bootstrap_entity_readiness_exception", 0); continue; }
			// Only one commit runs per server tick across all levels; other ready requests wait.
			if (commits <= 0) continue;
			try { if (!handler.validate(level, active.request)) { finish(level, data, active, "source_changed", 0); continue; }
				// Only non-bootstrap commits get a permit, so canWrite answers false during
				// bootstrap commits.
				if (bootstrap == null) PERMIT.set(new Permit(level, data, active.request)); long start = System.nanoTime();
				int writes = handler.commit(level, active.request); MAX_COMMIT_MICROS = Math.max(MAX_COMMIT_MICROS, (System.nanoTime() - start) / 1000L);
				// Bootstrap kinds record bootstrap_ready or bootstrap_admission. Others record
				// committed or admission along with the write count.
				commits--; if (bootstrap != null) finish(level, data, active, writes > 0 ? "bootstrap_ready" : "bootstrap_admission", 0);
				else finish(level, data, active, writes > 0 ? "committed" : "admission", writes);
			} catch (RuntimeException e) { System.err.println("Quark pending commit failed: " + active.request.kind() + " " + active.request.id());
				e.printStackTrace(); finish(level, data, active, "exception", 0); } finally { PERMIT.remove(); }
		}
		// Budget spent this tick, e.g. 4 - 1 = 3 loads.
		MAX_REQUESTS_PER_TICK = Math.max(MAX_REQUESTS_PER_TICK, REQUESTS_PER_TICK - reads);
	}
	/**
	 * Releases every ticket taken for the request, stores the outcome for bootstrap kinds and
	 * frees the request's global slot. It also marks the id completed so it never re-runs, and
	 * clears the active slot. Only commits with writes are recorded.
	 */
	private static void finish(ServerLevel level, Data data, Active active, String outcome, int writes) {
		for (ChunkPos pos : active.tickets) level.getChunkSource().removeTicketWithRadius(QuarkNative.PENDING_TICKET.get(), pos, 0);
		for (ChunkPos pos : active.entityTickets) level.getChunkSource().removeTicketWithRadius(QuarkNative.BOOTSTRAP_ACTOR_TICKET.get(), pos, 2);
		String id = active.request.id(); if (BOOTSTRAP.containsKey(active.request.kind())) data.bootstrapOutcomes.put(id, outcome);
		data.pending.remove(id); TOTAL_PENDING.decrementAndGet(); data.completed.add(id); data.setDirty(); ACTIVE.remove(level);
		if (writes > 0) { CompoundTag opaque = encode(active.request); opaque.putInt("actual_writes", writes); data.commits.add(opaque); }
		QuarkWorldFeature.count("queue_" + outcome, 1); QuarkWorldFeature.count("queue_" + active.request.kind().replace(':', '_') + "_" + outcome, 1); QuarkWorldFeature.count("queue_committed_blocks", writes);
	}
	/**
	 * Snapshot for reporting. Each recorded commit is decoded again to list its kind, origin,
	 * seed, writes and id.
	 */
	public static Map<String, Object> metrics(ServerLevel level) {
		Data data = data(level); Inbox inbox = inbox(level); Map<String, Object> result = new LinkedHashMap<>();
		result.put("pending", data.pending.size()); result.put("global_pending", TOTAL_PENDING.get()); result.put("fresh_receipts", data.receipts.size()); result.put("exact_player_edits", data.edits.size());
		result.put("completed_ids", data.completed.size()); result.put("inbox", inbox.requestSize.get()); result.put("max_chunk_requests_per_tick", MAX_REQUESTS_PER_TICK); result.put("max_chunk_request_microseconds", MAX_REQUEST_MICROS);
		result.put("max_commit_microseconds", MAX_COMMIT_MICROS); result.put("revision", REVISION); List<Map<String, Object>> commits = new ArrayList<>();
		for (CompoundTag opaque : data.commits) { Request request = decode(opaque); commits.add(Map.of("kind", request.kind(), "origin", List.of(request.origin().getX(), request.origin().getY(), request.origin().getZ()), "seed", request.seed(), "writes", opaque.getIntOr("actual_writes", 0), "request_id", request.id())); }
		result.put("actual_commits", commits); result.put("bootstrap_outcomes", Map.copyOf(data.bootstrapOutcomes)); return result;
	}
	/**
	 * Releases tickets, flushes the inbox into saved data and subtracts the restored pending
	 * count, so a later start can add it back once.
	 */
	public static void stop(net.minecraft.server.MinecraftServer server) {
		for (ServerLevel level : server.getAllLevels()) {
			Active active = ACTIVE.remove(level); if (active != null) {
				for (ChunkPos pos : active.tickets) level.getChunkSource().removeTicketWithRadius(QuarkNative.PENDING_TICKET.get(), pos, 0);
				for (ChunkPos pos : active.entityTickets) level.getChunkSource().removeTicketWithRadius(QuarkNative.BOOTSTRAP_ACTOR_TICKET.get(), pos, 2);
			} Inbox inbox = INBOXES.remove(level); if (inbox != null) drain(level, inbox, data(level));
			Data data = data(level); if (RESTORED.remove(level)) TOTAL_PENDING.addAndGet(-data.pending.size()); }
	}
	/**
	 * Bounds are stored as six ints in min/max order. decode requires exactly six, and an absent
	 * kind reads back as an empty string.
	 */
	private static CompoundTag encode(Request request) {
		CompoundTag tag = new CompoundTag(); tag.putString("kind", request.kind()); tag.putLong("origin", request.origin().asLong());
		tag.putLong("seed", request.seed()); tag.put("payload", request.payload());
		BoundingBox b = request.bounds(); tag.putIntArray("bounds", new int[] { b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ() }); return tag;
	}
	private static Request decode(CompoundTag tag) { int[] b = tag.getIntArray("bounds").orElseThrow();
		if (b.length != 6) throw new IllegalStateException("Bad pending bounds");
		return new Request(tag.getStringOr("kind", ""), BlockPos.of(tag.getLongOr("origin", 0L)), tag.getLongOr("seed", 0L),
				tag.getCompoundOrEmpty("payload"), new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5])); }
}
