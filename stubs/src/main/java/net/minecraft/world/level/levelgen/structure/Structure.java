// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level.levelgen.structure;

/** A kind of structure (village, outpost, ...); registered in BuiltInRegistries.STRUCTURE. */
public abstract class Structure {
    protected Structure() {
    }
}
