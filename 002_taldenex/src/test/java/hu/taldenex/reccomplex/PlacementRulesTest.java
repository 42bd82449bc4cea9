package hu.taldenex.reccomplex;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import hu.taldenex.reccomplex.SourcePlacementMath.*;

import java.util.*;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

import org.junit.jupiter.api.Test;

/** The rules that natural prefab placement rests on: SourcePlacementMath's factors and rays, FullWorldFeature's biome expressions. */
class PlacementRulesTest {
    /** A 3x2x3 profile whose surface and "solid" mask are its floor, over ground up to y 10 with a pillar up to y 30 at (0, 0). */
    static Result resolve(String factors) {
        List<Point> floor = new ArrayList<>();
        for (int i = 0; i < 9; i++) floor.add(new Point(i % 3, 0, i / 3));
        BitSet mask = BitSet.valueOf(new long[] {511});
        Terrain terrain = new Terrain() {
            public int minY() { return 0; }
            public int maxY() { return 40; }
            public int seaLevel() { return 20; }
            public boolean matches(String spec, Point p) { return spec.equals(p.y() <= (p.x() == 0 && p.z() == 0 ? 30 : 10) ? "solid" : "air"); }
        };
        var placer = JsonParser.parseString("{factors:" + factors + "}").getAsJsonObject();
        return SourcePlacementMath.resolve(new Profile(3, 2, 3, 0, floor, Map.of("solid", mask), placer), terrain, 0, 0, 0, 1L);
    }

    static String limit(String rays) { return "[{type:limit,factor:{rays:[" + rays + ",{type:move,ray:{distance:0,weight:1}}]}}]"; }

    @Test
    void factorsAndRaysChooseTheHeight() {
        // The average ray leaves the pillar out: the plain mean would be 12.
        assertEquals(List.of(new Interval(10, 10, 1f)), resolve(limit("{type:average,ray:{destExpression:solid,up:false}}")).weighted());
        // From sea level up to where the required share of the floor is in air: at 20, 8 of 9, the pillar's miss the one allowed.
        assertEquals(OptionalInt.of(20), resolve(limit("{type:dynpos,ray:{type:sealevel}},{type:matcher,ray:{destExpression:air,requiredRatio:0.9}}")).selected());
        assertEquals(OptionalInt.of(31), resolve(limit("{type:dynpos,ray:{type:sealevel}},{type:matcher,ray:{destExpression:air,requiredRatio:1}}")).selected());
        // Each height weighs its floor's conformity to the priority; past the allowed misses it is out.
        var matched = resolve("[{type:match,factor:{sourceExpression:solid,destExpression:solid,requiredConformity:0.1,priority:2}}]");
        assertEquals(List.of(new Interval(11, 30, (float) Math.pow(1f / 9, 2f)), new Interval(0, 10, 1f)), matched.weighted());
        assertEquals(31, matched.remaining());
        // A ray that finds nothing, or no factor, leaves no height.
        assertTrue(resolve(limit("{type:average,ray:{destExpression:lava,up:false}}")).selected().isEmpty());
        assertTrue(resolve("[]").selected().isEmpty());
    }

    @Test
    void biomeExpressions() {
        ModLoader.load(Dist.DEDICATED_SERVER);
        Predicate<String> onlyA = Set.of("A")::contains;
        assertTrue(FullWorldFeature.expression("$A | $B & $C", onlyA));
        assertFalse(FullWorldFeature.expression("($A | $B) & $C", onlyA));
        assertTrue(FullWorldFeature.expression("!$B & !($B | $C)", onlyA));
        assertThrows(IndexOutOfBoundsException.class, () -> FullWorldFeature.expression("$A &", onlyA));
        assertThrows(IllegalArgumentException.class, () -> FullWorldFeature.expression("$A)", onlyA));
        var forest = BuiltInRegistries.BIOME.get(Identifier.parse("forest")).orElseThrow();
        var hut = JsonParser.parseString("{generationBiomes:[{biomes:'!$OCEAN & !$FOREST'},{biomes:'$FOREST',weight:0.5}]}").getAsJsonObject();
        assertEquals(0.5, FullWorldFeature.biomeWeight(forest, hut));
        var unknown = JsonParser.parseString("{generationBiomes:[{biomes:'$NOPE'}]}").getAsJsonObject();
        assertThrows(IllegalArgumentException.class, () -> FullWorldFeature.biomeWeight(forest, unknown));
    }
}
