/*
 * Picks a height for placing a structure. resolve turns each JSON factor of the placer into
 * weighted height intervals. It also keeps a bitset of the heights still allowed, from the world
 * bottom up to the highest base at which the structure's top still fits. At the end it draws one
 * allowed height with probability proportional to the product of all interval weights that cover
 * it. Limit factors walk a chain of rays over the rotated surface points, while match factors
 * score how well a mask of the structure conforms to the terrain at each height. One seeded Random
 * serves both surface sampling and the final draw, so equal inputs give equal results.
 */
package hu.taldenex.reccomplex;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Random;

/**
 * Chooses a placement height for a structure by evaluating the placer's factors
 * against the terrain and picking a weighted random candidate.
 */
public final class SourcePlacementMath {
    /**
     * Integer block coordinate; shiftY moves only y, so the rotated points with structure-relative
     * y can be tested at a candidate base height.
     */
    public record Point(int x, int y, int z) {
        Point shiftY(int delta) { return new Point(x, y + delta, z); }
    }

    /**
     * Input to resolve. surface holds structure-relative points, masks maps an expression string
     * to a bitset in the layout decoded in match, and placer is the JSON object holding the
     * factors array.
     */
    public record Profile(int width, int height, int length, int baseline, List<Point> surface, Map<String, BitSet> masks, JsonObject placer) {}

    /**
     * The code treats minY as an inclusive bound and maxY as an exclusive one: loops step only
     * while y >= minY and y < maxY.
     */
    public interface Terrain {
        int minY();
        int maxY();
        int seaLevel();
        boolean matches(String blockSpec, Point position);
    }

    /**
     * Inclusive height range with a multiplicative weight; a weight of zero or less forbids those
     * heights in resolve.
     */
    public record Interval(int low, int high, float weight) {}
    /**
     * selected is empty when no height survived; remaining is the number of heights left with a
     * positive finite weight.
     */
    public record Result(OptionalInt selected, List<Interval> weighted, int remaining) {}

    /**
     * Quarter turns around the corner, e.g. point (2, y, 5) with rotation 1 and corner (10, 20)
     * lands at (5, y, 22); any rotation outside 0 to 3 throws.
     */
    public static Point rotate(Point point, int rotation, int cornerX, int cornerZ) { return switch (rotation) { case 0 -> new Point(cornerX + point.x(), point.y(), cornerZ + point.z()); case 1 -> new Point(cornerX - point.z(), point.y(), cornerZ + point.x()); case 2 -> new Point(cornerX - point.x(), point.y(), cornerZ - point.z()); case 3 -> new Point(cornerX + point.z(), point.y(), cornerZ - point.x()); default -> throw new IllegalArgumentException("rotation"); }; }

    /**
     * Mean, then mean absolute deviation, then the mean of only the values within twice that
     * deviation, all in integer division. For {10, 10, 10, 40}: avg 17, deviation 11, 40 is 23
     * away and is dropped, so the result is 10.
     */
    public static int robustAverage(int[] values) {
        if (values.length == 0) throw new IllegalArgumentException("Empty original surface");
        int avg = 0; for (int v : values) avg += v; avg /= values.length;
        int deviation = 0; for (int v : values) deviation += Math.abs(v - avg); deviation /= values.length;
        int sum = 0, count = 0;
        for (int v : values) if (Math.abs(v - avg) <= deviation * 2) { sum += v; count++; }
        if (count == 0) throw new IllegalStateException("Invalid integer trimmed average");
        return sum / count;
    }

