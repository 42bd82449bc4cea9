/*
 * Exercises tree replacement end to end, then the decoration commit handler's checks, then the
 * pure placement math. The first test points PlacedFeature.redirect at SourceDecoration::place and
 * starts a server. It then reads counters in PrefabPlacement.COUNTS and the commit list in
 * QuarkPending.metrics to see a tree attempt replaced and then pasted. The second test takes the
 * handler registered under SourceDecoration.KIND and feeds it requests that differ from a valid
 * one in one field at a time. Counters are read before each server starts and compared as
 * increases, because the static map is shared by every test in the run.
 */
package hu.taldenex.reccomplex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.taldenex.quark.QuarkPending;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tree and huge mushroom replacement, joined by the mixin on the placed feature's call of Feature.place. */
class DecorationReplacementTest {
    /**
     * JUnit gives each test a fresh directory, which becomes the server's world folder.
     */
    @TempDir Path world;

    /**
     * A name that was never counted reads as 0, so a before-value can be taken before any event
     * has created its counter.
     */
    static long count(String name) { LongAdder adder = PrefabPlacement.COUNTS.get(name); return adder == null ? 0 : adder.sum(); }

    @Test
    @SuppressWarnings("unchecked")
    void aReplacedTreeBecomesAPastedPrefab() {
        ModLoader.load(Dist.DEDICATED_SERVER);
        long replaced = count("decoration_replaced_native_attempt"), committed = count("decoration_committed");
        // The host's part of the mixin, which the stand-in does not apply.
        PlacedFeature.redirect = SourceDecoration::place;
        // Fixed seed 42, so the same terrain and the same tree attempts occur on every run.
        MinecraftServer server = new MinecraftServer(world, 42L);
        try {
            // Generating the spawn area must already replace at least one native tree attempt; the
            // paste itself only commits later, on ticks.
            server.start(3);
            assertTrue(count("decoration_replaced_native_attempt") > replaced);
            // Runs at most 400 ticks and stops at the first tick after which the commit counter
            // has moved.
            for (int tick = 0; tick < 400 && count("decoration_committed") == committed; tick++) server.tick();
            assertTrue(count("decoration_committed") > committed);
            ServerLevel level = server.overworld();
            // Takes the first recorded commit of the decoration kind; orElseThrow fails the test
            // if there is none.
            Map<String, Object> commit = ((List<Map<String, Object>>) QuarkPending.metrics(level).get("actual_commits")).stream()
                    .filter(entry -> entry.get("kind").equals(SourceDecoration.KIND)).findFirst().orElseThrow();
            // The commit's write count equals the oak_tree prefab's cell count, so every cell of
            // the prefab was written.
            assertEquals(PrefabPlacement.load(level, "decoration/oak_tree").cells().size(), commit.get("writes"));
            // The game's tree at that origin was never placed: the log in its column is the prefab's trunk.
            List<Integer> origin = (List<Integer>) commit.get("origin");
            // Scans every height of the column at the commit origin's x and z, and passes if any
            // block there is an oak log.
            assertTrue(IntStream.rangeClosed(level.getMinY(), level.getMaxY())
                    .anyMatch(y -> level.getBlockState(new BlockPos(origin.get(0), y, origin.get(2))).is(Blocks.OAK_LOG)));
        } finally {
            // Cleared in finally, so later servers in the same run place features without going
            // through SourceDecoration.
            PlacedFeature.redirect = null;
            server.stop();
        }
    }

    /**
     * The handler compares a request's bounds with this box: oak_tree at generation 3, turned 180
     * degrees, at the given corner.
     */
    private static BoundingBox envelope(ServerLevel level, BlockPos corner) {
        return SourcePlacement.envelope(level, "decoration/oak_tree", 3, corner, Rotation.CLOCKWISE_180);
    }

    /** Five attempts of oak_tree generation 3, turned 180 degrees about the centre. */
    private static CompoundTag payload(String catalog, BlockPos corner, int attempts) {
        ListTag list = new ListTag();
        for (int index = 0; index < attempts; index++) {
            CompoundTag attempt = new CompoundTag();
            attempt.putString("resource", "decoration/oak_tree");
            attempt.putInt("generation", 3);
            // The profile digest of generation 3 and the prefab file's digest, both of which the
            // handler checks against what it computes itself.
            attempt.putString("profile_sha256", SourcePlacement.header("decoration/oak_tree", 3).digest());
            attempt.putString("sha256", PrefabPlacement.digest("decoration/oak_tree"));
            attempt.putString("rotation", Rotation.CLOCKWISE_180.name());
            // Only the first attempt takes the given corner, and the others sit at (102, 0, 202),
            // the test's own corner. So passing a moved corner changes the first attempt's origin
            // alone.
            attempt.putLong("origin", (index == 0 ? corner : new BlockPos(102, 0, 202)).asLong());
            attempt.putLong("seed", index);
            list.add(attempt);
        }
        CompoundTag payload = new CompoundTag();
        // The handler compares this catalog digest with its own.
        payload.putString("source_catalog_sha256", catalog);
        payload.putString("type", "tree");
        payload.put("attempts", list);
        return payload;
    }

