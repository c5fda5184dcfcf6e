// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.tags;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.resources.Identifier;
import standin.Packs;

/**
 * Tag contents from the data the jars carry: {@code data/<namespace>/tags/<registry path>/<path>.json},
 * {@code {"replace": false, "values": ["ns:id", "#ns:other_tag", {"id": "ns:id", "required": false}]}}. The files of
 * every jar are merged; a file with {@code "replace": true} drops what the jars before it added. Read once per tag.
 */
public final class TagLoader {
    private static final Map<TagKey<?>, Set<Identifier>> LOADED = new HashMap<>();

    private TagLoader() {
    }

    /** Whether the tag holds the registry entry with this id. */
    public static synchronized boolean contains(TagKey<?> tag, Identifier id) {
        return entries(tag).contains(id);
    }

    private static Set<Identifier> entries(TagKey<?> tag) {
        Set<Identifier> entries = LOADED.get(tag);
        if (entries != null) {
            return entries;
        }
        entries = new HashSet<>();
        LOADED.put(tag, entries); // a tag that names itself adds nothing more
        Identifier location = tag.location();
        for (JsonElement file : Packs.json("data/" + location.getNamespace() + "/tags/"
                + tag.registry().identifier().getPath() + "/" + location.getPath() + ".json")) {
            JsonObject json = file.getAsJsonObject();
            if (json.has("replace") && json.get("replace").getAsBoolean()) {
                entries.clear();
            }
            for (JsonElement value : json.getAsJsonArray("values")) {
                String text = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString()
                        : value.getAsString();
                if (text.startsWith("#")) {
                    entries.addAll(entries(TagKey.create(tag.registry(), Identifier.tryParse(text.substring(1)))));
                } else {
                    entries.add(Identifier.tryParse(text));
                }
            }
        }
        return entries;
    }
}
