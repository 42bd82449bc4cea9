/*
 * Replaces some vanilla tree and huge-mushroom feature placements during world generation with
 * queued attempts to paste catalogued source decorations, and later validates and commits those
 * attempts. A catalog resource and a native-binding resource are loaded once at class
 * initialisation, and each is checked against fixed expectations. place() decides whether a
 * vanilla call is intercepted, draws five weighted attempts and enqueues them with QuarkPending
 * under KIND. The handler installed by register() then re-derives every attempt from the catalog
 * to validate a request, and commit() pastes the attempts in order until one pastes a block.
 */
package hu.taldenex.reccomplex;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hu.taldenex.quark.QuarkPending;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.HugeBrownMushroomFeature;
import net.minecraft.world.level.levelgen.feature.HugeRedMushroomFeature;
import net.minecraft.world.level.levelgen.feature.TreeFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class SourceDecoration {
    /**
     * Registered as the QuarkPending kind, so it ties requests queued by place() to the handler
     * installed by register().
     */
    public static final String KIND = "reccomplex:vanilla_decoration_v1";
    /**
     * Exact number of attempts per request; catalog() requires the catalog's retry_limit to equal
     * it, and validate() rejects any payload with a different count.
     */
    public static final int RETRIES = 5;
    private record Candidate(String resource, int generation, String type, JsonObject rule) {}
    /**
     * digest is the SHA-256 hex of the raw catalog bytes and is stamped into every payload.
     */
    private record Catalog(List<Candidate> entries, double baseWeight, String digest) {}
    /**
     * Field order matters: CANDIDATES is built from CATALOG, so CATALOG must be initialised first.
     */
    private static final Catalog CATALOG = catalog();
    private static final Set<String> NATIVE_TREES = nativeNames("/reccomplex/native-decoration-hooks.json", "tree");
    private static final Set<String> NATIVE_MUSHROOMS = nativeNames("/reccomplex/native-decoration-hooks.json", "big_mushroom");
    private static final Map<String, Candidate> CANDIDATES = index();

    /**
     * Keys each candidate as resource + "#" + generation, so resource "x" at generation 2 becomes
     * "x#2"; validate() uses the same key to find the candidate for a stored attempt.
     */
    private static Map<String, Candidate> index() {
        Map<String, Candidate> map = new HashMap<>();
        for (Candidate candidate : CATALOG.entries()) {
            // A repeated key makes class initialisation fail rather than letting one entry
            // silently shadow another.
            if (map.put(candidate.resource() + "#" + candidate.generation(), candidate) != null) {
                throw new IllegalStateException("Duplicate source decoration");
            }
        }
        return Map.copyOf(map);
    }

    private static Set<String> nativeNames(String resource, String category) {
        try (InputStream stream = SourceDecoration.class.getResourceAsStream(resource)) {
            if (stream == null) {
                throw new IllegalStateException("Missing exact native feature binding audit");
            }
            JsonObject audit = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            Set<String> result = new HashSet<>();
            for (JsonElement element : audit.getAsJsonArray("bindings")) {
                JsonObject entry = element.getAsJsonObject();
                // Keeps only the ids of bindings whose category equals the requested type, which
                // gives category() its allow-list.
                if (entry.get("category").getAsString().equals(category)) {
                    result.add(entry.get("id").getAsString());
                }
            }
            return Set.copyOf(result);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static Catalog catalog() {
        try (InputStream stream = SourceDecoration.class.getResourceAsStream("/reccomplex/decoration-catalog.json")) {
            if (stream == null) {
                throw new IllegalStateException("Missing original decoration source catalog");
            }
            // The bytes are read once so that the digest in the Catalog covers exactly the text
            // that was parsed.
            byte[] data = stream.readAllBytes();
            JsonObject audit = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
            // Fails fast when the catalog's declared retry limit or flags disagree with what this
            // class implements.
            if (audit.get("retry_limit").getAsInt() != RETRIES
                    || audit.get("adds_extra_attempts").getAsBoolean()
                    || audit.get("player_sapling_rules_enabled").getAsBoolean()) {
                throw new IllegalStateException("Changed source decoration contract");
            }
            List<Candidate> candidates = new ArrayList<>();
            for (JsonElement element : audit.getAsJsonArray("entries")) {
                JsonObject entry = element.getAsJsonObject();
                String type = entry.get("type").getAsString();
                // Only these two types can ever match the value returned by category(), so any
                // other type is refused.
                if (!Set.of("tree", "big_mushroom").contains(type)) {
                    throw new IllegalStateException("Unknown source decoration type");
                }
                candidates.add(new Candidate(
                        entry.get("resource").getAsString(),
                        entry.get("generation_index").getAsInt(),
                        type,
                        entry.getAsJsonObject("rule")
                ));
            }
            // The catalog must hold exactly 42 entries, otherwise loading fails.
            if (candidates.size() != 42) {
                throw new IllegalStateException("Incomplete original decoration family");
            }
            return new Catalog(
                    List.copyOf(candidates),
                    audit.get("source_base_weight").getAsDouble(),
                    HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data))
            );
        } catch (Exception exception) {
            // Every failure is wrapped, including the checks above and a missing digest algorithm,
            // so a bad catalog stops class initialisation.
            throw new IllegalStateException("Invalid original decoration catalog", exception);
        }
    }

    /**
     * Increments a shared named counter in PrefabPlacement.COUNTS, creating it on first use.
     */
    private static void count(String name) {
        PrefabPlacement.COUNTS.computeIfAbsent(name, ignored -> new LongAdder()).increment();
    }

    private static String category(Feature<?> feature, PlacedFeature placed) {
        // Requires the exact class and its own codec, so subclasses and re-coded variants are not
        // intercepted.
        boolean tree = feature.getClass() == TreeFeature.class && feature.codec() == TreeFeature.CODEC;
        boolean mushroom = (feature.getClass() == HugeBrownMushroomFeature.class
                && feature.codec() == HugeBrownMushroomFeature.CODEC)
                || (feature.getClass() == HugeRedMushroomFeature.class
                && feature.codec() == HugeRedMushroomFeature.CODEC);
        if (!tree && !mushroom) {
            return "";
        }
        // Features without a registry key map to an empty identity, which matches no binding, so
        // category() returns "".
        String identity = placed.feature().unwrapKey().map(key -> key.identifier().toString()).orElse("");
        if (tree && NATIVE_TREES.contains(identity)) {
            return "tree";
        }
        if (mushroom && NATIVE_MUSHROOMS.contains(identity)) {
            return "big_mushroom";
        }
        return "";
    }

    /**
     * Returns the vanilla result whenever interception does not apply; true without a vanilla call
     * means the placement was deferred to the queue.
     */
    public static boolean place(Feature<?> feature, WorldGenLevel level, ChunkGenerator generator,
                                RandomSource random, BlockPos origin, PlacedFeature placed) {
        String type = category(feature, placed);
        // An empty type, or a level that is not a WorldGenRegion, passes straight through without
        // being counted.
        if (type.isEmpty() || !(level instanceof WorldGenRegion)) {
            return feature.place(level, generator, random, origin);
        }
        count("decoration_native_attempt_" + type);
        Holder<Biome> biome = level.getBiome(origin);
        // Mushroom fields always keep vanilla placement, although the attempt has already been
        // counted above.
        if (biome.is(Biomes.MUSHROOM_FIELDS)) {
            return feature.place(level, generator, random, origin);
        }

        List<Candidate> choices = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        double total = 0.0;
        for (Candidate candidate : CATALOG.entries()) {
            if (!candidate.type().equals(type) || !dimension(level, candidate.rule())) {
                continue;
            }
            // The weight is generationWeight, or 1.0 when it is absent, times the biome weight;
            // for example 2.0 × 0.5 gives 1.0.
            double weight = (candidate.rule().has("generationWeight")
                    ? candidate.rule().get("generationWeight").getAsDouble() : 1.0)
                    * FullWorldFeature.biomeWeight(biome, candidate.rule());
            // Zero, negative, NaN and infinite weights drop the candidate, which keeps total
            // finite and the selection loop well defined.
            if (weight <= 0.0 || !Double.isFinite(weight)) {
                continue;
            }
            choices.add(candidate);
            weights.add(weight);
            total += weight;
        }
        // No eligible candidate, or a refusal from DecorationMath.replaceAttempt on a draw, the
        // total weight and the catalog base weight, keeps vanilla placement.
        if (total <= 0.0
                || !DecorationMath.replaceAttempt(random.nextDouble(), total, CATALOG.baseWeight())) {
            return feature.place(level, generator, random, origin);
        }

        ListTag attempts = new ListTag();
        BoundingBox bounds = null;
        for (int index = 0; index < RETRIES; index++) {
            // Roulette selection: with weights 2, 1, 1 the total is 4, and a draw of 0.6 gives a
            // ticket of 2.4; subtracting 2 leaves 0.4, then subtracting 1 gives -0.6, which
            // selects the second candidate.
            double ticket = random.nextDouble() * total;
            // Defaults to the last choice in case floating-point rounding leaves the ticket just
            // above zero after every subtraction.
            Candidate selected = choices.getLast();
            for (int candidateIndex = 0; candidateIndex < choices.size(); candidateIndex++) {
                ticket -= weights.get(candidateIndex);
                if (ticket <= 0.0) {
                    selected = choices.get(candidateIndex);
                    break;
                }
            }
            // Each attempt draws from random in a fixed order: the selection double, the rotation
            // int and the seed long.
            Rotation rotation = Rotation.values()[random.nextInt(4)];
            long seed = random.nextLong();
            SourcePlacement.Header header = SourcePlacement.header(selected.resource(), selected.generation());
            // Converts the origin, taken as the centre, into a corner for the rotated footprint;
            // validate() repeats this calculation and requires the same result.
            int[] corner = DecorationMath.fromCenter(origin.getX(), origin.getZ(),
                    header.width(), header.length(), rotation.ordinal());
            // The Y coordinate is stored as 0, so only X and Z are recorded in the attempt.
            BlockPos placement = new BlockPos(corner[0], 0, corner[1]);
            CompoundTag attempt = new CompoundTag();
            attempt.putString("resource", selected.resource());
            attempt.putInt("generation", selected.generation());
            attempt.putString("profile_sha256", header.digest());
            attempt.putString("sha256", PrefabPlacement.digest(selected.resource()));
            attempt.putString("rotation", rotation.name());
            attempt.putLong("origin", placement.asLong());
            attempt.putLong("seed", seed);
            attempts.add(attempt);
            BoundingBox attemptBounds = SourcePlacement.envelope(level, selected.resource(),
                    selected.generation(), placement, rotation);
            // The request bounds are the union of all five attempt envelopes, so they cover every
            // attempt commit() might paste.
            bounds = bounds == null ? attemptBounds : union(bounds, attemptBounds);
        }

        CompoundTag payload = new CompoundTag();
        payload.putString("source_catalog_sha256", CATALOG.digest());
        payload.putString("type", type);
        payload.put("attempts", attempts);
        // The chunk is reported to QuarkPending before the request is enqueued.
        QuarkPending.observeFreshChunk(level, origin);
        // When enqueue returns false the feature falls back to vanilla placement, and random has
        // already advanced past the attempt draws.
        if (!QuarkPending.enqueue(level, KIND, origin, random.nextLong(), payload, bounds)) {
            count("decoration_queue_backpressure_vanilla_fallback");
            return feature.place(level, generator, random, origin);
        }

        // The queued attempts replace the vanilla placement.
        count("decoration_replaced_native_attempt");
        return true;
    }

    /**
     * Returns whether the candidate may generate in this level; an unsupported preset or matcher
     * throws instead of returning false.
     */
    private static boolean dimension(WorldGenLevel level, JsonObject rule) {
        if (rule.has("dimensionWeightsPreset")) {
            String preset = rule.get("dimensionWeightsPreset").getAsString();
            if (preset.equals("overworld")) return level.getLevel().dimension() == Level.OVERWORLD;
            throw new IllegalArgumentException("Unbound decoration dimension preset " + preset);
        }
        // A rule with neither a preset nor generationDimensions is never eligible.
        JsonArray allowed = rule.getAsJsonArray("generationDimensions");
        if (allowed == null) {
            return false;
        }
        // Only the first matcher with a blank dimensions string decides; it allows placement when
        // it has no weight or a positive one.
        for (JsonElement element : allowed) {
            JsonObject matcher = element.getAsJsonObject();
            if (matcher.get("dimensions").getAsString().isBlank()) {
                return !matcher.has("weight") || matcher.get("weight").getAsDouble() > 0.0;
            }
        }
        throw new IllegalArgumentException("Unbound inline decoration dimension matcher");
    }

    /**
     * Smallest box that contains both boxes, for example x ranges 0..4 and 2..9 give 0..9.
     */
    private static BoundingBox union(BoundingBox first, BoundingBox second) {
        return new BoundingBox(
                Math.min(first.minX(), second.minX()),
                Math.min(first.minY(), second.minY()),
                Math.min(first.minZ(), second.minZ()),
                Math.max(first.maxX(), second.maxX()),
                Math.max(first.maxY(), second.maxY()),
                Math.max(first.maxZ(), second.maxZ())
        );
    }

    /**
     * Must run before any queued request of this kind is validated or committed, because it
     * installs the handler for KIND.
     */
    public static void register() {
        QuarkPending.registerKind(KIND, new QuarkPending.Handler() {
            @Override
            public boolean validate(ServerLevel level, QuarkPending.Request request) {
                CompoundTag payload = request.payload();
                // Requests built from a different catalog file are rejected, because their digest
                // no longer matches.
                if (!CATALOG.digest().equals(payload.getStringOr("source_catalog_sha256", ""))) {
                    return false;
                }
                ListTag attempts = payload.getListOrEmpty("attempts");
                // Every request must carry exactly RETRIES attempts, matching what place() always
                // writes.
                if (attempts.size() != RETRIES) {
                    return false;
                }
                BoundingBox bounds = null;
                for (var value : attempts) {
                    CompoundTag attempt = (CompoundTag) value;
                    String resource = attempt.getStringOr("resource", "");
                    int generation = attempt.getIntOr("generation", -1);
                    // The resource and generation must name a catalog entry of the same type as
                    // the payload.
                    Candidate candidate = CANDIDATES.get(resource + "#" + generation);
                    if (candidate == null || !candidate.type().equals(payload.getStringOr("type", ""))) {
                        return false;
                    }
                    SourcePlacement.Header header = SourcePlacement.header(resource, generation);
                    if (!header.digest().equals(attempt.getStringOr("profile_sha256", ""))
                            || !PrefabPlacement.digest(resource).equals(attempt.getStringOr("sha256", ""))) {
                        return false;
                    }
                    // The stored corner must equal one recomputed from the request origin, so the
                    // request origin must be the centre that was used in place().
                    BlockPos placement = BlockPos.of(attempt.getLongOr("origin", 0L));
                    Rotation rotation = Rotation.valueOf(attempt.getStringOr("rotation", ""));
                    int[] corner = DecorationMath.fromCenter(request.origin().getX(), request.origin().getZ(),
                            header.width(), header.length(), rotation.ordinal());
                    if (!placement.equals(new BlockPos(corner[0], 0, corner[1]))) {
                        return false;
                    }
                    BoundingBox attemptBounds = SourcePlacement.envelope(level, resource,
                            generation, placement, rotation);
                    bounds = bounds == null ? attemptBounds : union(bounds, attemptBounds);
                }
                // The stored bounds must equal the union rebuilt from the attempts.
                return request.bounds().equals(bounds);
            }

            @Override
            public int commit(ServerLevel level, QuarkPending.Request request) {
                // Attempts are tried in stored order, and each try increments decoration_retry_N,
                // so retry_1 counts every commit that reaches the first attempt.
                int attemptNumber = 0;
                for (var value : request.payload().getListOrEmpty("attempts")) {
                    CompoundTag attempt = (CompoundTag) value;
                    attemptNumber++;
                    count("decoration_retry_" + attemptNumber);
                    int pasted = SourcePlacement.resolveAndPaste(level, request,
                            attempt.getStringOr("resource", ""),
                            attempt.getIntOr("generation", -1),
                            BlockPos.of(attempt.getLongOr("origin", 0L)),
                            Rotation.valueOf(attempt.getStringOr("rotation", "")),
                            attempt.getLongOr("seed", 0L), true);
                    // The first attempt that pastes a positive count ends the commit, and later
                    // attempts are skipped.
                    if (pasted > 0) {
                        return pasted;
                    }
                }
                // Reached only when every attempt pasted nothing; returning 0 reports that no
                // blocks were placed.
                count("decoration_all_source_retries_failed");
                return 0;
            }
        });
    }
}
