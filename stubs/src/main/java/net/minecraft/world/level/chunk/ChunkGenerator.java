/*
 * Part of the stand-in (stubs/) of the game: shapes a dimension's terrain from the seed and runs
 * the features that the mods' biome modifiers add. The Overworld has value-noise hills, oceans
 * with water up to sea level, a few land biomes, cave pockets with solid floors and roofs, some
 * ores, stone above y 0, deepslate below and bedrock at the bottom; the Nether is netherrack with
 * one cavern between bedrock floor and roof; the End is an end stone island.
 */
package net.minecraft.world.level.chunk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/**
 * Builds each dimension's terrain from its own seeded value noise and picks biomes the same way,
 * instead of using the game's noise settings and biome source. Features come only from
 * forge:add_features biome modifiers, read once from the class path's data folders and cached for
 * all generators. Any other modifier type, an unknown step, or a placed feature with placement
 * modifiers throws. Each matching feature runs once per chunk at the chunk's corner, ordered by
 * step, with a random seeded from the seed, the chunk and the feature id, whereas the game places
 * features through their placement modifiers.
 */
public final class ChunkGenerator {
    private static final List<String> STEPS = List.of("raw_generation", "lakes", "local_modifications", "underground_structures",
            "surface_structures", "strongholds", "underground_ores", "underground_decoration", "fluid_springs", "vegetal_decoration", "top_layer_modification");
    private static List<Modifier> modifiers;

    /** A placed feature added to the biomes that the biomes list names (ids, or #tags). */
    private record Modifier(int step, List<String> biomes, Holder.Reference<PlacedFeature> feature) {
        boolean appliesTo(Holder<Biome> biome) {
            for (String entry : biomes) {
                if (entry.startsWith("#") ? biome.is(TagKey.create(Registries.BIOME, Identifier.parse(entry.substring(1))))
                        : biome.unwrapKey().map(key -> key.identifier().equals(Identifier.parse(entry))).orElse(false)) return true;
            }
            return false;
        }
    }

    private final ResourceKey<Level> dimension;
    private final long seed;

    public ChunkGenerator(ResourceKey<Level> dimension, long seed) { this.dimension = dimension; this.seed = seed; }

    // Noise

    private double hash(long salt, long a, long b, long c) {
        long h = seed * 0x9E3779B97F4A7C15L + salt;
        h = (h ^ a * 0xC2B2AE3D27D4EB4FL) * 0x165667B19E3779F9L;
        h = (h ^ b * 0x27D4EB2F165667C5L) * 0x9E3779B97F4A7C15L;
        h = (h ^ c * 0x94D049BB133111EBL) * 0xBF58476D1CE4E5B9L;
        h ^= h >>> 31;
        return (h >>> 11) * 0x1.0p-53;
    }

    private static double smooth(double t) { return t * t * (3 - 2 * t); }

    /** Smooth value noise in [0, 1) over a grid of that scale; y is ignored when flat. */
    private double noise(long salt, int x, int y, int z, int scale, boolean flat) {
        int gx = Math.floorDiv(x, scale), gy = flat ? 0 : Math.floorDiv(y, scale), gz = Math.floorDiv(z, scale);
        double fx = smooth((x - gx * (double) scale) / scale), fy = flat ? 0 : smooth((y - gy * (double) scale) / scale), fz = smooth((z - gz * (double) scale) / scale);
        double result = 0;
        for (int dx = 0; dx < 2; dx++) for (int dy = 0; dy < (flat ? 1 : 2); dy++) for (int dz = 0; dz < 2; dz++)
            result += hash(salt, gx + dx, gy + dy, gz + dz) * (dx == 0 ? 1 - fx : fx) * (flat ? 1 : dy == 0 ? 1 - fy : fy) * (dz == 0 ? 1 - fz : fz);
        return result;
    }

    private int overworldHeight(int x, int z) {
        return (int) Math.round(66 + (noise(1, x, 0, z, 64, true) - 0.5) * 36 + (noise(2, x, 0, z, 16, true) - 0.5) * 8);
    }

    // Biomes

