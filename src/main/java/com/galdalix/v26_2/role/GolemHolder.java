package com.galdalix.v26_2.role;

/**
 * Gives access to the per-golem state attached to an
 * {@link net.minecraft.world.entity.animal.golem.IronGolem}.
 */
public interface GolemHolder {

    /**
     * GolemController reads and mutates this object in place every tick.
     */
    GolemState galdalix$golemState();
}
