// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

/** A merchant's offers, in the order they were added. */
public class MerchantOffers extends ArrayList<MerchantOffer> {
}
