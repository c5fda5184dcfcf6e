// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

/** One deal: what the villager wants, what it gives, how often and for how much experience. */
public class MerchantOffer {
    private final ItemStack costA;
    private final ItemStack result;
    private final int maxUses;
    private final int xp;
    private final float priceMultiplier;

    public MerchantOffer(ItemStack costA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this.costA = costA;
        this.result = result;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
    }

    public ItemStack getCostA() {
        return costA;
    }

    public ItemStack getResult() {
        return result;
    }

    public int getMaxUses() {
        return maxUses;
    }

    public int getXp() {
        return xp;
    }

    public float getPriceMultiplier() {
        return priceMultiplier;
    }

    public MerchantOffer copy() {
        return new MerchantOffer(costA.copy(), result.copy(), maxUses, xp, priceMultiplier);
    }

    @Override
    public String toString() {
        return costA + " -> " + result + " (" + maxUses + " uses, " + xp + " xp)";
    }
}
