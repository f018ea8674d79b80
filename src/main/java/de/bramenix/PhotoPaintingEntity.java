/*
 * Represents a photo painting hung on a block surface as a rectangle of whole blocks. Its painting
 * size, image pixel size, image id, crop flag, origin block and surface orientation live in synced
 * entity data, so clients read the same values. Placement code fills them through setPaintingData,
 * setImageSize and the other setters. setDirection then rebuilds the bounding box, which
 * calculateBoundingBox derives from the stored origin and from the width and height directions
 * that PhotoPaintingWallChecker supplies. survives walks the same blocks on the server to decide
 * whether the painting still has support, and loading restores values in an order that builds the
 * final box from the loaded data.
 */
package de.bramenix;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

public class PhotoPaintingEntity extends HangingEntity {
    /**
     * Painting size in blocks along the surface width direction; with PAINTING_HEIGHT it bounds
     * the block loops in survives and fixes the far corner of the bounding box. Both start at 1.
     */
    private static final EntityDataAccessor<Integer> PAINTING_WIDTH =
            SynchedEntityData.defineId(PhotoPaintingEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> PAINTING_HEIGHT =
            SynchedEntityData.defineId(PhotoPaintingEntity.class, EntityDataSerializers.INT);

    /**
     * Pixel size of the source image, set through setImageSize and saved and loaded alongside the
     * painting size.
     */
    private static final EntityDataAccessor<Integer> IMAGE_WIDTH =
            SynchedEntityData.defineId(PhotoPaintingEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> IMAGE_HEIGHT =
            SynchedEntityData.defineId(PhotoPaintingEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<String> IMAGE_ID =
            SynchedEntityData.defineId(PhotoPaintingEntity.class, EntityDataSerializers.STRING);

    private static final EntityDataAccessor<Boolean> CROP_MODE =
            SynchedEntityData.defineId(PhotoPaintingEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * First block of the rectangle: the support block the painting lies on, from which the width
     * and height directions extend. The bounding box and survives use it rather than the position
     * passed to calculateBoundingBox.
     */
    private static final EntityDataAccessor<BlockPos> PLACEMENT_ORIGIN =
            SynchedEntityData.defineId(PhotoPaintingEntity.class, EntityDataSerializers.BLOCK_POS);

    /**
     * Horizontal heading that matters only when the painting faces UP or DOWN, where it becomes
     * the height direction and fixes the width direction; wall paintings ignore it.
     */
    private static final EntityDataAccessor<Direction> SURFACE_ORIENTATION =
            SynchedEntityData.defineId(PhotoPaintingEntity.class, EntityDataSerializers.DIRECTION);

    /**
     * Constructor for creating the entity from its type alone; the origin keeps its BlockPos.ZERO
     * default until save data or setPlacementOrigin replaces it.
     */
    public PhotoPaintingEntity(EntityType<? extends PhotoPaintingEntity> entityType, Level level) {
        super(entityType, level);
        // Turned off so the painting stays where it hangs instead of falling.
        this.setNoGravity(true);
    }

    /**
     * Placement constructor: the given position also becomes the rectangle's origin.
     */
    public PhotoPaintingEntity(EntityType<? extends PhotoPaintingEntity> entityType, Level level, BlockPos pos) {
        super(entityType, level, pos);
        this.entityData.set(PLACEMENT_ORIGIN, pos);
        this.setNoGravity(true);
    }

    /**
     * Uses NORTH as the surface orientation, so a floor or ceiling painting placed through this
     * overload extends north for height and east for width.
     */
    public void setPaintingData(int paintingWidth, int paintingHeight, Direction paintingDirection) {
        this.setPaintingData(paintingWidth, paintingHeight, paintingDirection, Direction.NORTH);
    }

    /**
     * Size and orientation are stored before setDirection because setDirection recalculates the
     * bounding box from them; the other order would size the box from the old values.
     */
    public void setPaintingData(int paintingWidth, int paintingHeight, Direction paintingDirection, Direction surfaceOrientation) {
        this.entityData.set(PAINTING_WIDTH, paintingWidth);
        this.entityData.set(PAINTING_HEIGHT, paintingHeight);
        this.setSurfaceOrientation(surfaceOrientation);
        this.setDirection(paintingDirection);
    }

    public int getPaintingWidth() {
        return this.entityData.get(PAINTING_WIDTH);
    }

    public int getPaintingHeight() {
        return this.entityData.get(PAINTING_HEIGHT);
    }

    public int getImageWidth() {
        return this.entityData.get(IMAGE_WIDTH);
    }

    public int getImageHeight() {
        return this.entityData.get(IMAGE_HEIGHT);
    }

    public void setImageSize(int imageWidth, int imageHeight) {
        this.entityData.set(IMAGE_WIDTH, imageWidth);
        this.entityData.set(IMAGE_HEIGHT, imageHeight);
    }

    public Direction getPaintingDirection() {
        return this.getDirection();
    }

    public Direction getSurfaceOrientation() {
        return this.entityData.get(SURFACE_ORIENTATION);
    }

    /**
     * A null or vertical value becomes NORTH, so the floor and ceiling width and height directions
     * stay in the horizontal plane.
     */
    public void setSurfaceOrientation(Direction direction) {
        if (direction == null || !direction.getAxis().isHorizontal()) {
            direction = Direction.NORTH;
        }

        this.entityData.set(SURFACE_ORIENTATION, direction);
    }

    public BlockPos getPlacementOrigin() {
        return this.entityData.get(PLACEMENT_ORIGIN);
    }

    public String getImageId() {
        return this.entityData.get(IMAGE_ID);
    }

    public void setImageId(String imageId) {
        this.entityData.set(IMAGE_ID, imageId);
    }

    public boolean isCropMode() {
        return this.entityData.get(CROP_MODE);
    }

    public void setCropMode(boolean cropMode) {
        this.entityData.set(CROP_MODE, cropMode);
    }

    /**
     * Only stores the origin; the bounding box stays where it was until refreshBoundingBox or
     * setDirection runs.
     */
    public void setPlacementOrigin(BlockPos pos) {
        this.entityData.set(PLACEMENT_ORIGIN, pos);
    }

    @Override
    protected void setDirection(Direction direction) {
        // Falls back to NORTH for null. After storing the direction, the box is rebuilt through
        // the superclass, which uses the calculateBoundingBox override below.
        if (direction == null) {
            direction = Direction.NORTH;
        }

        this.setDirectionRaw(direction);
        this.recalculateBoundingBox();
    }

    /**
     * Reapplies the current direction just to rerun the box calculation, for use after the origin,
     * size or orientation changed.
     */
    public void refreshBoundingBox() {
        this.setDirection(this.getPaintingDirection());
    }

    /**
     * The defaults describe a 1 by 1 painting with a 1 by 1 image at BlockPos.ZERO, not cropped
     * and with NORTH orientation, until placement or loading overwrites them.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);

        builder.define(PAINTING_WIDTH, 1);
        builder.define(PAINTING_HEIGHT, 1);

        builder.define(IMAGE_WIDTH, 1);
        builder.define(IMAGE_HEIGHT, 1);

        builder.define(PLACEMENT_ORIGIN, BlockPos.ZERO);
        builder.define(IMAGE_ID, "");
        builder.define(CROP_MODE, false);
        builder.define(SURFACE_ORIENTATION, Direction.NORTH);
    }

    /**
     * Builds a thin slab over the whole rectangle on the facing side of the support blocks, using
     * the stored origin instead of pos. Example: origin (10, 64, 5) facing NORTH, width 3, height
     * 2 gives width WEST and height UP and a last block of (8, 65, 5). So x runs 8 to 11, y 64 to
     * 66, and z 5 - 1/32 to 5 + 1/32, straddling the origin's north face.
     */
    @Override
    protected AABB calculateBoundingBox(BlockPos pos, Direction direction) {
        BlockPos origin = this.getPlacementOrigin();

        Direction widthDirection = PhotoPaintingWallChecker.getSurfaceWidthDirection(
                direction,
                this.getSurfaceOrientation()
        );

        Direction heightDirection = PhotoPaintingWallChecker.getSurfaceHeightDirection(
                direction,
                this.getSurfaceOrientation()
        );

        BlockPos lastBlock = origin
                .relative(widthDirection, this.getPaintingWidth() - 1)
                .relative(heightDirection, this.getPaintingHeight() - 1);

        double minX = Math.min(origin.getX(), lastBlock.getX());
        double maxX = Math.max(origin.getX(), lastBlock.getX()) + 1.0D;

        double minY = Math.min(origin.getY(), lastBlock.getY());
        double maxY = Math.max(origin.getY(), lastBlock.getY()) + 1.0D;

        double minZ = Math.min(origin.getZ(), lastBlock.getZ());
        double maxZ = Math.max(origin.getZ(), lastBlock.getZ()) + 1.0D;

        // Half the slab thickness: the box reaches 1/32 of a block to each side of the face plane.
        double thickness = 1.0D / 32.0D;

        // SOUTH, EAST and UP faces lie on the far side of the origin block, hence the added 1.0;
        // NORTH, WEST and DOWN lie at the origin's own coordinate.
        return switch (direction) {
            case SOUTH -> new AABB(minX, minY, origin.getZ() + 1.0D - thickness, maxX, maxY, origin.getZ() + 1.0D + thickness);
            case NORTH -> new AABB(minX, minY, origin.getZ() - thickness, maxX, maxY, origin.getZ() + thickness);
            case EAST -> new AABB(origin.getX() + 1.0D - thickness, minY, minZ, origin.getX() + 1.0D + thickness, maxY, maxZ);
            case WEST -> new AABB(origin.getX() - thickness, minY, minZ, origin.getX() + thickness, maxY, maxZ);
            case UP -> new AABB(minX, origin.getY() + 1.0D - thickness, minZ, maxX, origin.getY() + 1.0D + thickness, maxZ);
            case DOWN -> new AABB(minX, origin.getY() - thickness, minZ, maxX, origin.getY() + thickness, maxZ);
        };
    }

    /**
     * The origin is written as three separate ints and both directions as their 3D data values,
     * matching the keys readAdditionalSaveData looks up.
     */
    @Override
    protected void addAdditionalSaveData(ValueOutput valueOutput) {
        super.addAdditionalSaveData(valueOutput);

        valueOutput.putInt("PaintingWidth", this.getPaintingWidth());
        valueOutput.putInt("PaintingHeight", this.getPaintingHeight());
        valueOutput.putInt("PlacementOriginX", this.getPlacementOrigin().getX());
        valueOutput.putInt("PlacementOriginY", this.getPlacementOrigin().getY());
        valueOutput.putInt("PlacementOriginZ", this.getPlacementOrigin().getZ());
        valueOutput.putString("ImageId", this.getImageId());
        valueOutput.putInt("PaintingDirection", this.getPaintingDirection().get3DDataValue());
        valueOutput.putInt("SurfaceOrientation", this.getSurfaceOrientation().get3DDataValue());
        valueOutput.putBoolean("CropMode", this.isCropMode());
        valueOutput.putInt("ImageWidth", this.getImageWidth());
        valueOutput.putInt("ImageHeight", this.getImageHeight());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput valueInput) {
        super.readAdditionalSaveData(valueInput);

        // Missing keys fall back to the same values defineSynchedData uses: size 1, origin 0 0 0,
        // NORTH, crop off.
        this.entityData.set(PAINTING_WIDTH, valueInput.getInt("PaintingWidth").orElse(1));
        this.entityData.set(PAINTING_HEIGHT, valueInput.getInt("PaintingHeight").orElse(1));

        this.entityData.set(IMAGE_WIDTH, valueInput.getInt("ImageWidth").orElse(1));
        this.entityData.set(IMAGE_HEIGHT, valueInput.getInt("ImageHeight").orElse(1));

        int originX = valueInput.getInt("PlacementOriginX").orElse(0);
        int originY = valueInput.getInt("PlacementOriginY").orElse(0);
        int originZ = valueInput.getInt("PlacementOriginZ").orElse(0);

        this.entityData.set(PLACEMENT_ORIGIN, new BlockPos(originX, originY, originZ));
        this.entityData.set(IMAGE_ID, valueInput.getString("ImageId").orElse(""));

        Direction savedSurfaceOrientation = Direction.from3DDataValue(
                valueInput.getInt("SurfaceOrientation").orElse(Direction.NORTH.get3DDataValue())
        );

        // Orientation is restored before setDirection below, because that call rebuilds the box
        // from the orientation, size and origin already loaded.
        this.setSurfaceOrientation(savedSurfaceOrientation);

        Direction savedDirection = Direction.from3DDataValue(
                valueInput.getInt("PaintingDirection").orElse(Direction.NORTH.get3DDataValue())
        );

        this.setDirection(savedDirection);
        this.setCropMode(valueInput.getBooleanOr("CropMode", false));
    }

    /**
     * Only the server judges survival; the client always answers true. Every covered block needs a
     * sturdy face toward the painting direction and air directly in front, so a 3 by 2 painting
     * checks six support blocks and six front blocks and fails at the first miss.
     */
    @Override
    public boolean survives() {
        if (this.level().isClientSide()) {
            return true;
        }

        Direction direction = this.getPaintingDirection();

        Direction widthDirection = PhotoPaintingWallChecker.getSurfaceWidthDirection(
                direction,
                this.getSurfaceOrientation()
        );

        Direction heightDirection = PhotoPaintingWallChecker.getSurfaceHeightDirection(
                direction,
                this.getSurfaceOrientation()
        );

        BlockPos origin = this.getPlacementOrigin();

        for (int x = 0; x < this.getPaintingWidth(); x++) {
            for (int y = 0; y < this.getPaintingHeight(); y++) {
                BlockPos supportPos = origin
                        .relative(widthDirection, x)
                        .relative(heightDirection, y);

                boolean sturdy = this.level().getBlockState(supportPos).isFaceSturdy(
                        this.level(),
                        supportPos,
                        direction
                );

                if (!sturdy) {
                    return false;
                }

                BlockPos frontPos = supportPos.relative(direction);

                if (!this.level().getBlockState(frontPos).isAir()) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public boolean hurtServer(ServerLevel serverLevel, DamageSource damageSource, float damage) {
        // Any damage from any source breaks the painting at once. This check makes a hit on an
        // already discarded painting return false without dropping a second item.
        if (!this.isAlive()) {
            return false;
        }

        this.dropItem(serverLevel, damageSource.getEntity());
        this.discard();

        return true;
    }

    @Override
    public void playPlacementSound() {
        this.playSound(SoundEvents.PAINTING_PLACE, 1.0F, 1.0F);
    }

    /**
     * Plays the break sound and calls removeReference with this entity's UUID before the item
     * drops, whichever way the painting faces.
     */
    @Override
    public void dropItem(ServerLevel serverLevel, Entity entity) {
        this.playSound(SoundEvents.PAINTING_BREAK, 1.0F, 1.0F);
        PhotoImageCleanupTracker.removeReference(this.getUUID());

        if (this.getPaintingDirection() == Direction.DOWN) {
            // Horizontal painting
            AABB box = this.getBoundingBox();

            // For a ceiling painting the box centre sits on the support block's bottom face
            // (origin Y, plus or minus 1/32), so lowering by 0.25 puts the item in the open space
            // below.
            double dropX = (box.minX + box.maxX) / 2.0D;
            double dropY = (box.minY + box.maxY) / 2.0D - 0.25D;
            double dropZ = (box.minZ + box.maxZ) / 2.0D;

            ItemEntity droppedItem = new ItemEntity(
                    serverLevel,
                    dropX,
                    dropY,
                    dropZ,
                    new ItemStack(ModItems.MY_PHOTO_PAINTING)
            );

            serverLevel.addFreshEntity(droppedItem);
        } else {
            // Other facings drop the item at the entity's own position through spawnAtLocation.
            this.spawnAtLocation(serverLevel, ModItems.MY_PHOTO_PAINTING);
        }
    }
}
