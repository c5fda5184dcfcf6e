// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.entity;

import java.util.EnumMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A mob: navigation, target, persistence and equipment drop chances. */
public abstract class Mob extends LivingEntity {
    /** Vanilla's default equipment drop chance. */
    public static final float DEFAULT_DROP_CHANCE = 0.085F;

    private final PathNavigation navigation;
    private final EnumMap<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private LivingEntity target;
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    public void setDropChance(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    /** Stand-in: the stored drop chance of the slot (vanilla default 0.085). */
    public float getDropChance(EquipmentSlot slot) {
        return dropChances.getOrDefault(slot, DEFAULT_DROP_CHANCE);
    }

    /** Server AI: the mob's own logic, then a step along its navigation. */
    @Override
    public void aiStep() {
        super.aiStep();
        if (level() instanceof ServerLevel server) {
            customServerAiStep(server);
        }
        navigation.tick();
    }

    /** The mob's server-side brain step (vanilla: after the goal selectors). */
    protected void customServerAiStep(ServerLevel level) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("PersistenceRequired", persistenceRequired);
        ValueOutput chances = output.child("drop_chances");
        for (var e : dropChances.entrySet()) {
            chances.putFloat(e.getKey().name(), e.getValue());
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        persistenceRequired = input.getBooleanOr("PersistenceRequired", false);
        input.child("drop_chances").ifPresent(chances -> {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                float chance = chances.getFloatOr(slot.name(), -1.0F);
                if (chance >= 0.0F) {
                    dropChances.put(slot, chance);
                }
            }
        });
    }
}