    private static Holder<Biome> biome(String id) { return BuiltInRegistries.BIOME.get(Identifier.parse(id)).orElseThrow(); }

    /** The biome of the column: oceans where the ground lies below sea level - 2, else land biomes by noise. */
    public Holder<Biome> biome(int x, int z) {
        if (dimension == Level.NETHER) return biome("nether_wastes");
        if (dimension == Level.END) return biome("the_end");
        if (overworldHeight(x, z) < 61) return biome("ocean");
        double kind = noise(3, x, 0, z, 96, true);
        return biome(kind < 0.3 ? "desert" : kind < 0.55 ? "plains" : kind < 0.8 ? "forest" : "birch_forest");
    }

    // Terrain

    public void fillTerrain(ChunkAccess chunk) {
        int minY = chunk.getLevel().getMinY(), maxY = chunk.getLevel().getMaxY();
        for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
            int x = chunk.getPos().getMinBlockX() + lx, z = chunk.getPos().getMinBlockZ() + lz;
            int height = overworldHeight(x, z);
            boolean sandy = dimension == Level.OVERWORLD && List.of("desert", "ocean").contains(biome(x, z).unwrapKey().orElseThrow().identifier().getPath());
            for (int y = minY; y <= maxY; y++) {
                BlockState state = dimension == Level.NETHER ? nether(x, y, z) : dimension == Level.END ? end(x, y, z) : overworld(x, y, z, height, sandy);
                if (!state.isAir()) chunk.setBlockState(new BlockPos(x, y, z), state);
            }
        }
    }

    private BlockState overworld(int x, int y, int z, int height, boolean sandy) {
        if (y == -64 || y < -60 && hash(6, x, y, z) < 0.5) return Blocks.BEDROCK.defaultBlockState();
        if (y > height) return y <= 63 ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();
        if (y > height - 4) return (sandy ? Blocks.SAND : y == height ? Blocks.GRASS_BLOCK : Blocks.DIRT).defaultBlockState();
        if (y > -56 && y < Math.min(40, height - 8) && noise(4, x, y * 3, z, 12, false) > 0.64) return Blocks.AIR.defaultBlockState();
        double ore = hash(5, x, y, z);
        boolean deep = y < 0;
        if (ore < 0.012) return (deep ? Blocks.DEEPSLATE_COAL_ORE : Blocks.COAL_ORE).defaultBlockState();
        if (ore > 0.9985 && y < 16) return (deep ? Blocks.DEEPSLATE_DIAMOND_ORE : Blocks.DIAMOND_ORE).defaultBlockState();
        if (ore > 0.997 && ore <= 0.9985 && !deep) return Blocks.EMERALD_ORE.defaultBlockState();
        return (deep ? Blocks.DEEPSLATE : Blocks.STONE).defaultBlockState();
    }

    private BlockState nether(int x, int y, int z) {
        if (y == 0 || y == 127) return Blocks.BEDROCK.defaultBlockState();
        int floor = (int) (32 + (noise(7, x, 0, z, 24, true) - 0.5) * 16), roof = (int) (96 + (noise(8, x, 0, z, 24, true) - 0.5) * 20);
        return y > floor && y < roof ? Blocks.AIR.defaultBlockState() : Blocks.NETHERRACK.defaultBlockState();
    }

    private BlockState end(int x, int y, int z) {
        double distance = Math.sqrt((double) x * x + (double) z * z);
        return distance < 100 && y < 56 - distance / 10 && y > 40 + distance / 8 ? Blocks.END_STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    // Features

    /** Runs each added feature whose biomes hold the chunk's centre, in step order, at the chunk's corner. */
    public void applyFeatures(WorldGenRegion region, ChunkPos pos) {
        BlockPos origin = new BlockPos(pos.getMinBlockX(), 0, pos.getMinBlockZ());
        Holder<Biome> biome = region.getBiome(origin.offset(8, region.getSeaLevel(), 8));
        List<Modifier> all = modifiers();
        for (int index = 0; index < all.size(); index++) {
            Modifier modifier = all.get(index);
            if (!modifier.appliesTo(biome)) continue;
            RandomSource random = RandomSource.create((long) (hash(9, pos.x(), pos.z(), modifier.feature().key().identifier().hashCode()) * 0x1.0p63));
            modifier.feature().value().place(region, this, random, origin);
        }
    }

    private static synchronized List<Modifier> modifiers() {
        if (modifiers != null) return modifiers;
        List<Modifier> found = new ArrayList<>();
        for (String file : listData("forge/biome_modifier/")) {
            JsonObject json = read(file);
            if (!json.get("type").getAsString().equals("forge:add_features")) throw new IllegalStateException("Unknown biome modifier type in " + file);
            int step = STEPS.indexOf(json.get("step").getAsString());
            if (step < 0) throw new IllegalStateException("Unknown generation step in " + file);
            for (String feature : strings(json.get("features"))) found.add(new Modifier(step, strings(json.get("biomes")), placed(Identifier.parse(feature))));
        }
        found.sort(Comparator.comparingInt(Modifier::step));
        modifiers = List.copyOf(found);
        return modifiers;
    }

    private static List<String> strings(JsonElement element) {
        List<String> result = new ArrayList<>();
        if (element.isJsonArray()) element.getAsJsonArray().forEach(value -> result.add(value.getAsString()));
        else result.add(element.getAsString());
        return result;
    }

    /** The placed feature of that id, from data/NS/worldgen/placed_feature, with its configured feature. */
    public static Holder.Reference<PlacedFeature> placed(Identifier id) {
        JsonObject placed = read("data/" + id.namespace() + "/worldgen/placed_feature/" + id.path() + ".json");
        if (placed.has("placement") && !placed.getAsJsonArray("placement").isEmpty()) throw new IllegalStateException("The stand-in places features at the chunk corner only: " + id);
        Identifier configuredId = Identifier.parse(placed.get("feature").getAsString());
        JsonObject configured = read("data/" + configuredId.namespace() + "/worldgen/configured_feature/" + configuredId.path() + ".json");
        @SuppressWarnings("rawtypes") MapCodec<? extends Feature> codec = BuiltInRegistries.FEATURE_TYPE.getValue(Identifier.parse(configured.get("type").getAsString()));
        if (codec == null) throw new IllegalStateException("Unknown feature type " + configured.get("type"));
        JsonObject config = configured.has("config") ? configured.getAsJsonObject("config") : new JsonObject();
        Feature<?> feature = codec.codec().parse(JsonOps.INSTANCE, config).getOrThrow();
        Holder<ConfiguredFeature<?, ?>> configuredHolder = new Holder.Reference<>(ResourceKey.create(
                ResourceKey.createRegistryKey(Identifier.parse("worldgen/configured_feature")), configuredId), new ConfiguredFeature<>(feature));
        return new Holder.Reference<>(ResourceKey.create(ResourceKey.createRegistryKey(Identifier.parse("worldgen/placed_feature")), id), new PlacedFeature(configuredHolder));
    }

    private static JsonObject read(String resource) {
        try (InputStream input = ChunkGenerator.class.getClassLoader().getResourceAsStream(resource)) {
            if (input == null) throw new IllegalStateException("Missing data " + resource);
            return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** The class-path resources data/NS/FOLDER*.json of every namespace, in a stable order. */
    private static List<String> listData(String folder) {
        List<String> found = new ArrayList<>();
        try {
            Enumeration<URL> roots = ChunkGenerator.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("jar")) {
                    try (JarFile jar = new JarFile(Path.of(((JarURLConnection) root.openConnection()).getJarFileURL().toURI()).toFile())) {
                        jar.stream().map(entry -> entry.getName()).forEach(found::add);
                    }
                } else {
                    Path data = Path.of(root.toURI());
                    try (Stream<Path> files = Files.walk(data)) {
                        files.forEach(file -> found.add("data/" + data.relativize(file).toString().replace('\\', '/')));
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
        return found.stream().filter(name -> name.matches("data/[^/]+/" + folder + "[^/]+\\.json")).sorted().distinct().toList();
    }

}
