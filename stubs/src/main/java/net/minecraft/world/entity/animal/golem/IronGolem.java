// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.entity.animal.golem;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The iron golem (mixin target). tick() runs aiStep(), which moves it along its navigation;
 * aiStep and the save/load pair are declared here so the mod's mixin can inject at their TAIL.
 */
public class IronGolem extends AbstractGolem {
    private boolean playerCreated;

    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
        defineAttribute(Attributes.MAX_HEALTH, 100.0);
        defineAttribute(Attributes.MOVEMENT_SPEED, 0.25);
        defineAttribute(Attributes.KNOCKBACK_RESISTANCE, 1.0);
        defineAttribute(Attributes.ATTACK_DAMAGE, 15.0);
    }

    @Override
    public void aiStep() {
        super.aiStep();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("PlayerCreated", playerCreated);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        playerCreated = input.getBooleanOr("PlayerCreated", false);
    }
}
