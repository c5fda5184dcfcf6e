// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.core.particles;

/** Something that can be sent as particles. */
public interface ParticleOptions {
}
