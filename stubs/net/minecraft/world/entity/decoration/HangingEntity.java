// Stand-in for Minecraft's HangingEntity: keeps its direction and sets its box from calculateBoundingBox.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public abstract class HangingEntity extends Entity {
    protected BlockPos pos;
    private Direction direction = Direction.SOUTH;

    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level) {
        this(type, level, BlockPos.ZERO);
    }

    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level, BlockPos pos) {
        super(type, level);
        this.pos = pos;
    }

    @Override
    public Direction getDirection() {
        return direction;
    }

    protected void setDirectionRaw(Direction direction) {
        this.direction = direction;
    }

    protected void setDirection(Direction direction) {
        // Rotation is not set from the direction here, unlike Minecraft.
        this.setDirectionRaw(direction);
        this.recalculateBoundingBox();
    }

    protected void recalculateBoundingBox() {
        // Minecraft also moves the position to the box center; this stub does not.
        this.setBoundingBox(this.calculateBoundingBox(pos, direction));
    }

    protected abstract AABB calculateBoundingBox(BlockPos pos, Direction direction);

    public abstract boolean survives();

    public abstract void playPlacementSound();

    public abstract void dropItem(ServerLevel level, Entity breaker);
}
