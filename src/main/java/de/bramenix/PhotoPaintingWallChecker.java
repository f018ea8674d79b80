/*
 * Turns a clicked face into the two directions along which a painting's width and height run,
 * using a horizontal orientation for floors and ceilings. It then tests whether a rectangle of
 * that size, starting at the clicked block, can take a painting. The entity and the placement
 * validator call the same direction helpers, so placement, the entity's box, its survival check
 * and the distance check cover the same blocks. findPlacementOrigin tries only the clicked block
 * and returns it or null; hasSpace reduces that to a boolean.
 */
package de.bramenix;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class PhotoPaintingWallChecker {
    private PhotoPaintingWallChecker() {
    }

    /**
     * On a wall the width runs to the right of a viewer facing it: a SOUTH face is seen looking
     * north, so the width goes EAST. UP and DOWN give null here; getSurfaceWidthDirection handles
     * them itself.
     */
    public static Direction getWidthDirection(Direction face) {
        return switch (face) {
            case SOUTH -> Direction.EAST;
            case NORTH -> Direction.WEST;
            case EAST -> Direction.NORTH;
            case WEST -> Direction.SOUTH;
            default -> null;
        };
    }

    /**
     * On floors and ceilings the width runs to the right of someone looking along the orientation,
     * which is also the height direction: NORTH gives EAST and SOUTH gives WEST. A non-horizontal
     * orientation falls to EAST, the same as NORTH.
     */
    public static Direction getSurfaceWidthDirection(Direction clickedFace, Direction surfaceOrientation) {
        if (clickedFace.getAxis().isHorizontal()) {
            return getWidthDirection(clickedFace);
        }

        return switch (surfaceOrientation) {
            case SOUTH -> Direction.WEST;
            case NORTH -> Direction.EAST;
            case EAST -> Direction.SOUTH;
            case WEST -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    /**
     * Walls always grow upward; floors and ceilings grow along the orientation.
     */
    public static Direction getSurfaceHeightDirection(Direction clickedFace, Direction surfaceOrientation) {
        if (clickedFace.getAxis().isHorizontal()) {
            return Direction.UP;
        }

        return surfaceOrientation;
    }

    public static boolean hasSpace(
            Level level,
            BlockPos clickedPos,
            Direction face,
            Direction surfaceOrientation,
            int width,
            int height
    ) {
        return findPlacementOrigin(level, clickedPos, face, surfaceOrientation, width, height) != null;
    }

    public static BlockPos findPlacementOrigin(
            Level level,
            BlockPos clickedPos,
            Direction face,
            Direction surfaceOrientation,
            int width,
            int height
    ) {
        Direction widthDirection = getSurfaceWidthDirection(face, surfaceOrientation);
        Direction heightDirection = getSurfaceHeightDirection(face, surfaceOrientation);

        // Always use the clicked block as the fixed bottom-left of the painting.
        // This gives deterministic behavior:
        // right click => full painting extends right/up from that block.
        BlockPos origin = clickedPos;

        // No other origin is tried, so a rectangle that would fit if shifted left or down is still
        // refused.
        if (!rectangleFits(level, origin, face, widthDirection, heightDirection, width, height)) {
            return null;
        }

        return origin;
    }

    /**
     * Every covered block needs a sturdy face on the clicked side and air in front of it, and no
     * hanging entity with the same facing may touch the slab over the rectangle. Example: a 2 by 2
     * painting on a NORTH wall checks four support blocks and four front blocks before the entity
     * search.
     */
    private static boolean rectangleFits(
            Level level,
            BlockPos origin,
            Direction face,
            Direction widthDirection,
            Direction heightDirection,
            int width,
            int height
    ) {
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                BlockPos supportPos = origin
                        .relative(widthDirection, x)
                        .relative(heightDirection, y);

                BlockState supportState = level.getBlockState(supportPos);

                if (!supportState.isFaceSturdy(level, supportPos, face)) {
                    return false;
                }

                BlockPos frontPos = supportPos.relative(face);
                BlockState frontState = level.getBlockState(frontPos);

                if (!frontState.isAir()) {
                    return false;
                }
            }
        }

        AABB paintingArea = createPaintingArea(
                origin,
                face,
                widthDirection,
                heightDirection,
                width,
                height
        );

        // Hanging entities facing another direction do not block placement, even when their box
        // touches the area.
        boolean hangingEntityPresent = level.getEntitiesOfClass(
                HangingEntity.class,
                paintingArea
        ).stream().anyMatch(entity -> entity.getDirection() == face);

        if (hangingEntityPresent) {
            return false;
        }

        return true;
    }

    /**
     * Same slab as the entity's bounding box, but 1/16 instead of 1/32 to each side of the face
     * plane, so it still meets the box of a painting hanging on that plane wherever their
     * rectangles overlap.
     */
    private static AABB createPaintingArea(
            BlockPos origin,
            Direction face,
            Direction widthDirection,
            Direction heightDirection,
            int width,
            int height
    ) {
        BlockPos lastBlock = origin
                .relative(widthDirection, width - 1)
                .relative(heightDirection, height - 1);

        double minX = Math.min(origin.getX(), lastBlock.getX());
        double maxX = Math.max(origin.getX(), lastBlock.getX()) + 1.0D;

        double minY = Math.min(origin.getY(), lastBlock.getY());
        double maxY = Math.max(origin.getY(), lastBlock.getY()) + 1.0D;

        double minZ = Math.min(origin.getZ(), lastBlock.getZ());
        double maxZ = Math.max(origin.getZ(), lastBlock.getZ()) + 1.0D;

        double thickness = 1.0D / 16.0D;

        // Same face-plane choice as in the entity: the far side (+1.0) for SOUTH, EAST and UP.
        return switch (face) {
            case SOUTH -> new AABB(
                    minX,
                    minY,
                    origin.getZ() + 1.0D - thickness,
                    maxX,
                    maxY,
                    origin.getZ() + 1.0D + thickness
            );

            case NORTH -> new AABB(
                    minX,
                    minY,
                    origin.getZ() - thickness,
                    maxX,
                    maxY,
                    origin.getZ() + thickness
            );

            case EAST -> new AABB(
                    origin.getX() + 1.0D - thickness,
                    minY,
                    minZ,
                    origin.getX() + 1.0D + thickness,
                    maxY,
                    maxZ
            );

            case WEST -> new AABB(
                    origin.getX() - thickness,
                    minY,
                    minZ,
                    origin.getX() + thickness,
                    maxY,
                    maxZ
            );

            case UP -> new AABB(
                    minX,
                    origin.getY() + 1.0D - thickness,
                    minZ,
                    maxX,
                    origin.getY() + 1.0D + thickness,
                    maxZ
            );

            case DOWN -> new AABB(
                    minX,
                    origin.getY() - thickness,
                    minZ,
                    maxX,
                    origin.getY() + thickness,
                    maxZ
            );
        };
    }
}