    @Test
    @SuppressWarnings("unchecked")
    void theHandlerRefusesRequestsThatNoLongerMatchTheCatalog() throws Exception {
        ModLoader.load(Dist.DEDICATED_SERVER);
        // HANDLERS is private, so reflection reads the map; the entry exists only after
        // ModLoader.load has registered the kind.
        Field handlers = QuarkPending.class.getDeclaredField("HANDLERS");
        handlers.setAccessible(true);
        QuarkPending.Handler handler = ((Map<String, QuarkPending.Handler>) handlers.get(null)).get(SourceDecoration.KIND);
        String catalog;
        // Computes the expected digest in the same form the payload carries: SHA-256 of the
        // catalog resource's bytes as 64 lowercase hex characters.
        try (var stream = SourceDecoration.class.getResourceAsStream("/reccomplex/decoration-catalog.json")) {
            catalog = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(stream.readAllBytes()));
        }
        MinecraftServer server = new MinecraftServer(world, 42L);
        try {
            server.start(0);
            ServerLevel level = server.overworld();
            // The request origin is the centre, while the prefab's corner lies 2 blocks east and 2
            // blocks south of it.
            BlockPos center = new BlockPos(100, 0, 200), corner = new BlockPos(102, 0, 202), moved = corner.offset(1, 0, 0);
            BoundingBox bounds = envelope(level, corner);
            // The baseline: matching catalog, five attempts, and bounds equal to the envelope are
            // accepted.
            assertTrue(handler.validate(level, new QuarkPending.Request(SourceDecoration.KIND, center, 1L, payload(catalog, corner, 5), bounds)));
            // A catalog digest that is not the resource's is refused.
            assertFalse(handler.validate(level, new QuarkPending.Request(SourceDecoration.KIND, center, 1L, payload("0".repeat(64), corner, 5), bounds)));
            // Four attempts instead of five are refused.
            assertFalse(handler.validate(level, new QuarkPending.Request(SourceDecoration.KIND, center, 1L, payload(catalog, corner, 4), bounds)));
            // Moving the corner one block east, with the box's max X grown to follow it, is still
            // refused.
            BoundingBox movedBounds = new BoundingBox(bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX() + 1, bounds.maxY(), bounds.maxZ());
            assertFalse(handler.validate(level, new QuarkPending.Request(SourceDecoration.KIND, center, 1L, payload(catalog, moved, 5), movedBounds)));
            // The box is grown one block west while the payload is unchanged; a box that only
            // contains the envelope is refused.
            BoundingBox grown = new BoundingBox(bounds.minX() - 1, bounds.minY(), bounds.minZ(), bounds.maxX(), bounds.maxY(), bounds.maxZ());
            assertFalse(handler.validate(level, new QuarkPending.Request(SourceDecoration.KIND, center, 1L, payload(catalog, corner, 5), grown)));
        } finally {
            server.stop();
        }
    }

    @Test
    void decorationMathDrawsAndCentres() {
        // Rate 1 and density 1 pass above a roll of one half; a rate or density of zero or below never passes.
        assertFalse(DecorationMath.replaceAttempt(0.5, 1, 1));
        // 0.5 fails but 0.51 passes, so at rate 1 and density 1 the roll must be strictly above
        // one half.
        assertTrue(DecorationMath.replaceAttempt(0.51, 1, 1));
        assertFalse(DecorationMath.replaceAttempt(0.999, 0, 1));
        assertFalse(DecorationMath.replaceAttempt(0.999, 1, -1));
        // Width 5 and depth 3 about (10, 10): 10 - 5/2 = 8 and 10 - 3/2 = 9 in integer division.
        assertArrayEquals(new int[] {8, 9}, DecorationMath.fromCenter(10, 10, 5, 3, 0));
        // Each rotation's footprint of a 5 by 3 prefab lies about the same centre.
        for (Rotation rotation : Rotation.values()) {
            // The prefab's opposite corners (0, 0, 0) and (4, 0, 2) are turned and shifted by the
            // returned corner. On quarter turns the footprint becomes 3 by 5, so its minima become
            // 10 - 1 = 9 and 10 - 2 = 8.
            int[] corner = DecorationMath.fromCenter(10, 10, 5, 3, rotation.ordinal());
            BlockPos a = StructureTemplate.transform(BlockPos.ZERO, Mirror.NONE, rotation, BlockPos.ZERO).offset(corner[0], 0, corner[1]);
            BlockPos b = StructureTemplate.transform(new BlockPos(4, 0, 2), Mirror.NONE, rotation, BlockPos.ZERO).offset(corner[0], 0, corner[1]);
            boolean turned = rotation.ordinal() % 2 == 1;
            assertEquals(turned ? 9 : 8, Math.min(a.getX(), b.getX()), rotation.name());
            assertEquals(turned ? 8 : 9, Math.min(a.getZ(), b.getZ()), rotation.name());
        }
        // Rotation ordinals run from 0 to 3, so 4 is rejected, and so is a width of zero.
        assertThrows(IllegalArgumentException.class, () -> DecorationMath.fromCenter(0, 0, 5, 3, 4));
        assertThrows(IllegalArgumentException.class, () -> DecorationMath.fromCenter(0, 0, 0, 3, 0));
    }
}
