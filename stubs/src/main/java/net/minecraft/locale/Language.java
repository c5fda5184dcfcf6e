// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import com.google.gson.JsonElement;

import standin.Packs;

/** The English names: every {@code assets/<namespace>/lang/en_us.json} the jars carry, read once. */
public final class Language {
    private static Language instance;

    private final Map<String, String> names;

    private Language(Map<String, String> names) {
        this.names = names;
    }

    public static synchronized Language getInstance() {
        if (instance == null) {
            Map<String, String> names = new HashMap<>();
            for (String path : Packs.list("assets")) {
                if (!path.matches("assets/[^/]+/lang/en_us\\.json")) {
                    continue;
                }
                for (JsonElement file : Packs.json(path)) {
                    for (Entry<String, JsonElement> entry : file.getAsJsonObject().entrySet()) {
                        names.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
            instance = new Language(names);
        }
        return instance;
    }

    /** The name for the key, or the key itself when no lang file names it. */
    public String getOrDefault(String key) {
        return names.getOrDefault(key, key);
    }
}
