// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A farm animal: age and a love timer. */
public abstract class Animal extends AgeableMob {
    private int inLove;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
        defineAttribute(Attributes.MAX_HEALTH, 10.0);
        defineAttribute(Attributes.MOVEMENT_SPEED, 0.25);
    }

    /** True while the love timer is above zero. */
    public boolean isInLove() {
        return inLove > 0;
    }

    public void setInLoveTime(int ticks) {
        inLove = ticks;
    }

    /** An adult that is not in love. */
    public boolean canFallInLove() {
        return !isBaby() && !isInLove();
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (inLove > 0) {
            inLove--;
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("InLove", inLove);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        inLove = input.getIntOr("InLove", 0);
    }
}
