/*
 * Implements a loot function that ignores the incoming stack and builds a new one from a JSON
 * grammar loaded once from the classpath: either an enchanted artifact item with a generated name,
 * or a written book. For a book it picks an author with person, picks one theme object of rules,
 * then expands that theme's "title" and "text" symbols through expand. expand resolves built-in
 * symbols, substitutes each <symbol> reference recursively, and shares a single memory map across
 * the title and text of one book. All randomness comes from the loot context's RandomSource, so
 * every choice is made through that one source.
 */
package hu.taldenex.reccomplex;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.Filterable;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

public record OriginalLoot(String kind) implements LootItemFunction {
    /**
     * The serialized form is a single string field "kind", and apply accepts only "artifact" or
     * "book".
     */
    public static final MapCodec<OriginalLoot> CODEC = Codec.STRING.fieldOf("kind").xmap(OriginalLoot::new, OriginalLoot::kind);
    /**
     * Parsed once during class initialization and shared by every instance; a missing resource
     * throws at that point, so the class cannot initialize without it.
     */
    private static final JsonObject DATA = read();
    private static JsonObject read() {
        try (InputStream input=OriginalLoot.class.getResourceAsStream("/reccomplex/original-generators.json")) {
            if (input == null) throw new IllegalStateException("Missing original loot grammar");
            return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException exception) {throw new UncheckedIOException(exception);}
    }
    @Override
    public MapCodec<? extends LootItemFunction> codec() {
        return CODEC;
    }
    private static String choose(JsonArray array, RandomSource random) {
        // A uniform pick of one string; an empty array would make nextInt throw.
        return array.get(random.nextInt(array.size())).getAsString();
    }
    private static String cap(String value) {
        // Uppercases only the first character with Locale.ROOT, so the result does not depend on
        // the default locale; an empty string is returned unchanged.
        return value.isEmpty() ? value : value.substring(0, 1).toUpperCase(Locale.ROOT) + value.substring(1);
    }
    private static String chaotic(RandomSource random) {
        String[] vowels = {"a", "e", "i", "o", "u", "ei", "ai", "ou", "j", "ji", "y", "oi", "au", "oo"};
        String[] consonants = {"b", "c", "d", "f", "g", "h", "k", "l", "m", "n", "p", "q", "r", "s", "t", "v", "w", "x", "z", "ch", "bl", "br", "fl", "gl", "gr", "kl", "pr", "st", "sh", "th"};
        String[] codas = {"b", "d", "f", "g", "h", "k", "l", "m", "n", "p", "r", "s", "t", "v", "w", "z", "ch", "gh", "nn", "st", "sh", "th", "tt", "ss", "pf", "nt"};
        String[] patterns = {"vdv", "cvdvd", "cvd", "vdvd"};
        StringBuilder name = new StringBuilder();
        // Each pattern letter selects a table: 'v' selects vowels, 'c' selects consonants and any
        // other letter ('d' here) selects codas. For example, pattern "cvd" could give "b" + "ou"
        // + "st", which cap turns into "Boust".
        for (char letter : patterns[random.nextInt(patterns.length)].toCharArray())
            name.append((letter == 'v' ? vowels : letter == 'c' ? consonants : codas)[random.nextInt((letter == 'v' ? vowels : letter == 'c' ? consonants : codas).length)]);
        String first = cap(name.toString());
        // One time in five, a second word built independently from the same tables is appended
        // after a hyphen.
        return random.nextInt(5) == 0 ? first + "-" + chaoticSingle(random, vowels, consonants, codas, patterns) : first;
    }
    private static String chaoticSingle(RandomSource random, String[] vowels, String[] consonants, String[] codas, String[] patterns) {
        StringBuilder name = new StringBuilder();
        for (char letter : patterns[random.nextInt(patterns.length)].toCharArray())
            name.append((letter == 'v' ? vowels : letter == 'c' ? consonants : codas)[random.nextInt((letter == 'v' ? vowels : letter == 'c' ? consonants : codas).length)]);
        return cap(name.toString());
    }
    private static String person(RandomSource random) {
        // Five percent of names are fully invented; all other names are drawn from the grammar's
        // name lists.
        if (random.nextFloat() >= .95f) return chaotic(random);
        boolean male = random.nextBoolean();
        JsonArray names = DATA.getAsJsonArray(male ? "male_names" : "female_names");
        String name = choose(names, random);
        // A 30% chance of a second given name taken from the same list.
        if (random.nextFloat() < .3f) name += " " + choose(names, random);
        // A 95% chance of a surname: another given name (90% of the time from the female list, 10%
        // from the male list) plus a suffix chosen only by the sex picked above.
        if (random.nextFloat() < .95f) name += " " + choose(DATA.getAsJsonArray(random.nextFloat() < .1f ? "male_names" : "female_names"), random) + (male ? "sson" : "sdottir");
        return name;
    }
    @Override
    public ItemStack apply(ItemStack stack, LootContext context) {
        RandomSource random = context.getRandom();
        if (kind.equals("artifact")) {
            JsonArray artifacts = DATA.getAsJsonArray("artifacts");
            JsonObject artifact = artifacts.get(random.nextInt(artifacts.size())).getAsJsonObject();
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(artifact.get("item").getAsString()));
            ItemStack result = new ItemStack(item);
            // The enchanting level is 0 to 19, and the fallback below reuses the same level.
            int level = random.nextInt(20);
            result = EnchantmentHelper.enchantItem(random, result, level, context.getLevel().registryAccess(), Optional.empty());
            // If the roll left the item unenchanted, an iron axe is enchanted at the same level
            // and its enchantments are copied onto the artifact.
            if (!EnchantmentHelper.hasAnyEnchantments(result)) {
                ItemStack axe = EnchantmentHelper.enchantItem(random, new ItemStack(Items.IRON_AXE), level, context.getLevel().registryAccess(), Optional.empty());
                EnchantmentHelper.setEnchantments(result, EnchantmentHelper.getEnchantmentsForCrafting(axe));
            }
            String trait = random.nextFloat() < .2f ? choose(DATA.getAsJsonArray("traits"), random) : null;
            // The power is invented 10% of the time, taken from "powers" 72% of the time (0.9 ×
            // 0.8) and left out in the remaining 18%.
            String power = random.nextFloat() < .1f ? chaotic(random) : random.nextFloat() < .8f ? choose(DATA.getAsJsonArray("powers"), random) : null;
            String honorific = random.nextFloat() < .2f ? chaotic(random) : null;
            // For example, with no honorific, trait "brave", artifact name "Blade" and power
            // "storms", the result is "The Brave Blade of Storms"; with an honorific h, the name
            // starts "h, the ".
            String custom = (honorific == null ? "The " : honorific + ", the ") + (trait == null ? "" : cap(trait) + " ") + choose(artifact.getAsJsonArray("names"), random) + (power == null ? "" : " of " + cap(power));
            result.set(DataComponents.CUSTOM_NAME, Component.literal(custom));
            return result;
        }
        // Any kind other than "artifact" or "book" fails here, when the function is applied rather
        // than when it is decoded.
        if (!kind.equals("book")) throw new IllegalArgumentException("Unknown original loot generator " + kind);
        String author = person(random);
        JsonArray themes = DATA.getAsJsonArray("themes");
        JsonObject rules = themes.get(random.nextInt(themes.size())).getAsJsonObject();
        Map<String, String> memory = new HashMap<>();
        String title = "";
        // Up to 51 attempts, stopping at the first title shorter than 32 characters. The memory
        // map persists between attempts, so values remembered during rejected titles can carry
        // into later titles and into the text.
        for (int index = 0; index < 51; index++) {
            title = expand("title", rules, random, memory, 0);
            if (title.length() < 32) break;
        }
        // If every attempt was too long, the last one is cut to 29 characters plus "...", giving
        // exactly 32; a title of exactly 32 characters is kept as it is.
        if (title.length() > 32) title = title.substring(0, 29) + "...";
        String text = expand("text", rules, random, memory, 0);
        List<Filterable<Component>> pages = new ArrayList<>();
        // Splits the text into 220-character pages; for example, 500 characters become pages
        // covering 0–220, 220–440 and 440–500.
        for (int index = 0; index < text.length(); index += 220) pages.add(Filterable.passThrough(Component.literal(text.substring(index, Math.min(index + 220, text.length())))));
        // Empty text still produces one empty page.
        if (pages.isEmpty()) pages.add(Filterable.passThrough(Component.empty()));
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        // The title and pages are passed through unfiltered, with generation 0 and the resolved
        // flag set to true.
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(Filterable.passThrough(title), author, 0, List.copyOf(pages), true));
        return book;
    }
    private static String expand(String name, JsonObject rules, RandomSource random, Map<String, String> memory, int depth) {
        // Guards against rules that refer back to themselves without end.
        if (depth > 32) throw new IllegalArgumentException("Original poem recursion overflow");
        if (name.equals("br")) return "\n";
        // Keeps only the first space-separated word of a generated person; a hyphenated invented
        // name therefore stays whole.
        if (name.equals("name")) return person(random).split(" ")[0];
        if (name.equals("place")) return choose(DATA.getAsJsonArray("places"), random);
        if (name.startsWith("number ")) {
            // The form is "number low high multiple"; "number 2 5 10" gives (2 + nextInt(4)) × 10,
            // one of 20, 30, 40 or 50.
            String[] parts = name.split(" +");
            int low = Integer.parseInt(parts[1]);
            int high = Integer.parseInt(parts[2]);
            int multiple = Integer.parseInt(parts[3]);
            return Integer.toString((low + random.nextInt(high - low + 1)) * multiple);
        }
        // Any other name must be a key of the chosen theme, or expansion fails.
        if (!rules.has(name)) throw new IllegalArgumentException("Unbound original poem symbol " + name);
        String template = choose(rules.getAsJsonArray(name), random);
        Pattern pattern = Pattern.compile("<([^>]+)>");
        Matcher matcher = pattern.matcher(template);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String reference = matcher.group(1);
            // A trailing " rem" stores this expansion under the bare symbol, while " rep" reuses a
            // stored value; both suffixes are four characters long and are stripped below.
            boolean remember = reference.endsWith(" rem");
            boolean replay = reference.endsWith(" rep");
            String symbol = remember || replay ? reference.substring(0, reference.length() - 4) : reference;
            // A replay with nothing stored yet falls back to a fresh expansion instead of failing.
            String value = replay ? memory.get(symbol) : null;
            if (value == null) value = expand(symbol, rules, random, memory, depth + 1);
            if (remember) memory.put(symbol, value);
            // quoteReplacement stops '$' or '\' in generated text from being read as group
            // references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        // Caps the length of each expanded template so that deep, branching rules cannot grow
        // without bound.
        if (result.length() > 16_000) throw new IllegalArgumentException("Original poem expansion overflow");
        return result.toString();
    }
}