    public static Result resolve(Profile profile, Terrain terrain, int rotation, int cornerX, int cornerZ, long seed) {
        Random random = new Random(seed);
        // max is the highest base height whose top still fits, e.g. maxY 320 and height 20 give
        // 300. A structure taller than the range yields an empty result.
        int min = terrain.minY(), max = terrain.maxY() - profile.height();
        if (max < min) return new Result(OptionalInt.empty(), List.of(), 0);
        // Bit i stands for height min + i; every height starts allowed.
        BitSet allowed = new BitSet(max - min + 1); allowed.set(0, max - min + 1);
        ArrayList<Interval> all = new ArrayList<>();
        // Surface points are rotated once and reused by every limit factor.
        List<Point> rotated = profile.surface().stream().map(p -> rotate(p, rotation, cornerX, cornerZ)).toList();
        JsonArray factors = profile.placer().getAsJsonArray("factors");
        if (factors == null || factors.isEmpty()) return new Result(OptionalInt.empty(), List.of(), 0);
        // Factors run in order, and each sees only the heights earlier factors left allowed, so
        // reordering them can change the result.
        for (JsonElement wrapperElement : factors) {
            JsonObject wrapper = wrapperElement.getAsJsonObject(), factor = wrapper.getAsJsonObject("factor");
            // priority is the exponent applied to this factor's weights; it defaults to 1, which
            // leaves them as given.
            float priority = number(factor, "priority", 1f);
            List<Interval> ranges = switch (text(wrapper, "type", "")) {
                case "limit" -> limit(profile, terrain, rotated, factor, priority, allowed, min, max, random);
                case "match" -> match(profile, terrain, rotation, cornerX, cornerZ, factor, priority, allowed, min, max);
                default -> throw new IllegalArgumentException("Unsupported original factor " + wrapper);
            };
            BitSet used = new BitSet(max - min + 1);
            for (Interval range: ranges) {
                // Intervals are clamped only for the bitset work. all keeps them unclamped, which
                // is harmless because weights are later read only at allowed heights.
                int from = Math.max(min, range.low()), to = Math.min(max, range.high());
                if (from > to) continue;
                // A NaN weight fails both tests, so it neither forbids nor keeps heights.
                if (range.weight() <= 0f) allowed.clear(from - min, to - min + 1);
                else if (range.weight() > 0f) { used.set(from - min, to - min + 1); all.add(range); }
            }
            // A height survives only if this factor gave it some positive interval. A factor that
            // emits nothing, such as an empty mask or a ray chain without weights, therefore
            // empties allowed.
            allowed.and(used);
            if (allowed.isEmpty()) break;
        }
        ArrayList<Integer> choices = new ArrayList<>(); ArrayList<Double> weights = new ArrayList<>(); double total = 0;
        for (int i = allowed.nextSetBit(0); i >= 0; i = allowed.nextSetBit(i + 1)) {
            int y = i + min; double weight = 1;
            // Weights multiply across all factors, e.g. intervals of weight 2 and 0.5 covering y
            // give 1.
            for (Interval range: all) if (y >= range.low() && y <= range.high()) weight *= range.weight();
            if (weight > 0 && Double.isFinite(weight)) { choices.add(y); weights.add(weight); total += weight; }
        }
        if (choices.isEmpty() || !Double.isFinite(total)) return new Result(OptionalInt.empty(), List.copyOf(all), 0);
        // Roulette draw over the cumulative weights. selected starts at the last choice so that
        // rounding leaving pick slightly above zero still returns a height.
        double pick = random.nextDouble() * total; int selected = choices.getLast();
        for (int i = 0; i < choices.size(); i++) { pick -= weights.get(i); if (pick <= 0) { selected = choices.get(i); break; } }
        return new Result(OptionalInt.of(selected), List.copyOf(all), choices.size());
    }

