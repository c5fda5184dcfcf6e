// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.item;

import java.util.Locale;

/** The sixteen dye colours, in vanilla order. */
public enum DyeColor {
    WHITE,
    ORANGE,
    MAGENTA,
    LIGHT_BLUE,
    YELLOW,
    LIME,
    PINK,
    GRAY,
    LIGHT_GRAY,
    CYAN,
    PURPLE,
    BLUE,
    BROWN,
    GREEN,
    RED,
    BLACK;

    public int getId() {
        return ordinal();
    }

    /** Lower-case name as used in block ids, e.g. "light_blue". */
    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String getSerializedName() {
        return getName();
    }
}
