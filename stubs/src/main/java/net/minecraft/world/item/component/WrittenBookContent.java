/* Part of the stand-in (stubs/) of the game: the title, author and pages of a written book. */
package net.minecraft.world.item.component;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;

public record WrittenBookContent(Filterable<String> title, String author, int generation, List<Filterable<Component>> pages, boolean resolved) {
    /** Kept as one JSON text: {title, author, generation, pages, resolved}. */
    public static final Codec<WrittenBookContent> CODEC = Codec.STRING.xmap(WrittenBookContent::fromJson, WrittenBookContent::toJson);

    private static WrittenBookContent fromJson(String text) {
        JsonObject json = JsonParser.parseString(text).getAsJsonObject();
        List<Filterable<Component>> pages = new ArrayList<>();
        json.getAsJsonArray("pages").forEach(page -> pages.add(Filterable.passThrough(Component.literal(page.getAsString()))));
        return new WrittenBookContent(Filterable.passThrough(json.get("title").getAsString()), json.get("author").getAsString(),
                json.get("generation").getAsInt(), List.copyOf(pages), json.get("resolved").getAsBoolean());
    }

    private static String toJson(WrittenBookContent book) {
        JsonObject json = new JsonObject();
        json.addProperty("title", book.title.raw());
        json.addProperty("author", book.author);
        json.addProperty("generation", book.generation);
        JsonArray pages = new JsonArray();
        // Pages are saved as plain text and read back as literals, so styling and filtered
        // variants are lost, unlike the game's codec, which keeps both.
        book.pages.forEach(page -> pages.add(page.raw().getString()));
        json.add("pages", pages);
        json.addProperty("resolved", book.resolved);
        return json.toString();
    }
}