    /**
     * Follows the rays as a cursor that starts at the top buildable height. A weighted ray emits
     * intervals over the allowed heights between the cursor before and after its move.
     */
    private static List<Interval> limit(Profile profile, Terrain terrain, List<Point> surface, JsonObject factor, float priority, BitSet allowed, int min, int max, Random random) {
        ArrayList<Interval> ranges = new ArrayList<>(); int last = terrain.maxY() - 1;
        for (JsonElement element: factor.getAsJsonArray("rays")) {
            JsonObject wrapper = element.getAsJsonObject(), ray = wrapper.getAsJsonObject("ray");
            int previous = last; OptionalInt next = switch (text(wrapper, "type", "")) {
                // Only move is bounds-checked here; dynmove and dynpos may put the cursor outside
                // the world, and the span is clamped to [min, max] afterwards.
                case "move" -> {int p = last + (int) number(ray, "distance", 0); yield p >= terrain.minY() && p < terrain.maxY() ? OptionalInt.of(p) : OptionalInt.empty();}
                case "dynmove" -> { if (!text(ray, "type", "structure_height").equals("structure_height")) throw new IllegalArgumentException("dynmove"); yield OptionalInt.of(last + (bool(ray, "up", false) ? profile.height() : -profile.height())); }
                case "dynpos" -> { int p = switch (text(ray, "type", "world_height")) { case "bedrock" -> terrain.minY(); case "sealevel" -> terrain.seaLevel(); case "world_height" -> terrain.maxY() - 1 - profile.height(); default -> throw new IllegalArgumentException("dynpos"); }; yield OptionalInt.of(p); }
                case "average" -> average(terrain, surface, ray, last, random);
                case "matcher" -> matcher(terrain, surface, ray, last);
                default -> throw new IllegalArgumentException("Unsupported original ray " + wrapper);
            };
            // A ray that finds nothing ends the chain; later rays are ignored, and the intervals
            // gathered so far are returned.
            if (next.isEmpty()) break; last = next.getAsInt();
            // Rays without a weight only move the cursor.
            if (!ray.has("weight")) continue;
            // Weight is raised to the priority, e.g. weight 0.5 with priority 2 gives 0.25. The
            // span is ordered so it works whether the cursor moved up or down.
            float weight = (float) Math.pow(number(ray, "weight", 0), priority); int from = Math.max(min, Math.min(last, previous)), to = Math.min(max, Math.max(last, previous));
            // Emit one interval per contiguous allowed run between the previous and the new height
            int j;
            for (int i = allowed.nextSetBit(from - min); i >= 0 && i + min <= to; i = allowed.nextSetBit(j)) {
                j = Math.min(to - min + 1, allowed.nextClearBit(i)); ranges.add(new Interval(i + min, j - 1 + min, weight));
            }
        }
        return ranges;
    }

    /**
     * From each kept surface point, scans from its height offset by origin until the block matches
     * destExpression, and records the base height that would put that point on the match. Returns
     * the robust average of those heights, or empty if none matched.
     */
    private static OptionalInt average(Terrain terrain, List<Point> surface, JsonObject ray, int origin, Random random) {
        boolean up = bool(ray, "up", true); String spec = text(ray, "destExpression", "");
        // Large surfaces are sampled to bound work, e.g. 1024 points give a keep chance of
        // (256/1024)^0.7, about 0.38. Below 256 points every point is used and the Random is not
        // consumed.
        double chance = surface.size() < 256 ? 1 : Math.pow(256f / surface.size(), 0.7f); int size = 0; int[] heights = new int[surface.size()];
        for (Point point : surface) {
            if (chance < 1 && random.nextDouble() >= chance) continue;
            for (int y = point.y() + origin; y >= terrain.minY() && y < terrain.maxY(); y += up ? 1 : -1) if (terrain.matches(spec, new Point(point.x(), y, point.z()))) { heights[size++] = y - point.y(); break; }
        }
        return size == 0 ? OptionalInt.empty() : OptionalInt.of(robustAverage(Arrays.copyOf(heights, size)));
    }

    private static OptionalInt matcher(Terrain terrain, List<Point> surface, JsonObject ray, int origin) {
        // ratio is the number of points that must match, floored, e.g. 10 points at 0.7 need 7. A
        // ratio of 0 accepts origin at once.
        if (surface.isEmpty()) return OptionalInt.empty(); int ratio = (int) (surface.size() * number(ray, "requiredRatio", 0)); boolean up = bool(ray, "up", true); String spec = text(ray, "destExpression", "");
        // good counts down the matches still needed and bad the misses still allowed, so a height
        // is abandoned as soon as too many points miss, e.g. the fourth miss when 7 of 10 must
        // match.
        for (int y = origin; y >= terrain.minY() && y < terrain.maxY(); y += up ? 1 : -1) { int good = ratio, bad = surface.size() - ratio; for (Point point: surface) if (terrain.matches(spec, point.shiftY(y)) ? --good <= 0 : --bad < 0) break; if (good <= 0) return OptionalInt.of(y); }
        return OptionalInt.empty();
    }

