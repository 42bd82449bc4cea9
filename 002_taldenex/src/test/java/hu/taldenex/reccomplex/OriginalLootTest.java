/*
 * Rolls the shipped loot tables on one server and checks the rules the loot functions keep. The
 * server is started once in @BeforeAll with seed 42 and shared by every test. roll looks a table
 * up by id and rolls it with empty parameters and an explicit seed, so a seed always yields the
 * same stacks. book applies the book generator directly. bookRules swaps the private DATA themes
 * through reflection and restores them in finally.
 */
package hu.taldenex.reccomplex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shipped loot tables rolled as the server reads them, then the rules they rest on. */
class OriginalLootTest {
    @TempDir static Path world;
    static MinecraftServer server;

    @BeforeAll static void start() { ModLoader.load(Dist.DEDICATED_SERVER); server = new MinecraftServer(world, 42L); server.start(0); }
    @AfterAll static void stop() { server.stop(); }

    /**
     * The EMPTY parameter set supplies no position, entity or tool, only the level.
     */
    static LootParams params() { return new LootParams.Builder(server.overworld()).create(LootContextParamSets.EMPTY); }
    static List<ItemStack> roll(String table, long seed) {
        return server.reloadableRegistries().getLootTable(ResourceKey.create(Registries.LOOT_TABLE, Identifier.parse(table))).getRandomItems(params(), seed);
    }
    /**
     * An artifact has a custom name of the form "X, the Y" or "The Y" and at least one
     * enchantment.
     */
    static boolean artifact(ItemStack stack) {
        return stack.has(DataComponents.CUSTOM_NAME) && stack.get(DataComponents.CUSTOM_NAME).getString().matches("(.+, t|T)he .+") && EnchantmentHelper.hasAnyEnchantments(stack);
    }
    /**
     * The generator is applied to an empty stack, and the stack it returns is the book.
     */
    static ItemStack book(long seed) { return new OriginalLoot("book").apply(ItemStack.EMPTY, new LootContext(params(), RandomSource.create(seed))); }
    static WrittenBookContent content(ItemStack book) { return book.get(DataComponents.WRITTEN_BOOK_CONTENT); }

    @Test
    void generatorMakesArtifactsAndBooks() {
        int artifacts = 0;
        for (long seed = 0; seed < 40; seed++) {
            // Every stack from hut_treasure that is not an iron or gold ingot must be an artifact.
            for (ItemStack stack : roll("reccomplex:ruins/hut_treasure", seed)) if (stack.getItem() != Items.IRON_INGOT && stack.getItem() != Items.GOLD_INGOT) { assertTrue(artifact(stack), stack.toString()); artifacts++; }
            // The dome library's first stack must be a written book with an author, a title of at
            // most 32 characters and pages of at most 220.
            ItemStack book = roll("reccomplex:ocean/dome_library", seed).getFirst();
            WrittenBookContent content = content(book);
            assertEquals(Items.WRITTEN_BOOK, book.getItem());
            assertFalse(content.author().isBlank());
            assertTrue(content.title().raw().length() <= 32);
            content.pages().forEach(page -> assertTrue(page.raw().getString().length() <= 220));
        }
        // Across the 40 seeds, at least one artifact must appear.
        assertTrue(artifacts > 0);
    }

    @Test
    void vanillaFirstRollsTheTableByIdAndInline() {
        // The set holds both items and booleans, so one containsAll checks both tables' outcomes.
        Set<Object> seen = new HashSet<>();
        for (long seed = 0; seed < 60; seed++) {
            List<ItemStack> supplies = roll("reccomplex:ruins/hut_supplies", seed), offering = roll("reccomplex:nether/shrine_offering", seed);
            // The last stack of each roll is checked: from hut_supplies it is an ingot or
            // artifact, and from shrine_offering a plain golden helmet or an artifact.
            ItemStack first = supplies.getLast(), inline = offering.getLast();
            assertTrue(first.getItem() == Items.IRON_INGOT || first.getItem() == Items.GOLD_INGOT || artifact(first), first.toString());
            assertTrue(inline.getItem() == Items.GOLDEN_HELMET && !inline.has(DataComponents.CUSTOM_NAME) || artifact(inline), inline.toString());
            seen.add(first.getItem());
            seen.add(artifact(inline));
        }
        // Over 60 seeds both ingots appear, and the offering both is and is not an artifact.
        assertTrue(seen.containsAll(Set.of(Items.IRON_INGOT, Items.GOLD_INGOT, true, false)), seen.toString());
    }

