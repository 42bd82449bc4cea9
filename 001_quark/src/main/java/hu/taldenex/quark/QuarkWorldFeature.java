/*
 * Places this mod's cave roots, crystal caves, dungeons and ocean ships during Overworld chunk
 * generation, and keeps shared diagnostic counters while doing so. Roots are placed at once, while
 * each crystal, dungeon and ship is only picked and checked in place(), then handed to
 * QuarkPending together with a seed and a bounding box. The handlers in registerPending() later
 * re-check each site and build it from a RandomSource re-created from that same seed, so the
 * committed shape is the one the bounds were computed for. crystalBounds() repeats crystalCave()'s
 * walk for this reason. COUNTS and the rejected-state ring are static and shared across threads.
 */
package hu.taldenex.quark;

import com.mojang.serialization.MapCodec;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

public final class QuarkWorldFeature implements Feature {
    public static final MapCodec<QuarkWorldFeature> CODEC = MapCodec.unit(QuarkWorldFeature::new);
    public static final TagKey<Block> NATURAL_TERRAIN = TagKey.create(Registries.BLOCK, QuarkNative.id("natural_terrain"));
    /**
     * Counter names map to LongAdders so that concurrent generation threads can add without
     * locking. Entries are created lazily by count() and never removed.
     */
    public static final ConcurrentHashMap<String, LongAdder> COUNTS = new ConcurrentHashMap<>();
    /**
     * Ring of the last 128 rejected placements. It is guarded by the synchronized methods below,
     * because ArrayDeque is not thread-safe.
     */
    private static final ArrayDeque<Map<String, Object>> REJECTED_NATURAL_STATES = new ArrayDeque<>();

    public MapCodec<QuarkWorldFeature> codec() { return CODEC; }

    public static void count(String name, long amount) {
        // Zero or negative amounts are dropped before computeIfAbsent, so a commit that placed no
        // blocks never even creates its counter key.
        if (amount > 0) COUNTS.computeIfAbsent(name, ignored -> new LongAdder()).add(amount);
    }

    public static synchronized void rejectedNaturalState(String family, BlockPos origin, BlockPos pos, BlockState state) {
        // Evicts the oldest entry first, keeping the buffer at 128 or fewer entries.
        if (REJECTED_NATURAL_STATES.size() >= 128) REJECTED_NATURAL_STATES.removeFirst();
        REJECTED_NATURAL_STATES.addLast(Map.of(
                "family", family,
                "origin", List.of(origin.getX(), origin.getY(), origin.getZ()),
                "position", List.of(pos.getX(), pos.getY(), pos.getZ()),
                "block", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(),
                "state", state.toString(),
                "base_stone", state.is(BlockTags.BASE_STONE_OVERWORLD),
                "ores", state.is(Tags.Blocks.ORES),
                "dirt", state.is(BlockTags.DIRT),
                "replaceable", state.canBeReplaced()));
    }

    public static synchronized List<Map<String, Object>> rejectedNaturalStates() {
        // Returns an immutable snapshot, so callers can iterate without holding the lock while
        // writers keep appending.
        return List.copyOf(REJECTED_NATURAL_STATES);
    }

