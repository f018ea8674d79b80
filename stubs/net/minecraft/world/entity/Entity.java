// Stand-in for Minecraft's Entity: UUID, id, position, box, alive state, synced data, sounds and saving.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.Direction;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static final Direction[] HORIZONTAL_BY_ROTATION = {
            Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST
    };

    protected final SynchedEntityData entityData;
    private final EntityType<?> type;
    private final Level level;
    private final int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private boolean noGravity;
    private boolean removed;
    private AABB boundingBox = new AABB(0, 0, 0, 0, 0, 0);

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;

        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        this.defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    public void saveWithoutId(ValueOutput output) {
        // Minecraft stores UUID as an int array and position as a Pos list; this stub writes
        // separate keys.
        output.putString("UUID", uuid.toString());
        output.putDouble("X", x);
        output.putDouble("Y", y);
        output.putDouble("Z", z);
        this.addAdditionalSaveData(output);
    }

    public void load(ValueInput input) {
        input.getString("UUID").ifPresent(text -> uuid = UUID.fromString(text));
        setPos(input.getDoubleOr("X", 0), input.getDoubleOr("Y", 0), input.getDoubleOr("Z", 0));
        this.readAdditionalSaveData(input);
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        // A fixed 0.5 box centered on x and z, where Minecraft sizes it from the entity's
        // dimensions.
        this.boundingBox = new AABB(x - 0.25, y, z - 0.25, x + 0.25, y + 0.5, z + 0.25);
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public Direction getDirection() {
        return HORIZONTAL_BY_ROTATION[Math.floorMod(Math.round(yRot / 90.0F), 4)];
    }

    public AABB getBoundingBox() {
        return boundingBox;
    }

    public final void setBoundingBox(AABB boundingBox) {
        this.boundingBox = boundingBox;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean isAlive() {
        return !removed;
    }

    public void discard() {
        // Only sets a flag; unlike Minecraft the entity stays in the level's list.
        removed = true;
    }

    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        return false;
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        // Prints a line instead of playing the sound for nearby players.
        System.out.println("[Sound] " + sound.location() + " at " + x + ", " + y + ", " + z);
    }

    public ItemEntity spawnAtLocation(ServerLevel level, Item item) {
        ItemEntity itemEntity = new ItemEntity(level, x, y, z, new ItemStack(item));
        level.addFreshEntity(itemEntity);
        return itemEntity;
    }
}
