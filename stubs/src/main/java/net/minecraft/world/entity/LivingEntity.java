// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.HostHooks;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** An entity with health, attributes, equipment, sleep and death. */
public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private boolean dead;
    private BlockPos sleepingPos;
    private DamageSource lastDamageSource;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        defineAttribute(Attributes.MAX_HEALTH, 20.0);
        defineAttribute(Attributes.MOVEMENT_SPEED, 0.7);
        defineAttribute(Attributes.KNOCKBACK_RESISTANCE, 0.0);
    }

    // ─── Attributes ───────────────────────────────────────────────────────

    /** Stand-in: gives the entity the attribute (or sets its base); MAX_HEALTH also refills health. */
    protected void defineAttribute(Holder<Attribute> attribute, double base) {
        AttributeInstance instance = attributes.get(attribute);
        if (instance == null) {
            instance = new AttributeInstance(attribute, this::onAttributeChanged);
            attributes.put(attribute, instance);
        }
        instance.setBaseValue(base);
        if (attribute == Attributes.MAX_HEALTH) {
            health = getMaxHealth();
        }
    }

    private void onAttributeChanged(AttributeInstance instance) {
        if (instance.getAttribute() == Attributes.MAX_HEALTH && health > getMaxHealth()) {
            health = getMaxHealth();
        }
    }

    /** The entity's instance of the attribute, or null if it lacks it. */
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        // An attribute the entity lacks yields the attribute's default value here, whereas vanilla
        // throws IllegalArgumentException for an attribute missing from the entity's map.
        return instance == null ? attribute.value().getDefaultValue() : instance.getValue();
    }

    // ─── Health and damage ────────────────────────────────────────────────

    public float getHealth() {
        return health;
    }

    /** Clamped to [0, max health]. */
    public void setHealth(float value) {
        health = Math.max(0.0F, Math.min(value, getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        if (getHealth() > 0.0F) {
            setHealth(getHealth() + amount);
        }
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && !dead && health > 0.0F;
    }

    /** Stand-in hook: damage this entity ignores. */
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return false;
    }

    /** Reduces health; true when damage was applied. At 0 health the entity dies. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (!isAlive() || amount <= 0.0F || isInvulnerableTo(level, source)) {
            return false;
        }
        lastDamageSource = source;
        // The raw amount is subtracted. Vanilla also applies armor, enchantment and effect
        // reductions and an invulnerability cooldown after each hit, none of which this stub does.
        setHealth(getHealth() - amount);
        onHurt(source, amount);
        if (getHealth() <= 0.0F) {
            die(source);
        }
        return true;
    }

    /** Stand-in hook for subclasses, after damage was applied. */
    protected void onHurt(DamageSource source, float amount) {
    }

    /** Marks the entity dead, fires every HostHooks.livingDeath, then removes it. */
    public void die(DamageSource source) {
        if (dead) {
            return;
        }
        dead = true;
        health = 0.0F;
        for (HostHooks hook : HostHooks.ALL) {
            hook.livingDeath(this, source);
        }
        // The entity is removed at once. In vanilla a dead living entity stays in the level for
        // its death animation before removal.
        discard();
    }

    public DamageSource getLastDamageSource() {
        return lastDamageSource;
    }

    /** Pushes along -(x, z) as vanilla does; recorded in the delta movement only. */
    public void knockback(double strength, double x, double z, DamageSource source, float unused) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) {
            return;
        }
        double len = Math.sqrt(x * x + z * z);
        double px = len < 1.0E-7 ? 0.0 : x / len * strength;
        double pz = len < 1.0E-7 ? 0.0 : z / len * strength;
        Vec3 old = getDeltaMovement();
        // The vertical push is always applied here. Vanilla raises the y motion only while the
        // entity is on the ground and otherwise keeps the old y.
        setDeltaMovement(new Vec3(old.x / 2.0 - px, Math.min(0.4, old.y / 2.0 + strength), old.z / 2.0 - pz));
    }

    /** A block raycast between the two eye positions; false through solid blocks or across levels. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) {
            return false;
        }
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        if (from.distanceToSqr(to) > 128.0 * 128.0) {
            return false;
        }
        HitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return hit.getType() == HitResult.Type.MISS;
    }

    /** Living, not a spectator, not invulnerable. */
    public boolean canBeSeenAsEnemy() {
        // No invulnerable flag is checked, although vanilla also rejects invulnerable entities
        // here.
        return isAlive() && !isSpectator();
    }

    // ─── Age, sleep ───────────────────────────────────────────────────────

    public boolean isBaby() {
        return false;
    }

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    /** Stand-in for tests: puts the entity to sleep at a bed position. */
    public void startSleeping(BlockPos pos) {
        // Only the bed position is recorded. Vanilla also sets the sleeping pose, moves the entity
        // onto the bed and zeroes its motion.
        sleepingPos = pos;
    }

    public void stopSleeping() {
        sleepingPos = null;
    }

    // ─── Hands and equipment ──────────────────────────────────────────────

    public void swing(InteractionHand hand) {
    }

    private static EquipmentSlot slotOf(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(slotOf(hand));
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(slotOf(hand), stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.EMPTY : stack);
    }

    // ─── Ticking ──────────────────────────────────────────────────────────

    @Override
    public void tick() {
        super.tick();
        if (isAlive()) {
            aiStep();
        }
    }

    /** The living entity's per-tick logic (movement for mobs). */
    public void aiStep() {
    }

    // ─── Save and load ────────────────────────────────────────────────────

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        ValueOutput attrs = output.child("attributes");
        List<String> names = new ArrayList<>();
        for (AttributeInstance instance : attributes.values()) {
            String name = instance.getAttribute().value().getName();
            names.add(name);
            ValueOutput one = attrs.child(name);
            one.putDouble("base", instance.getBaseValue());
            List<String> ids = new ArrayList<>();
            for (AttributeModifier modifier : instance.getModifiers()) {
                String id = modifier.id().toString();
                ids.add(id);
                ValueOutput mod = one.child(id);
                mod.putDouble("amount", modifier.amount());
                mod.putString("operation", modifier.operation().name());
            }
            one.putString("modifiers", String.join(";", ids));
        }
        attrs.putString("names", String.join(";", names));
        output.putFloat("Health", health);
        ValueOutput equip = output.child("equipment");
        for (Map.Entry<EquipmentSlot, ItemStack> e : equipment.entrySet()) {
            ItemStack stack = e.getValue();
            if (stack.isEmpty()) {
                continue;
            }
            Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (id == null) {
                continue;
            }
            // Only the id, count and damage are stored, so other item components are lost on
            // reload. Vanilla saves the full item stack.
            ValueOutput slot = equip.child(e.getKey().name());
            slot.putString("id", id.toString());
            slot.putInt("count", stack.getCount());
            slot.putInt("damage", stack.getDamageValue());
        }
        if (sleepingPos != null) {
            output.putLong("SleepingPos", sleepingPos.asLong());
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        input.child("attributes").ifPresent(attrs -> {
            for (AttributeInstance instance : attributes.values()) {
                String name = instance.getAttribute().value().getName();
                attrs.child(name).ifPresent(one -> {
                    instance.setBaseValue(one.getDoubleOr("base", instance.getBaseValue()));
                    String ids = one.getString("modifiers").orElse("");
                    for (String id : ids.split(";")) {
                        Identifier key = Identifier.tryParse(id);
                        if (id.isEmpty() || key == null) {
                            continue;
                        }
                        one.child(id).ifPresent(mod -> {
                            AttributeModifier.Operation op = AttributeModifier.Operation.valueOf(
                                    mod.getString("operation").orElse("ADD_VALUE"));
                            instance.removeModifier(key);
                            instance.addPermanentModifier(new AttributeModifier(key, mod.getDoubleOr("amount", 0.0), op));
                        });
                    }
                });
            }
        });
        setHealth(input.getFloatOr("Health", health));
        input.child("equipment").ifPresent(equip -> {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                equip.child(slot.name()).ifPresent(one -> {
                    Identifier id = Identifier.tryParse(one.getString("id").orElse(""));
                    Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
                    if (item != null) {
                        ItemStack stack = new ItemStack(item, one.getIntOr("count", 1));
                        stack.setDamageValue(one.getIntOr("damage", 0));
                        equipment.put(slot, stack);
                    }
                });
            }
        });
        sleepingPos = input.getLong("SleepingPos").map(BlockPos::of).orElse(null);
    }
}
