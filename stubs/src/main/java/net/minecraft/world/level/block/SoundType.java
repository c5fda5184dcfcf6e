// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/** The sounds of a block; only the place sound, volume and pitch are used. */
public class SoundType {
    public static final SoundType STONE = new SoundType(1.0F, 1.0F, place("stone"));
    public static final SoundType WOOD = new SoundType(1.0F, 1.0F, SoundEvents.WOOD_PLACE);
    public static final SoundType GRAVEL = new SoundType(1.0F, 1.0F, place("gravel"));
    public static final SoundType GLASS = new SoundType(1.0F, 1.0F, place("glass"));
    public static final SoundType METAL = new SoundType(1.0F, 1.5F, place("metal"));
    public static final SoundType LANTERN = new SoundType(1.0F, 1.0F, place("lantern"));

    private final float volume;
    private final float pitch;
    private final SoundEvent placeSound;

    private static SoundEvent place(String material) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block." + material + ".place"));
    }

    public SoundType(float volume, float pitch, SoundEvent placeSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.placeSound = placeSound;
    }

    public SoundEvent getPlaceSound() {
        return placeSound;
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }
}
