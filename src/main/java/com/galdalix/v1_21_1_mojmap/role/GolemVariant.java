package com.galdalix.v1_21_1_mojmap.role;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;

/**
 * Rolled traits for golems. A minority of golems come out a little different from the
 * norm: each variant nudges a few attributes through add-multiplied-base modifiers.
 *
 * <p>Scales are fractions of the golem's base values.
 */
public enum GolemVariant {
    /** The everyman golem. */
    STANDARD("standard", 6, 0.0, 0.0, 0.0, 0.0),
    /** Tougher and harder-hitting, but slower. */
    HEAVY("heavy", 3, -0.40, 0.60, 0.50, 0.50),
    /** A lighter build that moves fast but hits and holds up less. */
    SWIFT("swift", 3, 0.65, -0.40, -0.20, -0.20),
    /** A guarding build: shadows a villager to escort rather than heading home. */
    GUARDIAN("guardian", 3, 0.10, -0.15, 0.35, 0.30);

    private static final String KEY = "GaldaLixGolemVariant";

    private final String id;
    private final int weight;
    private final double speed, damage, health, knockbackResistance;

    GolemVariant(String id, int weight, double speed, double damage, double health, double kbResistance) {
        this.id = id;
        this.weight = weight;
        this.speed = speed;
        this.damage = damage;
        this.health = health;
        this.knockbackResistance = kbResistance;
    }

    public String id() { return id; }
    public static String nbtKey() { return KEY; }

    public static GolemVariant byId(String id) {
        for (GolemVariant v : values()) if (v.id.equals(id)) return v;
        // Unknown or null ids fall back to STANDARD.
        return STANDARD;
    }

    /** Weighted draw: most golems are standard, with a steady trickle of specialists. */
    public static GolemVariant random(RandomSource random) {
        // Weights total 15: STANDARD draws 6/15 (40%), and each other variant 3/15 (20%).
        int total = 0;
        for (GolemVariant v : values()) total += v.weight;
        int roll = random.nextInt(total);
        for (GolemVariant v : values()) {
            // The roll is in [0, 15): 0–5 gives STANDARD, 6–8 HEAVY, 9–11 SWIFT and 12–14
            // GUARDIAN.
            roll -= v.weight;
            if (roll < 0) return v;
        }
        // Not reached while every weight is positive.
        return STANDARD;
    }

    /**
     * Applies the variant's attribute modifiers and cosmetic name tag. The modifier ids
     * are variant-scoped and removed before re-adding, so re-applying the same variant
     * replaces its modifiers.
     */
    public void apply(IronGolem golem) {
        // ADD_MULTIPLIED_BASE adds base × amount, so HEAVY's 0.50 health on a base of 100 gives
        // 150.
        modify(golem, Attributes.MOVEMENT_SPEED, "speed", speed);
        modify(golem, Attributes.ATTACK_DAMAGE, "damage", damage);
        modify(golem, Attributes.MAX_HEALTH, "health", health);
        modify(golem, Attributes.KNOCKBACK_RESISTANCE,
                "knockback", knockbackResistance);
        if (this != STANDARD) {
            golem.setCustomName(Component.translatable(
                    "golem.galdalix." + id));
            golem.setCustomNameVisible(false);
        }
        // Refills to the new maximum after changing it; this also heals fully whenever apply runs
        // again.
        if (health != 0.0) golem.setHealth(golem.getMaxHealth());
    }

    private void modify(IronGolem golem,
                        Holder<Attribute> attribute,
                        String name, double amount) {
        AttributeInstance instance = golem.getAttribute(attribute);
        if (instance == null) return;
        ResourceLocation id = ResourceLocation
                .fromNamespaceAndPath("galdalix", "golem_" + this.id + "_" + name);
        // Ids include the variant id, so only this variant's own earlier modifiers are removed
        // here.
        instance.removeModifier(id);
        // A zero amount leaves the attribute unmodified.
        if (amount == 0.0) return;
        instance.addPermanentModifier(new AttributeModifier(
                id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }
}
