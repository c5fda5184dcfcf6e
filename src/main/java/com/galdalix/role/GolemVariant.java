/*
 * Defines golem variants, each with a weight for random choice and amounts for speed, attack
 * damage, maximum health and knockback resistance. random picks one by weight. apply installs one
 * named attribute modifier per changed stat and gives non-standard variants a translatable name
 * keyed by their id. When maximum health is altered, apply also refills health.
 */
package com.galdalix.role;

import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1439;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_5134;
import net.minecraft.class_5819;
import net.minecraft.class_6880;

public enum GolemVariant {
    STANDARD("standard", 6, 0.0, 0.0, 0.0, 0.0),
    HEAVY("heavy", 3, -0.40, 0.60, 0.50, 0.50),
    SWIFT("swift", 3, 0.65, -0.40, -0.20, -0.20),
    GUARDIAN("guardian", 3, 0.10, -0.15, 0.35, 0.30);

    /**
     * Key under which a variant id is stored, exposed through nbtKey.
     */
    private static final String KEY = "GaldaLixGolemVariant";

    private final String id;
    private final int weight;
    private final double speed;
    private final double damage;
    private final double health;
    private final double knockbackResistance;

    GolemVariant(String id, int weight, double speed, double damage, double health, double knockbackResistance) {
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
     * Unknown or null ids fall back to STANDARD.
     */
    public static GolemVariant byId(String id) {
        for (GolemVariant candidate : values()) {
            if (candidate.id.equals(id)) {
                return candidate;
            }
        }
        return STANDARD;
    }

    /**
     * Weights total 15, so STANDARD comes up 6 times in 15 and each other variant 3 in 15. For
     * example, a roll of 7 passes STANDARD (7 - 6 = 1) and lands on HEAVY (1 - 3 < 0).
     */
    public static GolemVariant random(class_5819 random) {
        int total = 0;
        for (GolemVariant variant : values()) {
            total += variant.weight;
        }
        int roll = random.method_43048(total);
        for (GolemVariant variant : values()) {
            roll -= variant.weight;
            if (roll < 0) {
                return variant;
            }
        }
        return STANDARD;
    }

    public void apply(class_1439 golem) {
        modify(golem, class_5134.field_23719, "speed", speed);
        modify(golem, class_5134.field_23721, "damage", damage);
        modify(golem, class_5134.field_23716, "health", health);
        modify(golem, class_5134.field_23718, "knockback", knockbackResistance);
        if (this != STANDARD) {
            golem.method_5665(class_2561.method_43471("golem.galdalix." + id));
            golem.method_5880(false);
        }
        // Whenever this variant changes maximum health, current health is set to the new maximum.
        if (health != 0.0) {
            golem.method_6033(golem.method_6063());
        }
    }

    private void modify(class_1439 golem, class_6880<class_1320> attribute, String name, double amount) {
        class_1324 instance = golem.method_5996(attribute);
        if (instance == null) {
            return;
        }
        class_2960 id = class_2960.method_60655("galdalix", "golem_" + this.id + "_" + name);
        // Removing any modifier with this variant's id first lets apply run again without
        // stacking, and a zero amount leaves that stat with no modifier at all.
        instance.method_6200(id);
        if (amount == 0.0) {
            return;
        }
        instance.method_26837(new class_1322(id, amount, class_1322.class_1323.field_6330));
    }
}
