// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.item.trading;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import standin.Packs;

/**
 * A set of villager trades, named by ResourceKey and read from the data the jars carry:
 * {@code data/<namespace>/trade_set/<path>.json}, {@code {"offers": [{"buy": {"id", "count"}, "sell": {"id", "count"},
 * "maxUses", "xp", "priceMultiplier"}]}}.
 */
public class TradeSet {
    private final List<MerchantOffer> offers;

    public TradeSet(List<MerchantOffer> offers) {
        this.offers = List.copyOf(offers);
    }

    public List<MerchantOffer> offers() {
        return offers;
    }

    /** The trade set the data names by this key (the last jar's copy wins), or null when none does. */
    public static TradeSet load(ResourceKey<TradeSet> key) {
        Identifier id = key.identifier();
        List<JsonElement> files = Packs.json("data/" + id.getNamespace() + "/" + key.registry().getPath() + "/"
                + id.getPath() + ".json");
        if (files.isEmpty()) {
            return null;
        }
        List<MerchantOffer> offers = new ArrayList<>();
        for (JsonElement e : files.get(files.size() - 1).getAsJsonObject().getAsJsonArray("offers")) {
            JsonObject offer = e.getAsJsonObject();
            offers.add(new MerchantOffer(stack(offer.getAsJsonObject("buy")), stack(offer.getAsJsonObject("sell")),
                    offer.get("maxUses").getAsInt(), offer.get("xp").getAsInt(),
                    offer.get("priceMultiplier").getAsFloat()));
        }
        return new TradeSet(offers);
    }

    private static ItemStack stack(JsonObject json) {
        Identifier id = Identifier.tryParse(json.get("id").getAsString());
        Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
        if (item == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            throw new IllegalArgumentException("Unknown item in trade set: " + json.get("id"));
        }
        return new ItemStack(item, json.has("count") ? json.get("count").getAsInt() : 1);
    }
}
