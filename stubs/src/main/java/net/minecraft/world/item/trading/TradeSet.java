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
 * A set of villager trades, named by ResourceKey and read from the data the jars carry, in the game's formats:
 * {@code data/<namespace>/trade_set/<path>.json}, {@code {"trades": ["<villager trade id>", ...], "amount": n}}, and
 * each villager trade {@code data/<namespace>/villager_trade/<path>.json}, {@code {"wants": {"id", "count"},
 * "gives": {"id", "count"}, "max_uses", "xp", "reputation_discount"}} (numbers as constants). A merchant is offered
 * {@code amount} of the set's trades.
 */
public class TradeSet {
    private final List<MerchantOffer> trades;
    private final int amount;

    public TradeSet(List<MerchantOffer> trades, int amount) {
        this.trades = List.copyOf(trades);
        this.amount = amount;
    }

    /** The offer each of the set's villager trades builds. */
    public List<MerchantOffer> trades() {
        return trades;
    }

    /** How many of the trades a merchant is offered. */
    public int amount() {
        return amount;
    }

    /** The trade set the data names by this key (the last jar's copy wins), or null when none does. */
    public static TradeSet load(ResourceKey<TradeSet> key) {
        JsonObject set = last(key.registry().getPath(), key.identifier());
        if (set == null) {
            return null;
        }
        List<MerchantOffer> trades = new ArrayList<>();
        for (JsonElement e : set.getAsJsonArray("trades")) {
            Identifier id = Identifier.tryParse(e.getAsString());
            JsonObject trade = id == null ? null : last("villager_trade", id);
            if (trade == null) {
                throw new IllegalArgumentException("Unknown villager trade in trade set " + key.identifier() + ": " + e);
            }
            trades.add(new MerchantOffer(stack(trade.getAsJsonObject("wants")), stack(trade.getAsJsonObject("gives")),
                    number(trade, "max_uses", 4), number(trade, "xp", 1),
                    trade.has("reputation_discount") ? trade.get("reputation_discount").getAsFloat() : 0.0F));
        }
        return new TradeSet(trades, set.get("amount").getAsInt());
    }

    private static JsonObject last(String folder, Identifier id) {
        List<JsonElement> files = Packs.json("data/" + id.getNamespace() + "/" + folder + "/" + id.getPath() + ".json");
        return files.isEmpty() ? null : files.get(files.size() - 1).getAsJsonObject();
    }

    private static int number(JsonObject json, String field, int fallback) {
        return json.has(field) ? json.get(field).getAsInt() : fallback;
    }

    private static ItemStack stack(JsonObject json) {
        Identifier id = Identifier.tryParse(json.get("id").getAsString());
        Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
        if (item == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            throw new IllegalArgumentException("Unknown item in villager trade: " + json.get("id"));
        }
        return new ItemStack(item, number(json, "count", 1));
    }
}
