/*
 * Acts as a world-generation feature that rolls each rarity category separately on every call in
 * the overworld or nether. For each category that passes, it gathers the natural generation rules
 * from a bundled JSON catalog that match that category, the dimension and the biome. It picks one
 * rule by weight and hands it on with a random rotation and seed for later placement. The catalog
 * is parsed once when the class loads and is shared by all calls. Biome conditions are strings
 * that a small recursive-descent parser evaluates against tag-backed category names.
 */
package hu.taldenex.reccomplex;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.MapCodec;

import hu.taldenex.quark.QuarkPending;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

public final class FullWorldFeature implements Feature {
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static final MapCodec<FullWorldFeature> CODEC = MapCodec.unit(FullWorldFeature::new);
	/**
	 * Here generation is the index into the entry's generation array, and weight is the product of
	 * the rule weight and the biome weight.
	 */
	public record Candidate(String resource, int generation, JsonObject rule, double weight) {
	}
	/**
	 * Per-call chances; the LinkedHashMap keeps frequent-to-ultrarare order, which fixes the order
	 * in which random values are drawn.
	 */
	private static final Map<String, Double> CHANCES = chances();
	private static Map<String, Double> chances() {
		LinkedHashMap<String, Double> result = new LinkedHashMap<>();
		result.put("frequent", .04d);
		result.put("decoration", .01d);
		result.put("adventure", .003d);
		result.put("rare", .0006d);
		result.put("ultrarare", .00015d);
		return Collections.unmodifiableMap(result);
	}
	private static final JsonArray ENTRIES = entries();
	/**
	 * Runs during class initialisation, so a missing resource or malformed JSON makes the class
	 * fail to load rather than failing each placement.
	 */
	private static JsonArray entries() {
		try (InputStream input = FullWorldFeature.class.getResourceAsStream("/reccomplex/prefab-catalog.json")) {
			if (input == null)
				throw new IllegalStateException("Missing RC frozen prefab catalog");
			JsonObject catalog = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
					.getAsJsonObject();
			return catalog.getAsJsonArray("entries");
		} catch (IOException error) {
			throw new UncheckedIOException(error);
		}
	}

	@Override
	public MapCodec<FullWorldFeature> codec() {
		return CODEC;
	}

	/**
	 * The counter is created on first use and shared across all calls and threads through
	 * LongAdder.
	 */
	private static void count(String key) {
		PrefabPlacement.COUNTS.computeIfAbsent(key, ignored -> new LongAdder()).increment();
	}

