// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.entity.player;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.level.Level;

/** A player: creative flag and item cooldowns. Creative players take no damage and are not seen as enemies. */
public abstract class Player extends LivingEntity {
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private boolean creative;

    protected Player(EntityType<? extends Player> type, Level level) {
        super(type, level);
        defineAttribute(Attributes.MAX_HEALTH, 20.0);
        defineAttribute(Attributes.MOVEMENT_SPEED, 0.1);
        defineAttribute(Attributes.ATTACK_DAMAGE, 1.0);
    }

    public boolean isCreative() {
        return creative;
    }

    /** Stand-in: switches creative mode. */
    public void setCreative(boolean creative) {
        this.creative = creative;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return creative;
    }

    @Override
    public boolean canBeSeenAsEnemy() {
        return !creative && super.canBeSeenAsEnemy();
    }

    @Override
    public void tick() {
        super.tick();
        cooldowns.tick();
    }
}
