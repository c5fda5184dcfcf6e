// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

/** A damage source: a kind name, the direct entity and the causing entity (attacker or owner). */
public class DamageSource {
    private final String msgId;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    /** The attacker (mobAttack) or the owner (mobProjectile); null for environmental damage. */
    public Entity getEntity() {
        return causingEntity;
    }

    /** The kind, e.g. "mob", "mob_projectile", "player", "explosion", "generic". */
    public String getMsgId() {
        return msgId;
    }

    @Override
    public String toString() {
        return "DamageSource[" + msgId + ", direct=" + directEntity + ", cause=" + causingEntity + "]";
    }
}