    /**
     * For each allowed run, scores every height from the top down by the share of mask points that
     * match destExpression. It merges neighbouring heights with nearly equal scores into one
     * interval weighted by score^priority.
     */
    private static List<Interval> match(Profile profile, Terrain terrain, int rotation, int cornerX, int cornerZ, JsonObject factor, float priority, BitSet allowed, int min, int max) {
        // The mask must be present in the profile; an unknown sourceExpression throws rather than
        // skipping the factor.
        String sourceSpec = text(factor, "sourceExpression", ""); BitSet source = profile.masks().get(sourceSpec); if (source == null) throw new IllegalArgumentException("Missing frozen source mask " + sourceSpec);
        // Each set bit becomes a point, e.g. width 4, length 3, index 17 decodes to x 1, y 1, z 1,
        // and is then rotated into world x and z.
        ArrayList<Point> sourcePoints = new ArrayList<>();
        // Mask index layout: x + z * width + y * width * length
        for (int index = source.nextSetBit(0); index >= 0; index = source.nextSetBit(index + 1))
            sourcePoints.add(rotate(new Point(index % profile.width(), index / (profile.width() * profile.length()), index / profile.width() % profile.length()), rotation, cornerX, cornerZ));
        if (sourcePoints.isEmpty()) return List.of();
        String dest = text(factor, "destExpression", ""); float required = number(factor, "requiredConformity", 0); ArrayList<Interval> intervals = new ArrayList<>();
        int partEnd;
        for (int part = allowed.nextSetBit(0); part >= 0; part = allowed.nextSetBit(partEnd)) {
            // partEnd is the first index past this run; pending is the top height of the interval
            // being built.
            partEnd = Math.min(max - min + 1, allowed.nextClearBit(part)); Float previous = null; int pending = partEnd - 1 + min;
            for (int y = pending; y >= part + min; y--) {
                // Misses allowed before the score drops to zero, e.g. 20 points with
                // requiredConformity 0.75 allow 5; a sixth miss gives conformity 0, which becomes
                // weight 0 for a positive priority and forbids the height.
                int missingBudget = (int) (sourcePoints.size() * (1 - required)), good = 0;
                for (Point point: sourcePoints) {
                    if (terrain.matches(dest, point.shiftY(y))) { good++; continue; }
                    if (--missingBudget < 0) break;
                }
                float conformity = missingBudget < 0 ? 0 : (float) good / sourcePoints.size();
                // A new interval starts only when the score moves more than 0.01 away from the
                // score that opened the current run, so slow drift accumulates until it crosses
                // that gap.
                if (previous == null) previous = conformity;
                else if (Math.abs(conformity - previous) > 0.01) { intervals.add(new Interval(y + 1, pending, (float) Math.pow(previous, priority))); previous = conformity; pending = y; }
            }
            // Closes the last interval down to the run's bottom.
            if (previous != null) intervals.add(new Interval(part + min, pending, (float) Math.pow(previous, priority)));
        }
        return intervals;
    }

    /**
     * Returns fallback only when the key is absent; a present value is converted by Gson, which
     * throws if it has the wrong kind.
     */
    private static String text(JsonObject object, String key, String fallback) { return object.has(key) ? object.get(key).getAsString() : fallback; }
    private static float number(JsonObject object, String key, float fallback) { return object.has(key) ? object.get(key).getAsFloat() : fallback; }
    private static boolean bool(JsonObject object, String key, boolean fallback) { return object.has(key) ? object.get(key).getAsBoolean() : fallback; }
}
