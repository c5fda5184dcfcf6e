package com.galdalix.v26_2.role;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.golem.IronGolem;

/**
 * Variant of an upgraded iron golem.
 *
 * <p>Each variant is expressed as permanent attribute modifiers (multiplied on the base value) for
 * speed, attack damage, max health and knockback resistance.
 */
public enum GolemVariant {

    /**
     * The unmodified golem.
     */
    STANDARD("standard", 6, 0.0, 0.0, 0.0, 0.0),

    /**
     * Durable and hard-hitting, but slow.
     */
    HEAVY("heavy", 3, -0.40, 0.60, 0.50, 0.50),

    /**
     * Noticeably faster, but weaker and less durable.
     */
    SWIFT("swift", 3, 0.65, -0.40, -0.20, -0.20),

    /**
     * Tougher and escorts nearby villagers instead of returning home.
     */
    GUARDIAN("guardian", 3, 0.10, -0.15, 0.35, 0.30),;

    private static final String KEY = "GaldaLixGolemVariant";

    /**
     * Part of both the translation key and the modifier ids, so changing it orphans modifiers
     * already stored on golems.
     */
    private final String id;

    /**
     * Relative chance of this variant being rolled.
     */
    private final int weight;

    private final double speed;
    private final double damage;
    private final double health;
    private final double knockbackResistance;

    /**
     * Amounts are fractions of the base value. Example: HEAVY health 0.50 on a 100 base gives 150
     * max health; speed -0.40 gives 60% of base speed.
     */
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
        return KEY;
    }

    /**
     * An unknown or null id yields STANDARD.
     */
    public static GolemVariant byId(String id) {
        for (GolemVariant variant : values()) {
            if (variant.id.equals(id)) {
                return variant;
            }
        }
        return STANDARD;
    }

    /**
     * Weights total 15: STANDARD 6/15 (40%), each other variant 3/15 (20%). The total must be
     * positive for nextInt.
     */
    public static GolemVariant random(RandomSource random) {
        int total = 0;
        for (GolemVariant variant : values()) {
            total += variant.weight;
        }
        int roll = random.nextInt(total);
        for (GolemVariant variant : values()) {
            roll -= variant.weight;
            if (roll < 0) {
                return variant;
            }
        }
        return STANDARD;
    }

    /**
     * Impose this variant's numbers on a golem. Re-applying the same variant replaces its modifiers
     * rather than stacking them.
     */
    public void apply(IronGolem golem) {
        modify(golem, Attributes.MOVEMENT_SPEED, "speed", speed);
        modify(golem, Attributes.ATTACK_DAMAGE, "damage", damage);
        modify(golem, Attributes.MAX_HEALTH, "health", health);
        modify(golem, Attributes.KNOCKBACK_RESISTANCE, "knockback", knockbackResistance);

        // Non-standard variants get a translated name that is not shown above the head.
        if (this != STANDARD) {
            golem.setCustomName(Component.translatable("golem.galdalix." + id));
            golem.setCustomNameVisible(false);
        }

        // Heal to the new maximum when max health changed.
        if (health != 0.0) {
            // SWIFT lowers the maximum yet still heals to it, so every non-zero health change
            // leaves the golem full.
            golem.setHealth(golem.getMaxHealth());
        }
    }

    private void modify(IronGolem golem, Holder<Attribute> attribute, String name, double amount) {
        AttributeInstance instance = golem.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        // One id per variant and attribute. Removing it first makes re-applying the same variant
        // replace rather than stack.
        Identifier id = Identifier.fromNamespaceAndPath("galdalix", "golem_" + this.id + "_" + name);
        instance.removeModifier(id);
        // A zero amount leaves no modifier behind at all.
        if (amount == 0.0) {
            return;
        }
        instance.addPermanentModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }
}
