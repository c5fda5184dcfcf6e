// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.entity.ai;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.level.Level;
import net.minecraft.world.timeline.Timeline;

/** A real memory map plus the schedule attribute. No behaviours run here. */
public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Object> memories = new LinkedHashMap<>();
    private EnvironmentAttribute<Activity> schedule;
    private Activity activity;

    /** Stores the value; a null value erases the memory. */
    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        if (value == null) {
            memories.remove(type);
        } else {
            memories.put(type, value);
        }
    }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        return Optional.ofNullable((U) memories.get(type));
    }

    public boolean hasMemoryValue(MemoryModuleType<?> type) {
        return memories.containsKey(type);
    }

    public void eraseMemory(MemoryModuleType<?> type) {
        memories.remove(type);
    }

    public void setSchedule(EnvironmentAttribute<Activity> schedule) {
        this.schedule = schedule;
    }

    /**
     * The activity becomes the schedule's value in this level now: the track of the schedule attribute's registry id
     * in the level's timelines, or the attribute's default when no timeline drives it. Without a schedule nothing
     * changes.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void updateActivityFromSchedule(Level level) {
        if (schedule == null) {
            return;
        }
        Identifier id = BuiltInRegistries.ENVIRONMENT_ATTRIBUTE.getKey((EnvironmentAttribute) schedule);
        activity = (id == null ? Optional.<String>empty() : Timeline.valueAt(level, id))
                .map(Activity::byName).orElse(schedule.defaultValue());
    }

    /** The activity the schedule gave last, if any. */
    public Optional<Activity> getActiveNonCoreActivity() {
        return Optional.ofNullable(activity);
    }

    public boolean isActive(Activity wanted) {
        return wanted == activity;
    }
}