	@Override
	public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource source, BlockPos origin) {
		// Any other dimension, the end included, enqueues nothing and returns false.
		if (level.getLevel().dimension() != Level.OVERWORLD && level.getLevel().dimension() != Level.NETHER)
			return false;
		QuarkPending.observeFreshChunk(level, origin);
		count("natural_feature_calls");
		// The biome is sampled at sea level, 8 blocks in from the origin on X and Z, and that same
		// column with y 0 becomes the enqueued position.
		int minX = origin.getX() + 8;
		int minZ = origin.getZ() + 8;
		Holder<Biome> biome = level.getBiome(new BlockPos(minX, level.getSeaLevel(), minZ));
		// Categories are independent, so one call can enqueue several structures; for example,
		// frequent passes when its draw is below 0.04.
		for (Map.Entry<String, Double> category : CHANCES.entrySet()) {
			if (source.nextDouble() >= category.getValue())
				continue;
			count("category_selected_" + category.getKey());
			ArrayList<Candidate> candidates = new ArrayList<>();
			double total = 0;
			// The whole catalog is scanned for every passing category. Only natural generations
			// are kept, and a rule with no category counts as decoration.
			for (JsonElement elementValue : ENTRIES) {
				JsonObject entry = elementValue.getAsJsonObject();
				JsonArray generations = entry.getAsJsonArray("generation");
				for (int index = 0; index < generations.size(); index++) {
					JsonObject generation = generations.get(index).getAsJsonObject();
					if (!generation.get("type").getAsString().equals("natural"))
						continue;
					JsonObject rule = generation.getAsJsonObject("generationInfo");
					if (!category.getKey().equals(string(rule, "generationCategory", "decoration")))
						continue;
					// A rule with the nether preset is used only in the nether, and any other rule
					// is used only outside it.
					boolean netherRule = string(rule, "dimensionWeightsPreset", "").equals("nether");
					if (netherRule != (level.getLevel().dimension() == Level.NETHER))
						continue;
					// A missing generation weight defaults to 1, and a biome mismatch gives 0,
					// which drops the rule.
					double weight = number(rule, "generationWeight", 1) * biomeWeight(biome, rule);
					if (weight <= 0)
						continue;
					candidates.add(new Candidate(entry.get("resource").getAsString(), index, rule, weight));
					total += weight;
				}
			}
			// The chance draw is still consumed here, but no further random values are drawn for
			// this category.
			if (total == 0) {
				count("category_no_eligible_family");
				continue;
			}
			// Example: weights 1 and 3 give a total of 4; a draw of 2.5 minus 1 leaves 1.5, minus
			// 3 goes negative, so the second rule is chosen. Starting from the last rule covers
			// rounding that never drops below zero.
			double selected = source.nextDouble() * total;
			Candidate chosen = candidates.getLast();
			for (Candidate candidate : candidates) {
				selected -= candidate.weight;
				if (selected < 0) {
					chosen = candidate;
					break;
				}
			}
			// Each passing category draws in the order chance, selection, rotation, seed; changing
			// that order changes every structure made from the same source.
			Rotation rotation = Rotation.values()[source.nextInt(4)];
			long seed = source.nextLong();
			SourcePlacement.enqueue(level, chosen.resource, chosen.generation, new BlockPos(minX, 0, minZ), seed, rotation);
		}
		// True for every overworld or nether call, whether or not anything was enqueued.
		return true;
	}

	private static String string(JsonObject value, String key, String fallback) {
		return value.has(key) ? value.get(key).getAsString() : fallback;
	}

	private static double number(JsonObject value, String key, double fallback) {
		return value.has(key) ? value.get(key).getAsDouble() : fallback;
	}

	/**
	 * With no generationBiomes array the weight is 1 everywhere. Otherwise the first entry whose
	 * expression matches supplies its weight (default 1), and no match gives 0. A blank biomes
	 * string matches every biome.
	 */
	static double biomeWeight(Holder<Biome> biome, JsonObject rule) {
		JsonArray weights = rule.getAsJsonArray("generationBiomes");
		if (weights == null)
			return 1;
		for (JsonElement elementValue : weights) {
			JsonObject weight = elementValue.getAsJsonObject();
			if (expression(string(weight, "biomes", ""), category -> category(biome, category)))
				return number(weight, "weight", 1);
		}
		return 0;
	}

	private static boolean tagged(Holder<Biome> biome, String... tags) {
		for (String tag : tags)
			if (biome.is(TagKey.create(Registries.BIOME, Identifier.parse(tag))))
				return true;
		return false;
	}

	/**
	 * A biome matches when it carries any of the listed tags. WATER combines OCEAN and RIVER, and
	 * the tree cases check specific biome keys instead. An unknown name throws when the rule is
	 * evaluated, not when the catalog loads.
	 */
	private static boolean category(Holder<Biome> biome, String category) {
		return switch (category) {
		case "NETHER" -> tagged(biome, "minecraft:is_nether");
		case "END" -> tagged(biome, "minecraft:is_end");
		case "OCEAN" -> tagged(biome, "minecraft:is_ocean");
		case "RIVER" -> tagged(biome, "minecraft:is_river");
		case "WATER" -> category(biome, "OCEAN") || category(biome, "RIVER");
		case "FOREST" -> tagged(biome, "minecraft:is_forest", "minecraft:is_taiga", "c:is_forest");
		case "JUNGLE" -> tagged(biome, "minecraft:is_jungle", "c:is_jungle");
		case "PLAINS" -> tagged(biome, "c:is_plains");
		case "MOUNTAIN" -> tagged(biome, "minecraft:is_mountain", "c:is_mountain");
		case "HILLS" -> tagged(biome, "minecraft:is_hill", "c:is_hill");
		case "SANDY" -> tagged(biome, "c:is_sandy", "c:is_desert");
		case "MESA" -> tagged(biome, "minecraft:is_badlands", "c:is_badlands");
		case "BEACH" -> tagged(biome, "minecraft:is_beach");
		case "SWAMP" -> tagged(biome, "c:is_swamp");
		case "SAVANNA" -> tagged(biome, "minecraft:is_savanna", "c:is_savanna");
		case "MUSHROOM" -> tagged(biome, "c:is_mushroom");
		case "COLD" -> tagged(biome, "c:is_cold", "c:is_cold/overworld");
		case "HOT" -> tagged(biome, "c:is_hot", "c:is_hot/overworld");
		case "SNOWY" -> tagged(biome, "c:is_snowy");
		case "WET" -> tagged(biome, "c:is_wet", "c:is_wet/overworld");
		case "DRY" -> tagged(biome, "c:is_dry", "c:is_dry/overworld");
		case "DENSE" -> tagged(biome, "c:is_dense_vegetation", "c:is_dense_vegetation/overworld");
		case "SPARSE" -> tagged(biome, "c:is_sparse_vegetation", "c:is_sparse_vegetation/overworld");
		case "LUSH" -> tagged(biome, "c:is_lush");
		case "SPOOKY" -> tagged(biome, "c:is_spooky");
		case "DEAD" -> tagged(biome, "c:is_dead");
		case "WASTELAND" -> tagged(biome, "c:is_wasteland");
		case "BIRCH_TREES" -> biome.is(Biomes.BIRCH_FOREST) || biome.is(Biomes.OLD_GROWTH_BIRCH_FOREST);
		case "THEMED_TREES" -> biome.is(Biomes.BIRCH_FOREST) || biome.is(Biomes.OLD_GROWTH_BIRCH_FOREST)
				|| biome.is(Biomes.DARK_FOREST) || biome.is(Biomes.OLD_GROWTH_PINE_TAIGA)
				|| biome.is(Biomes.OLD_GROWTH_SPRUCE_TAIGA);
		default -> throw new IllegalArgumentException("Unknown source biome category " + category);
		};
	}

	// Evaluates a boolean expression of $CATEGORY atoms joined with !, &, | and parentheses.
	static boolean expression(String value, Predicate<String> atoms) {
		// Whitespace is skipped by the tokenizer, and the replaceAll check rejects any other
		// leftover character, so lowercase atoms such as $forest throw.
		ArrayList<String> tokens = new ArrayList<>();
		Matcher tokenizer = Pattern.compile("\\$[A-Z_]+|[!()&|]").matcher(value);
		while (tokenizer.find())
			tokens.add(tokenizer.group());
		if (value.isBlank())
			return true;
		if (!value.replaceAll("\\$[A-Z_]+|[!()&|]|\\s+", "").isEmpty())
			throw new IllegalArgumentException(value);
		// & binds tighter than |, so "$FOREST & !$COLD | $JUNGLE" means forest-but-not-cold, or
		// jungle. ! applies to one atom or group, and index is the shared cursor into tokens.
		class Parser {
			int index;

			boolean atom() {
				// A trailing operator reads past the end of tokens and throws
				// IndexOutOfBoundsException.
				String token = tokens.get(index++);
				if (token.equals("!"))
					return !atom();
				if (token.equals("(")) {
					boolean result = or();
					if (!tokens.get(index++).equals(")"))
						throw new IllegalArgumentException(value);
					return result;
				}
				if (!token.startsWith("$"))
					throw new IllegalArgumentException(value);
				// The leading $ is removed, so the predicate receives names such as FOREST.
				return atoms.test(token.substring(1));
			}

			boolean and() {
				boolean result = atom();
				while (index < tokens.size() && tokens.get(index).equals("&")) {
					index++;
					// The right operand is parsed into next before combining; result && atom()
					// would skip the parse once result is false and leave the cursor behind.
					boolean next = atom();
					result = result && next;
				}
				return result;
			}

			boolean or() {
				boolean result = and();
				while (index < tokens.size() && tokens.get(index).equals("|")) {
					index++;
					boolean next = and();
					result = result || next;
				}
				return result;
			}
		}
		Parser parser = new Parser();
		boolean result = parser.or();
		// Leftover tokens, such as an extra closing parenthesis, mean the input was not one
		// complete expression.
		if (parser.index != tokens.size())
			throw new IllegalArgumentException(value);
		return result;
	}
}
