// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.server;

/**
 * Stand-in-only: forces the static init of the classes that fill the registries (each fills its
 * own registry), in dependency order. Idempotent.
 */
public final class Bootstrap {
    private static final String[] REGISTRY_OWNERS = {
        "net.minecraft.world.level.block.Blocks",
        "net.minecraft.world.item.Items",
        "net.minecraft.world.item.CreativeModeTabs",
        "net.minecraft.world.entity.EntityType",
        "net.minecraft.world.entity.EntityTypes",
        "net.minecraft.world.entity.npc.villager.VillagerType",
        "net.minecraft.world.entity.npc.villager.VillagerProfession",
        "net.minecraft.world.entity.ai.village.poi.PoiTypes",
        "net.minecraft.world.level.levelgen.structure.BuiltinStructures",
    };

    private static volatile boolean done;

    private Bootstrap() {
    }

    public static synchronized void bootStrap() {
        if (done) {
            return;
        }
        done = true;
        ClassLoader loader = Bootstrap.class.getClassLoader();
        for (String name : REGISTRY_OWNERS) {
            try {
                Class.forName(name, true, loader);
            } catch (ClassNotFoundException e) {
                done = false;
                throw new IllegalStateException("Bootstrap: missing host class " + name, e);
            }
        }
    }
}