    @Test
    void bookRules() throws ReflectiveOperationException {
        Field field = OriginalLoot.class.getDeclaredField("DATA");
        field.setAccessible(true);
        JsonObject data = (JsonObject) field.get(null);
        JsonElement themes = data.get("themes");
        try {
            // The title has two <word rem> symbols and a long tail, and the text joins a
            // 500-character string, two rep symbols and <number 2 5 10> with bars.
            data.add("themes", JsonParser.parseString("[{\"title\": [\"<word rem> <word rem> and the very long rest of a title\"], \"word\": [\"a\", \"b\", \"c\", \"d\", \"e\", \"f\"],"
                    + "\"long\": [\"" + "x".repeat(500) + "\"], \"text\": [\"<long>|<word rep>|<other rep>|<number 2 5 10>\"], \"other\": [\"o\"]}]"));
            Set<String> numbers = new HashSet<>();
            for (long seed = 0; seed < 60; seed++) {
                WrittenBookContent content = content(book(seed));
                String title = content.title().raw(), text = content.pages().stream().map(page -> page.raw().getString()).reduce("", String::concat);
                // The title is cut to 32 characters ending in "...".
                assertEquals(32, title.length());
                assertTrue(title.endsWith("..."));
                // Pages are cut every 220 characters, so the first two are full and the third
                // holds the rest.
                assertEquals(List.of(220, 220, text.length() - 440), content.pages().stream().map(page -> page.raw().getString().length()).toList());
                String[] parts = text.split("\\|");
                // The title's second word sits at character 2, after one letter and a space, and
                // the text's <word rep> repeats it.
                assertEquals(title.substring(2, 3), parts[1]);
                assertEquals("o", parts[2]);
                numbers.add(parts[3]);
            }
            // Over 60 seeds, <number 2 5 10> yields exactly 20, 30, 40 and 50, each at least once.
            assertEquals(Set.of("20", "30", "40", "50"), numbers);
            // A text naming a symbol with no list fails with a message naming that symbol.
            data.add("themes", JsonParser.parseString("[{\"title\": [\"t\"], \"text\": [\"<missing>\"]}]"));
            assertEquals("Unbound original poem symbol missing", assertThrows(IllegalArgumentException.class, () -> book(0)).getMessage());
        } finally {
            // Restores the shipped themes so later books draw from them again.
            data.add("themes", themes);
        }
        // A generator kind that OriginalLoot does not know throws.
        assertThrows(IllegalArgumentException.class, () -> new OriginalLoot("relic").apply(ItemStack.EMPTY, new LootContext(params(), RandomSource.create(0))));
    }

    @Test
    void vanillaFirstKeepsTheFirstStackAndCountsFailures() {
        // computeIfAbsent creates the counter if needed, so its value before the rolls can be
        // read.
        LongAdder failures = PrefabPlacement.COUNTS.computeIfAbsent("vanilla_first_exception", key -> new LongAdder());
        long before = failures.sum();
        // One pool with one roll picks one of two vanilla_first entries. The first wraps two
        // pools, apple and bread. The second wraps a stick whose relic generator throws.
        LootTable table = LootTable.DIRECT_CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("{\"pools\": [{\"rolls\": 1, \"entries\": ["
                + "{\"type\": \"reccomplex:original_vanilla_first\", \"value\": {\"pools\": ["
                + "{\"rolls\": 1, \"entries\": [{\"type\": \"minecraft:item\", \"name\": \"minecraft:apple\"}]},"
                + "{\"rolls\": 1, \"entries\": [{\"type\": \"minecraft:item\", \"name\": \"minecraft:bread\"}]}]}},"
                + "{\"type\": \"reccomplex:original_vanilla_first\", \"value\": {\"pools\": [{\"rolls\": 1, \"entries\": [{\"type\": \"minecraft:item\", \"name\": \"minecraft:stick\","
                + "\"functions\": {\"function\": \"reccomplex:original_generator\", \"kind\": \"relic\"}}]}]}}]}]}")).getOrThrow();
        RandomSource random = RandomSource.create(7);
        int apples = 0;
        for (int roll = 0; roll < 20; roll++) {
            List<ItemStack> stacks = table.getRandomItems(params(), random);
            if (stacks.isEmpty()) continue;
            // A roll that yields anything yields only the apple, the first stack of its inner
            // table, and never the bread.
            assertEquals(1, stacks.size());
            assertEquals(Items.APPLE, stacks.getFirst().getItem());
            apples++;
        }
        // Every empty roll is counted as exactly one failure.
        assertEquals(20 - apples, failures.sum() - before);
        // With seed 7 over 20 rolls, both entries get picked.
        assertTrue(apples > 0 && apples < 20);
    }
}
