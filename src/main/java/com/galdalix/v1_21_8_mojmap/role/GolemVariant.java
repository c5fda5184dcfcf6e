package com.galdalix.v1_21_8_mojmap.role;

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
 * Variant of an iron golem, picked at random by weight.
 *
 * <p>Each variant applies persistent attribute modifiers to speed, damage, health and knockback
 * resistance — a heavy golem is slow and damaging, a swift one is fast and fragile — and
 * non-standard variants get a translatable name.
 */
public enum GolemVariant {
    /**
     * The weights total 15, so a golem is standard 40 % of the time and each other variant 20 %.
     */
    STANDARD("standard", 6, 0.0D, 0.0D, 0.0D, 0.0D),
    HEAVY("heavy", 3, -0.40D, 0.60D, 0.50D, 0.50D),
    SWIFT("swift", 3, 0.65D, -0.40D, -0.20D, -0.20D),
    GUARDIAN("guardian", 3, 0.10D, -0.15D, 0.35D, 0.30D);

    private static final String KEY = "GaldaLixGolemVariant";
    private final String id;
    private final int weight;
    /** Deltas expressed as multipliers on persistent modifiers: proportions, not fixed HP. */
    private final double speed;
    private final double damage;
    private final double health;
    private final double knockbackResistance;

    GolemVariant(String id, int weight, double speed, double damage, double health,
                 double knockbackResistance) {
        this.id = id;
        this.weight = weight;
        this.speed = speed;
        this.damage = damage;
        this.health = health;
        this.knockbackResistance = knockbackResistance;
    }

    public String id() {
        return id;
    }

    public static String nbtKey() {
        return "GaldaLixGolemVariant";
    }

    public static GolemVariant byId(String id) {
        for (GolemVariant v : values()) {
            if (v.id.equals(id)) {
                return v;
            }
        }
        // Unknown or empty ids fall back to STANDARD instead of failing.
        return STANDARD; // unknown ids fall back to the standard golem
    }

    public static GolemVariant random(RandomSource random) {
        int total = 0;
        for (GolemVariant v : values()) {
            total += v.weight;
        }
        // roll runs from 0 to total − 1, and each variant subtracts its weight until roll goes
        // negative. For example, roll 7 becomes 1 after STANDARD and −2 after HEAVY, so HEAVY is
        // picked. total must stay positive.
        int roll = random.nextInt(total);
        for (GolemVariant v : values()) {
            roll -= v.weight;
            if (roll < 0) {
                return v;
            }
        }
        // Not reachable while roll is below total.
        return STANDARD;
    }

    /**
     * Applies the variant's stat deltas and name. Idempotent: every modifier has a fixed id,
     * so re-applying removes the old instance first.
     */
    public void apply(IronGolem golem) {
        modify(golem, Attributes.MOVEMENT_SPEED, "speed", speed);
        modify(golem, Attributes.ATTACK_DAMAGE, "damage", damage);
        modify(golem, Attributes.MAX_HEALTH, "health", health);
        modify(golem, Attributes.KNOCKBACK_RESISTANCE, "knockback", knockbackResistance);
        if (this != STANDARD) {
            golem.setCustomName(Component.translatable(
                    "golem.galdalix." + id));
            golem.setCustomNameVisible(false);
        }
        // Refill health to the new maximum after a health change.
        if (health != 0.0D) {
            // The golem is refilled to the new maximum. A vanilla golem's base of 100 health with
            // HEAVY's +0.5 becomes 150.
            golem.setHealth(golem.getMaxHealth());
        }
    }

    private void modify(IronGolem golem, Holder<Attribute> attribute, String key, double delta) {
        AttributeInstance instance = golem.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        // The id depends on both variant and stat, so removeModifier clears only this variant's
        // earlier modifier for that stat.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("galdalix", "golem_" + this.id + "_" + key);
        instance.removeModifier(id);
        if (delta == 0.0D) {
            return;
        }
        // ADD_MULTIPLIED_BASE adds delta × base. A speed delta of −0.40 leaves 60 % of base speed.
        instance.addPermanentModifier(new AttributeModifier(id, delta,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }
}
