// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A mob with an age: negative while a baby (counts up to 0), positive as a breeding cooldown (counts down). */
public abstract class AgeableMob extends PathfinderMob {
    /** Vanilla's baby start age. */
    public static final int BABY_START_AGE = -24000;

    private int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setBaby(boolean baby) {
        setAge(baby ? BABY_START_AGE : 0);
    }

    @Override
    public boolean isBaby() {
        return age < 0;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (age < 0) {
            age++;
        } else if (age > 0) {
            age--;
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("Age", age);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        age = input.getIntOr("Age", 0);
    }
}
