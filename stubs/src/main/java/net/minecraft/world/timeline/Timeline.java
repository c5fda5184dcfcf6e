// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.timeline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.resources.Identifier;
import standin.Packs;

/**
 * What drives environment attributes over a day: {@code data/<namespace>/timeline/<name>.json},
 * {@code {"period_ticks": 24000, "tracks": {"<attribute id>": {"keyframes": [{"ticks": 10, "value": "..."}]}}}}.
 * A track holds each keyframe's value from its tick until the next keyframe; before the first keyframe of a period
 * the last one of the period before still holds. Read once from every jar.
 */
public final class Timeline {
    private record Keyframe(int ticks, String value) {
    }

    private static Map<Identifier, Timeline> tracks;

    private final int period;
    private final List<Keyframe> keyframes;

    private Timeline(int period, List<Keyframe> keyframes) {
        this.period = period;
        this.keyframes = keyframes;
    }

    /** The value a timeline gives the attribute at this time, or empty when no timeline has a track for it. */
    public static Optional<String> valueAt(Identifier attribute, long time) {
        Timeline track = all().get(attribute);
        if (track == null || track.keyframes.isEmpty()) {
            return Optional.empty();
        }
        long t = Math.floorMod(time, (long) track.period);
        Keyframe current = track.keyframes.get(track.keyframes.size() - 1);
        for (Keyframe keyframe : track.keyframes) {
            if (keyframe.ticks() <= t) {
                current = keyframe;
            }
        }
        return Optional.of(current.value());
    }

    private static synchronized Map<Identifier, Timeline> all() {
        if (tracks == null) {
            tracks = new HashMap<>();
            for (String path : Packs.list("data")) {
                if (!path.matches("data/[^/]+/timeline/.+\\.json")) {
                    continue;
                }
                for (JsonElement file : Packs.json(path)) {
                    JsonObject json = file.getAsJsonObject();
                    int period = json.has("period_ticks") ? json.get("period_ticks").getAsInt() : 24000;
                    for (Map.Entry<String, JsonElement> track : json.getAsJsonObject("tracks").entrySet()) {
                        List<Keyframe> keyframes = new ArrayList<>();
                        for (JsonElement k : track.getValue().getAsJsonObject().getAsJsonArray("keyframes")) {
                            keyframes.add(new Keyframe(k.getAsJsonObject().get("ticks").getAsInt(),
                                    k.getAsJsonObject().get("value").getAsString()));
                        }
                        keyframes.sort((a, b) -> Integer.compare(a.ticks(), b.ticks()));
                        tracks.put(Identifier.tryParse(track.getKey()), new Timeline(period, keyframes));
                    }
                }
            }
        }
        return tracks;
    }
}