    public static BlockState roseQuartz() {
        Identifier rose = Identifier.parse("biomesoplenty:rose_quartz_block");
        // This is a hard dependency: every crystal cave and every hollow/column step calls this,
        // so a missing block fails that placement with IllegalStateException.
        if (!BuiltInRegistries.BLOCK.containsKey(rose)) {
            throw new IllegalStateException("Required existing rose quartz missing");
        }
        return BuiltInRegistries.BLOCK.getValue(rose).defaultBlockState();
    }

    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource source, BlockPos origin) {
        // Any non-Overworld dimension returns false without consuming random draws. In the
        // Overworld the method always returns true, whether or not anything was queued.
        if (level.getLevel().dimension() != Level.OVERWORLD) return false;
        QuarkPending.observeFreshChunk(level, origin);
        count("feature_calls", 1L);
        // The order of random draws matters. Roots consume from source first, then the crystal,
        // dungeon and ship rolls in turn, so reordering these blocks changes every later result
        // for a given world seed.
        roots(level, origin, source);
        // About one chunk in 150 tries a crystal cave. The seed column is scanned upward from
        // minY+15 to minY+49, and the first air cell resting on base stone is used.
        if (source.nextDouble() <= 1.0 / 150) {
            count("natural_crystal_rate_hit", 1L);
            boolean found = false;
            int x = origin.getX() + source.nextInt(16);
            int z = origin.getZ() + source.nextInt(16);
            for (int y = level.getMinY() + 15; y < level.getMinY() + 50; y++) {
                count("natural_crystal_seed_height_checked", 1L);
                BlockPos cave = new BlockPos(x, y, z);
                if (level.isEmptyBlock(cave)) {
                    count("natural_crystal_seed_air", 1L);
                    if (level.getBlockState(cave.below()).is(BlockTags.BASE_STONE_OVERWORLD)) {
                        found = true;
                        count("natural_crystal_selected", 1L);
                        long seed = source.nextLong();
                        // The cave and its bounds share one seed. This lets crystalBounds
                        // reproduce the exact footprint that crystalCave will later carve.
                        boolean queued = QuarkPending.enqueue(level, "quark:crystal", cave, seed, new CompoundTag(), crystalBounds(level, cave, seed));
                        count(queued ? "natural_crystal_queued" : "natural_crystal_plan_rejected", 1L);
                        break;
                    }
                }
            }
            if (!found) count("natural_crystal_seed_support_missing", 1L);
        }
        // Up to seven random sites are tried, and the break after the first valid one means a
        // chunk queues at most one dungeon. Heights are drawn within the lowest 256 blocks of the
        // world, or the full height if it is smaller.
        for (int i = 0; i < 7; i++) {
            count("natural_dungeon_attempt", 1L);
            BlockPos dungeon = new BlockPos(origin.getX() + source.nextInt(16), level.getMinY()
                    + source.nextInt(Math.min(256, level.getHeight())), origin.getZ() + source.nextInt(16));
            // Half-spans of 2 or 3 give interiors 5 or 7 blocks wide. They are stored in the
            // payload so that validation can re-check the same footprint.
            int xSize = source.nextInt(2) + 2;
            int zSize = source.nextInt(2) + 2;
            if (couldDungeonGenerate(level, dungeon, xSize, zSize)) {
                int type = source.nextInt(10);
                count("natural_dungeon_selected", 1L);
                count("natural_dungeon_selected_type_" + type, 1L);
                long seed = source.nextLong();
                CompoundTag payload = new CompoundTag();
                payload.putInt("type", type);
                payload.putInt("x_span", xSize);
                payload.putInt("z_span", zSize);
                boolean queued = QuarkPending.enqueue(level, "quark:dungeon", dungeon, seed, payload,
                        QuarkTemplates.bounds(level, "dungeon_" + type, dungeon, seed));
                count(queued ? "natural_dungeon_queued" : "natural_dungeon_plan_rejected", 1L);
                break;
            }
        }
        boolean ocean = level.getBiome(origin.offset(8, 0, 8)).is(BiomeTags.IS_OCEAN);
        if (ocean) count("natural_ocean_chunk", 1L);
        // Ocean chunks then have a 1 in 4000 roll. The ocean test samples the biome at the chunk's
        // centre column.
        if (ocean && source.nextInt(4000) == 0) {
            count("natural_ship_rate_hit", 1L);
            int x = origin.getX() + source.nextInt(16);
            int z = origin.getZ() + source.nextInt(16);
            int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
            if (level.getBlockState(new BlockPos(x, surface - 1, z)).is(Blocks.WATER)) {
                count("natural_ship_water_pass", 1L);
                // The origin sits two below the top water block (surface-1). The ship validator
                // checks origin.above(2), which is that same cell.
                BlockPos pos = new BlockPos(x, surface - 3, z);
                long seed = source.nextLong();
                boolean queued = QuarkPending.enqueue(level, "quark:ship", pos, seed, new CompoundTag(), QuarkTemplates.bounds(level, "pirate_ship", pos, seed));
                count(queued ? "natural_ship_queued" : "natural_ship_plan_rejected", 1L);
            } else count("natural_ship_surface_not_water", 1L);
        }
        return true;
    }

    public static boolean couldDungeonGenerate(WorldGenLevel level, BlockPos pos, RandomSource random) {
        // Draws the two half-spans in x-then-z order, each 2 or 3, the same way place() draws
        // them.
        return couldDungeonGenerate(level, pos, random.nextInt(2) + 2, random.nextInt(2) + 2);
    }

    public static boolean couldDungeonGenerate(WorldGenLevel level, BlockPos pos, int xSize, int zSize) {
        int openings = 0;
        // Scans the box one block wider than the interior on each side, from y-1 to y+4. For
        // half-spans 2 by 3 that is 7×6×9 = 378 cells, but the scan stops at the first non-solid
        // floor or roof cell.
        for (int x = -xSize - 1; x <= xSize + 1; x++) for (int y = -1; y <= 4; y++) for (int z = -zSize - 1; z <= zSize + 1; z++) {
            BlockPos check = pos.offset(x, y, z);
            BlockState state = level.getBlockState(check);
            if (y == -1 || y == 4) {
                if (!state.isSolidRender()) {
                    count(y == -1 ? "natural_dungeon_floor_rejected" : "natural_dungeon_roof_rejected", 1L);
                    return false;
                }
            } else if (x == -xSize - 1 || x == xSize + 1 || z == -zSize - 1 || z == zSize + 1) {
                // Only the wall ring at y 0 is counted for openings. A cell counts when it is air
                // with empty space above it, i.e. a two-high gap a player could walk through.
                if (y == 0 && state.isAir() && level.isEmptyBlock(check.above())) openings++;
            }
        }
        // Between one and five openings are accepted. Both failure kinds increment counters,
        // including when this runs again from the dungeon validator.
        boolean valid = openings >= 1 && openings <= 5;
        if (!valid) count(openings < 1 ? "natural_dungeon_no_opening" : "natural_dungeon_too_many_openings", 1L);
        return valid;
    }

    public static void registerPending() {
        QuarkPending.registerKind("quark:dungeon", new QuarkPending.Handler() {
            @Override public boolean validate(ServerLevel level, QuarkPending.Request request) {
                CompoundTag payload = request.payload();
                // Missing spans fall back to 2, the smallest size place() can draw.
                return couldDungeonGenerate(level, request.origin(), payload.getIntOr("x_span", 2), payload.getIntOr("z_span", 2));
            }

            @Override public int commit(ServerLevel level, QuarkPending.Request request) {
                int blocks = QuarkTemplates.dungeon(level, request.origin(), RandomSource.create(request.seed()), request.payload().getIntOr("type", 0));
                // count() ignores 0, so only commits that changed at least one block are tallied.
                count("natural_dungeon_commit", blocks > 0 ? 1L : 0L);
                return blocks;
            }
        });
        QuarkPending.registerKind("quark:crystal", new QuarkPending.Handler() {
            @Override public boolean validate(ServerLevel level, QuarkPending.Request request) {
                // Repeats place()'s seed test, because the site may have changed between queuing
                // and commit.
                return level.isEmptyBlock(request.origin()) && level.getBlockState(request.origin().below()).is(BlockTags.BASE_STONE_OVERWORLD);
            }

            @Override public int commit(ServerLevel level, QuarkPending.Request request) {
                int blocks = crystalCave(level, request.origin(), RandomSource.create(request.seed()));
                count("natural_crystal_commit", blocks > 0 ? 1L : 0L);
                return blocks;
            }
        });
        QuarkPending.registerKind("quark:ship", new QuarkPending.Handler() {
            @Override public boolean validate(ServerLevel level, QuarkPending.Request request) {
                return level.getBiome(request.origin()).is(BiomeTags.IS_OCEAN) && level.getBlockState(request.origin().above(2)).is(Blocks.WATER);
            }

            @Override public int commit(ServerLevel level, QuarkPending.Request request) {
                int blocks = QuarkTemplates.ship(level, request.origin(), RandomSource.create(request.seed()));
                count("natural_ship_commit", blocks > 0 ? 1L : 0L);
                return blocks;
            }
        });
    }

    /**
     * Replays crystalCave's random draws up to the walk. No draws happen inside the walk itself,
     * since hollow's draws come after the path is fixed, so the step centres here equal the cave's
     * step centres exactly.
     */
    public static BoundingBox crystalBounds(WorldGenLevel level, BlockPos start, long seed) {
        RandomSource random = RandomSource.create(seed);
        double tx = (random.nextDouble() - 0.5) * 2.0;
        double ty = (random.nextDouble() - 0.5) * 0.1;
        double tz = (random.nextDouble() - 0.5) * 2.0;
        double angle = random.nextDouble() * Math.PI * 2.0;
        double speed = random.nextDouble() * 0.25 + 0.1;
        Vec3 trajectory = new Vec3(tx, ty, tz).normalize();
        Vec3 change = new Vec3(Math.cos(angle) * speed, (random.nextFloat() - 0.5F) * 0.05, Math.sin(angle) * speed);
        // Consumes the same draw crystalCave uses for swapping its gem states, keeping both walks in step
        random.nextBoolean();
        int gemProgress = 0;
        int gemTotal = 12 + random.nextInt(10);
        int radius = 4 + random.nextInt(3);
        BlockPos progress = start;
        ArrayList<BlockPos> corners = new ArrayList<>();
        while (gemProgress < gemTotal) {
            // Each step adds a cube of ±radius horizontally and ±(radius+16) vertically. The extra
            // vertical room covers crystal columns, which may first search up to 10 cells up or
            // down and then extend further.
            corners.add(progress.offset(-radius, -radius - 16, -radius));
            corners.add(progress.offset(radius, radius + 16, radius));
            // Each step advances half a radius along the unit trajectory. For example, with radius
            // 5 the centre moves 2.5 blocks per step, over 12 to 21 steps.
            progress = BlockPos.containing(progress.getX() + trajectory.x * radius * 0.5,
                    progress.getY() + trajectory.y * radius * 0.5, progress.getZ() + trajectory.z * radius * 0.5);
            // Once the walk dips below minY+10, it mirrors the vertical direction and drift so the
            // cave bounces back upward.
            if (progress.getY() < level.getMinY() + 10) {
                trajectory = new Vec3(trajectory.x, -trajectory.y, trajectory.z);
                change = new Vec3(change.x, -change.y, change.z);
            }
            trajectory = trajectory.add(change).normalize();
            gemProgress++;
        }
        // The list is never empty, because gemTotal is at least 12, so orElseThrow cannot fire.
        return BoundingBox.encapsulatingPositions(corners).orElseThrow();
    }

    public static int roots(WorldGenLevel level, BlockPos origin, RandomSource random) {
        // Heights are drawn from [minY+16, min(52, maxY-2)). This requires max to exceed min,
        // since nextInt needs a positive bound.
        int min = level.getMinY() + 16;
        int max = Math.min(52, level.getMaxY() - 2);
        int placed = 0;
        // Every attempt uses a fresh single-purpose plan. Each root or vine strand is committed
        // independently, and non-air cells are skipped.
        for (int attempt = 0; attempt < 300; attempt++) {
            BlockPos pos = new BlockPos(origin.getX() + random.nextInt(16), min + random.nextInt(max - min), origin.getZ() + random.nextInt(16));
            QuarkPlan plan = new QuarkPlan(level, pos, QuarkPlan.Mode.PLANT, "roots");
            if (!plan.air(pos)) continue;
            // A solid ceiling wins: only a hanging root is placed, and the attempt ends there.
            if (level.getBlockState(pos.above()).isSolidRender()) { plan.set(pos, Blocks.HANGING_ROOTS.defaultBlockState()); placed += plan.commit(); continue; }
            // Only the first horizontal side with a solid wall is used. The vine faces that wall
            // and then tries to grow down up to 16 more cells.
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                if (!level.getBlockState(pos.relative(direction)).isSolidRender()) continue;
                BooleanProperty side = VineBlock.PROPERTY_BY_DIRECTION.get(direction);
                BlockState vine = Blocks.VINE.defaultBlockState().setValue(side, true);
                plan.set(pos, vine);
                BlockPos cursor = pos;
                for (int length = 0; length < 16; length++) {
                    BlockPos below = cursor.below();
                    if (!plan.air(below)) break;
                    // Growth goes straight down while the wall continues. If the wall recedes by
                    // one block, the vine steps one cell toward it. Any other shape ends the
                    // strand.
                    if (level.getBlockState(below.relative(direction)).isSolidRender()) {
                        cursor = below;
                    } else if (plan.air(below.relative(direction)) && level.getBlockState(below.relative(direction, 2)).isSolidRender()) {
                        cursor = below.relative(direction);
                    } else break;
                    plan.set(cursor, vine);
                    // Each placed segment has a 40% chance of ending growth, so long strands are
                    // rare.
                    if (random.nextFloat() < 0.4F) break;
                }
                break;
            }
            // An attempt with no solid neighbour leaves the plan empty, and nothing is committed.
            if (plan.size() > 0) placed += plan.commit();
        }
        count("cave_roots_blocks", placed);
        return placed;
    }

    public static int crystalCave(WorldGenLevel level, BlockPos start, RandomSource random) {
        QuarkPlan plan = new QuarkPlan(level, start, QuarkPlan.Mode.CAVE, "crystal");
        double tx = (random.nextDouble() - 0.5) * 2.0;
        double ty = (random.nextDouble() - 0.5) * 0.1;
        double tz = (random.nextDouble() - 0.5) * 2.0;
        double angle = random.nextDouble() * Math.PI * 2.0;
        double speed = random.nextDouble() * 0.25 + 0.1;
        Vec3 trajectory = new Vec3(tx, ty, tz).normalize();
        Vec3 change = new Vec3(Math.cos(angle) * speed, (random.nextFloat() - 0.5F) * 0.05, Math.sin(angle) * speed);
        BlockState primary = Blocks.AMETHYST_BLOCK.defaultBlockState();
        BlockState secondary = roseQuartz();
        // A coin flip decides whether amethyst or rose quartz is the main gem. crystalBounds
        // consumes the same draw without using it.
        if (random.nextBoolean()) {
            BlockState temporary = primary;
            primary = secondary;
            secondary = temporary;
        }
        int gemProgress = 0;
        int gemTotal = 12 + random.nextInt(10);
        int radius = 4 + random.nextInt(3);
        BlockPos progress = start;
        while (gemProgress < gemTotal) {
            // Carving is staged in one CAVE-mode plan and committed only once the whole walk is
            // done.
            hollow(plan, level, progress, random, radius, primary, secondary);
            progress = BlockPos.containing(progress.getX() + trajectory.x * radius * 0.5,
                    progress.getY() + trajectory.y * radius * 0.5, progress.getZ() + trajectory.z * radius * 0.5);
            if (progress.getY() < level.getMinY() + 10) { trajectory = new Vec3(trajectory.x, -trajectory.y, trajectory.z); change = new Vec3(change.x, -change.y, change.z); }
            trajectory = trajectory.add(change).normalize();
            gemProgress++;
        }
        int changed = plan.commit();
        count("crystal_caves", changed > 0 ? 1L : 0L);
        count("crystal_cave_blocks", changed);
        return changed;
    }

    private static void hollow(QuarkPlan plan, WorldGenLevel level, BlockPos pos, RandomSource random, int spread, BlockState primary, BlockState secondary) {
        ArrayList<BlockPos> edge = new ArrayList<>();
        // Interior cells with x²+y²+z² below spread² become air. The edge is exactly the cells
        // where that sum equals spread², e.g. spread 5 gives 30 points such as (5,0,0) and
        // (3,4,0), and spread 4 gives only the six axis points.
        int inside = spread * spread;
        for (int x = -spread; x <= spread; x++) for (int y = -spread; y <= spread; y++) for (int z = -spread; z <= spread; z++) {
            BlockPos cell = pos.offset(x, y, z);
            int distance = x * x + y * y + z * z;
            if (distance < inside) {
                // Blocks with negative destroy speed are never carved, so unbreakable blocks stay
                // in place.
                if (plan.get(cell).getDestroySpeed(level, cell) >= 0) plan.set(cell, Blocks.AIR.defaultBlockState());
            } else if (distance - 1 < inside) edge.add(cell);
        }
        // Edge cells get a crystal column 30% of the time, with the gem state chosen by coin flip.
        for (BlockPos cell : edge) if (random.nextDouble() < 0.3) {
            crystalColumn(plan, level, cell, random, random.nextBoolean() ? primary : secondary);
        } else {
            BlockState current = plan.get(cell);
            // The 50% roll is drawn before the other checks, so the random sequence does not
            // depend on the cell's contents. Existing gems, air and unbreakable blocks are left
            // alone.
            if (random.nextDouble() < 0.5 && !current.isAir() && !current.is(Blocks.AMETHYST_BLOCK) && !current.is(roseQuartz().getBlock()) && current.getDestroySpeed(level, cell) >= 0) {
                boolean deep = cell.getY() < 0;
                Block ore = deep ? Blocks.DEEPSLATE_COAL_ORE : Blocks.COAL_ORE;
                // Picks coal 6/9, emerald 2/9 or diamond 1/9, using deepslate variants below y 0.
                if (random.nextInt(3) == 0) ore = random.nextInt(3) == 0
                        ? (deep ? Blocks.DEEPSLATE_DIAMOND_ORE : Blocks.DIAMOND_ORE)
                        : (deep ? Blocks.DEEPSLATE_EMERALD_ORE : Blocks.EMERALD_ORE);
                plan.set(cell, ore.defaultBlockState());
            }
        }
    }

    private static void crystalColumn(QuarkPlan plan, WorldGenLevel level, BlockPos start, RandomSource random, BlockState shard) {
        // The column grows in the inward direction. It first walks the opposite way to find the
        // wall or floor it springs from.
        Direction inward = random.nextBoolean() ? Direction.UP : Direction.DOWN;
        BlockPos cursor = start;
        BlockState current = plan.get(cursor);
        // Cells already holding a gem are skipped, so columns do not stack on each other.
        if (current.is(Blocks.AMETHYST_BLOCK) || current.is(roseQuartz().getBlock())) return;
        int search = 0;
        while (current.isAir()) {
            cursor = cursor.relative(inward.getOpposite());
            current = plan.get(cursor);
            // Gives up if no non-air block turns up within 10 cells.
            if (++search >= 10) return;
        }
        int length = 3 + random.nextInt(4);
        // Places 3 to 6 shards starting at the found block itself, and stops early at any
        // unbreakable block.
        for (int step = 0; step < length && plan.get(cursor).getDestroySpeed(level, cursor) >= 0; step++, cursor = cursor.relative(inward)) {
            plan.set(cursor, shard);
        }
    }
}
