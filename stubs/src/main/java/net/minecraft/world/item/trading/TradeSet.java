// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.item.trading;

/** A set of villager trades (identity only; the mod names them by ResourceKey). */
public class TradeSet {
    public TradeSet() {
    }
}
