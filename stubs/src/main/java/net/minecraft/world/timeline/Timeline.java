// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.timeline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import standin.Packs;

/**
 * What drives environment attributes over a day, in the game's format: {@code data/<namespace>/timeline/<name>.json},
 * {@code {"clock": "minecraft:overworld", "period_ticks": 24000, "tracks": {"<attribute id>": {"keyframes":
 * [{"ticks": 10, "value": "..."}]}}}}. A level runs only the timelines its dimension type lists, by the timeline tag
 * {@code data/<namespace>/tags/timeline/<name>.json} (the overworld's is {@code #minecraft:in_overworld}). A track
 * holds each keyframe's value from its tick until the next keyframe; before the first keyframe of a period the last
 * one of the period before still holds. Read once from every jar; the stand-in keeps one world clock, the overworld's.
 */
public final class Timeline {
    private record Keyframe(int ticks, String value) {
    }

    /** The timeline tag each built-in dimension type lists. */
    private static final Map<ResourceKey<Level>, Identifier> DIMENSION_TIMELINES =
            Map.of(Level.OVERWORLD, Identifier.withDefaultNamespace("in_overworld"));
    private static final String CLOCK = "minecraft:overworld";

    private static Map<Identifier, Map<Identifier, Timeline>> timelines;
    private static final Map<Identifier, Set<Identifier>> tags = new HashMap<>();

    private final int period;
    private final List<Keyframe> keyframes;

    private Timeline(int period, List<Keyframe> keyframes) {
        this.period = period;
        this.keyframes = keyframes;
    }

    /**
     * The value the level's timelines give the attribute at the level's clock time, or empty when none of them has a
     * track for it.
     */
    public static Optional<String> valueAt(Level level, Identifier attribute) {
        Identifier tag = DIMENSION_TIMELINES.get(level.dimension());
        for (Identifier id : tag == null ? Set.<Identifier>of() : tagged(tag)) {
            Timeline track = all().getOrDefault(id, Map.of()).get(attribute);
            if (track != null && !track.keyframes.isEmpty()) {
                return Optional.of(track.valueAt(level.getOverworldClockTime()));
            }
        }
        return Optional.empty();
    }

    private String valueAt(long time) {
        long t = Math.floorMod(time, (long) period);
        Keyframe current = keyframes.get(keyframes.size() - 1);
        for (Keyframe keyframe : keyframes) {
            if (keyframe.ticks() <= t) {
                current = keyframe;
            }
        }
        return current.value();
    }

    /**
     * The timelines a timeline tag holds: every jar's copy, in order, each adding to (or replacing) the ones before.
     * Read once per tag.
     */
    private static synchronized Set<Identifier> tagged(Identifier tag) {
        return tags.computeIfAbsent(tag, t -> {
            Set<Identifier> ids = new LinkedHashSet<>();
            for (JsonElement file : Packs.json("data/" + t.getNamespace() + "/tags/timeline/" + t.getPath() + ".json")) {
                JsonObject json = file.getAsJsonObject();
                if (json.has("replace") && json.get("replace").getAsBoolean()) {
                    ids.clear();
                }
                json.getAsJsonArray("values").forEach(v -> ids.add(Identifier.tryParse(v.getAsString())));
            }
            return ids;
        });
    }

    /** Every timeline by its id, each as its tracks by attribute id. */
    private static synchronized Map<Identifier, Map<Identifier, Timeline>> all() {
        if (timelines == null) {
            timelines = new LinkedHashMap<>();
            for (String path : Packs.list("data")) {
                String[] parts = path.split("/", 4);
                if (parts.length < 4 || !parts[2].equals("timeline") || !path.endsWith(".json")) {
                    continue;
                }
                Identifier id = Identifier.tryParse(parts[1] + ":" + parts[3].substring(0, parts[3].length() - 5));
                for (JsonElement file : Packs.json(path)) {
                    timelines.put(id, read(id, file.getAsJsonObject()));
                }
            }
        }
        return timelines;
    }

    private static Map<Identifier, Timeline> read(Identifier id, JsonObject json) {
        if (!json.has("clock") || !CLOCK.equals(json.get("clock").getAsString())) {
            throw new IllegalArgumentException("Timeline " + id + " must run on the world clock " + CLOCK + ", not "
                    + json.get("clock"));
        }
        int period = json.has("period_ticks") ? json.get("period_ticks").getAsInt() : 24000;
        Map<Identifier, Timeline> tracks = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> track : json.getAsJsonObject("tracks").entrySet()) {
            List<Keyframe> keyframes = new ArrayList<>();
            for (JsonElement k : track.getValue().getAsJsonObject().getAsJsonArray("keyframes")) {
                keyframes.add(new Keyframe(k.getAsJsonObject().get("ticks").getAsInt(),
                        k.getAsJsonObject().get("value").getAsString()));
            }
            keyframes.sort((a, b) -> Integer.compare(a.ticks(), b.ticks()));
            tracks.put(Identifier.tryParse(track.getKey()), new Timeline(period, keyframes));
        }
        return tracks;
    }
}
