/*
 * Defines the weighted iron golem variants and their stat changes. random picks one by weight out
 * of a total of 15. apply adds a permanent ADD_MULTIPLIED_BASE modifier per attribute, so an
 * amount of 0.5 adds half the base value and −0.4 removes 40% of it. byId and nbtKey let a variant
 * be stored as its id string, and an unknown id reads back as STANDARD.
 */
package com.galdalix.v1_21_11_mojmap.role;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.golem.IronGolem;

public enum GolemVariant {
    STANDARD("standard", 6, 0.0, 0.0, 0.0, 0.0),
    HEAVY("heavy", 3, -0.40, 0.60, 0.50, 0.50),
    SWIFT("swift", 3, 0.65, -0.40, -0.20, -0.20),
    GUARDIAN("guardian", 3, 0.10, -0.15, 0.35, 0.30);

    private static final String KEY = "GaldaLixGolemVariant";

    private final String id;
    private final int weight;
    private final double speed;
    private final double damage;
    private final double health;
    private final double knockbackResistance;

    GolemVariant(final String id, final int weight, final double speed, final double damage,
                 final double health, final double knockbackResistance) {
        this.id = id;
        this.weight = weight;
        this.speed = speed;
        this.damage = damage;
        this.health = health;
        this.knockbackResistance = knockbackResistance;
    }

    public String id() {
        return this.id;
    }

    public static String nbtKey() {
        return KEY;
    }

    public static GolemVariant byId(final String id) {
        // An unmatched id, including null, falls back to STANDARD.
        for (final GolemVariant variant : values()) if (variant.id.equals(id)) return variant;
        return STANDARD;
    }

    public static GolemVariant random(final RandomSource random) {
        int total = 0;
        for (final GolemVariant variant : values()) total += variant.weight;
        // With a total of 15, rolls 0–5 give STANDARD, 6–8 HEAVY, 9–11 SWIFT and 12–14 GUARDIAN.
        int roll = random.nextInt(total);
        for (final GolemVariant variant : values()) {
            roll -= variant.weight;
            if (roll < 0) return variant;
        }
        return STANDARD;
    }

    public void apply(final IronGolem golem) {
        modify(golem, Attributes.MOVEMENT_SPEED, "speed", this.speed);
        modify(golem, Attributes.ATTACK_DAMAGE, "damage", this.damage);
        modify(golem, Attributes.MAX_HEALTH, "health", this.health);
        modify(golem, Attributes.KNOCKBACK_RESISTANCE, "knockback", this.knockbackResistance);
        if (this != STANDARD) {
            golem.setCustomName(Component.translatable("golem.galdalix." + this.id));
            golem.setCustomNameVisible(false);
        }
        // After a max-health change the golem is healed to its new maximum. A HEAVY golem, for
        // example, starts at 1.5× base health rather than at its old value.
        if (this.health != 0.0) golem.setHealth(golem.getMaxHealth());
    }

    private void modify(final IronGolem golem, final Holder<Attribute> attribute, final String name, final double amount) {
        final AttributeInstance instance = golem.getAttribute(attribute);
        if (instance == null) return;
        // The modifier id combines the variant and the attribute name.
        final Identifier id = Identifier.fromNamespaceAndPath("galdalix", "golem_" + this.id + "_" + name);
        // The modifier with this id is removed before it is added, so applying the same variant
        // twice does not stack it. A zero amount leaves no modifier at all.
        instance.removeModifier(id);
        if (amount == 0.0) return;
        instance.addPermanentModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }
}
