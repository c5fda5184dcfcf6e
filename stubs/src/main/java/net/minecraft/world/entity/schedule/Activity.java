// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.entity.schedule;

/** A brain activity (identity constants). */
public class Activity {
    public static final Activity CORE = new Activity("core");
    public static final Activity IDLE = new Activity("idle");
    public static final Activity WORK = new Activity("work");
    public static final Activity PLAY = new Activity("play");
    public static final Activity REST = new Activity("rest");
    public static final Activity MEET = new Activity("meet");
    public static final Activity PANIC = new Activity("panic");
    public static final Activity FIGHT = new Activity("fight");

    private final String name;

    public Activity(String name) {
        this.name = name;
    }

    /** The activity named by an id or name ("minecraft:rest", "rest"). */
    public static Activity byName(String id) {
        String name = id.substring(id.indexOf(':') + 1);
        for (Activity activity : new Activity[] {CORE, IDLE, WORK, PLAY, REST, MEET, PANIC, FIGHT}) {
            if (activity.name.equals(name)) {
                return activity;
            }
        }
        throw new IllegalArgumentException("Unknown activity " + id);
    }

    @Override
    public String toString() {
        return name;
    }
}
